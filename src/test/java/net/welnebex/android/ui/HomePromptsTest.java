/*
 * Checks the order of prompts when Home is opened from Login for a member whose licence turns on
 * surveys, app metering and the default-language prompt. The language picker comes first. Once it
 * returns, the profile-update screen starts and the metering dialog is shown. The member and
 * licence are built in code and saved as the current user before Home starts. Answering yes to
 * metering must be saved on the stored user.
 */
package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.android.ui.survey.RequestProfileUpdate;
import net.welnebex.connector.BaseConnectore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** What Home asks after a login: default language, profile update, app metering. */
@RunWith(RobolectricTestRunner.class)
public class HomePromptsTest {

	@Test
	@Config(qualifiers = "mcc001") // req_profile_upd = true
	public void languageThenProfileUpdateThenMeteringWhenLicensed() throws Exception {
		StubServer.start();
		User user = new User();
		user.setPanelMemberID(1001);
		user.setEmail("demo@welnebex.example");
		user.setFirstName("Dana");
		user.setLastName("Demo");
		WelneBexLicense licence = new WelneBexLicense();
		// Each true flag switches on one of the prompts this test expects.
		licence.fromJSON("{\"surveys\":true,\"applicationMetering\":true,\"promptForDefaultLanguage\":true}", null);
		user.setLicense(licence);
		WelneBexApplication.UM.saveNewUser(user);
		WelneBexApplication.setConnectore(new BaseConnectore(null)); // as Splash does

		// The Call From extra marks this start as following a login, which is the case these
		// prompts belong to.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("Call From", "Login");
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();
		assertTrue(Launcher.settle(() -> shadowOf(home).peekNextStartedActivity() != null));
		Intent language = shadowOf(home).getNextStartedActivity();
		assertEquals(SelectLanguage.class.getName(), language.getComponent().getClassName());
		// The picker must not allow going back; the default of true makes a missing extra fail
		// this check.
		assertFalse(language.getBooleanExtra(SelectLanguage.EXTRA_ALLOW_GOING_BACK, true));
		// The stored user is marked as prompted as soon as the picker has been started.
		assertTrue(User.loadFromContext(home).isPromptedForLanguage());

		// Returning RESULT_OK from the picker moves Home on to the next prompts.
		shadowOf(home).receiveResult(language, Activity.RESULT_OK, null);
		assertEquals(RequestProfileUpdate.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		AlertDialog metering = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.allow_app_meterint_text), shadowOf(metering).getMessage().toString());
		Robolectric.buildActivity(Surveys.class).setup(); // the first tab, whose bar shows the metering state
		metering.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work finish before the stored user is read back.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(User.loadFromContext(home).isAllowAppMetering());
	}
}
