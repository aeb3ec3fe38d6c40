/*
 * Checks three survey section kinds end to end through TakeSurvey on the stub server: a picture
 * ranking reordered by a long-press drag, constant-sum sliders capped at what is left of the
 * total, and cascading dropdowns whose second level is filtered by the first. Each test opens its
 * section through SurveyScreens, acts on the views, reads the message shown by Next, then polls
 * the server for the answer it holds. Every expected answer id, rank and total is the test's own
 * seed data.
 */
package net.welnebex.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.ui.ImagePreview;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Ranking by dragging (R), constant sum sliders (S) and cascading look-up dropdowns (O). */
@RunWith(RobolectricTestRunner.class)
public class RankSumLookupTest {

	/** Long-presses row from and drags it onto row to. */
	private static void drag(ListView list, int from, int to) {
		View a = list.getChildAt(from);
		View b = list.getChildAt(to);
		// Both the press and the release use the horizontal centre of the start row.
		float x = a.getWidth() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, a.getTop() + a.getHeight() / 2f, 0));
		// Advances the main looper's clock by a second so the long-press timeout fires before the
		// move; otherwise the list sees a short tap and not a drag.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		float y = b.getTop() + b.getHeight() / 2f;
		// The move's event time, 1100 ms after the down, lies past that second, so it stays in
		// step with the advanced clock.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void picturesAreRankedByDraggingAfterConfirmation() throws Exception {
		TakeSurvey screen = SurveyScreens.open(12, "R", "C", true);
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// With the section made required, Next is refused while nothing is ranked.
		assertEquals(screen.getString(R.string.error_section_not_answered), SurveyScreens.next(screen));

		// Tapping a row opens a full-size preview of its picture rather than picking it; row 1
		// shows the forest image.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent preview = shadowOf(screen).getNextStartedActivity();
		assertEquals(ImagePreview.class.getName(), preview.getComponent().getClassName());
		assertEquals("http://media.questionnaire.example/images/forest.png",
				preview.getStringExtra(ImagePreview.EXTRA_IMAGE_URL));

		// Moving row 0 onto row 2 sends the first picture to the end, so Beach, Forest, City
		// becomes Forest, City, Beach.
		drag(list, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1\nForest\n2\nCity\n3\nBeach\n", Launcher.texts(list));
		// Next shows no validation message but asks for confirmation first; the answer is sent
		// only after the positive button.
		assertEquals("", SurveyScreens.next(screen));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.rank_order_confirmation_msg), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject held = SurveyScreens.held(120701);
		// The ids follow the new order, and ranks 1 to 3 go with them by position.
		assertEquals("[12070102,12070103,12070101]", held.getJSONArray("answerIds").toString());
		assertEquals("[1,2,3]", held.getJSONArray("ranks").toString());
	}

	@Test
	public void sliderPointsMustAddUpToTheTotal() throws Exception {
		TakeSurvey screen = SurveyScreens.open(12, "S", "", false);
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.answerListView);
		SeekBar[] bars = new SeekBar[3];
		for (int i = 0; i < 3; i++) {
			bars[i] = (SeekBar) ((ViewGroup) rows.getChildAt(i)).getChildAt(1);
		}
		bars[0].setProgress(50);
		bars[1].setProgress(30);
		// The running total shows what is left to spend: 100 - 50 - 30 = 20.
		assertEquals("20", ((TextView) screen.findViewById(R.id.txtRunningTotal)).getText().toString());
		// Points that do not reach the total block Next.
		assertEquals("The values must add up to 100.", SurveyScreens.next(screen));

		bars[2].setProgress(40); // held at what is left
		// Asking for 40 on the third bar is capped at the 20 still unspent, so the three bars add
		// up to exactly 100.
		assertEquals(20, bars[2].getProgress());
		assertEquals("", SurveyScreens.next(screen));
		assertEquals("[50,30,20]", SurveyScreens.held(120901).getJSONArray("ranks").toString());

		// Survey 13's bars are found by their view ids, not by row position, because the rows are
		// shuffled.
		screen = SurveyScreens.open(13, "S", "", false); // random order: on return each answer has its points
		for (int i = 0; i < 4; i++) {
			((SeekBar) screen.findViewById(13160101 + i)).setProgress(i + 1);
		}
		assertEquals("", SurveyScreens.next(screen));
		// Going back rebuilds the section, and each bar must get back the points given to its own
		// answer.
		screen.findViewById(R.id.back_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 4; i++) {
			assertEquals(i + 1, ((SeekBar) screen.findViewById(13160101 + i)).getProgress());
		}
	}

	/** Opens a dropdown and picks the row with this text; returns the texts it offered. */
	private static String pick(View dropdown, String text) {
		// The click shows a single-choice dialog; the latest alert dialog is the one it opened.
		dropdown.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		StringBuilder offered = new StringBuilder();
		int row = -1;
		// Every offered text is collected before the click, so callers can check that the list is
		// filtered.
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			String t = String.valueOf(dialog.getListView().getAdapter().getItem(i));
			offered.append(t).append(';');
			if (t.equals(text)) {
				row = i;
			}
		}
		shadowOf(dialog).clickOnItem(row);
		return offered.toString();
	}

	@Test
	public void lookupDropdownsAreFilteredByTheChoiceAbove() throws Exception {
		TakeSurvey screen = SurveyScreens.open(12, "O", "", true);
		ViewGroup holder = (ViewGroup) screen.findViewById(R.id.spinHolder);
		// Only the top dropdown is shown until it has a value.
		assertEquals(1, holder.getChildCount());
		assertEquals(screen.getString(R.string.error_section_not_answered), SurveyScreens.next(screen));

		assertEquals("Alpha;Beta;", pick(holder.getChildAt(0), "Alpha"));
		// The second dropdown sits at child index 2 and offers only the children of Alpha.
		assertEquals("Alpha One;Alpha Two;", pick(holder.getChildAt(2), "Alpha Two"));
		assertEquals("Alpha;Beta;", pick(holder.getChildAt(0), "Beta"));
		// A new top choice clears the lower one, and Next refuses again because that level is now
		// empty.
		assertEquals("", ((TextView) holder.getChildAt(2)).getText().toString());
		assertEquals(screen.getString(R.string.error_section_not_answered), SurveyScreens.next(screen));
		assertEquals("Beta One;", pick(holder.getChildAt(2), "Beta One"));
		assertEquals("Beta\nBeta One\n", Launcher.texts(holder));

		assertEquals("", SurveyScreens.next(screen));
		// Each level is saved as its own question, with one chosen answer id.
		assertEquals("[12110102]", SurveyScreens.held(121101).getJSONArray("answerIds").toString());
		assertEquals("[12110203]", SurveyScreens.held(121102).getJSONArray("answerIds").toString());

		// The section is left optional here, so an empty lower level does not block Next.
		screen = SurveyScreens.open(12, "O", "", false); // optional: a new choice above drops the one below
		holder = (ViewGroup) screen.findViewById(R.id.spinHolder);
		pick(holder.getChildAt(0), "Alpha");
		pick(holder.getChildAt(2), "Alpha One");
		SurveyScreens.next(screen);
		// Waits until the server holds the lower choice before going back, so the later removal is
		// real.
		SurveyScreens.held(121102);
		SurveyScreens.press(screen, "Back");
		pick(((ViewGroup) screen.findViewById(R.id.spinHolder)).getChildAt(0), "Beta");
		SurveyScreens.next(screen);
		// After Beta is picked above, the partial submit drops the lower answer; settle polls
		// until the server no longer has it.
		assertTrue(Launcher.settle(() -> SurveyScreens.fetch(121102) == null));
	}
}
