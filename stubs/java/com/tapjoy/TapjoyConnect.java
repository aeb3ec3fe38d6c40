/*
 * Stand-in for Tapjoy's TapjoyConnect (com.tapjoy; the SDK is on no registry): an ad service that
 * logs each call and shows nothing.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {
	private static final String TAG = "TapjoyStub";
	private static TapjoyConnect instance;

	private TapjoyConnect() {
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, String> flags) {
		Log.d(TAG, "connect " + appId);
		instance = new TapjoyConnect();
	}

	/** Null until requestTapjoyConnect was called. */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
	}

	public void actionComplete(String actionId) {
		Log.d(TAG, "actionComplete " + actionId);
	}

	public void showOffers() {
		Log.d(TAG, "showOffers");
	}
}
