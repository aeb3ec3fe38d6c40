/*
 * Pages through choice tasks for the first question of a section. The question's answers are split
 * evenly over the section's task count, and each page shows one slice in a grid where one concept
 * can be picked. The adapter reports each pick to conceptSelected, which records it against the
 * current page. save writes all picks so far to the Response and advances a page, and goingBack
 * steps back one. Both return false while paging inside the section, so the caller leaves only
 * after the last page is saved or when going back from the first page.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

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

public class DescreteChoiceQuestion implements ISurveyUI {

	private List<Answer> answers;
	private TextView txtCurStep;
	private GridView grdDecreteChoice;
	private Question curQuestion;
	private int curPageIndex = 0;
	private int pageCount = 1;
	private int conceptsPerPage = 1;
	private Context context;
	/**
	 * Page index to the answer id picked on that page; a later pick on the same page replaces the
	 * earlier one.
	 */
	private HashMap<Integer, Long> answerIds = new HashMap<Integer, Long>();
	private DescreteChoiceAdapter adapter;
	private LayoutInflater inflator;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		curQuestion = section.getQuestions().get(0);
		answers = curQuestion.getAnswers();
		inflator = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		View questionUi = inflator.inflate(R.layout.survey_descrete_choice,
				parent, false);
		txtCurStep = (TextView) questionUi.findViewById(R.id.txtCurStep);
		pageCount = section.getNumTasks();
		// Integer division: 12 answers over 4 tasks give 3 per page, so page index 2 shows answers
		// 6 to 8; with 13 answers, index 12 falls on no page.
		conceptsPerPage = answers.size() / pageCount;
		TextView txtQuestion = (TextView) questionUi
				.findViewById(R.id.txtQuestion);
		Utils.setQuestionText(this.context, section, txtQuestion);
		grdDecreteChoice = (GridView) questionUi
				.findViewById(R.id.grdDecreteChoice);
		setAdapter();

		return questionUi;
	}

	public void reLoad() {
		setAdapter();
	}

	public void conceptSelected(long answerId) {
		answerIds.put(curPageIndex, answerId);
	}

	@Override
	public boolean save(Section section) throws Exception {
		boolean isRequited = section.isRequired();
		// When the section is required, only the current page needs a pick; optional sections can
		// move on without one.
		if (!isRequited || answerIds.get(curPageIndex) != null) {
			Response resp = curQuestion.getResponse();
			List<Long> ansIds = new ArrayList<Long>();
			// All picks so far are written each time, in the map's iteration order rather than by
			// page.
			for (Long ansId : answerIds.values()) {
				ansIds.add(ansId);
			}
			resp.setAnswerIds(ansIds);
			// Saving the last page ends the section; earlier pages advance and return false.
			if (curPageIndex == pageCount - 1)
				return true;
			curPageIndex++;
			setAdapter();
		} else {
			// A required page with no pick shows a toast and stays put; getValidationMessage
			// returns empty text.
			Toast.makeText(context, context.getResources().getString(R.string.generaliz_validation_msg),
					Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * A new adapter for each page, so the grid's box cache and radio list cover only the current
	 * page's slice.
	 */
	private void setAdapter() {
		adapter = new DescreteChoiceAdapter(curQuestion,
				curPageIndex * conceptsPerPage, conceptsPerPage, context, this);
		grdDecreteChoice.setAdapter(adapter);
		txtCurStep.setText(String.format(context.getResources().getString(R.string.step_of),
				curPageIndex + 1, pageCount));
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		// Going back inside the section moves one page back and keeps the caller on this section.
		if (curPageIndex > 0) {
			curPageIndex--;
			setAdapter();
			return false;
		}
		return true;
	}

	private static class DescreteChoiceAdapter extends BaseAdapter implements
			View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		private Question curQuestion;
		private List<Answer> answers;
		private int startIndex, length;
		private LayoutInflater inflator;
		/**
		 * Every radio button created for this page; onCheckedChanged unchecks all but the chosen
		 * one, giving a single choice across separate boxes.
		 */
		private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
		/**
		 * Boxes are cached by answer id and convertView is not used, so each concept's box is
		 * built once per adapter and keeps its checked state.
		 */
		private HashMap<Long, ViewGroup> gridItems = new HashMap<Long, ViewGroup>();
		private DescreteChoiceQuestion questionUi;

		private DescreteChoiceAdapter(Question curQuestion, int startIndex,
				int length, Context context, DescreteChoiceQuestion questionUi) {
			super();
			this.inflator = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.curQuestion = curQuestion;
			this.answers = curQuestion.getAnswers();
			this.startIndex = startIndex;
			this.length = length;
			this.questionUi = questionUi;
		}

		@Override
		public int getCount() {
			return length;
		}

		@Override
		public Answer getItem(int position) {
			return answers.get(startIndex + position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Answer answer = getItem(position);
			List<Long> answerIds = curQuestion.getResponse().getAnswerIds();
			List<Answer.DescreteChoiceLevel> levels = answer.getLevels();

			ViewGroup descreteChoiceBox = gridItems.get(answer.getId());
			if (descreteChoiceBox == null) {
				descreteChoiceBox = (ViewGroup) inflator.inflate(
						R.layout.survey_descrete_choice_box, parent, false);
				ViewGroup lebelHolder = (ViewGroup) descreteChoiceBox
						.findViewById(R.id.labelHolder);
				RadioButton rdBtnDescreteChoice = (RadioButton) descreteChoiceBox
						.findViewById(R.id.rdBtnDescreteChoice);
				rdBtnDescreteChoice.setOnCheckedChangeListener(this);
				rdBtnDescreteChoice.setTag(answer);
				radioButtons.add(rdBtnDescreteChoice);
				descreteChoiceBox.setOnClickListener(this);
				for (Answer.DescreteChoiceLevel level : levels) {
					ViewGroup levelItem = (ViewGroup) inflator.inflate(
							R.layout.survey_descrete_choice_label,
							descreteChoiceBox, false);
					TextView txtHeader = (TextView) levelItem
							.findViewById(R.id.txtHeader);
					TextView txtValue = (TextView) levelItem
							.findViewById(R.id.txtValue);
					txtHeader.setText(level.getFeatureText() + ": ");
					txtValue.setText(level.getLevelText());
					lebelHolder.addView(levelItem);
				}
				// Restoring a saved pick fires onCheckedChanged, which highlights the box and
				// records the pick again for the current page.
				if (answerIds != null)
					rdBtnDescreteChoice.setChecked(answerIds.contains(answer
							.getId()));

				gridItems.put(answer.getId(), descreteChoiceBox);
			}

			return descreteChoiceBox;
		}

		@Override
		public void onClick(View descreteChoiceBox) {
			// Tapping anywhere on the box checks its radio button; a button that is already
			// checked is left alone.
			RadioButton rdBtnDescreteChoice = (RadioButton) descreteChoiceBox
					.findViewById(R.id.rdBtnDescreteChoice);
			if (!rdBtnDescreteChoice.isChecked())
				rdBtnDescreteChoice.setChecked(true);
		}

		@Override
		public void onCheckedChanged(CompoundButton rdBtnDescreteChoice,
				boolean isChecked) {
			// Unchecking the others fires this listener again with false, which does nothing, so
			// the loop does not recurse.
			if (isChecked) {
				for (RadioButton rdBtn : radioButtons) {
					// The highlight is set on each radio button's direct parent view.
					View descreteChoiceBox = (View) rdBtn.getParent();
					if (rdBtn != rdBtnDescreteChoice) {
						rdBtn.setChecked(false);
						descreteChoiceBox.setBackgroundResource(0);
					} else {
						rdBtn.setChecked(true);
						descreteChoiceBox
								.setBackgroundResource(R.drawable.rectangular_border_highlight);
						Answer ans = (Answer) rdBtn.getTag();
						questionUi.conceptSelected(ans.getId());
					}
				}
			}
		}
	}

	@Override
	public String getValidationMessage() {
		return "";
	}
}
