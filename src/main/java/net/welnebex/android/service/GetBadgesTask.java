/*
 * Fetches a member's badges from a REST service on a background thread and returns them as Badge
 * objects. doInBackground hashes the user's lowercased email into the request path, sends a GET
 * that carries the client version as its payload, and parses the array response. handleSuccess
 * only logs, and handleError does nothing.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Badge;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for retrieving badges from the server for a given {@link User} using a web service.
 * 
 */
public class GetBadgesTask extends WelneBexAsyncTask<User, Integer, List<Badge>> {
    private static final String TAG = "GetRewardsTask";

    /**
     * String.format fills this with the email hash, giving a path such as
     * services/rest/members/<md5>/badges under the base URL set below.
     */
    private static final String METHOD_NAME_FORMAT = "services/rest/members/%s/badges";

    /**
     * Creates a new instance and assigns dependencies.
     * 
     * @param applicationContext
     *            the application context
     * @param asyncTaskListener
     *            the object to notify of success/failure
     */
    public GetBadgesTask(Context applicationContext,
            IWelneBexAsyncTaskListener<List<Badge>> asyncTaskListener) {
        super(applicationContext, asyncTaskListener);
    }

    @Override
    protected List<Badge> doInBackground(User... params) {
        Utils.printLog(TAG, "GetRewardsTask.doInBackground", 'i');
        User user = params[0];

        // Lowercasing before hashing makes addresses that differ only in letter case map to the
        // same path segment.
        String emailMD5 = Utils.getMD5(user.getEmail().toLowerCase());

        String methodName = String.format(METHOD_NAME_FORMAT, emailMD5);

        // adds the client version to the payload
        JSONObject addVersionObj = new JSONObject();
        try {
            addVersionObj.put("WelneBex-Client-Version", appVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RestRequest request = new RestRequest();
        request.setBaseUrl("https://api.badgefarm.com/");
        // The response is expected as a JSON array, so it is read below through getArrayResponse
        // rather than getResponse.
        request.setResponseIsArray(true);
        request.setAction(RestAction.GET);
        request.setPayload(addVersionObj.toString());
        request.setObjectPath(methodName);

        RestResult res = request.getData(null);
        // Starts as an empty list, so a failed request or a missing array yields no badges rather
        // than null.
        List<Badge> badges = new ArrayList<Badge>();
        if (checkNoErrors(res)) {
            JSONArray jsArray = res.getArrayResponse();
            if (jsArray != null) {
                badges = Badge.fromJSONArray(jsArray);
            }
        }

        return badges;
    }

    @Override
    protected void handleSuccess(List<Badge> result) {
        Utils.printLog(TAG, "GetBadgesTask.handleSuccess", 'i');
    }

    @Override
    protected void handleError(List<Badge> result) {
        // not used
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_loading_badges;
    }
}
