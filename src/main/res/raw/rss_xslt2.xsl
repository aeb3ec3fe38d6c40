<?xml version="1.0" encoding="utf-8"?>
<!-- Turns an RSS 2.0 feed into an HTML page: channel title, then one block per item. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="no"/>
	<xsl:template match="/">
		<html>
			<head><meta name="viewport" content="width=device-width"/><title><xsl:value-of select="rss/channel/title"/></title></head>
			<body>
				<h2><xsl:value-of select="rss/channel/title"/></h2>
				<xsl:apply-templates select="rss/channel/item"/>
			</body>
		</html>
	</xsl:template>
	<xsl:template match="item">
		<div class="item">
			<h3><a href="{link}"><xsl:value-of select="title"/></a></h3>
			<xsl:if test="pubDate"><p><small><xsl:value-of select="pubDate"/></small></p></xsl:if>
			<!-- descriptions usually hold escaped HTML -->
			<div><xsl:value-of select="description" disable-output-escaping="yes"/></div>
		</div>
		<hr/>
	</xsl:template>
</xsl:stylesheet>
