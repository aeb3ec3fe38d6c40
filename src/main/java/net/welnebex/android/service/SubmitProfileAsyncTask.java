/*
 * Sends a user's profile answers to the postProfile endpoint. When offline support is on and the
 * answers cannot be posted, it queues the body in SUBMIT_JSON_DIR instead. doInBackground first
 * builds one or more "responses" entries per profile: text for text profiles, answer ids for
 * choice profiles. It then either posts the body or falls back to storage on the SD card. When
 * exactly one profile is queued, its entry is merged into any body already queued under
 * METHOD_NAME. After queuing, the cached GetProfilesTask response is patched with the new values.
 * The task returns null on every path, and problems are recorded through setErrorMessage or
 * checkNoErrors.
 */
package net.welnebex.android.service;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import net.welnebex.ResourceFinder;
import net.welnebex.android.SDCardUtils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.User;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitProfileAsyncTask extends WelneBexAsyncTask<List<Profile>, Integer, Void> {

	private final static String TAG = "SubmitProfileAsyncTask";
	private final static String METHOD_NAME = "surveyanalytics.welnebex.postProfile";
	public SubmitProfileAsyncTask(Context context, IWelneBexAsyncTaskListener<Void> listener) {
		super(context, listener);
	}

	@Override
	protected Void doInBackground(List<Profile>... params) {
		Utils.printLog(TAG, "doInBackground", 'i');
		Utils.printLog("Orlan",TAG,'d');
		List<Profile> profiles = params[0];
		// A current user is required. With none, getPanelMemberID throws NullPointerException,
		// which the JSONException catch does not handle.
		User user = WelneBexApplication.UM.getCurrentUser();
		JSONObject jsonObj = new JSONObject();
		// Maps each profile id to the raw value entered. After an offline save it is used to write
		// those values into the cached profile list.
		HashMap<Long, String> curValues = new HashMap<Long, String>();
		try {
			jsonObj.put("panelMemberID", user.getPanelMemberID());
			jsonObj.put("WelneBex-Client-Version", appVersion);

			JSONArray respArr = new JSONArray();
			for (int i = 0; i < profiles.size(); i++) {
				Profile profile = profiles.get(i);
				curValues.put(profile.getId(), profile.getValue());
				if (profile.isTextType()) {
					JSONObject resp = new JSONObject();
					// Special case for first and last names
					if (profile.getId() == -1 && !Utils.stringIsNullOrEmpty(profile.getValue())) {
						String fname = "";
						String lname = "";
						if (profile.getValue().contains(" ")) {
							fname = profile.getValue().substring(0, profile.getValue().indexOf(" "));
							lname = profile.getValue().substring(profile.getValue().indexOf(" ") + 1, profile.getValue().length());
						} else {
							fname = profile.getValue();
						}
						JSONObject fnameObj = new JSONObject();
						fnameObj.put("profileID", -1);
						fnameObj.put("text", fname);
						respArr.put(fnameObj);

						JSONObject lnameObj = new JSONObject();
						lnameObj.put("profileID", -2);
						lnameObj.put("text", lname);
						respArr.put(lnameObj);
					}
					else if (profile.getId() == -333) {
						resp.put("profileID", -1);
						resp.put("text", profile.getValue());
						respArr.put(resp);
					} else if (profile.getId() == -444) {
						resp.put("profileID", -2);
						resp.put("text", profile.getValue());
						respArr.put(resp);
					}
					else {
						// When the value is empty, the text falls back to the profile's date-time
						// string. If both are empty, the entry is sent with only its profileID.
						resp.put("profileID", profile.getId());
						if (!Utils.stringIsNullOrEmpty(profile.getValue())) {
							resp.put("text", profile.getValue());
						} else if (!Utils.stringIsNullOrEmpty(profile.getDateTime())) {
							resp.put("text", profile.getDateTime());
						}
						if (resp.has("profileID")) {
							respArr.put(resp);
						}
					}
					Utils.printLog("Orlan", "Value at the time of submit:"+respArr,'d');
				} else {
					// Choice profiles always send empty text. answerID is a single number for one
					// answer and an array for several: [7] gives 7, and [7, 9] gives [7, 9].
					// getResponse() must not be null here.
					List<Long> ansIDs = profile.getResponse().getAnswerIds();
					if (ansIDs != null && ansIDs.size() > 0) {
						JSONObject resp = new JSONObject();
						resp.put("profileID", profile.getId());
						resp.put("text", "");
						if (ansIDs.size() > 1) {
							JSONArray asnIDArr = new JSONArray();
							for (long ansID : ansIDs) {
								asnIDArr.put(ansID);
							}
							resp.put("answerID", asnIDArr);
						} else {
							resp.put("answerID", ansIDs.get(0));
						}
						if (resp.has("profileID")) {
							respArr.put(resp);
						}
					} else {
						// no answer selected: send an empty answer list
						JSONObject resp = new JSONObject();
						resp.put("profileID", profile.getId());
						resp.put("text", "");
						JSONArray asnIDArr = new JSONArray();
						resp.put("answerID", asnIDArr);
						if (resp.has("profileID")) {
							respArr.put(resp);
						}
					}
				}
			}
			jsonObj.put("responses", respArr);
		} catch (JSONException je) {
			je.printStackTrace();
			return null;
		}
		String jsonString = jsonObj.toString();

		boolean saveToFile = false;
		int offlineSupportRid = ResourceFinder.getResourceId(context, R.string.class, "offline_support");
		// The offline_support string resource is looked up by name, and only the exact text "true"
		// turns it on.
		boolean offlineSupport = "true".equals(context.getString(offlineSupportRid));

		// check if the network is available, if it is available directly submit post method
		if (Utils.isNetworkAvailable()) {
			RestRequest request = new RestRequest();
			request.setAction(RestAction.POST);
			request.setPayload(jsonString);
			request.setObjectPath(METHOD_NAME);
			RestResult response = request.getData(null);
			// With offline support on, a server or network error queues the body instead of
			// reporting it. Without offline support, or when there is no such error, checkNoErrors
			// handles the response.
			if (offlineSupport && response.hasServerOrNetError()) {
				saveToFile = true;
			} else {
				checkNoErrors(response);
			}
		} else {
			// With no network, the body is queued if offline support is on. Otherwise the
			// no-network message is recorded and nothing is sent.
			saveToFile = offlineSupport;
			if (!offlineSupport) {
				setErrorMessage(context.getString(R.string.network_not_available));
			}
		}

		if (saveToFile) {
			// Merging happens only for single-profile submissions. A multi-profile body is saved
			// as built.
			if (profiles.size() == 1) {
				try {
					// If reading or parsing the queued file fails, the exception is printed and
					// jsonString keeps the freshly built body, which is then saved.
					String oldRespStr = SDCardUtils.readAsText(context, "SUBMIT_JSON_DIR", METHOD_NAME);
					JSONObject oldRespJson = new JSONObject(oldRespStr);
					// if there is already an entry for this profile then merge this with old file
					JSONArray oldResArr = oldRespJson.getJSONArray("responses");
					JSONArray newResArr = new JSONArray();
					JSONObject curProfJson = jsonObj.getJSONArray("responses").getJSONObject(0);
					boolean added = false;
					// Example: queued entries for ids 5 and 8 plus a new entry for 8 give [5, new
					// 8]. A new entry for 9 gives [5, 8, 9].
					for (int i = 0; i < oldResArr.length(); i++) {
						JSONObject curProf = oldResArr.getJSONObject(i);
						long id = curProf.getLong("profileID");
						if (id == profiles.get(0).getId()) {
							newResArr.put(curProfJson);
							added = true;
						} else {
							newResArr.put(curProf);
						}
					}

					if (!added) {
						newResArr.put(curProfJson);
					}

					oldRespJson.put("responses", newResArr);
					jsonString = oldRespJson.toString();

				} catch (IOException exc) {
					exc.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			// If the save fails, an error is recorded and the cached profile list is left
			// unchanged.
			if (!SDCardUtils.saveToSdcard(context, jsonString, "SUBMIT_JSON_DIR", METHOD_NAME)) {
				setErrorMessage("Couldn't save the response to sdcard");
			} else {
				try {
					// Rewrites the cached GetProfilesTask response with the values just entered,
					// so that later reads of that cache match what was queued.
					String getProfileResp = SDCardUtils.readAsText(context, "GET_JSON_DIR", GetProfilesTask.GET_PROFILES_METHOD_NAME);
					JSONObject respJson = new JSONObject(getProfileResp);
					JSONArray profArr = respJson.getJSONArray("profile");
					for (int i = 0; i < profArr.length(); i++) {
						JSONObject curProfObj = profArr.getJSONObject(i);

						Profile curProf = new Profile();
						// Each cached entry is parsed into a Profile only to get its id. "value"
						// is then set on the cached JSON object itself, and that object is what
						// gets saved.
						curProf.fromJSONObj(curProfObj, "");
						String val = curValues.get(curProf.getId());
						if (val != null) {
							curProfObj.put("value", val);
						}
					}
					SDCardUtils.saveToSdcard(context, respJson.toString(), "GET_JSON_DIR", GetProfilesTask.GET_PROFILES_METHOD_NAME);
				} catch (IOException e) {
					e.printStackTrace();
					// A cached response that is missing or cannot be parsed only records an error.
					// The queued submission stays saved.
					setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
				} catch (JSONException e) {
					e.printStackTrace();
					setErrorMessage(context.getString(R.string.unable_to_store_response_locally));
				}
			}
		}
		return null;
	}

	@Override
	protected void handleSuccess(Void result) {
        Utils.printLog(TAG, "SubmitProfileAsyncTask.handleSuccess", 'i');
	}

	@Override
	protected void handleError(Void result) {
	}

	@Override
	protected int getProgressMessageId() {
		return R.string.progress_saving_profile;
	}
}
