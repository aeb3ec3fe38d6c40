/*
 * Tests location survey alerts against the stub server. Covered are the proximity alerts
 * registered from fetched places, the notification and server-side unlock on entering a place, and
 * the alarm for GetLocationAlertService, both toggled from the menu and restored after boot.
 * LocationReceiver is tested for reporting a disabled provider and for showing its own wait
 * dialog. Each test registers a fresh member through member(), whose email is made unique with
 * nanoTime so server state from earlier tests does not mix in.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.welnebex.android.Launcher.alarmFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.LocationAlertUi;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Location survey alerts, their alarm, and location fixes (stub locations: group 1, survey 16). */
@RunWith(RobolectricTestRunner.class)
public class LocationAlertTest {
	private Application app;
	private LocationManager lm;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before each test because screens waiting for a fix need a provider; one
		// test turns it off itself.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new member with the given licence flags, signed in. */
	private User member(String licence) throws Exception {
		User u = new User();
		u.setEmail("l" + System.nanoTime() + "@welnebex.example");
		u.setPassword("secret");
		// The task is awaited for up to 30 s. The looper is then idled so its result handling on
		// the main thread runs and sets the current user. The licence flags are applied and saved
		// afterwards, so code that reads the stored user sees them.
		new RegisterTask(app, null).execute(u).get(30, TimeUnit.SECONDS);
		idle();
		User user = WelneBexApplication.UM.getCurrentUser();
		user.getLicense().fromJSON(licence, null);
		User.saveForContext(user, app);
		return user;
	}

	private boolean unlocked(User user, int surveyId) throws Exception {
		// Reads the member's unlocked list from the stub server and looks for the survey id in its
		// JSON text.
		return StubServer.member(user.getPanelMemberID()).getJSONArray("unlocked").toString().contains("" + surveyId);
	}

