/*
 * Models a surveyed place and manages its life cycle through statics. saveLocationsAlerts stores
 * the list as a JSON array in shared preferences, and enableLocationAlert reloads that list and
 * registers or removes one proximity alert per place. setAlramForFetchingLocationAlert schedules
 * the hourly run of GetLocationAlertService, and dwonloadLocationDatabase fetches the survey
 * database file. The same prefName must be used for save and enable, and alerts must be disabled
 * with the list they were enabled from so the pending intents match.
 */
package net.welnebex.android.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.service.GetLocationAlertService;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place with a location survey: a proximity alert is registered for it, and entering it starts
 * the survey (LocationAlertReceiver). The statics keep the alerts and their fetch alarm.
 */
public class LocationAlert implements JSONenabled {

	private static final String TAG = "LocationAlert";
	public static final String DATABASE_NAME = "WelneBexLocation.sqlite";
	/**
	 * Appended to the base_url string resource to form the download endpoint.
	 */
	private static final String DATABASE_METHOD_NAME = "surveyanalytics.welnebex.locationDatabase";
	private static final String PREF_KEY_ALERTS = "alerts";
	private static final String RECEIVER_CLASS = "net.welnebex.android.service.LocationAlertReceiver";

	private int id;
	private int locationGroupId;
	private long locationSurveyId;
	private long surveyId;
	private String displayValue;
	private double latitude;
	private double longitude;
	private float radius;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLocationGroupId() {
		return locationGroupId;
	}

	public void setLocationGroupId(int locationGroupId) {
		this.locationGroupId = locationGroupId;
	}

	public long getLocationSurveyId() {
		return locationSurveyId;
	}

