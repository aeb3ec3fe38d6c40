package net.welnebex.android;

/**
 * Flags shared between screens for the life of the process.
 */
public class Constants {

	/** Set on sign-out; while false, Home selects the tab asked for by TAB_COUNT once. */
	public static boolean isFirstLogIn = false;
	/** 1 after a language change: Home rebuilds its tabs and shows tab 1. */
	public static int TAB_COUNT = 0;
	/** Set once the crash report mail has been handed to a mail app. */
	public static boolean isSendreport = false;
}
