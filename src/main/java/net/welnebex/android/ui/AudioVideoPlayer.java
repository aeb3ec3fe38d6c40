/*
 * Plays a local audio file or video whose path and type come from the launching intent's extras,
 * with play, pause and stop buttons. onCreate starts audio at once, while for video it registers
 * as surface callback so playVideo runs from surfaceCreated; any other type, STREAM_VIDEO
 * included, sets nothing up. Video starts only after both onPrepared and a valid
 * onVideoSizeChanged have reported, tracked by two flags that doCleanUp resets. onPause and
 * onDestroy release the player, so a later play builds a new one.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.welnebex.ResourceFinder;
import net.welnebex.android.Utils;
import net.welnebex.android.ui.out_smart_flu.R;

public class AudioVideoPlayer extends Activity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, View.OnClickListener {

    private static final String TAG = "MediaPlayerDemo";
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer mMediaPlayer;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private String path;
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private boolean mIsVideoPaused = false;
    /**
     * Kept as a field because onClick reads the resource type again on each play press.
     */
    Bundle extras;
    public static final String EXTRA_RESOURCE_PATH = "AudioVideoPlayer_EXTRA_RESOURCE_PATH";
	public static final String EXTRA_RESOURCE_TYPE = "AudioVideoPlayer_EXTRA_RESOURCE_TYPE" ;
   	public static final int LOCAL_AUDIO = 1;
	public static final int LOCAL_VIDEO = 4;
	public static final int STREAM_VIDEO = 5;
	
	private TextView txtPlayStatus;
	private ImageButton btnPlay;
	private ImageButton btnPause;
	private ImageButton btnStop;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.audio_video_player);
        
        txtPlayStatus = (TextView)findViewById(R.id.txtPlayStatus);
        btnPlay = (ImageButton)findViewById(R.id.btnPlayAudio);
        btnPause = (ImageButton)findViewById(R.id.btnPauseAudio);
        btnStop = (ImageButton)findViewById(R.id.btnStopAudio);
        
        btnPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        
        
    	extras = getIntent().getExtras();
        mPreview = (SurfaceView) findViewById(R.id.surface);
        // getInt returns 0 when the extra is absent, and 0 matches no case below, so no playback
        // is set up.
        int restype = extras.getInt(AudioVideoPlayer.EXTRA_RESOURCE_TYPE);
        path = extras.getString(AudioVideoPlayer.EXTRA_RESOURCE_PATH);
        
        switch (restype) {
	      	
        case AudioVideoPlayer.LOCAL_AUDIO:
	    		playAudio();
	    		break;
        case AudioVideoPlayer.LOCAL_VIDEO:
	    		// Video playback starts once the surface is created
	            holder = mPreview.getHolder();
	            holder.addCallback(this);
	            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	    		break;
        }
        
    }

    private void playVideo() {

        // Clearing the size and ready flags first means a fresh prepare must again see both
        // callbacks before startVideoPlayback runs.
        doCleanUp();
        try {
            // A null path is not matched by this check; only an empty string shows the toast and
            // returns before the player is touched.
            if("".equals(path)){
                // Tell the user to provide a media file URL.
                Toast.makeText(
                        AudioVideoPlayer.this,
                        "Please edit MediaPlayerDemo_Video Activity, "
                                + "and set the path variable to your media file path."
                                + " Your media file must be stored on sdcard.",
                        Toast.LENGTH_LONG).show();

                return;
            }
            
            // Create a new media player and set the listeners
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else{
                // A paused player resumes from its position and returns early; otherwise reset
                // puts it back in the idle state, which setDataSource requires.
                if (mIsVideoPaused){
                    mMediaPlayer.start();
                    mIsVideoPaused = false;
                    return;
                }
                else{
                    mMediaPlayer.reset();
                }
            }

            // Video goes through a Uri with the activity as context, whereas playAudio passes the
            // path string directly.
            mMediaPlayer.setDataSource(this, Uri.parse(path));	
            mMediaPlayer.setDisplay(holder);
            // prepare blocks until the media is ready; any exception from here on is logged below
            // and playback does not start.
            mMediaPlayer.prepare();
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }
    
    private void pause() {
        // Setting mIsVideoPaused makes the next play press resume rather than restart. An
        // IllegalStateException from pause leaves that flag false. After onPause released the
        // player there is nothing to pause.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        	try{
	        	mMediaPlayer.pause();
	            mIsVideoPaused = true;
        	} catch (IllegalStateException e) {
		        
	        }
    }
    
    private void playAudio() {

        try {

            if("".equals(path)){
                
                Toast.makeText(
                        AudioVideoPlayer.this,
                        "Please edit MediaPlayer_Audio Activity, "
                                + "and set the path variable to your audio file path."
                                + " Your audio file must be stored on sdcard.",
                        Toast.LENGTH_LONG).show();

            }
            
            // Create or reset the media player
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            } else{
            	// Resetting on every call means play restarts the audio from the beginning rather
            	// than resuming.
            	mMediaPlayer.reset();
            }
            
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // The status string is found by resource name through ResourceFinder rather than by a
            // direct R.string reference.
            txtPlayStatus.setText(ResourceFinder.getResourceId(this, R.string.class, "playing_audio"));
            
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
        }
    }    
    

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        // Only logs; buffering progress does not change playback or the UI.
        Utils.printLog(TAG, "onBufferingUpdate percent:" + percent, 'd');

    }

    public void onCompletion(MediaPlayer arg0) {
        Utils.printLog(TAG, "onCompletion called", 'd');
    }

    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Utils.printLog(TAG, "onVideoSizeChanged called", 'v');
        // A zero dimension is ignored, leaving mIsVideoSizeKnown false so playback keeps waiting
        // for a valid report.
        if (width == 0 || height == 0) {
            Utils.printLog(TAG, "invalid video width(" + width + ") or height(" + height + ")", 'e');
            return;
        }
        mIsVideoSizeKnown = true;
        mVideoWidth = width;
        mVideoHeight = height;
        // Whichever of onVideoSizeChanged and onPrepared arrives second sees both flags true and
        // starts playback.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void onPrepared(MediaPlayer mediaplayer) {
        mIsVideoReadyToBePlayed = true;
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
            startVideoPlayback();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        playVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseMediaPlayer();
        doCleanUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        doCleanUp();
    }

    /**
     * Clearing mIsVideoPaused here keeps the next play press from taking the resume branch on a
     * player that no longer exists.
     */
    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mIsVideoPaused = false;
        }
    }

    private void doCleanUp() {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;
    }

    private void startVideoPlayback() {
        Utils.printLog(TAG, "startVideoPlayback", 'v');
        // Sizes the surface buffer to the reported video dimensions before starting, so the frame
        // matches the video.
        holder.setFixedSize(mVideoWidth, mVideoHeight);
        mMediaPlayer.start();
    }

	@Override
	public void onClick(View v) {
		if (v == btnPlay) {
			// A local audio file reports no video size, so unless paused it plays through playAudio.
			if (!mIsVideoPaused && extras.getInt(AudioVideoPlayer.EXTRA_RESOURCE_TYPE) == AudioVideoPlayer.LOCAL_AUDIO) {
				playAudio();
			} else {
				// Example: audio paused by pause() has mIsVideoPaused true, so play comes here,
				// and playVideo's paused branch resumes the same player instead of restarting it.
				playVideo();
			}
		}
		else
			if (v == btnPause) {
				pause();
			}else if (v == btnStop) {
				// Stop just closes the screen; onPause and onDestroy then release the player.
				finish();
			}
	}
}
