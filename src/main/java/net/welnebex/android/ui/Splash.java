/*
 * Runs the splash screen. It builds the app-wide connector, waits three seconds and then opens the
 * screen that fits the login state. onCreate installs a connector chosen by a class-name string
 * resource and creates the Handler. Each onResume posts this Runnable with the delay and onPause
 * cancels it. runNextActivity nulls the Handler so that later resumes post nothing. With
 * auto-login on and nobody signed in, it registers a generated user through RegisterTask and waits
 * for asyncTaskCompleted to open Home or Login and finish. Otherwise it opens Home, the marketing
 * screens or Login and finishes at once.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.lang.reflect.Constructor;

import net.welnebex.ResourceFinder;
import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.ManageLanguages;
import net.welnebex.android.model.User;
import net.welnebex.android.service.RegisterTask;
import net.welnebex.android.service.WelneBexAsyncTask;
import net.welnebex.android.ui.fragments.Fragments;
import net.welnebex.android.ui.out_smart_flu.R;
import net.welnebex.connector.BaseConnectore;

public class Splash extends WelneBexActivity implements Runnable,
		WelneBexAsyncTask.IWelneBexAsyncTaskListener<User> {

	/**
	 * Delay in milliseconds between a resume and the next-screen switch.
	 */
	private static final int timerDuration = 3000;
	/**
	 * While this is non-null, the next screen has not been started yet.
	 */
	private Handler handler;

	private RegisterTask registerTask;

	/**
	 * Invoked by the Handler once the delay passes without an onPause in between.
	 */
	public void run() {
		runNextActivity();

		handler = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		setupConnector();

		handler = new Handler();
	}

	/**
	 * An empty registration ID means none is stored, so it asks GCM to register. Otherwise it
	 * sends the existing ID to the server.
	 */
	protected void registerPushNotification() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		String pushRegisterId = GCMRegistrar.getRegistrationId(this);
		if (pushRegisterId.equals("")) {
			Log.d("DevLog", "Register Id null ");
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} else {
			Toast.makeText(this, "push_notification_registered",
					Toast.LENGTH_LONG).show();
			Log.d("DevLog", "Push Registration Id: " + pushRegisterId);
			// Register with the server.
			DeviceRegistrar.registerWithServer(this, pushRegisterId);
		}

	}

	private void setupConnector() {
		BaseConnectore connector = null;
		try {
			// The connector class is named by the class_name string resource and needs a public
			// constructor taking an Activity. Any failure, such as a missing class, a missing
			// constructor or a throwing constructor, falls back to the plain BaseConnectore.
			Class<? extends BaseConnectore> con = (Class<? extends BaseConnectore>) Class
					.forName(getString(R.string.class_name));
			Constructor<? extends BaseConnectore> instance = con
					.getConstructor(new Class[] { Activity.class });
			connector = instance.newInstance(this);
		} catch (Exception e) {
			connector = new BaseConnectore(this);
			e.printStackTrace();
		}
		// Stored app-wide before any delayed run, so that runNextActivity and later screens read
		// this connector.
		WelneBexApplication.setConnectore(connector);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After navigation has started the handler is null, so coming back to this screen does not
		// queue a second switch.
		if (handler != null) {
			LocationService ls = new LocationService(this);
			ls.getLastKnownLocation();
			// Wait before running the next activity.
			handler.postDelayed(this, timerDuration);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The pending switch is dropped while paused. The next resume starts the full 3000 ms wait
		// again.
		if (handler != null) {
			// Remove the delayed start of the next activity.
			handler.removeCallbacks(this);
		}
	}

	/**
	 * Run the next activity appropriate for the current login state.
	 */
	private void runNextActivity() {
		BaseConnectore connectore = WelneBexApplication.getConnectore();
		// The connector's default language is applied before any next screen is created.
		ManageLanguages.setLanguage(this, connectore.getDefaultLanguage());

		handler = null;

		// The autologin string resource is looked up by name, and only the exact text "true" turns
		// auto-login on.
		boolean isAutoLogin = "true"
				.equals(getString(ResourceFinder.getResourceId(this,
						R.string.class, "autologin")));
		if (isAutoLogin && !WelneBexApplication.UM.isLoggedIn()) {
			// The generated account uses the device UUID from the user manager as its email, with
			// fixed names and password.
			User newUser = new User();
			newUser.setFirstName("AutoLogin");
			newUser.setLastName("AutoLogin");
			newUser.setEmail(WelneBexApplication.UM.getUuid());
			newUser.setPassword("123");
			registerTask = new RegisterTask(this, this);
			registerTask.setIsActive(true);
			registerTask.execute(newUser);
		} else {
			if (WelneBexApplication.UM.isLoggedIn()) {
				Intent intent = new Intent(this, Home.class);
				intent.putExtra("Call From", "Splash");
				startActivity(intent);
			} else {
				if (connectore.isShowMarketingScreen()) {
					Intent intent = new Intent(this, Fragments.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, Login.class);
					startActivity(intent);
				}
			}

			// Splash finishes right after starting the chosen screen. In the registration branch
			// it stays open until asyncTaskCompleted.
			if (!isAutoLogin
					|| WelneBexApplication.UM.isLoggedIn()) {
				finish();
			}
		}
	}

	@Override
	public void asyncTaskCompleted(Object sender, User registeredUser,
			boolean hasError) {
		// Callbacks from any task other than the current registerTask are ignored.
		if (registerTask == sender) {
			if (!hasError) {
				Intent intent = new Intent(this, Home.class);
				intent.putExtra("Call From", "Splash");
				startActivityForResult(intent, 0);
			} else {
				// The task has shown its error; the member can still sign in.
				startActivity(new Intent(this, Login.class));
			}
			registerTask = null;
			finish();
		}

	}
}
