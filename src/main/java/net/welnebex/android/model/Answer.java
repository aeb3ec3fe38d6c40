/*
 * Holds one answer option of a question, read from and written back to JSON, with a display text
 * that is reshaped for right-to-left Arabic when the current user's language calls for it.
 * fromJSONObj fills the fields, parses nested discrete-choice levels through
 * DescreteChoiceLevel.fromJsonArray and, when a url is present, starts an image download sized
 * from app resources. getDisplayText, which toString also uses, computes its value once through
 * isLangRTL and caches it until setText clears both caches. toJSONObj writes the scalar fields but
 * not the levels.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer implements JSONenabled,Serializable{

	private static final long serialVersionUID = -1484006775873183583L;
	public static String TAG = "Answer";
	protected long id;
	protected String text;
	protected String title;
	protected String suffix;
	private String url;
	private boolean isDefault;
	private int excludeRandomize;
	private int exclusiveOption = 0;
	private String parentOptionText;
	private boolean isDynamicExplode = false;
	/**
	 * Defaults to 2 and is replaced only when the JSON carries otherOption.
	 */
	private int otherOption = 2;
	/**
	 * Stays null unless the JSON has a levels array or setLevels is called.
	 */
	private List<DescreteChoiceLevel> levels;
	
	public String getTitle() {
		return title;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getText() {
		return text;
	}
	public String getsuffix() {
		return suffix;
	}
	
	public boolean getIsDefault() {
		return isDefault;
	}
	public void setIsDefault(boolean isChecked) {
		this.isDefault = isChecked;
	}
	
	public void setOtherOption(int otherOption) {
		this.otherOption = otherOption;
	}
	public int getOtherOption() {
		return otherOption;
	}
	public void setDynamicExplode(boolean dynamic) {
		this.isDynamicExplode = dynamic;
	}
	
	public boolean getDynamicExplode() {
		return isDynamicExplode;
	}
	
	public String toString() {
		return getDisplayText();
	}
	/**
	 * Cache for getDisplayText; null means it has not been computed for the current text yet.
	 */
	protected String displayText = null;
	protected String displayTitle = null;

	/**
	 * Resetting both caches makes the next getDisplayText rerun the RTL check and reshaping for
	 * the new text; fromJSONObj assigns text directly and does not reset them.
	 */
	public void setText(String text) {
		this.text = text;
		this.displayText = null;
		
		this.langChecked = false;
	}

	public void setSuffix(String sufix) {
		this.suffix = sufix;

	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public String getUrl() {
		return url;
	}

	/**
	 * Null text and suffix are written as empty strings, while a null title, url or
	 * parentOptionText goes to JSONObject.put as null, which leaves that key out of the output. A
	 * JSONException is swallowed, so the object returned may hold only the keys put before it.
	 */
	public JSONObject toJSONObj() {
		JSONObject answer = new JSONObject();
		try {
			answer.put("id", this.id);
			answer.put("text", this.text==null?"":this.text);
			answer.put("suffix", this.suffix==null?"":this.suffix);
			answer.put("title", this.title);
			answer.put("url", this.url);
			answer.put("excludeRandomize", this.excludeRandomize);
			answer.put("exclusiveOption", this.exclusiveOption);
			answer.put("parentOptionText", this.parentOptionText);
			answer.put("isDefault", this.isDefault);
			answer.put("dynamicExplode", this.isDynamicExplode);
			answer.put("otherOption", this.otherOption);
		} catch (JSONException e) {
			
		}
		return answer;
	}

	/**
	 * Malformed input is logged and leaves every field as it was.
	 */
	@Override
	public void fromJSON(String jsonString,String type) {
		try {
			JSONObject json = new JSONObject(jsonString) ;
			fromJSONObj(json,null);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception parsing "+jsonString,'e');
		}
	}

	/**
	 * Most keys are read only when present, so absent ones keep their current values; a value of
	 * the wrong type throws, is logged, and leaves the later fields, including the three optional
	 * ones at the end, unassigned.
	 */
	@Override
	public void fromJSONObj(JSONObject nextAnswer,String type) {
		try {
			// A missing url becomes an empty string, which later skips the image download.
			url = nextAnswer.optString("url","");
			if (nextAnswer.has("id")) {
				id = nextAnswer.getLong("id");
			}
			// When both keys exist, text wins because it is read second.
			if(nextAnswer.has("topcStarterVw")) {
				text = nextAnswer.getString("topcStarterVw");
			}
			if(nextAnswer.has("text")) {
				text = nextAnswer.getString("text");
			}
			if(nextAnswer.has("suffix")) {
				suffix = nextAnswer.getString("suffix");
			}
			if(nextAnswer.has("isDefault")) {
				isDefault = nextAnswer.getBoolean("isDefault");
			}
			if(nextAnswer.has("dynamicExplode")) {
				isDynamicExplode = nextAnswer.getBoolean("dynamicExplode");
			}
			if(nextAnswer.has("otherOption")) {
				otherOption = nextAnswer.getInt("otherOption");
			}
			JSONArray levels = nextAnswer.optJSONArray("levels");
			if (levels!=null) {
				setLevels(DescreteChoiceLevel.fromJsonArray(levels));
			}
			// The download address is the url value appended to a fixed host, with width and
			// height taken from integer resources.
			if (!"".equals(url)) {
				int width = WelneBexApplication.getContext().getResources().getInteger(R.integer.matrix_que_image_width);
				int height = WelneBexApplication.getContext().getResources().getInteger(R.integer.matrix_image_height);  
				ImageCacheGeneral.getInstance(WelneBexApplication.getContext()).startDownload(
						"http://api.appservice.example"+url,null,width,height);   
			}
			// Absent keys give 0, 0 and an empty string respectively.
			excludeRandomize = nextAnswer.optInt("excludeRandomize");
			exclusiveOption = nextAnswer.optInt("exclusiveOption");
			parentOptionText = nextAnswer.optString("parentOptionText");
		} catch (JSONException jse) {
			Utils.printLog(TAG, "Exception loading answer: "+jse.toString(),'e');
		}
	}

	private boolean langRTL = false; 
	private boolean langChecked = false;
	public void setLangRTL(boolean rtl) {
		langRTL = rtl;
	}
	/**
	 * Runs the check once per text: the result is true only when the current user's default
	 * language is RTL and the text contains Arabic letters. A value set through setLangRTL is
	 * overwritten by this first check unless langChecked is already true. It needs a current user
	 * with a default language.
	 */
	public boolean isLangRTL() {
		if (!langChecked) {
			langChecked = true;
			User user = WelneBexApplication.UM.getCurrentUser();
			langRTL = false;
			if (UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId())) {
				if (ArabicUtilities.hasArabicLetters(getText()))
					langRTL = true;
			} 
		}
		return langRTL;
	}

	/**
	 * The else pairs with the inner if, so on the first call the text is either reshaped or used
	 * as is, then cached. Example: Arabic text for a user whose default language is RTL is stored
	 * reshaped; for any other language the raw text is stored.
	 */
	public String getDisplayText() {
		if (this.displayText==null) 
			if (isLangRTL()) {
				this.displayText = ArabicUtilities.reshape(getText());	
			}
			else 
				this.displayText = getText();
		return this.displayText;
	}
	
	/**
	 * One level of a feature in a discrete-choice answer, built from JSON by fromJsonArray.
	 */
	public static class DescreteChoiceLevel implements JSONenabled {
		
		private long levelID;
		private long featureID;
		private String featureText;
		private String levelText;
		
		public void setLevelID(long levelID) {
			this.levelID = levelID;
		}
		/**
		 * Entries that are not JSON objects are skipped with a stack trace; a level whose fields
		 * fail to parse is still added with whatever was read.
		 */
		public static List<DescreteChoiceLevel> fromJsonArray(JSONArray levelsJson) {
			List<DescreteChoiceLevel> levels = new ArrayList<DescreteChoiceLevel>();
			for (int i=0;i<levelsJson.length();i++) {
				try {
					JSONObject levelJson = levelsJson.getJSONObject(i);
					DescreteChoiceLevel level = new DescreteChoiceLevel();
					level.fromJSONObj(levelJson, "");
					levels.add(level);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return levels;
			
		}
		public long getLevelID() {
			return levelID;
		}
		public void setFeatureID(long featureID) {
			this.featureID = featureID;
		}
		public long getFeatureID() {
			return featureID;
		}
		public void setFeatureText(String featureText) {
			this.featureText = featureText;
		}
		public String getFeatureText() {
			return featureText;
		}
		public void setLevelText(String levelText) {
			this.levelText = levelText;
		}
		public String getLevelText() {
			return levelText;
		}
		@Override
		public String toJSON() {
			return null;
		}
		@Override
		public void fromJSON(String jsonString, String type) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(jsonString);
				fromJSONObj(jsonObj,type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		@Override
		public void fromJSONObj(JSONObject jsonObj, String type) {
			// All four keys are required; the first missing or mistyped one stops parsing, leaving
			// it and the later fields at their previous values.
			try {
				this.levelID = jsonObj.getLong("levelID");
				this.featureID = jsonObj.getLong("featureID");
				this.featureText = jsonObj.getString("featureText");
				this.levelText = jsonObj.getString("levelText");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public void setLevels(List<DescreteChoiceLevel> levels) {
		this.levels = levels;
	}
	
	public List<DescreteChoiceLevel> getLevels() {
		return levels;
	}
	public void setExcludeRandomize(int excludeRandomize) {
		this.excludeRandomize = excludeRandomize;
	}
	public int getExcludeRandomize() {
		return excludeRandomize;
	}
	public void setParentOptionText(String parentOptionText) {
		this.parentOptionText = parentOptionText;
	}
	public String getParentOptionText() {
		return parentOptionText;
	}
	public void setExclusiveOption(int exclusiveOption) {
		this.exclusiveOption = exclusiveOption;
	}
	public int getExclusiveOption() {
		return exclusiveOption;
	}
	
	

}
