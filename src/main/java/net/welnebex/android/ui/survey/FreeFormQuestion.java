/*
 * Shows one free-text question for a section, fills the field from the first question's stored
 * response, and writes the typed text back on save. load inflates the layout only once, picking
 * the RTL variant if the section asks for it, and reuses it on later calls. It sets the input type
 * from the section subtype and then asks for focus and the soft keyboard from a timer callback.
 * save stores the text before it checks anything, so the response changes even when the check
 * fails, and getValidationMessage returns whatever message the checks left behind. load must run
 * before save, because save and validate read the context and view that load keeps.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.welnebex.Timer;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class FreeFormQuestion implements ISurveyUI{
	private Context mContext; 
	Section section;
	private View view;
	String validationMsg;
	public View load(ViewGroup container, Context context, final Survey survey,
			final Section section) {
		this.mContext = context;
		this.section = section;
		// The view survives repeated load calls, so going back to this section shows the same
		// widgets, with the text reset from the stored response.
		if( view == null) {
			LayoutInflater i = LayoutInflater.from(context);
			if (section.isLangRTL()) {
				view=i.inflate(R.layout.survey_freeform_rtl, container, false);
			}else {
				view=i.inflate(R.layout.survey_freeform, container, false);
			}	
		}
		TextView instruction = (TextView) view.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(mContext, section, instruction);
		
		final EditText text = (EditText) view.findViewById(R.id.commentEdit);
		// Assumes the section has at least one question; only index 0 is read and written.
		text.setText(section.getQuestions().get(0).getResponse().getText());
		// "E" and "B" both get a single-line email keyboard and "D" gets a signed decimal number
		// pad. Any other subtype, null included, keeps multi-line input at least 100dp tall.
		if("E".equals(section.getSubtype())){
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else if ("D".equals(section.getSubtype())) {
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}else if ("B".equals(section.getSubtype())) {
			text.setMaxLines(1);
			text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}else{
			text.setMinHeight((int)Utils.convertDpToPixel(100, context));	
		}
		
		Timer tmr = new Timer();
		// Focus is requested from the timer callback, not inline; the keyboard is shown only if
		// requestFocus succeeds.
		tmr.start(100, new Timer.TimerElasped() {				
			@Override
			public void elasped(Timer timer, long realElaspedTimeMili) {
				if (text.requestFocus()) {
					Utils.showSoftKeyboard(text);
				}
			}
		});
		text.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText txtView =  (EditText) v;
				Utils.showSoftKeyboard(txtView);
				// Returning false lets the EditText still handle the touch, so the cursor and
				// selection work as usual.
				return false;
			}
		});
		return view;
	}

	@Override
	public boolean save(Section section) {
		EditText text = (EditText) view.findViewById(R.id.commentEdit);
        section.getQuestions().get(0).getResponse().setText(text.getText().toString());
        boolean ret = false;
        // Required sections go through validate. Optional ones get only the email format check for
        // "E", so length and range limits apply only when the section is required.
        if(section.isRequired()) {
            if(validate()){
            	Utils.hideSoftKeyboard(text);
            	ret = true; 
            }
        } else {
        	if ("E".equals(section.getSubtype())) {
        		if(!Utils.stringIsNullOrEmpty(text.getText().toString())){
    				if(Utils.isValidEmail(text.getText().toString())){
    					ret = true;
    				}else{
    					validationMsg = mContext.getResources().getString(R.string.register_validEmail);
    				}
    			}else{
    				ret = true;
    			}
			}else {
	            ret = true;
			}
        }
        return ret;
	}
	
	private boolean validate() {
		// Starts with the generic message; each specific failure below replaces it.
		validationMsg = mContext.getResources().getString(R.string.generaliz_validation_msg);
		boolean isValid = true;
		EditText text = (EditText) view.findViewById(R.id.commentEdit);
		String val = text.getText().toString();
		if(Utils.stringIsNullOrEmpty(val)){
			if(section.isRequired()){
				isValid = false;
			}else{
				isValid=true;
			}
		}else{
			// Every subtype except "E" and "D", including "B", is checked only for length, and
			// only when getNumTasks() > 0. With a limit of 10, an 11-character value fails.
			if(!"E".equals(section.getSubtype()) && !"D".equals(section.getSubtype())){
				if (section.getNumTasks() > 0) {
					if (val.length() <= section.getNumTasks()) {
						isValid = true;
					}else {
						isValid = false;
					}
					if (!isValid) {
						validationMsg = String.format(mContext.getResources().getString(R.string.input_field_charactore_limit), section.getNumTasks());
					}
				}
			}
			else if (!"D".equals(section.getSubtype())) {
				// Reached only for "E": the value must pass the email check and then be no longer
				// than getNumTasks().
				isValid = Utils.isValidEmail(val);
				if(!isValid){
					validationMsg = mContext.getResources().getString(R.string.register_validEmail);
				}else {
					if (val.length() > section.getNumTasks()) {
						isValid = false;
						validationMsg = String.format(mContext.getResources().getString(R.string.input_field_charactore_limit), section.getNumTasks());
					}
				}
			}else if ("D".equals(section.getSubtype())) {
					try {
						// For "D" the text must parse as a double, stay within the length limit,
						// and fall inside [min, max] when min < max. With min 1 and max 10, "12"
						// fails and "5" passes. The range message is set either way; only isValid
						// decides the result.
						double num = Double.parseDouble(val);
						if (val.length() > section.getNumTasks()) {
							isValid = false;
							validationMsg = String.format(mContext.getResources().getString(R.string.input_field_charactore_limit), section.getNumTasks());
						}else {
							if (section.getMinAnswers() < section.getMaxAnswers()) {
								if (num >= section.getMinAnswers() && num <= section.getMaxAnswers() ) {
									isValid = true;
								}else {
									isValid = false;
								}
								validationMsg = String.format(mContext.getResources().getString(R.string.inout_field_range_validation), section.getMinAnswers(), section.getMaxAnswers());
							}
						}
					}catch (NumberFormatException e) {
							// Text that does not parse as a double, such as "abc", fails with the
							// not-a-number message.
							isValid = false;
							validationMsg = mContext.getResources().getString(R.string.Input_is_not_a_valid_number);
					}
			}
	}
		return isValid;
}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return validationMsg;
	}

	public boolean needsScrollingContainer() {
		return true;
	}
}
