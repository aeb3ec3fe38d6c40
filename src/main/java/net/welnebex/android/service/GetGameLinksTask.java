/*
 * Fetches one user's game links in the background. doInBackground posts the user's panel member ID
 * as a JSON body to the gameLinks service path and turns the response's gameLinks array into
 * GameLink objects. That list becomes the task result passed to handleSuccess or handleError,
 * which here only log or do nothing.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.GameLink;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGameLinksTask extends WelneBexAsyncTask<User, Integer, List<GameLink>> {

    private static final String TAG = "GetRewardsTask";

    private static final String GET_GAMELINKS_METHOD_NAME = "surveyanalytics.welnebex.gameLinks";

    public GetGameLinksTask(Context context, IWelneBexAsyncTaskListener<List<GameLink>> handler) {
        super(context, handler);
    }

    protected List<GameLink> doInBackground(User... params) {
        Utils.printLog(TAG, "GetGameLinksTask.doInBackground", 'i');

        // Only the first User is read, so the caller must pass at least one or the index throws.
        User user = params[0];
        JSONObject json = new JSONObject();
        try {
            // A JSONException here is only printed, and the request is still sent with whatever
            // the body holds.
            json.put("panelMemberID", user.getPanelMemberID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = json.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        request.setObjectPath(GET_GAMELINKS_METHOD_NAME);

        RestResult rr = request.getData(null);


        // Starts as an empty list, so errors, a null response, a missing gameLinks key or a parse
        // failure still return an empty list rather than null.
        List<GameLink> gameLinks = new ArrayList<GameLink>();

        if (checkNoErrors(rr)) {
            JSONObject jsonObj = rr.getResponse();
            if (jsonObj != null) {
                try {
                    if (jsonObj.has("gameLinks")) {
                        JSONArray array = jsonObj.getJSONArray("gameLinks");
                        gameLinks = GameLink.fromJSONArray(array);
                    }
                } catch (JSONException e) {
                    Utils.printLog(TAG, e.toString(), 'e');
                }
            }
        }

        return gameLinks;
    }

    @Override
    protected void handleSuccess(List<GameLink> o) {
        Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i');
    }

    @Override
    protected void handleError(List<GameLink> o) {

    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_loading_games;
    }

}
