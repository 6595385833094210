/*
 * Parses and rounds decimal numbers with BigDecimal and HALF_UP rounding. parseNumber never throws
 * and falls back to a default, while toDecimal has no fallback.
 */
package com.mivato.jlc.util.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数字工具
 */
public class NumberUtils {

	/**
	 * 文本转为数字，空或不是数字时为 0
	 */
	public static BigDecimal parseNumber(String text) {
		return parseNumber(text, 0);
	}

	/**
	 * 文本转为数字，空或不是数字时为默认值
	 */
	public static BigDecimal parseNumber(String text, int defaultValue) {
		if (StringUtils.isBlank(text)) {
			return BigDecimal.valueOf(defaultValue);
		}
		try {
			return new BigDecimal(text.trim());
		} catch (NumberFormatException e) {
			return BigDecimal.valueOf(defaultValue);
		}
	}

	/**
	 * 文本转为指定小数位数的数字（四舍五入），例：("0.8", 2) 为 0.80
	 */
	public static BigDecimal toDecimal(String text, int scale) {
		// Null text fails on trim, and blank or non-numeric text throws NumberFormatException.
		return new BigDecimal(text.trim()).setScale(scale, RoundingMode.HALF_UP);
	}

	/**
	 * 四舍五入保留两位小数，例：2.345 为 2.35，10 为 10.00
	 */
	public static BigDecimal round(double value) {
		// String.valueOf gives the shortest decimal text of the double, so 2.345 rounds to 2.35
		// rather than from the binary value just below 2.345.
		return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * 四舍五入保留两位小数（按 float 的十进制写法计算，1.005f 为 1.01）
	 */
	public static BigDecimal round(float value) {
		return new BigDecimal(String.valueOf(value)).setScale(2, RoundingMode.HALF_UP);
	}

	/**
	 * 四舍五入到指定小数位数的文本，例：(2.0f, 1) 为 "2.0"
	 */
	public static String formatFloat(float value, int digits) {
		return new BigDecimal(String.valueOf(value)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
	}
}
