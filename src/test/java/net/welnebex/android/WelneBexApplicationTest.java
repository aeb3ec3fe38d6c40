/*
 * Checks that a user saved through the static user manager comes back after a restart. The restart
 * is simulated by replacing WelneBexApplication.UM with a manager built only from the application
 * context.
 */
package net.welnebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.welnebex.android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelneBexApplicationTest {

	@Test
	public void savedUserIsReadBackAfterRestart() {
		User user = new User();
		user.setPanelMemberID(7);
		user.setFirstName("Ann");
		user.setLastName("Lee");
		user.setEmail("ann@example.com");
		WelneBexApplication.UM.saveNewUser(user);
		assertSame(user, WelneBexApplication.UM.getCurrentUser());

		// a restart: a new user manager that only has the saved preferences
		WelneBexApplication.UM = new WelneBexApplication.UserManager(WelneBexApplication.getContext());
		User loaded = WelneBexApplication.UM.getCurrentUser();
		// The reloaded user must be a different object from the saved one. Repeated getCurrentUser
		// calls must return that same instance, so the manager keeps what it read.
		assertNotSame(user, loaded);
		assertSame(loaded, WelneBexApplication.UM.getCurrentUser());
		assertEquals(7, WelneBexApplication.UM.getPanelMemberId());
		assertEquals("ann@example.com", loaded.getEmail());
		// the default license grants nothing
		assertFalse(loaded.getLicense().isSurveys());
		assertTrue(WelneBexApplication.UM.isLoggedIn());
	}
}
