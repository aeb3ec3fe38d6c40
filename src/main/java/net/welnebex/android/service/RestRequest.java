package net.welnebex.android.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.welnebex.android.Utils;
import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.ui.out_smart_flu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A blocking call to the server: the JSON payload goes to base URL + object path (the method
 * name). A refusal comes back as an HTTP 4xx status whose body may carry {"error": text}.
 */
public class RestRequest {
	private static final String TAG = "RestRequest";
	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int SOCKET_TIMEOUT = 60000;

	private RestAction action = RestAction.POST;
	private String payload;
	private File payLoadFile;
	private String objectPath = "";
	private String baseUrl;
	private boolean responseIsArray;

	public RestRequest() {
	}

	public void setAction(RestAction action) {
		this.action = action;
	}

	/** JSON text to send; null sends the file set with setPayLoadFilePath. */
	public void setPayload(String payload) {
		this.payload = payload;
	}

	public void setPayLoadFilePath(File file) {
		this.payLoadFile = file;
	}

	public void setObjectPath(String objectPath) {
		this.objectPath = objectPath;
	}

	/** Replaces the server's base URL (R.string.base_url); ends with "/". */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** The reply is a top-level JSON array, read through RestResult.getArrayResponse. */
	public void setResponseIsArray(boolean responseIsArray) {
		this.responseIsArray = responseIsArray;
	}

	/**
	 * Sends the request and waits for the reply. Never throws and never returns null. The
	 * argument is unused; callers pass null. A GET sends no body.
	 */
	public RestResult getData(Object unused) {
		RestResult result = new RestResult();
		HttpURLConnection conn = null;
		try {
			String base = baseUrl != null ? baseUrl
					: WelneBexApplication.getContext().getString(R.string.base_url);
			URL url = new URL(base + objectPath);
			Utils.printLog(TAG, action + " " + url, 'd');
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(SOCKET_TIMEOUT);
			conn.setRequestMethod(action.name());
			conn.setRequestProperty("Accept", "application/json");
			if (action == RestAction.POST) {
				byte[] body = getBody().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			result.setStatus(new RestResult.Status(code));
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			String text = in == null ? "" : readText(in).trim();
			if (code >= 300) {
				JSONObject body = parseObject(text);
				result.setResponse(body);
				String error = body.optString("error", "");
				if ("".equals(error)) {
					error = text(code >= 500 ? R.string.rest_error_server : R.string.rest_error_refused);
				}
				result.setError(error, code >= 500);
			} else if (text.length() > 0) {
				try {
					if (responseIsArray) {
						result.setArrayResponse(new JSONArray(text));
					} else {
						result.setResponse(new JSONObject(text));
					}
				} catch (JSONException e) {
					result.setError(text(R.string.rest_error_reply), false);
				}
			}
		} catch (Exception e) {
			// No network, timeout, refused connection, also a call from the main thread
			Utils.printLog(TAG, "Request failed: " + e, 'e');
			result.setError(text(R.string.rest_error_network), true);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (result.hasError()) {
			Utils.printLog(TAG, objectPath + ": " + result.getErrorText(), 'w');
		}
		return result;
	}

	private String getBody() throws IOException {
		if (payload != null) {
			return payload;
		}
		if (payLoadFile != null) {
			return readText(new FileInputStream(payLoadFile));
		}
		return "";
	}

	private static JSONObject parseObject(String text) {
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static String readText(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			return buf.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static String text(int resId) {
		try {
			return WelneBexApplication.getContext().getString(resId);
		} catch (Exception e) {
			return "Server request failed";
		}
	}
}
