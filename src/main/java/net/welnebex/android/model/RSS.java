/*
 * Holds the feed URL, read from the "url" key, where a missing key gives "". It also holds the
 * HTML that other code stores through setHtml. A string that is not valid JSON is logged in full,
 * and the URL keeps its previous value.
 */
package net.welnebex.android.model;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's news feed: where to fetch it, and the HTML made from it.
 */
public class RSS implements JSONenabled {

	private static final String TAG = "RSS";

	private String url;
	private String html;

	public String getUrl() {
		return url;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	@Override
	public String toJSON() {
		return null;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		url = jsonObj.optString("url");
	}
}
