package net.welnebex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;

import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.fragments.Fragments;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, the intro pager, creating an account and the terms opt-in (member demo@welnebex.example). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Text is set directly, with no key events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Runs the opt-in the caller asked for, agrees or declines, and hands its result back. */
	private static void answerOptIn(Activity caller, boolean agree) {
		Intent asked = nextStarted();
		// The first activity the caller started must be the opt-in.
		assertEquals(DataCollectOptIn.class.getName(), asked.getComponent().getClassName());
		Activity optIn = Robolectric.buildActivity(DataCollectOptIn.class, asked).setup().get();
		// The agree/decline bar must be showing for the buttons to be pressed.
		assertEquals(View.VISIBLE, optIn.findViewById(R.id.bottom_rel_lay).getVisibility());
		click(optIn, agree ? R.id.i_agree_btn : R.id.decline_btn);
		// Each answer is confirmed in a dialog; the idle lets the opt-in set its result and
		// finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(optIn.isFinishing());
		// Delivers the opt-in's result code and data to the caller, as the system would on return.
		shadowOf(caller).receiveResult(asked, shadowOf(optIn).getResultCode(),
				shadowOf(optIn).getResultIntent());
	}

	private static boolean homeStarted(Activity from) throws InterruptedException {
		// Home counts as started only once the caller is finishing and Home is the next started
		// activity.
		return Launcher.settle(from::isFinishing)
				&& Home.class.getName().equals(nextStarted().getComponent().getClassName());
	}

	private static Fragments pager(int page) {
		Fragments pager = Robolectric.buildActivity(Fragments.class).setup().get();
		((ViewPager) pager.findViewById(R.id.viewpager)).setCurrentItem(page);
		idle();
		return pager;
	}

	@Test
	public void signInOnLoginScreen() throws Exception {
		Login login = (Login) Launcher.launch();
		type(login, R.id.login_email, "demo@welnebex.example");
		type(login, R.id.login_password, "demo1234");
		click(login, R.id.button_login);
		answerOptIn(login, true);
		assertTrue(homeStarted(login));
		assertEquals(1001, WelneBexApplication.UM.getCurrentUser().getPanelMemberID());
	}

	@Test
	public void signInMistakesKeepTheLoginScreen() throws Exception {
		Login login = (Login) Launcher.launch();
		// With both fields empty, the e-mail check fails first; with the e-mail filled, the
		// password check fails next.
		click(login, R.id.button_login);
		assertEquals(login.getString(R.string.invali_email), toast());
		type(login, R.id.login_email, "demo@welnebex.example");
		click(login, R.id.button_login);
		assertEquals(login.getString(R.string.pswd_not_empty), toast());

		type(login, R.id.login_password, "wrong");
		click(login, R.id.button_login);
		answerOptIn(login, false);
		idle();
		// After declining the opt-in, nothing is started and the login request is not sent.
		assertNull(nextStarted());

		click(login, R.id.button_login);
		answerOptIn(login, true);
		// Agreeing lets the login reach the stub, whose refusal text is shown as a toast while the
		// screen stays open.
		assertTrue(Launcher.settle(() -> "The e-mail address or password is incorrect.".equals(toast())));
		assertFalse(login.isFinishing());
		assertFalse(WelneBexApplication.UM.isLoggedIn());
	}

	@Test
	public void forgotPasswordOpensFromLogin() throws Exception {
		Login login = (Login) Launcher.launch();
		ArrayList<View> link = new ArrayList<View>();
		// Finds the link by its visible text, as it has no id to look up.
		login.getWindow().getDecorView().findViewsWithText(link, "Forgot password?", View.FIND_VIEWS_WITH_TEXT);
		link.get(0).performClick();
		assertEquals(ForgotPswd.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void swipeIntroPagesAndJumpToSignInOrCreateAccount() throws Exception {
		Fragments pager = pager(1);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.viewpager);
		// Six pages. Sign-in jumps to page 4 and hides its own button, and create-account on page
		// 3 jumps to page 5, the form.
		assertEquals(6, pages.getAdapter().getCount());
		click(pager, R.id.singinButton);
		assertEquals(4, pages.getCurrentItem());
		assertEquals(View.GONE, pager.findViewById(R.id.singinButton).getVisibility());
		assertTrue(pager.findViewById(R.id.loginViewEmail).isShown());

		pages.setCurrentItem(3);
		idle();
		assertEquals(View.VISIBLE, pager.findViewById(R.id.create_coount_btn).getVisibility());
		click(pager, R.id.create_coount_btn);
		assertEquals(5, pages.getCurrentItem());
		assertTrue(pager.findViewById(R.id.edit_firstName).isShown());
	}

	@Test
	public void signInOnThePager() throws Exception {
		Fragments pager = pager(4);
		click(pager, R.id.loginViewLoginBtn);
		// The pager's login form checks the same fields in the same order as the Login screen.
		assertEquals(pager.getString(R.string.invali_email), toast());
		type(pager, R.id.loginViewEmail, "demo@welnebex.example");
		click(pager, R.id.loginViewLoginBtn);
		assertEquals(pager.getString(R.string.pswd_not_empty), toast());
		type(pager, R.id.loginViewPassword, "demo1234");
		click(pager, R.id.loginViewLoginBtn);
		answerOptIn(pager, true);
		assertTrue(homeStarted(pager));
		assertEquals(1001, WelneBexApplication.UM.getCurrentUser().getPanelMemberID());
	}

	@Test
	public void createAccountFromJoinNow() throws Exception {
		Login login = (Login) Launcher.launch();
		click(login, R.id.join_now_btn);
		// Join now closes Login and opens the pager on the account form (page 5).
		assertTrue(login.isFinishing());
		Fragments pager = Robolectric.buildActivity(Fragments.class, nextStarted()).setup().get();
		idle();
		assertEquals(5, ((ViewPager) pager.findViewById(R.id.viewpager)).getCurrentItem());

		String email = "new" + System.nanoTime() + "@welnebex.example";
		type(pager, R.id.edit_firstName, "Ada");
		type(pager, R.id.edit_lastName, "Lovelace");
		type(pager, R.id.edit_email, email);
		type(pager, R.id.edit_password, "secret");
		type(pager, R.id.edit_confirm, "secret");
		click(pager, R.id.button_Register);
		answerOptIn(pager, true);
		assertTrue(homeStarted(pager));
		User saved = User.loadFromContext(pager);
		assertEquals(email, saved.getEmail());
		// Agreeing to the opt-in while creating the account stores consent to both app and net
		// metering.
		assertTrue(saved.isAllowAppMetering() && saved.isAllowNetMetering());
	}

	@Test
	public void createAccountChecksEachFieldInTurn() throws Exception {
		Fragments pager = pager(5);
		int[] fields = { R.id.edit_firstName, R.id.edit_lastName, R.id.edit_email, R.id.edit_password };
		String[] values = { "Ada", "Lovelace", "ada@welnebex.example", "secret" };
		int[] messages = { R.string.register_validFirstName, R.string.register_validLastName,
				R.string.invali_email, R.string.pswd_not_empty };
		// Each press reports the first empty field; filling that field moves the next press on to
		// the next check, so i = 0 expects the first-name message.
		for (int i = 0; i < fields.length; i++) {
			click(pager, R.id.button_Register);
			assertEquals(pager.getString(messages[i]), toast());
			type(pager, fields[i], values[i]);
		}
		// The confirmation differs only in letter case, which counts as a mismatch.
		type(pager, R.id.edit_confirm, "secreT");
		click(pager, R.id.button_Register);
		assertEquals(pager.getString(R.string.pswd_not_match), toast());
		// On a mismatch the password field gets focus and nothing is started.
		assertTrue(pager.findViewById(R.id.edit_password).hasFocus());
		assertNull(nextStarted());
	}

	@Test
	public void facebookSignInWithoutAccountEndsQuietly() throws Exception {
		Fragments pager = pager(4);
		// With no test account set, the Facebook login ends as CLOSED_LOGIN_FAILED, the pager
		// starts nothing and stays open.
		Session.setTestAccount(null);
		click(pager, R.id.loginViewFacebookBtn);
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
		assertNull(nextStarted());
		assertFalse(pager.isFinishing());
	}
}
