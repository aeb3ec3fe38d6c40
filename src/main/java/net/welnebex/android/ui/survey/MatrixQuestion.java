/*
 * Shows a section's questions as a list of seek-bar rows, one per question, where each stop on a
 * bar stands for one of that question's answers. load may shuffle the question list, copies it
 * into an array for MatrixAdapter, and labels the scale ends with the first question's first and
 * last answer texts. The adapter keeps one chosen answer index per row. It loads these indexes
 * from stored responses, and dragging a bar updates them. save pairs questions with adapter rows
 * by index and writes each chosen answer id back. questionsAnswered records which question ids
 * have had a drag start, and for required sections save demands an entry for every question.
 */
package net.welnebex.android.ui.survey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.out_smart_flu.R;

@SuppressWarnings("deprecation")
public class MatrixQuestion implements ISurveyUI {
	private Context context;
	private View view;
	private boolean answered=false;
	/**
	 * Question id mapped to row position; an entry is added only when the user starts dragging
	 * that row's bar.
	 */
	private HashMap<Long, Integer> questionsAnswered = new HashMap<Long, Integer>(); 
	public View load(ViewGroup container, Context context,
			final Survey survey, final Section section) {
		this.context = context;
		// The view is reused, but a new adapter is built on every load, so row selections are read
		// again from the stored responses.
		if ( view == null) {
			LayoutInflater i = LayoutInflater.from(context);
			view=i.inflate(R.layout.survey_matrix, container, false);
		}
		
		TextView question = (TextView) view.findViewById(R.id.surveyQuestion);
		Utils.setQuestionText(this.context, section, question);
		final ListView listView=(ListView)view.findViewById(R.id.answerListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		final ArrayList<Question> questions = section.getQuestions();
		if(section.isRandomSec()){
			// Seeded from the clock, so each load can give a different order.
			long seed = System.nanoTime();
			Collections.shuffle(questions, new Random(seed));
		}
		final Question[] questionsArray = new Question[questions.size()];
		questions.toArray(questionsArray);
		final TextView textLeft=(TextView)view.findViewById(R.id.leftText);
		final TextView textRight=(TextView)view.findViewById(R.id.rightText);
		// Both end labels come only from the first question; the section must have at least one
		// question with at least one answer.
		textLeft.setText(Html.fromHtml(section.getQuestions().get(0).getAnswers().get(0).getDisplayText()));
		textRight.setText(Html.fromHtml(section.getQuestions().get(0).getAnswers().get(
				section.getQuestions().get(0).getAnswers().size()-1)
				.getDisplayText()));
		MatrixAdapter adapter=new MatrixAdapter(context,section,questionsArray);
		listView.setAdapter(adapter);
		return view;
	}


	/**
	 * Fisher–Yates shuffle of the array in place, with each element swapped with a random one at
	 * or below its index.
	 */
	private void shuffleArray(Question[] questionsArray) {
		Random rnd = new Random();
		  for (int i = questionsArray.length - 1; i >= 0; i-- ) {
		    int index = rnd.nextInt(i + 1);
		    Question a = questionsArray[index];
		    questionsArray[index] = questionsArray[i];
		    questionsArray[i] = a;
		  }
		}

	@SuppressWarnings("unchecked")
	@Override
	public boolean save(Section section) {
		ListView lv = (ListView)view.findViewById(R.id.answerListView);
		MatrixAdapter adapter = (MatrixAdapter)lv.getAdapter();
		List<Question> questions = section.getQuestions();
		// A question counts as answered only after a drag started on its bar; a default thumb
		// position the user never touched does not count.
		if(section.isRequired()){
			for(Question q:questions){
				if(!questionsAnswered.containsKey(new Long(q.getQuestionId()))){
					return false;
				}
			}
		}

		// Each response is cleared first, then given the single chosen answer id. Rows still at -1
		// are saved with an empty response.
		for(int i=0;i<questions.size();i++)
		{
			Question q = questions.get(i);
			q.getResponse().clear();
			Answer a = adapter.getSelectedAnswerForQuestionAt(i);
			if(a != null){
				List<Long> answerIds = new ArrayList<Long>();
				answerIds.add(a.getId());
				q.getResponse().setAnswerIds(answerIds);
			}
		}
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	@Override
	public boolean goingBack() {
		return true;
	}

	public boolean needsScrollingContainer() {
		return false;
	}

	public void setAnswered(boolean val) {
		this.answered=val;
	}

	@Override
	public String getValidationMessage() {
		// The same not-answered message is returned whatever made save fail.
		return context.getString(R.string.error_section_not_answered);
	}


	private class MatrixAdapter extends ArrayAdapter<Question>{
		private LayoutInflater inflater;
		/**
		 * Per row, the index into that question's answer list, or -1 when nothing is chosen.
		 */
		private int answers[];
		private Toast toast;
		/**
		 * Last progress that landed on a step, keyed by row position.
		 */
		private SparseIntArray prevProgress = new SparseIntArray();
		/**
		 * Seek units per answer step. It is one field shared by all rows and is set in getView;
		 * each row's listener keeps the value its row was bound with.
		 */
		private int factor=10;
		private Section section;
		private class ViewHolder{
			TextView questionText;
			ImageView imgRate;
			ImageView isChangeStateIndicatore;
			TextView surveyQuestion;
			SeekBar seekBar;
			TextView progressText;
			TextView rattingStatus;
		}
		protected MatrixAdapter(Context context, Section section,Question[] questions) {
			// getView is overridden, so the list's rows are not built from the id passed here.
			super(context, R.id.surveyQuestion,  questions);
			inflater = LayoutInflater.from(context);
			answers = new int[questions.length];
			for(int i=0;i<questions.length;i++)
				answers[i] = -1;
			this.section = section;
			loadCurrentAnswers();
		}

		private Answer getSelectedAnswerForQuestionAt(int position)
		{
			// Gives the answer at the stored index, or null when the row is still -1.
			return answers[position] != -1 ? 
					getItem(position).getAnswers().get(answers[position]) :
					null;
					
		}

		@SuppressWarnings("rawtypes")
		private void loadCurrentAnswers() {
			for (int i = 0; i < getCount(); i++) {
				Question q = getItem(i);
				List ids = q.getResponse().getAnswerIds();
				if (ids != null && ids.size() > 0) {
					Long id = (Long)ids.get(0);
					
					// Takes the first answer whose id equals the first stored id; if none matches,
					// the row stays -1.
					for (int j=0;j<q.getAnswers().size();j++) {
						if (id == q.getAnswers().get(j).getId()) {
							this.answers[i] = j;
							break;
						}
					}
				}else{
					// A question with no stored answer replaces the outer questionsAnswered map
					// with an empty one, dropping any drag records made so far.
					questionsAnswered = new HashMap<Long, Integer>();
				}
			}
		}

	    @SuppressLint("UseValueOf")
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Question q=getItem(position);
			
			// With 5 answers, factor is 20 and the max is 5*20-2 = 98, so answer k sits at 20k and
			// the last one at 80. With 6 answers, factor is 10, the max is 58 and the last answer
			// is at 50.
			if (q.getAnswers().size() <= 5) {
				factor=20;
			}else{
				factor=10;
			}
			View view;
			if (section.isLangRTL()) {
				// A new row is inflated on every call and convertView is ignored, so each row gets
				// a fresh SeekBar and holder.
				view=inflater.inflate(R.layout.matrix_item_rtl, null);
			}else {
				view=inflater.inflate(R.layout.matrix_item, null);	
			}

			final ViewHolder holder=new ViewHolder();
			holder.questionText=(TextView)view.findViewById(R.id.question_text);
			holder.imgRate = (ImageView) view.findViewById(R.id.imgRate);
			holder.isChangeStateIndicatore=(ImageView)view.findViewById(R.id.isChangedIndicatore);
			holder.surveyQuestion=(TextView)view.findViewById(R.id.surveyQuestion);
			holder.seekBar=(SeekBar)view.findViewById(R.id.seekBar);
			holder.seekBar.setMax((q.getAnswers().size()*factor)-2);
			holder.progressText=(TextView)view.findViewById(R.id.progerss_text);
			holder.progressText.setVisibility(View.GONE);
			holder.rattingStatus=(TextView)view.findViewById(R.id.rating_status_text);

			view.setTag(holder);
			boolean isNew = true;
			holder.surveyQuestion.setText(Html.fromHtml(q.getDisplayQuestionText()));
			holder.questionText.setText(Html.fromHtml(q.getQuestionText()));
			// The tag lets the listener find this row's position in answers and prevProgress.
			holder.seekBar.setTag(new Integer(position));
			// Subtype "A" shows the rating status text and keeps the numeric progress hidden.
			if (section.getSubtype().equalsIgnoreCase("A")) {
				holder.rattingStatus.setVisibility(View.VISIBLE);
				holder.progressText.setVisibility(View.GONE);
			}
			// For "E", the row shows an image for the question, loaded through ImageCacheGeneral
			// at the configured size. Tapping it opens ImagePreview with the image address and the
			// question text.
			if ("E".equals (section.getSubtype())) {
				holder.imgRate.setVisibility(View.VISIBLE);
				holder.imgRate.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context,ImagePreview.class);
						i.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://api.imagehost.example"+q.getUrl());
						i.putExtra(ImagePreview.EXTRA_TITLE, q.getDisplayQuestionText());
						context.startActivity(i);
					}
				});
				int width = context.getResources().getInteger(R.integer.matrix_que_image_width);
				int height = context.getResources().getInteger(R.integer.matrix_image_height);
				ImageCacheGeneral.getInstance(context).startDownload("http://api.imagehost.example"+q.getUrl(), holder.imgRate,width,height);
			}
			// With no stored answer, the thumb moves to the first default answer. The listener is
			// attached only after this, so that position is not recorded and the indicator stays
			// hidden.
			if(answers[position] == -1) { 
				
				List<Answer> answers = q.getAnswers();
				for (int i = 0; i < answers.size(); i++) {
					if (answers.get(i).getIsDefault()) {
						holder.rattingStatus.setText(q.getAnswers().get(i).getDisplayText());
						holder.seekBar.setProgress(factor*i);
						holder.progressText.setText(""+holder.seekBar.getProgress());
						break;
					}
				}
			}
			else {
				holder.rattingStatus.setText(q.getAnswers().get(answers[position]).getDisplayText());
				holder.seekBar.setProgress(answers[position]*factor);
				holder.progressText.setText(""+holder.seekBar.getProgress());
				holder.isChangeStateIndicatore.setVisibility(View.VISIBLE);
			}
				final int rowFactor = factor; // this row's step, whatever row is bound later
				if(isNew)
				holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

					@Override
					public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
						// The changed indicator appears on any progress change, including changes
						// made in code.
						holder.isChangeStateIndicatore.setVisibility(View.VISIBLE);
						if(seekBar != null && seekBar.getTag() == null) return;
						int position = (Integer)seekBar.getTag();
						// setProgress(progress + 1) fires this callback again with fromUser false,
						// which takes the else branch. With factor 20, a drag to 37 becomes 38 and
						// is recorded as answer 38/20 = 1.
						if(progress % rowFactor != 0 && fromUser ){
							if ( prevProgress.get(position) > progress) {
							}
							// step the thumb until it lands on an answer position
							seekBar.setProgress(progress + 1);
						}else{
							holder.progressText.setText(""+progress);
							prevProgress.put(position, progress); 
							// Integer division rounds down to the answer at or below the thumb.
							int ansIndex=progress/rowFactor;
							
							
							answers[position]=ansIndex;
							final Question q=getItem(position);
							// One Toast is shared by all rows and cancelled before each show, so
							// quick changes replace the text instead of queueing.
							if (toast == null)
							{
								toast = Toast.makeText(seekBar.getContext(), "", Toast.LENGTH_SHORT);
							}
							
							String ansText;
							try {
								toast.cancel();
								ansText=q.getAnswers().get(ansIndex).getDisplayText();
								toast.setText(ansText);
								toast.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
	
							
							holder.rattingStatus.setText(q.getAnswers().get(ansIndex).getDisplayText());
												}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Touching the bar marks the question answered even if the thumb never
						// moves; save's required check relies on this.
						int position = (Integer)seekBar.getTag();
						
						final Question q = getItem(position);
						Long qId = new Long(q.getQuestionId());
						questionsAnswered.put(qId, position);
						setAnswered(true);
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						// do nothing
					}
					
				});
			
		return view; 
		}


	}
	
}
