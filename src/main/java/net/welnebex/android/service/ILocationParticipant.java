package net.welnebex.android.service;

import android.location.Location;

/** A party that wants location updates from LocationReceiver. */
public interface ILocationParticipant {

	/** A new location; firstFix is true only for the first one delivered. */
	void onLocationUpdate(Location location, boolean firstFix);

	/** Location updates could not start, or the wait for the first fix was closed. */
	void onFirstFixCancelled();
}
