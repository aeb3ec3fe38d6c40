/*
 * Stand-in for the Facebook SDK 3's Request (com.facebook): the "me" request answers, on the main
 * thread, with the account set by Session.setTestAccount when the session is open, else null.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final JSONObject account = session.isOpened() ? Session.testAccount : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(account == null ? null : new GraphUser() {
					@Override
					public JSONObject getInnerJSONObject() {
						return account;
					}
				}, new Response());
			}
		});
	}
}
