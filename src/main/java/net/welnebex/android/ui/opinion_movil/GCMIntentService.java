/*
 * Receives push messages, turns their JSON payload into a system notification, and reports
 * registration changes to the app's server through DeviceRegistrar. The constructor puts the
 * instance in a static field that getService returns and onDestroy clears, so callers get null
 * before construction or after destruction. onMessage picks one of three notification shapes: a
 * survey alert opening Surveys, a badge-only message opening Home, or a plain alert opening Home.
 * The token is uploaded only while the stored sent flag is unset, and unregistration uses the id
 * saved in shared preferences.
 */
package net.welnebex.android.ui.opinion_movil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import net.welnebex.android.DeviceRegistrar;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.service.IPushNotified;
import net.welnebex.android.ui.Home;
import net.welnebex.android.ui.Surveys;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	private final String TAG = "GCMIntentServicev OpinionMovil";
	/**
	 * Last constructed instance, or null after onDestroy; being static, it is shared across the
	 * process and replaced by each new construction.
	 */
	private static GCMIntentService mGCMIntentService = null;
	IPushNotified mPushNotification;

	@Override
	public void onDestroy() {
		mGCMIntentService = null;
		super.onDestroy();
	}

	public static GCMIntentService getService() {
		return mGCMIntentService;
	}

	public void setLastActivity(IPushNotified context) {
		mPushNotification = context;
	}

	public GCMIntentService() {
		super("736418681396");
		// Published as soon as the object is built, before any callback has run.
		mGCMIntentService = this;
	}

	@Override
	protected void onError(Context context, String msg) {
		Log.d("Datta",TAG+":"+msg);
		// Only the error text is logged; the broadcast carries no extras.
		context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));
	}

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		// Expects the intent to carry extras, since getExtras() is dereferenced here, outside the
		// try block.
		String info = intent.getExtras().toString();
		Log.d("Datta","Recived intent message OpinionMovil....." + info);
		// The JSON payload is stored in the extras under this device's registration id
		final String pushRegisterId=GCMRegistrar.getRegistrationId(ctx);
		// If the extras hold no entry under that key, the result is null and nothing is shown.
		String mResponce=intent.getExtras().getString(pushRegisterId);
		Log.d("Datta", "Responce Json:"+mResponce);
	    if(mResponce!=null){
	    	try{
	    		JSONObject jsonObj=new JSONObject(mResponce);  
	    	    	 int mSuid= 0;
			    	 // A top-level su key selects the survey branch, whose title and body come
			    	 // from aps.alert. Example:
			    	 // {"su":{"id":42},"aps":{"alert":{"action-loc-key":"Take Survey","body":"Earn
			    	 // 5 Points"}}} gives title Tome Encuesta, body Gana 5 Puntos and survey id
			    	 // 42.
			    	 if(jsonObj!=null && jsonObj.has("su")){
		    	    	 String jsontitleString=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("action-loc-key");
		    	    	 String jsonbodyString=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("body");
		    	    	 if(jsonObj.has("su")){
		    	    		 mSuid=jsonObj.getJSONObject("su").getInt("id");
		    	    	 }
		    	    	 Log.d("Datta","Survey Id: "+mSuid);
		    	    	 Survey mSurvey=new Survey();
		    	    	 mSurvey.setSurveyID(mSuid);
		    	    	 
		    	    	 Intent notificationIntent = new Intent(ctx,Surveys.class);
		    	    	 // Widened to long so the extra is stored as a long; the receiving screen
		    	    	 // has to read it as one.
		    	    	 long suid = mSuid;
		    	    	 Log.d("Datta","Surveys.EXTRA_SURVEY_ID:"+suid);
		    	    	 notificationIntent.putExtra(Surveys.EXTRA_SURVEY_ID, suid);
		    	    	 // Marks the launch as coming from an alert and not from a localized list.
		    	    	 notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
		    	    	 notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
		    	    	 
		    	    	 // replace is case-sensitive and changes every occurrence, so earn or
		    	    	 // POINTS stay as they are.
		    	    	 jsonbodyString = jsonbodyString.replace("Earn", "Gana");
		    	    	 jsonbodyString = jsonbodyString.replace("Points", "Puntos");
		    	    	 jsontitleString = jsontitleString.replace("Take Survey", "Tome Encuesta");
		    	    	Utils.generateNotification(ctx, jsonbodyString,jsontitleString,notificationIntent);
			    	 }else if(jsonObj!=null && !jsonObj.getJSONObject("aps").has("alert")){
		    	    	 String jsontitleString="Divisa";
		    	    	 String jsonbodyString=jsonObj.getJSONObject("aps").getString("badge");
		    	    	 
		    	    	 Intent notificationIntent = new Intent(ctx,Home.class);
		    	    	 notificationIntent.putExtra("Call From", "Notification");
		    	    	 notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false);
		    	    	 notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
		    	    	 
		    	    	Utils.generateNotification(ctx, jsonbodyString,jsontitleString,notificationIntent);
			    	 } else{
		    	    	 String activityName=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("action-loc-key");
		    	    	 String mMessage=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("body");
		    	    	 Intent notificationIntent = new Intent(ctx,Home.class);
		    	    	 notificationIntent.putExtra("Call From", "Notification");
		    	    	 notificationIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false);
		    	    	 notificationIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
		    	    	 String title="OpiniónMóvil";
		    	    	Utils.generateNotification(ctx, mMessage,title,notificationIntent);
			    	 }
				}
	    	catch(Exception e){
	    	e.printStackTrace();
	    	}
	    }
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.d("Datta",TAG+" Register id "+regId);
		// The sent flag keeps a re-registration from uploading the token again; the check and
		// upload use this service as context, not the argument.
		if(!DeviceRegistrar.isPushTokenSentToServer(this))
			DeviceRegistrar.registerWithServer(this,regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		String deviceRegistrationID;
		// The id sent on unregistration comes from these preferences rather than from regId; if
		// none was saved, null is passed.
		SharedPreferences prefs = context.getSharedPreferences("C2DM Storage", Context.MODE_PRIVATE);
		deviceRegistrationID = prefs.getString("deviceRegistrationID", null);
		
		DeviceRegistrar.unregisterWithServer(context,deviceRegistrationID);
	}

}
