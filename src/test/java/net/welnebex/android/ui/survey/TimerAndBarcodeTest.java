/*
 * Tests the stopwatch and barcode scanning sections of TakeSurvey under Robolectric. A camera
 * shadow records the camera the app opens last, or throws when marked busy. The frame helper draws
 * an EAN-13 into a greyscale preview frame, and scan hands that frame to the recorded camera's
 * preview callback, as a real preview would. The barcode tests cover the look-up by the survey
 * service, the look-up in the product database and its need for a network, and a camera that
 * cannot be opened.
 */
package net.welnebex.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.util.Arrays;

import net.welnebex.android.Launcher;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** The stopwatch (T/S) and the barcode scan (T/F) sections. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimerAndBarcodeTest.OpenedCamera.class)
public class TimerAndBarcodeTest {

	/** Robolectric's camera, remembering the one the app opened last. */
	@Implements(Camera.class)
	public static class OpenedCamera extends ShadowCamera {
		/**
		 * Set on each successful open; scan delivers frames to this camera, so the scan button
		 * must be tapped first.
		 */
		static Camera last;
		/**
		 * Static and shared across tests, so whoever sets it must reset it.
		 */
		static boolean busy;

		@Implementation
		protected static Camera open() {
			if (busy) {
				// Stands in for the failure seen when another app holds the camera, so the app's
				// error path runs.
				throw new RuntimeException("Fail to connect to camera service");
			}
			return last = ShadowCamera.open(0);
		}
	}

	/** A 640x480 greyscale (Y800) preview frame showing an EAN-13 barcode. */
	private static byte[] frame(String ean) throws Exception {
		// The 400x200 code is placed at column 120 and row 140, so it ends at 520 across and 340
		// down, inside the 640x480 frame.
		BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, 400, 200);
		byte[] y = new byte[640 * 480];
		// One luminance byte per pixel: 255 is white background and 0 is a black module.
		Arrays.fill(y, (byte) 255);
		for (int r = 0; r < code.getHeight(); r++) {
			for (int c = 0; c < code.getWidth(); c++) {
				if (code.get(c, r)) {
					// The row-major index is (row + 140) * 640 + column + 120.
					y[(140 + r) * 640 + 120 + c] = 0;
				}
			}
		}
		return y;
	}

	/** Taps Scan (the question gives the button id 1002) and lets the camera deliver a frame. */
	private static void scan(TakeSurvey screen, String ean) throws Exception {
		screen.findViewById(1002).performClick();
		// Delivers the frame to the camera opened by the tap, as if the preview had captured it.
		shadowOf(OpenedCamera.last).invokePreviewCallback(frame(ean));
	}

	@Test
	public void stopwatchStartsStopsResetsAndSavesMinutesAndSeconds() throws Exception {
		TakeSurvey screen = SurveyScreens.open(13, "T", "S", true);
		final TextView time = (TextView) screen.findViewById(R.id.txtTimer);
		TextView start = (TextView) screen.findViewById(R.id.btnStart);
		// A stopwatch that was never started counts as no answer.
		assertEquals(screen.getString(R.string.start_time_to_give_ans), SurveyScreens.next(screen));

		start.performClick();
		// The display ticks in real time, so this polls until one second shows.
		assertTrue(Launcher.settle(() -> "00:01".equals(time.getText().toString())));
		start.performClick();
		screen.findViewById(R.id.btnReset).performClick();
		// Reset zeroes the display once the watch is stopped.
		assertEquals("00:00", time.getText().toString());

		start.performClick();
		assertTrue(Launcher.settle(() -> "00:01".equals(time.getText().toString())));
		start.performClick();
		// Waits past the next tick, so a stopped watch that kept counting would show 00:02.
		Thread.sleep(1200);
		Launcher.settle(() -> true);
		assertEquals("00:01", time.getText().toString());
		assertEquals("", SurveyScreens.next(screen));
		// The time is saved as minutes and seconds text.
		assertEquals("00:01", SurveyScreens.held(130601).getString("text"));
	}

	@Test
	public void scannedBarcodeIsLookedUpAndSaved() throws Exception {
		TakeSurvey screen = SurveyScreens.open(13, "T", "F", true);
		final TextView result = (TextView) screen.findViewById(R.id.scanText);
		int buttonsEnd = ((View) screen.findViewById(R.id.CancelButton).getParent()).getBottom();
		// A positive bottom shows the buttons are laid out, and a bottom no lower than the
		// preview's top keeps the buttons clear of it.
		assertTrue(0 < buttonsEnd && buttonsEnd <= screen.findViewById(R.id.cameraPreview).getTop()); // above the preview
		assertEquals(screen.getString(R.string.generaliz_validation_msg), SurveyScreens.next(screen));
		// Starting a scan without a frame shows only a progress text, and Next must still refuse
		// it.
		screen.findViewById(1002).performClick(); // "Scanning..." is no answer
		assertEquals(screen.getString(R.string.generaliz_validation_msg), SurveyScreens.next(screen));

		scan(screen, "4006381333931");
		// maxAnswers is not 1: the survey service's barcode look-up
		assertTrue(Launcher.settle(() -> result.getText().toString().contains("Fine Liner")));
		assertEquals("", SurveyScreens.next(screen));
		// The saved text carries the look-up result as JSON, item name included.
		assertTrue(SurveyScreens.held(130701).getString("text").contains("\"itemname\":\"Fine Liner\""));
	}

	@Test
	public void barcodeWithOneAnswerUsesTheProductDatabaseAndNeedsTheNetwork() throws Exception {
		TakeSurvey screen = SurveyScreens.open(14, "T", "F", false);
		final TextView result = (TextView) screen.findViewById(R.id.scanText);
		scan(screen, "0012345678905"); // an EAN-13 with a leading 0 keeps its 13 digits
		// A one-answer question resolves the code against the product database and shows the code
		// followed by the item's name and description.
		assertTrue(Launcher.settle(() -> result.getText().toString()
				.startsWith("0012345678905, Item Name : Crunchy Flakes, Item Description : Breakfast cereal, 500 g")));

		screen.findViewById(R.id.CancelButton).performClick();
		// Cancel clears the shown result.
		assertEquals("", result.getText().toString());
		ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a scan still reads the code but cannot look it up.
		shadowOf(cm).setActiveNetworkInfo(null);
		scan(screen, "4006381333931");
		assertEquals(screen.getString(R.string.nte_not_available_unable_to_resolve_barcode),
				ShadowToast.getTextOfLatestToast());
		// The raw code stays shown even though the look-up failed.
		assertEquals("4006381333931", result.getText().toString());
	}

	@Test
	public void busyCameraLeavesScanAndCancelHarmless() throws Exception {
		// Every camera open in this test throws.
		OpenedCamera.busy = true; // another app holds the camera
		try {
			TakeSurvey screen = SurveyScreens.open(13, "T", "F", false);
			screen.findViewById(1002).performClick();
			// Neither Scan nor Cancel may crash when no camera was opened, and the optional
			// section can still be passed.
			screen.findViewById(R.id.CancelButton).performClick();
			assertEquals("", SurveyScreens.next(screen));
		} finally {
			// Cleared in finally so the static flag does not make later tests fail.
			OpenedCamera.busy = false;
		}
	}
}
