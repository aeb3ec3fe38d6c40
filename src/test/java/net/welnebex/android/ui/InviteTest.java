/*
 * Drives each invite screen reached from the InviteFriends menu against the stub server: typed
 * addresses, ticked address-book contacts, a mail intent built from a template, and Facebook
 * friends. setUp signs a member in and gives them the first and last name the mail template shows,
 * then opens the menu. open() clicks a menu button, checks which screen was started and builds
 * that screen from the started intent. AddressBook is registered as the contacts provider only in
 * the test that needs it. A send counts as done when the screen finishes and the success toast
 * appears; a refusal is judged by its error toast.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.Screens.find;
import static net.welnebex.android.Screens.rows;
import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.invite.InviteContacts;
import net.welnebex.android.ui.invite.InviteFacebookFriends;
import net.welnebex.android.ui.invite.InviteTextual;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Inviting friends: typed addresses, the address book, the e-mail app and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
	/**
	 * Menu activity built in setUp; open() reads the intent it started from its shadow.
	 */
	private InviteFriends menu;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		signIn(1001, "demo@welnebex.example");
		User user = WelneBexApplication.UM.getCurrentUser();
		user.setFirstName("Dana");
		user.setLastName("Demo");
		// Saves the named user again so the names are stored with the current user before any
		// screen is built.
		WelneBexApplication.UM.saveNewUser(user);
		menu = Robolectric.buildActivity(InviteFriends.class).setup().get();
	}

	/** Clicks the menu button and opens the screen it starts. */
	private <T extends Activity> T open(int button, Class<T> screen) {
		menu.findViewById(button).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		// Fails at once if the button started a different screen than expected.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Builds the next screen from the exact intent the menu started, so its extras carry over.
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The device's address book: two contacts with e-mail addresses. */
	public static class AddressBook extends ContentProvider {
		/**
		 * Ignores the URI, selection and sort order and returns the same two rows for any query;
		 * each row has three values, so the projection asked for must have exactly three columns.
		 */
		@Override
		public Cursor query(Uri u, String[] projection, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(projection); // _id, display name, address
			c.addRow(new Object[] { 1, "Ann Example", "ann@example.org" });
			c.addRow(new Object[] { 2, "Bob Example", "bob@example.org" });
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		/**
		 * Writes are not supported: insert returns null and delete and update report zero rows.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void menuShowsTheChannelsTheConnectorTurnsOn() {
		// Each of the three invite buttons must be visible.
		assertEquals(View.VISIBLE, menu.findViewById(R.id.inviteTextualList).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.inviteAddressBookList).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.inviteFacebookFriends).getVisibility());
	}

	@Test
	public void typedAddressesAreCheckedThenSent() throws Exception {
		final InviteTextual screen = open(R.id.inviteTextualList, InviteTextual.class);
		EditText box = (EditText) screen.findViewById(R.id.emailsInput);
		View invite = find(screen, null, screen.getString(R.string.invite_friend));
		// An empty box is refused with the first error toast.
		invite.performClick();
		assertEquals(screen.getString(R.string.invite_textualLst_subscreen_invite_err1), ShadowToast.getTextOfLatestToast());

		box.setText("ann@example.org\nbob at example");
		invite.performClick();
		assertEquals("The e-mail address on line 2 is not valid.", ShadowToast.getTextOfLatestToast());

		box.setText("ann@example.org\nbob@example.org");
		invite.performClick();
		// Sending the valid list succeeds when the screen finishes and the success toast follows.
		assertTrue(Launcher.settle(screen::isFinishing));
		assertEquals(screen.getString(R.string.invite_toast_success_body), ShadowToast.getTextOfLatestToast());
		// Three toasts in all: the empty-box error, the bad-line error and the success.
		assertEquals(3, ShadowToast.shownToastCount()); // the list with a bad line was not sent
	}

	@Test
	public void addressBookContactsAreTickedThenSent() throws Exception {
		// Registers AddressBook under the contacts authority before the screen is opened.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		final InviteContacts screen = open(R.id.inviteAddressBookList, InviteContacts.class);
		ListView list = (ListView) screen.findViewById(R.id.inviteContacts);
		// Both contacts appear, each with its name and then its address, in the order the provider
		// returns them.
		assertTrue(rows(list).contains("Ann Example\nann@example.org\nBob Example\nbob@example.org\n"));
		View invite = find(screen, null, screen.getString(R.string.invite_friend));
		invite.performClick();
		// Inviting with nothing ticked is refused.
		assertEquals(screen.getString(R.string.invite_fromContacts_subscreen_invite_err1), ShadowToast.getTextOfLatestToast());

		// Ticks the row at position 1, the second contact.
		shadowOf(list).performItemClick(1);
		invite.performClick();
		assertTrue(Launcher.settle(screen::isFinishing));
		assertEquals(screen.getString(R.string.invite_toast_success_body), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailAppGetsTheTemplateWithTheMembersNames() {
		// The send-mail button starts a chooser that wraps an ACTION_SEND intent.
		find(menu, null, menu.getString(R.string.send_mail)).performClick();
		Intent chooser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType()); // what mail apps take
		// The subject is built from the first and last names set in setUp.
		assertEquals("Dana Demo invites you to join OutSmart Flu", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// The body also carries member id 1001 from signIn as the referrer.
		assertTrue(body, body.contains("Dana Demo invites you to join OutSmart Flu")
				&& body.contains("referrer: 1001"));
	}

	@Test
	public void facebookFriendsAfterSignIn() throws Exception {
		// With no test account and no active session, sign-in fails.
		Session.setTestAccount(null);
		Session.setActiveSession(null);
		Activity refused = Robolectric.buildActivity(InviteFacebookFriends.class).setup().get();
		assertEquals(refused.getString(R.string.facebook_login_failed), ShadowToast.getTextOfLatestToast());
		// The screen closes itself straight after the failure toast.
		assertTrue(refused.isFinishing());

		// A test account with one friend who has an e-mail address.
		Session.setTestAccount(new JSONObject("{\"id\":\"7\",\"name\":\"Dana Demo\",\"friends\":{\"data\":["
				+ "{\"id\":\"8\",\"name\":\"Finn Friend\",\"email\":\"finn@example.org\"}]}}"));
		final InviteFacebookFriends screen = open(R.id.inviteFacebookFriends, InviteFacebookFriends.class);
		final ListView list = (ListView) screen.findViewById(R.id.facebookFriends);
		// The friend list fills in only after the session opens.
		assertTrue(Launcher.settle(() -> rows(list).contains("Finn Friend")));
		// Selects the only friend, at position 0.
		shadowOf(list).performItemClick(0);
		find(screen, null, screen.getString(R.string.invite)).performClick();
		assertTrue(Launcher.settle(screen::isFinishing));
		assertEquals(screen.getString(R.string.invite_toast_success_body), ShadowToast.getTextOfLatestToast());
	}
}
