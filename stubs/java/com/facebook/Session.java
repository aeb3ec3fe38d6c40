/*
 * Stand-in for the Facebook SDK 3's Session (com.facebook; SDK 3 is on no registry): a sign-in
 * service with no login screen. Opening succeeds only for an account a test has set with
 * setTestAccount; otherwise it ends in CLOSED_LOGIN_FAILED. Either way it ends at once, so no
 * activity result follows.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.json.JSONObject;

public class Session {
	private static Session activeSession;
	static JSONObject testAccount;

	private SessionState state = SessionState.CREATED;

	private Session() {
	}

	/** For tests: the user (Graph API "me" JSON) that signs in; null means nobody can. */
	public static void setTestAccount(JSONObject user) {
		testAccount = user;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session();
		setActiveSession(session);
		session.open(callback);
		return session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	/** Always false: the stand-in starts no login activity. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	public void openForRead(OpenRequest request) {
		open(request.callback);
	}

	private void open(StatusCallback callback) {
		Exception error = null;
		if (testAccount != null) {
			state = SessionState.OPENED;
		} else {
			state = SessionState.CLOSED_LOGIN_FAILED;
			error = new Exception("Login failed: no account to sign in with");
		}
		if (callback != null)
			callback.call(this, state, error);
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static final class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/** Only the web-dialog login was asked for; the stand-in has one way only. */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback statusCallback) {
			callback = statusCallback;
			return this;
		}

		/** Permissions are not checked: the account's JSON is all there is. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}
}
