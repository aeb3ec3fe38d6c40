package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A game offered on the Games screen, opened in a web view. Read from JSON only; toJSON returns
 * null.
 */
public class GameLink implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "GameLink";

	private String url;
	private String title;
	private String subtitle;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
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
		title = jsonObj.optString("title");
		subtitle = jsonObj.optString("subtitle");
	}

	public static List<GameLink> fromJSONArray(JSONArray jarray) {
		List<GameLink> links = new ArrayList<GameLink>();
		for (int i = 0; i < jarray.length(); i++) {
			try {
				GameLink link = new GameLink();
				link.fromJSONObj(jarray.getJSONObject(i), null);
				links.add(link);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, links.size() + " game links loaded", 'i');
		return links;
	}
}
