/*
 * Reacts to a proximity broadcast by logging and showing a toast that says whether the device
 * entered or left the area. It reads KEY_PROXIMITY_ENTERING and treats a missing extra as leaving.
 * No state is changed.
 */
package net.welnebex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;
import android.widget.Toast;

import net.welnebex.android.WelneBexApplication;

public class LMTriggeringRecever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The TRIGGER extra is read as a long and falls back to 0 when it is absent or of another
		// type.
		Toast.makeText(WelneBexApplication.getContext(), "Call LMTriggeringRecever  BroadcastReceiver...."+intent.getLongExtra(LMTriggeringReceverService.TRIGGER, 0), Toast.LENGTH_LONG).show();
		
		
		Log.d("LMTrace", "Call LMTriggeringRecever  BroadcastReceiver...."+intent.getLongExtra(LMTriggeringReceverService.TRIGGER, 0));
		String key = LocationManager.KEY_PROXIMITY_ENTERING;

		Boolean entering = intent.getBooleanExtra(key, false);

		if (entering) {
			Log.d(getClass().getSimpleName(), "DDDDDDDDDDDDDDDDD entering");
			Toast.makeText(WelneBexApplication.getContext(), "DDDDDDDDDDDDDDDDD entering", Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(WelneBexApplication.getContext(), "DDDDDDDDDDDDDDDDD exiting", Toast.LENGTH_LONG).show();
			Log.d(getClass().getSimpleName(), "DDDDDDDDDDDDDDDDDDD exiting");
		}
	}

}
