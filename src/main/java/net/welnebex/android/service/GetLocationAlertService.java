/*
 * Keeps a local location-survey database in step with the server and registers location alerts
 * from it, on an IntentService worker thread. onHandleIntent compares the
 * locationSurveyDBTimestamp in the hyper-fields JSON cached by GetHyperFieldTask with the
 * timestamp saved in the user preferences. It downloads the database when the file is absent or
 * the timestamps differ, then adds an is_survey_answered column to location_group. It then reads
 * the location groups and the surveys near the last known location within the largest group
 * radius. When any surveys are found, it rewrites the stored alerts with them.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import database_helpers.LocationDBManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.LocationAlert;
import net.welnebex.android.model.LocationGroups;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get location service alert to database and setup alert list in the phone.
 */
public class GetLocationAlertService extends IntentService {
    
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public GetLocationAlertService() {
        super("GetLocationAlertService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public GetLocationAlertService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Utils.printLog("Morgan", "Get location alert service onHandleIntent ....", 'd');

        //Check WelneBexLocation.sqlite file exist or not....If not exist download Database from server.
        if(!SDCardUtils.isDatabaseExist(this, LocationAlert.DATABASE_NAME)){
            try {
                // The timestamp is stored before the download starts; if the download leaves no
                // file, the next run still downloads again, because this branch is chosen by file
                // existence and not by the timestamp.
                String jsonText = SDCardUtils.readAsText(WelneBexApplication.getContext(), "GET_JSON_DIR", GetHyperFieldTask.GET_HYPER_PROFILES_METHOD_NAME);
                JSONObject json = new JSONObject(jsonText);
                String currentTimeStamp = json.getString("locationSurveyDBTimestamp");

                SharedPreferences localPref = WelneBexApplication.getContext().getSharedPreferences(User.USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = localPref.edit();
                editor.putString(User.LOCATION_SURVEY_DB_TIME, currentTimeStamp);
                editor.commit();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Utils.printLog("Morgan", "Database is not exist..... start downloading....", 'd');
            LocationAlert.dwonloadLocationDatabase(this);

            //Add is_survey_answered column to location_group
            try {
                String externalDirectory = SDCardUtils.getExternalDirectory(this)+ File.separator+LocationAlert.DATABASE_NAME;
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(new File(externalDirectory), null);
                // The downloaded file is opened directly by its external path and altered in
                // place, so every group starts with the column false; any error here, such as the
                // column already existing, is only printed.
                sqLiteDatabase.execSQL("ALTER TABLE location_group ADD COLUMN 'is_survey_answered' BOOLEAN DEFAULT false");
            }
            catch (SQLException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else{
            try
            {
                String jsonText = SDCardUtils.readAsText(WelneBexApplication.getContext(), "GET_JSON_DIR", GetHyperFieldTask.GET_HYPER_PROFILES_METHOD_NAME);
                JSONObject json = new JSONObject(jsonText);
                String currentTimeStamp = json.getString("locationSurveyDBTimestamp");
                Log.d("Morgan", "Location surveys DB Timestamp current:" +currentTimeStamp);

                SharedPreferences localPref = WelneBexApplication.getContext().getSharedPreferences(User.USER_PREFERENCES_NAME, Context.MODE_PRIVATE);
                // A missing preference reads as an empty string, so the first cached non-empty
                // timestamp counts as a change and triggers a fresh download.
                String privousTimeStamp = localPref.getString(User.LOCATION_SURVEY_DB_TIME,"");
                Log.d("Morgan", "Location surveys DB Timestamp privous:"+privousTimeStamp);

                // Case is ignored in the comparison; on a mismatch the old file is deleted first,
                // and the new timestamp is saved only after the download call returns.
                if(!currentTimeStamp.equalsIgnoreCase(privousTimeStamp)){
                    SDCardUtils.deleDatabseFile(WelneBexApplication.getContext(), LocationAlert.DATABASE_NAME);
                    Utils.printLog("Morgan", "Database is updated..... start downloading new....", 'd');
                    LocationAlert.dwonloadLocationDatabase(this);

                    SharedPreferences.Editor editor = localPref.edit();
                    editor.putString(User.LOCATION_SURVEY_DB_TIME, currentTimeStamp);
                    editor.commit();

                    //Add is_survey_answered column to location_group
                    try {
                        String externalDirectory = SDCardUtils.getExternalDirectory(this)+ File.separator+LocationAlert.DATABASE_NAME;
                        SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openOrCreateDatabase(new File(externalDirectory), null);
                        sqLiteDatabase.execSQL("ALTER TABLE location_group ADD COLUMN 'is_survey_answered' BOOLEAN DEFAULT false");
                    }
                    catch (SQLException e){
                        e.printStackTrace();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Empty lists, so a failure in the lookup below leaves nothing to register rather than a
        // null to dereference.
        ArrayList<LocationGroups> locationGroups = new ArrayList<LocationGroups>();
        ArrayList<LocationAlert> locations = new ArrayList<LocationAlert>();

        try{
            // A null last known location makes getLatitude throw; the catch then leaves locations
            // empty and the stored alerts untouched.
            Location location = new LocationService(this).getLastKnownLocation();
            locationGroups = LocationDBManager.getAllLocationGroups(this);
            // The search radius is the largest radius among the location groups, so one query can
            // cover the widest group.
            int maxxRadius = LocationDBManager.getMaxxRadiouFromLocationGroup(this);
            locations = LocationDBManager.getLocationsSurveyFromDB(this, location.getLatitude(), location.getLongitude(), maxxRadius);
            Utils.printLog("Morgan", "Locations survey list size:..."+locations.size(), 'd');
        }
        catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (locations.size() > 0) {
                // Alerts are switched off while groups and alerts are rewritten and switched back
                // on afterwards; with no nearby surveys, the previously saved alerts stay as they
                // were.
                LocationAlert.enableLocationAlert(this, false, "SURVEY_LOCATION_ALERT");
                LocationGroups.saveLocationsGroups(this, locationGroups, "SURVEY_LOCATION_GROUP_ALERT");
                LocationAlert.saveLocationsAlerts(this, locations, "SURVEY_LOCATION_ALERT");
                LocationAlert.enableLocationAlert(this, true, "SURVEY_LOCATION_ALERT");
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    protected boolean checkNoErrors(RestResult rr) {
        return !rr.hasError();
    }
}
