package net.welnebex.android.netcounter.model;

import java.util.ArrayList;
import java.util.List;

import net.welnebex.android.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news item of the member's feed.
 */
public class RssItem {

	private static final String TAG = "RssItem";
	/** The list shown by RssModule, handed to RssDetail. */
	private static List<RssItem> rssFeedList = new ArrayList<RssItem>();

	private String title;
	private String description;
	private String author;
	private String url;

	public String getTitle() {
		return title;
	}

	/** HTML; never null. */
	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getUrl() {
		return url;
	}

	public static List<RssItem> getRssFeedList() {
		return rssFeedList;
	}

	public static void setRssFeedList(List<RssItem> list) {
		rssFeedList = list;
	}

	/** Never null; entries that are not objects are skipped. */
	public static List<RssItem> fromJSONArray(JSONArray jarray) {
		List<RssItem> items = new ArrayList<RssItem>();
		for (int i = 0; i < jarray.length(); i++) {
			try {
				JSONObject o = jarray.getJSONObject(i);
				RssItem item = new RssItem();
				item.title = o.optString("title");
				item.description = o.optString("description");
				item.author = o.optString("author");
				item.url = o.optString("url");
				items.add(item);
			} catch (JSONException e) {
				Utils.printLog(TAG, e.toString(), 'e');
			}
		}
		Utils.printLog(TAG, items.size() + " RSS items loaded", 'i');
		return items;
	}
}
