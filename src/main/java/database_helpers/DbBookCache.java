package database_helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local cache of downloaded books: one row per book URL.
 */
public class DbBookCache extends SQLiteOpenHelper {

	public static final String TABLE_BOOKS = "books";
	public static final String COL_URL = "url";
	public static final String COL_TITLE = "title";
	public static final String COL_HTML = "html";
	public static final String COL_SCROLL_Y = "scrollY";
	public static final String COL_SAVED_ON = "savedOn";

	private static final String DB_NAME = "book_cache.db";
	private static final int DB_VERSION = 1;

	public DbBookCache(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_BOOKS + " (" + COL_URL + " TEXT PRIMARY KEY, " + COL_TITLE
				+ " TEXT, " + COL_HTML + " TEXT, " + COL_SCROLL_Y + " INTEGER NOT NULL DEFAULT 0, "
				+ COL_SAVED_ON + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
		onCreate(db);
	}
}
