/*
 * Shows one survey question as a list of image answers, picked with check boxes when multiSelect
 * is set and with radio buttons otherwise, and checks the picks against the section's rules. load
 * inflates the layout into the given parent, keeps the question's Response and hands the answers
 * to ImageAdapter. ImageAdapter builds one row per answer and keeps the picked ids in answerIds as
 * buttons change. save reads that list, so load must have run first. The Response is shared:
 * getView reads its saved ids to restore checks, and save writes the new ids back to it.
 */
package net.welnebex.android.ui.survey;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Response;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.out_smart_flu.R;

public class SelectImage implements ISurveyUI {
	private Context context;
	private ListView lstImages;
	String[] tempImageUrls = {
			"http://www.poll-service.example/images/visa.gif",
			"http://www.poll-service.example/images/mastercard.gif",
			"http://www.poll-service.example/images/amex.gif",
			"http://www.poll-service.example/images/discover.gif" 
			};
	
	private Response response;
	
	/**
	 * Holds the text from the last save: null until save first runs, then empty when the picks
	 * pass.
	 */
	private String validationMsg;
	/**
	 * Sets both the control shown in each row and which rules save applies.
	 */
	private Boolean multiSelect;
	private ImageAdapter adapter;
	
	public SelectImage(Boolean multiSelect){
		this.multiSelect = multiSelect;
	}
	
	@Override
	public View load(ViewGroup parent, Context context, Survey 
			surveyQuestion, Section section)
	{
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.survey_select_image, parent);
		// inflate attaches the layout to parent and returns parent, so the new root is read back
		// as child 0; parent is expected to be empty here.
		View rootView = parent.getChildAt(0);
		TextView txtQuestion = (TextView) rootView.findViewById(R.id.surveyQuestion);
		lstImages = (ListView) rootView.findViewById(R.id.grdImages);
		lstImages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The question for the section
		Question question = section.getQuestions().get(0); 
		// Kept for save and read by the adapter's getView to restore earlier picks.
		response = question.getResponse();
		
