/*
 * Exercises app and net metering end to end under Robolectric against the stub server. Each test
 * signs up a fresh member through member(), which sets the licence and consent flags. The test
 * then drives activities, services and broadcasts, and checks the scheduled alarms, the passive
 * data the stub holds for the member, and the net-usage screen. Started services and posted
 * callbacks only appear after the paused main looper is idled, which is why runStartedService
 * idles before it reads the started-service queue. setUp clears SubmitHyperProfileService's static
 * bulk-data cache and tearDown clears Device's static device field, because both outlive a single
 * test in the same JVM.
 */
package net.welnebex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.welnebex.android.Launcher.alarmFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.Device;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.netcounter.service.SubmitNetUsageAlram;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.MainActivity;
import net.welnebex.android.ui.Surveys;
import net.welnebex.android.ui.TakeSurvey;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * LifeMetrix triggers, passive data and net usage. The stub refuses licences, so each test sets
 * the metering flags on its member; stub triggers: 1 = survey 11 on open (60 s), 2 = snapshot in
 * 2099 (300 s for 3600 s), 3 = geo at the Corner Store (120 s).
 */
@RunWith(RobolectricTestRunner.class)
public class MeteringTest {
	/**
	 * The Robolectric application that every intent and service here is built against;
	 * shadowOf(app) records the services it is asked to start.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The stub must be listening before member() registers or any service submits.
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		SubmitHyperProfileService.clearBulkDataCasche(); // static: kept from other tests
	}

	/**
	 * Runs everything queued on the paused main looper, such as onPostExecute and startService
	 * records, before the next assertion reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new member with the given licence flags who allows app and net metering, signed in. */
	private User member(String licence, boolean app, boolean net) throws Exception {
		// The e-mail is built from System.nanoTime, so each call asks the stub for a new account
		// rather than one left by an earlier test.
		User u = new User();
		u.setEmail("m" + System.nanoTime() + "@welnebex.example");
		u.setPassword("secret");
		// get blocks up to 30 s for doInBackground, and the idle that follows runs onPostExecute
		// before the current user is read.
		new RegisterTask(this.app, null).execute(u).get(30, TimeUnit.SECONDS);
		idle();
		User user = WelneBexApplication.UM.getCurrentUser();
		// The licence JSON overrides what the stub granted; for example,
		// {"applicationMetering":true} switches on only app metering.
		user.getLicense().fromJSON(licence, null);
		user.setAllowAppMetering(app);
		user.setAllowNetMetering(net);
		// Saving matters because code that reloads the member from the context would otherwise see
		// the registered flags instead of these.
		User.saveForContext(user, this.app);
		return user;
	}

