/*
 * Presents a section's questions as a chain of dropdowns, where each choice narrows the options
 * offered for the next question. load seeds the parallel lists answerIds and answerTexts from the
 * saved responses. addSpinners rebuilds the chain from level 0, adding the next level only while
 * the current one has a choice. onItemSelected records a choice, drops later choices when an
 * earlier one changes, and rebuilds the whole chain. save writes the chosen ids back and clears
 * the responses of questions beyond the last choice.
 */
package net.welnebex.android.ui.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.widgets.SpinnerButton;

public class DynamicLookUpTable implements ISurveyUI, AdapterView.OnItemSelectedListener{

	private Context context;
	private LayoutInflater inflator;
	private ArrayList<Question> questions;
	/**
	 * These lists run in parallel and are indexed by spinner level: entry i holds the id and the
	 * text of the choice at level i. onItemSelected keeps both lists the same length.
	 */
	private ArrayList<Long> answerIds;
	private ArrayList<String> answerTexts;
	private LinearLayout spinnerHolderLinlay;
	
	public DynamicLookUpTable(){
		answerIds = new ArrayList<Long>();
		answerTexts = new ArrayList<String>();
	}
	
	@Override
	public View load(ViewGroup container, Context context, Survey survey,
			Section section) {
		this.context = context;
		inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		questions = section.getQuestions();
		// The lists are rebuilt on each load, so choices from an earlier display do not pile up.
		answerIds=new ArrayList<Long>();
		answerTexts = new ArrayList<String>();
		for(Question question:questions){
			// Only the first saved answer id of each question counts, and it is kept only when it
			// still matches one of that question's answers.
			Response resp = question.getResponse();
			if(resp.getAnswerIds()!=null && resp.getAnswerIds().size()>0){
				long curAnsId = resp.getAnswerIds().get(0);
				for(Answer answer:question.getAnswers()){
					if(answer.getId()==curAnsId){
						answerIds.add(curAnsId);
						answerTexts.add(answer.getText());
					}
				}
			}
		}
		
		View rootView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.survey_dynamic_lookup, container, false);
		
		TextView txtQuestion = (TextView) rootView.findViewById(R.id.surveyQuestion);
		spinnerHolderLinlay = (LinearLayout)rootView.findViewById(R.id.spinHolder);
		Utils.setQuestionText(this.context, section, txtQuestion);
		addSpinners(0);
		return rootView;
	}

	@SuppressLint("InlinedApi")
	private void addSpinners(int index){
		// Level 0 starts a full rebuild by clearing the holder. Each deeper level gets a one-pixel
		// gray divider above its spinner.
		if(index==0){
			spinnerHolderLinlay.removeAllViews();
		}else{
			View view=new View(context);
			view.setBackgroundColor(Color.GRAY);
			spinnerHolderLinlay.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, 1);
		}
		SpinnerButton customeSpinnerButton = (SpinnerButton)inflator.inflate(R.layout.survey_dynamic_lookup_spinner, spinnerHolderLinlay, false);
		customeSpinnerButton.setOnItemSelectedListner(this);
		// The level index travels as the view tag, so onItemSelected can tell which question a
		// selection belongs to.
		customeSpinnerButton.setTag(index);
		
		List<Answer> answers = questions.get(index).getAnswers();
		// Deeper levels list only answers whose parent option text equals the earlier choices
		// joined with trailing commas. With choices "Asia" and "India", level 2 compares against
		// "Asia,India,". At level 1, commas are stripped from both sides first, so "Asia," matches
		// a parent text of "Asia".
		if(index>0){
			answers = new ArrayList<Answer>();
			StringBuilder tempAns = new StringBuilder();
			for(int i=0;i<index;i++){
				tempAns.append(answerTexts.get(i)+",");
			}
			
			for(Answer answer:questions.get(index).getAnswers()){
				if(index==1){
					if(answer.getParentOptionText().replace(",", "").trim().equals(tempAns.toString().replace(",", "").trim())){
						answers.add(answer);
					}
				}else{
					if(answer.getParentOptionText().trim().equals(tempAns.toString().trim())){
						answers.add(answer);
					}
				}
			}
		}
		
		DynamicLookUpAdapter adapter = new DynamicLookUpAdapter(context,answers);
		customeSpinnerButton.setAdapter(adapter);
		spinnerHolderLinlay.addView(customeSpinnerButton);
		// Restores the stored choice for this level, if there is one.
		if(answerIds.size()>index){
			customeSpinnerButton.setSelectedId(answerIds.get(index));
		}
		// The recursion goes deeper only while this level has a choice and another question
		// follows. With three questions and one choice, levels 0 and 1 are shown.
		if(answerIds.size()>index && questions.size() > index+1){
			addSpinners(index+1);
		}
	}
	
	@Override
	public boolean save(Section section) throws Exception {
		// A required section needs a choice for every question before it passes.
		if(section.isRequired() && answerIds.size()<questions.size()){
			return false;
		}
		// Questions with a selection get their response rewritten; later questions are cleared,
		// as their old answers belonged to an earlier choice above them.
		for(int i=0;i<answerIds.size();i++){
			Response resp = questions.get(i).getResponse();
			ArrayList<Long> ansIds = new ArrayList<Long>();
			ansIds.add(answerIds.get(i));
			resp.setAnswerIds(ansIds);
		}
		for(int i=answerIds.size();i<questions.size();i++){
			questions.get(i).getResponse().clear();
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
		return context.getString(R.string.error_section_not_answered);
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View view, int position,
			long id) {
		SpinnerButton spinner = (SpinnerButton)view;
		int index=(Integer)view.getTag();
		
		Answer curAnswer = (Answer)spinner.getItem(position);
		// If a different answer is picked at an existing level, it replaces the old one and all
		// later choices are dropped, removing from the end so indices stay valid. Choices [A, B,
		// C] with level 0 changed to D become [D]. Picking the same answer again changes nothing
		// and skips the rebuild.
		if(answerIds.size()>index){
			if(curAnswer.getId()!=(answerIds.get(index))){
				answerIds.set(index,curAnswer.getId());
				answerTexts.set(index, curAnswer.getText());
				for(int i=answerIds.size()-1;i>index;i--){
					answerIds.remove(i);
					answerTexts.remove(i);
				}
				addSpinners(0);
			}
		}else{
			// A choice at a level with no stored entry is appended, and the rebuild then shows the
			// next level.
			answerIds.add(curAnswer.getId());
			answerTexts.add(curAnswer.getText());
			addSpinners(0);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	/**
	 * getItemId returns the answer's own id, so the adapter's item ids match the ids stored in
	 * answerIds.
	 */
	private static class DynamicLookUpAdapter extends ArrayAdapter<Answer>{
		
		public DynamicLookUpAdapter(Context context, List<Answer> answers){
			super(context, R.layout.text_with_radio, answers);
		}
		
		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}
	}
}
