package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts from Splash and lands where the saved user and the licence say. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	@Test
	public void withoutSavedUserLandsOnSignIn() throws Exception {
		assertEquals(Login.class, Launcher.launch().getClass());
	}

	@Test
	public void withSavedUserLandsOnHomeWithTheTabsTheLicenceAllows() throws Exception {
		User user = new User();
		user.setPanelMemberID(1001);
		user.setEmail("demo@welnebex.example");
		WelneBexApplication.UM.saveNewUser(user);

		Activity home = Launcher.launch();
		assertEquals(Home.class, home.getClass());
		final TabHost tabs = (TabHost) home.findViewById(android.R.id.tabhost);
		final String settings = home.getString(R.string.settings);
		assertTrue(Launcher.settle(() -> shadowOf(tabs).getSpecByTag(settings) != null));
		// the stub server refuses the licence: Settings, always added last, is the first and only tab
		assertEquals(settings, tabs.getCurrentTabTag());
	}
}
