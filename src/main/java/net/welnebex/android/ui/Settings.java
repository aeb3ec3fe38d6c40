package net.welnebex.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.markupartist.android.widget.ActionBar;

import java.io.IOException;

import net.welnebex.android.Constants;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;
import net.welnebex.android.service.LMTriggering;
import net.welnebex.android.service.LocationAlertReceiver;
import net.welnebex.android.ui.fragments.Fragments;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends WelneBexActivity implements
		LMTriggering.ChangeLMTriggerIndicatoreListener {
	/**
	 * Used as the file name of the cached panels response that setPanelName reads from the
	 * GET_JSON_DIR folder.
	 */
	private static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPrimaryPanels";
	private String SCREEN_LABEL = "Settings Screen";
	/**
	 * Loaded in onCreate and captured by the toggle listener, so later toggles change this same
	 * object.
	 */
	protected User user;
	ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		((Button) findViewById(R.id.company_website_btn)).setTypeface(Utils
				.setTypeface(this));
		((Button) findViewById(R.id.tos_btn)).setTypeface(Utils
				.setTypeface(this));
		((Button) findViewById(R.id.sign_out)).setTypeface(Utils
				.setTypeface(this));
		((Button) findViewById(R.id.feedback_btn)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.app_meter_enabled)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.app_info_txt)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.version_btn)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.version_txt)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.copy_right_btn)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.copy_right_txt)).setTypeface(Utils
				.setTypeface(this));
		((TextView) findViewById(R.id.panel_btn)).setTypeface(Utils.setTypeface(this));
		((TextView) findViewById(R.id.panel_txt)).setTypeface(Utils.setTypeface(this));
		
		// This must come before the toggle setup below, which reads the user's metering flag for
		// its starting state.
		user = WelneBexApplication.UM.getCurrentUser();
		TextView versionName = (TextView) findViewById(R.id.version_txt);
		TextView copyRight = (TextView) findViewById(R.id.copy_right_txt);
		// If the package lookup fails, the version text keeps whatever the layout gives it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getApplicationContext().getPackageName(), 0);
			versionName.setText(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		copyRight.setText(Html.fromHtml(getResources().getString(R.string.app_name) + " &copy; 2013"));

		((RelativeLayout) findViewById(R.id.other_info_layout))
				.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.logout_layout))
				.setVisibility(View.VISIBLE);

		actionBar = (ActionBar) findViewById(R.id.actionbar);
		actionBar.setTitle(getResources().getString(R.string.settings));

		actionBar.setHomeLogo(R.drawable.logo);

		ToggleButton mToggleButton = (ToggleButton) findViewById(R.id.app_metering_toggle_button);
		// The checked state is set before the listener is attached, so this first setChecked does
		// not call setAppMetering or change the indicator.
		mToggleButton.setChecked(user.isAllowAppMetering());
		mToggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						setAppMetering(Settings.this, user, isChecked);
						changeIndicatore(isChecked);
					}
				});

		// With no about-us URL, the website and terms buttons and both dividers are hidden, and
		// the feedback button gets the top-rounded background because it is now first in its
		// group.
		if (Utils.stringIsNullOrEmpty(baseConnectore.getAboutUsUrl())) {
			((Button) findViewById(R.id.company_website_btn))
					.setVisibility(View.GONE);
			((Button) findViewById(R.id.tos_btn)).setVisibility(View.GONE);
			findViewById(R.id.divider_one).setVisibility(View.GONE);
			findViewById(R.id.divider_two).setVisibility(View.GONE);
			((Button) findViewById(R.id.feedback_btn))
					.setBackgroundResource(R.drawable.setting_rounded_top_bh);
		}
		setPanelName();
		// GA
		WelneBexApplication.getGaTracker().set(Fields.SCREEN_NAME, SCREEN_LABEL);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (baseConnectore.isActivateGoogleAnalytics())
			WelneBexApplication.getGaTracker().send(
					MapBuilder.createAppView().build());
	}

	private void setPanelName(){
		try {
			// The file is expected to hold {"panels":[{"name":...},...]} and only the first
			// panel's name is shown. A missing or unreadable file, a missing key or an empty array
			// makes the label INVISIBLE, which keeps its space in the layout.
			String jsonText = SDCardUtils.readAsText(this, "GET_JSON_DIR", GET_PANELS_METHOD_NAME);
			JSONObject panelObject = new JSONObject(jsonText);
			JSONArray PanelsArray = panelObject.getJSONArray("panels");
			Log.d("DevLog", "Panel details: " + PanelsArray.getJSONObject(0).getString("name"));
			((TextView) findViewById(R.id.panel_txt)).setText(PanelsArray.getJSONObject(0).getString("name"));
		} catch (IOException e) {
			((TextView) findViewById(R.id.panel_txt)).setVisibility(View.INVISIBLE);
			e.printStackTrace();
		} catch (JSONException e) {
			((TextView) findViewById(R.id.panel_txt)).setVisibility(View.INVISIBLE);
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes this activity to the shared signOut, which asks for confirmation first.
	 */
	public void signOutClick(View v) {
		signOut(this);
	}

	/** Turns app and net metering on or off and restarts the triggers; also the Profile tab's row. */
	static void setAppMetering(Context context, User user, boolean on) {
		// App and net metering always get the same value. The user is saved before the triggers
		// are re-enabled.
		user.setAllowAppMetering(on);
		user.setAllowNetMetering(on);
		User.saveForContext(user, context);
		LMTriggering.enabledTriggers(context);
	}

	/** Asks, then signs the member out and opens sign-in; also the Profile tab's row. */
	static void signOut(final WelneBexActivity activity) {
		// The user is read when the dialog is built, and the positive handler uses that same
		// object.
		final User user = WelneBexApplication.UM.getCurrentUser();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(activity.getResources().getString(R.string.sign_out))
				.setMessage(activity.getResources().getString(R.string.sign_out_msg))
				.setPositiveButton(activity.getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// The location-alert alarm, the survey location alert and metering
								// are all switched off before the saved user data is cleared.
								// setAppMetering still saves the user on the way.
								LocationAlert.setAlramForFetchingLocationAlert(activity, false);
								LocationAlert.enableLocationAlert(activity, false, "SURVEY_LOCATION_ALERT");
								setAppMetering(activity, user, false);
								User.clearSavedUserData(activity);
								// reset login check flag
								Constants.isFirstLogIn = true;
								// Unregister with Device Registrar.
								final String gcmDeviceRegistrationID = activity.getSharedPreferences(
										"C2DM Storage",
										Context.MODE_PRIVATE).getString(
										"deviceRegistrationID", null);
								DeviceRegistrar.unregisterWithServer(
										activity, gcmDeviceRegistrationID);
								// remove the data
								SDCardUtils.deleDatabseFile(activity,
										LocationAlert.DATABASE_NAME);
								SharedPreferences preferences = activity.getSharedPreferences(
										LocationAlertReceiver.PREF_NAME_STARTED_LOCATION_SURVEYS,
										Context.MODE_PRIVATE);
								SharedPreferences.Editor customStartedLocationSurvey = preferences
										.edit();
								customStartedLocationSurvey.clear();
								customStartedLocationSurvey.commit();

								// The in-memory user is dropped last, after the stored data is
								// gone.
								WelneBexApplication.UM.clearUser();

								// The same choice as Splash makes for a signed-out member: the
								// marketing screens if the connector shows them, otherwise Login.
								Intent i = null;
								if (activity.baseConnectore
										.isShowMarketingScreen())
									i = new Intent(activity,
											Fragments.class);
								else
									i = new Intent(activity, Login.class);
								activity.startActivity(i);
								activity.finish();
								activity.finish();
							}
						})
				.setNegativeButton(activity.getResources().getString(R.string.no), null)
				.show();
	}

	public void onAboutClick(View v) {
		// Only when the app_suffix resource equals this exact value does the button open the
		// in-app AboutUs screen. Otherwise it opens the connector's about-us URL with ACTION_VIEW.
		// If that URL is empty, onCreate has already hidden this button.
		if(getString(R.string.app_suffix).equals("fotballpanelet")){
			Intent mIntent = new Intent(this, AboutUs.class);
			startActivity(mIntent);
		} else{
			Uri uri = Uri.parse(baseConnectore.getAboutUsUrl());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	public void onTosClick(View v) {
		Intent newIntent = new Intent(this, DataCollectOptIn.class);
		// The "CallFrom" extra tells DataCollectOptIn that it was opened from Settings.
		newIntent.putExtra("CallFrom", "Settings");
		startActivity(newIntent);
	}

	public void sendFeedback(View v) {
		Intent newIntent = new Intent(this, Feedback.class);
		startActivity(newIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The indicator is re-read on each resume because setAppMetering can also change the flag
		// outside this screen.
		if (baseConnectore.isShowAppMeteringIndicatore()) {
			if (WelneBexApplication.UM.getCurrentUser()
					.isAllowAppMetering()) {
				actionBar.setHomeLogo(R.drawable.appmeter_on_button);
			} else {
				actionBar.setHomeLogo(R.drawable.appmeter_off_button);
			}

		}
	}

	@Override
	public void changeIndicatore(boolean value) {
		if (baseConnectore.isShowAppMeteringIndicatore()) {
			if (value)
				actionBar.setHomeLogo(R.drawable.appmeter_on_button);
			else
				actionBar.setHomeLogo(R.drawable.appmeter_off_button);
		}

	}
}
