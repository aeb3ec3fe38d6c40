/*
 * Posts a comment on a diary topic to the postDiaryFeedComment endpoint and returns the comment
 * list parsed from the reply. doInBackground puts the member id, comment text and topic id into a
 * JSON body and sends it synchronously through RestRequest. It parses the reply's "comments" array
 * only when checkNoErrors accepts the response. The task has the same three-step flow as
 * SubmitNewDiary: build the body, post it, parse the reply. The body sends no device id, and the
 * reply is read from a different array key. handleSuccess and handleError are empty.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This asynch task will submit a new diary comment.
 */
public class SubmitNewDiaryComment extends WelneBexAsyncTask<Object, Integer, List<DiaryComment>> {

    private static final String TAG = "SubmitNewDiary";
    private final static String POST_DIARY_COMMENT_METHOD_NAME = "surveyanalytics.welnebex.postDiaryFeedComment";

    private static final String TEXT = "text";
    private static final String LAT = "latitude";
    private static final String LONG = "longitude";
    private static final String ACCURACY = "accuracy";
    private static final String LOCATION = "location";
    private static final String TOPIC_ID = "topicID";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String HORIZONTAL_ACC = "horizontalAccuracy";
    private static final String VERTICAL_ACC = "verticalAccuracy";

    private LocationService locationService;

    public SubmitNewDiaryComment(Context context, LocationService locationService, IWelneBexAsyncTaskListener<List<DiaryComment>> listener) {
        super(context, listener);
        this.locationService = locationService;
    }

    @Override
    protected List<DiaryComment> doInBackground(Object... args) {
        // The arguments are positional: a User, an Integer topic id unboxed into an int, and the
        // comment text. A null at index 1 throws NullPointerException during unboxing. A wrong
        // type at any index throws ClassCastException.
        User user = (User) args[0];
        int diaryTopicID = (Integer) args[1];
        String text = (String) args[2];

        Log.d("Orlan", "Start to submit diary comments ");
        Location loc = new Location("FakeWelneBexProvider");
        Log.d("Orlan", "Submitting diary coments......");
        JSONObject postDiary = new JSONObject();
        try {
            postDiary.put("panelMemberID", user.getPanelMemberID());
            postDiary.put(TEXT, text);
            // The topic id goes into the body as a plain int under "topicID".
            postDiary.put(TOPIC_ID, diaryTopicID);

            // Location fields are sent only when the provider is not "FakeWelneBexProvider". A
            // failed geocode drops country code and locality but keeps latitude, longitude and
            // accuracy.
            if ("FakeWelneBexProvider".equals(loc.getProvider()) == false) {
                Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
                try {
                    List<Address> addresses = geoCoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        Address address = addresses.get(0);
                        postDiary.put(COUNTRY_CODE, address.getCountryCode());
                        postDiary.put(LOCATION, address.getLocality());

                    }
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
                postDiary.put(LAT, loc.getLatitude());
                postDiary.put(LONG, loc.getLongitude());
                postDiary.put(ACCURACY, loc.getAccuracy());
            }

        } catch (JSONException je) {
            je.printStackTrace();
            // Returning here skips the request entirely, so no partly built body is ever posted.
            return null;
        }

        String jsonString = postDiary.toString();

        RestRequest request = new RestRequest();
        request.setAction(RestAction.POST);
        request.setPayload(jsonString);
        // The body holds only the member id, text and topic id, plus the location fields when that
        // branch runs. Unlike the diary post, no device id is included.
        request.setObjectPath(POST_DIARY_COMMENT_METHOD_NAME);

        // The request is synchronous: getData returns the RestResult on this background thread.
        RestResult response = request.getData(null);
        Log.d("Orlan", "Submit diary comments ");
        List<DiaryComment> result = null;
        // Only a response that passes checkNoErrors is parsed. Otherwise the method returns null.
        if (checkNoErrors(response)) {
            JSONObject resObj = response.getResponse();
            try {
                // The reply must hold a "comments" array. DiaryComment.fromJsonArray turns it into
                // the list that this task returns.
                JSONArray arrResult = resObj.getJSONArray("comments");
                result = DiaryComment.fromJsonArray(arrResult);
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
        // The result is null if the body failed to build, the response was rejected, or the
        // "comments" array was missing. Otherwise it is the parsed list.
        return result;
    }

    @Override
    protected int getProgressMessageId() {
        // Resource id of the progress text shown while the comment is posted.
        return R.string.progress_posting_comment;
    }

    @Override
    protected void handleSuccess(List<DiaryComment> result) {
    }

    @Override
    protected void handleError(List<DiaryComment> result) {
    }
}
