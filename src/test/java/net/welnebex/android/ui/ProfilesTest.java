/*
 * Drives the Profile tab (Profiles) and the profile editor (EditProfile) under Robolectric against
 * the stub server, which is started before every test. Members are signed in or registered through
 * the real LoginTask and RegisterTask. Static helpers open the tab, read or tap its list rows and
 * press the editor's next arrow, and the tests call them in the order a member would. Each
 * background task is waited on for at most 30 seconds, then the main looper is idled so the task's
 * main-thread work has run before anything is asserted. Saved answers are checked by fetching the
 * profiles from the server again.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetProfilesTask;
import net.welnebex.android.service.GetSurveysTask;
import net.welnebex.android.service.LoginTask;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.service.SubmitSurveyAsyncTask;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Profile tab and the profile editor against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	/**
	 * Runs before every test, so each test has a running stub and a new BaseConnectore on the
	 * application in place of any left by an earlier test.
	 */
	@Before
	public void setUp() throws Exception {
		StubServer.start();
		WelneBexApplication.setConnectore(new BaseConnectore(null)); // as Splash does
	}

	/**
	 * Only the email and password differ between callers; the names are fixed. The flag picks
	 * RegisterTask or LoginTask, and get(30, SECONDS) blocks the test thread, throwing a
	 * TimeoutException if the task has not finished by then.
	 */
	static User signIn(String email, String password, boolean register) throws Exception {
		User u = new User();
		u.setEmail(email);
		u.setPassword(password);
		u.setFirstName("Test");
		u.setLastName("Member");
		(register ? new RegisterTask(RuntimeEnvironment.getApplication(), null)
				: new LoginTask(RuntimeEnvironment.getApplication(), null)).execute(u).get(30, TimeUnit.SECONDS);
		// Task results are delivered on the main looper, so it is idled before the signed-in user
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the user the application now holds as current, not u, so callers see what the
		// task stored.
		return WelneBexApplication.UM.getCurrentUser();
	}

	static User newMember() throws Exception {
		return signIn("p" + System.nanoTime() + "@welnebex.example", "secret", true);
	}

	static List<Profile> serverProfiles() throws Exception {
		// Reads the current user's profile questions straight from the server rather than through
		// a screen, so tests can check what was actually saved.
		List<Profile> list = new GetProfilesTask(RuntimeEnvironment.getApplication(), null)
				.execute(WelneBexApplication.UM.getCurrentUser()).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	static String text(Activity a) {
		// Starts from the decor view so the search covers everything in the window.
		return Launcher.texts(a.getWindow().getDecorView());
	}

	/** The rows of the tab's list as they are drawn, also those scrolled out of sight. */
	static String rows(Profiles tab) {
		ListView list = (ListView) tab.findViewById(R.id.profileList);
		StringBuilder out = new StringBuilder();
		// Each row is built through the adapter instead of read from the ListView's children,
		// because the ListView only holds views for the rows on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(Launcher.texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}

	static Profiles openTab() throws Exception {
		// setup() takes the tab through create, start and resume.
		final Profiles tab = Robolectric.buildActivity(Profiles.class).setup().get();
		final ListView list = (ListView) tab.findViewById(R.id.profileList);
		// The list gets its adapter only after the profiles have loaded, so the helper waits for
		// it; the assertion fails if Launcher.settle reports that the adapter never appeared.
		assertTrue(Launcher.settle(() -> list.getAdapter() != null));
		return tab;
	}

	/** Taps the row of that type (or name) and returns the screen it opened, if any. */
	static Activity tapRow(Profiles tab, long type, String name) throws Exception {
		// Only the first row matching both the type and, when name is non-null, the name is
		// clicked; a null name matches any row of that type.
		ListView list = (ListView) tab.findViewById(R.id.profileList);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Profile p = (Profile) list.getAdapter().getItem(i);
			if (p.getType() == type && (name == null || name.equals(p.getName()))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				// Rows that act in place, such as the metering toggle or sign out, start nothing,
				// so the helper returns null. Otherwise the started intent's class is built with
				// that same intent, so the screen gets the extras the tab put in.
				Intent next = shadowOf(tab).getNextStartedActivity();
				return next == null ? null : Robolectric.buildActivity(
						Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
		}
		// Reached only when no row matched, which makes the calling test fail.
		throw new AssertionError("no row " + type + " " + name);
	}

	/** The editor's next arrow, the only action of its action bar. */
	static void next(Activity edit) {
		// Depends on the editor's layout: the last child of the action bar is a group whose first
		// child is the next arrow.
		ViewGroup bar = (ViewGroup) edit.findViewById(R.id.actionbar);
		((ViewGroup) bar.getChildAt(bar.getChildCount() - 1)).getChildAt(0).performClick();
	}

	/**
	 * Fills the single-line answer field; pages with pickers, choices or the multi-line box use
	 * their own views.
	 */
	static void type(Activity edit, String value) {
		((EditText) edit.findViewById(R.id.editContent)).setText(value);
	}

	/**
	 * Uses the stub's demo account, whose stored answers appear in the rows checked below.
	 */
	@Test
	public void tabListsAnswersAndOwnRowsEachOpeningItsEditor() throws Exception {
		User user = signIn("demo@welnebex.example", "demo1234", false);
		Profiles tab = openTab();
		String shown = rows(tab);
		// The date of birth is shown as MM-dd-yyyy HH:mm, the same form that is checked after
		// saving in the next test.
		for (String s : new String[] { "Dana Demo", "demo@welnebex.example", "Date of birth", "04-12-1990 09:30",
				"Gender", "Male", "Hobbies", "Surveys waiting to be sent", "App metering", "Sign out" }) {
			assertTrue(s + " in " + shown, shown.contains(s));
		}

		Activity edit = tapRow(tab, Profile.PROFILE_TYPE_HARDCODE_FNAME, null);
		assertEquals("Dana Demo", ((EditText) edit.findViewById(R.id.editContent)).getText().toString());
		edit = tapRow(tab, Profile.PROFILE_TYPE_SELECTONE, "Gender");
		// The second answer button is checked because the demo account's gender is Male; the next
		// test ticks the first button and saves Female.
		assertTrue(((CompoundButton) ((ViewGroup) edit.findViewById(R.id.profileAnswers)).getChildAt(1)).isChecked());
		edit = tapRow(tab, Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS, null);
		assertTrue(text(edit).contains(edit.getString(R.string.no_offline_surveys)));
		assertEquals(SelectLanguage.class, tapRow(tab, Profile.PROFILE_TYPE_HARDCODE_LANGUAGE, null).getClass());

		// The flag is read before the tap, so the check passes whichever way the toggle starts.
		boolean metering = user.isAllowAppMetering();
		assertNull(tapRow(tab, Profile.PROFILE_TYPE_HARDCODE_APP_METERING, null));
		assertEquals(!metering, WelneBexApplication.UM.getCurrentUser().isAllowAppMetering());

		// Sign out opens no screen, only a confirmation dialog.
		assertNull(tapRow(tab, Profile.PROFILE_TYPE_HARDCODE_LOGOUT, null));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The sign-out work is posted to the main looper, so it is idled before the login state is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(WelneBexApplication.UM.isLoggedIn());
		// The tab itself starts Login once the user is signed out.
		assertEquals(Login.class.getName(), shadowOf(tab).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * A new member is used, so every answer starts empty and the values read back come only from
	 * this walk.
	 */
	@Test
	public void editorWalksEveryTypeSavesOnNextOnlyAndSubmits() throws Exception {
		newMember();
		List<Profile> profiles = serverProfiles();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProfile.class)
				.putExtra("profiles", WelneBexApplication.setIntentParameter(profiles));
		EditProfile edit = Robolectric.buildActivity(EditProfile.class, intent).setup().get();

		((DatePicker) edit.findViewById(R.id.datePicker)).updateDate(1985, 6, 20); // Date of birth
		((TimePicker) edit.findViewById(R.id.timePicker)).setCurrentHour(14);
		// Each next stores the current page's answer and moves on to the following question.
		next(edit);
		ViewGroup answers = (ViewGroup) edit.findViewById(R.id.profileAnswers); // Gender: radio buttons
		((CompoundButton) answers.getChildAt(0)).setChecked(true);
		next(edit);
		answers = (ViewGroup) edit.findViewById(R.id.profileAnswers); // Hobbies: check boxes
		((CompoundButton) answers.getChildAt(1)).setChecked(true);
		((CompoundButton) answers.getChildAt(3)).setChecked(true);
		next(edit);
		type(edit, "K1A 0B1"); // ZIP code
		next(edit);
		assertEquals(InputType.TYPE_CLASS_NUMBER,
				((EditText) edit.findViewById(R.id.editContent)).getInputType()); // household
		type(edit, "4");
		next(edit);
		((EditText) edit.findViewById(R.id.mlcommentEdit)).setText("Unsaved"); // About me
		// Back returns to the previous page without storing the About me text.
		edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The household answer kept the "4" given before.
		assertEquals("4", ((EditText) edit.findViewById(R.id.editContent)).getText().toString());
		next(edit);
		// Going forward again shows an empty box, which proves the unsaved "Unsaved" text was
		// dropped.
		assertEquals("", ((EditText) edit.findViewById(R.id.mlcommentEdit)).getText().toString());
		((EditText) edit.findViewById(R.id.mlcommentEdit)).setText("Likes tea");
		next(edit);
		type(edit, "Baker"); // Occupation
		next(edit);
		type(edit, "Ottawa"); // City
		next(edit);
		// The photo question can't be answered here, so next simply moves past it.
		assertTrue(text(edit).contains("not supported")); // Photo of you
		next(edit);
		final EditProfile screen = edit;
		// A next on the last page sends the answers and finishes the editor with RESULT_OK.
		assertTrue(Launcher.settle(() -> screen.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		StringBuilder held = new StringBuilder();
		for (Profile p : serverProfiles()) {
			held.append(p.getValue()).append('|');
		}
		// Values are joined with a trailing '|'. DatePicker months count from zero, so
		// updateDate(1985, 6, 20) is stored as 07-20-1985. Only the hour was set, so any minute
		// digits are accepted. Ticking children 1 and 3 gives "Sport, Travel", and the empty photo
		// answer ends the string with "||".
		assertTrue(held.toString(), held.toString().matches(
				"07-20-1985 \\d\\d:\\d\\d\\|Female\\|Sport, Travel\\|K1A 0B1\\|4\\|Likes tea\\|Baker\\|Ottawa\\|\\|"));
		// getDateTime returns the same date with slashes.
		assertTrue(serverProfiles().get(0).getDateTime().startsWith("07/20/1985 "));
		// the stored afternoon hour (sent back as 02:.. PM) opens as 14
		edit = Robolectric.buildActivity(EditProfile.class, new Intent(intent).putExtra("profiles",
				WelneBexApplication.setIntentParameter(serverProfiles()))).setup().get();
		assertEquals(14, (int) ((TimePicker) edit.findViewById(R.id.timePicker)).getCurrentHour());
	}

	/**
	 * A new member keeps the queued profile answer apart from other tests.
	 */
	@Test
	public void offlineAnswerIsQueuedShownFromCacheAndPostedByHome() throws Exception {
		User user = newMember();
		Profiles tab = openTab(); // caches the profile
		// The task returns an array of survey lists; the first survey of the first list is used as
		// the offline submission.
		List<Survey>[] surveys = new GetSurveysTask(tab, null).execute(user).get(30, TimeUnit.SECONDS); // and the surveys
		Activity edit;
		// The server is down: every connection is refused.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		// The finally block clears the proxy properties even if an assertion fails, so later
		// requests reach the stub again.
		try {
			// Submitted while every connection is refused, so the survey is queued instead of
			// sent, and the offline-surveys row lists it later.
			new SubmitSurveyAsyncTask(tab, null, 5, null, "", null).execute(surveys[0].get(0)).get(30, TimeUnit.SECONDS);
			edit = tapRow(tab, Profile.PROFILE_TYPE_SINGLE_LINE_TEXT_, "City");
			type(edit, "Ottawa");
			next(edit);
			final Activity screen = edit;
			assertTrue(Launcher.settle(() -> screen.isFinishing()));
			// The refused profile answer is written as a file in the submit queue folder.
			File queued = SDCardUtils.getFile(tab, "SUBMIT_JSON_DIR", "surveyanalytics.welnebex.postProfile");
			assertTrue(queued.exists());

			// Hands the editor's OK result back to the tab by hand, which makes the tab reload its
			// rows while the server is still unreachable.
			shadowOf(tab).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
			// The new answer shows even though it never reached the server.
			assertTrue(Launcher.settle(() -> rows(tab).contains("Ottawa")));
			edit = tapRow(tab, Profile.PROFILE_TYPE_HARDCODE_OFFLINE_SURVEYS, null);
			assertTrue(text(edit).contains(surveys[0].get(0).getDisplayTitle()));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		// City is index 7 in the server's order (date 0, gender 1, hobbies 2, ZIP 3, household 4,
		// about 5, occupation 6), and it is still empty on the server.
		assertEquals("", serverProfiles().get(7).getValue());

		assertTrue(Launcher.settle(() -> !SubmitResponseInQue.isStarted())); // a run from an earlier start ends first
		// Starting Home sends whatever is in the queue.
		Robolectric.buildActivity(Home.class).setup();
		final File queue = SDCardUtils.getFile(tab, "SUBMIT_JSON_DIR", "");
		// The queue folder is empty once every queued file has been posted.
		assertTrue(Launcher.settle(() -> queue.list().length == 0));
		// The queued City answer has now reached the server.
		assertEquals("Ottawa", serverProfiles().get(7).getValue());
	}

	@Test
	public void fullNameIsSplitOnTheServerAndComesBackOnTheUser() throws Exception {
		// user is the object the application holds as current, so the assertions below check that
		// the in-memory user was updated in place.
		User user = newMember();
		Activity edit = tapRow(openTab(), Profile.PROFILE_TYPE_HARDCODE_FNAME, null);
		// Both parts go in the single full-name box; the server splits them at the space.
		type(edit, "Jane Roe");
		next(edit);
		final Activity screen = edit;
		assertTrue(Launcher.settle(() -> screen.isFinishing()));
		assertEquals("Jane", user.getFirstName());
		assertEquals("Roe", user.getLastName());
	}
}
