/*
 * Keeps a cached location fed two ways: getLastKnownLocation merges it with each enabled
 * provider's last fix and keeps the newest by fix time. registerForLocationUpdate makes this
 * object a listener whose onLocationChanged overwrites the cache on the main thread. The
 * registered flag pairs registration with unregistration.
 */
package net.welnebex.android.locationservice;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import net.welnebex.android.Utils;

/**
 * Keeps the best location known: the newest of the providers' last fixes and of the updates
 * received while registered.
 */
public class LocationService implements LocationListener {

	private static final String TAG = "LocationService";
	/**
	 * One minute and 50 metres are the minimum time and distance between updates, passed to each
	 * provider.
	 */
	private static final long MIN_TIME_MS = 60 * 1000L;
	private static final float MIN_DISTANCE_M = 50;

	private final LocationManager locationManager;
	private Location lastLocation;
	private boolean registered = false;

	public LocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The newest known location, or null when there is none (or no permission). */
	public Location getLastKnownLocation() {
		Location best = lastLocation;
		if (locationManager != null) {
			try {
				// Example: the cached fix has time 1000, GPS has 2000 and network has 1500, so GPS
				// wins because 2000 is the largest time.
				for (String provider : locationManager.getProviders(true)) {
					Location loc = locationManager.getLastKnownLocation(provider);
					if (loc != null && (best == null || loc.getTime() > best.getTime())) {
						best = loc;
					}
				}
			} catch (Exception e) {
				Utils.printLog(TAG, "No last known location: " + e, 'w');
			}
		}
		lastLocation = best;
		return best;
	}

	/** Starts listening on every enabled provider; does nothing when already listening. */
	public void registerForLocationUpdate() {
		if (registered || locationManager == null) {
			return;
		}
		try {
			for (String provider : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
				// Set after the first accepted request; with no enabled providers it stays false,
				// and a later call tries again.
				registered = true;
			}
		} catch (Exception e) {
			Utils.printLog(TAG, "Cannot register for location updates: " + e, 'w');
		}
	}

	public void unregisterLocationUpdate() {
		if (registered) {
			registered = false;
			try {
				locationManager.removeUpdates(this);
			} catch (Exception e) {
				Utils.printLog(TAG, "Cannot unregister location updates: " + e, 'w');
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Taken as is, with no time check; a newer provider fix can still replace it in
		// getLastKnownLocation.
		lastLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
