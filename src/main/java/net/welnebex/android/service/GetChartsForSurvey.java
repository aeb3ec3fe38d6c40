package net.welnebex.android.service;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.welnebex.android.model.SP_Chart;
import net.welnebex.android.model.Survey;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the charts for the survey passed to the constructor. It reports through its own weakly
 * held listener, not the base-class listener, which gets null.
 */
public class GetChartsForSurvey extends WelneBexAsyncTask<User, Integer, SP_Chart> {

	private WeakReference<GetChartTaskCompletedListener> getChartTaskCallback;
	private Survey survey;

	private static final String GET_CHARTS_METHOD_NAME = "surveyanalytics.welnebex.chartsForSurvey";

	public GetChartsForSurvey(Context context, Survey surv, GetChartTaskCompletedListener callback) {
		// super is called with null for asyncTaskListener because we will use
		// our callback instead
		super(context, null);

		// hang on to a weak reference of the callback so that it is not kept
		// alive by this task
		getChartTaskCallback = new WeakReference<GetChartTaskCompletedListener>(callback);

		this.survey = surv;
	}

	/**
	 * Returns null if the payload cannot be built, the request reports errors, the "charts" key is
	 * absent, or parsing throws. Only the request-error and missing-key paths set an error
	 * message.
	 */
	@Override
	protected SP_Chart doInBackground(User... params) {
		SP_Chart result = null;

		User user = params[0];
		JSONObject obj = new JSONObject();
		try {
			obj.put("panelMemberID", user.getPanelMemberID());
			obj.put("surveyID", survey.getSurveyID());
		} catch (JSONException e) {
			e.printStackTrace();
			return result;
		}

		String jsonPayload = obj.toString();

		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(jsonPayload);
		request.setObjectPath(GET_CHARTS_METHOD_NAME);

		RestResult res = request.getData(null);
		Log.d("Datta", "Get Responce...." + res.getResponse());
		if (checkNoErrors(res)) {
			JSONObject jSon = res.getResponse();
			Log.d("Datta", "Get Responce no error....");
			if (jSon != null && jSon.has("charts")) {
				try {
					JSONArray chartArray = jSon.getJSONArray("charts");
					result = new SP_Chart(chartArray);
					Log.d("Datta", "chart json: " + jSon.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				setErrorMessage("Server sent no response");
			}

		} else {
			setErrorMessage("Response having error");
		}

		return result;
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_loading_topics;
	}

	/**
	 * Notifies at most once: the reference is cleared after the first call, so a later call does
	 * nothing. The listener may also have been collected already, in which case nothing is
	 * notified.
	 */
	@Override
	protected void handleSuccess(SP_Chart result) {

		if (getChartTaskCallback != null) {
			GetChartTaskCompletedListener callback = getChartTaskCallback.get();
			if (callback != null) {
				callback.getChartAsyncTaskCompleted(this, result, hasError());
			}
		}

		// disassociate the callback to avoid leaking activities
		getChartTaskCallback = null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * net.welnebex.android.service.WelneBexAsyncTask#handleError(java.
	 * lang.Object)
	 */
	@Override
	protected void handleError(SP_Chart result) {
		// errors are just treated as handleSuccess with error.
		handleSuccess(result);
	}

	public interface GetChartTaskCompletedListener {

		/**
		 * This method is invoked when the GetChartsForSurvey task has finished.
		 * 
		 * @param task
		 *            the task that completed
		 * @param result
		 *            the retrieved chart, or null if there was an error
		 * @param errorOccurred
		 *            true if the task resulted in an error This method may be
		 *            invoked after the hosting activity's OnDestroy method has
		 *            been called, so this method must not take any action that
		 *            could result in a BadTokenException.
		 */
		public void getChartAsyncTaskCompleted(Object task, SP_Chart result, boolean errorOccurred);
	}

}
