/*
 * Retrieves the member's diary feed with a POST to the getDiaryFeed service method and turns the
 * diaryFeeds array of the reply into DiaryItem objects. doInBackground sends only the panel member
 * ID, then waits two seconds before reading the result. handleSuccess just logs, handleError is
 * empty, and getProgressMessageId supplies the loading_diary_items string resource.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.DiaryItem;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for retrieving Diary Items from the server <br/>.
 * 
 */
public class GetDiaryItems extends
		WelneBexAsyncTask<User, Integer, List<DiaryItem>> {

	private static final String GET_DIARY_METHOD_NAME = "surveyanalytics.welnebex.getDiaryFeed";

	private static final String TAG = "GetDiaryTask";

	String temp_notes[][] = {
			{
					"Perfection is achieved, not when there is nothing more to add, but when there is nothing left to take away.",
					"Antoine de Saint-Exup\u00e9ry" },
			{
					"Courage is not the absence of fear, but rather the judgement that something else is more important than fear.",
					"Ambrose Redmoon" },
			{
					"Watch your thoughts; they become words.\nWatch your words; they become actions.\nWatch your actions; they become habits.\nWatch your habits; they become character.\nWatch your character; it becomes your destiny.",
					"Lao-Tze" },
			{
					"What we think, or what we know, or what we believe is, in the end, of little consequence. The only consequence is what we do.",
					"John Ruskin" },
			{ "Always forgive your enemies; nothing annoys them so much.",
					"Oscar Wilde" },
			{
					"Laughing at our mistakes can lengthen our own life. Laughing at someone else\u2019s can shorten it.",
					"Cullen Hightower" },
			{
					"It is the mark of an educated mind to be able to entertain a thought without accepting it.",
					"Aristotle" },
			{
					"Asking a working writer what he thinks about critics is like asking a lamppost how it feels about dogs.",
					"Christopher Hampton" },
			{
					"Imagination was given to man to compensate him for what he is not, and a sense of humor was provided to console him for what he is.",
					"Oscar Wilde" },
			{
					"I\u2019ve gone into hundreds of [fortune-teller's parlors], and have been told thousands of things, but nobody ever told me I was a policewoman getting ready to arrest her.",
					"New York City detective" } };

	/**
	 * Creates this web service proxy and assigns dependencies <br/>.
	 * 
	 * @param applicationContext
	 *            the application context
	 * @param asyncTaskListener
	 *            the object to notify of success/failure
	 */
	public GetDiaryItems(Context applicationContext,
			IWelneBexAsyncTaskListener<List<DiaryItem>> asyncTaskListener) {
		super(applicationContext, asyncTaskListener);
	}

	@Override
	protected List<DiaryItem> doInBackground(User... params) {
		Utils.printLog(TAG, "GetDiaryTask.doInBackground", 'i');

		// Only the first User argument is used; any further arguments are ignored.
		User user = params[0];
		JSONObject obj = new JSONObject();
		try {
			// A failure while adding the ID is only logged, so the request still goes out, with
			// the ID missing from the payload.
			obj.put("panelMemberID", user.getPanelMemberID());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String jsonPayload = obj.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonPayload);
		request.setObjectPath(GET_DIARY_METHOD_NAME);

		// Runs synchronously inside doInBackground, so the result is available on the next line.
		RestResult res = request.getData(null);

		try {
			// Pauses the background thread for 2000 ms after the response arrives; an interrupt is
			// logged and processing continues.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Unlike the comment and discussion tasks, this one returns null rather than an empty list
		// when the request reports errors or the reply lacks a diaryFeeds array.
		List<DiaryItem> result = null;
		if (checkNoErrors(res)) {
			JSONObject jSon = res.getResponse();

			try {
				// A reply without diaryFeeds throws a JSONException, which is caught and logged,
				// leaving the result null.
				JSONArray arrayDiaryMembers = jSon.getJSONArray("diaryFeeds");
				result = DiaryItem.fromJsonArray(arrayDiaryMembers);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return result;
	}

	@Override
	protected void handleSuccess(List<DiaryItem> result) {
		Utils.printLog(TAG, "GetRewardsTask.handleSuccess", 'i');
	}

	@Override
	protected void handleError(List<DiaryItem> result) {
		// not used
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.loading_diary_items;
	}
}
