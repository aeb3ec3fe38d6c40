/*
 * Records one video from the camera into an MP4 file and returns that file's URI as the activity
 * result. onCreate configures the recorder before the layout exists. surfaceCreated then attaches
 * the preview surface and prepares the recorder, so recording can start only after that callback
 * has run. One button toggles between start and stop, and stopping hands back the path chosen in
 * initMediaRecorder. Destroying the surface stops any recording, releases the recorder and closes
 * the screen.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.ui.out_smart_flu.R;

public class VideoCapture extends Activity implements SurfaceHolder.Callback {
	MediaRecorder VideoRecorder;
	boolean videoRecording;
	SurfaceHolder surfaceHolder;
	/**
	 * Set once by initMediaRecorder and read when recording stops to build the result URI.
	 */
	private String filePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoRecording = false;
		VideoRecorder = new MediaRecorder();
		// Must run before the surface callbacks, because prepareMediaRecorder relies on the
		// sources, profile and output file already being set here.
		initMediaRecorder();

		setContentView(R.layout.video_capture);

		SurfaceView myVideoView = (SurfaceView) findViewById(R.id.surfaceView1);

		surfaceHolder = myVideoView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ImageButton btn = (ImageButton) findViewById(R.id.capture);

		final Animation animation = new AlphaAnimation(1, 0.4f); // Change alpha
																	// from
		// visible to invisible
		animation.setDuration(500); // duration - half a second
		animation.setInterpolator(new LinearInterpolator()); // do not alter
		// animation rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation
		// infinitely
		animation.setRepeatMode(Animation.REVERSE); // Reverse animation at the
														// end

		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (videoRecording) {
					VideoRecorder.stop();
					videoRecording = false;
					Uri uri = Uri.parse("file://" + filePath);
					Intent i = new Intent();
					i.setData(uri);
					setResult(RESULT_OK, i);
					onBackPressed();
				} else {
					v.startAnimation(animation);
					VideoRecorder.start();
					videoRecording = true;
					v.setTag("Stop Recording");
				}
			}
		});
	}

	private void initMediaRecorder() {
		// Set maximum resolution

		// Open Camera Parameter
		Camera camera = Camera.open();
		Camera.Parameters cameraParams = camera.getParameters();

		List<Camera.Size> supportedPreviewSizes = cameraParams
				.getSupportedPreviewSizes();
		// The camera is opened only to read its preview sizes, and is released before the recorder
		// takes the camera as its video source.
		camera.release();

		Camera.Size maxRes = null;
		int res = 0;
		boolean first = true;

		for (Camera.Size size : supportedPreviewSizes) {

			// Keeps the size with the largest pixel area, and ties keep the earlier size. For
			// example, 640x480 (307200) followed by 1280x720 (921600) leaves 1280x720.
			if (first || size.height * size.width > res) {
				first = false;
				maxRes = size;
				res = size.width * size.height;
			}
		}

		// Set the source of audio and video for the media recorder object
		VideoRecorder.reset();
		VideoRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		VideoRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

		// Get profile to set media out resource
		CamcorderProfile cp = CamcorderProfile
				.get(CamcorderProfile.QUALITY_HIGH);

		// update available resolution to selected size
		cp.videoFrameWidth = maxRes.width;
		// Replaces the high-quality profile's frame size with the largest preview size found
		// above.
		cp.videoFrameHeight = maxRes.height;
		cp.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		VideoRecorder.setProfile(cp);

		// The millisecond timestamp gives each recording its own file name.
		long timeStamp = Calendar.getInstance().getTimeInMillis();
		File file = SDCardUtils.getFile(this, "videos", "video" + timeStamp + ".mp4");
		
		filePath = file.getAbsolutePath();
		VideoRecorder.setOutputFile(filePath);
		// 60000 ms caps a recording at one minute.
		VideoRecorder.setMaxDuration(60000);

	}

	private void prepareMediaRecorder() {

		// Needs a live surface, which is why this runs from surfaceCreated.
		VideoRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		// A recorder that failed to prepare cannot start, so the screen closes without a result.
		try {
			VideoRecorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		prepareMediaRecorder();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only an active recording is stopped before the recorder is released and the screen
		// closes.
		if (videoRecording) {
			VideoRecorder.stop();
			videoRecording = false;
		}
		VideoRecorder.release();
		this.finish();
	}
}// end of the video class
