/* Stand-in for Google Analytics v3's Fields (com.google.analytics.tracking.android): hit keys. */
package com.google.analytics.tracking.android;

public class Fields {
	public static final String SCREEN_NAME = "&cd";
}