	public void setLocationSurveyId(long locationSurveyId) {
		this.locationSurveyId = locationSurveyId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/** Radius of the alert in metres. */
	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	/** The key under which LocationAlertReceiver notes that this place's survey was started. */
	public String getUniqueKeyForAlert() {
		// Example: id 7 gives "LOCATION_ALERT_7", so keys stay distinct only while ids are unique.
		return "LOCATION_ALERT_" + id;
	}

	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("locationGroupId", locationGroupId);
			json.put("locationSurveyId", locationSurveyId);
			json.put("surveyId", surveyId);
			json.put("displayValue", displayValue);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("radius", radius);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error encoding JSON: " + e.toString(), 'e');
		}
		return json.toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error decoding JSON: " + e.toString(), 'e');
		}
	}

	@Override
	public void fromJSONObj(JSONObject json, String type) {
		// Missing fields read as zero or "", so an entry without coordinates becomes an alert at
		// latitude 0, longitude 0 with radius 0.
		id = json.optInt("id");
		locationGroupId = json.optInt("locationGroupId");
		locationSurveyId = json.optLong("locationSurveyId");
		surveyId = json.optLong("surveyId");
		displayValue = json.optString("displayValue", "");
		latitude = json.optDouble("latitude", 0);
		longitude = json.optDouble("longitude", 0);
		radius = (float) json.optDouble("radius", 0);
	}

	/**
	 * Starts (on) or stops (off) the repeating alarm that runs GetLocationAlertService. On is
	 * ignored while the user has turned location alerts off in the menu.
	 */
	public static void setAlramForFetchingLocationAlert(Context cntx, boolean on) {
		SharedPreferences prefs = cntx.getSharedPreferences("GLOBAL_PREFERENCES_SETTINGS", Context.MODE_PRIVATE);
		Intent intent = new Intent(cntx, GetLocationAlertService.class);
		// Request code 0 and an identical intent give the same PendingIntent on each call, which
		// is what lets cancel below remove the alarm set earlier.
		PendingIntent pi = PendingIntent.getService(cntx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
		// The preference defaults to true, so alerts are fetched until the user turns them off.
		if (on && prefs.getBoolean("ENABLE_LOCATION_ALERT_PREF_KEY", true)) {
			// The first run is due now, then roughly hourly; the system may batch the inexact
			// times.
			mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, pi);
		} else {
			mgr.cancel(pi);
		}
	}

	/** Registers (enable) or removes (disable) a proximity alert for each alert saved under prefName. */
	public static void enableLocationAlert(Context cntx, boolean enable, String prefName) {
		LocationManager lm = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return;
		}
		// Each alert gets its own PendingIntent through request code alert.id, because extras do
		// not count when the system compares intents, and without distinct codes all alerts would
		// share one. Disabling rebuilds the same code and intent so that it matches the registered
		// one.
		for (LocationAlert alert : loadLocationsAlerts(cntx, prefName)) {
			// The extras LocationAlertReceiver reads (named, so this class needs no UI code).
			Intent intent = new Intent().setClassName(cntx, RECEIVER_CLASS);
			intent.putExtra("LocationAlertReceiver_EXTRA_LOCATION_GROUP_ID", alert.locationGroupId);
			intent.putExtra("LocationAlertReceiver_EXTRA_LOCATION_ID", alert.id);
			intent.putExtra("LocationAlertReceiver_EXTRA_LOCATION_SURVEY_ID", alert.locationSurveyId);
			intent.putExtra("LocationAlertReceiver_EXTRA_SURVEY_ID", alert.surveyId);
			intent.putExtra("LocationAlertReceiver_DISPLAYVALUE", alert.displayValue);
			// Mutable: the system adds KEY_PROXIMITY_ENTERING when the alert fires.
			PendingIntent pi = PendingIntent.getBroadcast(cntx, alert.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			try {
				if (enable) {
					// An expiration of -1 means the alert never expires; it stays until it is
					// removed here with the matching PendingIntent.
					lm.addProximityAlert(alert.latitude, alert.longitude, alert.radius, -1, pi);
				} else {
					lm.removeProximityAlert(pi);
					pi.cancel();
				}
			} catch (SecurityException e) {
				Utils.printLog(TAG, "No location permission: " + e.getMessage(), 'w');
				// Returns at the first refused call, leaving the remaining alerts unchanged.
				return;
			}
		}
	}

	/** Replaces the alerts saved under prefName. */
	public static void saveLocationsAlerts(Context cntx, ArrayList<LocationAlert> alerts, String prefName) {
		JSONArray arr = new JSONArray();
		for (LocationAlert alert : alerts) {
			try {
				// Each alert's JSON text is parsed back into an object so the array nests objects,
				// not strings.
				arr.put(new JSONObject(alert.toJSON()));
			} catch (JSONException e) {
				Utils.printLog(TAG, "Error encoding JSON: " + e.toString(), 'e');
			}
		}
		// commit writes synchronously, so a following enableLocationAlert reads the new list.
		cntx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(PREF_KEY_ALERTS, arr.toString()).commit();
	}

	private static ArrayList<LocationAlert> loadLocationsAlerts(Context cntx, String prefName) {
		ArrayList<LocationAlert> alerts = new ArrayList<LocationAlert>();
		// When no list is saved, "[]" gives an empty list; on a malformed entry, the alerts parsed
		// before it are returned.
		String text = cntx.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(PREF_KEY_ALERTS, "[]");
		try {
			JSONArray arr = new JSONArray(text);
			for (int i = 0; i < arr.length(); i++) {
				LocationAlert alert = new LocationAlert();
				alert.fromJSONObj(arr.getJSONObject(i), null);
				alerts.add(alert);
			}
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error decoding JSON: " + e.toString(), 'e');
		}
		return alerts;
	}

	/**
	 * Downloads the location survey database (SQLite) into SDCardUtils.getExternalDirectory. Runs
	 * synchronously; on failure the old file, if any, stays.
	 */
	public static void dwonloadLocationDatabase(Context cntx) {
		User user = WelneBexApplication.UM.getCurrentUser();
		File target = new File(SDCardUtils.getExternalDirectory(cntx), DATABASE_NAME);
		File part = new File(target.getPath() + ".part");
		HttpURLConnection conn = null;
		try {
			JSONObject json = new JSONObject();
			// Example request body: a user with id 42 sends {"panelMemberID":42}; with nobody
			// logged in it sends 0.
			json.put("panelMemberID", user != null ? user.getPanelMemberID() : 0);
			byte[] body = json.toString().getBytes("UTF-8");
			URL url = new URL(cntx.getString(R.string.base_url) + DATABASE_METHOD_NAME);
			conn = (HttpURLConnection) url.openConnection();
			// Ten seconds to connect and one minute between reads.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			// Must equal the exact byte count written below, so it is taken from the encoded body.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// Any status other than 200 stops here; the finally still deletes the partial file and
			// disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Utils.printLog(TAG, "Location database download failed: HTTP " + conn.getResponseCode(), 'e');
				return;
			}
			InputStream in = conn.getInputStream();
			// Written to a ".part" sibling and renamed afterwards, so the target file never holds
			// a half-finished download.
			OutputStream fileOut = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					fileOut.write(buf, 0, n);
				}
			} finally {
				fileOut.close();
				in.close();
			}
			if (!part.renameTo(target)) {
				Utils.printLog(TAG, "Cannot store " + target, 'e');
			}
		} catch (Exception e) {
			// Covers JSON, I/O and URL errors, and Android's NetworkOnMainThreadException when
			// this is called on the main thread.
			Utils.printLog(TAG, "Location database download failed: " + e, 'e');
		} finally {
			// After a successful rename the .part path no longer exists, so this only removes
			// leftovers of failed runs.
			part.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
