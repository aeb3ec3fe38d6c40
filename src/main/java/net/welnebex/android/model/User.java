/*
 * Holds one user's profile, reward points, license and settings, and moves them between JSON, a
 * private SharedPreferences file and change listeners. The setters for points and the
 * profile-update flag push changes to weakly held property subscribers, while setLicense calls
 * strongly held license listeners. loadFromContext and saveForContext round-trip the stored fields
 * through the same preferences file. loadFromContext returns null unless the ID, email, first-name
 * and last-name keys all exist and the stored ID is not -1. parseUserUpdates copies a server JSON
 * object into a UserRecordUpdates instead of changing an existing user.
 */
package net.welnebex.android.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.service.UserRecordUpdates;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Core domain object representing a single user of the application. Includes
 * personal data for the user.
 */
public class User implements JSONenabled, Serializable, IPropertyChangeNotifier {

	private static final long serialVersionUID = 1L;
	public static final String NEEDS_PROFILE_UPDATE_PROPERTY = "NeedsProfileUpdate";
	public static final String QPOINT_VALUE_PROPERTY = "QPointValue";
	public static final String TAG = "WelneBex.User";
	public static final String LOCATION_LONGITUDE = "longitude";
	public static final String LOCATION_LATITUDE = "latitude";
	public static final String LOCATION_SURVEY_DB_TIME = "locationSurveyDBTimestamp";

	private Location location = null;

	private String firstName = null;
	private String lastName = null;
	private String email = null;
	private String password = null;
	private String user = null;
	/**
	 * -1 marks a missing panel member ID, and loadFromContext discards a stored user whose ID is
	 * -1.
	 */
	private long panelMemberID = -1;
	/**
	 * Null means the flag was never set: the getter reports false, and the first
	 * setNeedsProfileUpdate call always notifies.
	 */
	private Boolean needsProfileUpdate = null;
	private int currentQPoint = 0;
	private boolean allowNetMetering = false;
	private boolean allowAppMetering = false;
	/**
	 * Subscribers are held weakly so this object does not keep them alive; cleared references stay
	 * in the list and are skipped when notifying.
	 */
	private List<WeakReference<INotifyPropertyChangedCallback>> subscribers = new ArrayList<WeakReference<INotifyPropertyChangedCallback>>();
	private WelneBexLicense license = null;
	private String IdeaScaleTokenUrl;
	private int PassiveUpdateFrequency;

	private UserLanguage defaultLanguage = null;

	private boolean promptedForLanguage = false;

	public static final String USER_PREFERENCES_NAME = "WELNEBEX_USER";

	private static final String ALLOW_NET_METERING = "userdata_ALLOW_NET_METERING";
	private static final String ALLOW_APP_METERING = "userdata_ALLOW_APP_METERING";

	private static final String USER_DEFAULT_LANGUAGE = "userdata_USER_DEFAULT_LANGUAGE";
	private static final String PROMPTED_FOR_LANGUAGE = "userdata_PROMPTED_FOR_LANGUAGE";
	public static final String IDEASCALE_TOKEN_URL = "user-IDEASCALE_TOKEN_URL";

	public static final String LICENSE_KEY = "user-license";

	private static final String EMAIL_ADDRESS_KEY = "EMAIL_ADDRESS";

	private static final String FIRST_NAME_KEY = "FIRST_NAME";

	private static final String LAST_NAME_KEY = "LAST_NAME";

	/**
	 * License listeners are held strongly, and addLicenseChangedListner keeps out duplicates by
	 * equals.
	 */
	private List<UserUpdatedListner> licenseChangedListners = new ArrayList<UserUpdatedListner>();

	private static final String PASSIVE_UPDATE_FREQUENCY = "PassiveUpdateFrequency";

	@Override
	public void addNotifyPropertyListener(
			INotifyPropertyChangedCallback callback) {
		// There is no duplicate check, so a callback added twice is notified twice, and one remove
		// call drops only the first entry.
		subscribers.add(new WeakReference<INotifyPropertyChangedCallback>(
				callback));
	}

	@Override
	public void removeNotifyPropertyListener(
			INotifyPropertyChangedCallback callback) {
		// Looks for the first entry whose referent equals the callback; cleared entries yield null
		// and do not match. A null callback throws here.
		int index = -1;
		for (int i = 0; i < subscribers.size(); i++) {
			INotifyPropertyChangedCallback sub = subscribers.get(i).get();
			if (callback.equals(sub)) {
				index = i;
				break;
			}
		}
		if (index != -1)
			subscribers.remove(index);
	}

	public Location getLocation() {

		// Location is the only field read and written under the instance lock.
		synchronized (this) {
			return location;
		}
	}

