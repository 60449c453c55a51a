/*
 * Converts Google Calendar data between JSON, the app's own reminder, notification and contact
 * objects, and the date text formats Google uses. Reminder and notification lists go to JSON
 * through each element's propertiesJson and come back through the create…ByJson factories; an
 * empty or unparseable input gives null, or "" for the string variants. Date parsers log and
 * return null on failure, and formatters return "" for a null date; every date method builds its
 * own SimpleDateFormat, so no formatter is shared between calls. The remaining helpers convert
 * reminder units, match an email against configured Google connections, render weekday rules and
 * build database uids.
 */
package com.draviria.google.calendar;

import android.annotation.SuppressLint;

import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.setting.KiwiConnection;
import com.draviria.user.KiwiUser;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUtils {
	/**
	 * Returns null, not an empty array, when LangUtils reports the list empty; null elements are
	 * skipped, so the array can be shorter than the list.
	 */
	public static JSONArray getJsonOfReminder(ArrayList<GoogleReminder> reminders) {
		JSONArray arrReminders = null;
		if (!LangUtils.isEmpty(reminders)) {
			arrReminders = new JSONArray();
			for (GoogleReminder r : reminders) {
				if (r == null) {
					continue;
				}
				JSONObject remiderJson = r.propertiesJson();
				arrReminders.put(remiderJson);
			}
		}
		return arrReminders;
	}

	/**
	 * An empty list and a null list both come out as "", so whoever stores this string cannot tell
	 * them apart.
	 */
	public static String getJsonStringOfReminder(ArrayList<GoogleReminder> reminders) {
		JSONArray arrReminders = getJsonOfReminder(reminders);
		return arrReminders == null ? "" : arrReminders.toString();
	}

	/**
	 * Malformed JSON is swallowed here: arrReminders stays null and the overload below returns
	 * null, exactly as for an empty array.
	 */
	public static ArrayList<GoogleReminder> parseJsonForReminder(String json) {
		JSONArray arrReminders = null;
		try {
			arrReminders = new JSONArray(json);
		} catch (JSONException e) {
		}
		return parseJsonForReminder(arrReminders);
	}

	/**
	 * Elements the factory rejects (returns null for) are dropped rather than stored as null
	 * entries.
	 */
	public static ArrayList<GoogleReminder> parseJsonForReminder(JSONArray json) {
		ArrayList<GoogleReminder> reminders = null;
		if (json != null && json.length() > 0) {
			reminders = new ArrayList<GoogleReminder>();
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonReminder = WebUtils.getJsonObject(json, i);
				GoogleReminder r = GoogleReminder.createRemingerByJson(jsonReminder);
				if (r != null) {
					reminders.add(r);
				}
			}
		}
		return reminders;
	}

	/**
	 * The array is wrapped under the "notificationSettings" key, which is the key
	 * parseJsonForNotifications reads back; renaming one side breaks the round trip. If put
	 * throws, the empty object is still returned.
	 */
	public static JSONObject getJsonOfNotifications(ArrayList<GoogleNotification> reminders) {
		JSONObject notifications = null;
		if (!LangUtils.isEmpty(reminders)) {
			JSONArray arrReminders = new JSONArray();
			for (GoogleNotification r : reminders) {
				if (r == null) {
					continue;
				}
				JSONObject remiderJson = r.propertiesJson();
				arrReminders.put(remiderJson);
			}

			JSONObject json = new JSONObject();
			try {
				json.put("notificationSettings", arrReminders);
			} catch (Exception e) {
			}
			notifications = json;
		}
		return notifications;
	}

	public static String getJsonStringOfNotifications(ArrayList<GoogleNotification> reminders) {
		JSONObject obj =  getJsonOfNotifications(reminders);
		return obj == null ? "" : obj.toString();
	}

	public static ArrayList<GoogleNotification> parseJsonForNotifications(String json) {
		JSONObject obj = WebUtils.parseJsonObject(json);
		return parseJsonForNotifications(obj);
	}

	/**
	 * Unlike the reminder parser, an object holding an empty "notificationSettings" array yields
	 * an empty list, while a missing array or an empty object yields null.
	 */
	public static ArrayList<GoogleNotification> parseJsonForNotifications(JSONObject json) {
		ArrayList<GoogleNotification> reminders = null;
		if (json != null && json.length() > 0) {
			JSONArray arr = WebUtils.getJsonArray(json, "notificationSettings");
			if (arr != null) {
				reminders = new ArrayList<GoogleNotification>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject jsonReminder = WebUtils.getJsonObject(arr, i);
					GoogleNotification r = GoogleNotification.createNotificationByJson(jsonReminder);
					if (r != null) {
						reminders.add(r);
					}
				}
			}
		}
		return reminders;
	}

	/**
	 * Each attendee object becomes a contact through KiwiContact.contactFromGoogleJson; null
	 * results are left out of the list.
	 */
	public static ArrayList<KiwiContact> parseJsonForAttendees(JSONArray json) {
		ArrayList<KiwiContact> reminders = null;
		if (json != null && json.length() > 0) {
			reminders = new ArrayList<KiwiContact>();
			for (int i = 0; i < json.length(); i++) {
				JSONObject jsonReminder = WebUtils.getJsonObject(json, i);
				KiwiContact r = KiwiContact.contactFromGoogleJson(jsonReminder);
				if (r != null) {
					reminders.add(r);
				}
			}
		}
		return reminders;
	}

	/**
	 * The first pattern reads a numeric offset such as "+0800". If that fails, the second reads a
	 * trailing literal Z as GMT, e.g. "2015-03-01T10:00:00Z". A value with fractional seconds such
	 * as ".000Z" matches neither pattern and gives null.
	 */
	public static Date parseGoogleStartDateTime(String dateTime) {
		String formatter = "yyyy-MM-dd'T'HH:mm:ssZ";
		SimpleDateFormat df = new SimpleDateFormat(formatter);

		Date date = null;
		try {
			date = df.parse(dateTime);
		} catch (Exception ex) {
			df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				LogUtils.w(" parse Google date error %s try again", dateTime);
				date = df.parse(dateTime);
			} catch (Exception e) {
				LogUtils.w(" parse Google date error %s twice",  dateTime);
			}
		}
		return date;
	}

	/**
	 * Timed ids like "20150301T100000Z" are read in GMT, all-day ids like "20150301" in the device
	 * zone. The fallback accepts a timed id without the trailing Z, still as GMT.
	 */
	public static Date parseGoogleRecurrencId(String dateTime,boolean isallday) {
		String formatter = isallday?"yyyyMMdd":"yyyyMMdd'T'HHmmss'Z'";
		SimpleDateFormat df = new SimpleDateFormat(formatter);
		df.setTimeZone(isallday?TimeZone.getDefault():TimeZone.getTimeZone("GMT"));
		Date date = null;
		try {
			date = df.parse(dateTime);
		} catch (Exception ex) {
			LogUtils.w(" parseGoogleRecurrencId date error %s try again ", dateTime);
			df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				date = df.parse(dateTime);
			} catch (Exception e) {
				LogUtils.w(" parseGoogleRecurrencId date error %s twice", dateTime);
			}
		}
		return date;
	}

	/**
	 * Yields midnight of the given date in the chosen zone; an empty id falls back to the device
	 * zone. TimeZone.getTimeZone maps an unknown id to GMT.
	 */
	public static Date parseGoogleAlldayDateTime(String dateTime, String timeZoneid) {
		String formatter = "yyyy-MM-dd";
		SimpleDateFormat df = new SimpleDateFormat(formatter);
		if (LangUtils.isNotEmpty(timeZoneid)) {
			df.setTimeZone(TimeZone.getTimeZone(timeZoneid));
		} else {
			df.setTimeZone(TimeZone.getDefault());
		}
		Date date = null;
		try {
			date = df.parse(dateTime);
		} catch (Exception ex) {
			LogUtils.w(" parseGoogleAlldayDateTime error %s", dateTime);
		}
		return date;
	}

	/**
	 * Same as passing an empty zone id: the date is read in the device's default zone.
	 */
	public static Date parseGoogleAlldayDateTime(String dateTime) {
		return parseGoogleAlldayDateTime(dateTime, TimeZone.getDefault().getID());
	}

	/**
	 * Expects millisecond UTC text such as "2015-03-01T10:00:00.000Z"; an empty input returns null
	 * without logging.
	 */
	public static Date parseGoogleCreatedTime(String dateTime) {
		Date date = null;
		if (!LangUtils.isEmpty(dateTime)) {
			String formatter = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			SimpleDateFormat df = new SimpleDateFormat(formatter);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				date = df.parse(dateTime);
			} catch (Exception ex) {
				LogUtils.w(" parseGoogleCreatedTime error %s", dateTime);
			}
		}
		return date;
	}

	/**
	 * A null zone leaves the formatter on the device zone; with the same zone this is the inverse
	 * of parseGoogleAlldayDateTime.
	 */
	public static String formatGoogleAlldayTime(Date d, TimeZone timezone) {
		String alltime = "";
		if (d == null) {
			alltime = "";
		} else {
			String formatter = "yyyy-MM-dd";
			SimpleDateFormat df = new SimpleDateFormat(formatter);
			if (timezone != null) {
				df.setTimeZone(timezone);
			}
			alltime = df.format(d);
		}
		return alltime;
	}

	/**
	 * Produces an offset with a colon, as Google expects, from the RFC 822 offset SimpleDateFormat
	 * writes.
	 */
	@SuppressLint("SimpleDateFormat") 
	public static String formatGoogleStartTime(Date d, TimeZone timezone) {
		String startTime = "";
		if (d == null) {
			startTime = "";
		} else {
			String formatter = "yyyy-MM-dd'T'HH:mm:ssZ";
			SimpleDateFormat df = new SimpleDateFormat(formatter);
			if (timezone != null) {
				df.setTimeZone(timezone);
			}

			startTime = df.format(d);
			// turn the "+hhmm" offset into "+hh:mm"
			if (startTime != null && startTime.length() > 2 && !":".equals(startTime
					.substring(startTime.length() - 3, startTime.length() - 2))) {
				// The last two digits are split off: "...T10:00:00+0800" becomes "...T10:00:00+08"
				// then ":" then "00", giving "+08:00". The colon test above keeps an
				// already-colonised offset from being changed again.
				startTime = new StringBuilder(startTime.substring(0, startTime.length() - 2))
				.append(":").append(startTime.substring(startTime.length() - 2)).toString();
			}
		}
		return startTime;
	}

	/**
	 * Always GMT with milliseconds, matching what parseGoogleCreatedTime reads.
	 */
	public static String formatGoogleCreatedTime(Date d) {
		String formatTime = "";
		if (d == null) {
			formatTime = "";
		} else {
			String formatter = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
			SimpleDateFormat df = new SimpleDateFormat(formatter);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			formatTime = df.format(d);
		}
		return formatTime;
	}

	/**
	 * Mirrors the first patterns of parseGoogleRecurrencId: 10:00 UTC on 1 March 2015 gives
	 * "20150301T100000Z", and as all-day "20150301" in the device zone.
	 */
	public static String formatRecurrenceIdTime(Date d, boolean allday) {
		String formatTime = "";
		if (d == null) {
			formatTime = "";
		} else {
			String formatter = null;
			formatter = allday ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'";
			SimpleDateFormat df = new SimpleDateFormat(formatter);
			df.setTimeZone(allday?TimeZone.getDefault():TimeZone.getTimeZone("GMT"));
			formatTime = df.format(d);
		}
		return formatTime;
	}

	/**
	 * With a calendar, only that calendar's connection email counts and a missing connection means
	 * false; without one, any configured Google connection with the same email counts. The
	 * comparison is case-sensitive, and an empty email is never self.
	 */
	public static boolean isSelf(String email, GoogleCalendar radarCalendar) {
		boolean isself = false;
		if (!LangUtils.isEmpty(email)) {
			if (radarCalendar != null) {
				KiwiConnection conn = radarCalendar.getGoogleConnection();
				LogUtils.d("isSelf email %s connection %s", email, conn == null
						? conn : conn.getEmail());
				isself = conn == null ? false : email.equals(conn.getEmail());
			} else {
				ArrayList<KiwiConnection> connections = KiwiManager.settingManager.googleCalendars();
				if (LangUtils.isNotEmpty(connections)) {
					for (KiwiConnection c : connections) {
						if (email.equals(c.getEmail())) {
							isself = true;
							break;
						}
					}
				}
			}
		}
		return isself;
	}

	/**
	 * A null or empty list gives null. Null elements become null entries, so the output keeps the
	 * input's length and order.
	 */
	public static ArrayList<KiwiReminder> transferRemindersFromGoogleToKiwi(ArrayList<GoogleReminder> googles) {
		ArrayList<KiwiReminder> reminders = null;
		if (LangUtils.isEmpty(googles)) {
			reminders = null;
		} else {
			reminders = new ArrayList<KiwiReminder>();
			for (GoogleReminder g : googles) {
				KiwiReminder k = GoogleUtils.transferReminderFromGoogleToKiwi(g);
				reminders.add(k);
			}
		}
		return reminders;
	}

	/**
	 * Same shape as the Google-to-app conversion: null for empty input and a null entry for each
	 * null element.
	 */
	public static ArrayList<GoogleReminder> transferRemindersFromKiwiToGoogle(ArrayList<KiwiReminder> kiwis) {
		ArrayList<GoogleReminder> reminders = null;
		if (LangUtils.isEmpty(kiwis)) {
			reminders = null;
		} else {
			reminders = new ArrayList<GoogleReminder>();
			for (KiwiReminder g : kiwis) {
				GoogleReminder k = GoogleUtils.transferReminderFromKiwiToGoogle(g);
				reminders.add(k);
			}
		}
		return reminders;
	}

	/**
	 * The method "email" maps to email and "sms" to SMS; any other method, null included, becomes
	 * a popup. Minutes are copied as the advance with the minute unit.
	 */
	public static KiwiReminder transferReminderFromGoogleToKiwi(GoogleReminder g) {
		KiwiReminder ret = null;
		if (g == null) {
			ret = null;
		} else {
			ret = new KiwiReminder();
			ret.setType("email".equals(g.getMethod()) ? KiwiReminder.ReminderType.ReminderTypeEmail 
					: "sms".equals(g.getMethod()) ? KiwiReminder.ReminderType.ReminderTypeSMS
					: KiwiReminder.ReminderType.ReminderTypePopup);
			ret.setAdvance(g.getMinutes());
			ret.setUnit(KiwiReminder.TimeUnit.TimeUnitMin);
		}
		return ret;
	}

	/**
	 * The advance is turned into minutes with int arithmetic: 2 days gives 2880, 1 week 10080 and
	 * 90 seconds 1, since the division truncates. A unit matching none of the branches leaves 0.
	 */
	public static GoogleReminder transferReminderFromKiwiToGoogle(KiwiReminder kiwi) {
		GoogleReminder ret = null;
		if (kiwi == null) {
			ret = null;
		} else {
			ret = new GoogleReminder();
			ret.setMethod(kiwi.getType() == KiwiReminder.ReminderType.ReminderTypeEmail ? "email" 
					: kiwi.getType() == KiwiReminder.ReminderType.ReminderTypeSMS ? "sms" : "popup");
			int min = 0;
			if (kiwi.getUnit() == KiwiReminder.TimeUnit.TimeUnitDay) {
				min = kiwi.getAdvance() * 24 * 60;
			} else if (kiwi.getUnit() == KiwiReminder.TimeUnit.TimeUnitWeek) {
				min = kiwi.getAdvance() * 24 * 60 * 7;
			} else if (kiwi.getUnit() == KiwiReminder.TimeUnit.TimeUnitHour) {
				min = kiwi.getAdvance() * 60;
			} else if (kiwi.getUnit() == KiwiReminder.TimeUnit.TimeUnitSec) {
				min = kiwi.getAdvance() / 60;
			} else if (kiwi.getUnit() == KiwiReminder.TimeUnit.TimeUnitMin) {
				min = kiwi.getAdvance();
			}
			ret.setMinutes(min);
		}
		return ret;
	}

	/**
	 * Objects of different classes are never the same. Dates count as the same when b equals the
	 * date LangUtils.cc_dateByMovingToSpecifiedDay derives from a and b, and all other values fall
	 * back to equals.
	 */
	public static boolean isSame(Object a, Object b) {
		boolean issame = true;
		if (a == b) {
			issame = true;
		} else if (a == null || b == null) {
			issame = false;
		} else if (!a.getClass().equals(b.getClass())) {
			issame = false;
		} else if (a instanceof Date) {
			Date da = (Date) a;
			Date db = (Date) b;
			Date db2 = LangUtils.cc_dateByMovingToSpecifiedDay(da, db, null);
			LogUtils.w("issame a %s b %s %s", a, b, b.equals(db2));
			issame = b.equals(db2);
		} else {
			issame = a.equals(b);
		}
		return issame;
	}

	/**
	 * Splits an rule day such as "2MO" into its leading number and its letters, giving "2nd
	 * Monday"; "3WE" gives "3rd Wednesday". The suffix depends only on the last digit, and when
	 * the number is 0 or missing no ordinal is added. The argument must not be null.
	 */
	public static String fullWeekdayNameFromAbbreviation(String abbr) {
		Pattern p = Pattern.compile("([A-Z]+)", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(abbr);
		int number = 0;
		String day = "";
		if (m.find()) {
			day = abbr.substring(m.start(), m.end());
			number = LangUtils.parseInt(abbr.subSequence(0, m.start()), 0);
		}
		String numStr = "";
		if (number > 0) {
			switch (number % 10) {
			case 1:
				numStr = LangUtils.format("%dst", number);
				break;
			case 2: 
				numStr = LangUtils.format("%dnd", number);
				break;
			case 3: 
				numStr = LangUtils.format("%drd", number);
				break;
			default:
				numStr = LangUtils.format("%dth", number);
				break;
			}
		}
		String dayname = "";
		if (day.equalsIgnoreCase("SU")) {
			dayname = "Sunday";
		} else if (day.equalsIgnoreCase("MO")) {
			dayname = "Monday";
		} else if (day.equalsIgnoreCase("TU")) {
			dayname = "Tuesday";
		} else if (day.equalsIgnoreCase("WE")) {
			dayname = "Wednesday";
		} else if (day.equalsIgnoreCase("TH")) {
			dayname = "Thursday";
		} else if (day.equalsIgnoreCase("FR")) {
			dayname = "Friday";
		} else if (day.equalsIgnoreCase("SA")) {
			dayname = "Saturday";
		}
		if (LangUtils.isNotEmpty(numStr)) {
			dayname = LangUtils.format("%s %s", numStr, dayname);
		}
		return dayname;
	}

	/**
	 * Expects the text to contain "UNTIL=". For "FREQ=DAILY;UNTIL=20150301T100000Z;COUNT=5" the
	 * ';' sits at index 16, the length of a timed value, so the result is "20150301T100000Z". With
	 * no ';' within that range, the value runs to the first CRLF when before28 is set, otherwise
	 * to the end.
	 */
	public static String getUntilTime(String recurrence, boolean before28) {
		String rrule = recurrence.trim();
		int start = rrule.indexOf("UNTIL=") + "UNTIL=".length();
		String remain = rrule.substring(start);
		int index = remain.indexOf(";");
		if (index < 0 || index > 16) {
			if (before28) {
				if (remain.contains("\r\n")) {
					index = remain.indexOf("\r\n");
				} else {
					index = remain.length();
				}
			} else {
				index = remain.length();
			}
		}
		String rs = remain.substring(0, index);
		return rs;
	}

	/**
	 * Returns null when the session has no self user. With a calendar, the address comes from its
	 * Google connection, so that connection must not be null; without one, the login email is
	 * used.
	 */
	public static KiwiContact googleSelfContact(GoogleCalendar calendar) {
		KiwiUser mSelfUser = KiwiManager.sessionManager.getSelfUser();
		KiwiContact selfcontact = mSelfUser == null ? null : new KiwiContact();
		if (mSelfUser != null) {
			selfcontact.setName(mSelfUser.getName());
			selfcontact.setAvatar(mSelfUser.getHeaderPicUrl());
			selfcontact.setType(KiwiContact.KiwiContactType.KiwiContactTypeGoogle);
			selfcontact.setAddress(calendar == null ? mSelfUser.getLoginEmail() : calendar.getGoogleConnection().getEmail());
			selfcontact.setSelf(true);
		}
		return selfcontact;
	}

	/**
	 * Prefixes the calendar id and '#': rid "abc" with id 7 gives "7#abc". An rid already
	 * containing '#' is returned unchanged, so applying this twice is harmless, and a null rid
	 * stays null.
	 */
	public static String getDBUidFromRid(String rid, long calendarID) {
		String dbid = rid;
		if (rid != null && !rid.contains("#")) {
			dbid = new StringBuilder(calendarID + "").append("#").append(rid).toString();
		}
		return dbid;
	}
}