	private static Location at(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The proximity alert of a place, or null. */
	private PendingIntent alertOf(int placeId) {
		Intent intent = new Intent().setClassName(app, LocationAlertReceiver.class.getName());
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this tells whether
		// the app registered an alert for the place. The place id is used as the request code, and
		// the intent matches on component only.
		return PendingIntent.getBroadcast(app, placeId, intent, PendingIntent.FLAG_NO_CREATE);
	}

	private Notification enter(PendingIntent alert) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing earlier notifications first means the size check below sees only what this
		// entry posted.
		nm.cancelAll();
		// An extra of KEY_PROXIMITY_ENTERING set to true is how LocationManager reports entering a
		// proximity area.
		alert.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		// the server is asked on a thread of the receiver's own; a started place is then marked
		Launcher.settle(() -> !app.getSharedPreferences(LocationAlertReceiver.PREF_NAME_STARTED_LOCATION_SURVEYS, 0).getAll().isEmpty());
		// settle's result is not checked. The method returns null when no notification was posted,
		// which the test expects for a repeated entry.
		return shadowOf(nm).size() == 0 ? null : shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void nearbyPlacesGetAlertsAndEnteringStartsTheSurveyOnce() throws Exception {
		User user = member("{\"liveHyperLocalSurveys\":true}");
		Robolectric.buildActivity(Home.class).setup();
		// Home schedules the alarm off the main thread, so the test polls for it with settle.
		assertTrue(Launcher.settle(() -> alarmFor(GetLocationAlertService.class) != null));
		shadowOf(lm).simulateLocation(at(37.4225, -122.0845)); // by the Corner Store (place 1)
		// The intent saved in the scheduled alarm is run directly in the service, as the alarm
		// firing would, after a fix near place 1 has been simulated.
		Intent fetch = shadowOf(alarmFor(GetLocationAlertService.class).operation).getSavedIntent();
		Robolectric.buildIntentService(GetLocationAlertService.class, fetch).create().handleIntent();
		assertNull(alertOf(2)); // High Street Market is in London

		Notification shown = enter(alertOf(1));
		assertEquals("Location survey: Corner Store", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(16, shadowOf(shown.contentIntent).getSavedIntent().getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
		assertTrue(unlocked(user, 16));
		// Entering the same place again must post nothing: the survey starts only once.
		assertNull(enter(alertOf(1)));

		LocationAlertUi screen = Robolectric.buildActivity(LocationAlertUi.class).setup().get();
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		// The item at index 1 toggles alerts. The first selection removes the alarm and changes
		// the title to the enable text; the second selection sets the alarm again.
		MenuItem alerts = menu.getItem(1);
		screen.onOptionsItemSelected(alerts);
		assertNull(alarmFor(GetLocationAlertService.class));
		assertEquals(screen.getString(R.string.enable_location_alert), alerts.getTitle());
		screen.onOptionsItemSelected(alerts);
		assertNotNull(alarmFor(GetLocationAlertService.class));
	}

	@Test
	public void rebootSetsTheAlarmAgainOnlyWithTheLicence() throws Exception {
		User user = new User();
		user.setPanelMemberID(1001);
		user.setEmail("demo@welnebex.example");
		user.setFirstName("Dana");
		user.setLastName("Demo");
		WelneBexApplication.UM.saveNewUser(user);
		// The first pass uses an empty licence, the second one with liveHyperLocalSurveys. Each
		// pass saves the user, drops the in-memory copy and sends the boot broadcast. The receiver
		// starts OnBootReceive, which the test runs by hand, and the alarm must exist exactly when
		// the flag is true.
		for (String licence : new String[] { "{}", "{\"liveHyperLocalSurveys\":true}" }) {
			user.getLicense().fromJSON(licence, null);
			User.saveForContext(user, app);
			WelneBexApplication.UM.clearUser(); // a new process reads the saved user
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			idle();
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(OnBootReceive.class.getName(), started.getComponent().getClassName());
			Robolectric.buildIntentService(OnBootReceive.class, started).create().handleIntent();
			assertEquals(user.getLicense().isLiveHyperLocalSurveys(), alarmFor(GetLocationAlertService.class) != null);
		}
	}

	@Test
	public void aScreenWaitingForAFixHearsThatTheProviderIsOff() throws Exception {
		member("{}"); // (the fix itself: SurveysTest.nearbySurveysLoadAfterTheFirstFix)
		LocationReceiver.stopService(); // a singleton: a screen of another test may still hold it
		Intent nearby = new Intent(app, Surveys.class).putExtra(Surveys.SURVEYS_ARE_LOCALIZED, true);
		ActivityController<Surveys> waiting = Robolectric.buildActivity(Surveys.class, nearby).setup();
		// The provider change reaches LocationReceiver on the next idle, and the waiting screen
		// then shows the location error toast.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(app.getString(R.string.error_location_failed), ShadowToast.getTextOfLatestToast());
		waiting.pause().stop().destroy(); // stops asking
	}

	@Test
	public void anOwnDialogWaitsForTheFixOnOtherScreens() throws Exception {
		member("{}");
		LocationReceiver.stopService();
		// The participant does nothing; starting the receiver from a plain activity makes the
		// receiver show its own ProgressDialog with the progress title.
		LocationReceiver.startService(Robolectric.buildActivity(Activity.class).setup().get(), new ILocationParticipant() {
			public void onLocationUpdate(Location location, boolean firstFix) {
			}

			public void onFirstFixCancelled() {
			}
		});
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.progress_title), shadowOf(wait).getTitle());
		LocationReceiver.stopService(); // its participant leaves before the dialog closes
		wait.dismiss();
	}

	@Test
	public void userDefinedLocationSurveyStartsOnTheServer() throws Exception {
		User user = member("{}");
		new StartUDLocationSurveyTask(app, null).execute(1, 71).get(30, TimeUnit.SECONDS);
		// After the task, the stub server is expected to list survey 16 as unlocked for the
		// member.
		assertTrue(unlocked(user, 16));
	}

	@Test
	public void alertScreenShowsTheCoordinates() {
		Intent intent = new Intent(app, LocationAlertUi.class).putExtra(LocationAlertUi.EXTRA_LAT_KEY, 37.422)
				.putExtra(LocationAlertUi.EXTRA_LONG_KEY, -122.0841).putExtra("entering", true);
		LocationAlertUi screen = Robolectric.buildActivity(LocationAlertUi.class, intent).setup().get();
		// Expects both coordinates printed with six decimals, 37.422 giving 37.422000, and the
		// entering flag on the next line.
		assertTrue(Launcher.texts(screen.getWindow().getDecorView()).contains("Lat=37.422000, Lang=-122.084100\nIs Entering = true"));
	}
}
