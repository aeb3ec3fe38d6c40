/*
 * Sends one POST request that enrolls the current user in a panel. The panel is either a private
 * one, named by a reward code, or a public one, named by a numeric id. The constructor fixes which
 * applies. doInBackground builds the JSON payload from the User given to execute, and
 * getProgressMessageId makes the same choice to pick the progress text. The task returns no data,
 * so handleSuccess only logs and handleError does nothing.
 */
package net.welnebex.android.service;

import android.content.Context;

import junit.framework.Assert;

import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinPanelTask extends WelneBexAsyncTask<User, Integer, Void> {
	private static final String TAG = "JoinPanelTask";
	private static final String METHOD_NAME = "surveyanalytics.welnebex.joinPanel";

	/**
	 * Sentinel meaning no public panel id was given; callers pass it together with a reward code
	 * to ask for the private path.
	 */
	public static final long INVALID_PANEL_ID = -1;

	private long panelId = INVALID_PANEL_ID;
	private String rewardCode = null;

	public JoinPanelTask(Context context, IWelneBexAsyncTaskListener<Void> l, String rewardCode, long panelId) {
		super(context, l);

		// At least one selector must be given: a non-empty reward code or a real panel id. When
		// both are given the reward code wins, since doInBackground tests it first.
		Assert.assertEquals(true, !Utils.stringIsNullOrEmpty(rewardCode) || panelId != INVALID_PANEL_ID);

		this.panelId = panelId;
		this.rewardCode = rewardCode;
	}

	@Override
	protected Void doInBackground(User... params) {
		Utils.printLog(TAG, "JoinPanelTask.doInBackground", 'i');

		// execute must pass at least one User; only the first is read.
		User user = params[0];
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("panelMemberID", user.getPanelMemberID());
			jsonObject.put("WelneBex-Client-Version", appVersion);

			// With private panel, the reward code is specified, otherwise the panel id is specified.
			if (Utils.stringIsNullOrEmpty(rewardCode)) {
				// On the public path the rewardCode key is still sent, as an empty string; the
				// private path leaves out panelID instead.
				jsonObject.put("panelID", panelId);
				jsonObject.put("rewardCode", "");

				Utils.printLog(TAG, "Joining public panel with id : " + panelId, 'i');
			}
			else {
				jsonObject.put("rewardCode", rewardCode);

				Utils.printLog(TAG, "Joining private panel with reward code: " + rewardCode, 'i');
			}
		}
		catch (JSONException e) {
			// A JSONException leaves the payload with whatever keys were already put, and the
			// request below is still sent.
			e.printStackTrace();
		}

		String jsonString = jsonObject.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(METHOD_NAME);

		RestResult result = request.getData(null);

		// The response body is not read; the result only goes to checkNoErrors, and null is
		// returned either way.
		checkNoErrors(result);

		return null;
	}

	@Override
	protected void handleSuccess(Void results) {
		Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i');
	}

	@Override
	protected void handleError(Void result) {

	}

	@Override
	protected int getProgressMessageId() {
		// Same selector as doInBackground: a non-empty reward code shows the private-community
		// text, and anything else shows the public one.
		return !Utils.stringIsNullOrEmpty(rewardCode) ? R.string.progress_joining_private_community
				: R.string.progress_joining_public_community;
	}
}
