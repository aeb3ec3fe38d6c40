/*
 * Shows a single net-promoter-style question as a 0–100 seek bar whose position is reduced to
 * eleven steps, 0 to 10, each shown as its own image. load builds the view, puts the slider back
 * at a previously saved answer, and fills the two end labels from JSON held in the section title.
 * save turns the current step back into the answer at that index and stores its id as the
 * response. The slider, image view and context kept by load are used later by the listener, save
 * and getValidationMessage, so load must run first.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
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

import org.json.JSONException;
import org.json.JSONObject;

public class NpsQuestion implements ISurveyUI, SeekBar.OnSeekBarChangeListener{

	private SeekBar slider;
	private ImageView npsImgAnswer;
	private Context context;
	private Section curSection;
	/**
	 * One image per step, indexed 0 to 10 by the step worked out from the slider progress.
	 */
	private int[] answerImages = {R.drawable.num_0, R.drawable.num_1, R.drawable.num_2, 
			R.drawable.num_3, R.drawable.num_4, R.drawable.num_5, R.drawable.num_6, 
			R.drawable.num_7, R.drawable.num_8, R.drawable.num_9, R.drawable.num_10};
	/**
	 * Progress is reduced to a step by integer division, progress*10/100: 57 gives 5, 99 gives 9,
	 * and only 100 gives 10.
	 */
	private static final int MAX_SLIDER_VALUE = 100;
	private boolean isSliderChanged = false;

	@Override
	public View load(ViewGroup parent, Context context, Survey survey,
			Section section) {
		
		this.context=context;
		LayoutInflater inflater = LayoutInflater.from(context);
		View npsView;
		if(section.isLangRTL()){
			npsView = inflater.inflate(R.layout.survey_nps_rtl, null);
		}else{
			npsView = inflater.inflate(R.layout.survey_nps, null);
	}
		
		TextView npsQuestion = (TextView)npsView.findViewById(R.id.npsQuestion);
		TextView leftAnchor = (TextView)npsView.findViewById(R.id.npsLeftAnchor);
		TextView rightAnchor = (TextView)npsView.findViewById(R.id.npsRightAnchor);
		npsImgAnswer = (ImageView)npsView.findViewById(R.id.npsImgAnswer);
		slider = (SeekBar)npsView.findViewById(R.id.npsSeekBar);
		// The listener is attached before a saved position is restored below, so restoring a
		// non-zero position also shows its image.
		slider.setOnSeekBarChangeListener(this);
		slider.setMax(MAX_SLIDER_VALUE);

		curSection = section;
		// Only the section's first question is read or answered.
		Question curQuestion = curSection.getQuestions().get(0);

		// A saved position is restored only when the response holds at least one answer id, and
		// only the first id is used.
		if(curQuestion.getResponse() != null && curQuestion.getResponse().getAnswerIds() != null
			&& curQuestion.getResponse().getAnswerIds().size() > 0)
		{
			long ansId = curQuestion.getResponse().getAnswerIds().get(0);
			for(int i = 0; i < curQuestion.getAnswers().size(); i++ )
			{
				if(ansId == curQuestion.getAnswers().get(i).getId())
				{
					// Answer index i becomes progress i*10. Index 7 gives 70, which save maps back
					// to step 7 and so to the same answer.
					slider.setProgress(i*MAX_SLIDER_VALUE/10);
					break;
				}
			}
		}


			
		Utils.setQuestionText(this.context, section, npsQuestion);
		try {
			// The title must be a JSON object with "detractor" and "promoter" keys. A non-JSON
			// title or a missing key throws JSONException, which is printed, and the labels keep
			// their layout text.
			JSONObject jsonObject = new JSONObject(section.getTitle());
			leftAnchor.setText(jsonObject.get("detractor").toString());
			rightAnchor.setText(jsonObject.get("promoter").toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return npsView;

	}

	@Override
	public boolean save(Section section) throws Exception{
		boolean valid = false;
		int progress = (slider.getProgress()*10/MAX_SLIDER_VALUE);
		// A required section rejects only progress 0. Progress 1 to 9 still passes as step 0. An
		// optional section also passes at 0 and saves the answer at index 0.
		if (!section.isRequired() || slider.getProgress() > 0) {
			List<Long> ansIds;
			if (progress >= 0 && progress <= 10) {
				Response res = new Response();
				ansIds = new ArrayList<Long>();
				Question curQuestion = section.getQuestions().get(0);
				// The answers must be ordered by step and number at least step+1, since the step
				// is used directly as a list index.
				long ansId = curQuestion.getAnswers().get(progress).getId();
				ansIds.add(ansId);
				res.setAnswerIds(ansIds);
				curQuestion.setResponse(res);
			}
			valid = true;
		}
		return valid;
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
	public void onProgressChanged(SeekBar seekBar, int percent_progress, boolean fromUser) {
		isSliderChanged = true;
		// Same progress-to-step mapping as in save, so the image always matches the answer that
		// would be saved.
		int progress = (percent_progress*10/MAX_SLIDER_VALUE);
		if(progress >= 0 && progress <= 10)
			npsImgAnswer.setImageResource(answerImages[progress]);	
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public String getValidationMessage() {
		return this.context.getString(R.string.error_section_not_answered);
	}

}
