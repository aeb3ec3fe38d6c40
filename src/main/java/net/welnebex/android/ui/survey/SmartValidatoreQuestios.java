/*
 * Builds a table of numeric input fields, one per answer of the section's first question, and
 * reads them back into that question's response as two parallel lists of answer ids and float
 * values. load inflates the layout once and reuses it, clears the table, and gives each row its
 * answer's id as view id; save finds each row again by that id, so load must run on the same
 * instance before save. Subtype "A" puts a "$" label before each field and "B" a "%" label after
 * it, which decides where save looks for the field. A failed check stores a message that
 * getValidationMessage returns.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.URLImageParser;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class SmartValidatoreQuestios implements ISurveyUI 
{
	private View view;
	private TableLayout mOptionContainer;
	private Context mContext;
	/**
	 * Set only when save returns false, so it keeps its last value after a later successful save;
	 * it starts empty.
	 */
	private String mValidationMsg = "";
	
	public View load(ViewGroup root, Context context, Survey survey,Section section) {
		this.mContext = context;
		// The view is inflated on the first call only; later calls rebuild its table in place.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.survey_reference_validated_data, root, false);
		}

		TextView mQuestionTextView = (TextView)view.findViewById(R.id.star_ratting_surveyQuestion);
		Utils.setQuestionText(mContext, section, mQuestionTextView);
		
		EditText mEditText = (EditText)view.findViewById(R.id.reference_edittext);
		// The layout's single text field is hidden because the per-answer fields below replace it.
		mEditText.setVisibility(View.GONE);
		
		mOptionContainer = (TableLayout) view.findViewById(R.id.smart_validator_tablelay);
		// Rows from an earlier load are dropped so answers are not listed twice.
		mOptionContainer.removeAllViews();
	    mOptionContainer.refreshDrawableState();
	    
	    view.findViewById(R.id.smart_validatore_linlay).setVisibility(View.VISIBLE);
	    
	    // Shared by every answer label; these margins are raw pixels, unlike the dp-sized fields.
	    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = 10;
        layoutParams.rightMargin = 25;
        
        List<Answer> currentAnswers = section.getQuestions().get(0).getAnswers();
        
        // Fields are 150 by 40 dp converted to device pixels, e.g. 300 by 80 px at a density of
        // 2.0.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics());  
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()); 
        
        // Saved ranks are matched to answers through the saved answer ids, as save() skips
        // fields left empty.
        ArrayList<Float> savedRanks = (ArrayList<Float>) section.getQuestions().get(0).getResponse().getRanks();
        
        for (int j = 0; j < currentAnswers.size(); j++) {
            Answer ans = currentAnswers.get(j);	    
            TableRow row = new TableRow(context);
            // The answer id, cast to int, is the key save passes to findViewById.
            row.setId((int) ans .getId());
            TextView ansOption = new TextView(context);
            
    		URLImageParser parser = new URLImageParser(ansOption, mContext, 2);
    	    // Answer text is HTML, and images inside it are loaded through URLImageParser.
    	    SpannableString spantext = new SpannableString(Html.fromHtml(ans.getText(), parser, null));
    	    ansOption.setText(spantext);
			row.addView(ansOption, layoutParams);
		
			if(section.getSubtype().equalsIgnoreCase("A")) {
				TextView dolerSign = new TextView(context);
				dolerSign.setText("$");				
				row.addView(dolerSign, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
            
			TableRow.LayoutParams param = new TableRow.LayoutParams(width,height);
			param.leftMargin = 3;
			param.rightMargin = 3;
			param.topMargin = 5;
			param.bottomMargin = 5;
			
            EditText editText = new EditText(context);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // save finds fields by child position, not by this tag.
            editText.setTag(ans.getText());
         
            // A missing rank, for example when nothing has been saved yet, is swallowed here and
            // the field stays empty.
            try {
            	// indexOf gives -1 for an answer with no saved value, and get(-1) then throws into
            	// the empty catch.
            	int savedIndex = section.getQuestions().get(0).getResponse().getAnswerIds().indexOf(ans.getId());
            	if(!Utils.stringIsNullOrEmpty(savedRanks.get(savedIndex).toString())) {
            		editText.setText(savedRanks.get(savedIndex).toString());
            	}
            } catch(Exception e) {}
            
            editText.setTextSize(13);
            // The field follows the label and, for "A", the "$", so it is child 1 or child 2 of
            // the row.
            row.addView(editText, param);
            
            if(section.getSubtype().equalsIgnoreCase("B")) {
            	TextView percentSign = new TextView(context);
            	percentSign.setText("%");
            	row.addView(percentSign, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            mOptionContainer.addView(row);
        }
	    
		return view;
	}

	public boolean goingBack() {
		return true;
	}

	public boolean requiresScroll() {
		return true;
	}

	/**
	 * Walks the answers in order: a required section fails on the first empty field, an optional
	 * one skips empty fields, and text Float.parseFloat rejects fails with a number message. The
	 * response is written only after every row passes, so a failed save leaves it as it was.
	 * Example: "12", "" and "3.5" in an optional section store the ids of answers one and three
	 * with ranks 12.0 and 3.5.
	 */
	public boolean save(Section section) throws Exception {
		
		List<Answer> currentAnswers = section.getQuestions().get(0).getAnswers();
		List<Long> answerIds = new ArrayList<Long>();
		List<Float> ranks = new ArrayList<Float>();
		TableRow tr;
		EditText edittextView;
		int ROW_ID;
		for (int j = 0; j < currentAnswers.size(); j++) {
			
			ROW_ID = (int) currentAnswers.get(j).getId();
			// Finds the row by the answer id that load gave it.
			tr = (TableRow)view.findViewById(ROW_ID);
			
			// for subtype A the "$" label sits before the input field
			if(section.getSubtype().equalsIgnoreCase("A")) {
				edittextView = (EditText) tr.getChildAt(2);
			} else {
				// Other subtypes, "B" included, have the field right after the label, as "%" comes
				// after it.
				edittextView = (EditText) tr.getChildAt(1);
			}
			
			if(section.isRequired()) {
				if(Utils.stringIsNullOrEmpty(edittextView.getText().toString())) {
					mValidationMsg = mContext.getResources().getString(R.string.please_fill_all_field);
					return false;
				}
			} else if (Utils.stringIsNullOrEmpty(edittextView.getText().toString())) {
				continue; // an empty field of an optional section is not sent
			}
			
			answerIds.add(currentAnswers.get(j).getId());
			try {
				ranks.add(Float.parseFloat(edittextView.getText().toString()));
			} catch (NumberFormatException e) { // such as a lone "."
				mValidationMsg = mContext.getResources().getString(R.string.Input_is_not_a_valid_number);
				return false;
			}
		}

		// The lists are aligned index by index, which load relies on to match each rank to its
		// answer id.
		section.getQuestions().get(0).getResponse().setAnswerIds(answerIds);
		section.getQuestions().get(0).getResponse().setRanks(ranks);
		
		return true;
	}
	
	public String getValidationMessage() {
		return mValidationMsg;
	}
}
