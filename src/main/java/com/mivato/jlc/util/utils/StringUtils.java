/*
 * Null-tolerant text checks and conversions. isEmpty counts only null and length 0, isBlank also
 * treats whitespace as empty, and formatNumber gives short display text for amounts.
 */
package com.mivato.jlc.util.utils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringUtils {

	/**
	 * 是否为空：null 或长度为 0（空格不算空，见 {@link #isBlank(CharSequence)}）
	 */
	public static boolean isEmpty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * 是否非空
	 */
	public static boolean isNotEmpty(CharSequence text) {
		return !isEmpty(text);
	}

	/**
	 * 是否为空白：null、长度为 0 或只有空白字符
	 */
	public static boolean isBlank(CharSequence text) {
		// trim strips characters up to U+0020, so "  \t" is blank.
		return text == null || text.toString().trim().length() == 0;
	}

	/**
	 * 转为字符串，null 时返回空串
	 */
	public static String asString(Object value) {
		return value == null ? "" : value.toString();
	}

	/**
	 * 数字转为显示文本：四舍五入到最多两位小数，去掉末尾的 0（例：100.00 为 "100"，0.5 为 "0.5"），null 时返回空串
	 */
	public static String formatNumber(Number number) {
		if (number == null) {
			return "";
		}
		// Locale.US fixes "." as the decimal separator whatever the device language; "0.##" has no
		// grouping, so 12345.6 shows as "12345.6".
		DecimalFormat format = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
		format.setRoundingMode(RoundingMode.HALF_UP);
		return format.format(number);
	}
}
