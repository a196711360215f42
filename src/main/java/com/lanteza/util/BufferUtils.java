/*
 * Reads unsigned big-endian numbers of any byte width from an array, and decodes UTF-8 text. The
 * int versions go through the long one and keep only its low 32 bits.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

// Big-endian values from byte arrays
public class BufferUtils {
	public static int byteArrayToInt(byte[] buf) {
		return byteArrayToInt(buf, 0, 4);
	}

	public static int byteArrayToInt(byte[] buf, int off) {
		return byteArrayToInt(buf, off, 4);
	}

	public static int byteArrayToInt(byte[] buf, int off, int len) {
		return (int)byteArrayToLong(buf, off, len);
	}

	public static long byteArrayToLong(byte[] buf, int off, int len) {
		long value = 0;
		// Each byte shifts the total left by 8, so bytes 0x01 0x02 give 0x0102 = 258. Past 8
		// bytes, the earliest bytes shift out.
		for (int i = off; i < off + len; i++)
			value = (value << 8) | (buf[i] & 0xff);
		return value;
	}

	public static String byteArrayToString(byte[] buf, int off, int len) {
		return new String(buf, off, len, StandardCharsets.UTF_8);
	}
}
