/*
 * Finds the user's primary panel, taken as the first entry of the panels array returned by the
 * getPrimaryPanels path, and starts downloading its list logo into the image cache. The network
 * request, SD-card cache and offline_support fallback follow the same steps as the other panel
 * tasks, using a cache entry named after this path. Completion goes to a
 * GetPrimaryPanelTaskCompletedListener held through a WeakReference instead of the base listener.
 * handleError routes to handleSuccess, so the listener gets one call with the panel, possibly
 * null, and the hasError flag.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.welnebex.ResourceFinder;
import net.welnebex.android.ImageCacheGeneral;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Panel;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPrimaryPanelTask extends WelneBexAsyncTask<User, Integer, Panel> {

	private static final String TAG = "GetPrimaryPanelTask";
	
	public static final String GET_PANELS_METHOD_NAME = "surveyanalytics.welnebex.getPrimaryPanels";

	/**
	 * Held weakly so a running task does not keep the listener from being garbage collected; it is
	 * cleared after the single callback.
	 */
	private WeakReference<GetPrimaryPanelTaskCompletedListener> primaryPanelTaskCallback;

	public interface GetPrimaryPanelTaskCompletedListener {
		abstract void primaryPanelAsyncTaskCompleted(Object task, Panel result, boolean hasError);
	}

	public GetPrimaryPanelTask(Context context, GetPrimaryPanelTaskCompletedListener handler) {
		// A null base handler is passed because completion is delivered through the weak listener
		// instead, and progress display is turned off.
		super(context, null);
		this.primaryPanelTaskCallback = new WeakReference<GetPrimaryPanelTaskCompletedListener>(handler);
		this.setShowProgress(false);
	}

	@Override
	protected Panel doInBackground(User... params) {
		Utils.printLog(TAG, "GetPrimaryPanelTask.doInBackground", 'i');
		RestResult rr;
		Panel primaryPanel = null;
		JSONObject responceJson = null;
		boolean readFromFile = false;
		boolean isOfflineSupport = false;

		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		String flag = context.getString(offlineSupportRid);
		isOfflineSupport = "true".equals(flag);

		if (Utils.isNetworkAvailable()) {

			// params[0] is only read when the network is available, so an offline run served from
			// the cache never touches the user.
			User user = params[0];

			JSONObject json = new JSONObject();
			try {
				json.put("panelMemberID", user.getPanelMemberID());
				json.put("WelneBex-Client-Version", appVersion);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			String jsonString = json.toString();

			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(GET_PANELS_METHOD_NAME);

			rr = request.getData(null);

			if (isOfflineSupport && rr.hasServerOrNetError()) {
				readFromFile = true;
			} else if (checkNoErrors(rr)) {
				responceJson = rr.getResponse();
				SDCardUtils.saveToSdcard(context, responceJson.toString(), "GET_JSON_DIR", GET_PANELS_METHOD_NAME);
			}
		}else {
			readFromFile = isOfflineSupport;
			if (!isOfflineSupport) {
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (readFromFile) {
			try {
				String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_PANELS_METHOD_NAME);
				responceJson = new JSONObject(jsonText);
			} catch (IOException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			} catch (JSONException e) {
				setErrorMessage(context.getString(R.string.local_data_not_available));
				e.printStackTrace();
			}
		}

		if (!hasError()) {
			if (responceJson != null && responceJson.has("panels")) {
				try {
					JSONArray panelsArray = responceJson.getJSONArray("panels");
					// Only index 0 is parsed; an empty array leaves the result null, and a parse
					// error in that entry resets it to null.
					if (panelsArray != null && panelsArray.length() > 0) {
						primaryPanel = new Panel();
						primaryPanel.fromJSONObj(panelsArray.getJSONObject(0), null);
					}
				} catch (JSONException e) {
					primaryPanel = null;
					Utils.printLog(TAG, e.toString(), 'e');
				}

				if (primaryPanel != null) {
					String logoUrl = primaryPanel.getListLogo();
					if (!Utils.stringIsNullOrEmpty(logoUrl)) {
						// The logo download uses the small image width and height from the integer
						// resources and is started from this worker thread.
						int width = context.getResources().getInteger(R.integer.small_image_width);
						int height = context.getResources().getInteger(R.integer.small_image_height);
						ImageCacheGeneral.getInstance(context).startDownload(logoUrl, null, width, height);
					}
				}
			}
		}

		return primaryPanel;
	}

	@Override
	protected void handleSuccess(Panel result) {
		Utils.printLog(TAG, "GetPanelsTask.handleSuccess", 'i');
		if (primaryPanelTaskCallback != null) {
			GetPrimaryPanelTaskCompletedListener callback = primaryPanelTaskCallback.get();
			// The listener may already have been garbage collected
			if (callback != null) {
				callback.primaryPanelAsyncTaskCompleted(this, result, hasError());
			}
		}

		// Cleared after one delivery, so a later handleSuccess or handleError call reports
		// nothing.
		primaryPanelTaskCallback = null;
	}

	@Override
	protected void handleError(Panel result) {
		Utils.printLog(TAG, "GetPanelsTask.handleError", 'i');
		// Errors reuse the success path; the listener tells the two apart by the hasError
		// argument.
		handleSuccess(result);
	}

	@Override
	protected int getProgressMessageId() {
		return 0;
	}
}
