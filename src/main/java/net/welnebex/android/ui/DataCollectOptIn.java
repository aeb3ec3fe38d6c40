/*
 * Shows the terms of service in a WebView loaded from the connector's TOS path and records in this
 * activity's private preferences that the opt-in screen has been shown. The agree and decline
 * buttons appear only when the launch carried no "CallFrom" value. Agreeing goes through a
 * confirmation dialog and then returns RESULT_OK with EXTRA_ACCEPTED set to true. Declining goes
 * through its own dialog and then finishes without setting a result here.
 */
package net.welnebex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

public class DataCollectOptIn extends WelneBexActivity {

	/**
	 * Key of the boolean extra that done() puts into the result intent; the caller reads it to
	 * learn that the terms were accepted.
	 */
	public static final String EXTRA_ACCEPTED = "Extra_Accepted";
	ListView listView = null;

	/**
	 * Stays "" unless the launch intent has extras. If it has extras, this takes the "CallFrom"
	 * value, which is null when that key is absent.
	 */
	private String callFrom = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.data_collect_optin);

		// Check what type of call is made
		try {
			Bundle extras = getIntent().getExtras();

			if (extras != null){
				callFrom = extras.getString("CallFrom");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		ActionBar optinActionbar = (ActionBar) findViewById(R.id.optinActionbar);
		setHomeAction(optinActionbar);

		// The decision buttons show only for an empty callFrom. Any other value, including null
		// from extras that lack the key, hides them and leaves the page read-only.
		if("".equals(callFrom)){
			((RelativeLayout)findViewById(R.id.bottom_rel_lay)).setVisibility(View.VISIBLE);
		}else{
			((RelativeLayout)findViewById(R.id.bottom_rel_lay)).setVisibility(View.GONE);
		}

		optinActionbar.setTitle(getResources().getString(R.string.terms_of_service));

		WebView wvPrivacy = (WebView) findViewById(R.id.wvPrivacy);
		BaseConnectore connectore = WelneBexApplication
				.getConnectore();
		// Setting a WebViewClient below makes links followed from this page load inside this
		// WebView instead of being handed to a browser app.
		wvPrivacy.loadUrl(connectore.getTOSFilePath());
		WebViewClient client = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

			}

		};
		wvPrivacy.setWebViewClient(client);

		// Mark opt in as shown
		SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor edt = settings.edit();
		edt.putBoolean(Home.PREFS_OPTIN_SHOWN, true);
		edt.commit();

		((Button)findViewById(R.id.decline_btn)).setTypeface(Utils.setTypeface(DataCollectOptIn.this));
		((Button)findViewById(R.id.i_agree_btn)).setTypeface(Utils.setTypeface(DataCollectOptIn.this));
		
		super.onCreate(savedInstanceState);
	}

	/**
	 * The only place that sets RESULT_OK with EXTRA_ACCEPTED true; finish() then delivers that
	 * result to the caller.
	 */
	private void done() {
		Intent data = new Intent();
		data.putExtra(EXTRA_ACCEPTED, true);
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Builds the dialog body as a padded TextView with white text rather than a plain message.
	 * Only the positive button calls done(); cancel has a null listener, so it just dismisses and
	 * the screen stays open.
	 */
	public void agreed(View v){

		TextView message = new TextView(this);
		message.setPadding(15, 5, 5, 5);
		message.setTextColor(Color.WHITE);
		message.setText(getResources().getString(R.string.tos_alert_message));

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.terms_of_service))
		.setView(message)
		.setPositiveButton(getResources().getString(R.string.i_agree),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						
						// done() has already called finish(), so this second call repeats it.
						DataCollectOptIn.this.done();
						DataCollectOptIn.this.finish();
					}

				})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();

	}
	
	/**
	 * The positive button here also uses the i_agree label, but it only finishes and never calls
	 * done(), so no accepted result is set. Cancel dismisses the dialog and keeps the screen.
	 */
	public void declined(View v){

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(getResources().getString(R.string.terms_of_service))
		.setMessage(getResources().getString(R.string.tos_declin_message))
		.setPositiveButton(getResources().getString(R.string.i_agree),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						DataCollectOptIn.this.finish();
					}

				})
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.show();

	}
}
