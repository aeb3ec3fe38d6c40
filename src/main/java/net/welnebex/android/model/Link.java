/*
 * Describes one link read from JSON; GameLink reuses fromJSONObj for its game entries, and each
 * field is read with optString.
 */
package net.welnebex.android.model;

import java.io.Serializable;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link shown on a panel's page. Read from JSON only; toJSON returns null.
 */
public class Link implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "Link";

	private String url;
	private String title;
	private String subtitle;
	private String imageURL;

	/** The target; may be null or empty. */
	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getImageURL() {
		return imageURL;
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
		// optString gives "" for an absent key, so after loading no field is null and missing data
		// shows as empty text; since no key is required, nothing is logged here.
		url = jsonObj.optString("url");
		title = jsonObj.optString("title");
		subtitle = jsonObj.optString("subtitle");
		imageURL = jsonObj.optString("imageURL");
	}
}
