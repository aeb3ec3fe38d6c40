/*
 * Drives three media screens on Robolectric's shadow camera, media player and surface view: the
 * full-screen image preview, the audio/video player with a local video and a local audio file, and
 * the video recorder. No real surface or media engine exists. createSurface fires the surface
 * callbacks the screens registered. The media-player shadow is given an 8000 ms clip for any
 * source, and a create listener captures each new MediaPlayer. backCamera registers one
 * back-facing camera with a high-quality profile. Each test then clicks the screen's buttons and
 * checks the player state, the finishing flag or the result intent.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import net.welnebex.android.Launcher;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.StubServer;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The full-screen image, the local video player and the video recorder. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

	/** What Android does once a SurfaceView's surface exists. */
	public static void createSurface(SurfaceView view) {
		// Only callbacks already added when this is called are notified, so it must run after the
		// screen is set up.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			// Only creation is simulated; surfaceChanged is never sent.
			cb.surfaceCreated(holder);
		}
	}

	@Test
	public void imagePreviewShowsTheImageFullScreenAndCloses() throws Exception {
		StubServer.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePreview.class)
				.putExtra(ImagePreview.EXTRA_IMAGE_URL, "http://api.imagehost.example/images/beach.png")
				.putExtra(ImagePreview.EXTRA_TITLE, "Beach");
		final Activity screen = Robolectric.buildActivity(ImagePreview.class, intent).setup().get();
		assertTrue(Launcher.texts(screen.getWindow().getDecorView()).contains("Beach"));
		final ImageView image = (ImageView) screen.findViewById(R.id.imgPreview);
		// The drawable is not set during setup itself, so the check is made through settle.
		assertTrue(Launcher.settle(() -> image.getDrawable() != null));

		// The title bar is the first child of the image's parent, and its second child is the
		// close control.
		ViewGroup bar = (ViewGroup) ((ViewGroup) image.getParent()).getChildAt(0);
		bar.getChildAt(1).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void audioVideoPlayerPlaysPausesAndStopsALocalVideo() throws Exception {
		File video = SDCardUtils.getFile(RuntimeEnvironment.getApplication(), "videos", "clip.mp4");
		// An empty file is enough, because the shadow player's duration comes from the info
		// provider below.
		new FileOutputStream(video).close();
		// Every source reports an 8000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
		// One-element array so the lambda can store the player the screen creates; a later player
		// overwrites it.
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioVideoPlayer.class)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_VIDEO)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH, Uri.fromFile(video).toString());
		Activity screen = Robolectric.buildActivity(AudioVideoPlayer.class, intent).setup().get();

		// The surface must exist before the player's source and playback are checked.
		createSurface((SurfaceView) screen.findViewById(R.id.surface));
		ShadowMediaPlayer media = shadowOf(player[0]);
		assertEquals(Uri.fromFile(video), media.getSourceUri());
		// the media engine reports the file prepared and its frame size
		media.invokePreparedListener();
		MediaPlayer.OnVideoSizeChangedListener size =
				ReflectionHelpers.getField(player[0], "mOnVideoSizeChangedListener");
		size.onVideoSizeChanged(player[0], 640, 360);
		// Playback runs once both preparation and a 640x360 frame size have been reported.
		assertTrue(player[0].isPlaying());

		screen.findViewById(R.id.btnPauseAudio).performClick();
		assertFalse(player[0].isPlaying());
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(player[0].isPlaying());
		screen.findViewById(R.id.btnStopAudio).performClick();
		// Stop closes the screen rather than only halting playback.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void audioVideoPlayerPlaysALocalAudioFileAgain() throws Exception {
		File audio = SDCardUtils.getFile(RuntimeEnvironment.getApplication(), "audio", "clip.mp3");
		new FileOutputStream(audio).close();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioVideoPlayer.class)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, AudioVideoPlayer.LOCAL_AUDIO)
				.putExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH, audio.getAbsolutePath());
		ActivityController<AudioVideoPlayer> controller = Robolectric.buildActivity(AudioVideoPlayer.class, intent).setup();
		Activity screen = controller.get();
		// Local audio plays straight after setup, with no surface created.
		assertTrue(player[0].isPlaying());
		// Idling 9 s of main-looper time passes the 8000 ms clip length, so the player reaches the
		// end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9)); // the clip ends
		assertFalse(player[0].isPlaying());
		// Play after the end starts the clip again.
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(player[0].isPlaying());

		// back from the background, where the player was released: pause, then play again
		controller.pause().resume();
		// player[0] holds the newest player created, since the create listener overwrites it on
		// each creation.
		screen.findViewById(R.id.btnPauseAudio).performClick();
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(player[0].isPlaying());
	}

	/** The device: a back camera that can record in high quality. */
	public static void backCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Profile for camera 0 at QUALITY_HIGH: 60 s, MPEG-4 with H.264 at 2000000 bit/s, 30
		// frames/s, 1280x720, and AAC audio at 96000 bit/s, 44100 Hz, one channel.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
				60, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				2000000, 30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	@Test
	public void videoCaptureRecordsAndReturnsTheFileUri() throws Exception {
		backCamera();
		Activity screen = Robolectric.buildActivity(VideoCapture.class).setup().get();
		// The preview surface must exist before recording.
		createSurface((SurfaceView) screen.findViewById(R.id.surfaceView1));
		// The first tap starts recording, and the screen stays open.
		screen.findViewById(R.id.capture).performClick();
		assertFalse(screen.isFinishing());
		// The second tap stops recording and returns the file.
		screen.findViewById(R.id.capture).performClick();

		ShadowActivity shadow = shadowOf(screen);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		Uri uri = shadow.getResultIntent().getData();
		assertNotNull(uri);
		assertEquals("file", uri.getScheme());
		File dir = SDCardUtils.getFile(screen, "videos", "");
		// The file sits directly in the app's videos folder.
		assertEquals(dir.getAbsolutePath(), new File(uri.getPath()).getParent());
		// The name is video followed by digits, ending in .mp4.
		assertTrue(uri.getLastPathSegment().matches("video\\d+\\.mp4"));
	}
}
