/*
 * Renders one section's questions as a matrix in a table and later copies the widget state back
 * into each question's response. load inflates the layout once, clears the table, optionally
 * shuffles the questions, then calls setQuestionView, which picks one of four layouts by the
 * section's subtype letter and records a numeric code in queSubType. save switches on that code to
 * read radio buttons, check boxes, text fields or recorded dropdown picks, finding each question's
 * widgets by the question id that setQuestionView gave them as a view id. Dropdown picks reach
 * save through resultMap, which the spinner listener fills, and a failed required check leaves its
 * message for getValidationMessage.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.welnebex.android.URLImageParser;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class MatrixTypeQuestions implements ISurveyUI {

	private Context context;
	/**
	 * Inflated on the first load and reused by later loads of the same instance; save searches it
	 * for the per-question view ids.
	 */
	private View view;
	private TableLayout mTableLayout; 
	/**
	 * Subtype code set by setQuestionView: 10 radio, 11 check box, 12 spreadsheet, 13 dropdown;
	 * while it is still 0, save falls to its default branch and saves nothing.
	 */
	private int queSubType;
	/**
	 * Question id to chosen answer id for dropdown rows, written by CustomOnItemSelectedListener
	 * and read by save under code 13.
	 */
	Map<Long, Long> resultMap = new HashMap<Long, Long>();
	/**
	 * Questions in display order, shuffled if the section is random; both setQuestionView and save
	 * walk this array, so their indexes match.
	 */
	Question[] questionsArray;
	/**
	 * Holds the last required-field message from save; it is not cleared on success.
	 */
	private String mValidationMsg = "";

	@Override
	public View load(ViewGroup container, Context context, Survey survey, Section section) {
		this.context = context;
		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.survey_matrix_types, container, false);
		}

		TextView question = (TextView) view.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(context, section, question);

		mTableLayout = (TableLayout)view.findViewById(R.id.containerTableView);
		// Clearing first keeps rows from an earlier load of the reused view from piling up under
		// the new ones.
		mTableLayout.removeAllViews();
		mTableLayout.refreshDrawableState();

		ArrayList<Question> questions = section.getQuestions();
		// The shuffle reorders the section's own list in place, and a nanoTime seed gives a
		// different order on each load.
		if (section.isRandomSec()) {
			long seed = System.nanoTime();
			Collections.shuffle(questions, new Random(seed));
		}
		questionsArray = new Question[questions.size()];
		questions.toArray(questionsArray);

		// Must come after questionsArray is filled, because every layout branch reads from it.
		setQuestionView(section);

		return view;
	}

	/**
	 * Builds the table rows for the section's matrix subtype.
	 *
	 * @param section the section holding the matrix questions
	 */
	private void setQuestionView(Section section) {
		// The subtype letter is matched case-insensitively; a letter other than A to D builds no
		// rows and leaves queSubType unchanged.
		if(section.getSubtype().equalsIgnoreCase("A")){
			queSubType=10; // Single(Radio) selection

			TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Converts 12 dp to pixels for the current screen, e.g. 24 px at density 2.0, used for
			// both title and option margins.
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
			layoutparams.leftMargin=margin;
			layoutparams.rightMargin=margin;

			TableRow mTitleRow=new TableRow(context);
			TextView tempView=new TextView(context);
			// An invisible first cell reserves width for the question column, so the answer
			// headings line up above the option columns.
			tempView.setVisibility(View.INVISIBLE);
			mTitleRow.addView(tempView);
			int maxxTextcount=0;

			// Column headings come only from the first question's answers, so every question is
			// expected to list its answers in the same order.
			for (int i = 0; i < questionsArray[0].getAnswers().size(); i++) {
				TextView ansTextview=new TextView(context);
				URLImageParser p = new URLImageParser(ansTextview, context, 2);
				Spanned htmlSpan = Html.fromHtml(questionsArray[0].getAnswers().get(i).getText(), p, null);
				SpannableString spantext = new SpannableString(htmlSpan);

				ansTextview.setText(spantext);
				mTitleRow.addView(ansTextview,layoutparams);
			}

			mTableLayout.addView(mTitleRow);

			// The longest question text sizes the invisible placeholder column
			for (int i = 0; i < questionsArray.length; i++) {
				Question q=questionsArray[i];
				// Picks the longest question text by character count of the raw string, markup
				// included; with lengths 10, 25 and 18 the placeholder takes the 25-character
				// text.
				if (maxxTextcount<q.getQuestionText().length()) {
					maxxTextcount=q.getQuestionText().length();
					tempView.setText(q.getQuestionText());
				}
			}

			for (int i = 0; i < questionsArray.length; i++) {
				final Question  q=questionsArray[i];
				LayoutInflater mInflater = (LayoutInflater)
						context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = mInflater.inflate(R.layout.standard_matrix, null);
				TextView tempTextView=(TextView) v.findViewById(R.id.temp_ansOption);
				// Each row repeats the placeholder text invisibly, matching the width reserved in
				// the title row.
				tempTextView.setText(tempView.getText().toString());
				tempTextView.setVisibility(View.INVISIBLE);

				TextView mQuestionTextview=(TextView) v.findViewById(R.id.tvQuestion);
				URLImageParser p2 = new URLImageParser(mQuestionTextview, context,  2);
				Spanned htmlSpan2 = Html.fromHtml(q.getQuestionText(), p2, null);
				SpannableString spantext2 = new SpannableString(htmlSpan2);
				mQuestionTextview.setText(spantext2);
				final LinearLayout mOptionsll=(LinearLayout) v.findViewById(R.id.llMatrixOptions);
				mOptionsll.setTag(q);
				// The question id, cast to int, becomes the options layout's view id, which is how
				// save finds this row again.
				mOptionsll.setId((int) q.getQuestionId());

				List<Answer> currentAnswers=(q.getAnswers());
				for (int j = 0; j < currentAnswers.size(); j++) {
					View v2 = mInflater.inflate(R.layout.standard_matrix_radio_option, mOptionsll, false);
					LinearLayout.LayoutParams layoutParameter = (LinearLayout.LayoutParams) v2.getLayoutParams();
					layoutParameter.leftMargin = margin;
					layoutParameter.rightMargin = margin;
					v2.setLayoutParams(layoutParameter);

					RadioButton rbMatrixOption=(RadioButton) v2.findViewById(R.id.rbMatrixOption);
					TextView mOptionTextview=(TextView) v2.findViewById(R.id.tvMatrixOption);
					URLImageParser p3 = new URLImageParser(mOptionTextview, context,  2);
					Spanned htmlSpan3 = Html.fromHtml(currentAnswers.get(j).getText(), p3, null);
					SpannableString spantext3 = new SpannableString(htmlSpan3);
					mOptionTextview.setText(spantext3);
					mOptionTextview.setVisibility(View.INVISIBLE);
					// The answer id is kept in the tag as an Integer; save parses it back to a
					// long from its string form.
					Integer rbID = (int) (currentAnswers.get(j).getId());
					rbMatrixOption.setTag(rbID);
					rbMatrixOption.setButtonDrawable(R.drawable.unchecked);
					// The buttons are not in a RadioGroup, so this listener gives single choice by
					// clearing every button in the same row, then checking the clicked one and
					// swapping the drawables by hand.
					rbMatrixOption.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							for (int x = 0; x < mOptionsll.getChildCount(); x++) {
								RelativeLayout rl = (RelativeLayout) mOptionsll.getChildAt(x);
								RadioButton rb = (RadioButton) rl.findViewById(R.id.rbMatrixOption);
								rb.setChecked(false);
								rb.setButtonDrawable(R.drawable.unchecked);
							}
							((RadioButton)v).setChecked(true);
							((RadioButton)v).setButtonDrawable(R.drawable.checked);							
						}
					});

					// Setting Default selection
					if(currentAnswers.get(j).getIsDefault()) {
						// A default answer is preselected only when no answer ids were saved for
						// the question, so a returning user's choice wins.
						if(q.getResponse().getAnswerIds()==null) {
							rbMatrixOption.setChecked(true);
							rbMatrixOption.setButtonDrawable(R.drawable.checked);
						}
					}

					// If user came back from next question
					try {
						// A null saved list throws here and an empty one throws on get(0); both
						// are swallowed, leaving the button as set above. Only the first saved id
						// is compared.
						List<Long> answerID=q.getResponse().getAnswerIds();
						if(currentAnswers.get(j).getId()==answerID.get(0)){
							rbMatrixOption.setChecked(true);
							rbMatrixOption.setButtonDrawable(R.drawable.checked);
						}
					} catch (Exception e) {
					}
					mQuestionTextview.setTag(rbMatrixOption);
					mOptionsll.addView(v2);
				}
				mTableLayout.addView(v);
			}

		}else if(section.getSubtype().equalsIgnoreCase("B")){
			// Title row and placeholder are built as in subtype A, but with fixed pixel margins
			// instead of dp.
			queSubType=11; // Multiple selection

			TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutparams.leftMargin=10;
			layoutparams.rightMargin=25;

			TableRow mTitleRow=new TableRow(context);
			TextView tempView=new TextView(context);
			tempView.setVisibility(View.INVISIBLE);
			mTitleRow.addView(tempView,layoutparams);

			for (int i = 0; i < questionsArray[0].getAnswers().size(); i++) {
				TextView ansTextview=new TextView(context);
				URLImageParser p = new URLImageParser(ansTextview, context, 2);
				Spanned htmlSpan = Html.fromHtml(questionsArray[0].getAnswers().get(i).getText(), p, null);
				SpannableString spantext = new SpannableString(htmlSpan);
				ansTextview.setText(spantext);
				mTitleRow.addView(ansTextview,layoutparams);
			}

			mTableLayout.addView(mTitleRow);
			// Setting this after the title row is built adds top spacing for the question text
			// cells added below.
			layoutparams.topMargin=13;
			for (int i = 0; i < questionsArray.length; i++) {
				Question q=questionsArray[i];
				TableRow row=new TableRow(context);
				// Row id is the question id as int, so save can look the row up with findViewById.
				row.setId((int)q.getQuestionId());

				TextView queText=new TextView(context);
				URLImageParser p = new URLImageParser(queText, context, 2);
				Spanned htmlSpan = Html.fromHtml(q.getQuestionText(), p, null);
				SpannableString spantext = new SpannableString(htmlSpan);
				queText.setText(spantext);
				row.addView(queText,layoutparams);
				Answer[] currentAnswers=new  Answer[q.getAnswers().size()];
				q.getAnswers().toArray(currentAnswers);

				for (int j = 0; j < currentAnswers.length; j++) {
					TableRow.LayoutParams rowParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					rowParams.gravity=Gravity.CENTER;
					CheckBox cb=new CheckBox(context);
					// Each check box's view id is the answer id, which save reads back as the
					// chosen id.
					cb.setId((int) currentAnswers[j].getId());
					cb.setButtonDrawable(R.drawable.checkbox);

					// Defaults are checked only when the question has no saved answer ids, so a
					// returning user's choice is not overridden.
					if(currentAnswers[j].getIsDefault() && q.getResponse().getAnswerIds()==null) {
						cb.setChecked(true);
					}
					// If user came back to this screen 
					try {
						// Checks every box whose answer id appears in the saved list; when that
						// list is null the exception is swallowed and only defaults apply.
						for (int k = 0; k < q.getResponse().getAnswerIds().size(); k++) {
							if(currentAnswers[j].getId()==q.getResponse().getAnswerIds().get(k)) {
								cb.setChecked(true);
							}
						}
					} catch (Exception e) {
					}
					row.addView(cb,rowParams);
				}
				mTableLayout.addView(row);
			}

		}else if(section.getSubtype().equalsIgnoreCase("C")){
			queSubType=12; // Spreadsheet

			TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutparams.leftMargin=10;
			layoutparams.rightMargin=25;

			TableRow mTitleRow=new TableRow(context);
			TextView tempView=new TextView(context);
			tempView.setVisibility(View.INVISIBLE);
			mTitleRow.addView(tempView,layoutparams);

			for (int i = 0; i < questionsArray[0].getAnswers().size(); i++) {
				TextView ansTextview=new TextView(context);
				URLImageParser p = new URLImageParser(ansTextview, context, 2);
				Spanned htmlSpan = Html.fromHtml(questionsArray[0].getAnswers().get(i).getText(), p, null);
				SpannableString spantext = new SpannableString(htmlSpan);
				ansTextview.setText(spantext);
				mTitleRow.addView(ansTextview,layoutparams);
			}

			mTableLayout.addView(mTitleRow);
			for (int i = 0; i < questionsArray.length; i++) {
				Question q=questionsArray[i];
				TableRow row=new TableRow(context);
				row.setId((int)q.getQuestionId());

				TextView queText=new TextView(context);
				URLImageParser p = new URLImageParser(queText, context, 2);
				Spanned htmlSpan = Html.fromHtml(q.getQuestionText(), p, null);
				SpannableString spantext = new SpannableString(htmlSpan);
				queText.setText(spantext);
				row.addView(queText,layoutparams);
				Answer[] currentAnswers=new  Answer[q.getAnswers().size()];
				q.getAnswers().toArray(currentAnswers);

				for (int j = 0; j < currentAnswers.length; j++) {
					// Each answer cell is a fixed 50 by 45 pixel field; these sizes are raw
					// pixels, not dp.
					TableRow.LayoutParams param = new TableRow.LayoutParams(50, 45);
					param.leftMargin = 3;
					param.rightMargin = 3;
					param.topMargin = 5;
					param.bottomMargin = 5;

					EditText editText=new EditText(context);
					// The field's id carries the answer id so save can pair typed text with its
					// answer.
					editText.setId((int)currentAnswers[j].getId());
					// setTextSize without a unit is in scaled pixels.
					editText.setTextSize(12);
					row.addView(editText,param);
				}
				mTableLayout.addView(row);
			}
		}else if(section.getSubtype().equalsIgnoreCase("D")){
			queSubType=13; // Single selection(Dropdown)

			TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutparams.leftMargin=10;
			layoutparams.rightMargin=25;

			// No title row here: each row is question text followed by one spinner.
			for (int i = 0; i < questionsArray.length; i++) {
				Question q=questionsArray[i];
				TableRow row=new TableRow(context);
				row.setId((int)q.getQuestionId());

				TextView queText=new TextView(context);
				URLImageParser p = new URLImageParser(queText, context, 2);
				Spanned htmlSpan = Html.fromHtml(q.getQuestionText(), p, null);
				SpannableString spantext = new SpannableString(htmlSpan);
				queText.setText(spantext);
				row.addView(queText,layoutparams);

				Answer[] currentAnswers=new  Answer[q.getAnswers().size()];
				q.getAnswers().toArray(currentAnswers);
				List<String> list= new ArrayList<String>();
				// Position 0 is a placeholder, so spinner position n maps to currentAnswers[n-1];
				// with answers a and b, picking position 2 selects b.
				list.add("Select");
				for (int j = 0; j < currentAnswers.length; j++) {
					// Dropdown entries use the answer's raw text, not the HTML rendering used by
					// the other subtypes.
					list.add(currentAnswers[j].getText());
				}
				Spinner spinner=new Spinner(context);
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,list);
				spinner.setAdapter(dataAdapter);
				// Selection is recorded in resultMap immediately rather than read from the spinner
				// at save time.
				spinner.setOnItemSelectedListener(new CustomOnItemSelectedListener(q, currentAnswers));
				row.addView(spinner);
				mTableLayout.addView(row);
			}
		}
	}

	@Override
	public boolean save(Section section) throws Exception{
		// Tracks whether the current question has any answer; it is reset after each question so
		// the required check is per question.
		boolean checked=false;
		switch (queSubType) {
		case 10:
			// MATRIX SURVEY (Single selection / Radio type)
			Question curQuestion;
			for (int i = 0; i < questionsArray.length; i++) {
				curQuestion=questionsArray[i];
				int ROW_ID=(int) curQuestion.getQuestionId();
				// Finds the options layout through the question id set as its view id in
				// setQuestionView.
				LinearLayout ll=(LinearLayout)view.findViewById(ROW_ID);
				List<Long> answerIds = new ArrayList<Long>();
				// Each child is the inflated option row, and the radio button is found inside it
				// by its layout id.
				for (int j = 0; j < ll.getChildCount(); j++) {
					RelativeLayout rl = (RelativeLayout) ll.getChildAt(j);
					RadioButton rb = (RadioButton)rl.findViewById(R.id.rbMatrixOption);
					if (rb.isChecked()){
						checked=true;
						answerIds.add(Long.parseLong(rb.getTag().toString()));
					}
					// Runs once per option with the same list, so the response ends up holding
					// that list; a question with no options keeps its old answer ids.
					questionsArray[i].getResponse().setAnswerIds(answerIds);
				}
				if(section.isRequired()) {
					if(!checked){
						mValidationMsg = context.getResources().getString(R.string.singal_select_required_field);
						return false;
					}
				}
				if(checked) {
					checked=false;
				}
			}

			break;
		case 11:
			// Multiple CHoice Survey submission
			for (int i = 0; i < questionsArray.length; i++) {
				curQuestion=questionsArray[i];
				int ROW_ID=(int) curQuestion.getQuestionId();
				TableRow tr=(TableRow)view.findViewById(ROW_ID);

				List<Long> answerIds = new ArrayList<Long>();
				// Starts at 1 because child 0 of each row is the question text, and the rest are
				// the check boxes in answer order.
				for (int j = 1; j < tr.getChildCount(); j++) {
					CheckBox cb=(CheckBox) tr.getChildAt(j);
					if(cb.isChecked()){
						checked=true;
						// The check box view id is the answer id set in setQuestionView.
						answerIds.add(Long.valueOf(cb.getId()));
					}
					questionsArray[i].getResponse().setAnswerIds(answerIds);
				}
				if(section.isRequired()) {
					if(!checked){
						mValidationMsg = context.getResources().getString(R.string.singal_select_required_field);
						return false;
					}
				}
				if(checked) {
					checked=false;
				}
			}

			break;
		case 12:
			// Spreadsheet MATRIX SURVEY
			for (int i = 0; i < questionsArray.length; i++) {
				curQuestion= questionsArray[i];
				int ROW_ID=(int) curQuestion.getQuestionId();
				TableRow tr=(TableRow)view.findViewById(ROW_ID);
				List<Long> answerIds = new ArrayList<Long>();
				List<String> answerTexts = new ArrayList<String>();


				// Child 0 is the question label, so the text fields start at index 1.
				for (int j = 1; j < tr.getChildCount(); j++) {
					EditText editText=(EditText)tr.getChildAt(j);
					if(editText.getText().toString().length()>0){
						checked=true;
						Utils.printLog("Morrow","Responce: "+i+":"+j+"  "+editText.getText().toString(),'d');
						// Ids and texts are collected in step, so index k of each list describes
						// the same filled cell.
						answerIds.add(Long.valueOf(editText.getId()));
						answerTexts.add(editText.getText().toString());

						// Set only when a cell is non-empty, so a blank row leaves the earlier
						// response alone; the single text ends as the last filled cell's text.
						questionsArray[i].getResponse().setAnswerTextList(answerTexts);
						questionsArray[i].getResponse().setAnswerIds(answerIds);
						questionsArray[i].getResponse().setText(editText.getText().toString());
					}
				}
				// Uses a spreadsheet-specific message, unlike the selection subtypes.
				if(section.isRequired()) {
					if(!checked){
						mValidationMsg = context.getResources().getString(R.string.matrix_spreadsheet_required_field);
						return false;
					}
				}
				if(checked) {
					checked=false;
				}
			}
			break;
		case 13:
			// Dropdown submission
			for (int i = 0; i < questionsArray.length; i++) {
				List<Long> answerIds = new ArrayList<Long>();
				curQuestion= questionsArray[i];
				Utils.printLog("Morrow","Final answer:"+String.valueOf(resultMap.get(curQuestion.getQuestionId())),'d');
				// A question with no recorded pick fails a required section and sets the message
				// for getValidationMessage.
				if (resultMap.get(curQuestion.getQuestionId()) == null && section.isRequired()) {
					mValidationMsg = context.getResources().getString(R.string.singal_select_required_field);
					return false;
				}
				if (resultMap.get(curQuestion.getQuestionId()) == null)
					continue; // a row left at "Select" is not sent
				// Saves one answer id per question, the last pick recorded for it.
				answerIds.add(resultMap.get(curQuestion.getQuestionId()));
				questionsArray[i].getResponse().setAnswerIds(answerIds);
			}
			break;
		// Reached when no known subtype was built; nothing is saved and save still returns true.
		default:
			break;
		}
		return true;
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
		return mValidationMsg;
	}

	/**
	 * Records the answer chosen in a dropdown row; position 0 is the
	 * "Select" placeholder and is ignored.
	 */ 
	public class CustomOnItemSelectedListener implements OnItemSelectedListener {
		Question que;
		Answer[] currentAnswers;
		/**
		 * Keeps the question and its answers in spinner order, minus the placeholder, so positions
		 * can be mapped back to answer ids.
		 */
		public CustomOnItemSelectedListener(Question q,Answer[] currA){
			que=q;
			currentAnswers=currA;
		}
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// Position 0, including the spinner's initial selection of the placeholder, records
			// nothing.
			if (pos > 0){
				Utils.printLog("Morrow",que.getQuestionId()+"    "+currentAnswers[pos-1].getId()+"  :Current answer id: "+currentAnswers[pos-1].getText(),'d');
				// Overwrites any earlier pick for the same question, so only the latest choice
				// reaches save.
				resultMap.put(que.getQuestionId(),currentAnswers[pos-1].getId());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

}
