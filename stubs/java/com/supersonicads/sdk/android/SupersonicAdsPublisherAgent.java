/*
 * Stand-in for SupersonicAds' SupersonicAdsPublisherAgent (com.supersonicads.sdk.android, a
 * proprietary jar): an ad service that logs the call and shows nothing. The library's R comes
 * from aapt's --extra-packages.
 */
package com.supersonicads.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SupersonicAdsPublisherAgent {
	private static final SupersonicAdsPublisherAgent INSTANCE = new SupersonicAdsPublisherAgent();

	private SupersonicAdsPublisherAgent() {
	}

	public static SupersonicAdsPublisherAgent getInstance() {
		return INSTANCE;
	}

	public void showOfferWall(Context context, String applicationKey, String applicationUserId,
			Map<String, String> extraParameters) {
		Log.d("SupersonicStub", "showOfferWall " + applicationKey + " for " + applicationUserId);
	}
}
