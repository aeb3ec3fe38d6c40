/*
 * Fetches the user's license information. doInBackground posts the panel member ID to the
 * licenseInfo path, takes the license object from the response and fills a new WelneBexLicense
 * from it. Any failure, whether in building the body, in the request or in parsing, makes the task
 * result null instead of letting an exception leave the background thread.
 */
package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.Utils;
import net.welnebex.android.model.WelneBexLicense;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GetLicenseInfo extends WelneBexAsyncTask<User, Integer, WelneBexLicense> {

    private static final String LICENSE_KEY = "license";
    private static final String TAG = "GetLicenseInfoTask";

    private static final String GET_LICENSEINFO_METHOD_NAME = "surveyanalytics.welnebex.licenseInfo";

    public GetLicenseInfo(Context context, IWelneBexAsyncTaskListener<WelneBexLicense> handler) {
        super(context, handler);
    }

    /**
     * The system calls this to perform work in a worker thread and
     * delivers it the parameters given to AsyncTask.execute()
     */
    protected WelneBexLicense doInBackground(User... params) {
        WelneBexLicense license = null;

        try{
            Utils.printLog(TAG, "GetGameLinksTask.doInBackground", 'i');

            User user = params[0];
            JSONObject json = new JSONObject();
            try {
                json.put("panelMemberID", user.getPanelMemberID());
            } catch (JSONException e) {
                e.printStackTrace();
                // Unlike the other tasks here, a JSON error while building the body ends the task
                // with a null result instead of sending an incomplete request.
                return null;
            }

            String jsonString = json.toString();

            RestRequest request = new RestRequest();
            request.setAction(RestAction.POST);
            request.setPayload(jsonString);
            request.setObjectPath(GET_LICENSEINFO_METHOD_NAME);

            RestResult rr = request.getData(null);

            // The response is used without checking the request's error state; if getResponse
            // returns null, the next call throws and the outer catch turns that into a null
            // result.
            JSONObject response = rr.getResponse();
            // optJSONObject yields null when the license key is absent or not an object, so
            // fromJSONObj may receive null; anything it throws is caught below.
            JSONObject licenseObj = response.optJSONObject(LICENSE_KEY);

            license=new WelneBexLicense();
            license.fromJSONObj(licenseObj, "");
        }
        catch (Exception ex){
            ex.printStackTrace();
            return null;
        }

        return license;

    }

    @Override
    protected void handleSuccess(WelneBexLicense o) {
        Utils.printLog(TAG, "GetLicenseInfo.handleSuccess", 'i');
    }

    @Override
    protected void handleError(WelneBexLicense o) {
    }

    @Override
    protected int getProgressMessageId() {
        return R.string.progress_loading_license;
    }
}
