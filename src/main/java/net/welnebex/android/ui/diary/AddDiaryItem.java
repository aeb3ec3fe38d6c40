/*
 * Lets the user write a diary note, optionally attach an image, audio clip or video, and submit
 * the note text. Each of ImageOptions, AudioOptions and VideoOptions clears any earlier preview,
 * sets mType and calls showOptionDialog. That dialog calls performAction, which records
 * mCaptureType and launches a capture or picker activity. onActivityResult then calls parseData to
 * set contentUri and show the preview. The Done action submits the current user and note text
 * through SubmitNewDiary. On success, asyncTaskCompleted hands the returned list to Diary through
 * its static fields and finishes with RESULT_OK.
 */
package net.welnebex.android.ui.diary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.markupartist.android.widget.ActionBar;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.service.AudioPlayer;
import net.welnebex.android.service.SubmitNewDiary;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.AudioVideoPlayer;
import net.welnebex.android.ui.WelneBexAction;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.out_smart_flu.R;

public class AddDiaryItem extends WelneBexActivity
		implements WelneBexAsyncTask.IWelneBexAsyncTaskListener<List<DiaryItem>>, View.OnClickListener {
	/**
	 * Created anew in every onResume and unregistered in onPause; SubmitNewDiary receives
	 * whichever instance is current when Done is pressed.
	 */
	private LocationService locationService;
	/**
	 * Remembers whether the pending result comes from capture or browse; onActivityResult reads
	 * this instead of requestCode.
	 */
	private int mCaptureType;
	/**
	 * CAPTURE and CHOOSE serve both as request codes and as the source selector passed to the
	 * create*ChooserIntent methods.
	 */
	private int CAPTURE = 1111;
	private final int CHOOSE = 2222;
	private ImageView mImageView;
	private EditText txtNote;
	private View preview = null;
	private LayoutInflater inflater;
	private LinearLayout containerLay;
	protected ViewGroup filePreview;
	/**
	 * URI of the current attachment. A photo capture sets it before launch; every other case sets
	 * it from the result Intent; each *Options method resets it to null.
	 */
	protected Uri contentUri;
	/**
	 * One of "Image", "Audio" or "Video", set by the *Options methods and compared with equals in
	 * onActivityResult, parseData and fileLoaded.
	 */
	private String mType;
	private ImageButton pause;
	private ImageButton stop;
	private ImageButton play;
	private AudioPlayer audioPlayerTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_diary_item);
		final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar);
		setHomeAction(actionBar);
		// Done starts disabled and is re-enabled only by the text watcher, so an empty note cannot
		// be submitted.
		final int doneIndx = actionBar.addAction(new DoneAction(this));
		actionBar.enableActionAt(doneIndx, false);
		actionBar.setTitle(R.string.my_notes);
		inflater = LayoutInflater.from(this);
		containerLay = (LinearLayout) findViewById(R.id.container_view);
		mImageView = (ImageView) findViewById(R.id.multimedia_imageview);
		txtNote = (EditText) findViewById(R.id.txtNote);
		TextWatcher txtWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text enables Done, including whitespace: a single space enables
				// it, and deleting back to "" disables it.
				final boolean enable = !"".equals(txtNote.getText().toString());
				actionBar.enableActionAt(doneIndx, enable);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		};
		txtNote.addTextChangedListener(txtWatcher);
		audioPlayerTask = AudioPlayer.getPlayer(this);
	}

	private void showOptionDialog(final char c) {
		// Stops any playing clip, because the attachment and contentUri are about to be replaced.
		audioPlayerTask.stop();
		new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(R.drawable.appicon))

				.setTitle(getResources().getString(R.string.option_chooser_title))
				.setPositiveButton("Capture", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						performAction("Capture", c);
					}
				})

				.setNegativeButton("Browse", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						performAction("Browse", c);
					}
				}).show();
	}

	/**
	 * media is 'I', 'A' or 'V', and any other char does nothing; any type other than "Capture" is
	 * handled as Browse.
	 */
	private void performAction(String type, char media) {
		switch (media) {
		case 'I':
			if (type.equals("Capture")) {
				mCaptureType = CAPTURE;
				// This call also points contentUri at the file the camera will write.
				Intent intentBrowseFiles = createImageChooserIntent(CAPTURE);
				startActivityForResult(intentBrowseFiles, CAPTURE);

			} else {
				mCaptureType = CHOOSE;
				startActivityForResult(Intent.createChooser(createImageChooserIntent(CHOOSE), "Pick file from"),
						CHOOSE);
			}
			break;
		case 'A':
			// Builds the audio preview with play, pause and stop wired to onClick. It joins
			// containerLay now, but containerLay stays GONE until onActivityResult receives a
			// result.
			preview = inflater.inflate(R.layout.survey_audio_preview, containerLay, false);
			filePreview = (ViewGroup) findViewById(R.id.filePreview);
			play = (ImageButton) preview.findViewById(R.id.btnPlayAudio);
			pause = (ImageButton) preview.findViewById(R.id.btnPauseAudio);
			stop = (ImageButton) preview.findViewById(R.id.btnStopAudio);
			play.setOnClickListener(this);
			pause.setOnClickListener(this);
			stop.setOnClickListener(this);
			containerLay.addView(preview);
			if (type.equals("Capture")) {

				mCaptureType = CAPTURE;
				Intent intentBrowseFiles = createAudeoChooserIntent(CAPTURE);
				startActivityForResult(intentBrowseFiles, CAPTURE);
			} else {
				mCaptureType = CHOOSE;
				startActivityForResult(Intent.createChooser(createAudeoChooserIntent(CHOOSE), "Pick file from"),
						CHOOSE);
			}
			break;
		case 'V':
			// The video preview has only a play button, which opens a separate player activity.
			preview = inflater.inflate(R.layout.survey_video_preview, containerLay, false);
			play = (ImageButton) preview.findViewById(R.id.btnPlayVideo);
			play.setOnClickListener(this);
			containerLay.addView(preview);
			if (type.equals("Capture")) {
				mCaptureType = CAPTURE;
				Intent intentBrowseFiles = createVideoChooserIntent(CAPTURE);
				startActivityForResult(intentBrowseFiles, CAPTURE);

			} else {
				mCaptureType = CHOOSE;
				startActivityForResult(Intent.createChooser(createVideoChooserIntent(CHOOSE), "Pick file from"),
						CHOOSE);
			}
			break;

		}
	}

	protected void onResume() {
		locationService = new LocationService(this);
		locationService.registerForLocationUpdate();
		super.onResume();

	}

	protected void onPause() {
		locationService.unregisterLocationUpdate();
		super.onPause();
	}

	// SERVICE AND PERSISTENCE CALLS
	@Override
	public void asyncTaskCompleted(Object sender, List<DiaryItem> result, boolean hadError) {
		// On error nothing changes, so the activity stays open with the note intact.
		if (!hadError) {
			// These static writes let Diary.onActivityResult rebuild its list from diaryItems
			// without fetching again.
			Diary.needsRefresh = true;
			Diary.diaryItems = result;
			setResult(RESULT_OK);
			finish();
		}

	}

	private Intent createAudeoChooserIntent(int source) {
		Intent recordIntent;
		if (source == CHOOSE) {
			recordIntent = new Intent(Intent.ACTION_GET_CONTENT);
			recordIntent.addCategory(Intent.CATEGORY_OPENABLE);
			recordIntent.setType("audio/*");
		} else {
			recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}
		return recordIntent;
	}

	/**
	 * Returns null for a source that is neither CHOOSE nor CAPTURE; CAPTURE opens the app's own
	 * VideoCapture activity.
	 */
	private Intent createVideoChooserIntent(int source) {
		Intent intentBrowseFiles = null;
		if (source == CHOOSE) {
			intentBrowseFiles = new Intent(Intent.ACTION_GET_CONTENT);
			intentBrowseFiles.addCategory(Intent.CATEGORY_OPENABLE);
			intentBrowseFiles.setType("video/*");
		} else if (source == CAPTURE) {
			intentBrowseFiles = new Intent(this, VideoCapture.class);
		}
		return intentBrowseFiles;
	}

	/**
	 * The three *Options methods differ only in mType and the media char, and each hides and
	 * empties the previews first.
	 */
	public void ImageOptions(View v) {
		mImageView.setVisibility(View.GONE);
		containerLay.removeAllViews();
		containerLay.setVisibility(View.GONE);
		mType = "Image";
		contentUri = null;
		showOptionDialog('I');
	}

	public void AudioOptions(View v) {
		mImageView.setVisibility(View.GONE);
		containerLay.removeAllViews();
		containerLay.setVisibility(View.GONE);
		mType = "Audio";
		contentUri = null;
		showOptionDialog('A');
	}

	public void VideoOptions(View v) {
		mImageView.setVisibility(View.GONE);
		containerLay.removeAllViews();
		containerLay.setVisibility(View.GONE);
		mType = "Video";
		contentUri = null;
		showOptionDialog('V');
	}

	private Intent createImageChooserIntent(int source) {
		Intent intent;

		if (source == CHOOSE) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
		} else {
			// The camera writes to the given EXTRA_OUTPUT file in the external storage root and
			// returns no URI, so contentUri is stored here before launch.
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			// Named by the current epoch milliseconds, e.g. Welnebex1400000000000.jpg, so
			// captures differ unless taken in the same millisecond.
			final String photoName = String.format("Welnebex%d.jpg", Calendar.getInstance().getTime().getTime());
			File photo = new File(Environment.getExternalStorageDirectory() + File.separator + photoName);
			Uri photoURI = Uri.fromFile(photo);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			contentUri = photoURI;
		}
		return intent;
	}

	/**
	 * In the condition below, && binds tighter than ||, so it reads: data present, or a successful
	 * image capture. A cancelled pick that returns no data does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that carry an Intent are parsed whatever resultCode says. A photo capture writes to
		// the stored URI and returns no Intent, so it is parsed when it succeeds.
		if (data != null || resultCode == RESULT_OK && mCaptureType == CAPTURE && mType.equals("Image")) {
			parseData(data, mCaptureType);
			// Images are shown in mImageView by fileLoaded; audio and video previews live in
			// containerLay, which becomes visible only here.
			if (!mType.equals("Image")) {
				containerLay.setVisibility(View.VISIBLE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Image browse and all audio and video results read the URI from data.getData(). An image
	 * capture ignores data and reuses the URI fixed at launch.
	 */
	public void parseData(Intent data, int captureType) {
		if (mType.equals("Image")) {
			if (captureType == CHOOSE) {
				Uri uriFile = data.getData();
				contentUri = uriFile;
				Log.d("Orvald", "Audio file URI: " + contentUri);
				fileLoaded(uriFile);
			} else if (captureType == CAPTURE) {
				fileLoaded(contentUri);
			}
		} else {
			Uri uriFile = data.getData();
			contentUri = uriFile;
			Log.d("Orvald", "Audio file URI: " + contentUri);
		}
	}

	/**
	 * Acts only for images; other types show their preview through containerLay instead.
	 */
	public void fileLoaded(Uri fileUri) {
		if (mType.equals("Image")) {
			mImageView.setVisibility(View.VISIBLE);
			mImageView.setImageURI(fileUri);
		}
	}

	public class DoneAction extends WelneBexAction {
		public DoneAction(Object tag) {
			super(tag, R.drawable.sel_btn_done);
		}

		@Override
		public void performAction(View view) {
			Utils.hideSoftKeyboard(view);
			// The activity is both the context and the completion listener, so asyncTaskCompleted
			// receives the result.
			SubmitNewDiary task = new SubmitNewDiary(AddDiaryItem.this, locationService, AddDiaryItem.this);

			task.setIsActive(true);
			task.execute(WelneBexApplication.UM.getCurrentUser(), txtNote.getText().toString());
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The first press starts the player with contentUri, and is skipped while it is null.
		// Later presses reset the path and resume, so a newly chosen clip is picked up.
		case R.id.btnPlayAudio:
			if (!audioPlayerTask.isAudioStarted()) {
				if (contentUri != null) {
					audioPlayerTask.execute(contentUri.toString());
				}
			} else {
				audioPlayerTask.setAudioPath(contentUri.toString());
				audioPlayerTask.resume();
			}
			break;

		case R.id.btnPauseAudio:
			audioPlayerTask.pause();
			break;

		case R.id.btnStopAudio:
			audioPlayerTask.stop();
			break;

		case R.id.btnPlayVideo:
			// Video plays in a separate activity, marked LOCAL_VIDEO and given the attachment URI
			// as a string.
			Intent playVideo = new Intent(this, AudioVideoPlayer.class);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_VIDEO);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH, contentUri.toString());
			startActivity(playVideo);
			break;
		}
	}
}
