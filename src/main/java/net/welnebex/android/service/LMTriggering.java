/*
 * Schedules and cancels LifeMetrix data collection from triggers, keeping trigger state in the
 * preferences file named by SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME. enabledTriggers
 * reads the stored trigger list and hands it to setSnapShotGeoLocationTrigger. That method turns
 * type 0 triggers into delayed starts and type 2 triggers into proximity alerts that start
 * LMTriggeringReceverService. enableDataCollection pairs two alarms: one that repeatedly starts
 * SubmitHyperProfileService, and one, set through collectLifeMatrixData, that repeatedly starts
 * CollectLMDataService. Stopping cancels both alarms and clears the trigger-on flag.
 */
package net.welnebex.android.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.LifeMetrixTrigger;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.Surveys;

import org.json.JSONException;
import org.json.JSONObject;

public class LMTriggering {
	public static final String PREF_KEY_IS_LM_TRIGGER_ON = "PREF_KEY_IS_LM_TRIGGER_ON";
	public static final String PREF_KEY_LM_TRIGGER_ON_TIME = "PREF_KEY_LM_TRIGGER_ON_TIME";
	public static final String PREF_TRIGGER_ID = "PREF_TRIGGER_ID";
	public static final String PREF_EXICUTED_TRIGGER_ID = "PREF_EXICUTED_TRIGGER_ID";
	public static final String EXTRA_TRIGGER_ID = "EXTRA_TRIGGER_ID";
	public static final String EXTRA_TRIGGER_START_TIME = "EXTRA_TRIGGER_START_TIME";
	public static final String EXTRA_TRIGGER_DURATION = "EXTRA_TRIGGER_DURATION";
	private static final String TRIGGER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	/**
	 * Returns the stored trigger start time in epoch milliseconds, or 0 if none is stored.
	 * setSnapShotGeoLocationTrigger writes the parsed start time here, and
	 * LMTriggeringReceverService writes the moment a geo trigger fired.
	 */
	public static long lastLMDataCollectionOn(Context cntx){
		SharedPreferences prefs = cntx.getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
		return prefs.getLong(PREF_KEY_LM_TRIGGER_ON_TIME, 0);
	}

	/**
	 * LMTriggeringReceverService sets this flag to true and collectLifeMatrixData resets it to
	 * false; it reads false when never written.
	 */
	public static boolean isTriggerOn(){
		SharedPreferences prefs = WelneBexApplication.getContext().getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
		return prefs.getBoolean(PREF_KEY_IS_LM_TRIGGER_ON, false);
	}

	/**
	 * Returns an empty string when no running trigger id is stored.
	 */
	public static String runningTriggerId(){
		SharedPreferences prefs = WelneBexApplication.getContext().getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
		return prefs.getString(PREF_TRIGGER_ID, "");
	}
	/**
	 * Returns 0 when no geo trigger has run yet; LMTriggeringReceverService compares an incoming
	 * trigger id against this so the same trigger does not start twice.
	 */
	public static long GeoLocationAlreadyExicutedTriggerId(){
		SharedPreferences prefs = WelneBexApplication.getContext().getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
		return prefs.getLong(PREF_EXICUTED_TRIGGER_ID, 0);
	}

	/**
	 * When no trigger is on, any caller may collect. When one is on, collection is allowed only if
	 * no running id is stored or the given id equals the stored one. Example: trigger on, stored
	 * id "7", argument "8" gives false. triggerId must be non-null whenever a running id is
	 * stored, because equals is called on it.
	 */
	public static boolean allowTOCollectData(String triggerId){
		if(isTriggerOn()){
			SharedPreferences prefs = WelneBexApplication.getContext().getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
			if(prefs.getString(PREF_TRIGGER_ID, "").equals("")){
				return true;

			}
			if( triggerId.equals(prefs.getString(PREF_TRIGGER_ID, ""))){
				return true;

			}
			return false;
		}
		return true;
	}


