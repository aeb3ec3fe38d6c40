/*
 * Fetches the member's RSS feed entries as a list of RssItem in the background. doInBackground
 * posts the panel member ID and client version to the same rss endpoint that GetRSS uses. It then
 * reads the "rssFeed" array of a successful response through RssItem.fromJSONArray. handleSuccess
 * only logs, and handleError does nothing.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.User;
import net.welnebex.android.netcounter.model.RssItem;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRssFeedsTask extends WelneBexAsyncTask<User, Integer,  List<RssItem>> {

    private static final String TAG = "GetRssFeedsTask";

    public GetRssFeedsTask(Context context, IWelneBexAsyncTaskListener<List<RssItem>> handler) {

        super(context, handler);
    }

    private static final String GET_RSSFEEDS_METHOD_NAME = "surveyanalytics.welnebex.rss";

    /**
     * Response key holding the array of feed entries.
     */
    public static final String RSS_FEED_KEY = "rssFeed";

    @Override
    protected List<RssItem> doInBackground(User... params) {

        Utils.printLog(TAG, "GetRssFeedTask.doInBackground", 'i');
           User user = params[0];
           JSONObject json = new JSONObject();
           try {
               json.put("panelMemberID", user.getPanelMemberID());
               json.put("WelneBex-Client-Version", appVersion);
           } catch (JSONException e) {
               // A failed put is only printed; the request still goes out.
               e.printStackTrace();
           }
           String jsonString = json.toString();
           RestRequest request = new RestRequest();
           request.setAction(RestAction.POST);
           request.setPayload(jsonString);
           request.setObjectPath(GET_RSSFEEDS_METHOD_NAME);
           RestResult result = request.getData(null);

           // Starts empty, so a failed call, a missing key or a parse error all return an empty
           // list rather than null.
           List<RssItem> rssfeeds = new ArrayList<RssItem>();;

           if (checkNoErrors(result)) {
               JSONObject jsonObj = result.getResponse();
               // A null response or one without the key skips parsing entirely.
               if (jsonObj!=null && jsonObj.has(RSS_FEED_KEY)){
                   JSONArray rssFeedArray;
                   try {
                	   rssFeedArray = jsonObj.getJSONArray(RSS_FEED_KEY);
                       rssfeeds = RssItem.fromJSONArray(rssFeedArray);
                   } catch (JSONException e) {
                       Utils.printLog(TAG, e.toString(), 'e');
                   }
               }
           }
           return rssfeeds;
    }

    @Override
    protected void handleSuccess( List<RssItem> rssfeeds) {
        Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i');
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.getting_rss_feeds;
    }

    @Override
    protected void handleError( List<RssItem> result) {
    }
}
