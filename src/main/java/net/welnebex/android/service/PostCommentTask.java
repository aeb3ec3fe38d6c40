package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.ForumComment;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple task to send JSON-object request to server to post forum comment and
 * receive the list of forum comments from server with the new comment added.
 */
public class PostCommentTask
    extends WelneBexAsyncTask<Object, Integer, List<ForumComment>> {
  private static final String TAG = "PostCommentTask"; 
  private static final String POST_COMMENT_METHOD_NAME =
    "surveyanalytics.welnebex.postComment";
  private static final String COMMENTS_KEY = "comments";
  public static final String FLD_TOPIC_ID = "topicID"; 
  public static final String FLD_TEXT = "text";

  public PostCommentTask(Context context,
      IWelneBexAsyncTaskListener<List<ForumComment>> listener) {
    super(context, listener);
  }

  /**
   * Do Http POST the comment of the user on the given topic and return the
   * comments returned from the server.
   */
  @Override
  protected List<ForumComment> doInBackground(Object... data) {
    // data must hold the User, the topic id as an Integer, and the text, in that order. Other
    // types throw ClassCastException, and a null id fails when it is unboxed.
    User user = (User)data[0];
    int topicId = (Integer)data[1];
    String text = (String)data[2];
    // An empty list is returned on every failure path, so callers never receive null.
    List<ForumComment> retVal = new ArrayList<ForumComment>();
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("panelMemberID", user.getPanelMemberID());
      jsonObj.put(FLD_TOPIC_ID, topicId);
      jsonObj.put(FLD_TEXT, text);
    } catch (JSONException e) {
      e.printStackTrace();
      // If the payload cannot be built, no request is sent.
      return retVal;
    }
    String payload = jsonObj.toString();
    RestRequest request = new RestRequest();
    request.setAction(RestAction.POST);
    request.setPayload(payload);
    request.setObjectPath(POST_COMMENT_METHOD_NAME);
    RestResult res = request.getData(null);
    if (checkNoErrors(res)) {
      JSONObject jsonRes = res.getResponse();
      // A response without a "comments" array throws JSONException below, which leaves the result
      // as the empty list.
      if (jsonRes != null) {
        try {
          JSONArray commentLst = jsonRes.getJSONArray(COMMENTS_KEY);
          // The server sends the whole comment list with the new comment included, so this
          // replaces the list instead of appending to it.
          retVal = ForumComment.fromJSONArray(commentLst); 
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
    return retVal;
  }

  /**
   * Nothing to do.
   */
  @Override
  protected void handleSuccess(List<ForumComment> comments) {
    return;
  }

  @Override
  protected void handleError(List<ForumComment> result) {
    // Nothing to do
  }

  @Override
  protected int getProgressMessageId() {
    return R.string.progress_posting_comment;
  }
}