	@SuppressLint("SimpleDateFormat")
	public static String currentTimeStamp(){
		// Formats the current local time with a numeric zone offset; building a new formatter per
		// call avoids sharing a SimpleDateFormat, which is not thread-safe.
		DateFormat dateFormat = new SimpleDateFormat(TRIGGER_DATE_FORMAT);
		Calendar calendar = Calendar.getInstance();
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * With isStart false, both alarms are cancelled and the trigger may be null. With isStart
	 * true, the trigger must be non-null. startTime is a delay in milliseconds from now and
	 * becomes the first fire offset of both alarms. Nothing happens when there is no current user.
	 */
	public static void enableDataCollection(Context cntx,Boolean isStart,LifeMetrixTrigger lifeMetrixTrigger,long startTime){
		User user = WelneBexApplication.UM.getCurrentUser();
		if(user!=null){
			int submit = 0;
			Intent sendAppMetering = new Intent(cntx, SubmitHyperProfileService.class);
			sendAppMetering.putExtra(SubmitHyperProfileService.EXTRA_SUBMIT_ENUM,submit);
			// Request code 1 with the same target service gives a matching PendingIntent on every
			// call, so the stop branch cancels the alarm that the start branch set.
			PendingIntent repeatAppMetering = PendingIntent.getService(cntx, 1, sendAppMetering, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
			if(!isStart){
				repeatAppMetering.cancel();
				mgr.cancel(repeatAppMetering);
				collectLifeMatrixData(cntx,false, lifeMetrixTrigger,startTime);
				Log.d("LMTrace", "Stop Data uploading....");
			}else{
				// Schedule periodic submission of the collected data.
				
				long interval = Utils.getLMDataSubmitInterval(lifeMetrixTrigger.getDuration(), lifeMetrixTrigger.getFrequency());
				Log.d("LMTrace", "Total intervat to submit data:" + interval);
				collectLifeMatrixData(cntx,true, lifeMetrixTrigger,startTime);
				// Both alarms first fire startTime ms from now on the elapsed-realtime clock,
				// which keeps counting during sleep. The submit alarm then repeats inexactly at
				// the interval derived from the trigger's duration and frequency.
				long nextSubmit = SystemClock.elapsedRealtime()+startTime;
				mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,nextSubmit, interval, repeatAppMetering);
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private static void collectLifeMatrixData(Context context,boolean isStart,LifeMetrixTrigger lifeMetrixTrigger,long startTime){
		String currentTime = currentTimeStamp();
		Intent sendAppMetering = new Intent(context, CollectLMDataService.class);
		if(lifeMetrixTrigger!=null){
			sendAppMetering.putExtra(EXTRA_TRIGGER_ID,lifeMetrixTrigger.getId());
			// This extra holds the time the alarm is being set, formatted by currentTimeStamp, not
			// the trigger's own start timestamp.
			sendAppMetering.putExtra(EXTRA_TRIGGER_START_TIME,currentTime);
			sendAppMetering.putExtra(EXTRA_TRIGGER_DURATION ,lifeMetrixTrigger.getDuration());
			sendAppMetering.putExtra("messenger", new Messenger(handler));
		}
		PendingIntent repeatAppMetering = PendingIntent.getService(context, 1, sendAppMetering, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		if(isStart){
			Log.d("LMTrace", "Trigger start time:" + startTime );
			// Frequency is read as seconds: a frequency of 60 repeats every 60000 ms.
			long interval = lifeMetrixTrigger.getFrequency() * 1000 ;
			long nextSubmit = SystemClock.elapsedRealtime() + startTime;
			mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,nextSubmit, interval, repeatAppMetering);
		}else{
			Log.d("LMTrace", "Stop Data collection....");
			repeatAppMetering.cancel();
			mgr.cancel(repeatAppMetering);
			// Clearing the flag on every stop lets a later proximity alert start collection again
			// in LMTriggeringReceverService, which only proceeds while the flag is off.
			SharedPreferences prefs = WelneBexApplication.getContext().getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
			SharedPreferences.Editor edt = prefs.edit();
			edt.putBoolean(PREF_KEY_IS_LM_TRIGGER_ON, false);
			edt.commit();
		}
		
	}
	/**
	 * Needs a current user. The stored triggers are read only when both the user setting and the
	 * license allow app metering; otherwise any running collection is stopped. The list comes from
	 * the stored text under GET_JSON_DIR, key triggers, and any read or parse failure is
	 * swallowed, so nothing is scheduled.
	 */
	public static void enabledTriggers(Context cntx){
		User user = WelneBexApplication.UM.getCurrentUser();
		if(user.isAllowAppMetering() && user.getLicense().isApplicationMetering()) {
			try{
				String jsonText = SDCardUtils.readAsText(WelneBexApplication.getContext(), "GET_JSON_DIR", GetHyperFieldTask.GET_HYPER_PROFILES_METHOD_NAME);
				JSONObject jsonObj = new JSONObject(jsonText);
				List<LifeMetrixTrigger> list = new ArrayList<LifeMetrixTrigger>();
				list = LifeMetrixTrigger.fromJSONArray(jsonObj.getJSONArray("triggers"));
				setSnapShotGeoLocationTrigger(cntx,list);
			}catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
			}
		} else {
			//user do not have license or not allow app metering
			enableDataCollection(cntx,false, null,0);
		}
	}


	@SuppressLint("SimpleDateFormat")
	private static void setSnapShotGeoLocationTrigger(Context cntx, List<LifeMetrixTrigger> list ){
		try{
			LocationManager lm = null;
			lm = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);
			for(int i=0;i<list.size();i++){
				// type 0: snapshot trigger, type 2: geo-fencing trigger
				if(list.get(i).getType() == 0){
					long diff = 0;
					try{
						Calendar calendar = Calendar.getInstance();
						// The start is parsed as local time with no zone. Example: a start 90 s
						// ahead gives diff 90000, so collection begins in 90000 ms. A past start,
						// or a parse failure that leaves diff at 0, schedules nothing.
						SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date  startTime=dateFormat.parse(list.get(i).getStartTimestamp());
						diff = startTime.getTime() - calendar.getTimeInMillis();
						SharedPreferences prefs = WelneBexApplication.getContext().getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME,Context.MODE_PRIVATE);
						SharedPreferences.Editor edt = prefs.edit();
						// Each type 0 trigger overwrites this value, so after the loop it holds
						// the last one parsed successfully.
						edt.putLong(PREF_KEY_LM_TRIGGER_ON_TIME, startTime.getTime());
						edt.commit();

					} catch (ParseException e) {
						e.printStackTrace();
					}
					Log.d("LMTrace", "Snap shot trigger time remain in sec: " + diff/1000);
					if(diff>0){
						enableDataCollection(WelneBexApplication.getContext(), true, list.get(i),diff);
					}

				}else if(list.get(i).getType() == 2){
					Log.d("LMTrace", "Set Geo location triggers......"+list.get(i).getName());
					if(lm!=null){
						Intent intent = new Intent(cntx, LMTriggeringReceverService.class);
						intent.putExtra(LMTriggeringReceverService.TRIGGER, list.get(i));
						// The trigger id, cast to int, is the request code, so each trigger gets
						// its own PendingIntent; re-adding the same id replaces its extras through
						// FLAG_UPDATE_CURRENT.
						PendingIntent pIntent = PendingIntent.getService(cntx, (int)list.get(i).getId(),intent, PendingIntent.FLAG_UPDATE_CURRENT);
						lm.addProximityAlert(list.get(i).getLatitude(), list.get(i).getLongitude(), (float)list.get(i).getRadious(), -1, pIntent);
					}
				}

			}
		}catch (Exception e) {
			 e.printStackTrace();
		}
	}

	/**
	 * Registers proximity alerts for type 2 triggers only, the same way
	 * setSnapShotGeoLocationTrigger does, but leaves type 0 triggers alone and does not catch
	 * exceptions.
	 */
	public static void setGeoLocationTrigger(Context cntx,List<LifeMetrixTrigger> list){
		LocationManager lm = null;
		lm = (LocationManager) cntx.getSystemService(Context.LOCATION_SERVICE);
		if(lm!=null){
			for(int i=0;i<list.size();i++){
				if(list.get(i).getType() == 2){
					Intent intent = new Intent(cntx, LMTriggeringReceverService.class);
					intent.putExtra(LMTriggeringReceverService.TRIGGER, list.get(i));
					PendingIntent pIntent = PendingIntent.getService(cntx, (int)list.get(i).getId(),intent, PendingIntent.FLAG_UPDATE_CURRENT);
					lm.addProximityAlert(list.get(i).getLatitude(), list.get(i).getLongitude(), (float)list.get(i).getRadious(), -1, pIntent);
				}
			}
		}
	}

	/**
	 * A Handler built with no Looper argument binds to the thread that initializes this class.
	 * Each message carries a Trigger_on boolean that is passed to Surveys.changeIndicatore.
	 */
	static Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Surveys.changeIndicatore(msg.getData().getBoolean("Trigger_on"));
		}
	};

	public interface ChangeLMTriggerIndicatoreListener{
		public void changeIndicatore(boolean isTriggerOn);
	}
}
