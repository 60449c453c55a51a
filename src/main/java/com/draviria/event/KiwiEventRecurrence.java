/*
 * Parses an iCalendar-style RRULE string into per-part fields, writes them back as text with
 * getRule, and expands them into occurrence timestamps. The constructor resets the fields with
 * initReccurenceRules and then runs addReccurenceRules, which fills missing BY parts from the
 * start date so expansion has hour, minute and second lists to combine. allOccurencesSince walks
 * period by period (day, week, month or year) with realStartTime and nextPeriod, screens each
 * period with checkRule and each day with checkDay, and builds instance times from the
 * BYHOUR/BYMINUTE/BYSECOND lists. The calendar field supplies the time zone for this work, and
 * old_pos/current_pos carry per-period BYSETPOS state between the generating loops and the
 * negative-position pass.
 */
package com.draviria.event;

import android.text.TextUtils;

import com.draviria.google.calendar.GoogleUtils;
import com.draviria.utils.LangUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KiwiEventRecurrence {
	/**
	 * Cap on counted instances in allOccurencesSince; the period loop and the inner generating
	 * loops stop at about this count, so an open-ended rule over a wide window still ends.
	 */
	private static final int MAX_INSTANCES = 1000;
	// recurrent if not empty
	private String rrule_freq;

	// repeat until this date if have
	private long rrule_until;

	// repeat count times if have
	private int rrule_count;

	// interval
	private int rrule_interval;

	// second
	private ArrayList<String> rrule_bysecond;

	// minites
	private ArrayList<String> rrule_byminute;

	// hours
	private ArrayList<String> rrule_byhour;

	// weekdays
	private ArrayList<String> rrule_byday;

	// days of the month
	private ArrayList<String> rrule_bymonthday;

	// days of the year
	private ArrayList<String> rrule_byyearday;

	// weeks of the year
	private ArrayList<String> rrule_byweekno;

	// month in year
	private ArrayList<String> rrule_bymonth;

	/**
	 * Positions inside one expanded period, kept as strings; positive values are matched against
	 * current_pos while instances are generated, and negative ones are resolved from old_pos after
	 * a WEEKLY, MONTHLY or YEARLY period has been scanned.
	 */
	private ArrayList<String> rrule_bysetpos;

	// first day of the week
	private String rrule_wkst = "MO";

	/**
	 * Plain flags with accessors; the parsing, expansion and check methods here neither read nor
	 * set them.
	 */
	private boolean isDaily, isWeekly, isMonthly, isYearly, isComplex,
			isBiWeekly;

	/**
	 * Series start; its second, minute, hour, weekday, day and month in the calendar's zone seed
	 * missing BY parts, and it anchors lastOccurrenceDateTime. The constructor derives start_ts
	 * from it, while each setter updates only its own field.
	 */
	private Date start_date;

	private long start_ts;

	/**
	 * End of the first instance in millis, or 0 when no end date was given; end_ts - start_ts is
	 * the event duration used by realStartTime and by the overlap test.
	 */
	private long end_ts;

	// one day in milliseconds
	private static final long kDayInterval = (86400L * 1000L);

	// earliest time interval
	public static final long kRecurrenceOcurrTimeEarliest = 0;
	// lastest Time Interval
	public static final long kRecurrenceOcurrTimeLastest = Long.MAX_VALUE;

	public static final String kRecurrenceFrequencyDaily = "DAILY";
	public static final String kRecurrenceFrequencyWeekly = "WEEKLY";
	public static final String kRecurrenceFrequencyMonthly = "MONTHLY";
	public static final String kRecurrenceFrequencyYearly = "YEARLY";

	// default time zone
	private Calendar calendar;

	/**
	 * pos 以date为代表的事件时间 old_pos 枚举出来的时间
	 */
	private ArrayList<java.util.Date> old_pos;
	/**
	 * 1-based position of the next generated instance within the current period; it restarts at 1
	 * each period, and old_pos collects that period's instances in order for negative BYSETPOS
	 * lookups.
	 */
	private int current_pos;

	public boolean isDaily() {
		return isDaily;
	}

	public void setDaily(boolean isDaily) {
		this.isDaily = isDaily;
	}

	public boolean isWeekly() {
		return isWeekly;
	}

	public void setWeekly(boolean isWeekly) {
		this.isWeekly = isWeekly;
	}

	public boolean isBiWeekly() {
		return isBiWeekly;
	}

	public void setBiWeekly(boolean isBiWeekly) {
		this.isBiWeekly = isBiWeekly;
	}

	public boolean isMonthly() {
		return isMonthly;
	}

	public void setMonthly(boolean isMonthly) {
		this.isMonthly = isMonthly;
	}

	public boolean isYearly() {
		return isYearly;
	}

	public void setYearly(boolean isYearly) {
		this.isYearly = isYearly;
	}

	public boolean isComplex() {
		return isComplex;
	}

	public void setComplex(boolean isComplex) {
		this.isComplex = isComplex;
	}

	public Date getStart_date() {
		return start_date;
	}

	public void setStart_date(Date start_date) {
		this.start_date = start_date;
	}

	public long getStart_ts() {
		return start_ts;
	}

	public void setStart_ts(long start_ts) {
		this.start_ts = start_ts;
	}

	public String getRrule_freq() {
		return rrule_freq;
	}

	public void setRrule_freq(String rrule_freq) {
		this.rrule_freq = rrule_freq;
	}

	public long getRrule_until() {
		return rrule_until;
	}

	public void setRrule_until(long rrule_until) {
		this.rrule_until = rrule_until;
	}

	public int getRrule_interval() {
		return rrule_interval;
	}

	public void setRrule_interval(int rrule_interval) {
		this.rrule_interval = rrule_interval;
	}

	public int getRrule_count() {
		return rrule_count;
	}

	public void setRrule_count(int rrule_count) {
		this.rrule_count = rrule_count;
	}

	public ArrayList<String> getRrule_bysecond() {
		return rrule_bysecond;
	}

	public void setRrule_bysecond(ArrayList<String> rrule_bysecond) {
		this.rrule_bysecond = rrule_bysecond;
	}

	public ArrayList<String> getRrule_byminute() {
		return rrule_byminute;
	}

	public void setRrule_byminute(ArrayList<String> rrule_byminute) {
		this.rrule_byminute = rrule_byminute;
	}

	public ArrayList<String> getRrule_byhour() {
		return rrule_byhour;
	}

	public void setRrule_byhour(ArrayList<String> rrule_byhour) {
		this.rrule_byhour = rrule_byhour;
	}

	public ArrayList<String> getRrule_byday() {
		return rrule_byday;
	}

	public void setRrule_byday(ArrayList<String> rrule_byday) {
		this.rrule_byday = rrule_byday;
	}

	public ArrayList<String> getRrule_bymonthday() {
		return rrule_bymonthday;
	}

	public void setRrule_bymonthday(ArrayList<String> rrule_bymonthday) {
		this.rrule_bymonthday = rrule_bymonthday;
	}

	public ArrayList<String> getRrule_byyearday() {
		return rrule_byyearday;
	}

	public void setRrule_byyearday(ArrayList<String> rrule_byyearday) {
		this.rrule_byyearday = rrule_byyearday;
	}

	public ArrayList<String> getRrule_byweekno() {
		return rrule_byweekno;
	}

	public void setRrule_byweekno(ArrayList<String> rrule_byweekno) {
		this.rrule_byweekno = rrule_byweekno;
	}

	public ArrayList<String> getRrule_bymonth() {
		return rrule_bymonth;
	}

	public void setRrule_bymonth(ArrayList<String> rrule_bymonth) {
		this.rrule_bymonth = rrule_bymonth;
	}

	public ArrayList<String> getRrule_bysetpos() {
		return rrule_bysetpos;
	}

	public void setRrule_bysetpos(ArrayList<String> rrule_bysetpos) {
		this.rrule_bysetpos = rrule_bysetpos;
	}

	public String getRrule_wkst() {
		return rrule_wkst;
	}

	public void setRrule_wkst(String rrule_wkst) {
		this.rrule_wkst = rrule_wkst;
	}

	/**
	 * The calendar field is used for its zone: the Calendars built for expansion and checks are
	 * created in this zone.
	 */
	public TimeZone getTimeZone() {
		return calendar.getTimeZone();
	}

	/**
	 * Changing the zone later affects subsequent expansion and checks, but not parts already
	 * parsed or defaulted from start_date.
	 */
	public void setTimeZone(TimeZone timeZone) {
		calendar.setTimeZone(timeZone);
	}

	public void reInitByDays() {
	}

	// parses an RRULE string into the rule fields
	public void addReccurenceRules(String value) {
		// Null or empty input leaves every field as it is, and the start-date defaults below are
		// not filled in either.
		if (LangUtils.isEmpty(value)) {
			return;
		}
		// Parts are NAME=VALUE pairs separated by ';'; names are compared case-sensitively,
		// unknown names are ignored, and a repeated name keeps its last value.
		ArrayList<String> rules = LangUtils.split(value, ";");
		int nb_rules = rules.size();
		for (int i = 0; i < nb_rules; i++) {
			String content = rules.get(i);
			if (LangUtils.isNotEmpty(content)) {
				ArrayList<String> rule = LangUtils.split(content, "=");
				// A non-empty part with no value ends parsing here, so later parts and the
				// start-date defaults below are not applied.
				if (rule == null || rule.size() < 2) {
					return;
				}
				String rule_value = rule.get(1);
				String rule_name = rule.get(0);
				if (rule_name.equals("FREQ")) {
					rrule_freq = rule_value;
				}
				if (rule_name.equals("UNTIL")) {
					// UNTIL ending with z/Z is in GMT, otherwise in the
					// calendar's time zone
					TimeZone timeZone;
					String until = rule_value;
					if (until.endsWith("z") || until.endsWith("Z")) {
						timeZone = TimeZone.getTimeZone("GMT+0");
					} else {
						timeZone = calendar.getTimeZone();
					}
					// The pattern ends in a literal Z, so this reads the UTC form; when it returns
					// null the digits are read by position below.
					Date d = LangUtils.formatDate(until, "yyyyMMdd'T'HHmmss'Z'", timeZone);
					if (d == null) {
						Calendar dc = Calendar.getInstance(timeZone);
						// yyyyMMddTHHmmss yyyyMMdd
						dc.set(Calendar.YEAR, LangUtils.parseInt(until.substring(0, 4)));
						// Calendar months are 0-based, so the two-digit month is lowered by one; a
						// month of 00 stays 0.
						int month = LangUtils.parseInt(until.substring(4, 6));
						if (month > 0) {
							month--;
						}
						dc.set(Calendar.MONTH, month);
						dc.set(Calendar.DAY_OF_MONTH, LangUtils.parseInt(until.substring(6, 8)));
						// A date-only UNTIL covers the whole of that day, up to 23:59:59.
						dc.set(Calendar.HOUR_OF_DAY, 23);
						dc.set(Calendar.MINUTE, 59);
						dc.set(Calendar.SECOND, 59);
						dc.set(Calendar.MILLISECOND, 0);
						// Values longer than eight characters are read as yyyyMMdd'T'HHmmss, with
						// the time at offsets 9 to 15 replacing the end-of-day default.
						if (until.length() > 8) {
							dc.set(Calendar.HOUR_OF_DAY, LangUtils.parseInt(until.substring(9, 11)));
							dc.set(Calendar.MINUTE, LangUtils.parseInt(until.substring(11, 13)));
							dc.set(Calendar.SECOND, LangUtils.parseInt(until.substring(13, 15)));
						}
						d = dc.getTime();
					}
					if (d != null) {
						rrule_until = d.getTime();
					}
				}
				if (rule_name.equals("COUNT")) {
					rrule_count = LangUtils.parseInt(rule_value);
				}
				if (rule_name.equals("INTERVAL")) {
					rrule_interval = LangUtils.parseInt(rule_value);
				}
				// Each BY part is split on ','; an empty value sets its list back to null so a
				// start-date default below can take its place where one exists.
				if (rule_name.equals("BYSECOND")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_bysecond = null;
					} else {
						rrule_bysecond = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYMINUTE")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_byminute = null;
					} else {
						rrule_byminute = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYHOUR")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_byhour = null;
					} else {
						rrule_byhour = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYDAY")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_byday = null;
					} else {
						rrule_byday = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYMONTHDAY")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_bymonthday = null;
					} else {
						rrule_bymonthday = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYYEARDAY")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_byyearday = null;
					} else {
						rrule_byyearday = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYWEEKNO")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_byweekno = null;
					} else {
						rrule_byweekno = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYMONTH")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_bymonth = null;
					} else {
						rrule_bymonth = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("BYSETPOS")) {
					if (LangUtils.isEmpty(rule_value)) {
						rrule_bysetpos = null;
					} else {
						rrule_bysetpos = LangUtils.split(rule_value, ",");
					}
				}
				if (rule_name.equals("WKST")) {
					rrule_wkst = rule_value;
				}
			}
		}

		// Missing time lists default to the start's second, minute and hour in the calendar's
		// zone, so every instance keeps the series' time of day; a 09:30:00 start gives BYHOUR=9,
		// BYMINUTE=30, BYSECOND=0.
		if (rrule_bysecond == null) {
			int second = LangUtils.getDateFeild(start_date, Calendar.SECOND, calendar.getTimeZone());
			rrule_bysecond = new ArrayList<String>();
			rrule_bysecond.add(String.valueOf(second));
		}

		if (rrule_byminute == null) {
			int minite = LangUtils.getDateFeild(start_date, Calendar.MINUTE, calendar.getTimeZone());
			rrule_byminute = new ArrayList<String>();
			rrule_byminute.add(String.valueOf(minite));
		}

		if (rrule_byhour == null) {
			int hour = LangUtils.getDateFeild(start_date, Calendar.HOUR_OF_DAY, calendar.getTimeZone());
			rrule_byhour = new ArrayList<String>();
			rrule_byhour.add(String.valueOf(hour));
		}

		// A WEEKLY rule without BYDAY repeats on the start's weekday code, e.g. a Tuesday start
		// gives BYDAY=TU; rrule_freq is non-null here because the constructor runs
		// initReccurenceRules first.
		if (rrule_byday == null && rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			int day = LangUtils.getDateFeild(start_date, Calendar.DAY_OF_WEEK, calendar.getTimeZone());
			rrule_byday = new ArrayList<String>();
			rrule_byday.add(dayFromNoDay(day));
		}

		// MONTHLY and YEARLY rules with no day selector fall back to the start's day of month,
		// e.g. a start on the 15th gives BYMONTHDAY=15.
		if (rrule_byday == null && rrule_bymonthday == null && rrule_byyearday == null
				&& (rrule_freq.equals(kRecurrenceFrequencyMonthly) || rrule_freq.equals(kRecurrenceFrequencyYearly))) {
			int monthday = LangUtils.getDateFeild(start_date, Calendar.DAY_OF_MONTH, calendar.getTimeZone());
			rrule_bymonthday = new ArrayList<String>();
			rrule_bymonthday.add(String.valueOf(monthday));

		}
		// YEARLY rules without BYMONTH use the start's month converted from Calendar's 0-based
		// index, so index 2 becomes BYMONTH=3.
		if (rrule_byday == null && rrule_byyearday == null && rrule_bymonth == null && rrule_freq.equals(kRecurrenceFrequencyYearly)) {
			int month = LangUtils.getDateFeild(start_date, Calendar.MONTH, calendar.getTimeZone());
			if (month < 12) {
				month++;
			}
			rrule_bymonth = new ArrayList<String>();
			rrule_bymonth.add(String.valueOf(month));
		}
	}

	/**
	 * init before reput rules
	 */
	public void initReccurenceRules() {
		// FREQ is reset to an empty string rather than null so the equals calls on it elsewhere
		// have a non-null receiver; INTERVAL 1 and WKST MO are the values getRule treats as
		// implied.
		rrule_freq = "";
		rrule_count = 0;
		rrule_until = 0;
		rrule_interval = 1;
		rrule_bysecond = null;
		rrule_byminute = null;
		rrule_byhour = null;
		rrule_byday = null;
		rrule_bymonthday = null;
		rrule_byyearday = null;
		rrule_byweekno = null;
		rrule_bymonth = null;
		rrule_bysetpos = null;
		rrule_wkst = "MO";
	}

	/**
	 * get String of rules
	 */
	public String getRule() {
		// Writes only parts that differ from the reset state: FREQ when non-empty, UNTIL and COUNT
		// when positive, INTERVAL above 1, non-empty BY lists and WKST other than MO; BYHOUR,
		// BYMINUTE and BYSECOND are never written. FREQ=WEEKLY, INTERVAL=2, BYDAY=[MO,WE] gives
		// FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE.
		ArrayList<String> rules = new ArrayList<String>();
		if (LangUtils.isNotEmpty(rrule_freq)) {
			rules.add(LangUtils.format("FREQ=%s", rrule_freq));
		}
		if (rrule_until > 0) {
			rules.add(LangUtils.format("UNTIL=%s", LangUtils.icsDateFormatter( //
					new Date(rrule_until))));
		}
		if (rrule_interval > 1) {
			rules.add(LangUtils.format("INTERVAL=%d", rrule_interval));
		}
		if (rrule_count > 0) {
			rules.add(LangUtils.format("COUNT=%d", rrule_count));
		}
		if (LangUtils.isNotEmpty(rrule_byday)) {
			rules.add(LangUtils.format("BYDAY=%s", TextUtils.join(",", rrule_byday)));
		}
		if (LangUtils.isNotEmpty(rrule_bymonthday)) {
			rules.add(LangUtils.format("BYMONTHDAY=%s", TextUtils.join(",", rrule_bymonthday)));
		}
		if (LangUtils.isNotEmpty(rrule_byyearday)) {
			rules.add(LangUtils.format("BYYEARDAY=%s", TextUtils.join(",", rrule_byyearday)));
		}
		if (LangUtils.isNotEmpty(rrule_byweekno)) {
			rules.add(LangUtils.format("BYWEEKNO=%s", TextUtils.join(",", rrule_byweekno)));
		}
		if (LangUtils.isNotEmpty(rrule_bymonth)) {
			rules.add(LangUtils.format("BYMONTH=%s", TextUtils.join(",", rrule_bymonth)));
		}
		if (LangUtils.isNotEmpty(rrule_bysetpos)) {
			rules.add(LangUtils.format("BYSETPOS=%s", TextUtils.join(",", rrule_bysetpos)));
		}
		if (!"MO".equals(rrule_wkst)) {
			rules.add(LangUtils.format("WKST=%s", rrule_wkst));
		}
		return TextUtils.join(";", rules);
	}

	/**
	 * Returns the start times in millis of instances whose span [start, start + duration] meets
	 * [filter_begin_ts, filter_end_ts], or of every instance up to COUNT, UNTIL or a positive
	 * filter_end_ts when filter_begin_ts is not positive. Instances before start_ts are never
	 * returned.
	 */
	public ArrayList<Long> allOccurencesSince(long filter_begin_ts, long filter_end_ts) {
		ArrayList<Long> occurences = null;
		// An unbounded rule without a complete window is not expanded; null comes back here
		// instead of an empty list, so callers must handle both.
		if ((filter_begin_ts <= 0 || filter_end_ts <= 0) && (rrule_count <= 0) && (rrule_until <= 0)) {
			return null;
		}
		occurences = new ArrayList<Long>();

		boolean dobreak = false;
		// Without COUNT or INTERVAL, expansion starts at the beginning of the period holding
		// (filter_begin_ts - duration), so an instance that started before the filter window but
		// still overlaps it is found. For
		// example, a two-hour event with a filter beginning at 10:00 starts the search from 08:00,
		// moved back to its day, week, month or year.
		Date current_date = realStartTime(filter_begin_ts);
		int count = 0;
		int count_period = 0;
		// With COUNT or INTERVAL, the series' first period is the reference: COUNT expansion
		// starts there, and INTERVAL only advances the period counter up to the filter window.
		if (rrule_count > 0 || rrule_interval > 1) {
			Date window_period = current_date;
			// realStartTime(end_ts) resolves to the period holding start_ts
			current_date = realStartTime(end_ts);
			Date next_period;
			// Only rules without COUNT fast-forward the period counter: for INTERVAL=2 WEEKLY and
			// a window five weeks after the start, the loop takes five steps, leaving
			// count_period=5, so that week is odd and skipped.
			while (rrule_count <= 0 && (next_period = nextPeriod(current_date)) != null
					&& next_period.getTime() <= window_period.getTime()) {
				current_date = next_period;
				count_period++;
			}
		}
		// dc is reused: each period starts with setTime to read its day, month and year, then dc
		// is repointed for the period bounds and the day stepping.
		Calendar dc = Calendar.getInstance(calendar.getTimeZone());
		while (!dobreak) {
			if (rrule_count > 0 && count >= rrule_count) {
				break;
			}
			if (count > MAX_INSTANCES) {
				break;
			}
			// UNTIL and the window end are checked at the period start and again per day and per
			// instance below, since a period can begin before them and end after.
			if (rrule_until > 0 && current_date.getTime() > rrule_until) {
				break;
			}
			if (filter_end_ts > 0 && current_date.getTime() > filter_end_ts) {
				break;
			}
			dc.setTime(current_date);
			int d = dc.get(Calendar.DAY_OF_MONTH);
			int m = dc.get(Calendar.MONTH);
			int y = dc.get(Calendar.YEAR);
			// Both reset every period, so BYSETPOS positions count within one day, week, month or
			// year.
			current_pos = 1;
			old_pos = new ArrayList<java.util.Date>();

			// Only every rrule_interval-th period is expanded; with INTERVAL=2 and FREQ=WEEKLY,
			// periods 0, 2, 4 are expanded and 1, 3 are skipped. The period counter advances even
			// for periods that produce nothing, so the phase stays tied to the series' first
			// period.
			if (count_period % rrule_interval == 0 && checkRule(current_date)) {
				if (rrule_freq.equals(kRecurrenceFrequencyDaily)) { //
					for (int h_it = 0; !dobreak && h_it < rrule_byhour.size(); h_it++) {
						for (int min_it = 0; !dobreak && min_it < rrule_byminute.size(); min_it++) {
							for (int s_it = 0; !dobreak && s_it < rrule_bysecond.size(); s_it++) {
								// Each hour/minute/second combination is rebuilt on the period's
								// day in list order, so BYHOUR=9,17 with one minute and second
								// gives 09:00 as position 1 and 17:00 as position 2.
								dc.set(y, m, d,//
										LangUtils.parseInt(rrule_byhour.get(h_it), 0), //
										LangUtils.parseInt(rrule_byminute.get(min_it), 0), //
										LangUtils.parseInt(rrule_bysecond.get(s_it), 0));
								dc.set(Calendar.MILLISECOND, 0);
								Date date_to_push = dc.getTime();
								long ts_to_push = date_to_push.getTime();
								// checking if current_pos has been asked for
								if (LangUtils.isNotEmpty(rrule_bysetpos) && !rrule_bysetpos.contains(String.valueOf(current_pos))) {
									current_pos++;
									old_pos.add(date_to_push);
								} else {

									// stop because when byhour=22,14 The hour
									// set need to be sorted.
									if (rrule_until > 0 && ts_to_push > rrule_until) {
										dobreak = true;
										break;
									}
									if (filter_end_ts > 0 && ts_to_push > filter_end_ts) {
										dobreak = true;
										break;
									}

									// only add to occurences if it's in between
									// (begin_date, end_date)

									if (ts_to_push >= start_ts) {
										// betweenEnd is the event duration in millis, 0 without an
										// end date; it widens the test so an instance that began
										// before filter_begin_ts but is still running is kept,
										// e.g. a 2-hour event at 09:00 meets a window starting at
										// 10:00.
										int betweenEnd = 0;
										if (end_ts > 0) {
											betweenEnd = (int) (end_ts - start_ts);
											if (betweenEnd < 0)
												betweenEnd = 0;
										}
										if (filter_begin_ts <= 0 || //
												(ts_to_push <= filter_end_ts && (ts_to_push + betweenEnd >= filter_begin_ts))) {
											occurences.add(Long.valueOf(date_to_push.getTime()));
										}
										// count also includes instances outside the window, so
										// COUNT keeps counting from the series start.
										count++;
									}
									current_pos++;
									old_pos.add(date_to_push);

									if ((rrule_count > 0 && count >= rrule_count) || count >= MAX_INSTANCES) {
										dobreak = true;
										break;
									}
								}
							}
						}
					}
				} else {
					// initiating array which contains all dates matching the
					// recurrence rule for the current frequency unit
					// being (week, month or year)
					Date period_begin = null, until = null;
					// Period bounds are [period_begin, until): the week from LangUtils'
					// first-day-of-week move, or the month or year built from midnight of its
					// first day. Only WEEKLY, MONTHLY and YEARLY reach here, because checkRule
					// returns false for any other frequency.
					if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
						period_begin = LangUtils.cc_dateByMovingToFirstDayOfWeek(current_date);
						until = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingWeek(period_begin);
					} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
						dc.set(y, m, 1, 0, 0, 0);
						dc.set(Calendar.MILLISECOND, 0);
						period_begin = dc.getTime();
						dc.add(Calendar.MONTH, 1);
						until = dc.getTime();
					} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
						dc.set(y, Calendar.JANUARY, 1, 0, 0, 0);
						dc.set(Calendar.MILLISECOND, 0);
						period_begin = dc.getTime();
						dc.add(Calendar.YEAR, 1);
						until = dc.getTime();
					}

					// We lookup for all matching days
					for (Date it_date = period_begin; it_date.getTime() < until.getTime(); it_date = dc.getTime()) {
						long it_date_ts = it_date.getTime();
						if (rrule_until > 0 && it_date_ts > rrule_until) {
							break;
						}
						if (filter_end_ts > 0 && it_date_ts > filter_end_ts) {
							break;
						}
						if (checkDay(it_date)) {
							for (int h_it = 0; !dobreak && h_it < rrule_byhour.size(); h_it++) {
								for (int min_it = 0; !dobreak && min_it < rrule_byminute.size(); min_it++) {
									for (int s_it = 0; !dobreak && s_it < rrule_bysecond.size(); s_it++) {
										// A separate Calendar builds each instance, so dc stays
										// free for the day stepping at the end of this loop.
										Calendar cc = Calendar.getInstance(calendar.getTimeZone());
										cc.setTime(it_date);
										cc.set(Calendar.HOUR_OF_DAY, LangUtils.parseInt(rrule_byhour.get(h_it), 0));
										cc.set(Calendar.MINUTE, LangUtils.parseInt(rrule_byminute.get(min_it), 0));
										cc.set(Calendar.SECOND, LangUtils.parseInt(rrule_bysecond.get(s_it), 0));
										cc.set(Calendar.MILLISECOND, 0);
										Date date_to_push = cc.getTime();
										long ts_to_push = date_to_push.getTime();
										// checking if current_pos has been
										// asked
										// for
										if (LangUtils.isNotEmpty(rrule_bysetpos) && (!rrule_bysetpos.contains(String.valueOf(current_pos)))) {
											current_pos++;
											old_pos.add(date_to_push);
										} else {
											if (rrule_until > 0 && ts_to_push > rrule_until) {
												dobreak = true;
												break;
											}
											if (filter_end_ts > 0 && ts_to_push > filter_end_ts) {
												dobreak = true;
												break;
											}

											// only add to occurences if it's in
											// between (begin_date, end_date)
											if (ts_to_push >= start_ts) {
												int betweenEnd = 0;
												if (end_ts > 0) {
													betweenEnd = (int) (end_ts - start_ts);
													if (betweenEnd < 0)
														betweenEnd = 0;
												}
												if (filter_begin_ts <= 0 //
														|| (ts_to_push <= filter_end_ts && (ts_to_push + betweenEnd) >= filter_begin_ts)) {
													occurences.add(Long.valueOf(date_to_push.getTime()));
												}
												count++;
											}
											current_pos++;
											old_pos.add(date_to_push);
											if ((rrule_count > 0 && count >= rrule_count) || count >= MAX_INSTANCES) {
												dobreak = true;
												break;
											}
										}
									}
								}
							}
						}

						// dc is rebuilt from it_date and moved one day ahead; the loop header
						// reads it back as the next it_date, crossing month and year ends through
						// Calendar's own rollover.
						dc = Calendar.getInstance(calendar.getTimeZone());
						dc.setTime(it_date);
						dc.add(Calendar.DAY_OF_YEAR, 1);
					}

					// checking if some BYSETPOS rules have to be applied to
					// reduce
					// the day's recurrences
					if (rrule_bysetpos instanceof ArrayList) { // there are some
																// BYSETPOS rules
																// to apply to
																// the last
																// recurrence
						// browsing the BYSETPOS rules
						for (int it_pos = 0; it_pos < rrule_bysetpos.size(); it_pos++) {
							// Positive positions were already taken while generating; only
							// negative ones act here, once old_pos holds every instance of the
							// period.
							int pos = LangUtils.parseInt(rrule_bysetpos.get(it_pos), 0);

							if (pos < 0) { // rule rfc2445 - p.118: setpos < 0
											// "indicates an occurrence from the end
											// of the set rather than the start.
											// If preceded by a positive value,
											// as in "+n", it MUST be ignored".
								pos = Math.abs(pos);
								// Reversing makes -1 the period's last instance: with
								// BYDAY=MO,TU,WE,TH,FR and BYSETPOS=-1 in a MONTHLY rule, old_pos
								// holds every weekday of the month and index 0 of the reversed
								// list is the last one.
								ArrayList<Date> last_matching_dates = LangUtils.reverse(old_pos);
								// the current BYSETPOS pos is an available position
								if (pos - 1 >= 0 && pos - 1 < last_matching_dates.size()) {
									Date matching_date = last_matching_dates.get(pos - 1);
									// only add to occurences if it's in between
									// (begin_date, end_date)
									if (matching_date != null && matching_date.getTime() >= start_ts) {
										occurences.add(Long.valueOf(matching_date.getTime()));
										count++;
									}
									if ((rrule_count > 0 && count >= rrule_count) || count >= MAX_INSTANCES) {
										break;
									}
								}
							}
						}
					}
				}
			}

			// The counter advances for every period, expanded or skipped, which keeps INTERVAL
			// phase; a null from nextPeriod for an unknown frequency ends the walk.
			count_period++;
			current_date = nextPeriod(current_date);
			if (current_date == null) {
				break;
			}
		}

		// The result is a new list in generation order: by period, then by day, then by
		// BYHOUR/BYMINUTE/BYSECOND list order, with negative-BYSETPOS picks after that period's
		// other instances.
		ArrayList<Long> occurrences_without_exdates = new ArrayList<Long>();
		for (int i = 0; i < occurences.size(); i++) {
			long occurence = occurences.get(i);
			occurrences_without_exdates.add(Long.valueOf(occurence));
		}
		return occurrences_without_exdates;
	}

	/**
	 * startDate must be non-null; a null endDate means no duration and a null zone means the
	 * device default. start_date and calendar are set before parsing because the defaults read
	 * them, and rules are reset first because addReccurenceRules only overwrites parts present in
	 * the string.
	 */
	public KiwiEventRecurrence(//
			Date startDate, Date endDate, TimeZone timeZone, String rrule) {

		start_date = startDate;
		start_ts = start_date.getTime();
		end_ts = endDate == null ? 0 : endDate.getTime();
		if (timeZone == null) {
			calendar = Calendar.getInstance();
		} else {
			calendar = Calendar.getInstance(timeZone);
		}

		initReccurenceRules();
		addReccurenceRules(rrule);
	}

	/**
	 * Shifts start back by the duration, start - (end_ts - start_ts), then moves it to its
	 * period's beginning via LangUtils, using cc_dateByMovingToLastDay for DAILY; an empty or
	 * unknown frequency leaves the shifted time unmoved.
	 */
	private Date realStartTime(long start) {
		
		Date next = new Date(start - end_ts + start_ts);
		if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
			next = LangUtils.cc_dateByMovingToLastDay(next);
		} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentWeek(next);
		} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentMonth(next);
		} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheCurrentYear(next);
		}
		return next;
	}

	/**
	 * Moves to the next period with the LangUtils move matching the frequency, and returns null
	 * for an empty or unknown frequency, which ends expansion.
	 */
	public Date nextPeriod(Date date) {
		Date next = null;
		if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
			next = LangUtils.cc_dateByMovingToFollowingDay(date);
		} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingWeek(date);
		} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingMonth(date);
		} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
			next = LangUtils.cc_dateByMovingToFirstDayOfTheFollowingYear(date);
		}
		return next;
	}

	/**
	 * copies this recurrence with new begin and end dates
	 */
	public KiwiEventRecurrence copyWithBeginDate(Date date, Date endDate) {
		// The copy is rebuilt from getRule text, so BYHOUR, BYMINUTE and BYSECOND are re-derived
		// from the new start, while BY parts held here, including ones defaulted from the old
		// start such as a WEEKLY BYDAY, carry over.
		KiwiEventRecurrence recurrence = new KiwiEventRecurrence(date, //
				endDate,//
				getTimeZone(), //
				getRule());
		return recurrence;
	}

	/**
	 * COUNT gives start plus count-1 periods (days and weeks as fixed millis, months and years
	 * through Calendar), UNTIL gives rrule_until, and the earlier of the two wins; with neither,
	 * Long.MAX_VALUE stands for no end. FREQ=WEEKLY;COUNT=4 gives start_date + 21 days.
	 */
	public long lastOccurrenceDateTime() {
		if (rrule_count > 0 || rrule_until > 0) {
			long lastTime_until = 0;
			long lastTime_count = 0;
			if (rrule_until > 0) {
				lastTime_until = rrule_until;
			}
			if (rrule_count > 0) {
				int count = LangUtils.max(0, rrule_count - 1);
				long interval = 0;
				if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
					interval = kDayInterval;
				} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
					interval = 7 * kDayInterval;
				} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
					lastTime_count = addPeriods(Calendar.MONTH, count);
				} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
					lastTime_count = addPeriods(Calendar.YEAR, count);
				}
				if (interval != 0) {
					lastTime_count = start_date.getTime() + count * interval;
				}
			}

			long lastDateTime;
			if (lastTime_until == 0 && lastTime_count == 0) {
				lastDateTime = kRecurrenceOcurrTimeLastest;
			} else if (lastTime_until == 0) {
				lastDateTime = LangUtils.min(kRecurrenceOcurrTimeLastest, lastTime_count);
			} else if (lastTime_count == 0) {
				lastDateTime = LangUtils.min(kRecurrenceOcurrTimeLastest, lastTime_until);
			} else {
				lastDateTime = LangUtils.min(//
						kRecurrenceOcurrTimeLastest, //
						LangUtils.min(lastTime_count, lastTime_until));
			}
			return lastDateTime;
		} else {
			return kRecurrenceOcurrTimeLastest;
		}
	}

	/**
	 * Tests one day in the calendar's zone against BYMONTH, then BYDAY, then BYMONTHDAY, then
	 * BYYEARDAY for YEARLY; each present part must match, and an absent part lets the day through.
	 */
	public boolean checkDay(Date date) {
		Calendar dc = Calendar.getInstance(calendar.getTimeZone());
		dc.setTime(date);

		int d = dc.get(Calendar.DAY_OF_MONTH);
		int m = dc.get(Calendar.MONTH);
		int y = dc.get(Calendar.YEAR);
		String day = dayFromNoDay(dc.get(Calendar.DAY_OF_WEEK));

		if (LangUtils.isNotEmpty(rrule_bymonth) && !rrule_bymonth.contains(LangUtils.format("%d", m + 1))) {
			return false;
		}
		boolean is_weekly = rrule_freq.equals(kRecurrenceFrequencyWeekly);
		if (LangUtils.isNotEmpty(rrule_byday)) {
			if (!is_weekly) { // works in case of monthly and yearly frequencies
								// only (if FREQ=WEEKLY, BYDAY works as days of
								// the week)
				Pattern p = Pattern.compile("([A-Z]+)", Pattern.CASE_INSENSITIVE);
				Matcher mather;
				boolean found = false;
				for (int it_wd = 0; it_wd < rrule_byday.size(); it_wd++) { // browsing
																			// BYDAY
																			// rules
					String byday = rrule_byday.get(it_wd);
					mather = p.matcher(byday);
					String str_day;
					int str_number = 0;
					if (mather.find()) {
						// The signed number before the letters is the ordinal: "2MO" gives 2 and
						// MO, "-1FR" gives -1 and FR, and plain "MO" has an empty prefix parsed as
						// 0, meaning every Monday of the date's month.
						str_number = LangUtils.parseInt(byday.substring(0, mather.start()), 0);
						str_day = byday.substring(mather.start());
					} else {
						str_day = byday;
					}
					ArrayList<Date> matching_dates = findWeeksDay(y, m, str_number, str_day);
					for (Date dd : matching_dates) {
						if (LangUtils.daysBetweenDate(dd, date, calendar.getTimeZone()) == 0) {
							found = true;
							break;
						}
					}

				}
				if (!found) {
					return false;
				}
			} else if (!rrule_byday.contains(day)) { // works only in case of the
														// weekly frequency with
														// day given by its two
														// letters code
				return false;
			}
		}

		// works in case of monthly and yearly frequencies only (if
		// FREQ=WEEKLY, BYMONTHDAY doesn't work)
		if (!is_weekly && LangUtils.isNotEmpty(rrule_bymonthday)) {
			Calendar ca = Calendar.getInstance(calendar.getTimeZone());
			ca.add(Calendar.MONTH, m);
			// month_days_count is the length of the date's own month; a negative BYMONTHDAY counts
			// from its end, so in a 30-day month d=30 gives d_neg=-1 and d=29 gives -2.
			int month_days_count = dc.getActualMaximum(Calendar.DATE);
			int d_neg = (d - 1 - month_days_count); // negative timestamp to list
													// the days from the end of
													// the month (-1 for last
													// day of the month, -2 for
													// the day before...)
			boolean found = false;
			for (int it_md = 0; it_md < rrule_bymonthday.size(); it_md++) { // browsing
																				// BYMONTHDAY
																				// rules
				int md = LangUtils.parseInt(rrule_bymonthday.get(it_md), 0); // n
																				// current
																				// BYMONTHDAY
																				// rule
				if (d == md || d_neg == md) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		boolean is_yearly = rrule_freq.equals(kRecurrenceFrequencyYearly);

		// works only in case of yearly frequency
		if (is_yearly) {
			if (LangUtils.isNotEmpty(rrule_byyearday)) {

				Calendar ca = Calendar.getInstance(calendar.getTimeZone());
				ca.set(y, Calendar.JANUARY, 1, 0, 0, 0);
				dc.set(Calendar.MILLISECOND, 0);
				Date yearBegin = ca.getTime();
				// dayOff is the whole-day difference between the start of this date and the start
				// of the year, built from local midnights and rounded across a daylight-saving shift.
				int dayOff = Math.round((float) (LangUtils.cc_dateByMovingToBeginningOfDay(date).getTime() - //
					LangUtils.cc_dateByMovingToBeginningOfDay(yearBegin)//
						.getTime()) / kDayInterval);
				for (int it_yd = 0; it_yd < rrule_byyearday.size(); it_yd++) {
					int year_day = LangUtils.parseInt(rrule_byyearday.get(it_yd), 0);
					// Only positive BYYEARDAY values are compared, with day 1 matching dayOff 0,
					// the year's first day; zero or negative values never match.
					if (year_day > 0) {
						if (dayOff == year_day - 1) {
							return true;
						}
					}
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Coarse test on a period's date before its days are scanned. DAILY checks that day's month,
	 * day of month and weekday; WEEKLY checks month and day of month of the date passed in;
	 * MONTHLY checks only the month; YEARLY always passes, and any other frequency fails so its
	 * periods produce nothing.
	 */
	public boolean checkRule(Date date) {

		Calendar ca = Calendar.getInstance(calendar.getTimeZone());
		ca.setTime(date);
		int weekDay = ca.get(Calendar.DAY_OF_WEEK);
		String day = dayFromNoDay(weekDay);
		int d = ca.get(Calendar.DAY_OF_MONTH);
		int m = ca.get(Calendar.MONTH);

		if (rrule_freq.equals(kRecurrenceFrequencyDaily)) {
			if (LangUtils.isEmpty(rrule_bymonth) || rrule_bymonth.contains(String.valueOf(m + 1))) {
				if (LangUtils.isEmpty(rrule_bymonthday) || rrule_bymonthday.contains(String.valueOf(d))) {
					if (LangUtils.isEmpty(rrule_byday) || rrule_byday.contains(day)) {
						return true;
					}
				}
			}
		} else if (rrule_freq.equals(kRecurrenceFrequencyWeekly)) {
			if (LangUtils.isEmpty(rrule_bymonth) || rrule_bymonth.contains(String.valueOf(m + 1))) {
				if (LangUtils.isEmpty(rrule_bymonthday) || rrule_bymonthday.contains(String.valueOf(d))) {
					return true;
				}
			}
		} else if (rrule_freq.equals(kRecurrenceFrequencyMonthly)) {
			if (LangUtils.isEmpty(rrule_bymonth) || rrule_bymonth.contains(String.valueOf(m + 1))) {
				return true;
			}
		} else if (rrule_freq.equals(kRecurrenceFrequencyYearly)) {
			return true;
		}

		return false;
	}

	/**
	 * Builds English text from FREQ, INTERVAL, BYDAY, COUNT and UNTIL; the other BY parts add
	 * nothing. FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=5 gives "Every 2 Weeks on " plus each code
	 * through GoogleUtils.fullWeekdayNameFromAbbreviation joined by ", ", then ", repeat 5 times".
	 */
	public String summary() {
		StringBuilder repeat = new StringBuilder();

		boolean stopParsingByDay = false;
		if (rrule_interval == 1) {
			// An interval-1 WEEKLY rule with exactly five days and neither SA nor SU becomes
			// "Every Weekday" and suppresses the day list below.
			if (rrule_freq.equals(kRecurrenceFrequencyWeekly) && (rrule_byday.size() == 5) && !rrule_byday.contains("SU") && !rrule_byday.contains("SA")) {
				repeat.append("Every Weekday");
				stopParsingByDay = true;
			} else {
				// Any frequency other than DAILY, WEEKLY or MONTHLY, an empty one included, is
				// worded as yearly.
				repeat.append(rrule_freq.equals(kRecurrenceFrequencyDaily) ? "Daily" : (rrule_freq.equals(kRecurrenceFrequencyWeekly) ? "Weekly" : (rrule_freq.equals(kRecurrenceFrequencyMonthly) ? "Monthly" : "Yearly")));
			}

		} else {
			String s = rrule_freq.equals(kRecurrenceFrequencyDaily) ? "Days" : (rrule_freq.equals(kRecurrenceFrequencyWeekly) ? "Weeks" : (rrule_freq.equals(kRecurrenceFrequencyMonthly) ? "Months" : "Years"));
			repeat.append(LangUtils.format("Every %d %s", rrule_interval, s));
		}
		if (LangUtils.isNotEmpty(rrule_byday) && !stopParsingByDay) {

			if (rrule_byday.size() == 7) {
				repeat.append("on all days");
			} else if ((rrule_byday.size() == 5) && !rrule_byday.contains("SU") && !rrule_byday.contains("SA")) {
				repeat.append("on weekdays");
			} else {
				repeat.append(" on ");
				for (int i = 0; i < rrule_byday.size(); i++) {
					String day = rrule_byday.get(i);
					repeat.append(GoogleUtils.fullWeekdayNameFromAbbreviation(day));
					if (i < rrule_byday.size() - 1) {
						repeat.append(", ");
					}
				}
			}

		}

		if (LangUtils.isNotEmpty(rrule_byyearday)) {
		}
		if (LangUtils.isNotEmpty(rrule_bysetpos)) {
		}
		if (LangUtils.isNotEmpty(rrule_bymonthday)) {
		}
		if (LangUtils.isNotEmpty(rrule_bymonth)) {
		}
		if (rrule_count > 0) {
			repeat.append(LangUtils.format(", repeat %d times", rrule_count));
		}
		if (rrule_until > 0) {
			// UNTIL is shown as a date in the device's default locale and time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
			Date date = new Date(rrule_until);
			repeat.append(LangUtils.format(", until %s", formatter.format(date)));
		}
		return repeat.toString();
	}

	/**
	 * Adds amount of field to start_date in the calendar's zone, so months and years keep the time
	 * of day, with Calendar clamping a day past a shorter month's end to its last day.
	 */
	private long addPeriods(int field, int amount) {
		Calendar cc = Calendar.getInstance(calendar.getTimeZone());
		cc.setTime(start_date);
		cc.add(field, amount);
		return cc.getTimeInMillis();
	}

	/**
	 * Maps a Calendar.DAY_OF_WEEK value to its two-letter RRULE code, or an empty string for
	 * values outside SUNDAY to SATURDAY.
	 */
	private String dayFromNoDay(int day) {
		String s = "";
		switch (day) {
		case Calendar.MONDAY:
			s = "MO";
			break;
		case Calendar.TUESDAY:
			s = "TU";
			break;
		case Calendar.WEDNESDAY:
			s = "WE";
			break;
		case Calendar.THURSDAY:
			s = "TH";
			break;
		case Calendar.FRIDAY:
			s = "FR";
			break;
		case Calendar.SATURDAY:
			s = "SA";
			break;
		case Calendar.SUNDAY:
			s = "SU";
			break;
		default:
			break;
		}

		return s;
	}

	/**
	 * Inverse of dayFromNoDay, case-insensitive; empty or unknown codes give 0, which is not a
	 * DAY_OF_WEEK value.
	 */
	public int noDayFromDay(String day) {
		int i = 0;
		if (!LangUtils.isEmpty(day)) {
			if (day.equalsIgnoreCase("SU")) {
				i = Calendar.SUNDAY;
			} else if (day.equalsIgnoreCase("MO")) {
				i = Calendar.MONDAY;
			} else if (day.equalsIgnoreCase("TU")) {
				i = Calendar.TUESDAY;
			} else if (day.equalsIgnoreCase("WE")) {
				i = Calendar.WEDNESDAY;
			} else if (day.equalsIgnoreCase("TH")) {
				i = Calendar.THURSDAY;
			} else if (day.equalsIgnoreCase("FR")) {
				i = Calendar.FRIDAY;
			} else if (day.equalsIgnoreCase("SA")) {
				i = Calendar.SATURDAY;
			}
		}
		return i;
	}

	/**
	 * Returns the dates in the given 0-based month that fall on week_day. An ordinal of 0 means
	 * all of them, a positive ordinal n means the n-th such weekday, and a negative ordinal counts back
	 * from the month's last day.
	 */
	public ArrayList<Date> findWeeksDay(int year, int month, int ordinal, String week_day) {
		int week_day_n = noDayFromDay(week_day);
		ArrayList<Date> dates = new ArrayList<Date>();
		if (ordinal >= 0) {
			if (month >= 0) {
				Calendar dc = Calendar.getInstance(calendar.getTimeZone());
				// walking from the month's first week_day, i counts that weekday's occurrences
				dc.set(year, month, 1, 0, 0, 0);
				dc.set(Calendar.MILLISECOND, 0);
				// Offset to the month's first week_day is (target - first + 7) % 7: a month
				// beginning on WEDNESDAY (4) with target MONDAY (2) gives 5, landing on day 6.
				dc.add(Calendar.DATE, (week_day_n - dc.get(Calendar.DAY_OF_WEEK) + 7) % 7);
				// Steps by 7 days until the month changes, with i as the 1-based ordinal of each
				// week_day found.
				for (int i = 1; dc.get(Calendar.MONTH) == month; i++) {
					if (ordinal == 0 || ordinal == i) {
						Date date = dc.getTime();
						dates.add(date);
					}
					dc.add(Calendar.DATE, 7);
				}
			}
		} else {
			if (month >= 0) {
				int nth = Math.abs(ordinal); // rule rfc2445 - p.118: setpos < 0
												// "indicates an occurrence from
												// the end of the set rather than
												// the start.
				Calendar c = Calendar.getInstance(calendar.getTimeZone());
				// Day 0 of the next month is, under Calendar's lenient handling, the last day of
				// this month; for month 11 the year rolls over too.
				c.set(year, month + 1, 0, 0, 0, 0); // set day to day minus 1 day
													// from next month
				Date date = c.getTime();
				c.set(year, month, 1, 0, 0, 0);
				long begin_month_ts = c.getTimeInMillis();

				int count = 0;
				// Walks backward a day at a time down to the first of the month, counting matching
				// weekdays, so ordinal -1 picks the last one and -2 the one before it.
				for (Calendar dc = null; date.getTime() >= begin_month_ts; //
						dc.add(Calendar.DATE, -1), date = dc.getTime()) // decrement
																		// current
																		// date
																		// by 1
																		// day
				{
					dc = Calendar.getInstance(calendar.getTimeZone());
					dc.setTime(date);
					if ((dc.get(Calendar.DAY_OF_WEEK) == week_day_n)) {
						count++;
						if ((nth == 0 || count == nth)) {
							dates.add(date);
						}
					}
				}
			}
		}
		return dates;
	}

}
