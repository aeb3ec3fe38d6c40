/* Stand-in for Tapjoy's TapjoyEarnedPointsNotifier (com.tapjoy): the app only passes null. */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
}
