package com.pelrerex.sdk.util;

/**
 * Big-endian conversions, the byte order of the frames on the wire.
 */
public class ByteUtil {

	public static byte[] int2byte(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static byte[] short2byte(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * Reads 4 bytes from offset.
	 */
	public static int byte2Int(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
				| ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
	}

	/**
	 * Reads 2 bytes from offset.
	 */
	public static short byte2short(byte[] bytes, int offset) {
		return (short) (((bytes[offset] & 0xff) << 8) | (bytes[offset + 1] & 0xff));
	}
}
