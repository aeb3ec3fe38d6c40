/*
 * Stand-in for the GCM client helper's GCMBroadcastReceiver: hands push intents (RECEIVE,
 * REGISTRATION) on to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startService(context, new Intent(intent));
	}

	static void startService(Context context, Intent intent) {
		String pkg = context.getPackageName();
		context.startService(intent.setClassName(pkg, pkg + ".GCMIntentService"));
	}
}
