/*
 * Checks that KiwiEventRecurrence turns repeat rules into occurrence times within a window, that
 * KiwiRecurrenceSet adds extra dates and removes excluded ones, and that a KiwiEvent comes back
 * unchanged from its JSON form. setUp makes New York the JVM's default zone and tearDown restores
 * the saved one, so each test reads local wall-clock times in the same zone the recurrences are
 * given. Each series is built through expand, which gives it a one-hour length and returns its
 * occurrences sorted, so assertions compare ordered lists.
 */
package com.draviria.event;

import static org.junit.Assert.assertEquals;

import com.draviria.utils.LangUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expansion of repeat rules into occurrences, and an event's JSON round trip. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {
	/**
	 * New York moves its clocks forward on Sunday 8 March 2026, inside the weekly test's window,
	 * so a rule that counted in fixed 24-hour steps would drift an hour there.
	 */
	private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
	/**
	 * TimeZone.setDefault changes the whole JVM, so the old default is kept here for tearDown;
	 * without restoring it, later test classes in the same JVM would run in New York time.
	 */
	private TimeZone saved;

	@Before
	public void setUp() {
		saved = TimeZone.getDefault();
		TimeZone.setDefault(NEW_YORK);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(saved);
	}

	/**
	 * Takes a one-based month, as a calendar reads, and passes mo - 1 on; for example at(2026, 3,
	 * 2, 10) asks for 2 March 2026 at 10:00.
	 */
	private static Date at(int y, int mo, int d, int h) {
		return LangUtils.getDate(y, mo - 1, d, h, 0, 0);
	}

	/**
	 * The end is start plus 3600000 ms, one hour. allOccurencesSince returns epoch milliseconds as
	 * Longs, which are wrapped as Dates and sorted so that the order in which they come back plays
	 * no part.
	 */
	private static List<Date> expand(Date start, String rrule, Date from, Date to) {
		KiwiEventRecurrence r = new KiwiEventRecurrence(start, new Date(start.getTime() + 3600000L), NEW_YORK, rrule);
		List<Date> out = new ArrayList<Date>();
		for (Long t : r.allOccurencesSince(from.getTime(), to.getTime())) {
			out.add(new Date(t));
		}
		Collections.sort(out);
		return out;
	}

	@Test
	public void weeklyRuleAcrossTheDaylightSavingWeekListsEachDayOnce() {
		// 2 March 2026 is a Monday; five Monday and Wednesday hits run up to the 16th and stay at
		// 10:00 local on both sides of the clock change on the 8th, with no day doubled or
		// skipped.
		List<Date> got = expand(at(2026, 3, 2, 10), "FREQ=WEEKLY;BYDAY=MO,WE;COUNT=5", at(2026, 3, 1, 0), at(2026, 4, 30, 0));
		assertEquals(java.util.Arrays.asList(at(2026, 3, 2, 10), at(2026, 3, 4, 10), at(2026, 3, 9, 10),
				at(2026, 3, 11, 10), at(2026, 3, 16, 10)), got);
	}

	@Test
	public void untilAndMonthlyAndYearDayRules() {
		// The UNTIL value is in UTC: 23:59:59Z on 1 June is 19:59:59 in New York, so 08:00 on 1
		// June is still in and 2 June is not.
		assertEquals(java.util.Arrays.asList(at(2026, 5, 30, 8), at(2026, 5, 31, 8), at(2026, 6, 1, 8)),
				expand(at(2026, 5, 30, 8), "FREQ=DAILY;UNTIL=20260601T235959Z", at(2026, 5, 1, 0), at(2026, 7, 1, 0)));
		// The 31st repeats only in months that have one.
		assertEquals(java.util.Arrays.asList(at(2026, 1, 31, 9), at(2026, 3, 31, 9), at(2026, 5, 31, 9)),
				expand(at(2026, 1, 31, 9), "FREQ=MONTHLY", at(2026, 1, 1, 0), at(2026, 6, 1, 0)));
		// Day 60 of a non-leap year is 1 March (31 January days + 28 February days = 59), so 2026
		// and 2027 each give one hit, and COUNT=2 stops the series there.
		assertEquals(java.util.Arrays.asList(at(2026, 3, 1, 9), at(2027, 3, 1, 9)),
				expand(at(2026, 1, 1, 9), "FREQ=YEARLY;BYYEARDAY=60;COUNT=2", at(2026, 1, 1, 0), at(2028, 1, 1, 0)));
	}

	@Test
	public void countIntervalWeekdayPositionAndDateOnlyUntil() {
		// COUNT counts from the series' start, and INTERVAL keeps its phase, in a later window.
		assertEquals(java.util.Arrays.asList(at(2026, 3, 16, 10)),
				expand(at(2026, 3, 2, 10), "FREQ=WEEKLY;BYDAY=MO;COUNT=3", at(2026, 3, 10, 0), at(2026, 4, 30, 0)));
		// Counting every second week from 2 March gives 2, 16 and 30 March; the window that opens
		// on the 11th keeps only the 16th and the 30th, which shows the phase is set by the
		// series' start and not by the window.
		assertEquals(java.util.Arrays.asList(at(2026, 3, 16, 10), at(2026, 3, 30, 10)),
				expand(at(2026, 3, 2, 10), "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO", at(2026, 3, 11, 0), at(2026, 4, 1, 0)));
		// The second Tuesday, the last Friday and the last weekday of each month, January included.
		Date from = at(2026, 1, 1, 0), to = at(2026, 3, 31, 23);
		// January 2026 starts on a Thursday, so its Tuesdays fall on 6 and 13; February and March
		// both start on a Sunday, which makes the 10th their second Tuesday.
		assertEquals(java.util.Arrays.asList(at(2026, 1, 13, 9), at(2026, 2, 10, 9), at(2026, 3, 10, 9)),
				expand(at(2026, 1, 13, 9), "FREQ=MONTHLY;BYDAY=2TU", from, to));
		assertEquals(java.util.Arrays.asList(at(2026, 1, 30, 9), at(2026, 2, 27, 9), at(2026, 3, 27, 9)),
				expand(at(2026, 1, 30, 9), "FREQ=MONTHLY;BYDAY=-1FR", from, to));
		// BYSETPOS=-1 keeps the last day of each month's weekday set: 31 January and 28 February
		// are Saturdays, so 30 January and 27 February are chosen, while 31 March is a Tuesday and
		// is kept.
		assertEquals(java.util.Arrays.asList(at(2026, 1, 30, 9), at(2026, 2, 27, 9), at(2026, 3, 31, 9)),
				expand(at(2026, 1, 30, 9), "FREQ=MONTHLY;BYDAY=MO,TU,WE,TH,FR;BYSETPOS=-1", from, to));
		// A date-only UNTIL takes in its whole day, and six monthly repeats end five months on.
		assertEquals(java.util.Arrays.asList(at(2026, 6, 1, 23), at(2026, 6, 2, 23), at(2026, 6, 3, 23)),
				expand(at(2026, 6, 1, 23), "FREQ=DAILY;UNTIL=20260603", at(2026, 5, 1, 0), at(2026, 7, 1, 0)));
		// Six monthly repeats from 1 January are January to June, so the last starts 1 June at
		// 09:00; lastOccurrenceDateTime gives epoch milliseconds, which is why the expected date
		// is compared through getTime().
		assertEquals(at(2026, 6, 1, 9).getTime(), new KiwiEventRecurrence(at(2026, 1, 1, 9), at(2026, 1, 1, 10), NEW_YORK,
				"FREQ=MONTHLY;COUNT=6").lastOccurrenceDateTime());
	}

	@Test
	public void recurrenceSetAddsRDatesAndRemovesExDates() {
		ArrayList<Date> rdates = new ArrayList<Date>();
		rdates.add(at(2026, 6, 20, 12));
		ArrayList<Date> exdates = new ArrayList<Date>();
		exdates.add(at(2026, 6, 2, 10));
		// The daily rule alone gives 1, 2 and 3 June at 10:00; the extra date adds 20 June at
		// 12:00 and the excluded date removes 2 June.
		KiwiRecurrenceSet set = new KiwiRecurrenceSet(at(2026, 6, 1, 10), at(2026, 6, 1, 11), "FREQ=DAILY;COUNT=3", null,
				rdates, exdates, NEW_YORK);
		List<Date> got = set.occurencesBetween(at(2026, 6, 1, 0), at(2026, 7, 1, 0));
		// The set's result is sorted before the comparison, since added dates need not come back
		// in time order.
		Collections.sort(got);
		assertEquals(java.util.Arrays.asList(at(2026, 6, 1, 10), at(2026, 6, 3, 10), at(2026, 6, 20, 12)), got);
	}

	@Test
	public void eventSurvivesItsJsonRoundTrip() {
		KiwiEvent event = new KiwiEvent();
		event.setUid2445("uid-1");
		event.setTitle("Dentist");
		event.setLocation("Main street 1");
		event.setDesc("bring card");
		event.setDtStart(at(2026, 6, 1, 10));
		event.setDtEnd(at(2026, 6, 1, 11));
		event.setrRule("FREQ=WEEKLY;BYDAY=MO");
		event.setTimeZone(NEW_YORK);
		// JsonDictionary writes the event out and eventFromJsonDictionary reads it back into a new
		// event.
		JSONObject json = event.JsonDictionary();
		KiwiEvent back = KiwiEvent.eventFromJsonDictionary(json);
		assertEquals("uid-1", back.getUid2445());
		assertEquals("Dentist", back.getTitle());
		assertEquals("Main street 1", back.getLocation());
		assertEquals(event.getDtStart(), back.getDtStart());
		assertEquals(event.getDtEnd(), back.getDtEnd());
		assertEquals("FREQ=WEEKLY;BYDAY=MO", back.getrRule());
		// Writing the copy back out and comparing the two JSON strings also covers every field
		// JsonDictionary writes that is not asserted one by one above, such as the description and
		// the time zone.
		assertEquals(json.toString(), back.JsonDictionary().toString());
	}
}
