/*
 * Builds a contact form with one text field for each question of the section, and on save turns
 * what was typed into responses. The text of each question's first answer picks that field's
 * keyboard. load inflates the rows and attaches a watcher to each field, and the watcher records
 * every change into userAnswers. save then checks those entries and copies them onto each
 * question's Response. load must run before save, since save reads the questions, the context and
 * the last field that load stored.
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

public class ContactInfoQuestion implements ISurveyUI {

	/**
	 * Parallel to inputTypes: the entry at each index names the answer text that selects the input
	 * type at the same index, so both arrays must keep the same order and length.
	 */
	private static String fieldTypes[] = { "FIRST_NAME", "LAST_NAME",
			"ADDRESS", "ADDRESS2", "CITY", "STATE", "ZIP", "PHONE", "EMAIL" };

	/**
	 * Each entry is passed to setInputType as it is: a variation needs its class with it.
	 */
	private static int[] inputTypes = {
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, // "FIRST_NAME"
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, // "LAST_NAME"
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, // "ADDRESS"
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, // "ADDRESS2"
			InputType.TYPE_CLASS_TEXT, // "CITY"
			InputType.TYPE_CLASS_TEXT, // "STATE"
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, // "ZIP"
			InputType.TYPE_CLASS_PHONE, // "PHONE"
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, // "EMAIL"
	};

	/**
	 * Maps answer text to input type and is rebuilt from the two arrays on each load; being
	 * static, it is shared by all instances.
	 */
	private static HashMap<String, Integer> inputTypeMap = new HashMap<String, Integer>();
	/**
	 * Keyed by question id and filled only by the text watcher, so a field that is neither
	 * prefilled nor edited has no entry here.
	 */
	private HashMap<Long, UserResponse> userAnswers = new HashMap<Long, UserResponse>();
	/**
	 * Question id to question text, used to name an empty required field in the validation
	 * message.
	 */
	private HashMap<Long, String> questionFields = new HashMap<Long, String>();
	/**
	 * Reassigned for each row in load, so after load it refers to the last field created; save
	 * uses it only to hide the keyboard.
	 */
	private EditText editTxtAnswer;
	private ArrayList<Question> questions;
	private Context mContext;
	private String validationMessage;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		mContext = context;
		LayoutInflater inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View questionUi = inflator.inflate(R.layout.survey_contact_info, parent,
				false);
		ViewGroup holder = (ViewGroup) questionUi
				.findViewById(R.id.contactInfoHolder);
		TextView txtQuestion = (TextView) questionUi
				.findViewById(R.id.txtQuestion);
		Utils.setQuestionText(mContext, section, txtQuestion);

		for (int i = 0; i < fieldTypes.length; i++) {
			inputTypeMap.put(fieldTypes[i], inputTypes[i]);
		}

		questions = section.getQuestions();
		for (Question question : questions) {
			ViewGroup contactItem = (ViewGroup) inflator.inflate(
					R.layout.survey_contact_info_item, holder, false);

			Response resp = question.getResponse();
			// Only the first answer is read: its text is the field key, such as ZIP or EMAIL, that
			// is looked up in inputTypeMap and stored as the key of the saved value.
			Answer curAnswer = question.getAnswers().get(0);
			questionFields.put(question.getQuestionId(),
					question.getQuestionText());

			editTxtAnswer = (EditText) contactItem.findViewById(R.id.txtAnswer);

			// Answer text that is not in the map leaves the input type from the layout in place.
			if (inputTypeMap.containsKey(curAnswer.getText())) {
				int inputType = inputTypeMap.get(curAnswer.getText());
				// ZIP with address type 0 gets a digits-only keyboard instead of the
				// postal-address text variation.
				if (curAnswer.getText().equals("ZIP")
						&& section.getAddressType() == 0)
					editTxtAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
				else
					editTxtAnswer.setInputType(inputType);
			}

			// The tag must be set before the watcher can fire, because afterTextChanged reads the
			// question back from it, and setText just below fires it right away.
			editTxtAnswer.setTag(question);
			editTxtAnswer.addTextChangedListener(new CustomTextWatcher(
					editTxtAnswer));
			// Prefilled text is set after the watcher is attached, so it enters userAnswers as
			// typed text does; an untouched prefilled field is saved as it shows.
			if (resp.getText() != null)
				editTxtAnswer.setText(resp.getText());

			// Required fields mark their hint with a trailing asterisk.
			if (question.getIsRequired())
				editTxtAnswer.setHint(question.getDisplayQuestionText() + "*");
			else
				editTxtAnswer.setHint(question.getDisplayQuestionText());
			
			holder.addView(contactItem);
		}
		return questionUi;
	}

	@Override
	public boolean save(Section section) throws Exception {
		Utils.hideKeyBoard(editTxtAnswer, mContext);
		validationMessage = mContext.getResources().getString(
				R.string.please_fill_all_field);
		// Stays true only if every required field has an entry and no checked email is invalid; a
		// required entry with empty text returns at once instead.
		boolean allAnswred = true;
		boolean isRequired = true;
		for (Question question : questions) {
			UserResponse userResponse = userAnswers.get(question
					.getQuestionId());
			// A required field with no entry was never prefilled or typed in; it marks the form as
			// failing but the loop goes on, keeping the general message.
			if (question.getIsRequired()) {
				if (userResponse != null) {
					// A field that was typed in and then cleared has an entry with empty text;
					// this fails at once with a message naming that field, and the questions after
					// it are neither checked nor written.
					if (Utils.stringIsNullOrEmpty(userResponse.value)) {
						validationMessage = String.format(
								mContext.getResources().getString(
										R.string.custome_required_field_msg),
								questionFields.get(question.getQuestionId()));
						return false;
					} else if (userResponse.key.equals("EMAIL")
							&& !Utils.isValidEmail(userResponse.value)) {
						allAnswred = false;
						validationMessage = mContext.getResources().getString(
								R.string.register_validEmail);
					}
				} else
					allAnswred = false;
			} else {
				try {
					if (userResponse.key.equals("EMAIL")
							&& !Utils.isValidEmail(userResponse.value)) {
						allAnswred = false;
						validationMessage = mContext.getResources().getString(
								R.string.register_validEmail);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Any field with an entry is written to its Response even when validation fails: a
			// one-element answer id list, a map from field key to text, and the text itself.
			if (userResponse != null) {
				List<Long> ansIds = new ArrayList<Long>();
				ansIds.add(userResponse.answerId);
				HashMap<String, String> values = new HashMap<String, String>();
				values.put(userResponse.key, userResponse.value);
				Response resp = question.getResponse();
				resp.setAnswerIds(ansIds);
				resp.setCustomValues(values);
				resp.setText(userResponse.value);
			}
		}

		return allAnswred || !isRequired;
	}

	/**
	 * One watcher per field; every change replaces that question's entry with the full current
	 * text, so userAnswers holds the latest value of each touched field.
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
			// The answer id and key come from the first answer, the same one load used to pick the
			// input type.
			Answer curAnswer = curQuestion.getAnswers().get(0);
			UserResponse userRes = new UserResponse(curQuestion.getQuestionId(),
					curAnswer.getId(), curAnswer.getText(), s.toString());
			userAnswers.put(curQuestion.getQuestionId(), userRes);
		}
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	/**
	 * Snapshot of one field: the first answer's id, that answer's text as the key, and the typed
	 * value.
	 */
	private static class UserResponse {
		private long answerId;
		private String key;
		private String value;

		public UserResponse(long questionId, long answerId, String key,
				String value) {
			super();
			this.answerId = answerId;
			this.key = key;
			this.value = value;
		}
	}

	@Override
	public String getValidationMessage() {
		return validationMessage;
	}
}
