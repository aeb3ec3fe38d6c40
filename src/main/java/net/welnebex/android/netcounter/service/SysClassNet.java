package net.welnebex.android.netcounter.service;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/** Reads the kernel byte counters of a network interface (counted since boot). */
public class SysClassNet {

	private static final String SYS_CLASS_NET = "/sys/class/net/";

	public static long getRxBytes(String iface) throws IOException {
		return readLong(iface, "rx_bytes");
	}

	public static long getTxBytes(String iface) throws IOException {
		return readLong(iface, "tx_bytes");
	}

	private static long readLong(String iface, String counter) throws IOException {
		BufferedReader in = new BufferedReader(new FileReader(SYS_CLASS_NET + iface + "/statistics/" + counter));
		try {
			String line = in.readLine();
			if (line == null) {
				throw new IOException("Empty counter " + counter + " of " + iface);
			}
			return Long.parseLong(line.trim());
		} catch (NumberFormatException e) {
			throw new IOException("Bad counter " + counter + " of " + iface);
		} finally {
			in.close();
		}
	}
}
