/*
 * Posts the panel member ID and the discussion ID given at construction to the topics endpoint and
 * converts the "topics" array of a successful response into ForumTopic objects. The discussion ID
 * is fixed per task instance, so another discussion needs a new task. Unlike the other tasks here,
 * the request body carries no client version.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.ForumTopic;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the topics of one forum discussion for the member.
 */
public class GetTopicsTask extends
		WelneBexAsyncTask<User, Integer, List<ForumTopic>> {

	private static final String TAG = "GetTopicsTask";

	private static final String GET_TOPICS_METHOD_NAME = "surveyanalytics.welnebex.getTopics";
	
	private static final String TOPICS_KEY = "topics";

	private int discussionId;

	public GetTopicsTask(Context context,
			IWelneBexAsyncTaskListener<List<ForumTopic>> handler, int discussionId) {
		super(context, handler);
		this.discussionId = discussionId;
	}

	@Override
	protected List<ForumTopic> doInBackground(User... params) {
		List<ForumTopic> topics = null;
		User user = params[0];
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", user.getPanelMemberID());
			json.put("discussionID", discussionId);
		} catch (JSONException e) {
			e.printStackTrace();
			// A body that cannot be built returns null, since topics is still null at this point.
			return topics;
		}
		String jsonString = json.toString();
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonString);
		request.setObjectPath(GET_TOPICS_METHOD_NAME);
		RestResult result = request.getData(null);
		
		// From here on the result is a list: it stays empty when the call fails, the key is
		// missing or parsing throws.
		topics = new ArrayList<ForumTopic>();
	
		if (checkNoErrors(result)) {
			JSONObject jsonObj = result.getResponse();
			// A null response or one without "topics" skips parsing and keeps the empty list.
			if (jsonObj!=null && jsonObj.has(TOPICS_KEY)){
				JSONArray topicsArray;
				try {
					topicsArray = jsonObj.getJSONArray(TOPICS_KEY);
					topics = ForumTopic.fromJSONArray(topicsArray);
				} catch (JSONException  e) {
					// the caller handles an empty topic list
				}
			}
		}
	
		return topics;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_topics;
	}

	@Override
	protected void handleError(List<ForumTopic> result) {

	}

	@Override
	protected void handleSuccess(List<ForumTopic> result) {

	}

}
