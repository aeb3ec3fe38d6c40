/*
 * Represents one reward in the reward store, filled from JSON and formatted for display.
 * fromJSONObj copies each key that is present through the matching setter, and fromJSONArray
 * builds one Reward per array element. getDisplayTitle and getDisplayDetails turn the title, item
 * count and point value into the strings shown for the reward.
 */
package net.welnebex.android.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reward in the reward store
 */
@SuppressLint("DefaultLocale")
public class Reward implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	public static String TAG = "Reward";

	String largeImageURL = null;
	String content = null;
	String id = null;
	String title = null;
	int itemCount = 0;
	/**
	 * Kept as the point value when the JSON has no "qPointValue".
	 */
	int qPointValue = 900000;
	String imageURL = null;

	public String getLargeImageURL() {
		return this.largeImageURL;
	}

	public void setLargeImageURL(String largeImageURL) {
		this.largeImageURL = largeImageURL;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}
	
	/**
	 * Formats the title followed by the count in parentheses; for example, title "Mug" with count
	 * 3 gives "Mug (3)", and a null title prints as "null".
	 */
	@SuppressLint("DefaultLocale")
	public String getDisplayTitle() { 
		return String.format("%s (%d)", this.getTitle(), this.getItemCount()); // list # of this item
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getItemCount() {
		return this.itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	/**
	 * Formats with the default locale; for example, 500 gives "500 points".
	 */
	@SuppressLint("DefaultLocale")
	public String getDisplayDetails() {
		return String.format("%d points", this.getqPointValue());
	}

	public int getqPointValue() {
		return this.qPointValue;
	}

	public void setqPointValue(int qPointValue) {
		this.qPointValue = qPointValue;
	}

	public String getImageURL() {
		return this.imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	
	@Override
	public String toJSON() {
		return null;
	}

	@Override
	public void fromJSON(String jsonString, String type) {

		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json, null);

		} catch (JSONException jse) {
			Utils.printLog(TAG,	"Error decoding JSON: " + jse.toString(), 'e');
		}
	}

	/**
	 * Keys are applied in order, and only when present. A wrongly typed value, such as a
	 * non-numeric qPointValue, is logged and skips the keys after it, so itemCount keeps its
	 * earlier value. getString also accepts a numeric id and stores its text form.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			if (jsonObj.has("largeImageURL")) {
				this.setLargeImageURL(jsonObj.getString("largeImageURL"));
			}
			if (jsonObj.has("imageURL")) {
				this.setImageURL(jsonObj.getString("imageURL"));
			}
			if (jsonObj.has("content")) {
				this.setContent(jsonObj.getString("content"));
			}
			if (jsonObj.has("id")) {
				this.setId(jsonObj.getString("id"));
			}
			if (jsonObj.has("title")) {
				this.setTitle(jsonObj.getString("title"));
			}
			if (jsonObj.has("qPointValue")) {
				this.setqPointValue(jsonObj.getInt("qPointValue"));
			}
			if (jsonObj.has("itemCount")) {
				this.setItemCount(jsonObj.getInt("itemCount"));
			}

			Utils.printLog(TAG, "Reward Loaded : Title:" + this.title + " content:" + this.content, 'd');
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Exeption parsing reward : " + jse.toString(), 'e');
		}

	}

	/**
	 * Elements that are not JSON objects are logged and skipped, so the returned list can be
	 * shorter than the array.
	 */
	public static List<Reward> fromJSONArray(JSONArray jsonArray) {

		ArrayList<Reward> rewards = new ArrayList<Reward>();
		int numItems = jsonArray.length();

		for (int i = 0; i < numItems; i++) {
			try {
				Reward r = new Reward();
				r.fromJSONObj(jsonArray.getJSONObject(i), null);

				rewards.add(r);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}

		return rewards;
	}

}
