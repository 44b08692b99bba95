/*
 * Checks a resident ID number step by step and returns the first failing step's message, or ""
 * when every step passes: length 15 or 18, digits only (an 18-digit number may end in x or X), a
 * listed region code, a real birth date from 1900-01-01 to now, and for 18 digits the check
 * character. validate and parseBirthday share birthdayText and the strict birthdayFormat.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import android.text.format.Time;

/**
 * 居民身份证号码校验：18位（末位校验码可为x）或15位旧号码，检查地区、出生日期和校验码。
 */
public class IdCardValidator {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**
	 * The first 17 digits are multiplied by WEIGHTS, summed and taken mod 11 to index this string,
	 * compared in lower case: a sum of 214 gives 214 % 11 = 5, so the last character must be '7'.
	 */
	private static final String CHECK_CODES = "10x98765432";
	/** 省级行政区划代码（前两位） */
	private static final String PROVINCES = ",11,12,13,14,15,21,22,23,31,32,33,34,35,36,37,41,42,43,44,45,46,50,51,52,53,54,61,62,63,64,65,71,81,82,91,";

	/**
	 * 校验身份证号码，合法时返回""，否则返回错误提示。
	 */
	public static String validate(String idCard) {
		if (idCard == null || (idCard.length() != 15 && idCard.length() != 18)) {
			return "身份证号码应为15位或18位";
		}
		String body = idCard.length() == 18 ? idCard.substring(0, 17) : idCard;
		if (!body.matches("[0-9]+") || (idCard.length() == 18 && !idCard.substring(17).matches("[0-9xX]"))) {
			return "身份证号码格式错误";
		}
		// The commas on both sides let only a whole two-digit code match.
		if (PROVINCES.indexOf("," + idCard.substring(0, 2) + ",") < 0) {
			return "身份证地区编码错误";
		}
		try {
			Date birthday = birthdayFormat().parse(birthdayText(idCard));
			Calendar earliest = Calendar.getInstance();
			earliest.set(1900, Calendar.JANUARY, 1);
			if (birthday.after(new Date()) || birthday.before(earliest.getTime())) {
				return "身份证出生日期无效";
			}
		} catch (ParseException e) {
			return "身份证出生日期无效";
		}
		if (idCard.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
			}
			if (CHECK_CODES.charAt(sum % 11) != Character.toLowerCase(idCard.charAt(17))) {
				return "身份证号码校验位错误";
			}
		}
		return "";
	}

	/**
	 * 身份证号码中的出生日期。
	 */
	public static Time parseBirthday(String idCard) throws ParseException {
		if (idCard == null || (idCard.length() != 15 && idCard.length() != 18)) {
			throw new ParseException("invalid id card: " + idCard, 0);
		}
		Date date = birthdayFormat().parse(birthdayText(idCard));
		Time t = new Time();
		t.set(date.getTime());
		return t;
	}

	/** 出生日期 yyyyMMdd，15位号码的年份为19xx */
	private static String birthdayText(String idCard) {
		return idCard.length() == 18 ? idCard.substring(6, 14) : "19" + idCard.substring(6, 12);
	}

	private static SimpleDateFormat birthdayFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// With strict parsing, 19900230 throws ParseException instead of rolling over into March.
		format.setLenient(false);
		return format;
	}
}
