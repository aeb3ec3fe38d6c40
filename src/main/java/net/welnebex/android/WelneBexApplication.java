package net.welnebex.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.welnebex.android.model.User;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.connector.BaseConnectore;

/**
 * The application: holds the user manager, the connector, the analytics tracker and objects
 * handed between activities.
 */
public class WelneBexApplication extends Application {

	/** The user manager. */
	public static UserManager UM;

	private static Context context;
	private static BaseConnectore connectore;
	private static Tracker gaTracker;
	/** Objects too big or not fit for intent extras, by key. */
	private static final Map<String, Object> intentParameters = new HashMap<String, Object>();

	public NetCounterApplication netcounterApp;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		UM = new UserManager(context);
		gaTracker = new Tracker();
		netcounterApp = new NetCounterApplication(this);
	}

	public static Context getContext() {
		return context;
	}

	public static Tracker getGaTracker() {
		return gaTracker;
	}

	public static BaseConnectore getConnectore() {
		return connectore;
	}

	public static void setConnectore(BaseConnectore connector) {
		connectore = connector;
	}

	/** Stores value under a new key and returns the key, to be passed as an intent extra. */
	public static synchronized String setIntentParameter(Object value) {
		String key = UUID.randomUUID().toString();
		intentParameters.put(key, value);
		return key;
	}

	public static synchronized void setIntentParameter(String key, Object value) {
		intentParameters.put(key, value);
	}

	/** The object stored under key, or null. */
	public static synchronized Object getIntentParameter(String key) {
		return intentParameters.get(key);
	}

	public static synchronized void removeIntentParameter(String key) {
		intentParameters.remove(key);
	}

	/**
	 * Keeps the logged-in user. The user saved in preferences is loaded on first use, and the same
	 * object is returned until clearUser.
	 */
	public static class UserManager {

		private static final String DEVICE_PREFERENCES_NAME = "WELNEBEX_DEVICE";
		private static final String UUID_KEY = "uuid";

		private final Context context;
		private User user;
		private boolean loaded = false;

		public UserManager(Context context) {
			this.context = context;
		}

		/** The current user, or null when nobody is logged in. */
		public synchronized User getCurrentUser() {
			if (!loaded) {
				user = User.loadFromContext(context);
				loaded = true;
			}
			return user;
		}

		public boolean isLoggedIn() {
			return getCurrentUser() != null;
		}

		/** Makes newUser the current user and saves it. A user without a license gets the default one. */
		public synchronized void saveNewUser(User newUser) {
			if (newUser.getLicense() == null)
				newUser.setLicense(new WelneBexLicense());
			User.saveForContext(newUser, context);
			user = newUser;
			loaded = true;
		}

		/** Forgets the user in memory; the next getCurrentUser reads the preferences again. */
		public synchronized void clearUser() {
			user = null;
			loaded = false;
		}

		/** An id made once per installation. */
		public synchronized String getUuid() {
			SharedPreferences pref = context.getSharedPreferences(DEVICE_PREFERENCES_NAME,
					Context.MODE_PRIVATE);
			String uuid = pref.getString(UUID_KEY, null);
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				pref.edit().putString(UUID_KEY, uuid).commit();
			}
			return uuid;
		}

		/** The current user's panel member id, or -1 when nobody is logged in. */
		public long getPanelMemberId() {
			User u = getCurrentUser();
			return u == null ? -1 : u.getPanelMemberID();
		}
	}
}
