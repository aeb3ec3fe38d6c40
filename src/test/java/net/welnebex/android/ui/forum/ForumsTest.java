/*
 * Drives the forum screens under Robolectric. The test starts Forums directly, taps a discussion
 * row and then a topic row, and checks that the topic shows its text. It then checks that a blank
 * comment is refused before any request while a real comment is posted once and listed. open()
 * clicks a row, then builds the next screen from the intent the click records. posts() counts the
 * postComment requests in the RestRequest log, so the counts are read from logging rather than
 * from the server.
 */
package net.welnebex.android.ui.forum;

import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Forums tab (started directly: the stub refuses its licence): discussions, topics, comments. */
@RunWith(RobolectricTestRunner.class)
public class ForumsTest {

	/** Taps the row showing the text and opens the screen it starts. */
	private static Forums open(Activity from, String text) throws Exception {
		ListView list = (ListView) from.findViewById(R.id.forumList);
		// The list may fill after the screen is set up, so Launcher.settle must see the text
		// before any row is tapped; on failure the message shows the texts the list does show.
		assertTrue(Launcher.texts(list), Launcher.settle(() -> Launcher.texts(list).contains(text)));
		// Only rows attached as children are searched, so the wanted row must be laid out, and
		// every row containing the text gets a click.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Launcher.texts(row).contains(text)) {
				list.performItemClick(row, i, 0);
			}
		}
		// Robolectric only records the started intent, so the next Forums screen is built and set
		// up from it by hand.
		return Robolectric.buildActivity(Forums.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static int posts() {
		// A comment rejected by validation leaves no log line here, so the count stays at zero for
		// it.
		return (int) ShadowLog.getLogsForTag("RestRequest").stream().filter(l -> l.msg.endsWith("postComment")).count();
	}

	private static void comment(Activity topic, String text) {
		((ViewGroup) topic.findViewById(R.id.forumTopicHeader)).getChildAt(2).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		// The positive button submits the text typed into the dialog's view.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog calls its listener through a message
	}

	@Test
	public void discussionsTopicsCommentsAndPosting() throws Exception {
		StubServer.start();
		signIn(1001, "demo@welnebex.example");

		Forums forums = Robolectric.buildActivity(Forums.class).setup().get();
		Forums products = open(forums, "Products");
		final Forums topic = open(products, "Packaging");
		assertFalse(Launcher.texts(products.findViewById(R.id.forumList)).contains("Welcome!")); // General's
		assertTrue(Launcher.texts(topic.getWindow().getDecorView()).contains("Which packaging do you prefer?"));

		final ListView comments = (ListView) topic.findViewById(R.id.forumList);
		// A comment of spaces only must produce the enter-comment toast and send nothing.
		comment(topic, "  ");
		assertEquals(topic.getString(R.string.validation_enter_comment), ShadowToast.getTextOfLatestToast());
		assertEquals(0, posts());
		comment(topic, "Paper bags, please.");
		// The posted comment must come back into the topic's list, and exactly one post is logged
		// for both attempts together.
		assertTrue(Launcher.settle(() -> Launcher.texts(comments).contains("Paper bags, please.")));
		assertEquals(1, posts());
	}
}
