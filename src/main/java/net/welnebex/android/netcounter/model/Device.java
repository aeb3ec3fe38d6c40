package net.welnebex.android.netcounter.model;

import java.io.File;
import java.util.Arrays;

/** The kernel names of this device's Wi-Fi and cellular interfaces, found in /sys/class/net. */
public class Device {

	private static final String SYS_CLASS_NET = "/sys/class/net";
	private static final String[] WIFI_PREFIXES = { "wlan", "wifi", "eth" };
	private static final String[] CELL_PREFIXES = { "rmnet", "ccmni", "pdp", "ppp", "wwan" };

	private static Device device;

	private final String wifi;
	private final String cell;

	private Device(String wifi, String cell) {
		this.wifi = wifi;
		this.cell = cell;
	}

	public static synchronized Device getDevice() {
		if (device == null) {
			String[] names = new File(SYS_CLASS_NET).list();
			if (names == null) {
				names = new String[0];
			}
			Arrays.sort(names);
			String wifi = null;
			for (String name : names) {
				// A wireless interface has a "wireless" or "phy80211" entry.
				if (new File(SYS_CLASS_NET, name + "/wireless").exists() || new File(SYS_CLASS_NET, name + "/phy80211").exists()) {
					wifi = name;
					break;
				}
			}
			if (wifi == null) {
				wifi = find(names, WIFI_PREFIXES);
			}
			device = new Device(wifi, find(names, CELL_PREFIXES));
		}
		return device;
	}

	private static String find(String[] names, String[] prefixes) {
		for (String prefix : prefixes) {
			for (String name : names) {
				if (name.startsWith(prefix)) {
					return name;
				}
			}
		}
		return null;
	}

	/** Kernel name of the Wi-Fi interface, or null when there is none. */
	public String getWiFi() {
		return wifi;
	}

	/** Kernel name of the cellular interface, or null when there is none. */
	public String getCell() {
		return cell;
	}
}
