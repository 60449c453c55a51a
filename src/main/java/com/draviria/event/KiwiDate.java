/*
 * Holds a calendar date as day, month and year ints and converts to and from java.util.Date
 * through LangUtils for today's date, day arithmetic and day differences. equals, hashCode and
 * compareTo read only these three fields, so they agree with each other.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

import java.util.Date;

public class KiwiDate implements Comparable<KiwiDate> {
	private int day = 0;
	private int month = 0;
	private int year = 0;
	public KiwiDate(int day, int month, int year) {
		super();
		this.day = day;
		this.month = month;
		this.year = year;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public static KiwiDate date() {
		return KiwiDate.dateFromNSDate(new Date());
	}
	public static KiwiDate dateForDayMonthYear(int d, int m, int y) {
		KiwiDate date = new KiwiDate(d, m, y);
		return date;
	}
	public static KiwiDate dateFromNSDate(Date date) {
		KiwiDate ret = new KiwiDate(LangUtils.getDay(date),
				LangUtils.getMonth(date), LangUtils.getYear(date));
		return ret;
	}
	public Date getDate() {
		return new Date(year, month, day);
	}
	public boolean isToday() {
		return this.equals(KiwiDate.date());
	}
	/**
	 * Converts to a Date, shifts it with LangUtils and converts back, so this instance is left
	 * unchanged and a new one is returned.
	 */
	public KiwiDate dateByAddingDays(int days) {
		Date date = LangUtils.dateByAddingTimeDay(this.getDate(), days);
		return dateFromNSDate(date);
	}
	public String toString() {
		return LangUtils.format("%d/%d/%d", month, day, year);
	}
	public boolean equals(Object object) {
		if (object == null || !(object instanceof KiwiDate)) {
			return false;
		}
		KiwiDate date = (KiwiDate) object;
		if (date.getDay() == this.day && date.getMonth() == this.month
				&& date.getYear() == this.year) {
			return true;
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Packs the fields as decimal digits; for example, day 17, month 5, year 2020 gives
		// (2020*100+5)*100+17 = 20200517.
		return (year * 100 + month) * 100 + day;
	}
	public int daysToDate(KiwiDate date) {
		long time = LangUtils.timeIntervalSinceDate(date.getDate(), this.getDate());
		// 86400000 ms is one day, and the int cast truncates toward zero, so a gap of 1.5 days
		// gives 1.
		return (int) (time / 86400000);
	}
	public KiwiDate copyWithZone() {
		KiwiDate date = new KiwiDate(day, month, year);
		return date;
	}
	public KiwiDate mutableCopyWithZone() {
		return this.copyWithZone();
	}
	@Override
	public int compareTo(KiwiDate o) {
		// Uses the same packed key as hashCode, so the year decides the order first, then the
		// month, then the day, as long as month and day stay below 100.
		int t1 = year * 10000 + month * 100 + day;
		int t2 = o.getYear() * 10000 + o.getMonth() * 100 + o.getDay();
		return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
	}

}