	public void setLocation(Location location) {
		synchronized (this) {
			this.location = location;
		}
	}

	// GETTERS AND SETTERS

	public int getCurrentQPoint() {
		return currentQPoint;
	}

	public void setCurrentQPoint(int currentQPoint) {

		boolean notify = false;

		// Zero always notifies, even when unchanged: 0 to 0 fires, 5 to 5 does not, and 5 to 7
		// fires with 7.
		if (currentQPoint == 0)
			notify = true;
		else if (currentQPoint != this.currentQPoint)
			notify = true;

		// The field is assigned before notifying, so callbacks that call getCurrentQPoint see the
		// new value.
		this.currentQPoint = currentQPoint;

		if (notify)
			notifyPropertyChanged(QPOINT_VALUE_PROPERTY, currentQPoint);

	}

	public boolean getNeedsProfileUpdate() {

		return needsProfileUpdate == null ? false : needsProfileUpdate;
	}

	public void setNeedsProfileUpdate(boolean requiresProfileUpdate) {

		boolean notify = false;

		if (needsProfileUpdate == null)
			notify = true;
		else if (requiresProfileUpdate != needsProfileUpdate)
			notify = true;

		this.needsProfileUpdate = requiresProfileUpdate;

		if (notify)
			notifyPropertyChanged(NEEDS_PROFILE_UPDATE_PROPERTY,
					requiresProfileUpdate);

	}

	public long getPanelMemberID() {
		return panelMemberID;
	}

