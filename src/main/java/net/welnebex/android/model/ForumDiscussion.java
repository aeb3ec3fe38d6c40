/*
 * Represents a forum discussion, a named group of topics, built from a JSON array. fromJSONArray
 * is the only entry point for parsing and calls the private fromJSONObj for each element; topics
 * is set only through setTopics, and the creation date is kept as raw text.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumDiscussion implements Serializable {

	private static final long serialVersionUID = 1L;
	private static String TAG = "GetDiscussionTask";
	private int id;
	private String name;
	private String description;
	private String creationDate;
	private List<ForumTopic> topics;
	private int topicCount;
	/**
	 * Raw JSON text of the object as received by fromJSONObj.
	 */
	private String originalString;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setTopics(List<ForumTopic> topics) {
		this.topics = topics;
	}

	public List<ForumTopic> getTopics() {
		return topics;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setTopicCount(int topicCount) {
		this.topicCount = topicCount;
	}

	public int getTopicCount() {
		return topicCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public static List<ForumDiscussion> fromJSONArray(JSONArray jarray) {
		List<ForumDiscussion> discussions = new ArrayList<ForumDiscussion>();
		int discussionCount = jarray.length();
		// Non-object elements are logged and skipped; the logged count is the array length, not
		// the number parsed.
		for (int i = 0; i < discussionCount; i++) {
			try {
				JSONObject nextDiscussionJO = jarray.getJSONObject(i);
				ForumDiscussion curDiscussion = new ForumDiscussion();
				curDiscussion.fromJSONObj(nextDiscussionJO);
				discussions.add(curDiscussion);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, discussionCount + "Survey loaded", 'i');
		return discussions;

	}

	private void fromJSONObj(JSONObject jsonObj) {
		try {
			originalString = jsonObj.toString();
			// id is required: if it is missing or not an int, the remaining fields are left unset
			// but fromJSONArray still adds the discussion. Absent name, description and date
			// become empty strings; an absent topicCount becomes 0.
			setId(jsonObj.getInt("id"));
			setName(jsonObj.optString("name"));
			setDescription(jsonObj.optString("description"));
			setCreationDate(jsonObj.optString("creationDate"));
			setTopics(this.topics);
			setTopicCount(jsonObj.optInt("topicCount"));
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Eception parsing " + jse, 'e');
		}
	}

}
