/*
 * Robolectric tests that fix the LangUtils rules for counting days, moving dates, comparing dates,
 * lenient parsing and formatting. The default time zone is set to New York so that day counts
 * across a daylight-saving change are tested. setUp saves the previous zone and tearDown restores
 * it, so other tests keep their own zone.
 */
package com.draviria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.draviria.manager.KiwiSettingsManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date, parsing and JSON rules that recurrence, sync and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class LangUtilsTest {
	private TimeZone saved;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	private static Date at(int y, int mo, int d, int h, int mi) {
		// The helper takes months from 1, while getDate takes them from 0. For example, at(2026,
		// 3, 8, …) passes 2 for March.
		return LangUtils.getDate(y, mo - 1, d, h, mi, 0);
	}

	@Test
	public void dayCountsAndMovesFollowTheLocalCalendar() {
		// Across the spring daylight-saving change: 2026-03-08.
		assertEquals(1, LangUtils.daysBetweenDate(at(2026, 3, 8, 23, 30), at(2026, 3, 7, 1, 0)));
		// The count is the first date minus the second, in calendar days. Above, March 8 23:30
		// less March 7 01:00 gives 1, although about 45 hours pass. Here, January 31 to March 3,
		// 2026 (February has 28 days) gives -31.
		assertEquals(-31, LangUtils.daysBetweenDate(at(2026, 1, 31, 0, 0), at(2026, 3, 3, 0, 0)));
		// A null date gives Integer.MAX_VALUE instead of throwing.
		assertEquals(Integer.MAX_VALUE, LangUtils.daysBetweenDate(null, new Date()));
		assertEquals(0, LangUtils.daysToToday(new Date()));

		// March 11, 2026 is a Wednesday, so the week starts on Monday, March 9.
		Date wed = at(2026, 3, 11, 15, 20);
		assertEquals(at(2026, 3, 9, 0, 0), LangUtils.cc_dateByMovingToFirstDayOfTheCurrentWeek(wed));
		assertEquals(at(2026, 3, 16, 0, 0), LangUtils.cc_dateByMovingToFirstDayOfTheFollowingWeek(wed));
		assertEquals(at(2026, 4, 1, 0, 0), LangUtils.cc_dateByMovingToFirstDayOfTheFollowingMonth(wed));
		assertEquals(at(2026, 1, 1, 0, 0), LangUtils.cc_dateByMovingToFirstDayOfTheCurrentYear(wed));
		// A date already on a Monday moves to the following Monday, not to itself.
		assertEquals(at(2026, 3, 9, 0, 0), LangUtils.cc_dateByMovingToFirstDayOfTheFollowingWeek(at(2026, 3, 2, 0, 0)));
		Calendar end = Calendar.getInstance();
		// With false the end of day is on the same day, in hour 23. With true it is the next
		// midnight.
		end.setTime(LangUtils.cc_dateByMovingToEndOfDay(wed, false));
		assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
		assertEquals(at(2026, 3, 12, 0, 0), LangUtils.cc_dateByMovingToEndOfDay(wed, true));
		// An input at midnight moves back to the start of the previous day.
		assertEquals(at(2026, 3, 3, 0, 0), LangUtils.google_dateByMovingToBeginningOfDay(at(2026, 3, 4, 0, 0)));
		// The result keeps the time of the first date and takes the day of the second.
		assertEquals(at(2026, 3, 20, 15, 20), LangUtils.cc_dateByMovingToSpecifiedDay(wed, at(2026, 3, 20, 8, 0), null));
	}

	@Test
	public void earlierAndLaterReturnTheSameInstances() {
		Date a = at(2026, 1, 1, 0, 0);
		Date b = new Date(a.getTime());
		Date c = at(2026, 2, 1, 0, 0);
		assertSame(a, LangUtils.earlierDate(a, c));
		assertSame(c, LangUtils.laterDate(a, c));
		// For equal times earlierDate returns its first argument. With a null argument laterDate
		// returns the other one.
		assertSame(a, LangUtils.earlierDate(a, b));
		assertSame(c, LangUtils.laterDate(null, c));
	}

	@Test
	public void lenientParsingAndFormatting() {
		assertEquals(KiwiSettingsManager.PPYNotificationType.values()[1],
				LangUtils.getEnumObj(KiwiSettingsManager.PPYNotificationType.values(), "1"));
		// The index may be given as text. An index out of range, such as 99, falls back to the
		// first constant.
		assertEquals(KiwiSettingsManager.PPYNotificationType.values()[0],
				LangUtils.getEnumObj(KiwiSettingsManager.PPYNotificationType.values(), 99));
		assertEquals(7, LangUtils.parseInt("7", 0));
		assertEquals(3, LangUtils.parseInt("x", 3));
		// "1" parses as true.
		assertEquals(true, LangUtils.parseBoolean("1"));
		// JSONObject.NULL gives a Java null, not the text "null".
		assertNull(LangUtils.parseString(JSONObject.NULL));
		assertEquals("[FREQ, WEEKLY]", LangUtils.split("FREQ=WEEKLY", "=").toString());
		assertEquals("3 of 4", LangUtils.format("%d of %s", 3, "4"));
	}
}