	/** Runs the service the app last started, as Android would; null when none was started. */
	private Class<?> runStartedService() throws Exception {
		idle();
		// Each call takes one record off the queue, so a second call returns the next started
		// service or null.
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return null;
		}
		// asSubclass throws ClassCastException if the started component is not an IntentService.
		Class<?> cls = Class.forName(intent.getComponent().getClassName());
		// handleIntent runs onHandleIntent on the test thread, so the service's work is complete
		// when this returns.
		Robolectric.buildIntentService(cls.asSubclass(android.app.IntentService.class), intent).create().handleIntent();
		return cls;
	}

	private static String held(User user) throws Exception {
		// Returns the member's passiveData array as JSON text, so tests can look for a key with
		// contains.
		return StubServer.member(user.getPanelMemberID()).getJSONArray("passiveData").toString();
	}

	/** A run of the collection service, as its alarm starts it. */
	private void collect() {
		// Uses the same explicit intent an alarm would fire, run synchronously.
		Robolectric.buildIntentService(CollectLMDataService.class, new Intent(app, CollectLMDataService.class))
				.create().handleIntent();
	}

	@Test
	public void cachedTriggersScheduleCollectionUntilTheMemberSaysNo() throws Exception {
		// The new-survey count showing text is the sign that the triggers have been fetched and
		// their alarms set.
		member("{\"applicationMetering\":true}", true, false);
		final Surveys surveys = Robolectric.buildActivity(Surveys.class).setup().get();
		assertTrue(Launcher.settle(() -> ((TextView) surveys.findViewById(R.id.new_survey_count)).length() > 0));
		// The snapshot trigger's 300 s becomes 300000 ms, and its 3600 s submit period becomes
		// 3600000 ms.
		assertEquals(300000, alarmFor(CollectLMDataService.class).interval); // snapshot trigger
		assertEquals(3600000, alarmFor(SubmitHyperProfileService.class).interval);

		// Request code 3 is the geo trigger's id. FLAG_NO_CREATE returns null when no such
		// PendingIntent was registered, and send then throws.
		PendingIntent geo = PendingIntent.getService(app, 3, new Intent(app, LMTriggeringReceverService.class),
				PendingIntent.FLAG_NO_CREATE);
		// The extra matches what the location manager sends when the member enters the proximity
		// area.
		geo.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		assertEquals(LMTriggeringReceverService.class, runStartedService());
		// The geo trigger's 120 s (120000 ms) replaced the snapshot's 300000 ms interval.
		assertEquals(120000, alarmFor(CollectLMDataService.class).interval);

		// asked again after signing in, the member says no
		Intent login = new Intent(app, Home.class).putExtra("Call From", "Login");
		Robolectric.buildActivity(Home.class, login).setup();
		// Settle waits for the dialog with exactly this formatted consent text, so another dialog
		// shown first is not the one answered.
		final String question = app.getString(R.string.allow_app_meterint_text, app.getString(R.string.app_suffix));
		assertTrue(Launcher.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		// Declining consent must cancel both alarms and switch triggering off, once the idle has
		// run the handler.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(alarmFor(CollectLMDataService.class));
		assertNull(alarmFor(SubmitHyperProfileService.class));
		assertFalse(LMTriggering.isTriggerOn());
	}

	@Test
	public void openingATriggeredSurveyStartsCollection() throws Exception {
		// Survey 11 is opened as a location alert; Surveys finishes and hands it to TakeSurvey for
		// a result.
		member("{\"applicationMetering\":true}", true, false);
		Intent survey11 = new Intent(app, Surveys.class).putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true)
				.putExtra(Surveys.EXTRA_SURVEY_ID, 11L);
		final Surveys surveys = Robolectric.buildActivity(Surveys.class, survey11).setup().get();
		assertTrue(Launcher.settle(surveys::isFinishing));
		IntentForResult take = shadowOf(surveys).getNextStartedActivityForResult();
		// Building TakeSurvey from that intent is what switches on trigger 1, with its 60 s (60000
		// ms) collection interval.
		ActivityController<TakeSurvey> survey = Robolectric.buildActivity(TakeSurvey.class, take.intent).setup();
		assertTrue(LMTriggering.isTriggerOn());
		assertEquals(60000, alarmFor(CollectLMDataService.class).interval);
		survey.pause().stop().destroy();
	}

	@Test
	public void collectedPassiveDataReachesTheServer() throws Exception {
		User user = member("{\"applicationMetering\":true}", true, false);
		collect();
		// A collection run fills the static bulk array with device details, such as OSVersion.
		assertTrue(SubmitHyperProfileService.bulkDataJsonArray.toString().contains("OSVersion"));
		long id = user.getPanelMemberID();
		user.setPanelMemberID(-1); // the server refuses this submit: the data waits for the next one
		Robolectric.buildIntentService(SubmitHyperProfileService.class, new Intent(app, SubmitHyperProfileService.class))
				.create().handleIntent();
		user.setPanelMemberID(id);
		Robolectric.buildIntentService(SubmitHyperProfileService.class, new Intent(app, SubmitHyperProfileService.class))
				.create().handleIntent();
		// The second, accepted submit empties the array, so the data from the refused submit was
		// kept and sent then.
		assertEquals(0, SubmitHyperProfileService.bulkDataJsonArray.length());
		assertTrue(held(user).contains("OSVersion"));
		assertFalse(new File(SDCardUtils.getExternalDirectory(app), "log/submitJson.txt").exists()); // not on shared storage
	}

	/** The sandbox has no Wi-Fi: its loopback interface stands in for one. */
	private static void loopbackAsWifi() {
		// Replaces Device's private static instance by reflection with one built for interface
		// "lo" and a null second argument, so net counting reads that interface.
		ReflectionHelpers.setStaticField(Device.class, "device", ReflectionHelpers.callConstructor(Device.class,
				ClassParameter.from(String.class, "lo"), ClassParameter.from(String.class, null)));
	}

	@After
	public void tearDown() {
		// Resetting the field keeps the replaced Device out of later tests.
		ReflectionHelpers.setStaticField(Device.class, "device", null);
	}

	@Test
	public void netCounterKeepsTheCountsAndTheScreenListsThem() throws Exception {
		member("{\"bandwidthMetering\":true}", false, true);
		loopbackAsWifi();
		final TextView detail = (TextView) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(R.id.txtDetail);
		// sampled at once on resume (or 10 s later, when the first sample beat the screen's listener)
		Launcher.Condition listed = () -> detail.getText().toString()
				.matches("Wi-Fi\n---- Today Tx=[0-9.]+ [KMGT]?B, Rx=[0-9.]+ [KMGT]?B \n---- This month Tx=.*\n");
		// The second settle gives the later sample its own wait when the first one times out.
		assertTrue(Launcher.settle(listed) || Launcher.settle(listed));
		NetCounterModel kept = new NetCounterModel(app);
		// A separate model loaded from the database proves the counts were stored, not only shown.
		kept.load();
		SQLiteDatabase db = kept.getDatabase();
		// Both calendars are "now", so this asks for today's stored bytes on the first interface.
		assertNotNull(kept.getInterfaces().get(0).getInterfaceBytes(db, Calendar.getInstance(), Calendar.getInstance()));
		db.close();
	}

	@Test
	public void dailyAlarmAndWifiScansSubmitNetUsageOnlyWhenAllowed() throws Exception {
		loopbackAsWifi();
		User user = member("{\"bandwidthMetering\":true}", false, true);
		collect();
		// An explicit broadcast to the daily-alarm receiver should start the submit service, which
		// sends the Wi-Fi counts.
		app.sendBroadcast(new Intent(app, SubmitNetUsageAlram.class));
		assertEquals(SubmitHyperProfileService.class, runStartedService());
		assertTrue(held(user).contains("WiFiReceived"));

		WifiInfo cafe = ShadowWifiInfo.newInstance();
		shadowOf(cafe).setSSID("Cafe");
		// Reports a connection to an SSID "Cafe", so the next collection records a changed
		// network.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(cafe);
		collect(); // only what changed is kept for the next submit
		// A Wi-Fi scan result broadcast also starts a submit while net metering is allowed.
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		assertEquals(SubmitHyperProfileService.class, runStartedService());
		assertTrue(held(user).contains("Cafe"));

		// The flag is set on the very object member() got from UM.getCurrentUser(), without
		// saving.
		user.setAllowNetMetering(false);
		app.sendBroadcast(new Intent(app, SubmitNetUsageAlram.class));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// With net metering off, neither the alarm nor the scan starts any service.
		assertNull(runStartedService());
	}
}
