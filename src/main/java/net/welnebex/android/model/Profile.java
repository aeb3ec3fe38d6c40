/*
 * Holds one profile field of a user: its id, title, type code, stored value and selectable
 * answers, filled from JSON by fromJSONObj or, for a whole list, by fromJSONArray. The value and
 * the selected answer ids live in a Response owned by the profile, so getValue, setValue and
 * setSelectedAnswer delegate to it. The type code drives getIsDefault, isTextType and
 * getImageResourceId. The display methods first decide right-to-left once through isLangRTL, which
 * uses the current user's language. They then cache the reshaped or plain text in displayName and
 * displayVal until setName or setValue clears it.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile implements JSONenabled, Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Negative codes are the built-in entries recognised by getIsDefault and getImageResourceId;
	 * LOGOUT is an int but still compares with the long type field through widening.
	 */
	public static final long PROFILE_TYPE_HARDCODE_APP_METERING = -7L;
	public static final int PROFILE_TYPE_HARDCODE_LOGOUT = -6;
        public static final long PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS = -5L;
	
	/**
	 * Positive codes are the field types matched by isTextType and getImageResourceId.
	 */
	public static long PROFILE_TYPE_INPUT = 10L;
	public static long PROFILE_TYPE_SELECTONE = 20L;
	public static long PROFILE_TYPE_DATE = 30L;
	// legacy date type, mapped to PROFILE_TYPE_DATE in setType:
	private static long PROFILE_TYPE_DATE_OLD = 24L;
	public static long PROFILE_TYPE_MULTI_SELECT = 21L;
        
        public static long PROFILE_TYPE_MULTI_LINE_TEXT = 1L;
        public static long PROFILE_TYPE_SINGLE_LINE_TEXT_ = 2L;
        public static long PROFILE_TYPE_CA_ZIPCODE = 12L;
        public static long PROFILE_TYPE_NUMERIC = 35L;
        
        public static long PROFILE_TYPE_HARDCODE_FNAME = -1L;
        public static long PROFILE_TYPE_HARDCODE_LNAME = -2L;
        public static long PROFILE_TYPE_HARDCODE_EMAIL = -3L;
        public static long PROFILE_TYPE_HARDCODE_LANGUAGE = -4L;

	protected static String TAG = "Profile";

	private long id;
	private String name;
	private String surveyCustomVariable;
	private String dateTime;
	private long type;
	private boolean isDefault;
        private boolean langRTL;
        /**
         * Once langChecked is true, isLangRTL returns langRTL as cached without examining the text
         * again.
         */
        private boolean langChecked;
        /**
         * Cache for getDisplayName; null means it is not yet computed, and setName clears it.
         */
        private String displayName = null;

	/**
	 * Holds the text value and the selected answer ids; it is created in the constructor, so
	 * getValue and setValue always have a Response to call.
	 */
	private Response response;

	/**
	 * loadAnswers appends to this list without clearing it first.
	 */
	private List<ProfileAnswer> answers;
        // if the object is already checked to be on or not :
        private boolean on = false;
        /**
         * Cache for getDisplayValue; setValue and a "value" key in fromJSONObj reset it to null.
         */
        private String displayVal = null;

	/**
	 * Starts with an empty dateTime, an empty Response and no answers; name stays null and type
	 * stays 0 until they are set.
	 */
	public Profile() {
                this.dateTime = "";
                this.response = new Response();
                this.answers = new ArrayList<ProfileAnswer>();
                this.langRTL = false;
                this.langChecked = false;
	}

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public String getSurveyCustomVariable() {
		return surveyCustomVariable;
	}

	public void setSurveyCustomVariable(String surveyCustomVariable) {
		this.surveyCustomVariable = surveyCustomVariable;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setName(String name) {
		this.name = name;
                this.displayName = null; // reset display name
	}

	public List<ProfileAnswer> getAnswers() {
		return this.answers;
	}

	/**
	 * The result comes from the type code alone: FNAME, LNAME, EMAIL, LANGUAGE and OFFLINE_SURVEYS
	 * give true, while APP_METERING, LOGOUT and every positive code give false.
	 */
	public boolean getIsDefault() {
		return (this.type == PROFILE_TYPE_HARDCODE_EMAIL || this.type == PROFILE_TYPE_HARDCODE_FNAME || this.type == PROFILE_TYPE_HARDCODE_LNAME || this.type == PROFILE_TYPE_HARDCODE_LANGUAGE || this.type == PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS);
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getValue() {
            return this.response.getText();
	}

	public void setValue(String value) {
		this.response.setText(value);
                this.displayVal = null;
	}

	/**
	 * Replaces the response's answer ids with a one-element list holding the id of ans; null sets
	 * the list itself to null, so no answer is selected.
	 */
	public void setSelectedAnswer(ProfileAnswer ans) {
		if (ans != null) {
			List<Long> answerArray = new ArrayList<Long>();
			answerArray.add(ans.getId());
			response.setAnswerIds(answerArray);
		} else {
			response.setAnswerIds(null);
		}
	}

	/**
	 * True for input, date, multi-line, single-line, zip code, numeric and the name and email
	 * built-ins; select-one, multi-select, language and the other built-ins give false.
	 */
	public boolean isTextType() {
		return ((Profile.PROFILE_TYPE_INPUT == this.getType())
				|| (Profile.PROFILE_TYPE_DATE == this.getType())
                                || (Profile.PROFILE_TYPE_MULTI_LINE_TEXT == this.getType())
                                || (Profile.PROFILE_TYPE_CA_ZIPCODE == this.getType())
                                || (Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_ == this.getType())
                                || (Profile.PROFILE_TYPE_NUMERIC == this.getType())
                                || (Profile.PROFILE_TYPE_HARDCODE_FNAME == this.getType())
                                || (Profile.PROFILE_TYPE_HARDCODE_LNAME == this.getType())
                                || (Profile.PROFILE_TYPE_HARDCODE_EMAIL == this.getType()));
	}

	public Response getResponse() {
            return this.response;
	}

	public long getType() {
            return this.type;
	}

	/**
	 * Maps the legacy code 24 to the date code 30, so the stored type never holds 24; for example,
	 * setType(24) then getType() returns 30.
	 */
	public void setType(long type) {
		this.type = (type == PROFILE_TYPE_DATE_OLD) ? PROFILE_TYPE_DATE : type;
	}

	@Override
	public String toJSON() {
		return null;
	}

	/**
	 * Parses the string and hands it to fromJSONObj; the type argument is ignored, and unparseable
	 * input leaves the profile unchanged.
	 */
	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			JSONObject profile = new JSONObject(jsonString);
			fromJSONObj(profile, "");
		} catch (JSONException e) {
		}
	}

	/**
	 * Each key is applied only when present, so absent keys keep their current values. A
	 * JSONException from a wrongly typed value is logged and skips the keys after it, while the
	 * fields already set stay in place.
	 */
	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
            try {
                if (jsonObj.has("id")) {
			setId(jsonObj.getLong("id"));
		}

		if (jsonObj.has("title")) {
			setName(jsonObj.getString("title"));
		}

		// Going through setType maps a legacy date code to the current one.
		if (jsonObj.has("type")) {
			setType(jsonObj.getLong("type"));
		}

		if (jsonObj.has("surveyCustomVariable")) {
			setSurveyCustomVariable(jsonObj.getString("surveyCustomVariable"));
		}

		// Writes the response text directly and clears displayVal, with the same effect as
		// setValue.
		if (jsonObj.has("value")) {
                    this.response.setText(jsonObj.getString("value"));
                    this.displayVal = null;
		}

		if (jsonObj.has("dateTime")) {
			this.dateTime = jsonObj.getString("dateTime");
		}

		if (jsonObj.has("answers")) {
			loadAnswers(jsonObj.getJSONArray("answers"));
		}
            } catch (JSONException jse) {
                    Utils.printLog(TAG, "Exception loading question: " + jse, 'e');
            }
	}

	/**
	 * Picks a drawable through an if-else chain on the type code, so the starting value is always
	 * overwritten. Multi-line and select-one both get the single-select icon, and unlisted codes
	 * such as FNAME, LNAME or APP_METERING fall through to profile_name.
	 */
	public int getImageResourceId() {
		int retId = R.drawable.profile_singleselect;
		
		if (type == PROFILE_TYPE_MULTI_LINE_TEXT)
			retId = R.drawable.profile_singleselect;
		else if ((type == PROFILE_TYPE_INPUT) || (type == PROFILE_TYPE_SINGLE_LINE_TEXT_))
			retId = R.drawable.profile_freeform;
		else if (type == PROFILE_TYPE_SELECTONE)
			retId = R.drawable.profile_singleselect;
		else if (type == PROFILE_TYPE_MULTI_SELECT)
			retId = R.drawable.profile_multiselect;
                else if (type == PROFILE_TYPE_CA_ZIPCODE)
                        retId = R.drawable.profile_address;
                else if (type == PROFILE_TYPE_DATE)
                        retId = R.drawable.profile_date;
                else if (type == PROFILE_TYPE_NUMERIC)
                        retId = R.drawable.profile_freeform;
                else if (type == PROFILE_TYPE_HARDCODE_EMAIL)
                        retId = R.drawable.profile_email;
                else if (type == PROFILE_TYPE_HARDCODE_LANGUAGE)
                        retId = R.drawable.profile_language;
                else if (type == PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS)
                        retId = R.drawable.offline_survey_icon;
                else if (type == PROFILE_TYPE_HARDCODE_LOGOUT)
                        retId = R.drawable.sign_out;
                else
                        retId = R.drawable.profile_name;
		return retId;
	}

	/**
	 * Builds a new Profile for each array element. An element that is not a JSON object is logged
	 * and skipped, so the list can be shorter than the array, while the info log reports the array
	 * length.
	 */
	public static List<Profile> fromJSONArray(JSONArray jarray) {
		int numProfiles = jarray.length();
		List<Profile> profiles = new ArrayList<Profile>();
		
		for (int i = 0; i < numProfiles; i++) {
			try {
				JSONObject jp = jarray.getJSONObject(i);
				Profile p = new Profile();
				p.fromJSONObj(jp, null);
				profiles.add(p);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		
		Utils.printLog(TAG, numProfiles + " Profile loaded", 'i');
		
		return profiles;
	}
	
	/**
	 * Parses each element into a ProfileAnswer and appends it; a JSONException for one element is
	 * logged, and the remaining elements still load.
	 */
	private void loadAnswers(JSONArray jsonArr) {
		
		int length = jsonArr.length();
		for (int i = 0; i < length; i++) {
			try {
				ProfileAnswer answer = new ProfileAnswer();
				answer.fromJsonObj(jsonArr.getJSONObject(i));
				this.answers.add(answer);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
	}

        public void setLangRTL(boolean langRTL) {
            this.langRTL = langRTL;
        }

        /**
         * Computed once and then cached: after the first call, later changes to the name or value
         * do not change the result. It expects the application's user manager to return a current
         * user that has a default language.
         */
        public boolean isLangRTL() {
            if (this.langChecked)
                return this.langRTL;
            // RTL only applies when the current user's language is RTL
            // and the name or value contains Arabic letters
            User user = WelneBexApplication.UM.getCurrentUser();
            // Starts from false, so only a matching language together with Arabic text in the name
            // or value sets it.
            this.langRTL = false;
            if (UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId())) {
                if (ArabicUtilities.hasArabicLetters(getName()) ||
                    ArabicUtilities.hasArabicLetters(getValue()))
                        this.langRTL = true;
            }
            // Marked only after langRTL holds its final value.
            this.langChecked = true;
            return this.langRTL;
        }

        /**
         * Chooses the RTL or normal row layout from isLangRTL, which runs the first RTL check if
         * it has not been done yet.
         */
        public int getListItemLayout() {
            boolean isRtlText = isLangRTL();
            return isRtlText ? R.layout.profile_list_item_rtl : R.layout.profile_list_item;
        }

        /**
         * Compares curRootId with list_item_rtl or list_item, chosen by isLangRTL; for example, an
         * RTL profile given the root id list_item returns true.
         */
        public boolean needToChangeItemLayout(int curRootId) {
            int listItemId = isLangRTL() ? R.id.list_item_rtl : R.id.list_item;
            return (curRootId != listItemId);
        }

        /**
         * Builds the name lazily, reshaped by ArabicUtilities when RTL, and caches it until
         * setName.
         */
        public String getDisplayName() {
            if (this.displayName == null) {
                if (this.isLangRTL())
                    this.displayName = ArabicUtilities.reshape(getName());
                else
                    this.displayName = getName();
            }
            return this.displayName;
        }

        /**
         * Builds the value lazily, reshaped when RTL, and caches it until setValue or a loaded
         * "value" clears it.
         */
        public String getDisplayValue() {
            if (this.displayVal == null) {
                if (this.isLangRTL()) {
                    this.displayVal = ArabicUtilities.reshape(getValue());
                } else {
                    this.displayVal = getValue();
                }
            }
            return this.displayVal;
        }

        public void setOn(boolean on) {
            this.on = on;
        }

        public boolean isOn() {
            return this.on;
        }
}
