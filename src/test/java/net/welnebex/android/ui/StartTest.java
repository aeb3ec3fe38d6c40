/*
 * Robolectric tests that start the app against the stub server and check which screen it lands on.
 * Each test either calls Launcher.launch and checks the class of the activity it returns, or
 * builds Splash itself and advances the main looper before reading the next activity Splash
 * started. Two tests run under a resource qualifier that turns autologin on. One test swaps in a
 * different connector on the application after Splash is built.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TabHost;

import java.util.concurrent.TimeUnit;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.ui.fragments.Fragments;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts from Splash and lands where the saved user, the connector, autologin and the licence say. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each network call below has a server to answer it.
		StubServer.start();
	}

	@Test
	public void withoutSavedUserLandsOnSignIn() throws Exception {
		assertEquals(Login.class, Launcher.launch().getClass());
	}

	@Test
	public void marketingConnectorLandsOnTheIntroPager() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		WelneBexApplication.setConnectore(new BaseConnectore(splash) {
			@Override
			public boolean isShowMarketingScreen() {
				return true;
			}
		});
		// Moves the main looper's clock four seconds ahead, which runs every post due in that
		// time; the connector set just above is already in place when this runs.
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		assertEquals(Fragments.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "mcc001") // autologin = true
	public void autologinRegistersTheDeviceAndOpensHome() throws Exception {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
		// The next started activity is read only once Splash is finishing, so the hand-off has
		// finished.
		assertTrue(Launcher.settle(splash::isFinishing));
		assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// After autologin, the signed-in member's email is the device's UUID.
		assertEquals(WelneBexApplication.UM.getUuid(), WelneBexApplication.UM.getCurrentUser().getEmail());
	}

	@Test
	@Config(qualifiers = "mcc001")
	public void refusedAutologinLandsOnSignIn() throws Exception {
		// the device's member has another password by now, so its registration is refused
		User member = new User();
		member.setEmail(WelneBexApplication.UM.getUuid());
		member.setPassword("changed");
		// Waits up to 30 seconds for the registration, then idles the main looper so its result
		// arrives before the saved user is cleared.
		new RegisterTask(RuntimeEnvironment.getApplication(), null).execute(member).get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// Both the stored data and the in-memory user are cleared, so launch finds no saved user
		// and has to try autologin.
		User.clearSavedUserData(RuntimeEnvironment.getApplication());
		WelneBexApplication.UM.clearUser();
		assertEquals(Login.class, Launcher.launch().getClass());
	}

	@Test
	public void withSavedUserLandsOnHomeWithTheTabsTheLicenceAllows() throws Exception {
		signIn(1001, "demo@welnebex.example");

		Activity home = Launcher.launch();
		assertEquals(Home.class, home.getClass());
		final TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		final String settings = home.getString(R.string.settings);
		// The Settings tab spec can appear after Home itself is built, so settle is asserted to
		// see it before the current tab is read.
		assertTrue(Launcher.settle(() -> shadowOf(tabs).getSpecByTag(settings) != null));
		// the stub server refuses the licence: Settings, always added last, is the first and only tab
		assertEquals(settings, tabs.getCurrentTabTag());
	}
}
