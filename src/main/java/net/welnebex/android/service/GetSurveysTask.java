/*
 * Loads the member's open surveys and survey history with an optional offline copy, then refreshes
 * the saved profile. doInBackground posts to the surveys endpoint and either saves a good response
 * to storage or reads the saved file when offline support applies. It splits the "surveys" and
 * "history" arrays into the two slots of the returned array. A second request then fetches the
 * current user's profile and saves it under the profile method name, the file GetProfilesTask
 * reads offline. getSurveyFromFile parses the saved survey file without any network call.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSurveysTask extends WelneBexAsyncTask<User, Integer, List<Survey>[]> {
	
	private static final String TAG = "GetSurveysTask";
	
	public static final String GET_SURVEYS_METHOD_NAME = "surveyanalytics.welnebex.surveys";
	private static final String GET_LOCALIZED_SURVEYS_METHOD_NAME = "surveyanalytics.welnebex.surveysNear";
	private boolean isLocalized=false;
	
	public GetSurveysTask(Context context, IWelneBexAsyncTaskListener<List<Survey>[]> handler) {
		super(context, handler);
	}

	@Override
	protected List<Survey>[] doInBackground(User... params) {
		Utils.printLog(TAG, "GetSurveysTask.doInBackground", 'i');
		Utils.printLog("Datta", "GetSurveyTask doInBackgroung", 'd');
		// Slot 0 holds open surveys and slot 1 the history; both start as empty lists so a failed
		// load still returns two usable lists.
		List<Survey>[] surveys = new List[2];
		surveys[0] = new ArrayList<Survey>();
		surveys[1] = new ArrayList<Survey>();

		JSONObject responseJson = null;
		
		boolean readFromFile = false;

		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));
		
		if (Utils.isNetworkAvailable()){
			User user = params[0];
			JSONObject json = new JSONObject();
			String endPoint;
			try {
				json.put("panelMemberID", user.getPanelMemberID());

				// Identify the version of the client side API
				json.put("WelneBex-Client-Version", appVersion);

				endPoint = GET_SURVEYS_METHOD_NAME;
			} catch (JSONException e) {
				// endPoint is set in the catch as well, so the request below always has a path
				// even when building the body fails.
				endPoint = GET_SURVEYS_METHOD_NAME;
				e.printStackTrace();
			}
			String jsonString = json.toString();
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(endPoint);
			RestResult result = request.getData(null);

			// For a user with a location, the location service is stopped once the survey request
			// has returned.
			if(user.getLocation()!=null){
	        	LocationReceiver.stopService();
	        }
			// With offline support, a server or network error reads the saved file instead of
			// checking the result.
			if (offlineSupport && result.hasServerOrNetError()){
				readFromFile = true;
			} else if (checkNoErrors(result)) {
				responseJson = result.getResponse();
				// endPoint is always GET_SURVEYS_METHOD_NAME here, so the read below and
				// getSurveyFromFile find this file.
				SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR", endPoint);				
			}
		} else {
			readFromFile = offlineSupport;
			if (!readFromFile){
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (readFromFile) {
			try {
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_SURVEYS_METHOD_NAME);
				responseJson = new JSONObject(jsonText);
			} catch (IOException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}

		// "history" is read only after "surveys"; if it is missing, the JSONException keeps the
		// parsed open surveys and leaves slot 1 empty.
		if (!hasError() && responseJson != null && responseJson.has("surveys")) {
			JSONArray surveyArray;
			try {
				surveyArray = responseJson.getJSONArray("surveys");
				surveys[0] = Survey.fromJSONArray(surveyArray,"surveys");
				surveyArray = responseJson.getJSONArray("history");
				surveys[1] = Survey.fromJSONArray(surveyArray,"history", true);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}		
		
		// Fetch the current user's profile and cache it locally
		User user = WelneBexApplication.UM.getCurrentUser();
		// The profile refresh uses the current user from WelneBexApplication.UM, not params[0],
		// and runs even when the survey load failed.
		JSONObject json = new JSONObject();
		String endPoint = GetProfilesTask.GET_PROFILES_METHOD_NAME;
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
			e.printStackTrace();
			// A JSONException here discards the surveys already loaded and returns null; any other
			// exception, such as a null current user, is ignored and the request still goes out.
			return null;
		} catch (Exception e) {
		}
		
		try {
			
		String jsonString = json.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(endPoint);
		RestResult result = request.getData(null);
		if (result.getStatus() != null) {
			result.getStatus().getResponseCode();
		}
		// The profile is saved only when the call passes checkNoErrors; with offline support a
		// server or network error skips saving. The outcome never changes the returned surveys.
		if ((!offlineSupport || !result.hasServerOrNetError()) && checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			SDCardUtils.saveToSdcard(context, jsonObj.toString(),
					"GET_JSON_DIR", GetProfilesTask.GET_PROFILES_METHOD_NAME);
		}		
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return surveys;
	}
	
	/**
	 * Reads the saved survey file directly; unlike doInBackground, a missing file or parse error
	 * leaves the slots null, and a missing "history" leaves slot 1 null.
	 */
	public static List<Survey>[] getSurveyFromFile(Context context) {
		
		List<Survey>[] surveys = new List[2];
		JSONObject responseJson = null;
		
		try {
			String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_SURVEYS_METHOD_NAME);
			responseJson = new JSONObject(jsonText);
			JSONArray surveyArray = responseJson.getJSONArray("surveys");
			surveys[0] = Survey.fromJSONArray(surveyArray,"surveys");
			surveyArray = responseJson.getJSONArray("history");
			surveys[1] = Survey.fromJSONArray(surveyArray,"history", true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return surveys;
	}

	@Override
	protected void handleSuccess(List<Survey>[] result) {
		Utils.printLog(TAG, "GetSurveysTask.handleSuccess", 'i');
	}
	
	@Override
	protected void handleError(List<Survey>[] result) {
	}
	
	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_surveys;
	}
	
	public void setLocalized(boolean value) {
		this.isLocalized = value;

	}
	
	public boolean isLocalized(){
		return this.isLocalized;
	}
}
