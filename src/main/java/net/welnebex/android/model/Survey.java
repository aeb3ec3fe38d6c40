/*
 * Holds one survey and its sections, and converts them to and from JSON. toJSONObj writes each
 * section through Section.toJSONObj, and fromJSONObj builds a new Section for each entry in
 * "sections". fromJSONArray creates one Survey per array element and sets isHistory on it before
 * parsing. getResponse walks every section's questions and collects the responses that exist, so
 * it reflects whatever the editors have stored on those Question objects.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.arabic.ArabicUtilities;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A survey offered to the member, or one already completed (history), with its sections.
 */
public class Survey implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
	public static String TAG = "Survey";
	/**
	 * The same pattern is used to write and to read completedDate, so a saved survey parses back
	 * to the same instant. Joda applies the default time zone on both sides.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.S";

	private long surveyID;
	private long invitationID;
	private String title;
	private String subtitle = "";
	private String logoURL;
	private String surveyURL;
	private String reportURL;
	private int languageId = 0;
	private int campaignBatchID;
	private String logic = "";
	private Date completedDate;
	/**
	 * isHistory is never written to or read from JSON. Only fromJSONArray sets it, so a survey
	 * rebuilt through fromJSON is always false here.
	 */
	private boolean isHistory = false;
	private List<Section> sections = new ArrayList<Section>();

	public long getSurveyID() {
		return surveyID;
	}

	public void setSurveyID(long surveyID) {
		this.surveyID = surveyID;
	}

	public long getInvitationID() {
		return invitationID;
	}

	public String getTitle() {
		return title;
	}

	public String getDisplayTitle() {
		// The direction comes from the survey's own languageId, not from the current user's
		// language as in Section.
		return UserLanguage.isRTL(languageId) ? ArabicUtilities.reshape(title) : title;
	}

	/** Never null. */
	public String getSubtitle() {
		return subtitle;
	}

	public String getLogoURL() {
		return logoURL;
	}

	public String getSurveyURL() {
		return surveyURL;
	}

	public String getReportURL() {
		return reportURL;
	}

	public int getLanguageId() {
		return languageId;
	}

	public void setLanguageId(int languageId) {
		this.languageId = languageId;
	}

	public int getCampaignBatchID() {
		return campaignBatchID;
	}

	public boolean hasLogic() {
		return !Utils.stringIsNullOrEmpty(logic);
	}

	/** The survey's JavaScript; "" when there is none. */
	public String getLogic() {
		return logic;
	}

	public Date getCompletedDate() {
		return completedDate;
	}

	/** The completion date for display, or "" when there is none. */
	public String getFormatedCompletedDate() {
		return completedDate == null ? "" : DateTimeFormat.mediumDateTime().print(completedDate.getTime());
	}

	public boolean isHistory() {
		return isHistory;
	}

	public List<Section> getSections() {
		return sections;
	}

	/** Index in getSections of the section with this id, or -1. */
	public int findSectionIndex(int sectionId) {
		for (int i = 0; i < sections.size(); i++)
			if (sections.get(i).getSectionID() == sectionId)
				return i;
		return -1;
	}

	/** Every question's response, each marked with its question's id (parentId). */
	public JSONArray getResponse() {
		JSONArray responses = new JSONArray();
		for (Section section : sections)
			for (Question q : section.getQuestions())
				if (q.getResponse() != null) {
					// This stamps the question id onto each response object itself, so the change
					// stays on those objects after the call.
					q.getResponse().setParentId(q.getQuestionId());
					responses.put(q.getResponse().toJSONObj());
				}
		return responses;
	}

	/** One survey list row layout serves both text directions. */
	public int getListItemLayout() {
		return R.layout.survey_list_item;
	}

	public boolean needToChangeItemLayout(int rootViewId) {
		// One layout serves every row, so the list never needs to swap a row's layout.
		return false;
	}

	@Override
	public String toJSON() {
		return toJSONObj().toString();
	}

	public JSONObject toJSONObj() {
		JSONObject json = new JSONObject();
		try {
			json.put("surveyID", surveyID);
			json.put("invitationID", invitationID);
			json.put("title", title);
			json.put("subtitle", subtitle);
			json.put("logoURL", logoURL);
			json.put("surveyURL", surveyURL);
			json.put("reportURL", reportURL);
			json.put("languageId", languageId);
			json.put("campaignBatchID", campaignBatchID);
			json.put("logic", logic);
			// When there is no completion date, the key is left out, and fromJSONObj then leaves
			// the date null.
			if (completedDate != null)
				json.put("completedDate", DateTimeFormat.forPattern(DATE_FORMAT).print(completedDate.getTime()));
			JSONArray secs = new JSONArray();
			for (Section section : sections)
				secs.put(section.toJSONObj());
			json.put("sections", secs);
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

	/** Missing keys keep their defaults; a completedDate that does not parse is left null. */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// surveyID is the only required key. When it is missing or not a number, getLong
			// throws and nothing else is read, so every field keeps its default.
			surveyID = jsonObj.getLong("surveyID");
			invitationID = jsonObj.optLong("invitationID");
			if (jsonObj.has("title"))
				title = jsonObj.getString("title");
			subtitle = jsonObj.optString("subtitle");
			if (jsonObj.has("logoURL"))
				logoURL = jsonObj.getString("logoURL");
			if (jsonObj.has("surveyURL"))
				surveyURL = jsonObj.getString("surveyURL");
			if (jsonObj.has("reportURL"))
				reportURL = jsonObj.getString("reportURL");
			languageId = jsonObj.optInt("languageId");
			campaignBatchID = jsonObj.optInt("campaignBatchID");
			logic = jsonObj.optString("logic");
			// parseDateTime throws IllegalArgumentException on text that does not match
			// DATE_FORMAT. That is caught here, so the rest of the survey still loads.
			if (jsonObj.has("completedDate")) {
				try {
					DateTimeFormatter f = DateTimeFormat.forPattern(DATE_FORMAT);
					completedDate = f.parseDateTime(jsonObj.getString("completedDate")).toDate();
				} catch (IllegalArgumentException e) {
					Utils.printLog(TAG, "Bad completedDate: " + e, 'e');
				}
			}
			JSONArray secs = jsonObj.optJSONArray("sections");
			if (secs != null)
				for (int i = 0; i < secs.length(); i++) {
					Section section = new Section();
					section.fromJSONObj(secs.getJSONObject(i), null);
					sections.add(section);
				}
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception loading survey: " + e, 'e');
		}
	}

	public static List<Survey> fromJSONArray(JSONArray jarray, String type) {
		return fromJSONArray(jarray, type, false);
	}

	/**
	 * Parses each survey; isHistory marks them as completed. Entries that are not objects are
	 * skipped.
	 */
	public static List<Survey> fromJSONArray(JSONArray jarray, String type, boolean isHistory) {
		List<Survey> surveys = new ArrayList<Survey>();
		for (int i = 0; i < jarray.length(); i++) {
			try {
				Survey s = new Survey();
				// This is set before parsing because fromJSONObj does not touch it.
				s.isHistory = isHistory;
				// fromJSONObj handles its own errors, so this catch only sees an element that is
				// not a JSON object, which is skipped.
				s.fromJSONObj(jarray.getJSONObject(i), type);
				surveys.add(s);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, surveys.size() + " " + type + " loaded", 'i');
		return surveys;
	}
}
