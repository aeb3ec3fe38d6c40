/*
 * Checks that the login reply's PassiveUpdateFrequency is read into the user, and that a later
 * update reply carrying 0 leaves the user at 120 rather than 0.
 */
package net.welnebex.android.model;

import static org.junit.Assert.assertEquals;

import net.welnebex.android.service.UserRecordUpdates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPassiveUpdateFrequencyTest {

	@Test
	public void loginReplySetsPassiveUpdateFrequency() throws Exception {
		User user = new User();
		user.fromJSONObj(new JSONObject("{\"id\":7,\"firstname\":\"Ann\",\"lastname\":\"Lee\","
				+ "\"emailAddress\":\"ann@example.com\",\"PassiveUpdateFrequency\":300}"), null);
		assertEquals(300, user.getPassiveUpdateFrequency());
		UserRecordUpdates updates = new UserRecordUpdates(); // a later reply sets it back to 0, the default
		// parseUserUpdates only collects the reply into updates; nothing changes on the user until
		// updateUser applies them.
		User.parseUserUpdates(new JSONObject("{\"defaultLanguage\":0,\"PassiveUpdateFrequency\":0}"), updates);
		updates.updateUser(user);
		assertEquals(120, user.getPassiveUpdateFrequency());
	}
}
