/*
 * Holds one location group's fields and converts them to and from a flat JSON object whose keys
 * match the field names, except that surveyAnswered uses "isSurveyAnswered". saveLocationsGroups
 * turns a list of groups into a JSON array and stores it as the "groups" string in the named
 * private preferences. Whatever was stored under that key before is overwritten.
 */
package net.welnebex.android.model;

import android.content.Context;

import java.util.ArrayList;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A group of places that share one location survey (table location_group). */
public class LocationGroups implements JSONenabled {

	private static final String TAG = "LocationGroups";

	private int id;
	private String name;
	private int radius;
	private long locationSurveyId;
	private long surveyId;
	private boolean surveyAnswered;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Alert radius of the group's places, in metres. */
	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public long getLocationSurveyId() {
		return locationSurveyId;
	}

	public void setLocationSurveyId(long locationSurveyId) {
		this.locationSurveyId = locationSurveyId;
	}

	public long getSurveyId() {
		return surveyId;
	}

	public void setSurveyId(long surveyId) {
		this.surveyId = surveyId;
	}

	public boolean isSurveyAnswered() {
		return surveyAnswered;
	}

	public void setSurveyAnswered(boolean surveyAnswered) {
		this.surveyAnswered = surveyAnswered;
	}

	@Override
	public String toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("name", name);
			json.put("radius", radius);
			json.put("locationSurveyId", locationSurveyId);
			json.put("surveyId", surveyId);
			// fromJSONObj reads this same "isSurveyAnswered" key, so the two places must change
			// together or the flag will not round-trip.
			json.put("isSurveyAnswered", surveyAnswered);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error encoding JSON: " + e.toString(), 'e');
		}
		return json.toString();
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error decoding JSON: " + e.toString(), 'e');
		}
	}

	@Override
	public void fromJSONObj(JSONObject json, String type) {
		// The opt readers never throw: a missing or mistyped key gives 0, false, or "" for the
		// name, so a partial object still loads.
		id = json.optInt("id");
		name = json.optString("name", "");
		radius = json.optInt("radius");
		locationSurveyId = json.optLong("locationSurveyId");
		surveyId = json.optLong("surveyId");
		surveyAnswered = json.optBoolean("isSurveyAnswered");
	}

	/** Replaces the groups saved in the preferences named prefName. */
	public static void saveLocationsGroups(Context cntx, ArrayList<LocationGroups> groups, String prefName) {
		JSONArray arr = new JSONArray();
		for (LocationGroups group : groups) {
			try {
				// Each group's JSON string is parsed back into an object so the array holds nested
				// objects rather than quoted strings. A group that fails to parse is logged and
				// left out.
				arr.put(new JSONObject(group.toJSON()));
			} catch (JSONException e) {
				Utils.printLog(TAG, "Error encoding JSON: " + e.toString(), 'e');
			}
		}
		// commit() writes synchronously before returning, and its success flag is ignored. An
		// empty list stores "[]".
		cntx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString("groups", arr.toString()).commit();
	}
}
