/*
 * Handles GCM callbacks: push messages, errors, registration and unregistration. The constructor
 * stores the running instance in a static field, which getService exposes and onDestroy clears.
 * onMessage reads a JSON payload from the extra keyed by this device's registration id and posts a
 * notification. A payload with "su" opens Surveys for that survey id; any other payload opens
 * Home. Registration sends the token to the server through DeviceRegistrar unless it was already
 * sent, and unregistration sends the id stored in preferences.
 */
package net.welnebex.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.IPushNotified;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private final String TAG = "GCMIntentService";
	/**
	 * Null before the first instance is created and after onDestroy, so callers of getService must
	 * check for null.
	 */
	private static GCMIntentService mGCMIntentService = null;
	/**
	 * Set by other code through setLastActivity.
	 */
	private IPushNotified mPushNotification;

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID"); // Sender_id
		mGCMIntentService = this;
	}

	public static GCMIntentService getService() {
		return mGCMIntentService;
	}

	public void setLastActivity(IPushNotified context) {
		this.mPushNotification = context;
	}

	@Override
	public void onDestroy() {
		mGCMIntentService = null;
		super.onDestroy();
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.d("PushDebug", "GCMIntentService:" + errorId);
		// The broadcast carries no error detail; receivers of this action only learn that
		// something changed.
		Intent intent = new Intent("com.google.ctp.UPDATE_UI");
		context.sendBroadcast(intent);
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		String info = intent.getExtras().toString();
		Log.d("PushDebug", "RRecived intent message....." + info);
		// The payload is stored under an extra whose key is this device's registration id; if it
		// is absent, mResponce is null and no notification is posted.
		String pushRegisterId  = GCMRegistrar.getRegistrationId(ctx);
		String mResponce = intent.getExtras().getString(pushRegisterId);
		Log.d("PushDebug", "Responce Json:" + mResponce);
		Intent intentLaunch;
		//
		// /////Sample Survey Payload//////////
		// {"su":{"id":66061}, "aps":{"badge":1, "sound":"default", "alert":
		// {"action-loc-key":"WelneBex Action Title", "body":
		// "WelneBex Notification"}}}
		// //////////////////////////////////////////
		//
		// //////////Sample Message Payload////////
		// {"aps":{"badge":1,"alert":{"action-loc-key":"Subject Message",
		// "body":"This is a reminder your profile is not filled 100%"}}}
		// ///////////////////////////////////////////
		String title = "message";
		String body = "";
		// Stays 0 unless a survey payload supplies "su.id".
		int surveyId = 0;
		try {
			if (mResponce != null) {
				JSONObject jsonObj = new JSONObject(mResponce);
				// A survey payload takes its title and body from aps.alert, e.g. the sample gives
				// survey id 66061.
				if (jsonObj != null && jsonObj.has("su")) // Survey payload data
				{
					title = jsonObj.getJSONObject("aps").getJSONObject("alert").getString("action-loc-key");
					body = jsonObj.getJSONObject("aps").getJSONObject("alert").getString("body");
					if (jsonObj.has("su"))
						surveyId = jsonObj.getJSONObject("su").getInt("id");
					Log.d("PushDebug", "Survey Id: " + surveyId);
					Survey survey = new Survey();
					survey.setSurveyID(surveyId);
					intentLaunch = new Intent(ctx, Surveys.class);
					// The id goes in as a long extra, so 66061 is sent as 66061L.
					long idLong = surveyId;
					Log.d("PushDebug", "Surveys.EXTRA_SURVEY_ID:" + idLong);
					intentLaunch.putExtra(Surveys.EXTRA_SURVEY_ID,
							idLong);
					// Survey notifications are flagged as location alerts and as not localized.
					intentLaunch.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT,
							true);
					intentLaunch.putExtra(Surveys.SURVEYS_ARE_LOCALIZED,false);
					Utils.generateNotification(ctx, body, title, intentLaunch);
				} else {
					// Without aps.alert, the badge count becomes the body, e.g.
					// {"aps":{"badge":1}} gives title "badge" and body "1".
					if (jsonObj != null		&& jsonObj.getJSONObject("aps").has("alert")) {
						title = jsonObj.getJSONObject("aps").getJSONObject("alert").getString("action-loc-key");
						body = jsonObj.getJSONObject("aps").getJSONObject("alert").getString("body");
					} else { // default code for badge data
						title = "badge";
						body = jsonObj.getJSONObject("aps").getString("badge");
					}
					// Non-survey notifications open Home, marked with "Call From" =
					// "Notification".
					intentLaunch = new Intent(ctx, Home.class);
					intentLaunch.putExtra("Call From", "Notification");
					intentLaunch.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false);
					intentLaunch.putExtra(Surveys.SURVEYS_ARE_LOCALIZED,false);
					Utils.generateNotification(ctx, body, title, intentLaunch);
				}

			}
		} catch (Exception e) {
			// A missing key or malformed JSON ends up here; the trace is printed and no
			// notification is posted.
			e.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d("PushDebug", "GCMIntentService registered");
		// The token is sent to the server only when DeviceRegistrar reports that it has not been
		// sent yet.
		boolean serverRegistered = DeviceRegistrar.isPushTokenSentToServer(GCMIntentService.this);
		if (!serverRegistered) {
			DeviceRegistrar.registerWithServer(this, regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		SharedPreferences preferences = context.getSharedPreferences(
				"C2DM Storage", Context.MODE_PRIVATE);
		// Sends the id stored under "deviceRegistrationID" in "C2DM Storage", or null if none was
		// stored.
		String preRegId = preferences.getString("deviceRegistrationID", null);
		DeviceRegistrar.unregisterWithServer(context, preRegId);
	}
}
