/*
 * On each broadcast it receives, starts the OnBootReceive service and then logs that it ran; the
 * intent's action is not checked.
 */
package net.welnebex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welnebex.android.Utils;

public class WelneBexBootReceiver extends BroadcastReceiver {
	
	private static final String TAG = "WelneBexBootReceiver";

	@Override
	public void onReceive(Context cntx, Intent intent) {
		Intent i = new Intent(cntx, OnBootReceive.class);
		cntx.startService(i);
		
		Utils.printLog(TAG,"In WelneBex Boot Receiver",'i');
		
	}
}
