/*
 * Loads the user's hyper fields, with an optional offline fallback controlled by the
 * offline_support string resource. doInBackground posts the panel member ID to the getHyperFields
 * path. A clean response is saved as JSON text in the SD-card cache under GET_JSON_DIR, named
 * after that path. When offline support is on, that cached copy is read back if the network is
 * unavailable or the request reports a server or network error. Failures are reported through
 * setErrorMessage, and GetLocationAlertService reads the same cache entry through the public path
 * constant.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.IOException;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.HyperFields;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHyperFieldTask extends WelneBexAsyncTask<User, Integer, HyperFields> {

    private static final String TAG = "GetHyperFieldTask";

    public static final String GET_HYPER_PROFILES_METHOD_NAME = "surveyanalytics.welnebex.getHyperFields";

    public GetHyperFieldTask(Context context, IWelneBexAsyncTaskListener<HyperFields> handler) {
        super(context, handler);
    }

    @Override
    protected HyperFields doInBackground(User... params) {
        User user = params[0];

        boolean readFromFile = false;
        boolean isOfflineSupport = false;

        // The flag is looked up by resource name at run time, and any value other than exactly
        // "true", including another casing, turns the fallback off.
        int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
        String flag = context.getString(offlineSupportRid);
        isOfflineSupport = "true".equals(flag);
        JSONObject responseJson = null;

        if (Utils.isNetworkAvailable()) {

            JSONObject json = new JSONObject();
            try {
                json.put("panelMemberID", user.getPanelMemberID());

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String jsonString = json.toString();

            RestRequest request = new RestRequest();
            request.setAction(RestAction.POST);
            request.setPayload(jsonString);
            request.setObjectPath(GET_HYPER_PROFILES_METHOD_NAME);

            RestResult rr = request.getData(null);


            // With offline support, a server or network error switches to the cached copy before
            // the general error check, so that case never reaches checkNoErrors and nothing is
            // saved.
            if (isOfflineSupport && rr.hasServerOrNetError()) {
                readFromFile = true;
            } else if (checkNoErrors(rr)) {
                responseJson = rr.getResponse();
                // Overwrites the previous cache entry with the fresh response text, so the
                // fallback always holds the last clean reply.
                SDCardUtils.saveToSdcard(context, responseJson.toString(), "GET_JSON_DIR", GET_HYPER_PROFILES_METHOD_NAME);
            }
        }else{
            // With no network the cache is tried only when offline support is on; otherwise the
            // network error message is set and nothing is read.
            readFromFile = isOfflineSupport;
            if (!isOfflineSupport) {
                setErrorMessage(context.getString(R.string.network_not_available));
            }
        }

        if (readFromFile) {
            try {
                String jsonText = SDCardUtils.readAsText(context, "GET_JSON_DIR", GET_HYPER_PROFILES_METHOD_NAME);
                responseJson = new JSONObject(jsonText);
            } catch (IOException e) {
                setErrorMessage(context.getString(R.string.local_data_not_available));
                e.printStackTrace();
            } catch (JSONException e) {
                setErrorMessage(context.getString(R.string.local_data_not_available));
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void handleSuccess(HyperFields hyperFields) {
    }

    @Override
    protected void handleError(HyperFields hyperFields) {
    }

    @Override
    protected int getProgressMessageId() {
        return 0;
    }
}
