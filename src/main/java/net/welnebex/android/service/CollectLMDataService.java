package net.welnebex.android.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the passive (LifeMetrix) data the user and license allow into
 * SubmitHyperProfileService.bulkDataJsonArray, which that service sends. Values that did not
 * change since they were last collected are left out. Started by the collection alarms; with a
 * trigger it also ends the trigger once its duration is over.
 */
public class CollectLMDataService extends SubmitHyperProfileService {

	private static final String TAG = "CollectLMDataService";

	public CollectLMDataService() {
		super("CollectLMDataService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		User user = WelneBexApplication.UM.getCurrentUser();
		if (user == null || user.getLicense() == null || intent == null) {
			return;
		}
		boolean appMetering = user.isAllowAppMetering() && user.getLicense().isApplicationMetering();
		boolean netMetering = user.isAllowNetMetering() && user.getLicense().isBandwidthMetering();
		if (intent.hasExtra(LMTriggering.EXTRA_TRIGGER_ID) && !checkTrigger(intent)) {
			return;
		}
		int mask = intent.getIntExtra(EXTRA_SUBMIT_ENUM, 0);
		if (mask == 0) {
			mask = getSubmitAllEnum() | getSubmitNetMeteringEnum() | SUBMIT_NET_USAGE_DAILY;
		}
		int netBits = getSubmitNetMeteringEnum() | SUBMIT_NET_USAGE_DAILY;
		if (!appMetering) {
			mask &= netBits;
		}
		if (!netMetering) {
			mask &= ~netBits;
		}
		JSONArray items = new JSONArray();
		try {
			collect(mask, items);
		} catch (Exception e) {
			Utils.printLog(TAG, "Collection failed: " + e, 'e');
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			String name = item.optString("name");
			String value = item.optString("value");
			if (!value.equals(hashmapCashe.get(name))) {
				hashmapCashe.put(name, value);
				bulkDataJsonArray.put(item);
			}
		}
		Utils.printLog(TAG, "Collected LM data, mask " + mask + ", pending items " + bulkDataJsonArray.length(), 'd');
	}

	/**
	 * Marks the trigger as running, or stops it once its duration (seconds) has passed. Tells
	 * the "messenger" extra whether the trigger is on. False when nothing is to be collected.
	 */
	private boolean checkTrigger(Intent intent) {
		String triggerId = String.valueOf(intent.getLongExtra(LMTriggering.EXTRA_TRIGGER_ID, 0));
		if (!LMTriggering.allowTOCollectData(triggerId)) {
			return false;
		}
		if (!LMTriggering.isTriggerOn() || "".equals(LMTriggering.runningTriggerId())) {
			SharedPreferences.Editor edt = getSharedPreferences(PREF_HYPER_PROFILE_NAME, Context.MODE_PRIVATE).edit();
			edt.putString(LMTriggering.PREF_TRIGGER_ID, triggerId);
			edt.putBoolean(LMTriggering.PREF_KEY_IS_LM_TRIGGER_ON, true);
			edt.commit();
		}
		long duration = intent.getIntExtra(LMTriggering.EXTRA_TRIGGER_DURATION, 0) * 1000L;
		long startedOn = LMTriggering.lastLMDataCollectionOn(this);
		boolean on = duration <= 0 || startedOn <= 0 || System.currentTimeMillis() - startedOn <= duration;
		if (!on) {
			LMTriggering.enableDataCollection(this, false, null, 0);
		}
		Messenger messenger = intent.getParcelableExtra("messenger");
		if (messenger != null) {
			Message msg = Message.obtain();
			msg.getData().putBoolean("Trigger_on", on);
			try {
				messenger.send(msg);
			} catch (Exception e) {
				Utils.printLog(TAG, "Cannot report trigger state: " + e, 'w');
			}
		}
		return on;
	}

	private void collect(int mask, JSONArray items) throws JSONException {
		if ((mask & SUBMIT_WIFI_INFO) != 0) {
			WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
			if (info != null) {
				add(items, "WiFiSSID", info.getSSID(), "Text");
				add(items, "WiFiSignalStrength", info.getRssi(), "Numeric");
			}
		}
		if ((mask & SUBMIT_OS_INFO) != 0) {
			add(items, "OSVersion", Build.VERSION.RELEASE, "Text");
			add(items, "DeviceManufacturer", Build.MANUFACTURER, "Text");
			add(items, "DeviceModel", Build.MODEL, "Text");
		}
		if ((mask & SUBMIT_INSTALLED_APPS_INFO) != 0) {
			List<String> apps = new ArrayList<String>();
			for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
				if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					apps.add(app.packageName);
				}
			}
			add(items, "InstalledApps", TextUtils.join(",", apps), "Text");
		}
		if ((mask & SUBMIT_RUNNING_APPS_INFO) != 0) {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procs = am != null ? am.getRunningAppProcesses() : null;
			List<String> names = new ArrayList<String>();
			if (procs != null) {
				for (ActivityManager.RunningAppProcessInfo proc : procs) {
					names.add(proc.processName);
				}
			}
			add(items, "RunningApps", TextUtils.join(",", names), "Text");
		}
		if ((mask & SUBMIT_NET_USAGE) != 0) {
			getNetUsageCounter(items);
		}
		if ((mask & SUBMIT_BATTARY_INFO) != 0) {
			Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null) {
				int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				if (level >= 0 && scale > 0) {
					add(items, "BatteryLevel", level * 100 / scale, "Numeric");
				}
				add(items, "BatteryCharging", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? "Yes" : "No", "Text");
			}
		}
		if ((mask & SUBMIT_DISK_INFO) != 0) {
			StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
			add(items, "DiskFree", fs.getAvailableBytes(), "Numeric");
			add(items, "DiskTotal", fs.getTotalBytes(), "Numeric");
		}
		if ((mask & SUBMIT_VOLUME_INFO) != 0) {
			AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if (audio != null) {
				add(items, "RingVolume", audio.getStreamVolume(AudioManager.STREAM_RING), "Numeric");
				add(items, "MusicVolume", audio.getStreamVolume(AudioManager.STREAM_MUSIC), "Numeric");
			}
		}
		if ((mask & SUBMIT_SENSOR_INFO) != 0) {
			SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			List<String> names = new ArrayList<String>();
			if (sm != null) {
				for (Sensor sensor : sm.getSensorList(Sensor.TYPE_ALL)) {
					names.add(sensor.getName());
				}
			}
			add(items, "Sensors", TextUtils.join(",", names), "Text");
		}
		if ((mask & SUBMIT_NET_USAGE_DAILY) != 0) {
			getNetUsage(items);
		}
		if ((mask & SUBMIT_LOCATION) != 0) {
			Location loc = new LocationService(this).getLastKnownLocation();
			if (loc != null) {
				add(items, "Latitude", loc.getLatitude(), "Numeric");
				add(items, "Longitude", loc.getLongitude(), "Numeric");
			}
		}
	}

	private static void add(JSONArray items, String name, Object value, String type) throws JSONException {
		JSONObject item = new JSONObject();
		item.put("name", name);
		item.put("value", value);
		item.put("type", type);
		items.put(item);
	}
}
