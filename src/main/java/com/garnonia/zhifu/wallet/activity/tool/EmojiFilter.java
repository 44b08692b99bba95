/*
 * Replaces each UTF-16 surrogate pair, as used by emoji and other characters outside the Basic
 * Multilingual Plane, with two spaces, so the string keeps its length.
 */
package com.garnonia.zhifu.wallet.activity.tool;

public class EmojiFilter {

	/**
	 * @description 是不是高位代理 0xd800–0xdbff
	 */
	private static boolean isHighSurrogate(char ch) {
		return ch >= Character.MIN_HIGH_SURROGATE && ch <= Character.MAX_HIGH_SURROGATE;
	}

	/**
	 * @description 是不是低位代理 0xdc00–0xdfff
	 */
	private static boolean isLowSurrogate(char ch) {
		return ch >= Character.MIN_LOW_SURROGATE && ch <= Character.MAX_LOW_SURROGATE;
	}

	/**
	 * @description 将每个代理对（如emoji）替换为两个空格
	 */
	public static String replaceSurrogatePairs(String source) {
		if (source == null) {
			return source;
		}
		int length = source.length();
		if (length == 0) {
			return source;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			char currentChar = source.charAt(i);
			// The final char has nothing to pair with and is copied as is, as is any unpaired
			// surrogate. Example: 'a', one pair, 'b' (length 4) becomes 'a', two spaces, 'b'.
			if (i == length - 1) {
				buffer.append(currentChar);
				return buffer.toString();
			}
			char nextChar = source.charAt(i + 1);
			if (isHighSurrogate(currentChar) && isLowSurrogate(nextChar)) {
				buffer.append(" ");
				i++;
				buffer.append(" ");
			} else {
				buffer.append(currentChar);
			}
		}
		return buffer.toString();
	}
}
