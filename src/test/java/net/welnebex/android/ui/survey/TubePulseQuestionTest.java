/*
 * Drives, under Robolectric, a survey question that plays a video and records slider ratings
 * stamped with the playback time. Each test opens a screen through SurveyScreens, taps the slider
 * with rate, and then checks what SurveyScreens.next returns and the JSON that SurveyScreens.held
 * gives back. Subtype A saves ratings with their seconds and shows them again after Back. Subtype
 * B pauses for a required comment on each rating and will not move on until enough of the video
 * has played.
 */
package net.welnebex.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;

import net.welnebex.android.FileUtilities;
import net.welnebex.android.Launcher;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Rating a video while it plays (P); subtype B asks a comment for each rating. */
@RunWith(RobolectricTestRunner.class)
public class TubePulseQuestionTest {

	/** Taps the rating slider at a fraction of its width. */
	private static void rate(TakeSurvey screen, float at) {
		View slider = screen.findViewById(R.id.frequency_slider);
		// The tap point is taken inside the padding, so 0 and 1 hit the ends of the track; 0.95
		// lands 95% along the usable width.
		float x = slider.getPaddingLeft() + at * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point, 50 ms apart, make a tap rather than a drag.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
		// Runs the work posted to the main looper, so the rating's effects exist before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingsGivenWhilePlayingAreSavedWithTheirTime() throws Exception {
		TakeSurvey screen = SurveyScreens.open(14, "P", "A", true);
		final VideoView video = (VideoView) screen.findViewById(R.id.video_view);
		String url = "http://api.welnebex.example/media/advert.mp4";
		assertEquals(url, shadowOf(video).getVideoURIString());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// next returns the validation message while nothing is rated, and "" once it moves on.
		assertEquals(screen.getString(R.string.generaliz_validation_msg), SurveyScreens.next(screen));

		// once the stream is prepared the question keeps a local copy
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		final File copy = new File(FileUtilities.getDirectoryLocation(screen, "VIDEO"), "advert.mp4");
		// settle is given the condition that the local copy holds data.
		assertTrue(Launcher.settle(() -> copy.length() > 0));

		// The rating is stamped with this position: 3000 ms is saved as second 3.
		video.seekTo(3000);
		rate(screen, 0.95f);
		assertEquals("3.0 \nDislike\n", Launcher.texts(((ViewGroup) screen.findViewById(
				R.id.tubepulse_container)).getChildAt(1)));
		assertEquals("", SurveyScreens.next(screen));
		JSONObject held = SurveyScreens.held(140601);
		// seconds and ranks are parallel arrays with one entry per rating.
		assertEquals("[3]", held.getJSONArray("seconds").toString());
		assertEquals("[3]", held.getJSONArray("ranks").toString());

		SurveyScreens.press(screen, "Back"); // the rating is shown again as its answer, which save maps back
		// Shown again after Back, the text has no space after "3.0", unlike the first display.
		assertEquals("3.0\nDislike\n", Launcher.texts(((ViewGroup) screen.findViewById(
				R.id.tubepulse_container)).getChildAt(1)));
	}

	@Test
	public void commentIsAskedAndTheVideoMustBeWatchedLongEnough() throws Exception {
		TakeSurvey screen = SurveyScreens.open(14, "P", "B", false);
		VideoView video = (VideoView) screen.findViewById(R.id.video_view);
		video.seekTo(2000);
		rate(screen, 0.05f);
		// In subtype B a rating pauses playback while the comment dialog is open.
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.done).performClick();
		// An empty comment gives a toast and leaves the dialog up.
		assertEquals(screen.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());
		((TextView) ask.findViewById(R.id.comment)).setText("Catchy tune");
		ask.findViewById(R.id.done).performClick();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

		// At 2000 ms the check fails; after seeking to 6000 ms it passes.
		assertEquals("Please watch more than 5 seconds of the video.", SurveyScreens.next(screen));
		video.seekTo(6000);
		assertEquals("", SurveyScreens.next(screen));
		JSONObject held = SurveyScreens.held(140701);
		assertEquals("[\"Catchy tune\"]", held.getJSONArray("comments").toString());
		// A tap at 0.05 gives rank 1, where 0.95 gave 3.
		assertEquals("[1]", held.getJSONArray("ranks").toString());
	}
}
