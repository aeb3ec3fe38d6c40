package net.welnebex.android.model;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A game offered on the Games screen, opened in a web view; read like a panel's link.
 */
public class GameLink extends Link {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "GameLink";

	public static List<GameLink> fromJSONArray(JSONArray jarray) {
		List<GameLink> links = new ArrayList<GameLink>();
		for (int i = 0; i < jarray.length(); i++) {
			try {
				GameLink link = new GameLink();
				link.fromJSONObj(jarray.getJSONObject(i), null);
				links.add(link);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, links.size() + " game links loaded", 'i');
		return links;
	}
}
