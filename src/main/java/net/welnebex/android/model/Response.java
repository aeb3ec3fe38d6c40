/*
 * Holds a user's answer to a question or profile field and converts it to and from JSON. The
 * answer can carry free text, selected answer ids, ranks, per-item seconds, comments, answer texts
 * and a few related values. toJSONObj writes the parent id and the text, plus each optional list
 * or string that is non-null. fromJSONObj reads back only parentId, text, dynamicExplodeText,
 * ranks, answerIds and answerText. duration, seconds, comments, contentUri, customValues and the
 * signature path are set and read through their accessors.
 */
package net.welnebex.android.model;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Response implements JSONenabled, Serializable{
	
	private static final long serialVersionUID = 8725861887798747990L;
	private List<Long> answerIds;
	private long parentId;
	private String text;
	private List<Float> ranks;
	private List<Float> seconds = null;
	private List<String> comments;
	private List<String> answerText;
	private String duration;
	private String dynamicExplodeText;
	private String contentUri;
        /**
         * transient keeps the Path out of Java serialization, so a deserialized Response has a
         * null path.
         */
        private transient Path signaturePath;	
	private HashMap<String,String> customValues;

	/**
	 * Lists are wrapped in new JSONArray objects, and null lists or null optional strings leave
	 * their keys out. A null text also leaves "text" out, because put with null removes the key.
	 * Any JSONException returns the object built so far.
	 */
	public JSONObject toJSONObj(){
		JSONObject response = new JSONObject();			
        try {
			response.put("parentId", this.parentId);
			response.put("text", this.text);
			if (this.ranks != null){
			JSONArray ranksArry = new JSONArray(this.ranks);	
			response.put("ranks", ranksArry);
			}
			if (this.answerIds != null){
			JSONArray answerIdsArry = new JSONArray(this.answerIds);
			response.put("answerIds", answerIdsArry);
			}
			if (this.dynamicExplodeText != null){
			response.put("dynamicExplodeText", this.dynamicExplodeText);    
			}
			if (this.seconds != null){
				JSONArray secArry = new JSONArray(this.seconds);
				response.put("seconds", secArry);	
			}
			if (this.duration != null){
			response.put("duration", this.duration);
			}
			if (this.comments != null){
				JSONArray commentArry = new JSONArray(this.comments);
				response.put("comments", commentArry);
			}
			
			if (this.answerText != null) {
				JSONArray textJsonArray = new JSONArray(this.answerText);
				response.put("answerText", textJsonArray);
			}
		} catch (JSONException e) {
		}
		return response;
	}

	@Override
	public String toJSON() {			
		return toJSONObj().toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		 try {
			JSONObject response = new JSONObject(jsonString);
			fromJSONObj(response, "");
		} catch (JSONException e) {
		}
	}

	/**
	 * Absent keys give 0 for parentId and "" for text and dynamicExplodeText, so every read
	 * overwrites these three. A list key that is absent keeps the earlier list. Each element has a
	 * fallback: a rank that cannot be read becomes 0, an id becomes 0, and a text becomes "".
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		this.parentId = jsonObj.optLong("parentId");
		this.text = jsonObj.optString("text");
		this.dynamicExplodeText = jsonObj.optString("dynamicExplodeText");
		JSONArray ranksArry = jsonObj.optJSONArray("ranks");
		
		if (ranksArry != null){
		 this.ranks = new ArrayList<Float>();
		 for( int i=0;i<ranksArry.length();i++){
			 
			 int intRank = 0;
			 
			 try {
				// Ranks are read as ints, so a stored 2.7 comes back as 2.0.
				intRank = ranksArry.getInt(i);
			} catch (JSONException e) {

			}
				
			Float rank = new Float(intRank);
	    	this.ranks.add(rank);
	    }
		}
		JSONArray ansIds = jsonObj.optJSONArray("answerIds");
		
		if (ansIds != null){
	    
			this.answerIds = new ArrayList<Long>();
			 for( int i=0;i<ansIds.length();i++){
				 Long ansId = 0L;
				 try {
					 ansId = ansIds.getLong(i);
				} catch (JSONException e) {
					
					// no such element
				}		
		    	this.answerIds.add(ansId);
		    }
		}
		JSONArray ansTexts = jsonObj.optJSONArray("answerText");
		
		if (ansTexts != null){
	   
			this.answerText = new ArrayList<String>();
			 for( int i=0;i<ansTexts.length();i++){
				String ansText = "";
				 
				 try {
					 ansText = ansTexts.getString(i);
				} catch (JSONException e) {
					// no such element
				}
							
		    	this.answerText.add(ansText);
		    }
		}
		
	}

    public void setSeconds(List<Float> second){
    	this.seconds = second;
    }
    public List<Float> getSeconds() {
    	return this.seconds;
    }
    public void setCommets(List<String> commetns){
    	this.comments = commetns;
    }
    public List<String> getComments(){
    	return this.comments;
    }
    public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getDynamicExplodeText() {
		return dynamicExplodeText;
	}
	public void setDynamicExplodeText(String dynamicExplodeText) {
		this.dynamicExplodeText = dynamicExplodeText;
	}
	public long getParentId() {
		return parentId;
	}
	public void setParentId(long parentId) {
		this.parentId = parentId;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public List<Long> getAnswerIds() {
            return this.answerIds;
	}
	public void setAnswerIds(List<Long> answerIds) {
		this.answerIds = answerIds;
	}

	public List<String> getAnswerTextList() {
		return this.answerText;
	}
	public void setAnswerTextList(List<String> textList) {
		this.answerText = textList;
	}
	public List<Float> getRanks() {
		return ranks;
	}
	public void setRanks(List<Float> ranks) {
		this.ranks = ranks;
	}
	/**
	 * Resets only the selected ids and the text; ranks, comments, seconds and the other fields
	 * keep their values.
	 */
	public void clear() {
            this.answerIds = null;
            this.text=null;
	}
	public void setContentUri(String contentUri) {
		this.contentUri = contentUri;
		
	}
	public String getContentUri() {
		return this.contentUri;
	}
	public void setCustomValues(HashMap<String, String> customValues) {
            this.customValues = customValues;
	}
	public HashMap<String,String> getCustomValues() {
            return this.customValues;
	}

	public void setSignaturePath(Path path) {
		signaturePath = path;
	}
	public Path getSignaturePath() {
		return this.signaturePath;
	}
}
