package net.welnebex.android.netcounter.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** A network interface (kernel name and display name) with its counters. */
public class Interface {

	private final String name;
	private final String prettyName;
	private List<Counter> counters = new ArrayList<Counter>();

	public Interface(String name, String prettyName) {
		this.name = name;
		this.prettyName = prettyName;
	}

	public String getName() {
		return name;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public List<Counter> getCounters() {
		return counters;
	}

	void setCounters(List<Counter> counters) {
		this.counters = counters;
	}

	/**
	 * Bytes counted from day "from" to day "to", both included: [0] = received, [1] = sent.
	 * Null when nothing was counted in that range.
	 */
	public long[] getInterfaceBytes(SQLiteDatabase db, Calendar from, Calendar to) {
		Cursor c = db.rawQuery("SELECT COUNT(*), SUM(" + DatabaseHelper.COL_RX + "), SUM(" + DatabaseHelper.COL_TX + ") FROM "
				+ DatabaseHelper.TABLE_DAILY + " WHERE " + DatabaseHelper.COL_INTERFACE + " = ? AND " + DatabaseHelper.COL_DAY
				+ " BETWEEN ? AND ?", new String[] { name, DatabaseHelper.getDate(from), DatabaseHelper.getDate(to) });
		try {
			if (c.moveToFirst() && c.getInt(0) > 0) {
				return new long[] { c.getLong(1), c.getLong(2) };
			}
			return null;
		} finally {
			c.close();
		}
	}
}
