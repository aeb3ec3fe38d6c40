/*
 * Holds one location-based trigger record and fills it from org.json input: a point (latitude,
 * longitude, radius), timing values (duration, frequency, triggerAt, startTimestamp), a survey id,
 * a name and a type. fromJSONArray creates one instance per array element and hands it to
 * fromJSONObj, which fromJSON also reaches after parsing a string. Fields start at Java defaults
 * (0, 0.0, null) and change only for keys present in the input.
 */
package net.welnebex.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeMetrixTrigger implements JSONenabled, Serializable {
	private static final long serialVersionUID = 1L;
	private static final String TAG = "LifeMetrixTrigger";
	int duration;
	int surveyID;
	String name;
	/**
	 * Filled from the JSON key "radius", not "radious".
	 */
	double radious;
	double longitude;
	int frequency;
	double latitude;
	int type;
	int triggerAt;
	long id;
	String startTimestamp;
	
	public String getStartTimestamp() {
		return startTimestamp;
	}
	public void setStartTimestamp(String startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public int getSurveyID() {
		return surveyID;
	}
	public void setSurveyID(int surveyID) {
		this.surveyID = surveyID;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public double getRadious() {
		return radious;
	}
	public void setRadious(double radious) {
		this.radious = radious;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public int getFrequency() {
		return frequency;
	}
	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getTriggerAt() {
		return triggerAt;
	}
	public void setTriggerAt(int triggerAt) {
		this.triggerAt = triggerAt;
	}
	
    /**
     * Array elements that are not objects are logged and left out. The logged numTriggers is the
     * full array length, including any elements left out.
     */
    public static List<LifeMetrixTrigger> fromJSONArray( JSONArray jarray ) {

        int numTriggers = jarray.length();
        ArrayList<LifeMetrixTrigger> triggers = new ArrayList<LifeMetrixTrigger>();

        for ( int i = 0; i < numTriggers; i++ ) {
            try {
                JSONObject jp = jarray.getJSONObject( i );
                LifeMetrixTrigger  trigger = new LifeMetrixTrigger();
                trigger.fromJSONObj( jp, null );
                triggers.add( trigger );
            } catch ( JSONException e ) {
                Utils.printLog( TAG, e.toString(), 'e' );
            }
        }

        Utils.printLog( TAG, numTriggers + " hype fields loaded", 'i' );
        return triggers;
    }

    @Override
    public String toJSON() {
        return null;
    }

    /**
     * Invalid JSON text leaves all fields unchanged.
     */
    @Override
    public void fromJSON( String jsonString, String type ) {
        try {
            JSONObject trigger = new JSONObject( jsonString );
            fromJSONObj( trigger, "" );
        } catch ( JSONException e ) {}
    }

    /**
     * Each key is read only if present, in the order shown, and the type argument is not read.
     * getInt truncates a number that has a fraction, so a duration of 30.7 becomes 30. A
     * JSONException on one key ends the method, so later keys are not applied and earlier ones
     * stay set.
     */
    @Override
    public void fromJSONObj( JSONObject jsonObj, String type ) {
        try {

        	if( jsonObj.has("id") ){
        		setId(jsonObj.getLong("id"));
            }

            if( jsonObj.has("duration") ){
                setDuration(jsonObj.getInt("duration"));
            }
            
            if( jsonObj.has("surveyID") ){
            	 setSurveyID(jsonObj.getInt("surveyID"));
            }
            
            if( jsonObj.has("name") ){
            	 setName(jsonObj.getString("name"));
            }
            
            if( jsonObj.has("radius") ){
            	 setRadious(jsonObj.getDouble("radius"));
            }
            
            if( jsonObj.has("longitude") ){
            	 setLongitude(jsonObj.getDouble("longitude"));
            }
            
            if( jsonObj.has("frequency") ){
            	 setFrequency(jsonObj.getInt("frequency"));
            }
            
            if( jsonObj.has("latitude") ){
            	 setLatitude(jsonObj.getDouble("latitude"));
            }
            
            if( jsonObj.has("type") ){
            	setType(jsonObj.getInt("type"));
            }
            
            if( jsonObj.has("triggerAt") ){
            	setTriggerAt(jsonObj.getInt("triggerAt"));
            }
            
            // Kept as the raw string; it is not parsed as a time here.
            if( jsonObj.has("startTimestamp") ){
            	startTimestamp = jsonObj.getString("startTimestamp");
            }
            
           
        } catch ( JSONException jse ) {
            Utils.printLog( TAG, "Eception parsing " + jse, 'e' );
        }
    }
}
