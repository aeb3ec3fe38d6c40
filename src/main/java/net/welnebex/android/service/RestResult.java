package net.welnebex.android.service;

import net.welnebex.android.model.User;

import org.json.JSONArray;
import org.json.JSONObject;

/** Outcome of a RestRequest: the parsed reply, or the reason the call failed. */
public class RestResult {

	/** HTTP status of the reply. */
	public static class Status {
		private final int responseCode;

		public Status(int responseCode) {
			this.responseCode = responseCode;
		}

		public int getResponseCode() {
			return responseCode;
		}
	}

	private Status status;
	private JSONObject response = new JSONObject();
	private JSONArray arrayResponse;
	private String errorText;
	private boolean serverOrNetError;

	void setStatus(Status status) {
		this.status = status;
	}

	void setResponse(JSONObject response) {
		this.response = response;
	}

	void setArrayResponse(JSONArray arrayResponse) {
		this.arrayResponse = arrayResponse;
	}

	/** Marks the call failed; serverOrNet for no network, timeouts and 5xx replies only. */
	void setError(String errorText, boolean serverOrNet) {
		this.errorText = errorText;
		this.serverOrNetError = serverOrNet;
	}

	/** Any failure: no reply, an HTTP error status, an unreadable body. */
	public boolean hasError() {
		return errorText != null;
	}

	/** The server was not reached or failed (no network, timeout, HTTP 5xx); not set when it refused the request. */
	public boolean hasServerOrNetError() {
		return serverOrNetError;
	}

	/** Text for the user; non-null exactly when hasError(). */
	public String getErrorText() {
		return errorText;
	}

	/** The reply's top-level object; empty, never null, when there is none. */
	public JSONObject getResponse() {
		return response;
	}

	/** The reply's top-level array when the request expected one, else null. */
	public JSONArray getArrayResponse() {
		return arrayResponse;
	}

	/** Null when no HTTP reply came back. */
	public Status getStatus() {
		return status;
	}

	/**
	 * Changes to the user's record sent with the reply, or null. User.parseUserUpdates sets the
	 * language even when the reply has none, so only replies carrying the member's record (which
	 * always includes defaultLanguage) give updates.
	 */
	public UserRecordUpdates getUserRecordUpdates() {
		if (!response.has("defaultLanguage")) {
			return null;
		}
		UserRecordUpdates updates = new UserRecordUpdates();
		User.parseUserUpdates(response, updates);
		return updates;
	}
}
