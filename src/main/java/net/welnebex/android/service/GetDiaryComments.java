/*
 * Loads diary comments for a member and topic. It calls the same getComments service method with
 * the same panelMemberID and topicID payload as GetCommentsTask, but parses the reply into
 * DiaryComment objects. The result comes back only through doInBackground; handleSuccess and
 * handleError are empty.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.model.DiaryComment;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDiaryComments extends WelneBexAsyncTask<Object, Integer, List<DiaryComment>> {
	
	private static final String COMMENTS_KEY = "comments";
	
	private static final String GET_COMMMENTS_METHOD_NAME = "surveyanalytics.welnebex.getComments";
	private static final String TAG = "Get comments";
	
	public GetDiaryComments(Context applicationContext, IWelneBexAsyncTaskListener<List<DiaryComment>> asyncTaskListener){
		super(applicationContext, asyncTaskListener);
	}
	@Override
	protected List<DiaryComment> doInBackground(Object... params) {
		List<DiaryComment> result = null;

		// Extract the parameters
		User user = (User) params[0];
		// params[0] must be the User and params[1] an Integer topic ID, or the casts throw.
		int topicId = (Integer) params[1];
		
		// Build JSON representation
		JSONObject obj = new JSONObject();
		try {
			obj.put("panelMemberID", user.getPanelMemberID());
			obj.put("topicID", topicId);
		
		} catch (JSONException e) {
			e.printStackTrace();
			return result;
		}

		String jsonPayload = obj.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonPayload);
		request.setObjectPath(GET_COMMMENTS_METHOD_NAME);

		RestResult res = request.getData(null);
		
		
		// An empty list stands in for an error response or a reply without a comments array; null
		// comes back only if the payload could not be built.
		result = new ArrayList<DiaryComment>();
		if (checkNoErrors(res)) {
			JSONObject jSon = res.getResponse();
			
			if(jSon != null && jSon.has(COMMENTS_KEY)){
				try {
					JSONArray commentsArr = jSon.getJSONArray(COMMENTS_KEY);
					// If a JSONException is thrown here, the empty list is kept.
					result = DiaryComment.fromJsonArray(commentsArr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		
		return result;
	}

	@Override
	protected int getProgressMessageId() {
		
		return R.string.progress_loading_comments;
	}

	@Override
	protected void handleSuccess(List<DiaryComment> result) {
		
	}

	@Override
	protected void handleError(List<DiaryComment> result) {
		
	}

	
}
