/*
 * Shows a feedback form with the device model, the OS release and the app version, and sends the
 * user's comment as a plain-text email. The user must first pick a topic in FeedBackTopic, which
 * is started for a result under TOPIC_CAODE; a chosen topic is stored in mTopicName and enables
 * the comment box. The send action in the action bar reads mTopicName, the comment, mAppVersion
 * and appSuffix to build the message. It then opens a mail chooser under request code 333, and
 * when that chooser returns, onActivityResult finishes this activity.
 */
package net.welnebex.android.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;

public class Feedback extends WelneBexActivity {

	/**
	 * Shows validation messages from SentMailAction, which also animates it through Utils.
	 */
	private TextView mErrorMessages;
	EditText commentBox;
	String mTopicName;
	/**
	 * Read once in onCreate from R.string.app_suffix; it decides the To and CC addresses in
	 * SentMailAction.
	 */
	private String appSuffix;
	ActionBar actionBar;
	/**
	 * versionName of this app's own package; it stays null if the package lookup in onCreate
	 * fails.
	 */
	String mAppVersion;
	/**
	 * Request code for the topic picker; onActivityResult tells that result apart from the mail
	 * chooser's 333 by this value.
	 */
	private static int TOPIC_CAODE = 1230;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		mErrorMessages = (TextView) findViewById(R.id.error_msg_textview);
		commentBox = (EditText) findViewById(R.id.comment_box);
		// Sets a minimum height of 100 dp, which Utils converts to pixels for this screen.
		commentBox.setMinHeight((int) Utils.convertDpToPixel(100, this));
		appSuffix = getString(R.string.app_suffix);
		((TextView) findViewById(R.id.company_website_btn))
				.setTypeface(Utils.setTypeface(this));
		((Button) findViewById(R.id.topic_values)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.device)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.os_version)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.app_name)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.app_version)).setTypeface(Utils
				.setTypeface(this));

		// The action bar gets a title, a home action and the send action whose performAction
		// builds the email.
		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getResources().getString(R.string.feedback));
		setHomeAction(actionBar);
		actionBar.addAction(new SentMailAction(null, R.drawable.sent_mail));
		((TextView) findViewById(R.id.device_val)).setText(android.os.Build.MODEL);
		((TextView) findViewById(R.id.os_version_val)).setText(android.os.Build.VERSION.RELEASE);
		
		PackageInfo packageInfo;
		try {
			// Looks up this app's own package with no extra flags, only to read its versionName.
			packageInfo = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			mAppVersion = packageInfo.versionName;
			((TextView) findViewById(R.id.app_version_txt)).setText(mAppVersion);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version label is left unset and mAppVersion stays null.
			e.printStackTrace();
		}
	}

	public void chooseTopic(View v) {
		// The chosen topic comes back in onActivityResult as the "TopicName" extra.
		Intent feedBackTopic = new Intent(this, FeedBackTopic.class);
		startActivityForResult(feedBackTopic, TOPIC_CAODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TOPIC_CAODE) {
			try {
				// A null result intent or a missing extra throws here and lands in the catch
				// below.
				Bundle bundleObj = data.getExtras();
				String topicName = bundleObj.getString("TopicName");
				// "BACK_PRESS" means the picker closed without a choice, so the topic and the
				// comment box stay unchanged.
				if (!topicName.equals("BACK_PRESS")) {
					mTopicName = topicName;
					((TextView) findViewById(R.id.topic_values))
							.setText(mTopicName);
					// The comment box takes input only after a real topic has been chosen, and it
					// gets focus so the user can type at once.
					commentBox.setEnabled(true);
					commentBox.requestFocus();
					commentBox.setFocusable(true);
				}
			} catch (Exception e) {
				// no topic was returned; keep the current state
			}
		} else if (requestCode == 333) {
			// Code 333 belongs to the mail chooser started by SentMailAction, so returning from it
			// closes the form whatever resultCode says.
			finish();
		}
	}
	
	public class SentMailAction extends WelneBexAction {
		
		public SentMailAction(Object tag, int drawable) {
			super(tag, drawable);
		}

		@Override
		public void performAction(View view) {
			// The topic is checked before the comment, so an empty form first asks for a topic.
			if (Utils.stringIsNullOrEmpty(mTopicName)) {
				mErrorMessages.setText("Choose Topic");
				Utils.showValidationViewAnimation(Feedback.this, mErrorMessages);
			}
			else if (Utils.stringIsNullOrEmpty(commentBox.getText().toString())) {
				mErrorMessages.setText(getResources().getString(R.string.leave_a_comment));
				Utils.showValidationViewAnimation(Feedback.this, mErrorMessages);
			} 
			else {
					// Body layout: the comment, three newlines, then "label:value" lines each
					// followed by a blank line, e.g. device, OS release, app name and version.
					String mailContent = commentBox.getText().toString() + "\n\n\n";
					mailContent += getResources().getString(R.string.device) + ":"
							+ android.os.Build.MODEL + "\n\n";
					mailContent += getResources().getString(R.string.android_os)
							+ ":" + android.os.Build.VERSION.RELEASE
							+ "\n\n";
					mailContent += getResources().getString(R.string.app_name_text)
							+ ":"
							+ getResources().getString(R.string.app_name)
							+ "\n\n";
					mailContent += getResources().getString(R.string.app_version_text) + ":" + mAppVersion
							+ "\n\n";
					// ACTION_SEND with type text/plain, wrapped in a chooser, lets the user pick
					// any app that accepts plain text.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// Only the "opinion_movil" suffix sets a To address; the CC depends on the
					// suffix, and any suffix other than the two named ones gets the default CC.
					if (appSuffix.equals("opinion_movil")) {
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { "info@partner-one.example" });
					}
					
					if (appSuffix.equals("out_smart_flu")) {					
						emailIntent
						.putExtra(android.content.Intent.EXTRA_CC,
								new String[] { "feedback@partner-two.example" });	
					} else if (appSuffix.equals("opinion_movil")) {
						emailIntent
								.putExtra(android.content.Intent.EXTRA_CC,
										new String[] { "support@app-vendor.example" });
					}
					
					else {
						emailIntent
								.putExtra(android.content.Intent.EXTRA_CC,
										new String[] { "contact@app-vendor.example" });
					}
					// Subject is the app_name string, found by name through ResourceFinder, then
					// ": " and the topic, e.g. "<app name>: <topic>".
					emailIntent
							.putExtra(
									android.content.Intent.EXTRA_SUBJECT,
									(getResources().getString(
											ResourceFinder
													.getResourceId(
															Feedback.this,
															R.string.class,
															"app_name")))
											+ ": " + mTopicName);
					emailIntent.putExtra(Intent.EXTRA_TEXT, mailContent);
					// Started for a result under 333 so that coming back from the chooser finishes
					// this activity.
					startActivityForResult(
							Intent.createChooser(emailIntent, "Send mail..."), 333);
			}
		}
	}
	
	@Override
	protected void onResume()
	{
	    super.onResume();

	    // Runs on every resume, so the home logo follows any change to the current user's metering
	    // setting made on another screen.
	    if(baseConnectore.isShowAppMeteringIndicatore()){	
	    	if(WelneBexApplication.UM.getCurrentUser().isAllowAppMetering()){
	    		actionBar.setHomeLogo(R.drawable.appmeter_on_button);
	    	} else {
	    		actionBar.setHomeLogo(R.drawable.appmeter_off_button);
	    	}
	    }
	}
}
