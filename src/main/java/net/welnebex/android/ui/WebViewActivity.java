package net.welnebex.android.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * This is a generic activity used for rendering web content.
 * 
 * 
 */
public class WebViewActivity extends WelneBexActivity implements
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<Void> {
	/**
	 * The string URL for the web page to be rendered.
	 */
	public static final String EXTRA_URL = "url";
	/**
	 * This is to specify the page title. This is optional parameter.
	 */
	public static final String EXTRA_TITLE = "Extra_Title";
	/**
	 * This is to indicate that showing done button is optional.
	 */
	public static final String EXTRA_SHOW_DONE_BTN = "EXTRA_SHOW_DONE_BTN";

	private WebView wvTakeSurvey;
	private ProgressBar mProgressBar;

	/**
	 * JavaScript is enabled on purpose for the loaded pages.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.take_survey_web);

		// Enables the Done button in the action bar if this option is extra is
		// supplied.
		boolean showDoneButton = this.getIntent().getBooleanExtra(
				EXTRA_SHOW_DONE_BTN, true);

		ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		// Null when the caller gives no title.
		actionBar.setTitle(title);

		// The extra defaults to true, so the Done button is hidden only when the caller passes
		// false.
		if (showDoneButton)
			actionBar.addAction(new DoneAction(this));

		setHomeAction(actionBar);

		Intent intent = getIntent();
		String url = "";
		wvTakeSurvey = (WebView) findViewById(R.id.wvTakeSurvey);

		wvTakeSurvey.setHorizontalScrollBarEnabled(true);
		wvTakeSurvey.setVerticalScrollBarEnabled(true);
		WebSettings webSettings = wvTakeSurvey.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		wvTakeSurvey.setWebViewClient(new CustomWebViewClient());
		wvTakeSurvey.setWebChromeClient(new CustomWebChromeClient());
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
		mProgressBar.setIndeterminate(false);
		try {
			// Missing extras or a missing URL throw here, leaving url empty so nothing loads.
			url = intent.getExtras().get(EXTRA_URL).toString();
		} catch (Exception exception) {

		}

		// Take the IdeaScale URL from the current user when requested.
		if (url.equals(Home.IDEASCALE_URL_DUMMY)) {
			User user = WelneBexApplication.UM.getCurrentUser();
			if (user != null) {
				// The user may have no token URL; the null check below covers that.
				url = user.getIdeaScaleTokenUrl();
			}
		}
		if (url != null && !url.equals(""))
			wvTakeSurvey.loadUrl(url);
	}

	// Shows the page loading progress in the progress bar.
	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);
			// 100 means loading is complete, so the bar is hidden; any lower value shows it with
			// that progress.
			if (progress == 100) {
				mProgressBar.setVisibility(View.GONE);
			} else {
				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBar.setProgress(progress);
			}
		}
	}

	public class DoneAction extends WelneBexAction {

		public DoneAction(Object tag) {
			super(tag, R.drawable.btn_ok);

		}

		@Override
		public void performAction(View view) {
			finish();
		}

	}

	// custom class to override url and stay within the webview itself without
	// launching new app
	private class CustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link loads in this WebView, and returning true stops another app from handling
			// it.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			super.onFormResubmission(view, dontResend, resend);
		}

	}

	@Override
	public void asyncTaskCompleted(Object sender, Void result, boolean hadError) {
		
	}
}
