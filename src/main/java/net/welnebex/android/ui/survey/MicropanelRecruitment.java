/*
 * Builds a contact-details form with one text field per question in the section, and on save
 * copies what the user typed into each question's Response. The first answer of each question
 * holds a key such as FIRST_NAME, LAST_NAME or EMAIL. That key picks the keyboard input type and
 * later becomes the key in the response's custom values. A text watcher on every field keeps
 * userAnswers current as the text changes, and save reads only that map, never the fields. load
 * must run before save, because save depends on the context, the question list and the last field
 * that load stores.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class MicropanelRecruitment implements ISurveyUI {
    
    
    /**
     * Stays null until the first save; each save sets it again, so it describes the latest save
     * only.
     */
    private String validationMessage;
    private ArrayList<Question> questions;

    /**
     * Parallel to inputTypes: entry i of one goes with entry i of the other, so both arrays must
     * keep the same length and order.
     */
    private static String[] fieldTypes={"FIRST_NAME","LAST_NAME","EMAIL"};
    private static int[] inputTypes={InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME,InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS};
    /**
     * Static, so every instance shares it; each load puts the same three pairs again, which leaves
     * its contents unchanged.
     */
    private static HashMap<String, Integer> inputTypeMap = new HashMap<String, Integer>();

    /**
     * Keyed by question id and filled only by the text watcher, so a question appears here only
     * after its field has been pre-filled or edited.
     */
    private HashMap<Long, UserResponse> userAnswers = new HashMap<Long, UserResponse>();
    private Context mContext;
    private View view;
    /**
     * After load this points at the field built last; save uses it only as the view for hiding the
     * keyboard.
     */
    private EditText editTxtAnswer;

    @Override
    public View load(ViewGroup parent, Context context, Survey survey, Section section) {
        
        LayoutInflater inflater = LayoutInflater.from(context);
        mContext = context;
        if(section.isLangRTL()){
            view = inflater.inflate(R.layout.survey_micropanel_recruitment, parent, false);
        }else{
            view = inflater.inflate(R.layout.survey_micropanel_recruitment, parent, false);
        }
        TextView mQuestionTextView=(TextView) view.findViewById(R.id.star_ratting_surveyQuestion);
        Utils.setQuestionText(mContext,section,mQuestionTextView);
        for(int i=0;i<fieldTypes.length;i++){
            inputTypeMap.put(fieldTypes[i], inputTypes[i]);
        }
        questions = section.getQuestions();
        ViewGroup holder = (ViewGroup)view.findViewById(R.id.mocropanelHolder);
        for (Question question : questions) {
            
            ViewGroup contactItem = (ViewGroup) inflater.inflate(R.layout.survey_contact_info_item, holder, false);
            Response resp = question.getResponse();
            // Only the first answer is used, and its text is the field key; a question with no
            // answers makes get(0) throw.
            Answer curAnswer=question.getAnswers().get(0);
             editTxtAnswer = (EditText) contactItem.findViewById(R.id.txtAnswer);
            // A key outside the map leaves the field with whatever input type the item layout
            // gives it.
            if(inputTypeMap.containsKey(curAnswer.getText())){
                int inputType = inputTypeMap.get(curAnswer.getText());
                if(curAnswer.getText().equals("ZIP") && section.getAddressType() == 0)
                    editTxtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
                else
                    editTxtAnswer.setInputType(inputType);
            }
            // The tag lets the shared watcher class find which question a field belongs to.
            editTxtAnswer.setTag(question); 
            // The listener is attached before the pre-filled text is set, so that text enters
            // userAnswers as typed text does.
            editTxtAnswer.addTextChangedListener(new CustomTextWatcher(editTxtAnswer));
            if (resp.getText() != null)
                editTxtAnswer.setText(resp.getText());
            // Whether the field is required is decided per section, so either every hint gets an
            // asterisk or none does.
            if (section.isRequired())
                editTxtAnswer.setHint(question.getDisplayQuestionText() + "*");
            else
                editTxtAnswer.setHint(question.getDisplayQuestionText());
            holder.addView(contactItem);
        }
        return view;
       
    }
    /**
     * One watcher is created per field and bound to that field's EditText, so its question comes
     * from the field's tag.
     */
    private class CustomTextWatcher implements TextWatcher {
        private EditText mEditText;

        public CustomTextWatcher(EditText e) {
            mEditText = e;
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        public void afterTextChanged(Editable s) {
            Question curQuestion = (Question) mEditText.getTag();
            Answer curAnswer=curQuestion.getAnswers().get(0);
            // For example, typing "a@b" into the field of question 7, whose first answer has id 21
            // and text EMAIL, stores a UserResponse with answer id 21, key EMAIL and value "a@b"
            // under key 7, replacing any earlier entry.
            UserResponse userRes = new UserResponse(curQuestion.getQuestionId(),
                    curAnswer.getId(), curAnswer.getText(),s.toString());
            userAnswers.put(curQuestion.getQuestionId(), userRes);
        }
    }
    


    @Override
    public boolean save(Section section) throws Exception {
        
        Utils.hideKeyBoard(editTxtAnswer, mContext);
        // Default message, used when the section is optional and an email fails; a required
        // section replaces it for each question.
        validationMessage = mContext.getResources().getString(R.string.please_fill_all_field);
        boolean allAnswred = true;

        for (Question question : questions) {

            if (section.isRequired()) {
                validationMessage = mContext.getResources().getString(
                        R.string.generaliz_validation_msg);
                // A question missing from the map was never pre-filled or edited, so its field
                // holds nothing the watcher recorded.
                UserResponse userResponse = userAnswers.get(question.getQuestionId());
                // a missing or empty response counts as not answered
                if (userResponse != null) {
                    Response resp = question.getResponse();
                    // An empty value fails the check and leaves the question's Response as it was.
                    if (Utils.stringIsNullOrEmpty(userResponse.value)){
                        allAnswred = false;

                    } else{
                        // A malformed email makes the result false, but the value is still copied
                        // into the Response below.
                        if(userResponse.key.equals("EMAIL") && !Utils.isValidEmail(userResponse.value)){
                            allAnswred=false;
                            validationMessage = mContext.getResources().getString(R.string.register_validEmail);
                        }
                        // The Response gets one answer id, one key/value pair and the raw text,
                        // all taken from the same UserResponse.
                        List<Long> ansIds = new ArrayList<Long>();
                        ansIds.add(userResponse.answerId);
                        HashMap<String, String> values = new HashMap<String, String>();
                        values.put(userResponse.key, userResponse.value);
                        resp.setAnswerIds(ansIds);
                        resp.setCustomValues(values);
                        resp.setText(userResponse.value);
                    }
                        
                } else{
                    allAnswred=false;
                }   
            }else{
                // In an optional section any recorded value is copied, including an empty one;
                // only an email is checked.
                UserResponse userResponse = userAnswers.get(question.getQuestionId());
                Response resp = question.getResponse();
                if (userResponse != null) {
                    if(userResponse.key.equals("EMAIL") && !Utils.isValidEmail(userResponse.value)){
                        allAnswred=false;
                        validationMessage = mContext.getResources().getString(R.string.register_validEmail);
                    }
                    List<Long> ansIds = new ArrayList<Long>();
                    ansIds.add(userResponse.answerId);
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put(userResponse.key, userResponse.value);
                    resp.setAnswerIds(ansIds);
                    resp.setCustomValues(values);
                    resp.setText(userResponse.value);
                }
                    
            
            }

        }
        // False if any question failed; the message returned by getValidationMessage is whichever
        // value the loop assigned last.
        return allAnswred;
    }



    @Override
    public boolean goingBack() {
        return true;
    }

    @Override
    public boolean requiresScroll() {
        return true;
    }


    @Override
    public String getValidationMessage() {
        return validationMessage;
    }

    /**
     * Snapshot of one field's text together with the answer id and key that save writes into the
     * Response.
     */
    private static class UserResponse {
        private long answerId;
        private String key;
        private String value;

        public UserResponse(long questionId, long answerId, String key, String value) {
            super();
            this.answerId = answerId;
            this.key = key;
            this.value = value;
        }
    }
}
