package net.welnebex.android.model;

import org.json.JSONArray;

/**
 * The charts of a survey's results, kept as the server sent them.
 */
public class SP_Chart {

	private final JSONArray charts;

	public SP_Chart(JSONArray charts) {
		this.charts = charts;
	}

	@Override
	public String toString() {
		return charts.toString();
	}
}
