/*
 * Wraps one named counter value as a JSON object with a name, a numeric value and a fixed
 * "Numeric" type tag.
 */
package net.welnebex.android.model;

import net.welnebex.android.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One measured network-usage value, sent as a "netUsage" entry.
 */
public class InternetUsageData {

	private static final String TAG = "InternetUsageData";

	private final String name;
	private final long value;

	public InternetUsageData(String name, long value) {
		this.name = name;
		this.value = value;
	}

	public JSONObject toJSONObj() {
		JSONObject json = new JSONObject();
		try {
			// A null name leaves the key out, because org.json removes keys put with null.
			json.put("name", name);
			json.put("value", value);
			json.put("type", "Numeric");
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error encoding JSON: " + e, 'e');
		}
		return json;
	}
}
