/*
 * Tests the Settings tab under Robolectric against the stub server, plus the screens it opens and
 * the default-language picker. Every test starts the stub and signs in through Screens.signIn
 * before touching a screen. Intents are taken from the application's shadow and turned into
 * activities with open(), which also checks the target class. Results between screens are handed
 * back with receiveResult, and the main looper is idled after clicks so that posted work has run.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.ManageLanguages;
import net.welnebex.android.model.User;
import net.welnebex.android.service.GetPrimaryPanelTask;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings tab and what it opens: About, terms, feedback, sign out; and the default-language screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Application context used for tasks, stored user reads and system services.
	 */
	private Context ctx;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ctx = RuntimeEnvironment.getApplication();
		signIn(1001, "demo@welnebex.example");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads from the application's shadow, so it sees starts made by any activity; each call takes
	 * the oldest intent off the queue.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Fails fast when the intent names a different screen than the test expects.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Settings settings() {
		return Robolectric.buildActivity(Settings.class).setup().get();
	}

	/** Clicks the first action button of a screen's ActionBar. */
	private static void action(Activity a, int actionBarId) {
		((ViewGroup) ((ViewGroup) a.findViewById(actionBarId)).getChildAt(3)).getChildAt(0).performClick();
		// Idles so that work posted by the click has run before the caller asserts.
		idle();
	}

	@Test
	public void settingsShowVersionAndPanelAndSaveTheMeteringToggle() throws Exception {
		// The primary panel is fetched first, so Settings can show its name.
		new GetPrimaryPanelTask(ctx, null).execute(WelneBexApplication.UM.getCurrentUser()).get(30, TimeUnit.SECONDS);
		Settings settings = settings();
		assertEquals("1.0", ((TextView) settings.findViewById(R.id.version_txt)).getText().toString());
		assertEquals("Our main community", ((TextView) settings.findViewById(R.id.panel_txt)).getText().toString());

		// One click turns on both app and network metering and saves them on the stored user,
		// which loadFromContext reads back.
		settings.findViewById(R.id.app_metering_toggle_button).performClick();
		User saved = User.loadFromContext(ctx);
		assertTrue(saved.isAllowAppMetering() && saved.isAllowNetMetering());
	}

	@Test
	public void aboutOpensTheConnectorsPageAndTermsComeWithoutAgreeBar() throws Exception {
		Settings settings = settings();
		settings.findViewById(R.id.company_website_btn).performClick();
		Intent about = nextStarted();
		// About is a plain VIEW intent to the page on the connector's host, not an in-app screen.
		assertEquals(Intent.ACTION_VIEW, about.getAction());
		assertEquals("http://api.welnebex.example/pages/about.html", about.getDataString());

		settings.findViewById(R.id.tos_btn).performClick();
		Activity terms = open(DataCollectOptIn.class, nextStarted());
		// When opened from Settings, the terms screen hides its bottom agree bar.
		assertEquals(View.GONE, terms.findViewById(R.id.bottom_rel_lay).getVisibility());
		String page = shadowOf((WebView) terms.findViewById(R.id.wvPrivacy)).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/terms.html", page);
		// Throws if the asset is missing, which fails the test.
		ctx.getAssets().open("html/terms.html").close(); // the page ships with the app
	}

	/** Opens the topic picker and leaves it with Back. */
	private static void backFromTopics(Feedback feedback) {
		// Opens the picker and hands its Back result to the feedback screen, as Android would.
		feedback.findViewById(R.id.topic_values).performClick();
		Intent asked = nextStarted();
		FeedBackTopic topics = open(FeedBackTopic.class, asked);
		topics.onBackPressed();
		shadowOf(feedback).receiveResult(asked, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
	}

	@Test
	public void feedbackNeedsTopicAndCommentThenOpensTheMailChooser() throws Exception {
		Settings settings = settings();
		settings.findViewById(R.id.feedback_btn).performClick();
		Feedback feedback = open(Feedback.class, nextStarted());
		TextView error = (TextView) feedback.findViewById(R.id.error_msg_textview);
		backFromTopics(feedback); // Back without a choice leaves no topic
		// Sending without a topic shows the topic error.
		action(feedback, R.id.actionbar);
		assertEquals("Choose Topic", error.getText().toString());

		feedback.findViewById(R.id.topic_values).performClick();
		Intent asked = nextStarted();
		FeedBackTopic topics = open(FeedBackTopic.class, asked);
		ListView list = (ListView) topics.findViewById(R.id.topic_listview);
		// Position 2 is the bug-report topic, whose text is checked just below.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		// Picking a row finishes the picker at once.
		assertTrue(topics.isFinishing());
		shadowOf(feedback).receiveResult(asked, shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
		String topic = feedback.getString(R.string.bug_report);
		backFromTopics(feedback); // nor does it replace the chosen one
		assertEquals(topic, ((TextView) feedback.findViewById(R.id.topic_values)).getText().toString());

		// With a topic but an empty comment, the comment error is shown.
		action(feedback, R.id.actionbar);
		assertEquals(feedback.getString(R.string.leave_a_comment), error.getText().toString());
		((EditText) feedback.findViewById(R.id.comment_box)).setText("The survey list is slow.");
		// With both filled in, sending opens a chooser that wraps a mail intent.
		action(feedback, R.id.actionbar);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The subject is the app name, ": " and the chosen topic.
		assertEquals(feedback.getString(R.string.app_name) + ": " + topic, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("text/plain", mail.getType()); // what mail apps take
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The survey list is slow."));
		// Feedback finishes once the chooser returns.
		shadowOf(feedback).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(feedback.isFinishing());
	}

	@Test
	public void signOutClearsUserAndAlarmsAndOpensSignIn() throws Exception {
		// Schedules the location-alert alarm so the test can see sign out cancel it.
		LocationAlert.setAlramForFetchingLocationAlert(ctx, true);
		AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
		Settings settings = settings();
		settings.findViewById(R.id.sign_out).performClick();
		// Confirms the sign-out dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(WelneBexApplication.UM.isLoggedIn());
		// Signing out also deletes the stored user.
		assertNull(User.loadFromContext(ctx));
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		// Login is started and Settings finishes, so Back does not return to it.
		assertTrue(settings.isFinishing());
	}

	@Test
	public void chooseDefaultLanguage() throws Exception {
		User member = new User();
		member.setFirstName("Lang");
		member.setLastName("Chooser");
		member.setEmail("lang" + System.nanoTime() + "@welnebex.example");
		member.setPassword("secret");
		// A new member is registered so the saved default language belongs to a fresh user.
		new RegisterTask(ctx, null).execute(member).get(30, TimeUnit.SECONDS);
		idle();
		// With going back not allowed, Back shows a toast instead of closing the screen.
		Intent intent = new Intent(ctx, SelectLanguage.class).putExtra(SelectLanguage.EXTRA_ALLOW_GOING_BACK, false);
		SelectLanguage select = Robolectric.buildActivity(SelectLanguage.class, intent).setup().get();
		select.onBackPressed();
		assertEquals(select.getString(R.string.msg_choose_def_lang), ShadowToast.getTextOfLatestToast());
		// Confirming with no language chosen leaves the screen open.
		action(select, R.id.selectLanguageActionbar);
		assertFalse(select.isFinishing());

		((ListView) select.findViewById(R.id.languageListView)).setItemChecked(1, true); // German
		action(select, R.id.selectLanguageActionbar);
		// Confirming after a choice closes the screen once the choice has been saved.
		assertTrue(Launcher.settle(select::isFinishing));
		// The checked row at position 1 is saved as language id 1.
		assertEquals(1, User.loadFromContext(ctx).getDefaultLanguage().getLanguageId());
		ManageLanguages.setLanguage(ctx, 4); // Hindi and Norwegian by their codes, so their resources are picked
		// setLanguage(ctx, 4) switches the resources' locale to hi_IN.
		assertEquals(new Locale("hi", "IN"), ctx.getResources().getConfiguration().locale);
		ManageLanguages.setLanguage(ctx, 200);
		// setLanguage(ctx, 200) switches it to nb_NO.
		assertEquals(new Locale("nb", "NO"), ctx.getResources().getConfiguration().locale);
	}
}
