/*
 * Drains the queue of request bodies stored in SUBMIT_JSON_DIR. Each file is posted to an endpoint
 * taken from its file name, and each file whose response passes checkNoErrors is deleted. The
 * static started flag is set when a task is constructed and cleared at the end of doInBackground,
 * and isStarted reads it. Two static helpers count and list the queued survey submissions by
 * matching file names against the survey submit method name followed by an underscore and an id.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.welnebex.android.SDCardUtils;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Survey;
import net.welnebex.android.ui.out_smart_flu.R;

public class SubmitResponseInQue extends WelneBexAsyncTask<Void, Integer, Void> {

	private Context context;
	/**
	 * Shared by all instances. It is true from construction until a run reaches its end.
	 */
	private static boolean started = false;

	public SubmitResponseInQue(Context context, IWelneBexAsyncTaskListener<Void> listener) {
		super(context, listener);
		this.context = context;
		started = true;
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		try {
			// Waits two seconds before checking the network. An interrupt only cuts the wait
			// short.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// check if there are any pending messages
		if (Utils.isNetworkAvailable()) {
			// With no network, nothing is sent and every queued file stays in place.
			File dir = SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", "");

			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					RestRequest request = new RestRequest();
					request.setAction(RestAction.POST);
					request.setPayload(null);
					// The payload is read from the queued file rather than from an in-memory
					// string.
					request.setPayLoadFilePath(file);
					String fileName = file.getName();
					// the endpoint is the file name up to the first underscore
					Pattern ptrn = Pattern.compile("_.*$");
					// For example, "surveyanalytics.welnebex.submit_123" posts to
					// "surveyanalytics.welnebex.submit".
					String endpoint = ptrn.matcher(fileName).replaceAll("");
					request.setObjectPath(endpoint);

					RestResult response = request.getData(null);
					// Files whose response is rejected stay in the directory for a later run.
					if (checkNoErrors(response)) {
						try {
							// delete the submitted response
							file.delete();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		started = false;
		return null;
	}

	public static int getOfflineSurveysCount(Context context) {
		int submitCount = 0;
		try {
			File dir = SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", "");
			// If the directory cannot be listed, listFiles returns null and the loop throws
			// NullPointerException. The catch then leaves the count at 0.
			for (File file : dir.listFiles()) {
				String fileName = file.getName();
				// Only survey submissions are counted. For example,
				// "surveyanalytics.welnebex.submit_42" counts and
				// "surveyanalytics.welnebex.postProfile" does not.
				Pattern ptrn = Pattern.compile("surveyanalytics.welnebex.submit_.*$");
				Matcher matcher = ptrn.matcher(fileName);
				if (matcher.find()) {
					submitCount++;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return submitCount;
	}
	
	public static List<Survey> getOfflineSurveys(Context context) {
		File dir = SDCardUtils.getFile(context, "SUBMIT_JSON_DIR", "");
		List<Long> surveyIds = new ArrayList<>();
		List<Survey> retSurveys = new ArrayList<>();
		File[] files = dir.listFiles();
		// null when the directory cannot be listed: then nothing is queued
		if (files == null)
			return retSurveys;
		for (File file : files) {
			String fileName = file.getName();
			// The text after the underscore must parse as a long:
			// "surveyanalytics.welnebex.submit_42" yields 42. A suffix that is not numeric is
			// skipped.
			Pattern ptrn = Pattern.compile("surveyanalytics.welnebex.submit_(.*)$");
			Matcher matcher = ptrn.matcher(fileName);
			if (matcher.find()) {
				String strSurveyId = matcher.group(1);
				try {
					long surveyId = Long.parseLong(strSurveyId);
					surveyIds.add(surveyId);
				}catch (NumberFormatException e) {
				}
			}
		}
		// Only surveys found in the second list from GetSurveysTask.getSurveyFromFile are
		// returned, in that list's order. A queued id with no matching survey is dropped.
		List<Survey>[] surveys = GetSurveysTask.getSurveyFromFile(context);
		if(surveys[1] != null){
			for(Survey survey : surveys[1]){
				if(surveyIds.contains(survey.getSurveyID())){
					retSurveys.add(survey);
				}
			}
			return retSurveys;
		}
		return retSurveys;
	}
	
	@Override
	protected void handleSuccess(Void result) {
	}

	@Override
	protected void handleError(Void result) {

	}

	@Override
	protected int getProgressMessageId() {
		return R.string.submitting_offline_surveys;
	}
	
	/**
	 * Reads the shared flag. It is true from the moment any task is constructed until its run
	 * finishes.
	 */
	public static boolean isStarted() {
		return started;
	}
}
