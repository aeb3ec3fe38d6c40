package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class StartUDLocationSurveyTask extends WelneBexAsyncTask<Integer, Integer, Void>
{
        private static final String METHOD_NAME = "surveyanalytics.welnebex.startUserDefinedLocationSurvey";

        public StartUDLocationSurveyTask(final Context context, IWelneBexAsyncTaskListener<Void> handler) {
                super(context, handler);
        }

        @Override
        protected Void doInBackground(Integer[] params) {
                int placeID = params[0];
                int locationSurveyId = params[1];
                
                User user = WelneBexApplication.UM.getCurrentUser();

                JSONObject json = new JSONObject();
                try {
                        json.put("panelMemberID", user.getPanelMemberID());
                        json.put("placeID", placeID);
                        json.put("locationSurveyID", locationSurveyId);
                }
                catch (JSONException e) {
                }

                String jsonString = json.toString();

                RestRequest request = new RestRequest();
                request.setAction(RestAction.POST);
                request.setPayload(jsonString);
                request.setObjectPath(METHOD_NAME);

                RestResult result = request.getData(null);
                checkNoErrors(result);

                return null;
        }

        
        @Override
        protected void handleSuccess(Void result) {
        }

        @Override
        protected void handleError(Void result) {
        }

        @Override
        protected int getProgressMessageId() {
                return 0;
        }
}
