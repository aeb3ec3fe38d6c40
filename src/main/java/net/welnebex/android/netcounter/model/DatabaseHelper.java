/*
 * Creates the net counter database with two tables. "daily" holds received and sent byte totals
 * per interface and day, and "last_reading" holds one row per interface with the last raw counter
 * values. getDate produces the text used in the day column.
 */
package net.welnebex.android.netcounter.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The net counter database: bytes per interface and day, and the last raw kernel reading. */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "netcounter.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_DAILY = "daily";
	public static final String TABLE_LAST = "last_reading";
	public static final String COL_INTERFACE = "interface";
	public static final String COL_DAY = "day";
	public static final String COL_RX = "rx";
	public static final String COL_TX = "tx";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key allows one row per interface per day. Rx and tx start at 0 when not
		// given.
		db.execSQL("CREATE TABLE " + TABLE_DAILY + " (" + COL_INTERFACE + " TEXT NOT NULL, " + COL_DAY + " TEXT NOT NULL, "
				+ COL_RX + " INTEGER NOT NULL DEFAULT 0, " + COL_TX + " INTEGER NOT NULL DEFAULT 0, "
				+ "PRIMARY KEY (" + COL_INTERFACE + ", " + COL_DAY + "))");
		// The interface name alone is the key, so each interface keeps only its latest reading.
		db.execSQL("CREATE TABLE " + TABLE_LAST + " (" + COL_INTERFACE + " TEXT PRIMARY KEY, "
				+ COL_RX + " INTEGER NOT NULL, " + COL_TX + " INTEGER NOT NULL)");
	}

	/**
	 * With a single schema version there is nothing to migrate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The day key of a date, e.g. "2024-03-31". */
	public static String getDate(Calendar cal) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The day follows the calendar's own time zone rather than the device default. Year, month
		// and day are zero-padded, so the keys sort as text in date order.
		fmt.setTimeZone(cal.getTimeZone());
		return fmt.format(cal.getTime());
	}
}
