/*
 * Handles an alarm broadcast: when a user is signed in and both the user and the user's license
 * permit bandwidth metering, it starts SubmitHyperProfileService with the daily net-usage submit
 * flag.
 */
package net.welnebex.android.netcounter.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.service.SubmitHyperProfileService;

public class SubmitNetUsageAlram extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		User u = WelneBexApplication.UM.getCurrentUser();
		if (u != null && u.isAllowNetMetering() && u.getLicense().isBandwidthMetering()) {
			Intent i = new Intent(context, SubmitHyperProfileService.class);
			i.putExtra(SubmitHyperProfileService.EXTRA_SUBMIT_ENUM, SubmitHyperProfileService.SUBMIT_NET_USAGE_DAILY);
			context.startService(i);
		} else {
			// Without a signed-in user who has metering enabled, nothing is submitted and the
			// alarm is passed to cancleNetUsageAlram instead.
			NetCounterModel.cancleNetUsageAlram(context);
		}
	}
}
