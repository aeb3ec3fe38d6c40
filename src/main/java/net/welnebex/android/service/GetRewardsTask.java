/*
 * Fetches the member's rewards in the background. doInBackground posts the panel member ID and
 * client version to the rewards endpoint. It turns the "rewards" array of a successful response
 * into Reward objects through Reward.fromJSONArray. Unlike the profile and survey tasks, there is
 * no offline copy to fall back on.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Reward;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRewardsTask extends WelneBexAsyncTask<User, Integer, List<Reward>> {

	private static final String GET_REWARDS_METHOD_NAME = "surveyanalytics.welnebex.rewards";
	
	private static final String TAG = "GetRewardsTask";
	
	public GetRewardsTask(Context context, IWelneBexAsyncTaskListener<List<Reward>> handler) {
		super(context, handler);
	}

	@Override
	protected List<Reward> doInBackground(User... params) {
		Utils.printLog(TAG, "GetRewardsTask.doInBackground", 'i');		
		User user = params[0];
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());

			// Identify the version of the client side API
			json.put("WelneBex-Client-Version", appVersion);
		} catch (JSONException e) {
			// A failed put is only printed; the request is still sent with what the object holds.
			e.printStackTrace();
		}
		String jsonString = json.toString();
		
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_REWARDS_METHOD_NAME);
		RestResult result = request.getData(null);

		// This empty list is returned when the call fails, the response lacks "rewards" or parsing
		// throws, so those cases give an empty list rather than null.
		List<Reward> rewards = new ArrayList<Reward>();;
		
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			if (jsonObj!=null && jsonObj.has("rewards")){
				JSONArray rewardArray;
				try {
					rewardArray = jsonObj.getJSONArray("rewards");
					rewards = Reward.fromJSONArray(rewardArray);
				} catch (JSONException e) {
					// A parse error is logged and the empty list from above is kept.
					Utils.printLog(TAG, e.toString(), 'e');
				}
			}
		}
	
		return rewards;
	}

	@Override
	protected void handleSuccess(List<Reward> result) {
		Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i');		
	}
	
	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_rewards;
	}

	@Override
	protected void handleError(List<Reward> result) {
	}
}
