package net.welnebex.android;

import android.content.Context;
import android.content.SharedPreferences;

import net.welnebex.android.model.User;
import net.welnebex.android.service.RestAction;
import net.welnebex.android.service.RestRequest;
import net.welnebex.android.service.RestResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the push registration id to the server. The id and whether the server has it are kept in
 * the "C2DM Storage" preferences. Network work runs on its own thread.
 */
public class DeviceRegistrar {

	private static final String TAG = "DeviceRegistrar";
	private static final String PREF_NAME = "C2DM Storage";
	private static final String KEY_REGISTRATION_ID = "deviceRegistrationID";
	private static final String KEY_SENT = "pushTokenSentToServer";
	private static final String REGISTER_METHOD_NAME = "surveyanalytics.welnebex.registerDevice";
	private static final String UNREGISTER_METHOD_NAME = "surveyanalytics.welnebex.unregisterDevice";

	/** True when the server has acknowledged the stored registration id. */
	public static boolean isPushTokenSentToServer(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SENT, false);
	}

	/** Stores regId and sends it for the current user; nothing is sent without a user. */
	public static void registerWithServer(Context context, final String regId) {
		final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString(KEY_REGISTRATION_ID, regId).putBoolean(KEY_SENT, false).commit();
		User user = WelneBexApplication.UM.getCurrentUser();
		if (user == null || regId == null) {
			return;
		}
		final long panelMemberId = user.getPanelMemberID();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (send(REGISTER_METHOD_NAME, panelMemberId, regId)
						&& regId.equals(prefs.getString(KEY_REGISTRATION_ID, null))) {
					prefs.edit().putBoolean(KEY_SENT, true).commit();
				}
			}
		}, TAG).start();
	}

	/** Forgets the stored id and tells the server, for the user still logged in at call time. */
	public static void unregisterWithServer(Context context, final String regId) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().remove(KEY_REGISTRATION_ID).remove(KEY_SENT).commit();
		User user = WelneBexApplication.UM.getCurrentUser();
		if (user == null || regId == null) {
			return;
		}
		final long panelMemberId = user.getPanelMemberID();
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(UNREGISTER_METHOD_NAME, panelMemberId, regId);
			}
		}, TAG).start();
	}

	private static boolean send(String method, long panelMemberId, String regId) {
		JSONObject json = new JSONObject();
		try {
			json.put("panelMemberID", panelMemberId);
			json.put("deviceRegistrationID", regId);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Error encoding JSON: " + e.toString(), 'e');
		}
		RestRequest request = new RestRequest();
		request.setAction(RestAction.POST);
		request.setPayload(json.toString());
		request.setObjectPath(method);
		RestResult result = request.getData(null);
		Utils.printLog(TAG, method + (result.hasError() ? " failed: " + result.getErrorText() : " done"), 'd');
		return !result.hasError();
	}
}
