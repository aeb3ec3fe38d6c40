/*
 * Posts a reward redemption for a given user to the server on a background thread. The task's
 * result carries no data, so the only outcome is what checkNoErrors makes of the server's reply.
 * While it runs, the redeeming-rewards progress message is shown.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Reward;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple task to send JSON-object request to server to redeem a reward for
 * the user.
 */
@SuppressWarnings("unchecked")
public class RedeemRewardTask
    extends WelneBexAsyncTask<Object, Integer, Void> {
  private static final String TAG = "RedeemRewardTask"; 
  private static final String METHOD_NAME =
    "surveyanalytics.welnebex.redeemReward";

  public RedeemRewardTask(Context context,
      IWelneBexAsyncTaskListener<Void> listener) {
    super(context, listener);
  }

  /**
   * Do Http POST the user and the reward to redeem to the server.
   */
  @Override
  protected Void doInBackground(Object... data) {
    Utils.printLog(TAG, "RedeemRewardTask.doInBackground", 'i');
    // data[0] must be a List holding the User at index 0 and the Reward at index 1; any other
    // shape throws at these casts, and the unchecked warning for this cast is suppressed on the
    // class.
    List<Object> srQry = (List<Object>)data[0];
    User user = (User)srQry.get(0);
    Reward rwd = (Reward)srQry.get(1);
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("panelMemberID", user.getPanelMemberID());
      jsonObj.put("WelneBex-Client-Version", appVersion);
      jsonObj.put("rewardID", rwd.getId());
    } catch (JSONException e) {
      // The request is still sent after this, with whichever fields were already put.
      e.printStackTrace();
    }
    String payload = jsonObj.toString();
    RestRequest request = new RestRequest();
    request.setAction(RestAction.POST);
    request.setPayload(payload);
    request.setObjectPath(METHOD_NAME);
    RestResult res = request.getData(null);
    // Its boolean is not used here, and null is returned either way.
    checkNoErrors(res);
    return null;
  }

  @Override
  protected void handleSuccess(Void retVal) {
    Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i'); 
  }

  @Override
  protected void handleError(Void result) {
    // Nothing to do
  }

  @Override
  protected int getProgressMessageId() {
    return R.string.progress_redeeming_rewards;
  }
}
