package net.welnebex.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.DatabaseHelper;
import net.welnebex.android.netcounter.model.Device;
import net.welnebex.android.netcounter.model.Interface;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.netcounter.service.SysClassNet;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SubmitHyperProfileService extends IntentService {
	private static final String UPDATE_HYPERPROFILE_METHOD_NAME = "surveyanalytics.welnebex.updatePassiveData";
	public static final int SUBMIT_WIFI_INFO = 0x0001;  // 1
	public static final int SUBMIT_OS_INFO = 0x0002;    // 2
	public static final int SUBMIT_INSTALLED_APPS_INFO = 0x0004;  // 4
	public static final int SUBMIT_RUNNING_APPS_INFO = 0x0008;  // 8
	public static final int SUBMIT_NET_USAGE = 0x0010;  // 16
	public static final int SUBMIT_BATTARY_INFO = 0x0020;  // 32
	
	public static final int SUBMIT_DISK_INFO = 0x0040;  // 64
	public static final int SUBMIT_VOLUME_INFO = 0x0080;  // 128
	
	public static final int SUBMIT_SENSOR_INFO = 0x0100;  // 256
	public static final int SUBMIT_NET_USAGE_DAILY = 0x0200;  // 512
	public static final int SUBMIT_LOCATION = 0x0400;  // 1024
	
	public static final String PREF_HYPER_PROFILE_NAME = "SubmitHyperProfileService_pref_name";
	public static final String PREF_KEY_NETUSAGE_SUBMITTED_ON = "PREF_KEY_NETUSAGE_SUBMITTED_ON";
	private static final String PREF_KEY_PASSIVE_SUBMITTED_ON = "PREF_KEY_PASSIVE_SUBMITTED_ON";
	
	public static final String EXTRA_SUBMIT_ENUM = "SubmitHyperProfileService_EXTRA_SUBMIT_ENUM";
	
	public static JSONArray bulkDataJsonArray = new JSONArray();
	public static HashMap<String,String> hashmapCashe = new HashMap<String,String>();
	
	private static final String KEY_NAME = "name";
	private static final String KEY_VALUE = "value";
	private static final String KEY_TYPE = "type";
	
	public static int getSubmitAllEnum() {
		return SUBMIT_WIFI_INFO | SUBMIT_OS_INFO | SUBMIT_INSTALLED_APPS_INFO | SUBMIT_RUNNING_APPS_INFO | 
				SUBMIT_BATTARY_INFO | SUBMIT_DISK_INFO | SUBMIT_VOLUME_INFO | SUBMIT_SENSOR_INFO;
	}
	
	public static int getSubmitAppMeteringEnum() {
		return SUBMIT_OS_INFO | SUBMIT_INSTALLED_APPS_INFO | SUBMIT_RUNNING_APPS_INFO | 
				SUBMIT_BATTARY_INFO | SUBMIT_DISK_INFO | SUBMIT_VOLUME_INFO | SUBMIT_SENSOR_INFO;
	}
	
	public static int getSubmitNetMeteringEnum() {
		return SUBMIT_WIFI_INFO | SUBMIT_NET_USAGE | SUBMIT_LOCATION;
	}
	/**
	 * Creates the service with the given worker thread name.
	 *
	 * @param name Used to name the worker thread, important only for debugging.
	 */
	public SubmitHyperProfileService(String name) {
		super(name);
	}
	
	public SubmitHyperProfileService() {
		super("SendWIFIDataService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		try {
			sendHyperProfiles(intent);
		}
		catch(Exception ex) {		
			DateFormat fmt = DateFormat.getDateTimeInstance();
			String txt  = String.format("Exception at %s\n", fmt.format(new Date()));
			txt += ("\n" + ex.getMessage());
			SDCardUtils.appendToSdcard(this, txt, "log", "PassiveData.txt");
		}
		
	}
	
	private void sendHyperProfiles(Intent intent) {

		User user = WelneBexApplication.UM.getCurrentUser();

		if (user != null) {

			int enumSubmits = 0;
			Bundle extras = intent.getExtras();
			if(extras != null) {
				enumSubmits = intent.getExtras().getInt(EXTRA_SUBMIT_ENUM, 0);
			}
			
			if(enumSubmits == 0) {
				enumSubmits = getSubmitAllEnum();
			}
			JSONObject bulkDataObject = new JSONObject();
			if(bulkDataJsonArray.length() > 0)
			{
				try {
					bulkDataObject.put("panelMemberID",user.getPanelMemberID());
					bulkDataObject.put("bulkData", bulkDataJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Utils.printLog("Datta","Updload hyper profile bulk data String "+bulkDataObject.toString(),'d');
				JSONArray pending = bulkDataJsonArray;
				bulkDataJsonArray = new JSONArray();
				
				if(updateHyperProfile(bulkDataObject)) {	
					// Store the current time as last data transmission time
					Calendar calendar = Calendar.getInstance();
					String strNow = DatabaseHelper.getDate(calendar);
					SharedPreferences.Editor edt = getSharedPreferences(PREF_HYPER_PROFILE_NAME, Context.MODE_PRIVATE).edit();
					if((enumSubmits & SUBMIT_NET_USAGE_DAILY) > 0) {
						edt.putString(PREF_KEY_NETUSAGE_SUBMITTED_ON, strNow);
					} else if((enumSubmits ^ SUBMIT_NET_USAGE_DAILY) > 0) {
						edt.putLong(PREF_KEY_PASSIVE_SUBMITTED_ON, calendar.getTimeInMillis());
					}
					edt.commit();
				} else {
					// Not sent: kept for the next submit, ahead of what was collected meanwhile
					for (int i = 0; i < bulkDataJsonArray.length(); i++)
						pending.put(bulkDataJsonArray.opt(i));
					bulkDataJsonArray = pending;
				}
			} else {
				Log.d("Datta", "Bulk data array is empty.....");
			}
		}
	}

	public static void clearBulkDataCasche() {
		android.util.Log.d("Datta", "Clear LM bulk data cache");
		bulkDataJsonArray = new JSONArray();
		hashmapCashe.clear();
	}
	
	public static long lastSubmittedOn(Context cntx) {
		SharedPreferences pref = cntx.getSharedPreferences(PREF_HYPER_PROFILE_NAME, Context.MODE_PRIVATE);
		return pref.getLong(PREF_KEY_PASSIVE_SUBMITTED_ON, 0);
	}
	
	public void getNetUsageCounter(JSONArray hyperProfiles) {
		
		
		Device device = Device.getDevice();
		String wifi = device.getWiFi();
		String cell = device.getCell();
		if (wifi != null) {
			try {
				long rx = SysClassNet.getRxBytes(wifi);

				JSONObject wifiReceived = new JSONObject();
				wifiReceived.put(KEY_NAME, "WiFiReceived");
				wifiReceived.put(KEY_VALUE, rx);
				wifiReceived.put(KEY_TYPE, "Numeric");
				hyperProfiles.put(wifiReceived);
				
				long tx = SysClassNet.getTxBytes(wifi);
				JSONObject wifiSent = new JSONObject();
				wifiSent.put(KEY_NAME, "WiFiSent");
				wifiSent.put(KEY_VALUE, tx);
				wifiSent.put(KEY_TYPE, "Numeric");
				hyperProfiles.put(wifiSent);
				
			} catch (JSONException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			}
		}
		if (cell != null) {
			try {
				long rx = SysClassNet.getRxBytes(cell);
				JSONObject wifiReceived = new JSONObject();
				wifiReceived.put(KEY_NAME, "WWANReceived");
				wifiReceived.put(KEY_VALUE, rx);
				wifiReceived.put(KEY_TYPE, "Numeric");
				hyperProfiles.put(wifiReceived);
				
				long tx = SysClassNet.getTxBytes(cell);
				JSONObject wifiSent = new JSONObject();
				wifiSent.put(KEY_NAME, "WWANSent");
				wifiSent.put(KEY_VALUE, tx);
				wifiSent.put(KEY_TYPE, "Numeric");
				hyperProfiles.put(wifiSent);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void getNetUsage(JSONArray netUsages) {
		NetCounterModel netCounter = new NetCounterModel(this);
        // Make sure we have the interfaces for proper names
        netCounter.load();
        for(Interface interfaceNetCounter  : netCounter.getInterfaces()) {
        	
        	String prettyName = interfaceNetCounter.getPrettyName();

    		boolean isWifi = getString(R.string.interfaceTypeWifi).equals(prettyName);

    		boolean isCell = getString(R.string.interfaceTypeCell).equals(prettyName);
    		
    		Calendar yesterday = Calendar.getInstance();
	        yesterday.add(Calendar.DAY_OF_YEAR, -1);
			
	        SQLiteDatabase mDatabase = netCounter.getDatabase();
	        
	        long[] interfaceBytes = interfaceNetCounter.getInterfaceBytes(mDatabase, yesterday, yesterday);
	        mDatabase.close();
	        
	        if(interfaceBytes != null && interfaceBytes.length > 0) {
	        	JSONObject netUsageRx = new JSONObject();
	        	JSONObject netUsageTx = new JSONObject();
	        	if(isWifi) {
	        		try {
						netUsageRx.put(KEY_NAME, "WiFiReceivedDaily");
						netUsageRx.put(KEY_VALUE, interfaceBytes[0]);
						netUsageRx.put(KEY_TYPE, "Numeric");
						
						netUsageTx.put(KEY_NAME, "WiFiSentDaily");
						netUsageTx.put(KEY_VALUE, interfaceBytes[1]);
						netUsageTx.put(KEY_TYPE, "Numeric");
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        	}
	        	else {
	        		try {
	        			netUsageRx.put(KEY_NAME, "CellDataReceivedDaily");
						netUsageRx.put(KEY_VALUE, interfaceBytes[0]);
						netUsageRx.put(KEY_TYPE, "Numeric");
						
						netUsageTx.put(KEY_NAME, "CellDataSentDaily");
						netUsageTx.put(KEY_VALUE, interfaceBytes[1]);
						netUsageTx.put(KEY_TYPE, "Numeric");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	        	Utils.printLog("Alram", String.format("Netusage: %s", netUsageRx.toString()), 'd');
	        	netUsages.put(netUsageRx);
	        	netUsages.put(netUsageTx);
	        }	
        }
	}
	
	private boolean updateHyperProfile(JSONObject hyperProfile) {
		
		boolean success = false;
		
		Utils.printLog("Datta", "submit Hyper profile data.....", 'c');
		try {
			// Post passive data
			String jsonString = hyperProfile.toString();
			
			// Kept in the app's private files: it holds the member's id and usage data
			FileOutputStream log = openFileOutput("submitJson.txt", MODE_PRIVATE);
			log.write(jsonString.getBytes("UTF-8"));
			log.close();
			
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(UPDATE_HYPERPROFILE_METHOD_NAME);
			
			// Perform the post
			RestResult result = request.getData(null);
				
			DateFormat fmt = DateFormat.getDateTimeInstance();
			String txt  = String.format("Sent at %s\n", fmt.format(new Date()));
			
			SDCardUtils.appendToSdcard(this, txt, "log", "PassiveData.txt");
			success = checkNoErrors(result);
			
		} catch (Exception e) {
		}
		return success;
	}
	
	protected boolean checkNoErrors(RestResult result) {

		boolean success = true;
		if (result.hasError()) {
			success = false;
		}

		return success;
	}
	
}
