package net.welnebex.android.netcounter.model;

import java.util.Locale;

/** One traffic counter of an interface: the bytes of today or of this month. */
public class Counter {

	public static final int TYPE_DAILY = 0;
	public static final int TYPE_MONTHLY = 1;

	private final int type;
	private final long rx;
	private final long tx;

	public Counter(int type, long rx, long tx) {
		this.type = type;
		this.rx = rx;
		this.tx = tx;
	}

	public int getType() {
		return type;
	}

	public String getTypeAsString() {
		return type == TYPE_MONTHLY ? "This month" : "Today";
	}

	/** [0] = sent (Tx), [1] = received (Rx), as readable sizes. */
	public String[] getBytesAsString() {
		return new String[] { format(tx), format(rx) };
	}

	private static String format(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
