package net.welnebex.android.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice of a select-type profile field.
 */
public class ProfileAnswer implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String text;

	public long getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	/** Throws when "id" is missing. */
	public void fromJsonObj(JSONObject jsonObj) throws JSONException {
		id = jsonObj.getLong("id");
		text = jsonObj.optString("text");
	}

	/** The text, as shown in choice lists. */
	@Override
	public String toString() {
		return text;
	}
}
