/*
 * Holds the member's diary entries, parsed from server JSON by fromJSONObj or in bulk by
 * fromJsonArray. toJSON writes them back with the same field names and date pattern, so the two
 * round-trip. Errors are logged, not thrown.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A diary entry of the member with its comment count.
 */
public class DiaryItem implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "DiaryItem";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";

	private int id;
	private String text;
	private int commentCount;
	private DateTime creationDate;

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public int getCommentCount() {
		return commentCount;
	}

	/** The creation date, or null when it is unknown. */
	public Calendar getCreationDateObj() {
		return creationDate == null ? null : creationDate.toGregorianCalendar();
	}

	/** The creation date for display, or "" when it is unknown. */
	public String getTimePosted() {
		// Formatted with Joda's medium date-time style in the device's default locale and time
		// zone.
		return creationDate == null ? "" : DateTimeFormat.mediumDateTime().print(creationDate.getMillis());
	}

	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			// org.json drops a key put with a null value, so a null text is absent here and reads
			// back as "" through optString.
			json.put("text", text);
			json.put("commentCount", commentCount);
			// Omitted when null; fromJSONObj then leaves an existing creationDate untouched.
			if (creationDate != null)
				json.put("creationDate", DateTimeFormat.forPattern(DATE_FORMAT).print(creationDate));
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
			Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// A missing id throws here before text, commentCount and the date are read; otherwise
			// optInt makes commentCount default to 0.
			id = jsonObj.getInt("id");
			text = jsonObj.optString("text");
			commentCount = jsonObj.optInt("commentCount");
			if (jsonObj.has("creationDate"))
				creationDate = DateTimeFormat.forPattern(DATE_FORMAT).parseDateTime(jsonObj.getString("creationDate"));
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception loading diary item: " + e, 'e');
		} catch (IllegalArgumentException e) {
			// For a malformed date string, creationDate keeps its previous value, which is null
			// for a new item.
			Utils.printLog(TAG, "Bad creationDate: " + e, 'e');
		}
	}

	public static List<DiaryItem> fromJsonArray(JSONArray jarray) {
		List<DiaryItem> items = new ArrayList<DiaryItem>();
		for (int i = 0; i < jarray.length(); i++) {
			try {
				DiaryItem item = new DiaryItem();
				// Added even when fromJSONObj logged an error; only elements that are not objects
				// are skipped.
				item.fromJSONObj(jarray.getJSONObject(i), null);
				items.add(item);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, items.size() + " diary items loaded", 'i');
		return items;
	}
}