		List<Answer> answers = question.getAnswers();
		Utils.setQuestionText(context, section, txtQuestion);
		 adapter = new ImageAdapter(context, answers, multiSelect);
		lstImages.setAdapter(adapter);
		 return rootView;
     }
	
	@Override
	public boolean save(Section section) throws Exception {
		// This is the list the adapter edits on every button change, so it holds the picks made
		// since load.
		List<Long> answerIds = adapter.answerIds;
		boolean saved = true;
		validationMsg = "";
		
		// A single-choice question only checks for emptiness, and only when required; an optional
		// one stores the list even when it is empty.
		if(!multiSelect){
			if(section.isRequired() && answerIds.size() == 0){
				validationMsg = context.getString(R.string.error_section_not_answered);
				saved = false;
			}else{
				response.setAnswerIds(adapter.answerIds);
			}
		}else{
			// Multiselect
			if(section.isRequired()){
				// With the exact flag the count must match: with getMinAnswers 2, picking 1 or 3
				// fails with the exactly message.
				if(section.isExactMinAnswers()){
					//Check for exact answers
					if(answerIds.size() == section.getMinAnswers()){	
						response.setAnswerIds(answerIds);
					}else{
						validationMsg = String.format(context.getResources().getString(R.string.please_select_exactly_ans), section.getMinAnswers());
						saved = false;
					}
				}else{
					// Without the exact flag, getMinAnswers acts as an upper bound: with 3, picks
					// of 1 to 3 pass, 0 gives the not-answered message and 4 gives the at-most
					// message.
					if (answerIds.size() > 0 && answerIds.size() <= section.getMinAnswers()){
						response.setAnswerIds(answerIds);						
					}else{
						if(answerIds.size() <= 0){
							validationMsg = context.getString(R.string.error_section_not_answered);							
						}else{
							validationMsg = String.format(context.getResources().getString(R.string.please_select_at_most_ans), section.getMinAnswers());
						}
						saved = false;
					}
				}
			}else{
				// An optional multi-select question stores whatever was picked, including nothing.
				response.setAnswerIds(adapter.answerIds);
			}
		}
		
		return saved;
	}

	@Override
	public boolean requiresScroll() {
		return true;
	}

	
	public class ImageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	    private Context mContext;
	    /**
	     * Maps each answer id to the row built for it. Rows are kept rather than recycled, so the
	     * loops in onCheckedChanged can reach rows scrolled off screen.
	     */
	    private HashMap<Long, View> listItems;
	    private List<Answer> answers;
	    /**
	     * Every radio button built so far, walked to keep a single radio checked.
	     */
	    private List<RadioButton> radioButtons;
	    /**
	     * The ids picked, in the order they were checked.
	     */
	    private List<Long> answerIds;
	    private LayoutInflater inflator;
	    private boolean multiSelect;
	    public ImageAdapter(Context c, List<Answer> answers, boolean multiSelect) {
	    	listItems = new HashMap<Long, View>();
	    	this.radioButtons = new ArrayList<RadioButton>();
	    	this.answerIds = new ArrayList<Long>();
	    	
	        mContext = c;
	        this.answers = answers;
	        inflator = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        this.multiSelect = multiSelect;
	    }

	    @Override
	    public int getCount() {
	        return answers.size();
	    }

	    @Override
	    public Answer getItem(int position) {
	        return answers.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return getItem(position).getId();
	    }

	    /**
	     * Builds a row the first time an answer is shown and returns the stored row after that.
	     * convertView is ignored, so each answer keeps its own view and listeners.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        final Answer answer = getItem(position);  
	        ViewGroup curItem;
	        // If we haven't seen this index before
	        
	         if(!listItems.containsKey(answer.getId()))
	        {
	        	// Create a new layout item instance
	        	curItem = (ViewGroup)inflator.inflate(R.layout.survey_select_image_item, null);
	        	// Store it in the list for later instancing.
	        	listItems.put(answer.getId(), curItem);
	        	CheckBox chkSelectImage = (CheckBox) curItem.findViewById(R.id.chkSelectImage);
	        	chkSelectImage.setTag(answer);
	        	// The listener is attached before the saved state is applied below, so
	        	// setChecked(true) runs onCheckedChanged and puts restored ids into answerIds.
	        	chkSelectImage.setOnCheckedChangeListener(this);
	        	
	        	RadioButton rdSelectImage = (RadioButton) curItem.findViewById(R.id.rdSelectImage);
	        	rdSelectImage.setTag(answer);
	        	rdSelectImage.setOnCheckedChangeListener(this);
	        	radioButtons.add(rdSelectImage);
	        	
	        	  // True when the saved response already holds this answer's id.
	        	  boolean alreadyAnswerd = response.getAnswerIds() != null ? 
	        			  response.getAnswerIds().contains(answer.getId()) : false;
	        	  // Defaults stand only while nothing is saved, so an unchecked default stays unchecked.
	        	  boolean isDefault = answer.getIsDefault() && response.getAnswerIds() == null;
	        	
	        	if(multiSelect){
	        		chkSelectImage.setVisibility(View.VISIBLE); //Show CheckBox
	    	        rdSelectImage.setVisibility(View.GONE);		// Hide radio btn
	    	        					//Check already answered or is by default answer or not
	        		chkSelectImage.setText(answer.getText());
	        		if(alreadyAnswerd || isDefault){
	        			chkSelectImage.setChecked(true);
	        			
	        		}
	        	}else{
	        		chkSelectImage.setVisibility(View.GONE); //Hide CheckBox
	    	        rdSelectImage.setVisibility(View.VISIBLE);	// Show radio btn
	    	        
	    	        // Radio rows show their state through the drawable, which is swapped between
	    	        // unchecked and checked here and in onCheckedChanged.
	    	        rdSelectImage.setButtonDrawable(R.drawable.unchecked);
		        	rdSelectImage.setText(answer.getText());
	        		if(alreadyAnswerd || isDefault){
		        		rdSelectImage.setChecked(true);
		        		rdSelectImage.setButtonDrawable(R.drawable.checked);
		        	}
	        	}
	        	 ImageView imgOption = (ImageView) curItem.findViewById(R.id.imgOption);
	             
	             imgOption.setOnClickListener(new View.OnClickListener() {
	                 @Override
	                 public void onClick(View v) {               
	                  Intent i = new Intent(context, ImagePreview.class);
	                  // The answer's url is joined to a fixed host, both for the preview and for
	                  // the thumbnail download below.
	                  i.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://api.poll-service.example"+answer.getUrl());
	                  i.putExtra(ImagePreview.EXTRA_TITLE, answer.getText());
	                  context.startActivity(i);
	                 }
	             });
	             
	             ProgressBar bar = (ProgressBar)curItem.findViewById(R.id.progress_bar);
	             // The thumbnail's target size comes from integer resources.
	             int width = context.getResources().getInteger(R.integer.select_img_que_image_width);
	             int height = context.getResources().getInteger(R.integer.select_img_que_image_height);
	             ImageCacheGeneral.getInstance(mContext)
	             .startDownload("http://api.poll-service.example"+answer.getUrl(), imgOption, width, height);
	        }
			else
			{
				curItem = (ViewGroup) listItems.get(answer.getId()); 
			}
			
			return curItem;
	    }
	    
		@Override
		public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
			Answer answer = (Answer) btn.getTag();
			if (CheckBox.class.isInstance(btn)) {
				
				// An id already present only reacts to unchecking; a repeated check is ignored, so
				// no id is added twice.
				if (answerIds.contains(answer.getId())) {
					if (!isChecked) {
						answerIds.remove((Long)answer.getId());
					}
				} else {
					if (isChecked) {
						// Checking an exclusive answer unchecks every other row built so far,
						// shown or scrolled away. Each row's checkbox is assumed to be child 0 of
						// its LinearLayout. After the loop and the add below, only this id remains.
						if (answer.getExclusiveOption() == 1) {
							LinearLayout linearLayout;
							CheckBox curItem;
							Answer curAnswer;

							for (View row : listItems.values()) {
								linearLayout = (LinearLayout) row;
								curItem = (CheckBox) linearLayout.getChildAt(0);
								curAnswer = (Answer) curItem.getTag();
								
								// Re-checking this row changes nothing, while unchecking each
								// other row runs this method for it and removes its id.
								if (answer.getId() == curAnswer.getId()) {
									curItem.setChecked(true);
								} else {
									// Should be careful this loop must iterate all row before clearing
									// the answer list
									curItem.setChecked(false);
								}
								answerIds.clear();
							}
					  } else {
						    LinearLayout linearLayout;
							CheckBox curItem;
							Answer curAnswer;
								
							// Checking a normal answer unchecks any exclusive rows built so far,
							// shown or scrolled away, and drops their ids.
							for (View row : listItems.values()) {
								
								linearLayout = (LinearLayout) row;
								curItem = (CheckBox) linearLayout.getChildAt(0);
								curAnswer = (Answer) curItem.getTag();
								
								if (curAnswer.getExclusiveOption() == 1) {
									curItem.setChecked(false);
									// If the unchecking above already dropped the id, this remove
									// finds nothing and changes nothing.
									answerIds.remove((Long)curAnswer.getId());
								}
							}
						}
						// The id is added last, after the loops above, so their clears and
						// removals cannot drop it.
						answerIds.add(answer.getId());
					}
				}
			} else {
				// For radio rows, a check replaces the whole selection with this id; an uncheck
				// arrives here with isChecked false and is ignored.
				if (isChecked) {
					answerIds.clear();
					answerIds.add(answer.getId());
					// Each radio sits in its own row, so this loop is what unchecks the others and
					// resets their drawables.
					for(RadioButton rdBtn : radioButtons){
						if(! rdBtn.equals(btn)){
							rdBtn.setChecked(false);
							rdBtn.setButtonDrawable(R.drawable.unchecked);
						}else{
							rdBtn.setButtonDrawable(R.drawable.checked);
						}
					}
				}
			}
		}
	}
	@Override
	public boolean goingBack() {
		// Returns true without reading any state.
		return true;
	}

	@Override
	public String getValidationMessage() {
		// Returns the message set by the last save, which is null before save has run.
		return validationMsg;
	}
}
