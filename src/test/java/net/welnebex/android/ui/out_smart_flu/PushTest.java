/*
 * Covers push registration, message display and unregistration for member 1001, using
 * GCMRegistrar, GCMIntentService and StubServer. Each test starts the server and signs in first.
 * Robolectric only records started services, so runPushService idles the main looper, finds the
 * intent meant for GCMIntentService and runs the service on it synchronously. onServer reads the
 * member's device list from StubServer, and that is how registration and removal are checked.
 * receive broadcasts a push payload, runs the service and returns the newest notification.
 */
package net.welnebex.android.ui.out_smart_flu;

import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import com.google.android.gcm.GCMRegistrar;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.Settings;
import net.welnebex.android.ui.Surveys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Push registration, messages and unregistration through the GCM stand-in (member 1001). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * The application context that every helper registers with and reads registration state from;
	 * it is set in setUp.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server must be running before signIn, which is called next.
		StubServer.start();
		// The Robolectric application is taken before sign-in so the helpers and assertions use
		// the same context.
		app = RuntimeEnvironment.getApplication();
		signIn(1001, "demo@welnebex.example");
	}

	/** Runs GCMIntentService on the intent last handed to it, as the system would. */
	private void runPushService() {
		// Idling first lets queued registrations and broadcasts hand their intents to startService
		// before the search.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// Services started for other classes are skipped. The loop assumes a GCMIntentService
		// intent was recorded, because a null intent here throws.
		do {
			intent = shadowOf(app).getNextStartedService();
		} while (!GCMIntentService.class.getName().equals(intent.getComponent().getClassName()));
		// handleIntent runs onHandleIntent on the test thread, so its effects are in place when
		// this returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/** Home's licence reply, which would otherwise reach the next test. */
	private static void awaitLicence(Activity home) throws Exception {
		TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		String settings = home.getString(R.string.settings);
		// The Settings tab appearing is the sign that Home has handled the licence reply.
		assertTrue(Launcher.settle(() -> shadowOf(tabs).getSpecByTag(settings) != null));
	}

	private static boolean onServer(String regId) {
		try {
			// A plain substring test on the JSON text of the member's devices array.
			return StubServer.member(1001).getJSONArray("devices").toString().contains(regId);
		} catch (Exception e) {
			// Any JSON or lookup failure becomes an assertion failure, so the boolean helper can
			// be used inside settle conditions.
			throw new AssertionError(e);
		}
	}

	@Test
	public void homeRegistersTheDeviceWithTheServerOnce() throws Exception {
		// Home skips devices whose maker is "unknown"; Robolectric's SDK 35 says "robolectric"
		awaitLicence(Robolectric.buildActivity(Home.class).setup().get());
		// Home started a registration, and running the service delivers the id that is then sent
		// to the server.
		runPushService();
		// Sending happens in the background, so the sent flag is polled rather than read once.
		assertTrue(Launcher.settle(() -> DeviceRegistrar.isPushTokenSentToServer(app)));
		assertTrue(onServer(GCMRegistrar.getRegistrationId(app)));

		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID"); // the same id comes back
		runPushService();
		assertTrue(DeviceRegistrar.isPushTokenSentToServer(app)); // not sent (and reset) again
	}

	private Notification receive(String payload) {
		// The payload is put into the broadcast under the registration id as its extra key.
		String regId = GCMRegistrar.getRegistrationId(app);
		// RECEIVE limited to the app's package category reaches the app's GCM receiver, which
		// starts GCMIntentService.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(app.getPackageName()).putExtra(regId, payload));
		runPushService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The newest notification is the last one the NotificationManager holds.
		return shadowOf(nm).getAllNotifications().get(shadowOf(nm).size() - 1);
	}

	@Test
	public void surveyMessageOpensThatSurveyOtherMessagesOpenHome() throws Exception {
		GCMRegistrar.register(app, "YOUR_GCM_SENDER_ID");
		runPushService();
		// A payload with "su" and id 11 must open Surveys on survey 11 with the location-alert
		// flag, and its action-loc-key must become the title.
		Notification survey = receive("{\"su\":{\"id\":11},\"aps\":{\"alert\":"
				+ "{\"action-loc-key\":\"New survey\",\"body\":\"About you is waiting\"}}}");
		assertEquals("New survey", survey.extras.getString(Notification.EXTRA_TITLE));
		// getSavedIntent exposes the intent wrapped in the notification's PendingIntent.
		Intent open = shadowOf(survey.contentIntent).getSavedIntent();
		assertEquals(Surveys.class.getName(), open.getComponent().getClassName());
		assertEquals(11, open.getLongExtra(Surveys.EXTRA_SURVEY_ID, 0));
		assertTrue(open.getBooleanExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false));

		// Without "su" the notification opens Home, marked as called from a notification, with the
		// body as its text.
		Notification message = receive("{\"aps\":{\"alert\":"
				+ "{\"action-loc-key\":\"Reminder\",\"body\":\"Your profile is not complete\"}}}");
		assertEquals("Your profile is not complete", message.extras.getString(Notification.EXTRA_TEXT));
		open = shadowOf(message.contentIntent).getSavedIntent();
		assertEquals(Home.class.getName(), open.getComponent().getClassName());
		assertEquals("Notification", open.getStringExtra("Call From"));
	}

	@Test
	public void menuAndSignOutUnregisterOnTheServer() throws Exception {
		awaitLicence(Launcher.launch()); // Home registers; Splash sets up the connector sign-out needs
		runPushService();
		final String regId = GCMRegistrar.getRegistrationId(app);
		assertTrue(Launcher.settle(() -> onServer(regId)));
		// Settings is built on its own, and its options menu is created on a RoboMenu so items can
		// be selected directly.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Menu menu = new RoboMenu(settings);
		settings.onCreateOptionsMenu(menu);
		// The first item toggles push: while the device is registered its title offers
		// unregistering.
		MenuItem push = menu.getItem(0);
		assertEquals(settings.getString(R.string.menu_pushnotif_unregister), push.getTitle());
		settings.onOptionsItemSelected(push);
		// Unregistering also goes through GCMIntentService, so the service is run before the
		// device list is polled.
		runPushService();
		assertTrue(Launcher.settle(() -> !onServer(regId)));

		// Preparing the menu again must switch the same item's title to register.
		settings.onPrepareOptionsMenu(menu);
		assertEquals(settings.getString(R.string.menu_pushnotif_register), push.getTitle());
		settings.onOptionsItemSelected(push);
		runPushService();
		// The id is read again after re-registering, and that id is the one checked on the server.
		final String again = GCMRegistrar.getRegistrationId(app);
		assertTrue(Launcher.settle(() -> onServer(again)));
		settings.findViewById(R.id.sign_out).performClick();
		// Sign-out asks for confirmation, and the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Launcher.settle(() -> !onServer(again)));
		// Sign-out removes the device from the server and leaves the user manager logged out.
		assertFalse(WelneBexApplication.UM.isLoggedIn());
		// a notification opened after sign-out: Home closes
		Intent home = new Intent(app, Home.class).putExtra("Call From", "Notification");
		// Only create() runs, and Home must already be finishing because no member is signed in.
		assertTrue(Robolectric.buildActivity(Home.class, home).create().get().isFinishing());
	}
}
