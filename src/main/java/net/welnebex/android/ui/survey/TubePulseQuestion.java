/*
 * Plays a survey video and records timed ratings that the participant gives with a slider while it
 * plays. load inflates the view and calls setQuestioUI, which picks a local copy or the remote
 * URL, wires the video, play/pause and slider listeners, and then restores earlier entries. Each
 * finished slider drag adds a row to containerLay holding the video position and the chosen label,
 * plus a comment for subtype "B". save reads those rows back into the question's response and
 * checks the watch-time and required rules, and getValidationMessage returns the text from the
 * last failed check.
 */
package net.welnebex.android.ui.survey;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.Timer;
import net.welnebex.android.FileUtilities;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Answer;
import net.welnebex.android.model.Question;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

/** 
 * 	This class displays the Tube Pulse question type in a survey and records 
 *  the ratings the participant gives at positions of the video
 */

public class TubePulseQuestion implements ISurveyUI {

	private Context mContext;
	private View view;
	private VideoView mVideoView;
	private Uri videoURI;
	private LinearLayout containerLay;
	/**
	 * True only after pauseVideo has paused playback, and cleared by startVideo; it lets a slider
	 * release record an entry even though the video is paused.
	 */
	private boolean pausedBySelf = false;
	private Button playPause;
	private String validationMsg = "";
	
	/**
	 * Inflates the question view and sets up the video and the rating slider
	 */
	public View load(final ViewGroup parent, final Context context, final Survey survey, final Section section) {
		LayoutInflater inflater = LayoutInflater.from(context);
		this.mContext = context;
		
		// The view is inflated once and reused on later loads; setQuestioUI clears its container
		// each time, so rows are not duplicated.
		if (view == null){
			if(section.isLangRTL())
				view = inflater.inflate(R.layout.survey_tubepulse, parent, false);
			else
				view = inflater.inflate(R.layout.survey_tubepulse, parent, false);
		}
		
		// Display the question on the screen
		TextView mQuestionTextView = (TextView)view.findViewById(R.id.star_ratting_surveyQuestion);
		Utils.setQuestionText(mContext, section, mQuestionTextView);
		//spinner progress bar
		ProgressBar mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
		mProgressBar.setVisibility(View.VISIBLE);
		//set ui components for display
		setQuestioUI(section);
		
		return view;
	}

