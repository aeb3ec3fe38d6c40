/*
 * Posts one new diary entry for a user to the postDiaryFeed endpoint and parses the server's reply
 * into a list of diary items. doInBackground builds the JSON body from the user, the text and the
 * device id, and sends it through a RestRequest. Only when checkNoErrors(response) is true does it
 * read the reply's "diaryFeeds" array through DiaryItem.fromJsonArray. A null result means the
 * body could not be built, the response was rejected, or the reply could not be parsed.
 */
package net.welnebex.android.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.locationservice.LocationService;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This asynch task will submit a new diary item.
 */
public class SubmitNewDiary extends WelneBexAsyncTask<Object, Integer, List<DiaryItem>> {
	
	private static final String TAG = "SubmitNewDiary";
	private final static String POST_DIARY_METHOD_NAME = "surveyanalytics.welnebex.postDiaryFeed";

	private static final String TITLE = "title";
	private static final String FEED_CONTENT = "feedContent";
	private static final String LAT = "latitude";
	private static final String LONG = "longitude";
	private static final String ACCURACY = "accuracy";
	private static final String LOCATION = "location";
	private static final String COUNTRY_CODE = "countryCode";
	private static final String DEVICE_ID = "deviceID";

	private LocationService locationService;
	
	public SubmitNewDiary(Context context, LocationService locationService, IWelneBexAsyncTaskListener<List<DiaryItem>> listener) {
		super(context, listener);
		this.locationService = locationService;
	}

	@Override
	protected List<DiaryItem> doInBackground(Object... args) {
		// Arguments are positional: a User at index 0 and the diary text String at index 1. Other
		// types throw ClassCastException, and a missing element throws
		// ArrayIndexOutOfBoundsException.
		User user = (User) args[0];
		// The title is fixed here, so callers cannot supply one.
		String title = "N/A";
		String feedContent = (String) args[1];

		Location loc = new Location("FakeWelneBexProvider");
		JSONObject postDiary = new JSONObject();
		try {
			postDiary.put("panelMemberID", user.getPanelMemberID());
			postDiary.put(FEED_CONTENT, feedContent);
			postDiary.put(TITLE, title);
			// Each post also carries a device identifier under "deviceID", separate from the panel
			// member id.
			postDiary.put(DEVICE_ID, WelneBexApplication.UM.getUuid());
			
			// Coordinates and place fields are added only when the Location's provider is not
			// "FakeWelneBexProvider". If geocoding throws IOException, latitude, longitude and
			// accuracy are still sent, but country code and locality are left out.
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
			// A JSON failure while building the body returns before any request is made.
			return null;
		}
		
		String jsonString = postDiary.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(POST_DIARY_METHOD_NAME);

		// getData hands back the RestResult directly, so the request runs synchronously on this
		// background thread.
		RestResult response = request.getData(null);

		List<DiaryItem> result = null;
		// When checkNoErrors rejects the response, no parsing happens and result stays null.
		if (checkNoErrors(response)) {
			JSONObject resObj = response.getResponse();
			try {
				// A reply without a "diaryFeeds" array throws JSONException. The exception is
				// printed and result stays null.
				JSONArray arrResult = resObj.getJSONArray("diaryFeeds");
				result = DiaryItem.fromJsonArray(arrResult);
			} catch (JSONException exc) {
				exc.printStackTrace();
			}
		}
		return result;
	}

	@Override
	protected int getProgressMessageId() {
		// Resource id of the text shown while the post is running.
		return R.string.adding_new_diary_item;
	}

	@Override
	protected void handleSuccess(List<DiaryItem> result) {
	}

	@Override
	protected void handleError(List<DiaryItem> result) {
	}
}
