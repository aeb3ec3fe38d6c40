/*
 * Keeps at most one listener registered with the platform LocationManager, with a static lock
 * guarding creation and teardown. startService builds and registers the instance only when none
 * exists, so a later caller's participant is ignored until stopService runs. stopService
 * unregisters the listener, clears the current user's location and drops the instance. Each fix is
 * stored on the logged-in user, hides the progress indicator and is forwarded to the participant
 * with a first-fix flag. Progress goes through the hosting WelneBexActivity when the context is
 * one, or else through its own dialog, and closing that dialog before a fix reports a
 * cancellation.
 */
package net.welnebex.android.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.widget.Toast;

import net.welnebex.ResourceFinder;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.WelneBexActivity;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Singleton service to be used as a location receiver for participant that need
 * geolocation. It can be started by multiple interested participants, but
 * geolocation is stopped as soon as any one participant stops it.
 */
public final class LocationReceiver implements LocationListener {
  private Context context;
  /**
   * Null means the service is stopped; it is only assigned inside the lock in startService and
   * stopService.
   */
  private static LocationReceiver _self = null;
  private ILocationParticipant participant = null;
  private static Object lock = new Object();
  private ProgressDialog progressDialog;
  /**
   * Stays true until a location reaches the participant or the fallback dialog is dismissed.
   */
  private boolean firstFix = true;
  private boolean isShowingProgress;

  private LocationReceiver(ILocationParticipant part) {
    participant = part;
  }

  public static void startService(Context ctx, ILocationParticipant part) {
    startService(ctx, part, true);
  }

  public static void startService(Context ctx, ILocationParticipant part,
      boolean showProgress) {
    synchronized (lock) {
      // A second start while running does nothing, and its participant is never recorded.
      if (_self == null) {
        LocationManager locationManager = (LocationManager) ctx
            .getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setCostAllowed(false);
        _self = new LocationReceiver(part);
        _self.context = ctx;
        try {
          String provider = LocationManager.GPS_PROVIDER;
          // With enabledOnly set to true, a null or empty answer means no enabled provider fits
          // the criteria, so GPS stays the choice.
          String bestProvider = locationManager.getBestProvider(criteria, true);
          if (bestProvider != null && !("".equals(bestProvider))) {
            provider = bestProvider;
          }
          // Updates come at most every 5000 ms and only after a move of at least 1 metre.
          locationManager.requestLocationUpdates(provider, 5000, 1, _self);
          if (showProgress) {
            _self.showProgressDialog(true);
          }
        } catch (Exception ex) {
            // The instance is already set at this point, so after a failure the service still
            // counts as running until stopService is called.
            part.onFirstFixCancelled();
            ex.printStackTrace();
        }
      }
    }
  }

  public static void stopService() {
    synchronized (lock) {
      if (_self != null) {
        LocationManager locationManager = (LocationManager) _self.context
            .getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(_self);
        WelneBexApplication.UM.getCurrentUser().setLocation(null);
        // Clearing the participant makes later location callbacks and the dialog's onStop do
        // nothing.
        _self.participant = null;
        _self = null;
      }
    }
  }

  private class ProgressDialogEx extends ProgressDialog {

    public ProgressDialogEx(Context ctx) {
      super(ctx);
    }

    @Override
    protected void onStop() {
      // Closing the dialog before any location has arrived counts as the user cancelling the first
      // fix, unless stopService has already let the participant go.
      if (firstFix && participant != null) {
    	  participant.onFirstFixCancelled();
      }
      super.onStop();
    }
      
  }
  public ProgressDialogEx createProgressDialog(int progressTitleId, int progressTextId) {
    ProgressDialogEx progDialog =
      new ProgressDialogEx(context);
    progDialog.setMessage(context.getString(progressTextId));
    progDialog.setTitle(context.getString(progressTitleId));
    progDialog.setIcon(R.drawable.logo);
    return progDialog;
  }

  private void showProgressDialog(boolean show) {
    // A request to show is skipped while progress is already showing, but a request to hide always
    // goes through.
    if (!isShowingProgress || !show) {
      try {
        // The cast throws when the context is not a WelneBexActivity, which sends control to
        // the fallback below.
        WelneBexActivity curActivity = (WelneBexActivity) context;
        isShowingProgress = show;
        String msg = context.getString(R.string.progress_location);
        curActivity.showTaskRunningProgress(show, msg);
      } catch (Exception e) {
        // Context is not a WelneBexActivity: fall back to an own dialog
        if (show) {
          if (progressDialog == null) {
            progressDialog = createProgressDialog(ResourceFinder.getResourceId(context,
                R.string.class, "progress_title"), R.string.progress_location);
            progressDialog.show();
            isShowingProgress = true;
          }
        }
        else {
          isShowingProgress = false;
          if (progressDialog != null) {
            // This is cleared before dismiss so that the dialog's onStop does not report a
            // cancelled first fix.
            firstFix = false;
            progressDialog.dismiss();
            progressDialog = null;
          }
        }
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    User loggedInUser = WelneBexApplication.UM.getCurrentUser();
    // Updates are dropped after stopService or while no user is logged in.
    if (participant != null && loggedInUser != null) {
      loggedInUser.setLocation(location);
      showProgressDialog(false);
      participant.onLocationUpdate(location, firstFix);
      // Only the first delivered update can carry true; every later one passes false.
      firstFix = false;
    }
  }

  @Override
  public void onProviderDisabled(String provider) {
    Toast.makeText(context, R.string.error_location_failed, Toast.LENGTH_SHORT).show();
    // The participant is not told; only the toast and hiding the progress signal the failure.
    showProgressDialog(false);
  }

  @Override
  public void onProviderEnabled(String provider) {
    // Nothing to do
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {
    // Any status other than AVAILABLE shows the toast, but the progress indicator stays up.
    if (status != LocationProvider.AVAILABLE) {
      Toast.makeText(context, R.string.error_location_failed, Toast.LENGTH_SHORT).show();
    }
  }
}
