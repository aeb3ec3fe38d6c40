/*
 * Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android; no registry
 * serves v3): keeps the fields set and logs each hit instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final Map<String, String> fields = new HashMap<String, String>();

	public Tracker() {
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	/** The hit carries the fields set before, overridden by its own. */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		Log.d("GAStub", "hit " + hit);
	}
}
