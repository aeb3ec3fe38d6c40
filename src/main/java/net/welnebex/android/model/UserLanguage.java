/*
 * Describes a language by id and name and keeps a fixed table of the languages offered. isRTL
 * decides text direction from the id alone, and Section and Survey use it to reshape Arabic text.
 * getLangFrom and getLanguages both read the same table.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A language the user can choose. Ids are those of ManageLanguages.setLanguage; 10 is Arabic,
 * written right to left.
 */
public class UserLanguage implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "UserLanguage";
	private static final int ARABIC = 10;

	/**
	 * Ids are sparse. For example, 3 is absent, so getLangFrom(3) returns null.
	 */
	private static final UserLanguage[] LANGUAGES = { new UserLanguage(0, "English"),
			new UserLanguage(1, "German"), new UserLanguage(2, "French"), new UserLanguage(4, "Hindi"),
			new UserLanguage(6, "Italian"), new UserLanguage(7, "Russian"),
			new UserLanguage(ARABIC, "Arabic"), new UserLanguage(70, "Chinese (Simplified)"),
			new UserLanguage(80, "Chinese (Traditional)"), new UserLanguage(90, "Japanese"),
			new UserLanguage(200, "Norwegian") };

	private int languageId;
	private String name;

	public UserLanguage() {
	}

	public UserLanguage(int languageId, String name) {
		this.languageId = languageId;
		this.name = name;
	}

	public int getLanguageId() {
		return languageId;
	}

	public static boolean isRTL(int languageId) {
		return languageId == ARABIC;
	}

	public static UserLanguage[] getLanguages() {
		// The array is copied so callers cannot reorder or replace entries in the table. The
		// UserLanguage objects inside are still the shared ones.
		return LANGUAGES.clone();
	}

	/** The language with this id, or null. */
	public static UserLanguage getLangFrom(int id) {
		// This is a linear scan of the table, and the first match wins.
		for (UserLanguage lang : LANGUAGES)
			if (lang.languageId == id)
				return lang;
		return null;
	}

	/** The name, as shown in the language list. */
	@Override
	public String toString() {
		return name;
	}

	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("languageId", languageId);
			json.put("name", name);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error encoding JSON: " + e, 'e');
		}
		return json.toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error decoding JSON: " + e, 'e');
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		// A missing id becomes -1. That matches no table entry, and isRTL(-1) is false.
		languageId = jsonObj.optInt("languageId", -1);
		name = jsonObj.optString("name");
	}
}
