package net.welnebex.android.model;

/**
 * Told when the user's license changes.
 */
public interface UserUpdatedListner {

	void licenseChanged(WelneBexLicense license);
}
