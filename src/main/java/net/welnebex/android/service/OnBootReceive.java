package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Intent;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.User;

/**
 * Receiver for the alert about the device booting up. As soon as device boots
 * up, alarm for location alerts pull needs to be set up.
 */
public class OnBootReceive extends IntentService {

  private static final String TAG = "OnBootReceive";

  public OnBootReceive() {
    // IntentService uses this name for its worker thread.
    super(OnBootReceive.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Utils.printLog(TAG, "In Boot Receiver Service", 'i');
    User loggedInUser = WelneBexApplication.UM.getCurrentUser();
    // The alarm is set only for a logged-in user whose license enables live hyper-local surveys.
    // Otherwise boot does nothing.
    if (loggedInUser != null && loggedInUser.getLicense() != null
        && loggedInUser.getLicense().isLiveHyperLocalSurveys()) {
      LocationAlert.setAlramForFetchingLocationAlert(this, true);
    }
  }
}
