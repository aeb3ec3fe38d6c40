/*
 * Stand-in for the C2DM client helper (com.google.android.c2dm.C2DMessaging). C2DM answers came
 * as the same REGISTRATION intents that the app's GCM receiver takes, so this forwards to the GCM
 * stand-in and shares its registration.
 */
package com.google.android.c2dm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class C2DMessaging {

	/** Returns "" when not registered. */
	public static String getRegistrationId(Context context) {
		return GCMRegistrar.getRegistrationId(context);
	}

	public static void register(Context context, String senderId) {
		GCMRegistrar.register(context, senderId);
	}

	public static void unregister(Context context) {
		GCMRegistrar.unregister(context);
	}
}
