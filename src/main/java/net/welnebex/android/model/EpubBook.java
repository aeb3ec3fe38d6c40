/*
 * Caches a book's rendered HTML and reading position in the DbBookCache table, keyed by URL.
 * fromJSONObj fills only url and title from the server; html is set separately, then save writes
 * the full row, and getBook later restores it. updateScrolly and updateSavedOn rewrite single
 * columns of an existing row.
 */
package net.welnebex.android.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import database_helpers.DbBookCache;

import net.welnebex.android.Utils;
import net.welnebex.android.controller.JSONenabled;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's book: where to get the EPUB, the HTML shown from it and the reading position,
 * cached in DbBookCache by URL.
 */
public class EpubBook implements JSONenabled {

	private static final String TAG = "EpubBook";

	private String url;
	private String title;
	private String html;
	private int scrollY;

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void setScrollY(int scrollY) {
		this.scrollY = scrollY;
	}

	/** The cached book with this URL, or null. */
	public static EpubBook getBook(SQLiteDatabase db, String url) {
		// The column order here fixes the cursor indexes 0, 1 and 2 read below.
		Cursor c = db.query(DbBookCache.TABLE_BOOKS, new String[] { DbBookCache.COL_TITLE,
				DbBookCache.COL_HTML, DbBookCache.COL_SCROLL_Y }, DbBookCache.COL_URL + " = ?",
				new String[] { url }, null, null, null);
		try {
			// No row exists for the URL; the finally still closes the cursor. If several rows
			// match, the first one is used.
			if (!c.moveToFirst())
				return null;
			EpubBook book = new EpubBook();
			book.url = url;
			book.title = c.getString(0);
			book.html = c.getString(1);
			book.scrollY = c.getInt(2);
			return book;
		} finally {
			c.close();
		}
	}

	/** Inserts the book, or replaces the row with the same URL. */
	public void save(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(DbBookCache.COL_URL, url);
		values.put(DbBookCache.COL_TITLE, title);
		values.put(DbBookCache.COL_HTML, html);
		values.put(DbBookCache.COL_SCROLL_Y, scrollY);
		// Stamped with the current time in milliseconds on every save.
		values.put(DbBookCache.COL_SAVED_ON, System.currentTimeMillis());
		db.insertWithOnConflict(DbBookCache.TABLE_BOOKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateSavedOn(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(DbBookCache.COL_SAVED_ON, System.currentTimeMillis());
		update(db, values);
	}

	public void updateScrolly(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(DbBookCache.COL_SCROLL_Y, scrollY);
		// Writes the in-memory scrollY, so call setScrollY first.
		update(db, values);
	}

	private void update(SQLiteDatabase db, ContentValues values) {
		// Touches only rows with this URL; with no saved row nothing is written, so save must come
		// first.
		db.update(DbBookCache.TABLE_BOOKS, values, DbBookCache.COL_URL + " = ?", new String[] { url });
	}

	@Override
	public String toJSON() {
		return null;
	}

	@Override
	public void fromJSON(String jsonString, String type) {
		try {
			fromJSONObj(new JSONObject(jsonString), type);
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception parsing " + jsonString, 'e');
		}
	}

	@Override
	public void fromJSONObj(JSONObject jsonObj, String type) {
		try {
			// A missing url throws before title is read; html and scrollY are never set from JSON.
			url = jsonObj.getString("url");
			title = jsonObj.optString("title");
		} catch (JSONException e) {
			Utils.printLog(TAG, "Exception loading book: " + e, 'e');
		}
	}
}
