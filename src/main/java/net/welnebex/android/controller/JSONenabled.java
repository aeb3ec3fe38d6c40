package net.welnebex.android.controller;

import org.json.JSONObject;

/**
 * A model that can be written to and read from JSON.
 */
public interface JSONenabled {

	public String toJSON();

	public void fromJSON(String jsonString, String type);

	public void fromJSONObj(JSONObject jsonObj, String type);
}
