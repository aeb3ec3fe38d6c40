/*
 * Shows one text field for a section's first question, limited by the section's subtype, and
 * stores the typed text as that question's response. load restores earlier text and sets the input
 * type and maximum length. save demands non-empty text only when the section is required. The
 * context and field kept by load are used by save, so load must come first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class ReferenceValidatedDataQuestion implements ISurveyUI{
	
	private EditText mEditText;
	private View view;
	private Response response;
	private Context context;
	private String mValidationMsg = "";


	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {

		response = section.getQuestions().get(0).getResponse();
		this.context=context;
		LayoutInflater i = LayoutInflater.from(context);
        // Both branches inflate the same layout, so right-to-left sections look the same.
        if (section.isLangRTL())
            view = i.inflate(R.layout.survey_reference_validated_data, parent, false);
        else
            view = i.inflate(R.layout.survey_reference_validated_data, parent, false);

        TextView mQuestionTextView = (TextView) view.findViewById(R.id.star_ratting_surveyQuestion);
        Utils.setQuestionText(this.context,section,mQuestionTextView);
        mEditText = (EditText) view.findViewById(R.id.reference_edittext);

		// Subtype "1" allows up to 5 digits, "2" up to 7 characters of text, and "3" up to 4. Any
		// other subtype keeps the field's layout settings.
		if (section.getSubtype().equals("1")) {
			mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputFilter[] FilterArray = { new InputFilter.LengthFilter(5) };
			mEditText.setFilters(FilterArray);
		} else if (section.getSubtype().equals("2")) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = { new InputFilter.LengthFilter(7) };
			mEditText.setFilters(FilterArray);
		} else if (section.getSubtype().equals("3")) {
			mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
			InputFilter[] FilterArray = { new InputFilter.LengthFilter(4) };
			mEditText.setFilters(FilterArray);
		}
		
		
		// Only non-empty saved text is restored, so an empty response leaves the field's layout
		// text.
		if (!Utils.stringIsNullOrEmpty(response.getText())) {
			mEditText.setText(response.getText());
		}
			
        return view;

	}

	@Override
	public boolean save(Section section) throws Exception {
		boolean valid = false;
        // An optional section saves even empty text, replacing any earlier value.
        if (section.isRequired() && (Utils.stringIsNullOrEmpty(mEditText.getText().toString()))) {
        	// Only the message is set and valid stays false, so the response keeps its previous
        	// text.
        	mValidationMsg = context.getResources().getString(R.string.generaliz_validation_msg);
        } else {
            section.getQuestions().get(0).getResponse().setText(mEditText.getText().toString());
            valid = true;
        }
        return valid;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public String getValidationMessage() {
		return mValidationMsg;
	}

}
