package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends Registration requests to the server and handles the response.
 */
public class RegisterTask extends WelneBexAsyncTask<User, Integer, User> {
  private static final String TAG = "RegisterTask";
  private static final String REGISTER_USER_METHOD_NAME = 
    "surveyanalytics.welnebex.register";

  public RegisterTask(Context context, IWelneBexAsyncTaskListener<User> listener) {
    super(context, listener);
  }

  /**
   * Do Http POST the user information to the server and create the new user
   * returned from the server.
   */
  @Override
  protected User doInBackground(User... users) {
    Utils.printLog(TAG, "RegisterTask.doInBackground", 'i');
    // Only the first user is sent; calling with no argument throws ArrayIndexOutOfBoundsException.
    User user = users[0];
    JSONObject jsonObj = user.toJSONObj();
    try {
      // If the version cannot be added, this is only logged, and registration is still sent
      // without it.
      jsonObj.put("WelneBex-Client-Version", appVersion);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    RestRequest request = new RestRequest();
    request.setAction(RestAction.POST);
    request.setPayload(jsonObj.toString());
    request.setObjectPath(REGISTER_USER_METHOD_NAME);
    RestResult res = request.getData(null);
    User retVal = null; 
    // A null return means registration failed; a User is parsed only from a response that passed
    // checkNoErrors.
    if (checkNoErrors(res)) {
      retVal = new User();
      retVal.fromJSONObj(res.getResponse(), null);
    }
    return retVal;
  }

  /**
   * Set the newly registered user in user manager 
   */
  @Override
  protected void handleSuccess(User result) {
    Utils.printLog(TAG, "RegisterTask.handleSuccess", 'i');
    // The user that the server returned replaces the one that was submitted.
    WelneBexApplication.UM.saveNewUser(result);
  }

  @Override
  protected void handleError(User result) {
  }

  @Override
  protected int getProgressMessageId() {
    // This task shares its progress text with LoginTask.
    return R.string.progress_signingup;
  }
}
