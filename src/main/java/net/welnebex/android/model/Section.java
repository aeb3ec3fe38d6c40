package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of a survey: a question type (type and subtype codes), its questions and the settings
 * of that type. numTasks, minAnswers, maxAnswers and random mean different things per type.
 */
public class Section implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	public static String TAG = "Section";
	/** Type codes that TakeSurvey has an editor for ("W" is shown as not supported). */
	private static final String SUPPORTED_TYPES = "QUMTBRSLNEYCOKPJH";

	private long sectionID;
	private String type = "";
	private String subtype = "";
	private String title;
	/** Question text of the section; when absent, the first question's text is used. */
	private String text;
	private boolean required;
	private boolean random;
	private boolean randomSec;
	private int numTasks;
	private int minAnswers;
	private int maxAnswers;
	private boolean exactMinAnswers;
	private int addressType;
	private String dynamicExplodeText;
	private String logic = "";
	private String showHideLogic = "";
	private String preprocessor = "";
	private String javascriptValidationLogic = "";
	private ArrayList<Question> questions = new ArrayList<Question>();
	/** The replacement made by the preprocessor, shown instead of this section. */
	private Section randomizedSection;
	private boolean langRTL = false;
	private boolean langChecked = false;
	private boolean answerLangRTL = false;
	private boolean answerLangChecked = false;

	public long getSectionID() {
		return sectionID;
	}

	public String getType() {
		return type;
	}

	public String getSubtype() {
		return subtype;
	}

	public String getTitle() {
		return title;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isRandom() {
		return random;
	}

	public boolean isRandomSec() {
		return randomSec;
	}

	public int getNumTasks() {
		return numTasks;
	}

	public int getMinAnswers() {
		return minAnswers;
	}

	public int getMaxAnswers() {
		return maxAnswers;
	}

	public boolean isExactMinAnswers() {
		return exactMinAnswers;
	}

	public int getAddressType() {
		return addressType;
	}

	public String getDynamicExplodeText() {
		return dynamicExplodeText;
	}

	public boolean hasLogic() {
		return !Utils.stringIsNullOrEmpty(logic);
	}

	public String getLogic() {
		return logic;
	}

	public boolean hasShowHideLogic() {
		return !Utils.stringIsNullOrEmpty(showHideLogic);
	}

	public String getShowHideLogic() {
		return showHideLogic;
	}

	public String getPreprocessor() {
		return preprocessor;
	}

	public String getJavascriptValidationLogic() {
		return javascriptValidationLogic;
	}

	/** The live list: editors may reorder it. */
	public ArrayList<Question> getQuestions() {
		return questions;
	}

	/** True when TakeSurvey has an editor for this type and subtype. */
	public boolean isSupported() {
		if (type.equals("4"))
			return subtype.equals("A");
		return type.length() == 1 && SUPPORTED_TYPES.contains(type.toUpperCase());
	}

	/** Keeps the preprocessor's section; one without questions (failed to parse) is ignored. */
	public void setRandomizedSection(Section section) {
		randomizedSection = (section != null && !section.questions.isEmpty()) ? section : null;
	}

	public Section getSectionToShow() {
		return randomizedSection != null ? randomizedSection : this;
	}

	/** Takes over the responses saved in shown, matching questions by id. */
	public void copyResponseFrom(Section shown) {
		if (shown == this)
			return;
		for (Question from : shown.getQuestions())
			for (Question to : questions)
				if (to.getQuestionId() == from.getQuestionId())
					to.setResponse(from.getResponse());
	}

	/** The section text, or the first question's text; never null. */
	private String getQuestionText() {
		if (text != null)
			return text;
		return questions.isEmpty() || questions.get(0).getQuestionText() == null ? ""
				: questions.get(0).getQuestionText();
	}

	public String getDisplayTitle() {
		return isLangRTL() ? ArabicUtilities.reshape(title) : title;
	}

	public String getDisplayQuestionText() {
		return isLangRTL() ? ArabicUtilities.reshape(getQuestionText()) : getQuestionText();
	}

	/** True when the user's language is right to left and the title or text has Arabic letters. */
	public boolean isLangRTL() {
		if (!langChecked) {
			langChecked = true;
			langRTL = isUserRTL()
					&& (ArabicUtilities.hasArabicLetters(title) || ArabicUtilities.hasArabicLetters(getQuestionText()));
		}
		return langRTL;
	}

	/** True when the user's language is right to left and an answer has Arabic letters. */
	public boolean isAnswerLangRTL() {
		if (!answerLangChecked) {
			answerLangChecked = true;
			answerLangRTL = false;
			if (isUserRTL())
				for (Question q : questions)
					for (Answer a : q.getAnswers())
						if (ArabicUtilities.hasArabicLetters(a.getText()))
							answerLangRTL = true;
		}
		return answerLangRTL;
	}

	private static boolean isUserRTL() {
		User user = WelneBexApplication.UM.getCurrentUser();
		return UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId());
	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	public JSONObject toJSONObj() {
		JSONObject json = new JSONObject();
		try {
			json.put("sectionID", sectionID);
			json.put("type", type);
			json.put("subtype", subtype);
			json.put("title", title);
			json.put("text", text);
			json.put("required", required);
			json.put("random", random);
			json.put("randomSec", randomSec);
			json.put("numTasks", numTasks);
			json.put("minAnswers", minAnswers);
			json.put("maxAnswers", maxAnswers);
			json.put("exactMinAnswers", exactMinAnswers);
			json.put("addressType", addressType);
			json.put("dynamicExplodeText", dynamicExplodeText);
			json.put("logic", logic);
			json.put("showHideLogic", showHideLogic);
			json.put("preprocessor", preprocessor);
			json.put("javascriptValidationLogic", javascriptValidationLogic);
			JSONArray qs = new JSONArray();
			for (Question q : questions)
				qs.put(q.toJsonObj());
			json.put("questions", qs);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error encoding JSON: " + e, 'e');
		}
		return json;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
		}
	}

	/** Missing keys keep their defaults. */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			sectionID = jsonObj.optLong("sectionID");
			this.type = jsonObj.optString("type");
			subtype = jsonObj.optString("subtype");
			if (jsonObj.has("title"))
				title = jsonObj.getString("title");
			if (jsonObj.has("text"))
				text = jsonObj.getString("text");
			required = jsonObj.optBoolean("required");
			random = jsonObj.optBoolean("random");
			randomSec = jsonObj.optBoolean("randomSec");
			numTasks = jsonObj.optInt("numTasks");
			minAnswers = jsonObj.optInt("minAnswers");
			maxAnswers = jsonObj.optInt("maxAnswers");
			exactMinAnswers = jsonObj.optBoolean("exactMinAnswers");
			addressType = jsonObj.optInt("addressType");
			if (jsonObj.has("dynamicExplodeText"))
				dynamicExplodeText = jsonObj.getString("dynamicExplodeText");
			logic = jsonObj.optString("logic");
			showHideLogic = jsonObj.optString("showHideLogic");
			preprocessor = jsonObj.optString("preprocessor");
			javascriptValidationLogic = jsonObj.optString("javascriptValidationLogic");
			JSONArray qs = jsonObj.optJSONArray("questions");
			if (qs != null)
				for (int i = 0; i < qs.length(); i++) {
					Question q = new Question();
					q.fromJSONObj(qs.getJSONObject(i), null);
					questions.add(q);
				}
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception loading section: " + e, 'e');
		}
	}
}
