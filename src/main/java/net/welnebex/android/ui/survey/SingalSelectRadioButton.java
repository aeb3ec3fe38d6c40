/*
 * Shows a single-choice question as custom radio buttons (subtype "A") or as a spinner with a
 * "Select" placeholder (subtype "B"). It restores the stored or default answer and opens
 * AlertDialogBuilder dialogs for answers flagged as "other" or dynamic-explode. load resets shared
 * state and builds one of the two views, and save writes the checked radio tag or the spinner's
 * chosen id back into the response, then applies the required rule. The text fields are static so
 * that setDinamicText and setOtherText can fill the most recently loaded view.
 * AlertDialogBuilder.returnValue is a static map keyed by answer id, which load clears and
 * refills.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.widgets.AlertDialogBuilder;

public class SingalSelectRadioButton implements ISurveyUI {
	private View view;
	private Context context;
	private LinearLayout ansLinearLayout;
	ArrayList<Question> questionsArray;
	private RelativeLayout ansRelativLayout;
	/**
	 * Answer id picked in the spinner, where 0 means nothing chosen. load resets it, so a reloaded
	 * section starts unanswered.
	 */
	private long dropDownAnsId = 0;
	/**
	 * These static fields are overwritten on each load, so the static setters act on the views of
	 * whichever instance loaded last.
	 */
	private static EditText mEditText;
	private static TextView dinamicText;
	private static EditText dinamicTextEditText;
	
	/**
	 * Stays empty until a required save fails.
	 */
	private String mValidationMsg = "";
	

	@Override
	public View load(final ViewGroup parent, final Context context, Survey survey, final Section section) {

		this.context = context;
		// The view is inflated once and reused, which is why both answer containers are emptied
		// below before rebuilding.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.singal_select_radiobutton,parent, false);
		}

		TextView question = (TextView) view.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(context, section, question);
		// Clearing drops entries from any earlier section before the restore code below adds ids
		// for this one.
		AlertDialogBuilder.returnValue.clear();
		dinamicText = (TextView)view.findViewById(R.id.dinamic_text);
		dinamicTextEditText= (EditText)view.findViewById(R.id.dinamic_text_edittext);
		dinamicText.setText(section.getDynamicExplodeText());
		ansLinearLayout = (LinearLayout) view.findViewById(R.id.answerLinearLayout);
		ansLinearLayout.removeAllViews();
		ansLinearLayout.refreshDrawableState();
		ansRelativLayout = (RelativeLayout) view.findViewById(R.id.spinner_rel_lay);
		ansRelativLayout.removeAllViews();

		dropDownAnsId = 0;
		Question q = section.getQuestions().get(0);
		List<Answer> answers = q.getAnswers();
		Answer[] answersArray = new Answer[answers.size()];
		answers.toArray(answersArray);
		mEditText=(EditText)view.findViewById(R.id.other_edittext);
		mEditText.setVisibility(View.GONE);
		// Any subtype other than "A" or "B" leaves both containers empty.
		if (section.getSubtype().equals("A")) {
			// show radio buttons.
			setQuestionView(section);
		} else if (section.getSubtype().equals("B")) {
			// show dropDown.
			setDropDownQuestionView(section);
		}
		return view;
	}

	private void setDropDownQuestionView(Section section) {
		ansLinearLayout.setVisibility(View.GONE);
		ansRelativLayout.setVisibility(View.VISIBLE);
		questionsArray = section.getQuestions();

		final List<Answer> currentAnswers = questionsArray.get(0).getAnswers();

		List<String> list = new ArrayList<String>();
		// The placeholder at spinner position 0 shifts each answer by one, so answer index i sits
		// at position i + 1.
		list.add("Select");
		for (int j = 0; j < currentAnswers.size(); j++) {
			list.add(currentAnswers.get(j).getText());
		}
		Spinner spinner = new Spinner(context);
		spinner.setPrompt("Options");
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, list);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setBackgroundColor(Color.TRANSPARENT);
		spinner.setGravity(Gravity.CENTER_VERTICAL);
		spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(
				questionsArray.get(0), currentAnswers));

		// To set default selection
		for (int i = 0; i < currentAnswers.size(); i++) {
			try {
				if (currentAnswers.get(i).getIsDefault()) {
					spinner.setSelection(i + 1);
					// This branch matches the exact display text "Other", whereas the listener
					// checks the otherOption flag.
					if (currentAnswers.get(i).getDisplayText().equals("Other")){
						AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// When the response has no ids, get(0) throws and the empty catch keeps the default
		// selection.
		for (int i = 0; i < currentAnswers.size(); i++) {
			try {
				if (currentAnswers.get(i).getId() == questionsArray.get(0)
						.getResponse().getAnswerIds().get(0)) {
					spinner.setSelection(i + 1);
					if (currentAnswers.get(i).getDisplayText().equals("Other")){
						AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
					}
				}
			} catch (Exception e) {
			}
		}

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.setMargins(10, 10, 10, 10);
		ansRelativLayout.addView(spinner, param);

		ImageView arrowImg = new ImageView(context);
		arrowImg.setBackgroundResource(R.drawable.arrow_right);
		RelativeLayout.LayoutParams paramArrow = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramArrow.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramArrow.addRule(RelativeLayout.CENTER_VERTICAL);
		paramArrow.rightMargin = 10;
		ansRelativLayout.addView(arrowImg, paramArrow);
	}

	public class CustomOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {
		Question que;
		List<Answer> currentAnswers;

		public CustomOnItemSelectedListener(Question q,
				List<Answer> currentAnswers) {
			que = q;
			this.currentAnswers = currentAnswers;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Position 0 is the placeholder and leaves dropDownAnsId as it was, so picking
			// "Select" again does not undo an earlier choice.
			if (pos > 0) {
				dropDownAnsId = currentAnswers.get(pos - 1).getId();
				// otherOption 1 opens the dialog for this answer's id. Any other answer hides and
				// empties the other-text field.
				if (currentAnswers.get(pos-1).getOtherOption() == 1) {
					AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(
							context, "",currentAnswers.get(pos-1).getId());
					alertDialogBuilder.createExampleDialog().show();
				} else {
					mEditText.setVisibility(View.GONE);
					mEditText.setText("");
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	private void setQuestionView(final Section section) {
		ansLinearLayout.setVisibility(View.VISIBLE);
		ansRelativLayout.setVisibility(View.GONE);
		questionsArray = section.getQuestions();
		
		final List<Answer> currentAnswers = questionsArray.get(0).getAnswers();
		
		
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// One row is added per answer, in answer order, so row x in ansLinearLayout matches
		// currentAnswers.get(x). The click handler depends on that match.
		for (int i = 0; i < currentAnswers.size(); i++) {
			View mOptionsView = mInflater.inflate(
					R.layout.singal_select_radio_button_item,
					ansLinearLayout, false);
			LinearLayout.LayoutParams layoutParameter = (LinearLayout.LayoutParams) mOptionsView
					.getLayoutParams();
			mOptionsView.setLayoutParams(layoutParameter);

			final RadioButton rbMatrixOption = (RadioButton) mOptionsView
					.findViewById(R.id.rbMatrixOption);
			final ImageView dividerLine = (ImageView)mOptionsView.findViewById(R.id.divider_line);
			// The last row hides its divider.
			if (i ==currentAnswers.size()-1) {
				dividerLine.setVisibility(View.GONE);
			}
			rbMatrixOption.setText(currentAnswers.get(i).getDisplayText());
			rbMatrixOption.setButtonDrawable(R.drawable.unchecked);
			// The tag holds the id cast to int, and save parses it back to a Long as the stored
			// answer id.
			Integer rbID = (int) currentAnswers.get(i).getId();
			rbMatrixOption.setTag(rbID);
			
			rbMatrixOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The buttons act as one group by hand: every row is unchecked, then the
					// clicked one is checked, with the drawable swapped to match.
					for (int x = 0; x < ansLinearLayout.getChildCount(); x++) {
						LinearLayout llOption = (LinearLayout) ansLinearLayout
								.getChildAt(x);
						RadioButton rb = (RadioButton) llOption
								.findViewById(R.id.rbMatrixOption);
						rb.setChecked(false);
						rb.setButtonDrawable(R.drawable.unchecked);
					}
					((RadioButton) v).setChecked(true);
					((RadioButton) v).setButtonDrawable(R.drawable.checked);
					
				
					// A second pass opens a dialog for the checked row when its answer is
					// dynamic-explode or has otherOption 1. In every other case it hides and
					// empties the matching field, so a field stays shown only while the checked
					// answer calls for it.
					for (int x = 0; x < ansLinearLayout.getChildCount(); x++) {
						LinearLayout llOption = (LinearLayout) ansLinearLayout
								.getChildAt(x);
						RadioButton rb = (RadioButton) llOption
								.findViewById(R.id.rbMatrixOption);
						
								
								if ( rb.isChecked() && currentAnswers.get(x).getDynamicExplode()) {
										AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context,section.getDynamicExplodeText(),currentAnswers.get(x).getId());
										alertDialogBuilder.createExampleDialog().show();
								} else {
										dinamicText.setVisibility(View.GONE);
										dinamicTextEditText.setVisibility(View.GONE);
										dinamicTextEditText.setText("");
								}if ( rb.isChecked() && currentAnswers.get(x).getOtherOption() == 1) {
									AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context,"",currentAnswers.get(x).getId());
									alertDialogBuilder.createExampleDialog().show();
								} else {
								
									mEditText.setVisibility(View.GONE);
									mEditText.setText("");
								}
								
							
						
					}
					
				}
				
			});
			try {
				// A stored first id at or below 0 checks nothing. A missing id list throws into
				// the catch, which falls back to the default answer.
				if (questionsArray.get(0).getResponse().getAnswerIds().get(0) > 0) {
					if (currentAnswers.get(i).getId() == questionsArray.get(0)
							.getResponse().getAnswerIds().get(0)) {

						rbMatrixOption.setChecked(true);
						rbMatrixOption.setButtonDrawable(R.drawable.checked);
						if (currentAnswers.get(i).getDynamicExplode()) {
							// The stored dynamic-explode text is put into returnValue under the
							// answer id before the dialog opens.
							AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getDynamicExplodeText());
							AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context,section.getDynamicExplodeText(),currentAnswers.get(i).getId());
							alertDialogBuilder.createExampleDialog().show();
						}
						if (currentAnswers.get(i).getOtherOption() == 1) {
							AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
							AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context,"",currentAnswers.get(i).getId());
							alertDialogBuilder.createExampleDialog().show();
						}
						
					} else {
						rbMatrixOption.setChecked(false);
						rbMatrixOption.setButtonDrawable(R.drawable.unchecked);
					}
				}
			} catch (Exception e) {
				// On the default fallback, either flag opens a dialog with the section's
				// dynamic-explode text, and the response's plain text is stored under the answer
				// id.
				if (currentAnswers.get(i).getIsDefault()) {
					rbMatrixOption.setChecked(true);
					rbMatrixOption.setButtonDrawable(R.drawable.checked);
					if (currentAnswers.get(i).getOtherOption() == 1 || currentAnswers.get(i).getDynamicExplode()  ) {
						AlertDialogBuilder.returnValue.put(currentAnswers.get(i).getId(), questionsArray.get(0).getResponse().getText());
						AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context,section.getDynamicExplodeText(),currentAnswers.get(i).getId());
						alertDialogBuilder.createExampleDialog().show();
					}
				}
			}
			ansLinearLayout.addView(mOptionsView);
		}
		
	}
	
	/**
	 * Shows the dynamic-explode field filled with val and read-only. It works on the static views,
	 * so it must follow a load.
	 */
	public static void setDinamicText(String val){
		dinamicText.setVisibility(View.VISIBLE);
		dinamicTextEditText.setVisibility(View.VISIBLE);
		dinamicTextEditText.setText(val);
		dinamicTextEditText.setEnabled(false);
		dinamicTextEditText.setFocusable(false);
	}
	/**
	 * A null or empty val leaves the field untouched. Otherwise the field is shown read-only with
	 * val.
	 */
	public static void setOtherText(String val){
		if (!Utils.stringIsNullOrEmpty(val)) {
			mEditText.setVisibility(View.VISIBLE);
			mEditText.setText(val);
			mEditText.setEnabled(false);
			mEditText.setFocusable(false);
		}
	}

	@Override
	public boolean save(Section section) throws Exception {
		boolean isValid = true;
		boolean validate = false;

		Utils.hideSoftKeyboard(mEditText);

		Question question = section.getQuestions().get(0);

		if (section.getSubtype().equals("A")) {
			// Every checked row rewrites the response. Because the click handler unchecks the
			// others, only one row is normally checked.
			for (int i = 0; i < ansLinearLayout.getChildCount(); i++) {
				LinearLayout llOption = (LinearLayout) ansLinearLayout
						.getChildAt(i);
				RadioButton rb = (RadioButton) llOption
						.findViewById(R.id.rbMatrixOption);
				if (rb.isChecked()) {
					validate = true;
					Long answerId = Long.parseLong(rb.getTag().toString());
					question.getResponse().clear();
					List<Long> answerIds = new ArrayList<Long>();
					answerIds.add(answerId);
					question.getResponse().setAnswerIds(answerIds);
					// Dynamic-explode text is stored only when its field is non-empty.
					if (!Utils.stringIsNullOrEmpty(dinamicTextEditText.getText().toString()))
						question.getResponse().setDynamicExplodeText(dinamicTextEditText.getText().toString());
				}
			}
			// Non-empty other text is written after the ids, onto the response just rebuilt. With
			// no row checked, the earlier response stays as it was apart from this text.
			if (!(Utils.stringIsNullOrEmpty(mEditText.getText().toString())))
				question.getResponse().setText(mEditText.getText().toString());
		} else if (section.getSubtype().equals("B")) {
			// For subtype "B" the response is cleared and the ids replaced. With nothing chosen,
			// an empty list is stored.
			question.getResponse().clear();
			List<Long> answerIds = new ArrayList<Long>();
			if (dropDownAnsId > 0) {
				answerIds.add(dropDownAnsId);
				validate = true;
			}
			question.getResponse().setAnswerIds(answerIds);
			if (!(Utils.stringIsNullOrEmpty(mEditText.getText().toString())))
				question.getResponse().setText(mEditText.getText().toString());
		}

		// Only required sections can fail. With no answer chosen, save returns false and
		// getValidationMessage returns the resource message, while optional sections always pass.
		if (section.isRequired()) {
			if (!validate) {
				isValid = false;
				mValidationMsg = context.getResources().getString(R.string.singal_select_required_field);
			}
		} else {
			isValid = true;
		}
		return isValid;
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
