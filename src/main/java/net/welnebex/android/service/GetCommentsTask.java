/*
 * Loads the comments of one forum topic for a member through a POST to the getComments service
 * method. doInBackground builds a payload of the panel member ID and the topic ID, sends it, and
 * converts the comments array in the JSON reply into ForumComment objects. The success and error
 * hooks do nothing.
 */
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

public class GetCommentsTask extends WelneBexAsyncTask<Object, Integer, List<ForumComment>> {
    private static final String COMMENTS_KEY = "comments";

    private static final String GET_COMMMENTS_METHOD_NAME = "surveyanalytics.welnebex.getComments";
    private static final String TAG = "Get comments";

    /**
     * Creates this web service proxy and assigns dependencies.
     * 
     * @param context
     *            the calling context
     * @param asyncTaskListener
     *            the object to notify of success/failure
     */
    public GetCommentsTask(Context context,
            IWelneBexAsyncTaskListener<List<ForumComment>> asyncTaskListener) {
        super(context, asyncTaskListener);
    }

    @Override
    protected List<ForumComment> doInBackground(Object... params) {
        List<ForumComment> result = null;

        // Extract the parameters
        User user = (User) params[0];
        // Callers must pass the User first and the topic ID as an Integer second; a different
        // order or type throws ClassCastException, and a null topic ID throws on unboxing.
        int topicId = (Integer) params[1];

        // Build JSON representation
        JSONObject obj = new JSONObject();
        try {
            obj.put("panelMemberID", user.getPanelMemberID());
            obj.put("topicID", topicId);

        } catch (JSONException e) {
            e.printStackTrace();
            // Only a failure while building the payload returns null; every later path returns a
            // list.
            return result;
        }

        String jsonPayload = obj.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonPayload);
        request.setObjectPath(GET_COMMMENTS_METHOD_NAME);

        RestResult res = request.getData(null);

        // Set before the response is checked, so an error response, a missing comments key or a
        // parse failure all return an empty list.
        result = new ArrayList<ForumComment>();
        if (checkNoErrors(res)) {
            JSONObject jSon = res.getResponse();

            if (jSon != null && jSon.has(COMMENTS_KEY)) {
                try {
                    JSONArray commentsArr = jSon.getJSONArray(COMMENTS_KEY);
                    result = ForumComment.fromJSONArray(commentsArr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    @Override
    protected int getProgressMessageId() {

        return R.string.progress_loading_comments;
    }

    @Override
    protected void handleSuccess(List<ForumComment> result) {
    }

    @Override
    protected void handleError(List<ForumComment> result) {
    }
}