	public void setPanelMemberID(long panelMemberID) {
		this.panelMemberID = panelMemberID;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		// A null argument leaves the stored name unchanged, so a missing value never clears it; an
		// empty string is still accepted.
		if (firstName != null && !firstName.equals(this.firstName))
			this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		if (lastName != null && !lastName.equals(this.lastName))
			this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		if (email != null && !email.equals(this.email))
			this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Formats the current points as the argument of the application's display-format string.
	 */
	public String getRewardsTotalDisplayString() {

		return String
				.format(WelneBexApplication.getContext().getString(

						R.string.total_points_display_format), currentQPoint);
	}

	public int getRewardsCount() {
		return currentQPoint;
	}

	public void setLicense(WelneBexLicense license) {

		// The license must be non-null or this throws. Listeners run only when the license differs
		// by equals, so the first call on a new user, whose license starts null, always fires.
		if (!license.equals(this.license)) {

			this.license = license;

			for (UserUpdatedListner list : licenseChangedListners)
				list.licenseChanged(license);
		}

	}

	public WelneBexLicense getLicense() {
		return license;
	}

	// JSON FUNCTIONALITY

	/**
	 * Serializes this user to JSON
	 */
	@Override
	public String toJSON() {

		// Fields that are null are left out, because JSONObject.put with a null value removes the
		// key. Unlike toJSONObj, this output has no termsOfService entry.
		JSONObject json = new JSONObject();
		try {
			json.put("firstname", this.getFirstName());
			json.put("lastname", this.getLastName());
			json.put("password", this.getPassword());
			json.put("user", this.getUser());
			json.put("source", "android");
			json.put("emailAddress", this.getEmail());
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Error encoding JSON: " + jse.toString(), 'e');
		}

		return json.toString();

	}

	/**
	 * Serializes this user to JSON
	 */
	public JSONObject toJSONObj() {

		JSONObject json = new JSONObject();
		try {
			json.put("firstname", this.getFirstName());
			json.put("lastname", this.getLastName());
			json.put("password", this.getPassword());
			json.put("user", this.getUser());
			json.put("source", "android");
			json.put("emailAddress", this.getEmail());
			// The app-metering consent is sent as 1 or 0.
			json.put("termsOfService", this.allowAppMetering ? 1 : 0);
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Error encoding JSON: " + jse.toString(), 'e');
		}

		return json;

	}

	/**
	 * Deserializes a user from JSON encoded in a String
	 * 
	 * @param jsString
	 *            JSON string
	 * @param type
	 *            unused
	 */
	@Override
	public void fromJSON(String jsString, String type) {
		JSONObject json;

		try {
			json = new JSONObject(jsString);
			// The type argument is not read by fromJSONObj, so passing null is harmless.
			this.fromJSONObj(json, null);
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Error encoding JSON: " + jse.toString(), 'e');
		}

	}

	/**
	 * Deserializes a user from a {@link JSONObject}
	 * 
	 * @param jsonObj
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {

			// A missing key leaves the current value untouched, so this can merge a partial object
			// into an existing user.
			if (jsonObj.has("firstname"))
				this.setFirstName(jsonObj.getString("firstname"));
			if (jsonObj.has("lastname"))
				this.setLastName(jsonObj.getString("lastname"));
			if (jsonObj.has("emailAddress"))
				this.setEmail(jsonObj.getString("emailAddress"));

			if (jsonObj.has("id"))
				this.setPanelMemberID(jsonObj.getLong("id"));

			if (jsonObj.has("qPointValue"))
				this.setCurrentQPoint(jsonObj.getInt("qPointValue"));

			if (jsonObj.has("needsProfileUpdate"))
				this.setNeedsProfileUpdate(jsonObj
						.getBoolean("needsProfileUpdate"));

			// These two fields are always overwritten: an absent key gives "" and 0, and
			// getPassiveUpdateFrequency later turns the 0 into 120.
			this.setIdeaScaleTokenUrl(jsonObj.optString("IdeaScaleTokenUrl"));
			this.setPassiveUpdateFrequency(jsonObj
					.optInt(PASSIVE_UPDATE_FREQUENCY));

		} catch (JSONException jse) {
			Utils.printLog(TAG, "Error encoding JSON: " + jse.toString(), 'e');
		}

	}

	/**
	 * Loads a user object from preferences
	 * 
	 * @param context
	 * @return the stored user, or null if none is stored
	 */
	public static User loadFromContext(Context context) {
		User user = null;

		SharedPreferences pref = context.getSharedPreferences(
				USER_PREFERENCES_NAME, Context.MODE_PRIVATE);

		// All four keys must be present, or the method returns null without reading anything else.
		if (pref.contains("panelMemberID") && pref.contains(EMAIL_ADDRESS_KEY)
				&& pref.contains(FIRST_NAME_KEY)
				&& pref.contains(LAST_NAME_KEY)) {
			user = new User();
			user.setPanelMemberID(pref.getLong("panelMemberID", -1));
			user.setEmail(pref.getString(EMAIL_ADDRESS_KEY, null));
			user.setFirstName(pref.getString(FIRST_NAME_KEY, null));
			user.setLastName(pref.getString(LAST_NAME_KEY, null));
			user.setAllowAppMetering(pref.getBoolean(ALLOW_APP_METERING, false));
			user.setAllowNetMetering(pref.getBoolean(ALLOW_NET_METERING, false));
			user.setPromptedForLanguage(pref.getBoolean(PROMPTED_FOR_LANGUAGE,
					false));
			user.setIdeaScaleTokenUrl(pref.getString(IDEASCALE_TOKEN_URL, ""));

			WelneBexLicense license = new WelneBexLicense();

			// Any exception while parsing the stored license falls back to a fresh empty license,
			// so the user always gets a non-null one.
			try {
				license.fromJSON(pref.getString(LICENSE_KEY, null), "");
			} catch (Exception e) {
				// Don't bother
				license = new WelneBexLicense();
			}

			user.setLicense(license);

			// An empty default means no language was saved; getDefaultLanguage then supplies a
			// placeholder.
			String strLang = pref.getString(USER_DEFAULT_LANGUAGE, "");

			if (!"".equals(strLang)) {

				UserLanguage lang = new UserLanguage();
				lang.fromJSON(strLang, "");

				user.setDefaultLanguage(lang);
			}

			// A stored ID of -1 counts as no user, even when the other keys exist.
			if (user.getPanelMemberID() == -1) {
				user = null;
			}
		}

		return user;
	}

	/**
	 * Saves a user object for future retrieval
	 * 
	 * @param user
	 * @param context
	 */
	public static void saveForContext(User user, Context context) {

		SharedPreferences pref = context.getSharedPreferences(
				USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// These are the four keys loadFromContext requires. Editor.putString with null removes a
		// key, so saving a user whose email is null makes the next load return null.
		editor.putLong("panelMemberID", user.getPanelMemberID());
		editor.putString(EMAIL_ADDRESS_KEY, user.getEmail());
		editor.putString(FIRST_NAME_KEY, user.getFirstName());
		editor.putString(LAST_NAME_KEY, user.getLastName());
		editor.putBoolean(ALLOW_APP_METERING, user.isAllowAppMetering());
		editor.putBoolean(ALLOW_NET_METERING, user.isAllowNetMetering());
		editor.putBoolean(PROMPTED_FOR_LANGUAGE, user.isPromptedForLanguage());
		editor.putString(IDEASCALE_TOKEN_URL, user.getIdeaScaleTokenUrl());

		// The license and language are written only when set. Nothing is removed, so an older
		// stored value stays in place when the field is null.
		if (user.license != null)
			editor.putString(LICENSE_KEY, user.license.toJSON());

		if (user.defaultLanguage != null)
			editor.putString(USER_DEFAULT_LANGUAGE,
					user.defaultLanguage.toJSON());

		// commit writes synchronously; its boolean result is not checked.
		editor.commit();

	}

	public static void clearSavedUserData(Context context) {

		SharedPreferences pref = context.getSharedPreferences(
				USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in this preferences file, so loadFromContext returns null afterwards.
		editor.clear();
		editor.commit();
	}

	public static void parseUserUpdates(JSONObject jsonObj,
			UserRecordUpdates updates) {
		try {

			if (jsonObj.has("qPointValue"))
				updates.setCurrentQPointValue(jsonObj.getInt("qPointValue"));

			if (jsonObj.has("needsProfileUpdate"))
				updates.setNeedsProfileUpdate(jsonObj
						.getBoolean("needsProfileUpdate"));

			// A throwaway user reuses fromJSONObj's parsing of the name and email fields. Only
			// empty strings are filtered out; a missing key leaves the field null, and null is
			// passed through to the updates.
			User newUser = new User();

			newUser.fromJSONObj(jsonObj, "");

			if (!"".equals(newUser.firstName))
				updates.setFname(newUser.firstName);
			if (!"".equals(newUser.lastName))
				updates.setLname(newUser.lastName);
			if (!"".equals(newUser.email))
				updates.setEmail(newUser.email);

			// Without a "license" key, the updates receive a blank license rather than none.
			WelneBexLicense license = new WelneBexLicense();

			if (jsonObj.has("license")) {

				Utils.printLog("License",
						jsonObj.getJSONObject("license").toString(), 'd');

				license.fromJSONObj(jsonObj.getJSONObject("license"),
						"");
			}

			updates.setLicense(license);

			// -1 means the object had no defaultLanguage entry.
			updates.setDefaultLangId(jsonObj.optInt("defaultLanguage", -1));

			if (!"".equals(jsonObj.optString("IdeaScaleTokenUrl")))
				updates.setIdeaScaleTokenUrl(jsonObj
						.optString("IdeaScaleTokenUrl"));

			// Unlike fromJSONObj, the frequency is set only when the key exists, so an absent key
			// does not force a 0.
			if (jsonObj.has("PassiveUpdateFrequency"))
				updates.setPassiveUpdateFrequency(jsonObj
						.getInt("PassiveUpdateFrequency"));
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Error encoding JSON: " + jse.toString(), 'e');
		}
	}

	/**
	 * Walks the list by index and skips cleared references without pruning them, so the logged
	 * count includes dead entries.
	 */
	private void notifyPropertyChanged(String propertyName, Object newValue) {

		Utils.printLog(TAG,
				"User property changed registered count: "
						+ subscribers.size(), 'i');

		for (int i = 0; i < subscribers.size(); i++) {

			INotifyPropertyChangedCallback sub = subscribers.get(i).get();

			if (sub != null) {

				sub.propertyChanged(propertyName, newValue);
			}
		}

	}

	public void addLicenseChangedListner(
			UserUpdatedListner licenseChangedListner) {
		if (!licenseChangedListners.contains(licenseChangedListner))
			licenseChangedListners.add(licenseChangedListner);
	}

	public void setIdeaScaleTokenUrl(String ideaScaleTokenUrl) {
		IdeaScaleTokenUrl = ideaScaleTokenUrl;
	}

	public String getIdeaScaleTokenUrl() {
		return IdeaScaleTokenUrl;
	}

	public void setDefaultLanguage(UserLanguage defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public UserLanguage getDefaultLanguage() {

		// The placeholder is stored in the field, so a later saveForContext persists it as the
		// default language.
		if (defaultLanguage == null)
			defaultLanguage = new UserLanguage(-1, "");

		return defaultLanguage;
	}

	public void setAllowNetMetering(boolean allowNetMetering) {
		this.allowNetMetering = allowNetMetering;
	}

	public boolean isAllowNetMetering() {
		return allowNetMetering;
	}

	public void setAllowAppMetering(boolean allowAppMetering) {
		this.allowAppMetering = allowAppMetering;
	}

	public boolean isAllowAppMetering() {
		return allowAppMetering;
	}

	public void setPromptedForLanguage(boolean isPromptedForLanguage) {
		this.promptedForLanguage = isPromptedForLanguage;

	}

	public boolean isPromptedForLanguage() {
		return promptedForLanguage;
	}

	public void setPassiveUpdateFrequency(int passiveUpdateFrequency) {
		PassiveUpdateFrequency = passiveUpdateFrequency;
	}

	public int getPassiveUpdateFrequency() {
		// Any non-positive value is replaced by 120 and written back, so a 0 from JSON becomes 120
		// on first read.
		if (this.PassiveUpdateFrequency <= 0)
			this.PassiveUpdateFrequency = 2 * 60;
		return PassiveUpdateFrequency;
	}
}
