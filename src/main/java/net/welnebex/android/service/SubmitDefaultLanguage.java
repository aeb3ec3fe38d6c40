package net.welnebex.android.service;

import android.content.Context;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.model.User;
import net.welnebex.android.model.UserLanguage;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONObject;

public class SubmitDefaultLanguage extends WelneBexAsyncTask<UserLanguage, Integer, UserLanguage>
{
        private static final String TAG = "updateMemberDetails";
        private static final String METHOD_NAME = "surveyanalytics.welnebex.updateMemberDetails";

        public SubmitDefaultLanguage(final Context context, IWelneBexAsyncTaskListener<UserLanguage> handler) {
                super(context, handler);
        }

        @Override
        protected UserLanguage doInBackground(UserLanguage[] params) {
                UserLanguage defaultLang = params[0];
                
                User user = WelneBexApplication.UM.getCurrentUser();

                JSONObject json = new JSONObject();
                try {
                        json.put("panelMemberID", user.getPanelMemberID());
                        json.put("defaultLanguage", defaultLang.getLanguageId());
                }
                catch (Exception  e) {
                }

                String jsonString = json.toString();

                RestRequest request = new RestRequest();
                request.setAction(RestAction.POST);
                request.setPayload(jsonString);
                request.setObjectPath(METHOD_NAME);

                RestResult result = request.getData(null);
                checkNoErrors(result);

                return defaultLang;
        }

        
        @Override
        protected void handleSuccess(UserLanguage result) {
        }

        @Override
        protected void handleError(UserLanguage result) {
        }

        @Override
        protected int getProgressMessageId() {
                return R.string.updating_def_lang;
        }
}
