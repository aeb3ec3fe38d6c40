/*
 * Shows each question of a section as a table row with a five-star rating bar, and saves each
 * bar's rating into that question's own response. load inflates a new view on every call, and
 * setView adds one row per question in list order. save walks the table rows by the same index it
 * uses for the questions, so rows and questions must stay in step. A rating is stored as a rank
 * and as the id of the answer at index rating * 2 - 1.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.URLImageParser;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class StarRattingQuestion implements ISurveyUI {
	private Context context;
	private View view;
	/**
	 * Holds the response of the row being built in setView's loop.
	 */
	private Response response;
	
	private String mValidationMsg = "";
	

    public View load(ViewGroup parent, Context context, Survey survey, Section section) {

    	this.context = context;
    	LayoutInflater inflater = LayoutInflater.from(context);
    	
		if(section.isLangRTL()) {
			view = inflater.inflate(R.layout.survey_star_ratting, parent, false);
		} else {
			view = inflater.inflate(R.layout.survey_star_ratting, parent, false);
		}

		TextView mQuestionTextView = (TextView)view.findViewById(R.id.star_ratting_surveyQuestion);
		Utils.setQuestionText(this.context, section, mQuestionTextView);
			
		setView(section);
        return view;
    }

    @SuppressWarnings("deprecation")
	private void setView(Section section) {
    	
    	Question[] questionsArray = new Question[section.getQuestions().size()];
    	section.getQuestions().toArray(questionsArray);

    	TableLayout table = (TableLayout)view.findViewById(R.id.star_rating_table);
    	
    	table.setStretchAllColumns(true);
    	
    	for (int i = 0; i < questionsArray.length; i++) {
    		
    		TableRow row = new TableRow(context);
    		
    		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		// Each row's content comes from custom_star_rating, inflated without a parent.
    		View v = mInflater.inflate(R.layout.custom_star_rating, null);
    		
    		// The last row has no divider line beneath it.
    		if(i==questionsArray.length-1){
    			v.findViewById(R.id.line_break).setVisibility(View.GONE);
    		}
    		
    		RelativeLayout custom_star = (RelativeLayout) v.findViewById(R.id.custom_star_layout);
    		int customID = (int) questionsArray[i].getQuestionId();
    		// save reaches the bar by child position, not by this question id.
    		custom_star.setId(customID);
    		
    		TextView questionTextView = (TextView) v.findViewById(R.id.answer_title);

    		URLImageParser parser = new URLImageParser(questionTextView, context, 2);
    	    SpannableString spantext = new SpannableString(Html.fromHtml(questionsArray[i].getDisplayQuestionText(), parser, null));
    	    questionTextView.setText(spantext);
    	    
    		RatingBar ratingBar = (RatingBar) v.findViewById(R.id.startratingBar);
    		ratingBar.setNumStars(5);
    		// Each question keeps its own row's rank. A bar without one stays at 0 stars.
    		response = questionsArray[i].getResponse();
    		try {
    			// Only the first saved rank is shown on the bar.
    			if(response.getRanks() != null && response.getRanks().size() > 0){
    				Float rank = response.getRanks().get(0);
    				ratingBar.setRating(rank);
    			}
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		
    		row.addView(v);
    		TableLayout.LayoutParams params =new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
    		params.setMargins(0, 0, 0, 0);
    		table.addView(row, params);    		
    	}
    }
    
    /**
     * Questions whose rows come before the first unrated row of a required section have already
     * been written when false is returned.
     */
    public boolean save(Section section) throws Exception {
    	/* returns false only if a required rating is missing */
    	Question[] questionsArray = new Question[section.getQuestions().size()];
    	section.getQuestions().toArray(questionsArray);
    	
    	TableLayout table = (TableLayout)view.findViewById(R.id.star_rating_table);

    	for (int i = 0; i < table.getChildCount(); i++) {
    		
    		Question question = questionsArray[i];
    		List<Long> answerIds = new ArrayList<Long>();
    		List<Float> ranks = new ArrayList<Float>();

    		if(table.getChildAt(i) instanceof TableRow) {
    			RelativeLayout child = (RelativeLayout)((TableRow)table.getChildAt(i)).getChildAt(0);
    			// The rating bar is expected as child 1 of the row's layout.
    			RatingBar bar = (RatingBar)child.getChildAt(1);
    		
    			// Progress 0 means no stars are set.
    			if(bar.getProgress() == 0 && section.isRequired()) {
    				mValidationMsg = context.getResources().getString(R.string.generaliz_validation_msg);
    				return false;
    			}

    			float rank = bar.getRating();
				// Each half star is one step: 3 stars gives index 5, half a star index 0, and five
				// stars index 9. No stars gives -1, so nothing is stored.
				int answerIndex = ((int)(rank*2) - 1); 

				if(answerIndex >= 0) {
					ranks.add(rank);
					answerIds.add(question.getAnswers().get(answerIndex).getId());
				}
    		}
    		// Each question receives its own row's answer id and rank; an unrated row gets none.
    		question.getResponse().setAnswerIds(answerIds);
    		question.getResponse().setRanks(ranks);
    	}
    	
        return true;
    }

    public boolean requiresScroll() {
        return true;
    }

    public boolean goingBack() {
        return true;
    }
    
    public String getValidationMessage() {
    	return mValidationMsg;
    }
}
