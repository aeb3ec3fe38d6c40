/*
 * When a Wi-Fi scan-completed broadcast arrives, starts SubmitHyperProfileService with
 * SUBMIT_WIFI_INFO as its submit type, but only if a user is logged in, allows net metering and
 * holds a license with bandwidth metering.
 */
package net.welnebex.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;

public class WIFIScanCompletedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context cntx, Intent intent) {
		User user = WelneBexApplication.UM.getCurrentUser();
		if (user != null && user.isAllowNetMetering() && user.getLicense().isBandwidthMetering()){
			Intent updHyperProfile = new Intent(cntx, SubmitHyperProfileService.class);													
			updHyperProfile.putExtra(SubmitHyperProfileService.EXTRA_SUBMIT_ENUM, SubmitHyperProfileService.SUBMIT_WIFI_INFO); 
			cntx.startService(updHyperProfile);
		} 
	}
}
