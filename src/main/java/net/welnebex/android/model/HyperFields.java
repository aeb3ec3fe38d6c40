/*
 * Holds one hyper field record (id, tolerance delta, type, key, name and a survey timestamp
 * string) and fills it from org.json input. fromJSONArray creates one instance per array element
 * and passes it to fromJSONObj, which copies each key that is present. fromJSON parses a string
 * and then delegates to that same method.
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

public class HyperFields implements JSONenabled , Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "HyperFields";
    private long id;
    private long toleranceDelta;
    private String type = null;
    private String key = null;
    private String name = null;
    private String locationSurveyDBTimestamp = null;

    public long getId() {
        return id;
    }

    public void setId( long id ) {
        this.id = id;
    }

    public long getToleranceDelta() {
        return toleranceDelta;
    }

    public void setToleranceDelta( long toleranceDelta ) {
        this.toleranceDelta = toleranceDelta;
    }

    public String getType() {
        return type;
    }

    public void setType( String type ) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey( String key ) {
        this.key = key;
    }

    public String getName() { return name; }

    public void setName( String name ) { this.name = name; }

    public String getLocationSurveyDBTimestamp(){ return locationSurveyDBTimestamp; }

    public void  setLocationSurveyDBTimestamp( String value )
    {
        locationSurveyDBTimestamp = value;
    }

    /**
     * Entries that are not JSON objects throw JSONException and are logged and skipped, so the
     * list can be shorter than the array. The logged numFields still counts every array entry.
     */
    public static List<HyperFields> fromJSONArray( JSONArray jarray ) {

        int numFields = jarray.length();
        ArrayList<HyperFields> fields = new ArrayList<HyperFields>();

        for ( int i = 0; i < numFields; i++ ) {
            try {
                JSONObject jp = jarray.getJSONObject( i );
                HyperFields  hyperFields = new HyperFields();
                hyperFields.fromJSONObj( jp, null );
                fields.add( hyperFields );
            } catch ( JSONException e ) {
                Utils.printLog( TAG, e.toString(), 'e' );
            }
        }

        Utils.printLog( TAG, numFields + " hype fields loaded", 'i' );
        return fields;
    }

    @Override
    public String toJSON() {
        return null;
    }

    /**
     * A string that is not valid JSON leaves every field unchanged.
     */
    @Override
    public void fromJSON( String jsonString, String type ) {
        try {
            JSONObject hyperField = new JSONObject( jsonString );
            fromJSONObj( hyperField, "" );
        } catch ( JSONException e ) {}
    }

    /**
     * Only keys present in jsonObj are copied, so a missing key leaves its earlier value in place
     * (null for strings, 0 for numbers). The type argument is not read. Keys are read in the order
     * shown, and a JSONException such as a non-numeric id ends the method, so fields after the
     * failing key keep their old values.
     */
    @Override
    public void fromJSONObj( JSONObject jsonObj, String type ) {
        try {

            if( jsonObj.has("locationSurveyDBTimestamp")) {
                setLocationSurveyDBTimestamp(jsonObj.getString("locationSurveyDBTimestamp"));
            }

            if( jsonObj.has( "id") ){
                setId(jsonObj.getLong("id"));
            }

            if( jsonObj.has( "name" ) ){
                setName(jsonObj.getString("name"));
            }

            if( jsonObj.has( "toleranceDelta" ) ){
                setToleranceDelta(jsonObj.getLong("toleranceDelta"));
            }

            if( jsonObj.has( "type" ) ){
                setType(jsonObj.getString("type"));
            }

            if( jsonObj.has( "key" ) ){
                setKey(jsonObj.getString("key"));
            }

        } catch ( JSONException jse ) {
            Utils.printLog( TAG, "Eception parsing " + jse, 'e' );
        }
    }
}
