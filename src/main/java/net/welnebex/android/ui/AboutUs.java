/*
 * Shows the about-us screen: an action bar titled with the company_website string above a WebView
 * that loads a bundled HTML page from the app's assets.
 */
package net.welnebex.android.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.ui.out_smart_flu.R;

public class AboutUs extends WelneBexActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us); 
		ActionBar optinActionbar = (ActionBar) findViewById(R.id.optinActionbar);
		this.setHomeAction(optinActionbar);
		optinActionbar.setTitle(this.getResources().getString(R.string.company_website));
		WebView aboutus = (WebView)findViewById(R.id.wv_about_us);
		aboutus.loadUrl("file:///android_asset/html/about_us.html");

}
}
