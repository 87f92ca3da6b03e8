/*
 * Holds a mutable public year, month and day; callers change the fields directly.
 */
package com.jalnovo.agent;

/**
 * 日历上的一天
 */
public class CustomDate {
	public int year;
	public int month; // 1..12
	public int day;

	public CustomDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}
}
