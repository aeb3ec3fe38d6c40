package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the current user started a survey. No listener is given, progress is off,
 * and the outcome is only logged.
 */
public class NotifySurveyStartedTask
    extends WelneBexAsyncTask<Survey, Integer, Void> {
  private static final String TAG = "NotifySurveyStartedTask";
  private static final String METHOD_NAME = 
    "surveyanalytics.welnebex.start";

  public NotifySurveyStartedTask(Context context) {
    super(context, null);
    // With progress off, getProgressMessageId is not used, which is why it may return 0.
    setShowProgress(false);
  }

  /**
   * Do Http POST to notify the server that the current user started the
   * given survey.
   */
  @Override
  protected Void doInBackground(Survey... surveys) {
    Utils.printLog(TAG, "NotifySurveyStartedTask.doInBackground", 'i');
    Survey srvy = surveys[0];
    JSONObject jsonObj = new JSONObject();
    // A logged-in user is required: a null user throws before any request is sent.
    User loggedInUser = WelneBexApplication.UM.getCurrentUser(); 
    try {
      jsonObj.put("panelMemberID", loggedInUser.getPanelMemberID());
      jsonObj.put("WelneBex-Client-Version", appVersion);
      jsonObj.put("surveyID", srvy.getSurveyID());
      jsonObj.put("invitationID", srvy.getInvitationID());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    String payload = jsonObj.toString();
    RestRequest request = new RestRequest();
    request.setAction(RestAction.POST);
    request.setPayload(payload);
    request.setObjectPath(METHOD_NAME);
    RestResult res = request.getData(null);
    if (checkNoErrors(res)) {
      Utils.printLog(TAG, "Successfully noted that survey was started", 'i');
    }
    else {
      Utils.printLog(TAG, "Survey start notification failed", 'w');
    }
    // The task always yields null, so handleSuccess and handleError receive no data.
    return null;
  }

  @Override
  protected void handleSuccess(Void v) {
    // This method's work is done in doInBackground
  }

  @Override
  protected void handleError(Void result) {
    // This method's work is done in doInBackground
  }

  @Override
  protected int getProgressMessageId() {
    // This method shouldn't be called (because progress is disabled for this
    // task)
    return 0;
  }
}