	private void setQuestioUI(final Section section){
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		containerLay = (LinearLayout)view.findViewById(R.id.tubepulse_container);
		containerLay.removeAllViews();
		
		// The first question's text holds the video URL; a downloaded copy is looked up by the
		// file name taken from that URL.
		String fileName = FileUtilities.getFileNameFromURL(section.getQuestions().get(0).getQuestionText());
		File file = new File(FileUtilities.getDirectoryLocation(mContext, "VIDEO"), fileName);
		
		String url = null;
		//checking if the file already exists
		if(file.exists() && file.length() >0){
			url = file.getAbsolutePath();
		}else
			url = section.getQuestions().get(0).getQuestionText();

		videoURI = Uri.parse(url);
		
		mVideoView = (VideoView)view.findViewById(R.id.video_view);
		playPause = (Button)view.findViewById(R.id.play_pouse);
	
		if (mVideoView != null) {
			mVideoView.setVideoURI(videoURI);
			startVideo();
		}
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Every touch shows the play/pause button and posts a new hide after 3000 ms.
				// Returning false leaves the touch event unconsumed.
				playPause.setVisibility(View.VISIBLE);
				playPause.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						playPause.setVisibility(View.GONE);
					}
				}, 3000);
				
				return false;
			}
		});
		
		
		// Once the video is prepared the spinner is hidden and a copy is downloaded in the
		// background; this runs on every prepare, including local playback.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				ProgressBar mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
				mProgressBar.setVisibility(View.GONE);
				
				//Download video file
				new downloadFileAsynch().execute(section.getQuestions().get(0).getQuestionText());
			}
			
		});
		
		playPause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				if(mVideoView.isPlaying()){
					arg0.setTag("play");
					pauseVideo();
				}
				else{
					startVideo();
					arg0.setTag("pause");
				}
			}
		});
	
		final List<Answer> currentAnswers = section.getQuestions().get(0).getAnswers();
		//adding dummy options in case there are none
		if(currentAnswers.size()<=2){
			for (int i = 1; i < 11; i++) {
				Answer a = new Answer();
				a.setText(i+"");
				currentAnswers.add(a);
			}
		}
		
		//creating the slider view which will be displayed to the user
		View rattingLayout = inflater.inflate(R.layout.tp_video_layout, null);
		
		//TextView showing the value the participant selected. It changes as the position of the seekbar changes
		final TextView selectedText = (TextView)rattingLayout.findViewById(R.id.selectedText);
		
		//slider labels
		TextView lowest = (TextView)rattingLayout.findViewById(R.id.lowest);
		lowest.setText(mContext.getResources().getString(R.string.lowest));
		TextView highest = (TextView)rattingLayout.findViewById(R.id.highest);
		highest.setText(mContext.getResources().getString(R.string.highest));
		
		SeekBar seekBar = (SeekBar)rattingLayout.findViewById(R.id.frequency_slider);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				// An entry is recorded only while the video plays, or while it is paused by
				// pauseVideo; a video that has not started or has finished records nothing.
				if(((!mVideoView.isPlaying() && pausedBySelf) || mVideoView.isPlaying())){
					pausedBySelf = false;
					//create the rating entry; for subtype B a comment is asked for in a dialog first
					final View view = inflater.inflate(R.layout.tube_pulse_ratting_entry, null);
					TextView position = (TextView) view.findViewById(R.id.position);
					
					// Milliseconds become seconds, for example 12345 ms gives 12.345; the trailing
					// space added below is accepted later because Float.parseFloat trims
					// whitespace.
					double currentPosition = mVideoView.getCurrentPosition()/1000.0;
					
					position.setText(currentPosition + " ");
					
					TextView answerText = (TextView) view.findViewById(R.id.ratingAnswer);
					answerText.setText(selectedText.getText());
					
					// Subtype "B" pauses and asks for a comment in a dialog that cannot be
					// cancelled by touching outside it; the row is added only after a non-empty
					// comment is confirmed.
					if (section.getSubtype().equals("B")) {
							pauseVideo();
							final TextView commentText = (TextView) view.findViewById(R.id.comments);
							commentText.setVisibility(View.VISIBLE);
							//append a dialog display where the user will enter the comment
							final Dialog commentDialog = new Dialog(mContext);
							commentDialog.setCancelable(false);
							commentDialog.setContentView(R.layout.comment_dialog);
			
							final EditText comment = (EditText) commentDialog.findViewById(R.id.comment);

							final Button done = (Button) commentDialog.findViewById(R.id.done);
							final Button cancel = (Button) commentDialog.findViewById(R.id.cancel);
							done.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									if(!Utils.stringIsNullOrEmpty(comment.getText().toString())){
										commentText.setText(comment.getText().toString());
										commentDialog.dismiss();
										containerLay.addView(view);
										startVideo();
									}else{
										Toast.makeText(mContext, mContext.getResources().getString(R.string.validation_enter_comment),Toast.LENGTH_LONG).show();
									}
								}
							});
							cancel.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Cancel discards the pending row and resumes the video.
									commentDialog.dismiss();
									startVideo();
								}
							});
			
							commentDialog.show();
							Timer tmr = new Timer();
							// The soft keyboard is requested from a Timer callback, after the
							// dialog has been shown.
							tmr.start(100,new Timer.TimerElasped() {
								@Override
								public void elasped(final Timer timer, final long realElaspedTimeMili){
									Utils.showSoftKeyboard(comment);
								}
							});
						} 
					
				else{
						containerLay.addView(view);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				// For subtype "B" the video is paused when the drag starts, so pausedBySelf
				// becomes true and the release still records an entry.
				if(mVideoView.isPlaying()){
					if (section.getSubtype().equals("B")) {
						pauseVideo();
					}else{
						pausedBySelf = false;
					}
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressPercent, boolean arg2) {
				//when progress is 100 force it to stay at last item
				if(progressPercent==100)
					progressPercent=progressPercent-1;

				// The bar is split into equal blocks, one for each answer. With 10 answers each
				// block is 10.0 wide, so progress 37 gives block 3, which shows the fourth label.
				double numBlocks = (double)100/(double)currentAnswers.size();
				int currentBlock = (int) (progressPercent/numBlocks);
				selectedText.setText(currentAnswers.get(currentBlock).getDisplayText());
			}
		});
		
		mVideoView.setOnErrorListener(mOnErrorListener);
		// The slider is added first, so save can treat child 0 as the slider and every later child
		// as a rating row.
		containerLay.addView(rattingLayout);

		setPriviousAns(section);
	}
	
	/**
	 * Checking if there was any previous answer that the participant selected  for the same question
	 * @param section
	 */
	private void setPriviousAns(final Section section){
		Question question = section.getQuestions().get(0);
		try {
			
			//setting up ratting entry
			List<String> comments =  question.getResponse().getComments();
			List<Float> seconds =  question.getResponse().getSeconds();
			List<Float> ranks =  question.getResponse().getRanks();
			
			// The comment count decides how many rows are rebuilt, and seconds and ranks are read
			// at the same indexes. Any exception stops the rebuild and is only printed.
			for (int i = 0; i < comments.size(); i++) {
				final View view = LayoutInflater.from(mContext).inflate(R.layout.tube_pulse_ratting_entry, null);
				
				TextView position = (TextView) view.findViewById(R.id.position);
				position.setText(seconds.get(i).toString());
				
				TextView answerText = (TextView) view.findViewById(R.id.ratingAnswer);
				// Rank r is shown as the display text of answer r, which save() maps back to r; rank 0
				// (no text) stays empty.
				int rank = Math.round(ranks.get(i));
				// A rank r is shown as the display text of answer r, which save maps back to r;
				// rank 0, meaning no text was chosen, stays empty.
				answerText.setText(rank > 0 ? question.getAnswers().get(rank - 1).getDisplayText() : "");
				
				TextView commentText = (TextView) view.findViewById(R.id.comments);
				commentText.setText(comments.get(i));
				containerLay.addView(view);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starting the video if is not playing
	 */
	public void startVideo(){
		if(mVideoView!=null && !mVideoView.isPlaying()){
			mVideoView.start();
			pausedBySelf = false;
			playPause.setBackgroundResource(R.drawable.media_pause);
		}
	}
	
	/**
	 * Pause the video if is playing
	 */
	public void pauseVideo(){
		if(mVideoView!=null && mVideoView.isPlaying()){
			mVideoView.pause();
			pausedBySelf = true;
			playPause.setBackgroundResource(R.drawable.media_play);
		}
	}
	
	//AsyncTask which downloads the file and saves it locally
	private class downloadFileAsynch extends AsyncTask<String, String, String>{

		protected String doInBackground(String... params) {
			// Links on the YouTube watch page are not downloaded; any other URL is saved under the
			// "VIDEO" directory.
			if(!params[0].contains("http://www.youtube.com/watch?v=")){
				FileUtilities.downloadAndSaveFile(params[0], "VIDEO", mContext);
			}
			
			return null;
		}
		
	}
	
	//hides the loading bar if the video fails to be displayed
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener(){

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			//loadingbar is not visible
			ProgressBar mProgressBar = (ProgressBar)view.findViewById(R.id.progress_bar);
			mProgressBar.setVisibility(View.GONE);
			return false;
		}
	};

	/**
	 * Stores the rating entries in the response and validates the answer. 
	 */
	@Override
	public boolean save(final Section section) throws Exception {
		boolean valid = false;
		
		// The display texts are kept in answer order, so a row's label maps to its 1-based rank.
		final List<String> currentAnswers = new ArrayList<String>();
		for (int i = 0; i < section.getQuestions().get(0).getAnswers().size(); i++) {
			currentAnswers.add(section.getQuestions().get(0).getAnswers().get(i).getDisplayText()); 
		}
		
		final List<Float> seconds = new ArrayList<Float>();
		final List<Float> ranks = new ArrayList<Float>();
		final List<String> commets = new ArrayList<String>();
		
		final Question question = section.getQuestions().get(0);

		//the first child is the slider, the following ones are rating entries
		for (int i = 1; i < containerLay.getChildCount(); i++) {
			// Row layouts are read by child position: child 0 holds the time, child 2 the rating
			// label and child 3 the comment.
			RelativeLayout view = (RelativeLayout) containerLay.getChildAt(i);
			TextView time = (TextView) view.getChildAt(0);
			TextView value = (TextView) view.getChildAt(2);
			
			seconds.add(Float.parseFloat(time.getText().toString()));
			// The rank is the label's index plus one, so "4" at index 3 gives 4. A label missing
			// from the list gives indexOf -1, which becomes rank 0.
			ranks.add((float) currentAnswers.indexOf(value.getText().toString())+1);
			if (section.getSubtype().equals("B")) {
				TextView comment = (TextView) view.getChildAt(3);
				commets.add(comment.getText().toString());
			}else{
				commets.add("");
			}
		}

		// The response is written before validation, so rows are stored even when save returns
		// false.
		question.getResponse().setSeconds(seconds);
		question.getResponse().setRanks(ranks);
		question.getResponse().setCommets(commets);
		question.getResponse().setDuration(String.valueOf(mVideoView.getDuration()/1000));
		
		// The participant must watch past getNumTasks seconds. With 30 and a position of 25000 ms,
		// 25 ≤ 30 fails; integer division drops the milliseconds.
		if(section.getNumTasks()>0 && (mVideoView.getCurrentPosition()/1000)<=section.getNumTasks()){
			validationMsg = mContext.getResources().getString(R.string.error_tube_pulse, section.getNumTasks());
			valid = false;
		}
		else if (section.isRequired() && containerLay.getChildCount()<2) {
			validationMsg =  mContext.getResources().getString(R.string.generaliz_validation_msg);
			valid = false;
		}else{
			// Playback is paused only when validation passes, so the video keeps playing while the
			// participant corrects an error.
			mVideoView.pause();
			valid = true;
		}
		return valid;
	}
	
	public boolean goingBack() {
		return true;
	}

	@Override
	public boolean requiresScroll() {
		return false;
	}

	public String getValidationMessage() {
		return validationMsg;
	}
}
