/*
 * Loads the member's profiles in the background and falls back to a saved copy when offline
 * support is on. doInBackground posts the panel member ID and client version to the profile
 * endpoint and saves a good response to storage under the method name. It reads that same file
 * back when the network is down or the server or network fails. The JSON from either source
 * becomes a list of Profile objects, which stays empty when hasError() reports an error.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilesTask extends
		WelneBexAsyncTask<User, Integer, List<Profile>> {

	private static final String TAG = "GetSurveysTask";

	public static final String GET_PROFILES_METHOD_NAME = "surveyanalytics.welnebex.getProfile";

	public GetProfilesTask(Context context,
                           IWelneBexAsyncTaskListener<List<Profile>> handler) {
		super(context, handler);
	}

	@Override
	protected List<Profile> doInBackground(User... params) {
		Utils.printLog("Datta", "GetProfilesTask.doInBackground", 'i');
		List<Profile> profiles = new ArrayList<Profile>();

		boolean readFromFile = false;
		JSONObject jsonObj = null;
		// The offline_support string is looked up by name at run time, and only the exact text
		// "true" turns the cache fallback on.
		int offlineSupportRid = ResourceFinder.getResourceId(context,
				R.string.class, "offline_support");
		boolean offlineSupport = "true".equals(context
				.getString(offlineSupportRid));

		if (Utils.isNetworkAvailable()) {

			User user = params[0];
			JSONObject json = new JSONObject();
			String endPoint;
			try {
				json.put("panelMemberID", user.getPanelMemberID());

				// Identify the version of the client side API
				json.put("WelneBex-Client-Version", appVersion);
				endPoint = GET_PROFILES_METHOD_NAME;
			} catch (JSONException e) {
				e.printStackTrace();
				// A request body that cannot be built ends the task with null rather than an empty
				// list.
				return null;
			}
			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(endPoint);
			RestResult result = request.getData(null);
			if (result.getStatus() != null) {
				result.getStatus().getResponseCode();
			}
			// With offline support, a server or network failure switches to the saved file and
			// skips checkNoErrors; without it, the result always goes through checkNoErrors.
			if (offlineSupport && result.hasServerOrNetError()) {
				readFromFile = true;
			} else if (checkNoErrors(result)) {
				jsonObj = result.getResponse();
				// The response is written under the same directory and method name that the read
				// below uses, so a later offline run finds this copy.
				SDCardUtils.saveToSdcard(context, jsonObj.toString(),
						"GET_JSON_DIR", GET_PROFILES_METHOD_NAME);
			}
		} else {
			// With no network, only offline support allows the saved file; otherwise the network
			// error message is set, and hasError() then skips parsing.
			readFromFile = offlineSupport;
			if (!readFromFile) {
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}
		if (readFromFile) {
			// A missing or unparseable saved file sets the local-data error message, so the list
			// stays empty.
			try {
				String jsonText = SDCardUtils.readAsText(context,
						"GET_JSON_DIR", GET_PROFILES_METHOD_NAME);
				jsonObj = new JSONObject(jsonText);
			} catch (IOException e) {
				setErrorMessage(context
						.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context
						.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}

		// A response without a "profile" key also yields the empty list, not null.
		if (!hasError() && jsonObj != null && jsonObj.has("profile")) {
			JSONArray profileArray;
			try {
				profileArray = jsonObj.getJSONArray("profile");
				profiles = Profile.fromJSONArray(profileArray);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}

		return profiles;
	}

	@Override
	protected void handleSuccess(List<Profile> result) {
		Utils.printLog(TAG, "GetProfilesTask.handleSuccess", 'i');
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_profile;
	}

	@Override
	protected void handleError(List<Profile> result) {
		
	}	
}
