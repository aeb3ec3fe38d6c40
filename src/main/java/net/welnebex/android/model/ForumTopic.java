/*
 * Represents one forum topic with its title, subtitle, text, author, creation date and list of
 * comments, all parsed from JSON. fromJSONArray builds one topic per array object; fromJSONObj
 * fills the fields in order and hands the nested comments array to ForumComment.fromJSONArray. The
 * date string is parsed into a Joda DateTime with a fixed pattern and later printed in medium
 * style.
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

public class ForumTopic implements JSONenabled, Serializable {

	private static final String DATE_FROMAT = "yyyy-MM-dd HH:mm:ss.S";
	private static final long serialVersionUID = 1L;
	private static final String TAG = null;
	private int id;
	private String title;
	private String subtitle;
	private String text;
	private DateTime creationDate;
	private String author;
	private List<ForumComment> comments;
	private String originalString;

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setComments(List<ForumComment> comments) {
		this.comments = comments;
	}

	public List<ForumComment> getComments() {
		return comments;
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
	 * Returns an empty string when no date has been parsed.
	 */
	public String getFormatedCreationDate() {
		DateTimeFormatter dateFormatter = DateTimeFormat.mediumDateTime();
		return creationDate==null?"":dateFormatter.print(creationDate.getMillis());
    
	}
	public static List<ForumTopic> fromJSONArray(JSONArray topicsJson) {
		List<ForumTopic> topics = new ArrayList<ForumTopic>();
		int topicCount = topicsJson.length();
		// Elements that are not objects are logged and skipped; the logged count is the array
		// length.
		for (int i = 0; i < topicCount; i++) {
			try {
				JSONObject nextTopicJO = topicsJson.getJSONObject(i);
				ForumTopic curTopic = new ForumTopic();
				curTopic.fromJSONObj(nextTopicJO,"");
				topics.add(curTopic);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, topicCount + " Topic loaded", 'i');
		return topics;

	}

	/**
	 * id and comments are required: a missing id stops parsing before any other field, while a
	 * missing comments array is reached last, after every other field is set, and leaves comments
	 * unchanged. In both cases fromJSONArray still adds the topic.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj,String type) {
		try {
			originalString = jsonObj.toString();
			setId(jsonObj.getInt("id"));
			setTitle(jsonObj.optString("title"));
			setSubtitle(jsonObj.optString("subtitle"));
			setText(jsonObj.optString("text"));
			setAuthor(jsonObj.optString("author"));
			setCreationDate(jsonObj.optString("creationDate"));
			setComments(ForumComment.fromJSONArray(jsonObj.getJSONArray("comments")));
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Eception parsing " + jse, 'e');
		}
		
	}

	@Override
	public String toJSON() {
		return null;
	}
	/**
	 * A malformed string is ignored without logging and leaves the topic unchanged.
	 */
	@Override
	public void fromJSON(String jsonString,String type) {
		try {
			JSONObject json = new JSONObject(jsonString) ;
			fromJSONObj(json,"");
		} catch (JSONException e) {
			
		}
	}

}
