/*
 * Lets the user capture or pick a single image, audio or video item, chosen by the "type" extra,
 * and preview it. onCreate adds audio controls or a video play button and then asks whether to
 * Capture or Browse; upload records that mode and starts a camera, recorder, VideoCapture screen
 * or system content chooser. onActivityResult passes the result to parseData, which sets
 * contentUri and loads it into the image view. The play, pause and stop buttons drive one
 * AudioPlayer with contentUri; Send only closes the screen, and Retake asks again.
 */
package net.welnebex.android.ui.diary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Calendar;

import net.welnebex.android.service.AudioPlayer;
import net.welnebex.android.ui.AudioVideoPlayer;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.out_smart_flu.R;

public class DiaryMultimediaActivity extends WelneBexActivity implements View.OnClickListener {

	private LinearLayout containerLay;
	/**
	 * The current media URI: set before launch for photo capture, and otherwise taken from the
	 * returned intent.
	 */
	protected Uri contentUri;
	protected ViewGroup filePreview;
	ImageView mImageView;
	/**
	 * Request codes that are also stored in mCaptureType, which onActivityResult uses in place of
	 * the request code to choose how to parse the result.
	 */
	private int CAPTURE  = 111;
	private final int CHOOSE  = 222;
	private Button mSendButton;
	private Button mRetakeButton;
	private int mCaptureType;
	private ImageButton play;
	private ImageButton stop;
	private ImageButton pause;
	/**
	 * Expected to be "Image", "Audio" or "Video", the values DiaryComments sends.
	 */
	String mType = null;
	private AudioPlayer audioPlayerTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diary_multimedia);
		containerLay = (LinearLayout)findViewById(R.id.container_view);
		mImageView = (ImageView) findViewById(R.id.multimedia_imageview);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) 
			mType = bundle.getString("type");
		LayoutInflater inflater = LayoutInflater.from(this);
		Log.d("DiaryMultimedia", "Multimedia type: " + mType);
		View preview;
		// Only audio and video add a preview view; an image is shown in mImageView alone.
		if(mType.equals("Audio")) {
			preview = inflater.inflate(R.layout.survey_audio_preview,
					containerLay, false);			
			// Looked up in the activity layout, not in the inflated audio preview.
			filePreview = (ViewGroup) findViewById(R.id.filePreview);			
			play = (ImageButton) preview.findViewById(R.id.btnPlayAudio);
			pause = (ImageButton) preview.findViewById(R.id.btnPauseAudio);
			stop = (ImageButton) preview.findViewById(R.id.btnStopAudio);
			play.setOnClickListener(this);
			pause.setOnClickListener(this);
			stop.setOnClickListener(this);
			containerLay.addView(preview);		
 		}else if(mType.equals("Video")) {
 			preview = inflater.inflate(R.layout.survey_video_preview, containerLay, false);				
			play = (ImageButton) preview.findViewById(R.id.btnPlayVideo);
			play.setOnClickListener(this);
			containerLay.addView(preview);
		}
		mSendButton = (Button) findViewById(R.id.send_mulimedia_comment);
		mRetakeButton = (Button) findViewById(R.id.retake_mulimedia_comment);
		mSendButton.setOnClickListener(this);
		mRetakeButton.setOnClickListener(this);
		// The choice dialog opens on every creation, so each launch starts by picking a source.
		showOptionDialog();
		audioPlayerTask = AudioPlayer.getPlayer(this);
	}
	private void showOptionDialog() {
		new AlertDialog.Builder(this) 
		.setIcon(getResources().getDrawable(R.drawable.appicon))
		.setTitle("In order to procede Please choose one option.")
		.setPositiveButton("Capture", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					upload("Capture");
				}
		}).setNegativeButton("Browse",    
				new DialogInterface.OnClickListener() {
      		public void onClick(DialogInterface dialog, int whichButton) {
      			upload("Browse");
      		}
		}).show();
	}
	
	/**
	 * The subtype strings match the dialog button labels; a type other than the three known values
	 * starts no activity.
	 */
	private void upload(String subtype) {
        if (subtype.equals("Capture")) {
        	mCaptureType = CAPTURE;
        	Intent intentBrowseFiles;
        	if(mType.equals("Audio")) {
        		intentBrowseFiles = createAudeoChooserIntent(CAPTURE);
        		// Capture requests launch their intent directly, while Browse requests below are
        		// wrapped in a chooser titled "Pick file from".
        		startActivityForResult(intentBrowseFiles, CAPTURE);        		
        	}else if(mType.equals("Image")){
        		intentBrowseFiles = createImageChooserIntent(CAPTURE);
        		startActivityForResult(intentBrowseFiles, CAPTURE);
        	}else if(mType.equals("Video")){
        		intentBrowseFiles = createVideoChooserIntent(CAPTURE);
        		startActivityForResult(intentBrowseFiles, CAPTURE);
        	}
        } else if (subtype.equals("Browse")) {
        	mCaptureType = CHOOSE;
        	if(mType.equals("Audio")) {
        		startActivityForResult(Intent.createChooser(createAudeoChooserIntent(CHOOSE), "Pick file from"), CHOOSE);        		
        	}else if(mType.equals("Image")){
        		startActivityForResult(Intent.createChooser(createImageChooserIntent(CHOOSE), "Pick file from"), CHOOSE);
        	}else if(mType.equals("Video")){
        		startActivityForResult(Intent.createChooser(createVideoChooserIntent(CHOOSE), "Pick file from"), CHOOSE);
        	}
        }
    }
	
	/**
	 * Browse asks for any openable video; capture opens the VideoCapture screen. Any other source
	 * code returns null.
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
     * Any source other than CHOOSE is treated as a recording request.
     */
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
    
    private Intent createImageChooserIntent(int source) {
        Intent recordIntent;
        if (source == CHOOSE) {
        	recordIntent = new Intent(Intent.ACTION_GET_CONTENT);
        	recordIntent.addCategory(Intent.CATEGORY_OPENABLE);
        	recordIntent.setType("image/*");
        } else {
            recordIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The name comes from the current time in milliseconds, e.g. time 123 gives
            // "Welnebex123.jpg", so repeated captures do not overwrite each other.
            String fn = String.format("Welnebex%d.jpg", Calendar.getInstance().getTime().getTime());
			// The file goes in the external storage root.
			File sd = new File(Environment.getExternalStorageDirectory() + File.separator + fn);
    		Uri outputFileUri = Uri.fromFile(sd);
    		recordIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    		// Stored before launch because the camera writes to this URI, and parseData reads it
    		// back for image captures.
    		contentUri = outputFileUri;
        }
        
        return recordIntent;
    }
	
	/**
	 * In the test && groups before ||, so any non-null intent is parsed whatever the result code,
	 * and a null intent proceeds only for an OK photo capture.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A null result intent, as on cancel, closes the whole screen; a photo capture returns none
		// on success, as the camera writes to the stored URI.
		if(data != null || resultCode == RESULT_OK && mCaptureType == CAPTURE && mType.equals("Image")) {
			parseData(data, mCaptureType);
			// Images keep the container's current visibility; audio and video make the container
			// visible.
			if(mType.equals("Image")){
				
			}else {
				containerLay.setVisibility(View.VISIBLE);
			}
		} else {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * For CHOOSE the URI always comes from the intent; for CAPTURE it comes from the intent except
	 * for images, which keep the URI stored before launch.
	 */
	public void parseData(Intent data, int captureType) {
        Uri uriFile;
        if (captureType == CHOOSE) {
            uriFile = data.getData();
            contentUri = uriFile;
            Log.d("DiaryMultimedia", "Audio file URI: " + contentUri);
            fileLoaded(uriFile);
        } else if (captureType == CAPTURE) {
            // Only the camera writes to the stored URI; the recorders return theirs.
            if (!mType.equals("Image"))
                contentUri = data.getData();
            fileLoaded(contentUri);
        }
    }
	 /**
	  * Every type, audio and video included, is loaded into the image view and that view is made
	  * visible.
	  */
	 public void fileLoaded(Uri fileUri) {
	        Log.d("DiaryMultimedia", "File Url: "+fileUri);
	        mImageView.setVisibility(View.VISIBLE);
	        mImageView.setImageURI(fileUri);
	    }
	 /**
	  * These audio methods only forward to the AudioPlayer obtained in onCreate.
	  */
	 public void startAudio(String path) {
			audioPlayerTask.execute(path);
	}

	public  boolean isAudioStarted() {
		return audioPlayerTask.isAudioStarted();
	}

	public void pauseAudio() {
		audioPlayerTask.pause();
	}

	public  void resumeAudio() {
		audioPlayerTask.resume();
	}

	public  void stopAudio() {
		audioPlayerTask.stop();
	}
	public void setAudioPath(String path){
		audioPlayerTask.setAudioPath(path);
	}

	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.btnPlayAudio:
			// The first press starts playback of contentUri, and does nothing while contentUri is
			// null; later presses set the path again and resume.
			if(!isAudioStarted()){
				if(contentUri != null)
					startAudio(contentUri.toString());
			}else{
				setAudioPath(contentUri.toString());
				resumeAudio();
			}
			break;
		case R.id.btnPauseAudio:
			pauseAudio();
			break;
		case R.id.btnStopAudio:
			stopAudio();
			break;
		case R.id.send_mulimedia_comment:
			// Send only closes the screen; nothing here uploads the selected media.
			finish();
			break;
		case R.id.retake_mulimedia_comment:
			// Retake reopens the choice dialog, and the next result replaces contentUri.
			showOptionDialog();
			break;
		case R.id.btnPlayVideo:
			// Plays the selected video in AudioVideoPlayer as a local video, using the string form
			// of contentUri as its path.
			Intent playVideo = new Intent(this, AudioVideoPlayer.class);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_VIDEO);
			playVideo.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH,contentUri.toString());
			startActivity(playVideo);
			break;
		default:
			// Compares the stored button objects for any clicked view whose id matched no case
			// above.
			if(view == play) {
				if(!isAudioStarted()){
					if(contentUri != null)
						startAudio(contentUri.toString());
				}else{
					setAudioPath(contentUri.toString());
					resumeAudio();
				}
			} else if(view == pause) {
				pauseAudio();
			} else if(view == stop) {
				stopAudio();
			}
		}
	}
}
