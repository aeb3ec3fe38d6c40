package net.welnebex.android.ui.opinion_it;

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

/**
 * Turns GCM messages into status-bar notifications that open Home or Surveys.
 */
public class GCMIntentService extends GCMBaseIntentService 
{
	private final String TAG="GCMIntentServicev OpinionMovil";
	/**
	 * The running service instance, or null if none is running
	 */
	private static GCMIntentService mGCMIntentService = null;
	/**
	 * Listener that is notified of push notifications
	 */
	IPushNotified mPushNotification;

	/**
	 * Returns the running intent service
	 * @return  
	 * the service instance if running, null otherwise
	 */
	public static GCMIntentService getService() {
		return mGCMIntentService;
	}

	/**
	 * Set Activity in which Push Notification instance is implemented
	 * @param context 
	 * <code>IPushNotified</code> reference object for intent service
	 */
	public void setLastActivity(IPushNotified context) {
		mPushNotification = context;
	}

	/**
	 * Constructor for GCMIntentService 
	 */
	
	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
		// The static instance is set here and cleared in onDestroy, so getService returns null
		// outside that span.
		mGCMIntentService = this;

	}
	/**
	 * Clears the running instance when the service is destroyed
	 */
	@Override
	public void onDestroy() {
		mGCMIntentService = null;
		super.onDestroy();
	}
	/**
	 * Called when a GCM error occurs
	 */
	@Override
	protected void onError(Context context, String msg) 
	{
		Log.d("Datta",	TAG	+ ":" + msg);
		// The UI update broadcast goes out on every GCM error.
		context.sendBroadcast(new Intent("com.google.ctp.UPDATE_UI"));

	}
	/**
	 * This Method Receive the push from GCM server  
	 */

	@Override
	protected void onMessage(Context ctx, Intent intent) {
		// Assumes the intent carries extras. Without them, this line throws before the try block.
		String info = intent.getExtras().toString();
		Log.d("Datta",	"Recived intent message OpinionMovil....." + info);	
		//Get Register ID
		String pushRegisterId = GCMRegistrar.getRegistrationId(ctx);
		// get Responce from Push
		String mResponce = intent.getExtras().getString(pushRegisterId);
		Log.d("Datta",	"Responce Json:" + mResponce);
		if(mResponce!=null)
		{
			try {
				//Create JSON
				JSONObject jsonObj=new JSONObject(mResponce);
				int suId=0;
				// A message without "su" gets a generic notification that opens Home. A message
				// with "su" opens Surveys for that survey.
				if(jsonObj!=null && !jsonObj.has("su"))
				{
					if(jsonObj!=null && !jsonObj.getJSONObject("aps").has("alert"))
					{
						String mAlert="Badge";
						// When aps has no alert, the badge value becomes the body and "Badge"
						// becomes the title. A missing "badge" throws and is caught below.
						String mBody=jsonObj.getJSONObject("aps").getString("badge");
						Intent LocalIntent=new Intent(ctx, Home.class);
						LocalIntent.putExtra("Call From", "Notification");
						// Inttent to redirect screen when user click that notification
						LocalIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false);
						LocalIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);	
						Utils.generateNotification(ctx, mBody, mAlert, LocalIntent);
					}else{
						// action-loc-key must still be present even though the title is replaced
						// below. If it is missing, the message throws and shows nothing.
						String mAlert=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("action-loc-key");
						String mBody=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("body");
						Intent LocalIntent=new Intent(ctx, Home.class);
						LocalIntent.putExtra("Call From", "Notification");
						// Inttent to redirect screen when user click that notification
						LocalIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, false);
						LocalIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);	
						mAlert="Opinion It";
						Utils.generateNotification(ctx, mBody, mAlert, LocalIntent);
					}
				}else{
					//Get Navigation Title
					String mAlert=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("action-loc-key");
					//Get Notification Body
					String mBody=jsonObj.getJSONObject("aps").getJSONObject("alert").getString("body");
					if(jsonObj.has("su"))
					{
						// The survey id is read as an int and widened to long for the extra. A
						// missing "id" throws and is caught below.
						suId=jsonObj.getJSONObject("su").getInt("id");
					}
					Log.d("Datta","Survey Id: " +suId );
					Survey clickedSurvey = new Survey();
					//Set Survey ID
					clickedSurvey.setSurveyID(suId); 
					//In case of push
					Intent LocalIntent=new Intent(ctx, Surveys.class);
					long surveyID = suId;
					Log.d("Datta","Surveys.EXTRA_SURVEY_ID:" + surveyID);
					LocalIntent.putExtra(Surveys.EXTRA_SURVEY_ID, surveyID);
					// true sends Surveys to the survey given in the extra above rather than to its
					// default list.
					LocalIntent.putExtra(Surveys.SURVEYS_FOR_LOCATION_ALERT, true);
					LocalIntent.putExtra(Surveys.SURVEYS_ARE_LOCALIZED, false);
					Utils.generateNotification(ctx, mBody, mAlert, LocalIntent);
				}
			} catch (Exception e) 
			{
				// Any JSON error drops the message: the stack trace is printed and no notification
				// is shown.
				e.printStackTrace();
			}
		}

	}

	/**
	 * Called When device get register with GCM Server 
	 */
	@Override
	protected void onRegistered(Context context, String regId) {
		
		Log.d("Datta",	TAG + " Register id "+ regId);
		// The token is sent to the server only if it has not already been recorded as sent.
		if (!DeviceRegistrar.isPushTokenSentToServer(this)) {
			DeviceRegistrar.registerWithServer(this,regId);
		}
	}
	/**
	 * Called When device get UnRegister from GCM Server
	 */
	

	@Override
	protected void onUnregistered(Context context, String regId) {
		// Unregisters using the id stored in the "C2DM Storage" preferences, not the regId passed
		// in. If nothing was stored, that id is null.
		SharedPreferences settings = context.getSharedPreferences("C2DM Storage", Context.MODE_PRIVATE);
		String deviceRegistrationID = settings.getString("deviceRegistrationID", null);
		DeviceRegistrar.unregisterWithServer(context,deviceRegistrationID);

	}

}
