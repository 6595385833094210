/*
 * Date helpers for display text, day arithmetic and the start and end dates of a range picker, all
 * on the default Calendar and Locale. daysBetween compares the midnights that startOfDay gives,
 * and getDateRange builds its dates with addDays and format.
 */
package com.mivato.jlc.util.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具
 */
public class DateUtils {

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/**
	 * 按格式（如 "yyyy-MM-dd HH:mm:ss"）转为文本，null 时返回空串
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		// A new SimpleDateFormat on every call, as that class is not thread-safe.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 加减天数，负数为往前，例：(今天, -1) 为昨天的同一时刻
	 */
	public static Date addDays(Date date, int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_MONTH, days);
		return calendar.getTime();
	}

	/**
	 * 两个日期相隔的天数（按日历日计，不看时刻，不分先后），任一为 null 时为 0
	 */
	public static int daysBetween(Date first, Date second) {
		if (first == null || second == null) {
			return 0;
		}
		// Example: 23:00 on the 1st and 01:00 on the 3rd become midnights 48 hours apart, giving 2
		// although only 26 hours passed.
		long diff = startOfDay(first).getTime() - startOfDay(second).getTime();
		// 夏令时的日子不足或多于 24 小时，四舍五入到整天
		return (int) Math.abs(Math.round((double) diff / MILLIS_PER_DAY));
	}

	/**
	 * 日期范围下拉框的值转为查询日期（"yyyy-MM-dd"）：[0] 为结束日期（今天），[1] 为开始日期。
	 * 值为往前的天数，例："30" 的开始日期为 30 天前；"0"、空或不是数字表示不限开始，[1] 为空串。
	 */
	public static String[] getDateRange(String value) {
		Date today = new Date();
		String end = format(today, "yyyy-MM-dd");
		String start = "";
		int days = 0;
		if (StringUtils.isNotEmpty(value)) {
			try {
				// Example: " 7 " parses as 7, while "-5" parses but fails the days > 0 test below,
				// so it also means no start date.
				days = Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				days = 0;
			}
		}
		if (days > 0) {
			start = format(addDays(today, -days), "yyyy-MM-dd");
		}
		return new String[] { end, start };
	}

	/**
	 * 当天 0 点
	 */
	private static Date startOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
}
