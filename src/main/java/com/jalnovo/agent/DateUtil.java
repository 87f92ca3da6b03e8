/*
 * Calendar-based date helpers. The current-date getters read the default time zone, the month
 * helpers set a cleared calendar to day 1 of the month, and daysBetween compares UTC midnights.
 */
package com.jalnovo.agent;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * 日历用的日期工具
 */
public class DateUtil {

	public static int getYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	// 当前月份 1..12
	public static int getMonth() {
		return Calendar.getInstance().get(Calendar.MONTH) + 1;
	}

	// 今天是几号
	public static int getCurrentMonthDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	// 某月的天数
	public static int getMonthDays(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the time fields, so only the year, month and day that are set count.
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	// 某月 1 号是星期几，0 为星期日
	public static int getWeekDayFromDate(int year, int month) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// Calendar numbers Sunday as 1, so subtracting 1 gives Sunday 0 through Saturday 6.
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}

	// 从 from 到 to 相差的天数（按 UTC 计算，不受夏令时影响）
	public static int daysBetween(CustomDate from, CustomDate to) {
		// Both ends are UTC midnights, so the difference is a whole number of days; it is negative
		// when to is earlier than from.
		return (int) ((toMillis(to) - toMillis(from)) / (24L * 60 * 60 * 1000));
	}

	private static long toMillis(CustomDate date) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(date.year, date.month - 1, date.day);
		return calendar.getTimeInMillis();
	}
}
