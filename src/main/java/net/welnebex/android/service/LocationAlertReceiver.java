/*
 * Turns entry into a proximity area into a one-time location survey notification. On entering, it
 * reads the location and survey extras and checks a per-location flag in the
 * PREF_NAME_STARTED_LOCATION_SURVEYS preferences. On a background thread it asks the server to
 * start the survey. Only when that succeeds does it post a notification that opens Surveys, then
 * set the flag so the same location does not notify again. Leave broadcasts are ignored.
 */
package net.welnebex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationAlertReceiver extends BroadcastReceiver {
	public static final String EXTRA_LOCATION_GROUP_ID = "LocationAlertReceiver_EXTRA_LOCATION_GROUP_ID";
	public static final String EXTRA_LOCATION_ID = "LocationAlertReceiver_EXTRA_LOCATION_ID";
	public static final String EXTRA_LOCATION_SURVEY_ID = "LocationAlertReceiver_EXTRA_LOCATION_SURVEY_ID";
	public static final String EXTRA_DISPLAYVALUE = "LocationAlertReceiver_DISPLAYVALUE";
	public static final String PREF_NAME_STARTED_LOCATION_SURVEYS = "PREF_NAME_STARTED_LOCATION_SURVEYS";
	private static final String METHOD_NAME = "surveyanalytics.welnebex.startLocationSurvey";

	@Override
	public void onReceive(Context cntx, Intent intent) {
		Utils.printLog("LMTrace", "Got location alert LocationAlertReceiver", 'd');
		// A missing extra counts as leaving, so such broadcasts do nothing.
		boolean isEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);

		if (isEntering) {
			// Missing ids default to 0, and the request below is still made with them.
			int locationGroupId = intent.getIntExtra(EXTRA_LOCATION_GROUP_ID, 0);
			int locationID = intent.getIntExtra(EXTRA_LOCATION_ID, 0);
			long locationSurveyId = intent.getLongExtra(EXTRA_LOCATION_SURVEY_ID, 0);
			// This key must match the one put on the notification intent below.
			long surveyId = intent.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0);
			String displayValue = intent.getStringExtra(EXTRA_DISPLAYVALUE);

			LocationAlert tempAlert = new LocationAlert();
			// need only an id to generate a key to check if already started
			tempAlert.setId(locationID);

			String uniqueKeyForAlert = tempAlert.getUniqueKeyForAlert();

			SharedPreferences prefs = cntx.getSharedPreferences(PREF_NAME_STARTED_LOCATION_SURVEYS, Context.MODE_PRIVATE);

			// The server is asked off the main thread; goAsync keeps the broadcast open until then.
			final PendingResult pending = goAsync();
			// The flag check and the server call run on this thread, off the receiver's thread.
			// finish is reached on each path that returns normally, including when the survey was
			// already started or the call failed.
			new Thread() {
				@Override
				public void run() {
					// If the location survey was already started once, then don't start
					// it again
					if (!prefs.getBoolean(uniqueKeyForAlert, false) && startLocationSurvey(locationID, locationSurveyId, locationGroupId)) {
						NotificationManager notificationMngr = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
						Intent notificationIntent = new Intent(cntx, Surveys.class);
						notificationIntent.putExtra(Surveys.EXTRA_SURVEY_ID, surveyId);
						notificationIntent.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, isEntering);
						notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
						notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
						PendingIntent pi = PendingIntent.getActivity(cntx, locationID, notificationIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
						// Ticker and title both show the display value; a null value is printed as
						// the text null by String.format.
						Notification notification = new Notification(R.drawable.appicon, String.format("Location survey: %s", displayValue), System.currentTimeMillis());
						notification.setLatestEventInfo(cntx, String.format("Location survey: %s", displayValue), "Click to the take the survey now!", pi);
						notification.defaults |= Notification.DEFAULT_SOUND;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
						// Using locationID as the notification id means a newer alert for the same
						// location replaces the older notification.
						notificationMngr.notify(locationID, notification);
				
						// The flag is set only after a notification is posted, so a failed server
						// call leaves it unset and the next entry tries again.
						SharedPreferences.Editor edt = prefs.edit();
						edt.putBoolean(uniqueKeyForAlert, true);
						edt.commit();
					}
					pending.finish();
				}
			}.start();
		}
	}

	/**
	 * Posts the panel member id and the location group id to the start-location-survey method, and
	 * reports success when the result has no error. Needs a current user and runs the request on
	 * the calling thread, which is why onReceive calls it from its own thread.
	 */
	public boolean startLocationSurvey(long placeID, long locationSurveyId, int locationGroupId) {
		User user = WelneBexApplication.UM.getCurrentUser();

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("panelMemberID", user.getPanelMemberID());
			jsonObject.put("locationGroupID", locationGroupId);
		}
		catch (JSONException e) {

		}

		String jsonString = jsonObject.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(METHOD_NAME);

		RestResult result = request.getData(null);
		JSONObject jsonObj = result.getResponse();
		Utils.printLog("LMTrace", "Get location survey responce LocationAlertReciver: " + jsonObj.toString(), 'd');
		return !result.hasError();
	}

	/**
	 * Returns the inverse of hasError; startLocationSurvey applies the same test inline.
	 */
	protected boolean checkNoErrors(RestResult result) {
		if (result.hasError()) {
			return false;
		}

		return true;
	}
}
