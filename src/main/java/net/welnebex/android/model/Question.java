/*
 * Models one survey question with its id, text, required flag, url, answer list and the user's
 * Response, and converts it to and from JSON. fromJSONObj fills these fields from a server object,
 * and toJsonObj writes them back, including the nested response and each answer's own JSON.
 * Display text is derived lazily: isLangRTL checks the current user's language and the question
 * text once, and getDisplayQuestionText caches the reshaped or plain text until setQuestionText
 * clears both caches.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;
import net.welnebex.arabic.ArabicUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question implements JSONenabled, Serializable {

	private static final long serialVersionUID = 1L;
    public static String TAG="Question";
	protected long questionId;
	protected String questionText;
        /**
         * Cache for getDisplayQuestionText; null means it must be recomputed.
         */
        protected String displayQuestionText = null;
	protected boolean isRequired = false;
	protected List<Answer> answers = new ArrayList<Answer>();
	/**
	 * Starts as an empty Response; fromJSONObj replaces it only when the JSON carries a "response"
	 * object.
	 */
	private Response response = new Response();
        private boolean langRTL = false;
        private boolean langChecked = false;
        private String url = "";
 
    @Override
    public String toJSON() {
            return toJsonObj().toString();
    }

    /**
     * A null text is written as "", and a null response leaves the "response" key out, because put
     * with null removes the key. Answers are written in list order into a fresh array. A
     * JSONException is printed, and the object is returned with whatever was put before the
     * exception.
     */
    public JSONObject toJsonObj() {
        JSONObject question = new JSONObject();
        
            try {
                    question.put("id", this.questionId);
                    question.put("text", this.questionText == null ? "" : this.questionText);
                    question.put("required", this.isRequired);
                    question.put("response", response == null ? null:response.toJSONObj());
                    question.put("url", this.url);
                    // write answers now :
                    JSONArray answers = new JSONArray();
                    for (int i = 0; i < this.answers.size(); i++) {
                        Answer answer = this.answers.get(i);
                        answers.put(answer.toJSONObj());
                    }
                    question.put("answers", answers);
            } catch (JSONException e) {
                    e.printStackTrace();
            }

        return question;
    }

    /**
     * Parses the string and delegates to fromJSONObj; unparseable text is logged and leaves the
     * question unchanged.
     */
    @Override
    public void fromJSON(String jsonString, String type) {
            try {
                    JSONObject json = new JSONObject(jsonString);
                    fromJSONObj(json, null);
            } catch (JSONException e) {
                    Utils.printLog(TAG, " Exception parsing " + jsonString, 'e');
            }
    }

    /**
     * Replaces the answer list with a fresh one before parsing. An element that is not a JSON
     * object throws out of the method, and the list keeps only the answers parsed before it.
     */
    public void loadAnswers(JSONArray jsa) throws JSONException {
            int numAs = jsa.length();
            this.answers = new ArrayList<Answer>();
            for (int i = 0; i < numAs; i++) {
                JSONObject nextAnswer = jsa.getJSONObject(i);

                Answer ans = new Answer();

                ans.fromJSONObj(nextAnswer, null);
                this.answers.add(ans);

            }
    }

    public List<Answer> getAnswers() {
            return answers;
    }

    public long getQuestionId() {
            return questionId;
    }

    public void setQuestionId(long questionId) {
            this.questionId = questionId;
    }

    public String getQuestionText() {
            return questionText;
    }

    public void setQuestionText(String questionText) {
            this.questionText = questionText;
            this.displayQuestionText = null;
            // question changed; ensure the RTL is checked again.
            this.langChecked = false;
    }

    public boolean getIsRequired() {
            return isRequired;
    }

    public void setIsRequired(boolean isRequired) {
            this.isRequired = isRequired;
    }

    public void setResponse(Response response) {
            this.response = response;
    }

    public Response getResponse() {
        return response;
    }
    /**
     * A missing id is only logged, and the current id stays. The text comes from "topcStarterVw"
     * and is overridden by "text" when both are present, with newlines in "text" turned into <br>;
     * for example, "a\nb" becomes "a<br>b".
     */
    @Override
    public void fromJSONObj(JSONObject jsonObj, String type) {
        try {
            if (jsonObj.has("id")) {
                    this.questionId = jsonObj.getLong("id");
            } else {
                    Utils.printLog(TAG, "Missing ID", 'e');
            }

            if (jsonObj.has("topcStarterVw")) {
                    this.questionText = jsonObj.getString("topcStarterVw");
            }

            if (jsonObj.has("text")) {
                    this.questionText = jsonObj.getString("text").replaceAll("\n", "<br>");
            }

            if (jsonObj.has("required")) {
                    this.isRequired = jsonObj.getBoolean("required");
            }

            // When loadAnswers throws, the catch keeps only the first element as the text of one
            // Answer, appended after any answers already parsed; for example, ["yes","no"] yields
            // one Answer with text "yes". If "answers" is not an array at all, the catch throws
            // again, and the outer handler logs it and skips url and response.
            try {
                if (jsonObj.has("answers")) {
                        loadAnswers(jsonObj.getJSONArray("answers"));
                }
            } catch (JSONException e) {
                    // answers that are not objects: keep the first one as plain text
                    JSONArray array = jsonObj.getJSONArray("answers");
                    Answer ans = new Answer();
                    Utils.printLog("Datta", "Answer without array:" + array.getString(0), 'd');
                    ans.setText(array.getString(0));
                    answers.add(ans);
                    Utils.printLog(TAG, "Exception loading question: " + e, 'e');
            }

            // optString gives "" when "url" is absent, so this step never sets url to null.
            this.url = jsonObj.optString("url");

            JSONObject respJson = jsonObj.optJSONObject("response");

            if (respJson != null) {
                Response res = new Response();
                res.fromJSONObj(respJson, "");
                this.response = res;
            }
        } catch (JSONException jse) {
                Utils.printLog(TAG, "Exception loading question: " + jse, 'e');
        }
    }

    public void setLangRTL(boolean langRTL) {
        this.langRTL = langRTL;
    }

    /**
     * langChecked is set before the computation, so the first result is cached until
     * setQuestionText resets it. Only the question text is examined, and a current user with a
     * default language is expected.
     */
    public boolean isLangRTL() {
        if (this.langChecked)
            return this.langRTL;
        // RTL only applies when the current user's language is RTL
        // and the question text contains Arabic letters
        this.langChecked = true;
        User user = WelneBexApplication.UM.getCurrentUser();
        this.langRTL = false;
        if (UserLanguage.isRTL(user.getDefaultLanguage().getLanguageId())) {
            if (ArabicUtilities.hasArabicLetters(getQuestionText()))
                this.langRTL = true;
        }

        return this.langRTL;
    }
    
    public String getUrl() {
        return url;
    }

    /**
     * Computed on first use and cached; setQuestionText clears the cache.
     */
    public String getDisplayQuestionText() {
        if (this.displayQuestionText == null) {
            if (this.isLangRTL())
                this.displayQuestionText = ArabicUtilities.reshape(getQuestionText());
            else
                this.displayQuestionText = getQuestionText();
        }
        return this.displayQuestionText;
    }
}
