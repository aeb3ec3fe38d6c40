/*
 * Checks the one-time request to update the profile. Back does not close it, Later closes it, and
 * Update now loads the profile questions from the stub server and then opens EditProfile. The
 * profile questions reach EditProfile through an application-held parameter whose key travels in
 * the intent. The last part checks that the date question shows the member's stored answer.
 */
package net.welnebex.android.ui.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.DatePicker;

import java.util.List;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.EditProfile;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The one-time request to update the profile. */
@RunWith(RobolectricTestRunner.class)
public class RequestProfileUpdateTest {

	@Test
	public void backIsBlockedLaterClosesUpdateNowFetchesAndEdits() throws Exception {
		// The profile fetch behind Update now goes to the stub server, and it needs a saved user
		// with a member id.
		StubServer.start();
		User user = new User();
		user.setPanelMemberID(1001);
		WelneBexApplication.UM.saveNewUser(user);

		RequestProfileUpdate later = Robolectric.buildActivity(RequestProfileUpdate.class).setup().get();
		later.onBackPressed();
		// Back is swallowed, so the request cannot be dismissed that way.
		assertFalse(later.isFinishing());
		ViewGroup buttons = (ViewGroup) later.findViewById(R.id.btnUpdProfileNow).getParent();
		// Later is the last button in the row that holds Update now.
		buttons.getChildAt(buttons.getChildCount() - 1).performClick(); // Later
		assertTrue(later.isFinishing());

		final RequestProfileUpdate now = Robolectric.buildActivity(RequestProfileUpdate.class).setup().get();
		now.findViewById(R.id.btnUpdProfileNow).performClick();
		// The screen finishes only after the fetch completes, so this polls instead of checking at
		// once.
		assertTrue(Launcher.settle(() -> now.isFinishing()));
		Intent edit = shadowOf(now).getNextStartedActivity();
		assertEquals(EditProfile.class.getName(), edit.getComponent().getClassName());
		// The extra holds only a key; the list of 9 profile questions is looked up in the
		// application.
		assertEquals(9, ((List<?>) WelneBexApplication.getIntentParameter(edit.getStringExtra("profiles"))).size());
		EditProfile screen = Robolectric.buildActivity(EditProfile.class, edit).setup().get();
		assertTrue(Launcher.texts(screen.getWindow().getDecorView()).contains("Date of birth"));
		DatePicker date = (DatePicker) screen.findViewById(R.id.datePicker); // the member's answer
		assertEquals(1990, date.getYear());
		// DatePicker months count from 0, so 3 is April: the stored answer is 12 April 1990.
		assertEquals(3, date.getMonth());
		assertEquals(12, date.getDayOfMonth());
	}
}
