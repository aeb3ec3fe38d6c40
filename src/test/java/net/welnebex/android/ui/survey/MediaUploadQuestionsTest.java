/*
 * Checks the media answers of survey 14, section L: recorded audio, camera video, camera photo,
 * gallery picture and a drawn signature. Each test opens the section through SurveyScreens and
 * supplies the media by answering the activity results the screen asks for. Some tests also play
 * the media back or check the preview. Each test then presses Next and uses assertSent to confirm
 * that the server holds the file name and the Base64 of the exact bytes. file() writes chosen
 * bytes into the "picked" directory resolved by SDCardUtils. MediaProvider takes the media store's
 * place so a photo keeps its file URI.
 */
package net.welnebex.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import net.welnebex.android.Launcher;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.ui.AudioVideoPlayer;
import net.welnebex.android.ui.MediaScreensTest;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.VideoCapture;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio (L/D), video (L/C), photo (L/B), picture (L/A) and signature (L/E) answers, sent with the survey. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadQuestionsTest {

	private static File file(TakeSurvey screen, String name, byte[] content) throws Exception {
		// SDCardUtils chooses the location. The content needs no real media format, because only
		// the bytes sent are compared.
		File f = SDCardUtils.getFile(screen, "picked", name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		// Closing before use makes sure every byte is on disk when the screen reads the file.
		out.close();
		return f;
	}

	private static void assertSent(long questionId, String fileName, byte[] content) throws Exception {
		// held returns the server's stored answer for the question id; 140101 is survey 14,
		// section 01, question 01 under the survey*100+n scheme.
		JSONObject held = SurveyScreens.held(questionId);
		assertEquals(fileName, held.getString("fileName"));
		// NO_WRAP makes the expected value one unbroken Base64 line, which is the form compared
		// against the held content.
		assertEquals(Base64.encodeToString(content, Base64.NO_WRAP), held.getString("fileContent"));
	}

	@Test
	public void recordedAudioPlaysAndIsSent() throws Exception {
		// Every source reports 4000 ms and no preparation delay, so the player can be prepared and
		// started without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		final MediaPlayer[] player = new MediaPlayer[1];
		// The create listener captures the player the screen makes, because the test has no other
		// handle on it.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
		TakeSurvey screen = SurveyScreens.open(14, "L", "D", true);
		// Next before anything is recorded must fail as an unanswered section.
		assertEquals(screen.getString(R.string.error_section_not_answered), SurveyScreens.next(screen));

		screen.findViewById(R.id.btnCapture).performClick();
		ShadowActivity shadow = shadowOf(screen);
		// Capture asks the system sound recorder for a result rather than recording in-app.
		Intent recorder = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, recorder.getAction());
		byte[] voice = "a voice note".getBytes("UTF-8");
		File note = file(screen, "note.3gp", voice);
		// The recorder's reply hands back a file URI, as a recorder app would.
		shadow.receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(note)));

		screen.findViewById(R.id.btnPlayAudio).performClick();
		// Idling lets the prepare-and-start callbacks run before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.fromFile(note), shadowOf(player[0]).getSourceUri());
		assertTrue(player[0].isPlaying());
		screen.findViewById(R.id.btnPauseAudio).performClick();
		assertFalse(player[0].isPlaying());
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertTrue(player[0].isPlaying());
		screen.findViewById(R.id.btnStopAudio).performClick();
		// Stop leaves the player in the END state, so stop also releases it.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

		assertEquals("", SurveyScreens.next(screen));
		// The name sent is the recorded file's own name, with its bytes unchanged.
		assertSent(140101, "note.3gp", voice);
	}

	@Test
	public void videoRecordedWithTheCameraPlaysAndIsSent() throws Exception {
		// The in-app VideoCapture screen needs a back camera to be present.
		MediaScreensTest.backCamera();
		TakeSurvey screen = SurveyScreens.open(14, "L", "C", true);
		screen.findViewById(R.id.btnCapture).performClick();
		ShadowActivity shadow = shadowOf(screen);
		Intent capture = shadow.getNextStartedActivityForResult().intent;
		assertEquals(VideoCapture.class.getName(), capture.getComponent().getClassName());

		// The capture screen is built from the intent the survey started, so it writes where the
		// survey expects.
		Activity recorder = Robolectric.buildActivity(VideoCapture.class, capture).setup().get();
		// Recording needs a created preview surface before the capture button works.
		MediaScreensTest.createSurface((SurfaceView) recorder.findViewById(R.id.surfaceView1));
		// The first click starts recording and the second stops it and sets the screen's result.
		recorder.findViewById(R.id.capture).performClick();
		recorder.findViewById(R.id.capture).performClick();
		Intent result = shadowOf(recorder).getResultIntent();
		byte[] video = "moving pictures".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(result.getData().getPath()); // what the recorder wrote
		out.write(video);
		out.close();
		// The recorder's own result code and intent are passed back, as if the activity had
		// finished.
		shadow.receiveResult(capture, shadowOf(recorder).getResultCode(), result);

		screen.findViewById(R.id.btnPlayVideo).performClick();
		Intent play = shadow.getNextStartedActivity();
		assertEquals(AudioVideoPlayer.class.getName(), play.getComponent().getClassName());
		// Playback goes to AudioVideoPlayer as a local video, with the path given as the URI
		// string.
		assertEquals(AudioVideoPlayer.LOCAL_VIDEO, play.getIntExtra(AudioVideoPlayer.EXTRA_RESOURCE_TYPE, 0));
		assertEquals(result.getData().toString(), play.getStringExtra(AudioVideoPlayer.EXTRA_RESOURCE_PATH));

		assertEquals("", SurveyScreens.next(screen));
		// The file name sent is the last segment of the URI the recorder returned.
		assertSent(140201, result.getData().getLastPathSegment(), video);
	}

	/** The device's media store: Android scans a file given to the camera; the file URI stays. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Any method name gets the path in arg back as a file URI under EXTRA_STREAM, so a scanned
		 * photo keeps its file URI.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * No queries, types, inserts or changes are served; these return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void photoTakenOrPictureChosenIsPreviewedAndSent() throws Exception {
		// The provider is registered under the media store's authority, so the screen's calls
		// there reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		TakeSurvey screen = SurveyScreens.open(14, "L", "B", true);
		assertEquals(screen.getString(R.string.error_section_not_answered), SurveyScreens.next(screen));
		screen.findViewById(R.id.btnCapture).performClick();
		ShadowActivity shadow = shadowOf(screen);
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

		// the camera app writes the photo where it was asked to
		Uri target = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The photo must sit at the EXTRA_OUTPUT path from the camera intent, because the result
		// carries no data.
		File photo = new File(target.getPath());
		// The target's directory may not exist yet.
		photo.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(photo);
		// A real 40 by 30 PNG, so the preview can decode it.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The null result data means the screen must load the photo from the path it asked for.
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		// A drawable in the preview and a visible preview frame show the photo was loaded.
		assertNotNull(((ImageView) screen.findViewById(R.id.ethnoPreview)).getDrawable());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.filePreview).getVisibility());

		assertEquals("", SurveyScreens.next(screen));
		// The bytes are read back from disk, so the comparison matches exactly what the camera
		// step wrote.
		assertSent(140401, photo.getName(), Files.readAllBytes(photo.toPath()));

		// the next section (L/A): a picture chosen from the gallery
		screen.findViewById(R.id.btnBrowse).performClick();
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File picture = file(screen, "breakfast.png", png.toByteArray());
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// A width of 30 shows the preview switched from the 40-wide photo to the chosen picture.
		assertEquals(30, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.ethnoPreview)).getDrawable()).getBitmap().getWidth());
		// A cancelled camera must leave the chosen picture in place, so breakfast.png is still
		// what is sent.
		screen.findViewById(R.id.btnCapture).performClick(); // then the camera is cancelled
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("", SurveyScreens.next(screen));
		// 140501 is question 01 of section 1405 under the id scheme.
		assertSent(140501, "breakfast.png", png.toByteArray());
	}

	private static void draw(View canvas) {
		// One stroke: down at (20,20), a move to (120,60) 50 ms later and up at (160,40) at 100
		// ms, all sharing the same down time.
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 60, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 160, 40, 0));
	}

	@Test
	public void signatureIsDrawnClearedAndSentAsAnImage() throws Exception {
		TakeSurvey screen = SurveyScreens.open(14, "L", "E", true);
		View canvas = screen.findViewById(R.id.signatureCanvas);
		draw(canvas);
		// Clear empties the canvas, so the required section fails again.
		screen.findViewById(R.id.btnClear).performClick();
		assertEquals(screen.getString(R.string.error_section_not_answered), SurveyScreens.next(screen));

		draw(canvas);
		assertEquals("", SurveyScreens.next(screen));
		// The signature is held under question 140301, with a file name built from that id.
		JSONObject held = SurveyScreens.held(140301);
		assertEquals("signature_140301.png", held.getString("fileName"));
		// DEFAULT decoding also accepts line breaks in the held Base64.
		byte[] png = Base64.decode(held.getString("fileContent"), Base64.DEFAULT);
		// The PNG has the canvas's width, so the whole canvas is saved rather than just the
		// stroke.
		assertEquals(canvas.getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());

		screen = SurveyScreens.open(14, "L", "E", false); // optional: a cleared signature is not sent
		draw(screen.findViewById(R.id.signatureCanvas));
		SurveyScreens.next(screen);
		// held confirms the first signature reached the server before it is cleared.
		SurveyScreens.held(140301);
		// The user goes Back, clears the signature and presses Next, and the saved answer must
		// then be removed, so fetch ends up null.
		SurveyScreens.press(screen, "Back");
		screen.findViewById(R.id.btnClear).performClick();
		SurveyScreens.next(screen);
		assertTrue(Launcher.settle(() -> SurveyScreens.fetch(140301) == null));
	}
}
