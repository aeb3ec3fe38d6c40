package net.welnebex;

import android.content.Context;

import net.welnebex.android.Utils;

/**
 * Finds a resource id by name in a generated R inner class, so optional per-build settings can be
 * looked up at run time.
 */
public class ResourceFinder {

	private static final String TAG = "ResourceFinder";

	/**
	 * Returns the id of the field name in rInnerClass (e.g. R.string.class), or 0 when there is no
	 * such field.
	 */
	public static int getResourceId(Context ctx, Class<?> rInnerClass, String name) {
		try {
			return rInnerClass.getField(name).getInt(null);
		} catch (Exception e) {
			Utils.printLog(TAG, "No resource " + rInnerClass.getSimpleName() + "." + name, 'e');
			return 0;
		}
	}
}
