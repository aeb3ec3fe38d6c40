/* Stand-in for the Facebook SDK 3's SessionLoginBehavior (com.facebook). */
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
