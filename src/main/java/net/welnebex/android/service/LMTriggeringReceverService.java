/*
 * Handles the intent fired by a type 2 proximity alert on a worker thread and may start LifeMetrix
 * data collection for that trigger. It goes ahead only if no trigger is on, the trigger differs
 * from the last one run, the user and license allow app metering, and the trigger is still in the
 * stored list. It then records the trigger id, start time and on flag, and calls
 * LMTriggering.enableDataCollection with no delay.
 */
package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.LifeMetrixTrigger;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class LMTriggeringReceverService extends IntentService {
	public static final String TRIGGER = "TRIGGER"; 

	/**
	 * The system needs this no-argument constructor to create the service; the name labels its
	 * worker thread.
	 */
	public LMTriggeringReceverService() {
		super("net.welnebex.android.service.LMTriggeringReceverService");
		
	}
	public LMTriggeringReceverService(String name) {
		super(name);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The TRIGGER extra is required: its id is compared below, outside the try block.
		LifeMetrixTrigger lifeMetrixTrigger =  (LifeMetrixTrigger) intent.getExtras().get(TRIGGER);
		if(!LMTriggering.isTriggerOn()){
			// The executed id stored below persists, so re-entering the same area later is only
			// logged.
			if(LMTriggering.GeoLocationAlreadyExicutedTriggerId() != lifeMetrixTrigger.getId()){
				try{
					User user = WelneBexApplication.UM.getCurrentUser();
					if(user.isAllowAppMetering() && user.getLicense().isApplicationMetering()) {
						if(isTriggerExist(lifeMetrixTrigger)){
							// enable data collecting.
							SharedPreferences prefs = getSharedPreferences(SubmitHyperProfileService.PREF_HYPER_PROFILE_NAME, Context.MODE_PRIVATE);
							// commit writes the on flag synchronously before collection starts, so
							// a second alert handled after this sees the trigger on and is
							// ignored.
							SharedPreferences.Editor edt = prefs.edit();
							Calendar calendar = Calendar.getInstance();
							edt.putLong(LMTriggering.PREF_EXICUTED_TRIGGER_ID,lifeMetrixTrigger.getId());
							edt.putLong(LMTriggering.PREF_KEY_LM_TRIGGER_ON_TIME, calendar.getTimeInMillis());
							edt.putBoolean(LMTriggering.PREF_KEY_IS_LM_TRIGGER_ON, true);
							edt.commit();
							
							LMTriggering.enableDataCollection(LMTriggeringReceverService.this, true,lifeMetrixTrigger,0);
						}
					} 
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Log.d("LMTrace", "This trigger already collec data:" + lifeMetrixTrigger.getName() );
			}
		}
	}

	/**
	 * Re-reads the stored trigger list so a trigger removed after its alert was registered does
	 * not start collection; any read or parse failure counts as not found.
	 */
	private boolean isTriggerExist(LifeMetrixTrigger lifeMetrixTrigger){
		try {
				String jsonText;
				jsonText = SDCardUtils.readAsText(WelneBexApplication.getContext(), "GET_JSON_DIR", GetHyperFieldTask.GET_HYPER_PROFILES_METHOD_NAME);
				JSONObject jsonObj = new JSONObject(jsonText);
				List<LifeMetrixTrigger> list = new ArrayList<LifeMetrixTrigger>();
				list = LifeMetrixTrigger.fromJSONArray(jsonObj.getJSONArray("triggers"));
				for(int i =0;i<list.size();i++){
					if(list.get(i).getId() == lifeMetrixTrigger.getId()){
						return true;
					}
				}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
		return false;
	}

}
