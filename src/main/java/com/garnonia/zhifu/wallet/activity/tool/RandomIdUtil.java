/*
 * Builds a ten-digit numeric string between 1000000000 and 1899999999 with SecureRandom.
 */
package com.garnonia.zhifu.wallet.activity.tool;

import java.security.SecureRandom;

public class RandomIdUtil {

	/**
	 * @describe 生成10位随机数字串
	 */
	public static String generateRandomId() {
		return new StringBuilder().append(1000000000 + new SecureRandom().nextInt(900000000)).toString();
	}
}
