/*
 * Shows a single-choice question as a wheel. Item 0 is a "please select one" prompt, items 1..n
 * are the first question's answers, and a free-text field appears when an answer whose text is
 * "Other" is touched. load builds or reuses the view, sets up the adapter and restores the stored
 * choice, and save reads the wheel back through the same adapter into the question's response. The
 * view, context and text field are kept between calls, so save and getValidationMessage need load
 * to have run first.
 */
package net.welnebex.android.ui.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class SelectOneQuestion implements ISurveyUI {

	/**
	 * Inflated once per instance and reused by later load calls, so the section passed on the
	 * first call fixes the RTL or LTR layout.
	 */
	private View view;
	private Context context;
	private EditText mEditText;
	String result;

	@Override
	@SuppressLint("NewApi")
    public View load(ViewGroup parent, Context context, Survey survey, final Section section) {
		
		this.context = context;
		
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			
			if (section.isLangRTL())
				view = inflater.inflate(R.layout.survey_selectone_rtl, parent, false);
			else
				view = inflater.inflate(R.layout.survey_selectone, parent, false);
		}		
		TextView question = (TextView) view.findViewById(R.id.surveyQuestion);
		final WheelView wheel = (WheelView) view.findViewById(R.id.wheelView);
		Utils.setQuestionText(context, section, question);
		SectionAnswersAdapter adapter = new SectionAnswersAdapter(context, section);
		wheel.setViewAdapter(adapter);
		mEditText=(EditText)view.findViewById(R.id.other_edittext);
		Question q = section.getQuestions().get(0);
		// The free text starts from this section's own response.
		mEditText.setText(q.getResponse().getText());
		// The field is hidden when the stored text is null or empty and shown otherwise, before
		// any touch on the wheel.
		mEditText.setVisibility(Utils.stringIsNullOrEmpty(q.getResponse().getText()) ? View.GONE : View.VISIBLE);
		// Wheel items sit one above answer indices, so a first default answer at index 2 puts the
		// wheel on item 3. The later call to loadCurrentResponse replaces this position.
		int size = q.getAnswers().size();
		for (int i = 0; i < size; i++) {
			Answer answer = q.getAnswers().get(i);
			if (answer.getIsDefault()){
				wheel.setCurrentItem(i+1);
				break;
			}
		}
		
		wheel.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Wheel item k above 0 maps to answer k - 1. Item 0 is the prompt and leaves the
				// field's visibility unchanged. The match ignores case, so "OTHER" also reveals
				// the field.
				int currentId=((WheelView)v).getCurrentItem();
				Question q = section.getQuestions().get(0);
				if (currentId > 0) {
					
					if (q.getAnswers().get(currentId - 1).getText().equalsIgnoreCase("Other")) {
				
						mEditText.setVisibility(View.VISIBLE);
					} else {
						mEditText.setVisibility(View.GONE);
					}
				} 
				// Returning false leaves the event unconsumed, so the wheel still scrolls.
				return false;
			}
		});
		int selection = adapter.loadCurrentResponse();
		wheel.setCurrentItem(selection);
		return view;
	}
	
	@Override
	public boolean save(Section section) {
		WheelView wheel = (WheelView) view.findViewById(R.id.wheelView);

		Utils.hideSoftKeyboard(wheel);

		Question question = section.getQuestions().get(0);

		// get chosen answer
		SectionAnswersAdapter adapter = (SectionAnswersAdapter) wheel
				.getViewAdapter();
		// getAnswer returns null for the prompt item 0, which marks the question as unanswered.
		Answer answer = adapter.getAnswer(wheel.getCurrentItem());

		if (answer != null) {
			// The response is cleared before a one-element id list is stored, so the single chosen
			// id replaces any earlier ones.
			question.getResponse().clear();
			List<Long> answerIds = new ArrayList<Long>();
			answerIds.add(answer.getId());
			question.getResponse().setAnswerIds(answerIds);
		} else {
			// did not answer the question.
			// if it's required return false, otherwise, clear the response
			if (section.isRequired()) {
				// A required section with nothing chosen fails here before any text is written,
				// and getValidationMessage supplies the error.
				return false;
			} else {
				question.getResponse().clear();
			}
		}
		
		// Only non-empty text is written, and only after the ids, so the clear calls above cannot
		// drop it.
		if (!(Utils.stringIsNullOrEmpty(mEditText.getText().toString())))
			question.getResponse().setText(mEditText.getText().toString());
		
		return true;

	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	private static int getWheelItemLayout(Section section) {
		return section.isAnswerLangRTL() ? R.layout.wheel_text_item_rtl : R.layout.wheel_text_item;
	}

	/**
	 * Presents the prompt plus the first question's answers. The mapping "wheel item = answer
	 * index + 1" is shared by getItemText, loadCurrentResponse and getAnswer.
	 */
	private class SectionAnswersAdapter extends AbstractWheelTextAdapter {

		private Section section;

		protected SectionAnswersAdapter(Context context, Section section) {
			// The item layout follows the answers' own RTL flag, which may differ from the
			// question flag that picked the page layout.
			super(context, getWheelItemLayout(section), NO_RESOURCE);
			this.section = section;
			setItemTextResource(R.id.wheelText);
		}

		@Override
		public int getItemsCount() {
			Question q = section.getQuestions().get(0);
			// One extra item holds the prompt, so three answers give four wheel items.
			return q.getAnswers().size() + 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			String string;
			if (index == 0) {
				string = context.getString(R.string.please_select_one);
			} else {
				Question q = section.getQuestions().get(0);
				Answer answer = q.getAnswers().get(index - 1);
				string = answer.getDisplayText();
			}
			return string;
		}

		private int loadCurrentResponse() {
			
			int selection = -1;
			Question q = section.getQuestions().get(0);
			Response response = q.getResponse();
			
			if (response.getAnswerIds() != null) {
				// Only the first stored id is matched. If no answer has that id, selection stays
				// -1.
				long id = response.getAnswerIds().get(0);
				for (int i = 0; i < q.getAnswers().size(); i++) {
					Answer a = q.getAnswers().get(i);
					if (id == a.getId()) {
						selection = i;
						break;
					}
				}
			} else {
				int size = q.getAnswers().size();
				for (int i = 0; i < size; i++) {
					Answer a = q.getAnswers().get(i);
					if (a.getIsDefault()) {
						selection = i;
						break;
					}
				}
			}

			// Turns an answer index into a wheel item: a match at index 2 gives 3, and no match
			// (-1) gives 0, the prompt.
			return ++selection;
		}

		private Answer getAnswer(int wheelSelection) {
			List<Answer> answers = section.getQuestions().get(0).getAnswers();
			Answer answer = null;
			// Accepts 1..answers.size(). With 3 answers, item 3 maps to answers.get(2), while 0 or
			// anything larger gives null.
			if (wheelSelection > 0 && wheelSelection <= answers.size()) {
				answer = answers.get(wheelSelection - 1);
			}
			return answer;
		}
	}

	public boolean needsScrollingContainer() {
		return true;
	}

	@Override
	public String getValidationMessage() {
		return context.getString(R.string.error_section_not_answered);
	}

}
