/*
 * Fetches the list of forum discussions for a member with a POST to the getDiscussions service
 * method. doInBackground sends the panel member ID and converts the discussionsJSON array in the
 * reply into ForumDiscussion objects. handleSuccess and handleError do nothing, and
 * getProgressMessageId names the progress_loading_discussions string.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.ForumDiscussion;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiscussionsTask extends WelneBexAsyncTask<User, Integer, List<ForumDiscussion>> {

    private static final String TAG = "GetDiscussionsTask";

    // static fields used by the JSON response
    private static final String DISCUSSION_KEY = "discussionsJSON";

    // name of the api method to call
    private static final String GET_DISCUSSION_METHOD_NAME = "surveyanalytics.welnebex.getDiscussions";

    /**
     * Creates this web service proxy and assigns dependencies.
     * 
     * @param applicationContext
     *            the application context
     * @param asyncTaskListener
     *            the object to notify of success/failure
     */
    public GetDiscussionsTask(Context applicationContext,
            IWelneBexAsyncTaskListener<List<ForumDiscussion>> asyncTaskListener) {
        super(applicationContext, asyncTaskListener);
    }

    @Override
    protected List<ForumDiscussion> doInBackground(User... params) {
        List<ForumDiscussion> result = null;

        // Extract the parameters
        User user = params[0];

        // Build JSON representation
        JSONObject obj = new JSONObject();
        try {
            obj.put("panelMemberID", user.getPanelMemberID());

        } catch (JSONException e) {
            e.printStackTrace();
            // This is the only null result, and it happens only if the payload cannot be built.
            return result;
        }

        String jsonPayload = obj.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonPayload);
        request.setObjectPath(GET_DISCUSSION_METHOD_NAME);

        RestResult res = request.getData(null);

        // The empty list is kept when the request reports errors, the key is missing or the array
        // fails to parse, so callers get no discussions instead of null.
        result = new ArrayList<ForumDiscussion>();
        if (checkNoErrors(res)) {
            JSONObject jSon = res.getResponse();

            if (jSon != null && jSon.has(DISCUSSION_KEY)) {
                try {
                    JSONArray discussionsArr = jSon.getJSONArray(DISCUSSION_KEY);
                    // ForumDiscussion.fromJSONArray replaces the empty list only when the array is
                    // read without a JSONException.
                    result = ForumDiscussion.fromJSONArray(discussionsArr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        return result;
    }

    @Override
    protected int getProgressMessageId() {

        return R.string.progress_loading_discussions;
    }

    @Override
    protected void handleSuccess(List<ForumDiscussion> result) {

    }

    @Override
    protected void handleError(List<ForumDiscussion> result) {

    }

}
