/*
 * Builds a JSON POST request from a list of internet usage records as an async task. Each record's
 * own JSON form goes into a "netUsage" array, placed next to the panel member id read from
 * WelneBexApplication.UM. doInBackground returns null on every path, and handleSuccess and
 * handleError are empty.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.InternetUsageData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the internet usage submission request.
 */
public class SubmitInternetUsage extends WelneBexAsyncTask<List<InternetUsageData>, Integer, Void> {

	private final static String SUBMIT_NET_USAGE_METHOD = "";

	public SubmitInternetUsage(Context context, IWelneBexAsyncTaskListener<Void> listener) {
		super(context, listener);
	}

	@Override
	protected Void doInBackground(List<InternetUsageData>... args) {
		try {
			// Only the first argument is read. A null list still produces a body, with an empty
			// "netUsage" array.
			List<InternetUsageData> netUsageLst = args[0];

			JSONObject submitNetUsage = new JSONObject();
			JSONArray netUsageArry = new JSONArray();
			if (netUsageLst != null) {
				for (InternetUsageData netUsage : netUsageLst) {
					netUsageArry.put(netUsage.toJSONObj());
				}
			}
			submitNetUsage.put("panelMemberId", WelneBexApplication.UM.getPanelMemberId());
			submitNetUsage.put("netUsage", netUsageArry);
			
			String jsonString = submitNetUsage.toString();
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(SUBMIT_NET_USAGE_METHOD);

		} catch (JSONException je) {
			// A JSONException from a record's toJSONObj or from a put is printed and the method
			// still returns null. Any other exception is caught without being logged.
			je.printStackTrace();
		}

		catch (Exception e) {
		}

		return null;
	}

	@Override
	protected void handleSuccess(Void result) {

	}

	@Override
	protected void handleError(Void result) {

	}

	@Override
	protected int getProgressMessageId() {
		// Returns 0 instead of a string resource id, unlike the other submit tasks.
		return 0;
	}
}
