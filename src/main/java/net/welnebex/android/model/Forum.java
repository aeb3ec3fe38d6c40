/*
 * Holds one forum entry read from JSON, with text fields, an item count and a point value, and
 * formats the two display strings shown for it. fromJSONArray builds one Forum per array element
 * through fromJSONObj, which sets only the keys present, so absent ones keep the defaults declared
 * on the fields.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Forum implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	public static String TAG = "Reward";

	String largeImageURL = null;
	String content = null;
	String id = null;
	String title = null;
	int itemCount = 0;
	/**
	 * Default used by getDisplayDetails when the JSON has no qPointValue.
	 */
	int qPointValue = 900000;
	String imageURL = null;

	public String getLargeImageURL() {
		return largeImageURL;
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
	 * Example: title News with itemCount 3 gives News (3); a null title prints as null.
	 */
	public String getDisplayTitle() {
		return String.format("%s (%d)",getTitle(),getItemCount()); 
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getItemCount() {
		return itemCount;
	}
	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
	/**
	 * Example: with the default point value this gives 900000 points.
	 */
	public String getDisplayDetails() {
		return String.format("%d points",getqPointValue());
	}
	public int getqPointValue() {
		return qPointValue;
	}

	public void setqPointValue(int qPointValue) {
		this.qPointValue = qPointValue;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	@Override
	public String toJSON() {
		return null;
	}

	@Override
	public void fromJSON(String jsonString,String type) {
		try {
			JSONObject json = new JSONObject(jsonString) ;
			fromJSONObj(json,null);
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Error decoding JSON: "+jse.toString(),'e');
		}

	}

	/**
	 * A value of the wrong type throws partway, is logged, and leaves the later keys unread.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj,String type) {
		try {
			if (jsonObj.has("largeImageURL"))
				setLargeImageURL(jsonObj.getString("largeImageURL"));
			if (jsonObj.has("imageURL"))
				setImageURL(jsonObj.getString("imageURL"));
			if (jsonObj.has("content"))
				setContent(jsonObj.getString("content"));
			if (jsonObj.has("id"))
				setId(jsonObj.getString("id"));
			if (jsonObj.has("title"))
				setTitle(jsonObj.getString("title"));
			if (jsonObj.has("qPointValue"))
				setqPointValue(jsonObj.getInt("qPointValue"));
			if (jsonObj.has("itemCount"))
				setItemCount(jsonObj.getInt("itemCount"));			
			Utils.printLog(TAG, "Reward Loaded : Title:"+title+" content:"+content, 'e');
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Exeption parsing reward : "+jse.toString(), 'e');
		}
	}

	public static List<Forum> fromJSONArray(JSONArray jsonArray) {
		List<Forum> forums = new ArrayList<Forum>();
		int numItems = jsonArray.length();
		// Each object yields a Forum even if its own parsing failed partway; only elements that
		// are not objects are skipped.
		for (int i=0;i<numItems;i++) {
			try {
				Forum forum = new Forum();
				forum.fromJSONObj(jsonArray.getJSONObject(i), null);
				forums.add(forum);

			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		return forums; 
	}
}
