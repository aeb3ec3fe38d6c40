/*
 * Represents one comment on a forum topic, parsed from JSON with its creation date converted from
 * text into a Joda DateTime. fromJSONArray builds one comment per array object; fromJSONObj sets
 * the fields through setters, and the string overload of setCreationDate parses the date, which
 * getFormatedCreationDate later prints in medium style.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumComment implements JSONenabled, Serializable {
	
	/**
	 * Parse pattern: year-month-day, 24-hour time with seconds and a fraction of a second.
	 */
	private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final String DISPLAY_DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final String TAG = "Comment";
	private static final long serialVersionUID = 4897772779366810777L;
	private int id;
	private String text;
	private DateTime creationDate;
	private String sourceName;
	/**
	 * An element that is not an object is logged and skipped; the others are added even if their
	 * fields failed to parse.
	 */
	public static List<ForumComment> fromJSONArray(JSONArray jsonArray) {
		List<ForumComment> comments = new ArrayList<ForumComment>();
		int numItems = jsonArray.length();
		for (int i=0;i<numItems;i++) {
			try {
				ForumComment comment = new ForumComment();
				comment.fromJSONObj(jsonArray.getJSONObject(i), null);
				comments.add(comment);
	
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		return comments; 
	}
	
	
	
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toJSON() {
		return null;
	}
	@Override
	public void fromJSON(String jsonString,String type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			fromJSONObj(json,"");
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
		}
	}
	
	@Override
	public void fromJSONObj(JSONObject jsonObj,String type) {
		// id is required: if it is missing or not an int, the error is logged and text, date and
		// source name stay unset. The other keys default to an empty string, which the date parser
		// rejects, leaving creationDate null.
		try {
			setId(jsonObj.getInt("id"));
			setText(jsonObj.optString("text"));
			setCreationDate(jsonObj.optString("creationDate"));
			setSourceName(jsonObj.optString("sourceName"));
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Exeption parsing reward : "+jse.toString(), 'e');
		}
		
	}

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}
	public void setCreationDate(String dateString) {
		try {
			DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(DATE_FROMAT);
			DateTime date = dateFormatter.parseDateTime(dateString);
			setCreationDate(date);
		} catch(Exception e) {
			// an unparseable date leaves creationDate unchanged
		}
	}
	public DateTime getCreationDate() {
		return creationDate;
	}
	
	/**
	 * Returns an empty string when no date was parsed; otherwise the medium date and time style.
	 */
	public String getFormatedCreationDate() {
		DateTimeFormatter dateFormatter = DateTimeFormat.mediumDateTime();
		
		return creationDate==null?"":dateFormatter.print(creationDate.getMillis());
    
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	public String getSourceName() {
		return sourceName;
	};
}
