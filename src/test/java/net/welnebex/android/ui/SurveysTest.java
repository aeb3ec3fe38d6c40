/*
 * Robolectric tests of the Surveys list and the TakeSurvey screen, driven through their views
 * against the stub server. Before each test a new member is registered. Its panel member ID is
 * used both for direct HTTP calls that change server state, as another client would, and for
 * reading back what the server holds through StubServer.member. The helpers find views by the text
 * they show, tap list rows, pull to refresh and pick menu items, then idle the main looper so
 * posted work runs. Activities that Surveys asks to start are built by hand from the recorded
 * intents. Network failure comes from pointing the HTTP proxy at a loopback port that refuses
 * connections.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.service.GetSurveysTask;
import net.welnebex.android.service.LocationReceiver;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.service.SubmitResponseInQue;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The Surveys tab and taking a survey, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class SurveysTest {
	/**
	 * The member registered in setUp; every direct server call and every held() read uses its
	 * panel member ID.
	 */
	private User user;

	/** Robolectric leaves test providers out: a test location becomes a fix of its provider. */
	@Implements(LocationManager.class)
	public static class TestProviders extends ShadowLocationManager {
		@Implementation
		protected void setTestProviderLocation(String provider, Location location) {
			// Sends a test location to simulateLocation, so getLastKnownLocation for that provider
			// returns it afterwards; debugFieldsSendAMockLocation depends on this.
			simulateLocation(location);
		}
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// a new member of the primary panel: surveys 11-15 open, none completed
		User u = new User();
		// The nanoTime suffix gives each run its own email, so the test registers a new member
		// rather than one an earlier test left behind.
		u.setEmail("s" + System.nanoTime() + "@welnebex.example");
		u.setPassword("secret");
		// Blocks up to 30 seconds for the registered user, then idles the main looper so work the
		// task posted there runs before the test begins.
		user = new RegisterTask(RuntimeEnvironment.getApplication(), null).execute(u).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A call to the server as another client would make it. */
	private void call(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.welnebex.example" + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The body is appended after the member ID, so it must start with a comma;
			// submitElsewhere(15) sends {"panelMemberID":<id>,"surveyID":15}.
			out.write(("{\"panelMemberID\":" + user.getPanelMemberID() + body + "}").getBytes("UTF-8"));
		}
		// Any status other than 200 fails the test here, before the app is asked to notice the
		// change.
		assertEquals(200, c.getResponseCode());
	}

	private void submitElsewhere(long surveyId) throws Exception {
		call("/a/api/surveyanalytics.welnebex.submit", ",\"surveyID\":" + surveyId);
	}

	/** What the server holds for the member. */
	private JSONObject held() {
		try {
			// A checked failure becomes an IllegalStateException, which lets the settle conditions
			// call held() directly.
			return StubServer.member(user.getPanelMemberID());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Surveys open(Intent intent) throws Exception {
		final Surveys s = Robolectric.buildActivity(Surveys.class, intent).setup().get();
		// The new-survey count stays empty until the list has loaded, so a non-empty count shows
		// the load is done.
		assertTrue(Launcher.settle(() -> text(s, R.id.new_survey_count).length() > 0));
		shadowOf(Looper.getMainLooper()).idle(); // lays the rows out
		return s;
	}

	/** The first shown view with this text under root, or null. */
	private static View find(View root, String text) {
		// The text is checked before visibility, so a hidden TextView still matches itself; only
		// hidden groups are skipped, along with everything inside them. The search goes depth
		// first and returns the first match.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps a row of a list by the text it shows. */
	private static void tapRow(ListView list, String text) {
		for (int p = 0; p < list.getCount(); p++) {
			// A ListView has child views only for rows on screen, so each position is scrolled
			// into view and laid out before the visible children are scanned.
			list.setSelection(p); // scrolls the row into view
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < list.getChildCount(); i++) {
				if (find(list.getChildAt(i), text) != null) {
					// Child index i counts from the first visible row, so adding
					// getFirstVisiblePosition gives the adapter position; for example, child 2
					// with row 5 first visible is position 7.
					int pos = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), pos, list.getItemIdAtPosition(pos));
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		// Reached only when no position showed a row with this text.
		throw new AssertionError("no row " + text);
	}

	private static ListView list(Surveys s) {
		return (ListView) s.findViewById(android.R.id.list);
	}

	/** Opens the survey of a row as Android would start the activity that Surveys asked for. */
	private static TakeSurvey take(Surveys s, String title) {
		tapRow(list(s), title);
		// Robolectric records the start request instead of launching TakeSurvey, so the activity
		// is built below from that same intent.
		IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(TakeSurvey.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(TakeSurvey.class, started.intent).setup().get();
	}

	/** Survey i of the list that Surveys cached, to change before taking it. */
	private static JSONObject cached(int i) throws Exception {
		// Reads the file Surveys wrote when it loaded the list, so the test must call open first;
		// the surveys key of that JSON holds the array.
		return new JSONObject(SDCardUtils.readAsText(RuntimeEnvironment.getApplication(), "GET_JSON_DIR",
				GetSurveysTask.GET_SURVEYS_METHOD_NAME)).getJSONArray("surveys").getJSONObject(i);
	}

	/** Opens TakeSurvey on a survey given as the server's JSON, as Surveys does. */
	private static TakeSurvey take(JSONObject json) throws Exception {
		// Wraps the one survey in an array so it goes through the same parser as the server's
		// list.
		Survey survey = Survey.fromJSONArray(new JSONArray().put(json), "surveys").get(0);
		return Robolectric.buildActivity(TakeSurvey.class, new Intent(RuntimeEnvironment.getApplication(),
				TakeSurvey.class).putExtra("survey", WelneBexApplication.setIntentParameter(survey))).setup().get();
	}

	private static void press(Activity a, String text) {
		// Throws a NullPointerException if no shown view has this text.
		find(a.getWindow().getDecorView(), text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(Activity a, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		return find(a.getWindow().getDecorView(), text) != null;
	}

	/** Drags the list down and lets go, as a finger pulling to refresh. */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// All events share one timestamp: the finger goes down at y 10, makes twelve 50-pixel
		// moves down to 600, and lifts there.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 600; y += 50) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
	}

	private static void menu(Activity a, String title) {
		Menu menu = new RoboMenu(a);
		// The activity's own code fills the menu, so the item titles are the ones a user would
		// see.
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Every item whose title matches is selected; a title that matches nothing does
			// nothing and does not fail.
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				a.onOptionsItemSelected(menu.getItem(i));
			}
		}
	}

	@Test
	public void listsNewAndCompletedSurveysRefreshesAndOpensThePrimaryPanel() throws Exception {
		// with a licensed Surveys tab on Home, the list sets its badge
		WelneBexLicense licence = new WelneBexLicense();
		licence.fromJSON("{\"surveys\":true}", null);
		user.setLicense(licence);
		WelneBexApplication.UM.saveNewUser(user);
		// Home, with a licence that allows surveys, shows a Surveys tab whose indicator holds the
		// badge checked below.
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		final TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		final String tag = home.getString(R.string.surveys);
		assertTrue(Launcher.settle(() -> shadowOf(tabs).getSpecByTag(tag) != null));

		final Surveys s = open(new Intent());
		// none completed: only the count of new ones, no new/completed choice
		assertEquals("7", text(s, R.id.only_new_survey_count));
		// With no completed survey, the new/completed switch stays hidden.
		assertFalse(s.findViewById(R.id.choice_layout).isShown());
		View badge = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView().findViewById(R.id.count);
		assertEquals("7", ((TextView) badge).getText().toString());

		// Survey 15 is submitted outside the app, so the list only learns of it on the pull that
		// follows.
		submitElsewhere(15);
		pull(s.findViewById(R.id.new_survey_listview));
		assertTrue(Launcher.settle(() -> "1".equals(text(s, R.id.completed_survey_count))));
		submitElsewhere(14);
		menu(s, s.getString(R.string.menu_refresh));
		// The second refresh, through the menu, makes two surveys completed, so the seven new ones
		// drop to five, both in the list and on the tab badge.
		assertTrue(Launcher.settle(() -> "2".equals(text(s, R.id.completed_survey_count))));
		assertEquals("5", text(s, R.id.new_survey_count));
		assertTrue(s.findViewById(R.id.choice_layout).isShown());
		assertEquals("5", ((TextView) badge).getText().toString());

		// completed: newest first (the server lists them oldest first)
		s.findViewById(R.id.completed_survey_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Joins the texts of the rows now shown, which after the switch are the completed surveys.
		String rows = Launcher.texts(list(s));
		assertTrue(rows, rows.startsWith("Media diary") && rows.contains("Welcome survey"));

		assertEquals("Home Panel", text(s, R.id.panelHeader));
		s.findViewById(R.id.primaryPanelFooter).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		// Built from the recorded intent, since the panel footer only requests the start.
		PanelDetail detail = Robolectric.buildActivity(PanelDetail.class, next).setup().get();
		assertTrue(shows(detail, "Panel rules"));
	}

	@Test
	public void takesASurveySectionBySectionAndSubmitsIt() throws Exception {
		Surveys s = open(new Intent());
		TakeSurvey t = take(s, "About you");
		TextView error = (TextView) t.findViewById(R.id.error_msg_textview);

		click(t, R.id.next_button); // required, nothing chosen: stays with the message
		assertEquals(t.getString(R.string.singal_select_required_field), error.getText().toString());
		assertTrue(shows(t, "Do you have a pet?"));

		press(t, "No"); // logic: no pet -> skips the pet's name
		click(t, R.id.next_button);
		assertTrue(shows(t, "How likely are you to recommend us to a friend?"));
		// The answered section reaches the server as partial progress for survey 11 before the
		// survey ends.
		assertTrue(Launcher.settle(() -> held().optJSONObject("partial").has("11")));
		click(t, R.id.back_button);
		assertTrue(shows(t, "Do you have a pet?"));

		press(t, "Yes");
		click(t, R.id.next_button);
		((EditText) t.findViewById(R.id.commentEdit)).setText("Rex");
		click(t, R.id.next_button);
		((SeekBar) t.findViewById(R.id.npsSeekBar)).setProgress(90);
		click(t, R.id.next_button);
		// show/hide logic shows the supplies question to pet owners
		ListView supplies = (ListView) t.findViewById(R.id.answerListView);
		tapRow(supplies, "Toys");
		click(t, R.id.next_button);
		assertTrue(t.findViewById(R.id.surveyInstruction).isShown()); // the closing description
		click(t, R.id.next_button);

		assertTrue(Launcher.settle(t::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		// Hands the result back to Surveys as Android would; Surveys then reloads and counts the
		// survey as completed.
		shadowOf(s).receiveResult(t.getIntent(), Activity.RESULT_OK, null);
		assertTrue(Launcher.settle(() -> "1".equals(text(s, R.id.completed_survey_count))));
		JSONObject m = held();
		assertTrue(m.getJSONObject("history").has("11"));
		assertEquals(50, m.getInt("qPointValue"));
		JSONObject sent = m.getJSONObject("answers").getJSONObject("11");
		assertEquals(10, sent.getDouble("totalScore"), 0); // "Yes" scores 10
		String answers = sent.getJSONArray("responses").toString();
		// The stored responses must carry both the chosen answer IDs and the typed name.
		assertTrue(answers, answers.contains("11010101") && answers.contains("Rex") && answers.contains("11040102"));
	}

	@Test
	public void anEmptySurveyOnlyShowsAMessage() throws Exception {
		// Joining a further panel by reward code gives the member the Coming soon survey tapped
		// below.
		call("/a/api/surveyanalytics.welnebex.joinPanel", ",\"rewardCode\":\"BETA2024\"");
		Surveys s = open(new Intent());
		tapRow(list(s), "Coming soon");
		assertEquals(s.getString(R.string.empty_survey), ShadowToast.getTextOfLatestToast());
		// An empty survey only shows a toast; no activity is started.
		assertNull(shadowOf(s).getNextStartedActivity());
	}

	@Test
	public void offlineSubmitIsQueuedAndSentWhenHomeStarts() throws Exception {
		Surveys s = open(new Intent()); // caches the list
		TakeSurvey t = take(s, "Welcome survey");
		// The server is down: every connection is refused.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		try {
			press(t, "Friend");
			click(t, R.id.next_button);
			assertTrue(Launcher.settle(t::isFinishing));
			shadowOf(s).receiveResult(t.getIntent(), Activity.RESULT_OK, null);
			// the list now comes from the cache, where the survey moved to completed
			assertTrue(Launcher.settle(() -> "1".equals(text(s, R.id.completed_survey_count))));
			assertEquals("6", text(s, R.id.new_survey_count));
			// The answers wait in a queued file named after the submit method and the survey ID,
			// while the server has no history entry for survey 15 yet.
			assertTrue(SDCardUtils.getFile(s, "SUBMIT_JSON_DIR", "surveyanalytics.welnebex.submit_15").exists());
			assertFalse(held().getJSONObject("history").has("15"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		assertTrue(Launcher.settle(() -> !SubmitResponseInQue.isStarted())); // a run from an earlier start ends first
		// With the proxy cleared, starting Home sends the queued submission.
		Robolectric.buildActivity(Home.class).setup();
		assertTrue(Launcher.settle(() -> held().optJSONObject("history").has("15")));
		assertEquals(10, held().getInt("qPointValue"));
	}

	@Test
	public void notificationOpensItsSurvey() throws Exception {
		Intent intent = new Intent().putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true)
				.putExtra(Surveys.EXTRA_SURVEY_ID, 13L);
		final Surveys s = Robolectric.buildActivity(Surveys.class, intent).setup().get();
		// With the notification extras, Surveys starts TakeSurvey for survey 13 and finishes
		// itself.
		assertTrue(Launcher.settle(s::isFinishing));
		IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
		// The extra is a string that getIntentParameter turns back into the Survey object.
		Survey survey = (Survey) WelneBexApplication.getIntentParameter(started.intent.getStringExtra("survey"));
		assertEquals(13, survey.getSurveyID());
	}

	@Test
	public void nearbySurveysLoadAfterTheFirstFix() throws Exception {
		LocationReceiver.stopService(); // as in a new process: no receiver left running
		Intent intent = new Intent().putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true);
		final Surveys s = Robolectric.buildActivity(Surveys.class, intent).setup().get();
		assertTrue(shows(s, s.getString(R.string.surveys_nearby)));
		// Nothing loads before a location fix arrives, so the count is still empty.
		assertEquals("", text(s, R.id.new_survey_count));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.422);
		here.setLongitude(-122.0841);
		LocationManager lm = (LocationManager) s.getSystemService(Context.LOCATION_SERVICE);
		// The shadow passes the fix to the registered listeners, after which the list loads seven
		// nearby surveys.
		shadowOf(lm).simulateLocation(here);
		assertTrue(Launcher.settle(() -> "7".equals(text(s, R.id.new_survey_count))));
	}

	@Test
	public void completedSurveyOpensItsReport() throws Exception {
		submitElsewhere(15);
		Surveys s = open(new Intent());
		s.findViewById(R.id.completed_survey_btn).performClick();
		tapRow(list(s), "Welcome survey");
		Intent view = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://api.welnebex.example/pages/report15.html", view.getDataString());
	}

	@Test
	@Config(shadows = TestProviders.class)
	public void debugFieldsSendAMockLocation() throws Exception {
		Surveys s = open(new Intent());
		EditText lat = (EditText) s.findViewById(R.id.lat);
		lat.setText("48.8584");
		((EditText) s.findViewById(R.id.lon)).setText("x"); // unparsable: 0
		((ViewGroup) lat.getParent()).getChildAt(2).performClick();
		LocationManager lm = (LocationManager) s.getSystemService(Context.LOCATION_SERVICE);
		Location mock = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		assertEquals(48.8584, mock.getLatitude(), 1e-9);
		assertEquals(0, mock.getLongitude(), 1e-9);
	}

	@Test
	public void openingASurveyTellsTheServer() throws Exception {
		take(open(new Intent()), "Choices");
		// Opening survey 12 adds it to the server's started list for the member.
		assertTrue(Launcher.settle(() -> held().optJSONArray("started").toString().contains("\"surveyID\":12")));
	}

	@Test
	@Config(qualifiers = "mcc002") // no offline support
	public void withoutNetworkOrOfflineSupportSaysSo() throws Exception {
		// no network: none active, and the server cannot be reached
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Uses the same refused-proxy setup as the offline test, cleared again in finally.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		try {
			// With no active network and no offline support, opening the list should end in the
			// network_not_available toast.
			Robolectric.buildActivity(Surveys.class).setup();
			String message = RuntimeEnvironment.getApplication().getString(R.string.network_not_available);
			assertTrue(Launcher.settle(() -> message.equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void unsupportedSectionsOpenTheSurveyPageOrShowAsNotSupported() throws Exception {
		Surveys s = open(new Intent());
		tapRow(list(s), "New question types"); // sections of types W and X
		Intent page = shadowOf(s).getNextStartedActivity();
		// A survey with these sections opens its web page in WebViewActivity instead of
		// TakeSurvey.
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://api.welnebex.example/pages/survey19.html", page.getStringExtra(WebViewActivity.EXTRA_URL));
		// uploads and video pulses are supported: the survey itself opens
		assertTrue(shows(take(s, "Media diary"), "Record a short voice note about your day"));

		// without a page, a star section of another subtype shows as not supported
		JSONObject json = cached(0).put("surveyURL", "");
		// Makes the first section type 4 with subtype B; because surveyURL is empty, there is no
		// page to fall back to.
		json.getJSONArray("sections").getJSONObject(0).put("type", "4").put("subtype", "B");
		assertTrue(shows(take(json), "This question type is not supported."));
	}

	@Test
	public void backUndoesTheScoresOfLaterLogicSections() throws Exception {
		open(new Intent());
		JSONObject json = cached(0); // About you, with logic on the rating and the supplies too
		JSONArray sections = json.getJSONArray("sections");
		// Adds logic that raises the score by 5 on the rating section and by 2 on the supplies
		// section; each returns the ID of the next section.
		sections.getJSONObject(2).put("logic", "function logic_1103(s,r){score+=5;return {id:1104};}");
		sections.getJSONObject(3).put("logic", "function logic_1104(s,r){score+=2;return {id:1105};}");
		TakeSurvey t = take(json);
		press(t, "Yes"); // 10
		click(t, R.id.next_button);
		((EditText) t.findViewById(R.id.commentEdit)).setText("Rex");
		click(t, R.id.next_button);
		((SeekBar) t.findViewById(R.id.npsSeekBar)).setProgress(90);
		click(t, R.id.next_button); // 5
		tapRow((ListView) t.findViewById(R.id.answerListView), "Toys");
		click(t, R.id.next_button); // 2
		click(t, R.id.back_button); // to the supplies, whose 2 is taken back
		click(t, R.id.back_button); // to the rating, whose 5 is taken back
		click(t, R.id.next_button);
		tapRow((ListView) t.findViewById(R.id.answerListView), "Toys");
		click(t, R.id.next_button);
		click(t, R.id.next_button);
		assertTrue(Launcher.settle(t::isFinishing));
		// Worked total: Yes scores 10. The two backs undo the rating's 5 and the supplies' 2, and
		// going forward applies them again, so the total is 10 + 5 + 2 = 17; keeping the first
		// pair as well would make it 24.
		assertEquals(17, held().getJSONObject("answers").getJSONObject("11").getDouble("totalScore"), 0);
	}
}
