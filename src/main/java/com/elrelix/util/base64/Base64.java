/*
 * Encodes text to Base64 three bytes at a time, using the alphabet and pad character held in
 * Shared.
 */
package com.elrelix.util.base64;

import java.nio.charset.Charset;

/**
 * Base64 encoding of text (its UTF-8 bytes) with the character set in Shared.
 */
public class Base64 {

	public static String encode(String text) {
		byte[] data = text.getBytes(Charset.forName("UTF-8"));
		// The capacity is exact: four characters per started group of three bytes, e.g. 5 bytes
		// give (5 + 2) / 3 * 4 = 8.
		StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
		for (int i = 0; i < data.length; i += 3) {
			// Packs up to three bytes into a 24-bit value; missing bytes count as zero.
			int n = (data[i] & 0xff) << 16;
			if (i + 1 < data.length) {
				n |= (data[i + 1] & 0xff) << 8;
			}
			if (i + 2 < data.length) {
				n |= data[i + 2] & 0xff;
			}
			sb.append(Shared.chars.charAt(n >> 18 & 63));
			sb.append(Shared.chars.charAt(n >> 12 & 63));
			// One leftover byte in the last group gives two pad characters, two leftover bytes
			// give one.
			sb.append(i + 1 < data.length ? Shared.chars.charAt(n >> 6 & 63) : Shared.pad);
			sb.append(i + 2 < data.length ? Shared.chars.charAt(n & 63) : Shared.pad);
		}
		return sb.toString();
	}
}
