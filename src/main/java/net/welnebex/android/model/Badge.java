/*
 * Parses achievement badges from JSON into plain objects with id, name, description and an image
 * URL. fromJSONArray feeds each array element to fromJSONObj and keeps a badge only when that call
 * returns true.
 */
package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
	private static final String TAG = Badge.class.getSimpleName();
	private long id;
	private String name;
	private String description;
	private String imageUrl;

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String url) {
		this.imageUrl = url;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public String getDescription() {
		return description;
	}

	public boolean fromJSONObj(JSONObject jsonObj) {
		boolean success = true;
		try {
			if (jsonObj.has("id"))
				setId(jsonObj.getLong("id"));
			if (jsonObj.has("name"))
				setName(jsonObj.getString("name"));

			if (jsonObj.has("description"))
				setDescription(jsonObj.getString("description"));
			// The image URL is always rebuilt from the current id, even when the JSON has no id,
			// so a new badge without one gets the path for id 0. Example: id 42 gives a path
			// ending in badges/42/image.
			String imageUrl = String.format("%sservices/rest/badges/%d/image",
					"http://api.achievements.example/", this.getId());
			this.setImageUrl(imageUrl);

			Utils.printLog(TAG, "Badge Loaded :Name" + getName() + " imageurl:"
					+ getImageUrl(), 'd');
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Exeption parsing badge : " + jse.toString(),
					'e');
			success = false;
		}
		return success;
	}

	public static List<Badge> fromJSONArray(JSONArray jsonArray) {
		List<Badge> badges = new ArrayList<Badge>();
		int numItems = jsonArray.length();
		// Elements that are not objects are logged and skipped.
		for (int i = 0; i < numItems; i++) {
			try {
				Badge b = new Badge();
				if (b.fromJSONObj(jsonArray.getJSONObject(i)))
					badges.add(b);

			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		return badges;

	}

}
