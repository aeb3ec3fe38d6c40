/*
 * Fetches an RSS descriptor for the member and renders the feed it points to as HTML.
 * doInBackground posts the panel member ID to the rss endpoint and fills an RSS object from the
 * response's "rss" object. downloadRss then fetches that object's URL over HTTP and stores the
 * output of xsltTransform as its HTML. xsltTransform applies a raw stylesheet resource to the
 * downloaded XML, using a SAX reader with external entity resolution turned off where the parser
 * allows it. The context kept in cntx is what gives access to those raw resources.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.welnebex.android.Utils;
import net.welnebex.android.model.RSS;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class GetRSS extends WelneBexAsyncTask<User, Void, RSS> {

	private static final String GET_RSS_METHOD_NAME = "surveyanalytics.welnebex.rss";

	/** Default connection timeout when connecting to the server */
	public static final int REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT = 10000;

	/** Default data retrieval timeout */
	public static final int REST_REQUEST_SOCKET_TIMEOUT_DEFAULT = 60000;
	
	private Context cntx;

	public GetRSS(Context context, IWelneBexAsyncTaskListener<RSS> handler) {
		super(context, handler);
		cntx = context;
	}

	@Override
	protected RSS doInBackground(User... params) {
		User user = params[0];
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonString = json.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_RSS_METHOD_NAME);
		RestResult result = request.getData(null);
		RSS rss = null;
		// rss stays null when the call fails or "rss" is missing; if fromJSONObj throws after the
		// object is created, that partly filled object is returned.
		if (checkNoErrors(result)) {
			JSONObject response = result.getResponse();
			JSONObject rssJson;
			try {
				rssJson = response.getJSONObject("rss");
				rss = new RSS();
				rss.fromJSONObj(rssJson, "");
				// downloadRss fills rss in place, so its return value is not needed here; download
				// failures are caught inside it and leave the HTML unset.
				downloadRss(rss);
			} catch (JSONException e) {
			}
		}
		return rss;
	}
	
	protected RSS downloadRss(RSS rss) {
		// Each call builds a new client with a 10 second connect timeout and a 60 second read
		// timeout; both constants are in milliseconds.
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				GetRSS.REST_REQUEST_CONNECTION_TIMEOUT_DEFAULT);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters,
				GetRSS.REST_REQUEST_SOCKET_TIMEOUT_DEFAULT);

		HttpClient client = new DefaultHttpClient(httpParameters);

		String req = rss.getUrl();
		HttpGet get = new HttpGet(req);
		try {
			Utils.printLog("Epub", "executing request: " + req, 'i');
			HttpResponse response = client.execute(get);

			Utils.printLog("Epub", "status: " + response.getStatusLine().toString(), 'd');

			// Only a 200 status is transformed; any other status leaves the HTML as it was.
			if (response.getStatusLine().getStatusCode() == 200) {
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
			    rss.setHtml(xsltTransform(is));
			}
		} catch (Exception e) {
			// Any exception from the request is only logged, and the RSS object is returned
			// without new HTML.
			Utils.printLog("Rss", e.getMessage(), 'd');
		} finally {
			// Shutting down the connection manager in finally releases the client's connections
			// whether or not the request succeeded.
			client.getConnectionManager().shutdown();
		}
		return rss;
	}
	
	private String xsltTransform(InputStream xml) {
		
		InputStream xsltStrm = null;
		// s stays the empty string if any step fails, so callers get "" rather than null.
		String s = "";
		try {
			xsltStrm = cntx.getResources().openRawResource(R.raw.rss_xslt2);
			Source xsltSource = new StreamSource(xsltStrm);

			/* The downloaded feed is parsed without resolving external entities. */
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			XMLReader xmlReader = parserFactory.newSAXParser().getXMLReader();
			// A parser that does not recognise these features throws SAXException; it is swallowed
			// so parsing still goes ahead with the parser's defaults.
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// parser does not support these features
			}
			Source xmlSource = new SAXSource(xmlReader, new InputSource(xml));

			/* Tranforming the XML file by using the .xsl file. */
			TransformerFactory transFact = TransformerFactory.newInstance();
			Transformer trans = transFact.newTransformer(xsltSource);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(output);
			trans.transform(xmlSource, result);			

			// new String(byte[]) decodes the transformer's output with the platform default
			// charset.
			s = new String(output.toByteArray());

		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stylesheet stream opened above is closed even when the transform fails; a failed
			// close is ignored.
			if (xsltStrm != null) {
				try {
					xsltStrm.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	     return s;
	}

	/**
	 * Reads a raw resource line by line as ISO-8859-1 and rejoins the lines with '\n', so a
	 * resource holding "a\r\nb" comes back as "a\nb\n". A read failure returns null, and the
	 * stream is closed either way.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);

	    String line;
	    StringBuilder text = new StringBuilder();

	    try {
	    	InputStreamReader inputreader = new InputStreamReader(inputStream, "ISO-8859-1");
	    	BufferedReader buffreader = new BufferedReader(inputreader);
	    	while (( line = buffreader.readLine()) != null) {
	    		text.append(line);
		    	text.append('\n');
		    }
	    } catch (IOException e) {
	        return null;
	    } finally {
	    	try {
	    		inputStream.close();
	    	} catch (IOException e) {
	    	}
	    }
	    return text.toString();
	}
	
	@Override
	protected void handleSuccess(RSS result) {

	}

	@Override
	protected void handleError(RSS result) {

	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_rss;
	}
}
