/*
 * Loads the user's panel list: the panels the member belongs to or, when built with isPublic, the
 * public panels, each from its own service path. doInBackground posts the panel member ID and
 * client version and caches a clean response on the SD card under that path. When the
 * offline_support resource is "true", it reads the cached copy instead if the network is down or
 * the request reports a server or network error. The panels array is then parsed into Panel
 * objects. The result is null when an error was recorded or there is no panels array.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.IOException;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPanelsTask extends WelneBexAsyncTask<User, Integer, List<Panel>> {

	private static final String TAG = "GetPanelsTask";

	private static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.panels";
	private static final String GET_PUBLIC_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPublicPanels";
	/**
	 * Fixed at construction; it selects the service path, the cache file name and the progress
	 * message, and it is passed on to Panel.fromJSONArray.
	 */
	private boolean isPublic;

	public GetPanelsTask(Context context, IWelneBexAsyncTaskListener<List<Panel>> handler, boolean isPublic) {
		super(context, handler);
		this.isPublic = isPublic;
	}

	@Override
	protected List<Panel> doInBackground(User... params) {
		Utils.printLog(TAG, "GetPanelsTask.doInBackground", 'i');

		User user = params[0];

		JSONObject json = new JSONObject();
		boolean readFromFile = false;
		boolean isOfflineSupport = false;

		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		String flag = context.getString(offlineSupportRid);
		isOfflineSupport = "true".equals(flag);
		String objectPath;

		if (isPublic) {
			objectPath = GET_PUBLIC_PANELS_METHOD_NAME;
		} else {
			objectPath = GET_PANELS_METHOD_NAME;
		}
		// Starts as an empty object rather than null, so when nothing is fetched or read the has
		// check below finds no panels and the result stays null.
		JSONObject responseJson = new JSONObject();
		if (Utils.isNetworkAvailable()) {



			try {
				json.put("panelMemberID", user.getPanelMemberID());
				// The client version comes from the base task's appVersion field and is sent in
				// the body, not as a header.
				json.put("WelneBex-Client-Version", appVersion);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(objectPath);

			RestResult rr = request.getData(null);


			if (isOfflineSupport && rr.hasServerOrNetError()) {
				readFromFile = true;
			} else if (checkNoErrors(rr)) {
				responseJson = rr.getResponse();
				// The cache file is named after the chosen path, so public and member panel lists
				// are cached separately and never overwrite each other.
				SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR", objectPath);
			}
		}else{
			readFromFile = isOfflineSupport;
			if (!isOfflineSupport) {
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (readFromFile) {
			try {
				// Reads the cache under the same path-based name that was written above, so the
				// fallback matches the list type requested.
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", objectPath);
				responseJson = new JSONObject(jsonText);
			} catch (IOException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}

		List<Panel> panels = null;
		if (!hasError()) {
			if (responseJson != null && responseJson.has("panels")) {
				try {
					JSONArray panelsArray = responseJson.getJSONArray("panels");
					panels = Panel.fromJSONArray(panelsArray, isPublic);
				} catch (JSONException e) {
					Utils.printLog(TAG, e.toString(), 'e');
				}
			}
		}
		return panels;
	}

	@Override
	protected void handleSuccess(List<Panel> o) {
		Utils.printLog(TAG, "GetPanelsTask.handleSuccess", 'i');
	}

	@Override
	protected void handleError(List<Panel> result) {
	}

	@Override
	protected int getProgressMessageId() {
		// Picks the progress text from the same isPublic flag that chose the service path.
		return (isPublic ? R.string.progress_loading_public_panels : R.string.progress_loading_panels);
	}
}
