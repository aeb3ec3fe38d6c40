/*
 * Keeps one boolean per licensed feature, in an array that runs parallel to KEYS. toJSON writes
 * every key, and fromJSONObj sets only the keys present, so applying several JSON objects in turn
 * builds up the flags. equals and hashCode compare the flag arrays, so two licenses with the same
 * flags are equal.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.Arrays;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The features a member is licensed for. A new license grants nothing; flags are set only from the
 * license JSON.
 */
public class WelneBexLicense implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "WelneBexLicense";

	/**
	 * Index i of KEYS names flags[i], and each getter reads a fixed index; for example,
	 * isBandwidthMetering reads 11, which is "bandwidthMetering". Inserting or reordering keys
	 * shifts every later getter.
	 */
	private static final String[] KEYS = { "surveys", "profiles", "communities", "discussions",
			"games", "ideaScale", "book", "rss", "rewards", "diary", "applicationMetering",
			"bandwidthMetering", "promptForDefaultLanguage", "liveHyperLocalSurveys",
			"hyperLocalSurveys" };

	private final boolean[] flags = new boolean[KEYS.length];

	public boolean isSurveys() {
		return flags[0];
	}

	public boolean isProfiles() {
		return flags[1];
	}

	public boolean isCommunities() {
		return flags[2];
	}

	public boolean isDiscussions() {
		return flags[3];
	}

	public boolean isGames() {
		return flags[4];
	}

	public boolean isIdeaScale() {
		return flags[5];
	}

	public boolean isBook() {
		return flags[6];
	}

	public boolean isRSS() {
		return flags[7];
	}

	public boolean isRewards() {
		return flags[8];
	}

	public boolean isDiary() {
		return flags[9];
	}

	public boolean isApplicationMetering() {
		return flags[10];
	}

	public boolean isBandwidthMetering() {
		return flags[11];
	}

	public boolean isPromptForDefaultLanguage() {
		return flags[12];
	}

	public boolean isLiveHyperLocalSurveys() {
		return flags[13];
	}

	public boolean isHyperLocalSurveys() {
		return flags[14];
	}

	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			for (int i = 0; i < KEYS.length; i++)
				json.put(KEYS[i], flags[i]);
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

	/** Reads the flags present in jsonObj; absent ones keep their value. */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// A value that getBoolean cannot read as a boolean throws and ends the loop. For
			// example, with {"surveys":true,"games":1}, surveys becomes true, games fails, and no
			// later keys are read. Flags set earlier in the loop stay set.
			for (int i = 0; i < KEYS.length; i++)
				if (jsonObj.has(KEYS[i]))
					flags[i] = jsonObj.getBoolean(KEYS[i]);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error decoding JSON: " + e, 'e');
		}
	}

	@Override
	public boolean equals(Object o) {
		// Only the flags are compared, so this agrees with hashCode.
		return o instanceof WelneBexLicense && Arrays.equals(flags, ((WelneBexLicense) o).flags);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(flags);
	}
}
