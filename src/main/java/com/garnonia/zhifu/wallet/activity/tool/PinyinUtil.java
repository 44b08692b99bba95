package com.garnonia.zhifu.wallet.activity.tool;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of names (for a-z sections, sorting and search) and display widths of text, where a
 * wide (non-ASCII) character counts 2.
 */
public class PinyinUtil {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * The text with each Chinese character replaced by its pinyin, without tones ("张三" gives
	 * "zhangsan"); other characters stay. Also the sort key of a name. Null gives "".
	 */
	public static String toPinyin(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String[] pinyins = null;
			if (isChinese(c)) {
				try {
					pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
				}
			}
			if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean containsChinese(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				if (isChinese(text.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isChinese(char c) {
		return c >= '\u4e00' && c <= '\u9fa5';
	}

	public static boolean isNumeric(String text) {
		return text != null && text.matches("[0-9]+");
	}

	public static boolean isWideChar(char c) {
		return c > 0x7f;
	}

	public static int getWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += isWideChar(text.charAt(i)) ? 2 : 1;
		}
		return width;
	}

	/** The longest start of the text whose width is at most the given width. */
	public static String truncateToWidth(String text, int width) {
		int used = 0;
		for (int i = 0; i < text.length(); i++) {
			used += isWideChar(text.charAt(i)) ? 2 : 1;
			if (used > width) {
				return text.substring(0, i);
			}
		}
		return text;
	}
}
