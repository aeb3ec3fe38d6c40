/*
 * Stand-in for the GCM client helper (com.google.android.gcm.GCMRegistrar; the push service is
 * gone and no registry serves the helper). Registering makes up a registration id, keeps it in
 * SharedPreferences and hands it to the app's <package>.GCMIntentService (onRegistered);
 * unregistering clears it and calls onUnregistered there.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String PREFS = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The stand-in needs no push service on the device: nothing to check. */
	public static void checkDevice(Context context) {
	}

	/** Nothing to check either: the stand-in reaches the service without permissions. */
	public static void checkManifest(Context context) {
	}

	/** Returns "" when not registered. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	/** Keeps the current id when there is one, as the service did. */
	public static void register(Context context, String... senderIds) {
		String regId = getRegistrationId(context);
		if ("".equals(regId)) {
			regId = "stub-" + UUID.randomUUID();
			prefs(context).edit().putString(KEY_REG_ID, regId).commit();
		}
		GCMBroadcastReceiver.startService(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra("registration_id", regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(KEY_REG_ID).commit();
		GCMBroadcastReceiver.startService(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra("unregistered", regId));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
