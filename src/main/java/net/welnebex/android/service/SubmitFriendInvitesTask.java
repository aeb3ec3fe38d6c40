package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.invite.Friends;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFriendInvitesTask extends WelneBexAsyncTask<List<Friends>, Integer, Void> {

	private static final String TAG = "SubmitFriendInvitesTask";
	private static final String SUBMIT_FRIEND_INVITES_METHOD_NAME = "surveyanalytics.welnebex.inviteFriends";


	public SubmitFriendInvitesTask(final Context context, IWelneBexAsyncTaskListener<Void> handler) {
		super(context, handler);
	}

	@Override
	protected Void doInBackground(List<Friends>[] params) {

		Utils.printLog(TAG, "SubmitFriendInvitesTask.doInBackground", 'i');
		List<Friends> friends = params[0];

		User user = WelneBexApplication.UM.getCurrentUser();
		
		JSONObject json = new JSONObject();
		try {
				json.put("panelMemberID", user.getPanelMemberID());
				json.put("WelneBex-Client-Version", appVersion);
			JSONArray jsonArray = new JSONArray();
			for(int i = 0; i < friends.size(); i++) {
				Friends friend = friends.get(i);
				jsonArray.put(friend.getEmail());
			}
			json.put("emailAddressValues", jsonArray);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonString = json.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(SUBMIT_FRIEND_INVITES_METHOD_NAME);

		RestResult result = request.getData(null);
		checkNoErrors(result);

		return null;
	}

	
	@Override
	protected void handleSuccess(Void result) {
		Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i');
	}

	@Override
	protected void handleError(Void result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_sending_friendinvites;
	}
}
