/*
 * Builds read-only diary comments from server JSON, either one object at a time or a whole array
 * through fromJsonArray. JSON and date errors are logged rather than thrown.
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
 * A comment on a diary entry, read from JSON only; toJSON returns null.
 */
public class DiaryComment implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "DiaryComment";
	/**
	 * Input without the fractional-second part, ending at the seconds, fails to parse and leaves
	 * creationDate null.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";

	private int id;
	private String text;
	private String sourceName;
	private DateTime creationDate;

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getSourceName() {
		return sourceName;
	}

	/** The creation date, or null when it is unknown. */
	public Calendar getCreationDateObj() {
		// A new calendar is made on each call, so callers may change it freely.
		return creationDate == null ? null : creationDate.toGregorianCalendar();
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
		try {
			// Read first with getInt, so a missing or non-numeric id throws before text and
			// sourceName are set, leaving them null; optString yields "" for absent keys instead.
			id = jsonObj.getInt("id");
			text = jsonObj.optString("text");
			sourceName = jsonObj.optString("sourceName");
			if (jsonObj.has("creationDate"))
				creationDate = DateTimeFormat.forPattern(DATE_FORMAT).parseDateTime(jsonObj.getString("creationDate"));
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception loading comment: " + e, 'e');
		} catch (IllegalArgumentException e) {
			Utils.printLog(TAG, "Bad creationDate: " + e, 'e');
		}
	}

	public static List<DiaryComment> fromJsonArray(JSONArray jarray) {
		List<DiaryComment> comments = new ArrayList<DiaryComment>();
		for (int i = 0; i < jarray.length(); i++) {
			try {
				DiaryComment c = new DiaryComment();
				// fromJSONObj catches its own errors, so a comment whose fields failed to load is
				// still added; the catch below skips only an element that is not an object.
				c.fromJSONObj(jarray.getJSONObject(i), null);
				comments.add(c);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, comments.size() + " comments loaded", 'i');
		return comments;
	}
}
