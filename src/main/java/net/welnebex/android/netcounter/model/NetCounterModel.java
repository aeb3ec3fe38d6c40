package net.welnebex.android.netcounter.model;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.welnebex.android.Utils;
import net.welnebex.android.netcounter.service.SubmitNetUsageAlram;
import net.welnebex.android.netcounter.service.SysClassNet;
import net.welnebex.android.ui.out_smart_flu.R;

/**
 * Counts the bytes of the Wi-Fi and cellular interfaces per day. Each update reads the kernel
 * counters and adds the growth since the previous reading to today's row.
 */
public class NetCounterModel implements IModel {

	private static final String TAG = "NetCounterModel";

	private final Context context;
	private List<Interface> interfaces = new ArrayList<Interface>();
	private boolean loaded = false;
	private final List<IModelListener> modelListeners = new CopyOnWriteArrayList<IModelListener>();
	private final List<IOperation> operationListeners = new CopyOnWriteArrayList<IOperation>();

	public NetCounterModel(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	/** Finds the interfaces and reads their counters from the database. Runs synchronously. */
	public synchronized void load() {
		List<Interface> list = new ArrayList<Interface>();
		Device device = Device.getDevice();
		if (device.getWiFi() != null) {
			list.add(new Interface(device.getWiFi(), context.getString(R.string.interfaceTypeWifi)));
		}
		if (device.getCell() != null) {
			list.add(new Interface(device.getCell(), context.getString(R.string.interfaceTypeCell)));
		}
		interfaces = list;
		SQLiteDatabase db = getDatabase();
		try {
			loadCounters(db);
		} finally {
			db.close();
		}
		loaded = true;
		for (IModelListener l : modelListeners) {
			l.modelLoaded(this);
		}
	}

	/** Reads the kernel counters once and stores what was used since the previous reading. */
	public synchronized void update() {
		if (!loaded) {
			load();
		}
		for (IOperation op : operationListeners) {
			op.operationStarted();
		}
		String today = DatabaseHelper.getDate(Calendar.getInstance());
		SQLiteDatabase db = getDatabase();
		try {
			for (Interface intr : interfaces) {
				long rx;
				long tx;
				try {
					rx = SysClassNet.getRxBytes(intr.getName());
					tx = SysClassNet.getTxBytes(intr.getName());
				} catch (IOException e) {
					Utils.printLog(TAG, "Cannot read counters of " + intr.getName() + ": " + e.getMessage(), 'w');
					continue;
				}
				long dRx = 0;
				long dTx = 0;
				Cursor c = db.rawQuery("SELECT rx, tx FROM " + DatabaseHelper.TABLE_LAST + " WHERE interface = ?", new String[] { intr.getName() });
				try {
					// The first reading is only a baseline. A smaller value means the counter
					// restarted (reboot), so all of it is new.
					if (c.moveToFirst()) {
						dRx = rx >= c.getLong(0) ? rx - c.getLong(0) : rx;
						dTx = tx >= c.getLong(1) ? tx - c.getLong(1) : tx;
					}
				} finally {
					c.close();
				}
				db.execSQL("INSERT OR REPLACE INTO " + DatabaseHelper.TABLE_LAST + " (interface, rx, tx) VALUES (?, ?, ?)",
						new Object[] { intr.getName(), rx, tx });
				db.execSQL("INSERT OR IGNORE INTO " + DatabaseHelper.TABLE_DAILY + " (interface, day) VALUES (?, ?)",
						new Object[] { intr.getName(), today });
				db.execSQL("UPDATE " + DatabaseHelper.TABLE_DAILY + " SET rx = rx + ?, tx = tx + ? WHERE interface = ? AND day = ?",
						new Object[] { dRx, dTx, intr.getName(), today });
			}
			loadCounters(db);
		} finally {
			db.close();
		}
		for (IModelListener l : modelListeners) {
			l.modelChanged(this);
		}
		for (IOperation op : operationListeners) {
			op.operationEnded();
		}
	}

	private void loadCounters(SQLiteDatabase db) {
		Calendar today = Calendar.getInstance();
		Calendar monthStart = Calendar.getInstance();
		monthStart.set(Calendar.DAY_OF_MONTH, 1);
		for (Interface intr : interfaces) {
			List<Counter> counters = new ArrayList<Counter>();
			long[] day = intr.getInterfaceBytes(db, today, today);
			long[] month = intr.getInterfaceBytes(db, monthStart, today);
			counters.add(day != null ? new Counter(Counter.TYPE_DAILY, day[0], day[1]) : new Counter(Counter.TYPE_DAILY, 0, 0));
			counters.add(month != null ? new Counter(Counter.TYPE_MONTHLY, month[0], month[1]) : new Counter(Counter.TYPE_MONTHLY, 0, 0));
			intr.setCounters(counters);
		}
	}

	public List<Interface> getInterfaces() {
		return interfaces;
	}

	/** A new handle on the counter database; the caller closes it. */
	public SQLiteDatabase getDatabase() {
		return new DatabaseHelper(context).getWritableDatabase();
	}

	public void addModelListener(IModelListener listener) {
		modelListeners.add(listener);
	}

	public void removeModelListener(IModelListener listener) {
		modelListeners.remove(listener);
	}

	public void addOperationListener(IOperation listener) {
		operationListeners.add(listener);
	}

	public void removeOperationListener(IOperation listener) {
		operationListeners.remove(listener);
	}

	private static PendingIntent getNetUsageIntent(Context cntx) {
		Intent intent = new Intent(cntx, SubmitNetUsageAlram.class);
		return PendingIntent.getBroadcast(cntx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Submits yesterday's net usage once a day, shortly after midnight. */
	public static void setNetUsageAlram(Context cntx) {
		Calendar next = Calendar.getInstance();
		next.add(Calendar.DAY_OF_YEAR, 1);
		next.set(Calendar.HOUR_OF_DAY, 0);
		next.set(Calendar.MINUTE, 5);
		next.set(Calendar.SECOND, 0);
		AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
		mgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, getNetUsageIntent(cntx));
	}

	public static void cancleNetUsageAlram(Context cntx) {
		AlarmManager mgr = (AlarmManager) cntx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getNetUsageIntent(cntx);
		mgr.cancel(pi);
		pi.cancel();
	}
}
