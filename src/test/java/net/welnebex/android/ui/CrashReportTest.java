/*
 * Checks that an uncaught exception, once Home has started, is written to a stack-trace file on
 * external storage, and that the next start of Home offers to mail that file. setUp starts the
 * stub server and signs a member in. It then replaces the default uncaught-exception handler with
 * one that records the throwable it receives, and tearDown puts the saved handler back. crash()
 * expects the handler Home installs to pass each exception on to that recorder. The single test
 * runs two crashes in a row, answers the offer once with yes and once with no, and expects the
 * file to be gone each time.
 */
package net.welnebex.android.ui;

import static net.welnebex.android.Screens.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import java.io.File;
import java.nio.file.Files;

import net.welnebex.android.Constants;
import net.welnebex.android.Launcher;
import net.welnebex.android.StubServer;
import net.welnebex.android.ui.out_smart_flu.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A crash is written down and, at the next start of Home, offered for mailing. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	/**
	 * Default handler in place before each test; tearDown restores it, so no handler Home
	 * installed outlives the test.
	 */
	private Thread.UncaughtExceptionHandler jvmHandler;
	/**
	 * Throwable last passed to the recording handler from setUp; crash() compares it to prove the
	 * exception was handed on.
	 */
	private Throwable handedOn;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		signIn(1001, "demo@welnebex.example");
		jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Set before any Home is built, so the recorder is the default handler in place when Home
		// starts.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn = e);
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
	}

	/** Home, once its licence has come back (a later reply would reach the next test). */
	private static ActivityController<Home> home() throws Exception {
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		TabHost tabs = (TabHost) home.get().findViewById(android.R.id.tabhost);
		String settings = home.get().getString(R.string.settings);
		assertTrue(Launcher.settle(() -> shadowOf(tabs).getSpecByTag(settings) != null));
		return home;
	}

	/** Home installs the handler; a crash goes through it. */
	private void crash(String what) throws Exception {
		home();
		IllegalStateException e = new IllegalStateException(what);
		// Calls the current default handler directly, as the runtime would for a crash, instead of
		// throwing on a thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
		assertSame(e, handedOn);
	}

	private static AlertDialog offer() {
		// Runs queued main-looper work so a pending dialog is shown before the latest one is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.crash_report_msg),
				shadowOf(d).getMessage().toString());
		return d;
	}

	@Test
	public void nextStartOffersToMailTheCrashAndNoDeletesIt() throws Exception {
		File trace = new File(Environment.getExternalStorageDirectory(), "welnebex-stacktrace.txt");
		crash("boom");
		// The handler has already written the trace by the time it returns, holding the exception
		// class and message.
		assertTrue(new String(Files.readAllBytes(trace.toPath()), "UTF-8").contains("IllegalStateException: boom"));

		ActivityController<Home> home = home();
		offer().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Launcher.settle(() -> Constants.isSendreport)); // set just after the mail is started
		// The started activity is a chooser, and the mail intent is carried in its EXTRA_INTENT
		// extra.
		Intent mail = shadowOf(home.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("crash-reports@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("text/plain", mail.getType()); // what mail apps take
		assertEquals(Uri.fromFile(trace), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		home.pause().resume(); // back from the mail app
		// The trace file is removed after Home resumes from the mail app.
		assertFalse(trace.exists());

		// A second crash writes a fresh trace, so the No path can be checked on its own.
		crash("bang");
		home();
		offer().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Lets the No button's work run before the file is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(trace.exists());
	}
}
