package net.welnebex.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the stub server, then the app from its launcher activity; prints
 * the texts of the screen it lands on and writes a PNG of it. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Activity screen = Launcher.launch();
		Launcher.settle(() -> false);
		System.out.println("Landed on " + screen.getClass().getSimpleName() + ":");
		System.out.print(Launcher.texts(screen.getWindow().getDecorView()));
		System.out.println("Screenshot: " + Launcher.screenshot(screen, "start"));
	}
}
