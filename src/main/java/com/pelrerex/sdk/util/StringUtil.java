package com.pelrerex.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringUtil {

	/**
	 * Time stamp of the log file entries.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Dotted form of an IPv4 address as DhcpInfo holds it: the first octet in the lowest byte, so
	 * 0x0100007F is "127.0.0.1".
	 */
	public static String int2IP(int ip) {
		return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	}
}
