package com.draviria.utils;

import android.content.Context;
import android.provider.Settings;

import com.draviria.location.LocationCoordinate2D;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for strings, parsing, collections and dates. Date helpers without a time zone
 * argument work in the device's default time zone; weeks start on Monday, as the RRULE default
 * WKST=MO.
 */
public final class LangUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String ICS_UTC_PATTERN = "yyyyMMdd'T'HHmmss'Z'";
    /**
     * 62 characters, so getRandomString draws indexes 0 to 61.
     */
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Formatters are pooled; releasing in finally returns one even when format throws.
     */
    private static final FormatterPool formatterPool = new FormatterPool();
    private static final ArrayList<byte[]> bytesPool = new ArrayList<byte[]>();
    private static final SecureRandom random = new SecureRandom();

    private LangUtils() { }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * String.format through a pooled FormatterWrapper; a bad pattern or mismatched arguments
     * give the pattern itself.
     */
    public static String format(String format, Object... args) {
        FormatterWrapper fw = formatterPool.acquire();
        try {
            return fw.format(format, args);
        } finally {
            formatterPool.release(fw);
        }
    }

    /**
     * "" becomes null, so JSONObject.putOpt leaves the key out.
     */
    public static String emptyAsNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String toString(Object[] array) {
        return Arrays.toString(array);
    }

    public static String utf8String(byte[] data, String def) {
        if (data == null) {
            return def;
        }
        // Malformed UTF-8 bytes become replacement characters instead of failing.
        return new String(data, Charset.forName("UTF-8"));
    }

    /**
     * Borrows a buffer of at least size bytes; give it back with releaseBytes.
     */
    public static byte[] acquireBytes(int size) {
        synchronized (bytesPool) {
            for (int i = 0; i < bytesPool.size(); i++) {
                // First fit, not best fit: a request may get a much larger pooled buffer. The
                // buffer leaves the pool, so two borrowers never share it.
                if (bytesPool.get(i).length >= size) {
                    return bytesPool.remove(i);
                }
            }
        }
        // New buffers are allocated outside the lock. Pooled buffers keep their old contents.
        return new byte[size];
    }

    public static void releaseBytes(byte[] buffer) {
        if (buffer == null) {
            return;
        }
        synchronized (bytesPool) {
            // A buffer released twice is kept once, so it is never handed to two borrowers.
            for (byte[] b : bytesPool) {
                if (b == buffer) {
                    return;
                }
            }
            bytesPool.add(buffer);
        }
    }

    /**
     * Random letters and digits, e.g. the salt sent with a password.
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // SecureRandom with a bound gives each of the 62 characters an equal chance.
            sb.append(RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The ANDROID_ID read by SysUtils.initialize, or read here if initialize has not run yet.
     */
    public static String getDeviceID(Context ctx) {
        String id = SysUtils.ANDROID_ID;
        if (isEmpty(id)) {
            // Still null if the system holds no value.
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }

    /**
     * A new Google event id, stored with its "calendarId#" prefix (see GoogleEvent); the part after
     * '#' uses only 0-9 and a-f, which Google accepts in event ids.
     */
    public static String generateGoogleUID(long calendarId) {
        // A UUID without its dashes is 32 characters.
        return calendarId + "#" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Boolean as is, a number is true when not 0, a string when "true" or a non-zero number.
     */
    public static boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // longValue truncates, so 0.5 gives false.
            return ((Number) value).longValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // "TRUE", "1" and "-3" give true; "0", "yes" and "1.0" give false.
            return "true".equalsIgnoreCase(s) || parseLong(s, 0) != 0;
        }
        return false;
    }

    public static int parseInt(Object value, int def) {
        if (value instanceof Number) {
            // intValue truncates and wraps: 3.9 gives 3, and a long beyond int range wraps around.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Trimmed, so " 12 " parses; "12.5" gives def.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * 0 when the text is not a number.
     */
    public static int parseInt(String value) {
        return parseInt(value, 0);
    }

    public static long parseLong(Object value, long def) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    /**
     * null and JSONObject.NULL give null, anything else its toString.
     */
    public static String parseString(Object value) {
        return parseString(value, null);
    }

    public static String parseString(Object value, String def) {
        if (value == null || value == JSONObject.NULL) {
            return def;
        }
        return value.toString();
    }

    public static int intValue(String value, int def) {
        return parseInt(value, def);
    }

    /**
     * The entry at the ordinal held in value (a Number or a numeric String). A null or out of
     * range value gives the first entry.
     */
    public static <T> T getEnumObj(T[] values, Object value) {
        if (values == null || values.length == 0) {
            return null;
        }
        // -1 marks an unreadable value, which then falls to the first entry below.
        int index = parseInt(value, -1);
        if (index < 0 || index >= values.length) {
            return values[0];
        }
        return values[index];
    }

    public static <T> T getFirstObj(List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }

    public static <T> T getLastObj(List<T> list) {
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> ArrayList<T> reverse(List<T> list) {
        ArrayList<T> result = new ArrayList<T>(list);
        Collections.reverse(result);
        return result;
    }

    /**
     * The elements at the given indexes, in list order.
     */
    public static <T> ArrayList<T> objectsAtIndexes(List<T> list, Set<Integer> indexes) {
        ArrayList<T> result = new ArrayList<T>();
        for (int i = 0; i < list.size(); i++) {
            // Indexes beyond the list are ignored; the result follows list order, not set order.
            if (indexes.contains(i)) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    /**
     * Splits on the literal separator, keeping empty parts: "FREQ=" gives ["FREQ", ""]. Null or
     * empty text gives an empty list.
     */
    public static ArrayList<String> split(String s, String separator) {
        ArrayList<String> result = new ArrayList<String>();
        if (isEmpty(s)) {
            return result;
        }
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) >= 0) {
            result.add(s.substring(start, index));
            // "a,,b" split on "," gives ["a", "", "b"]; a trailing separator adds a final "".
            start = index + separator.length();
        }
        result.add(s.substring(start));
        return result;
    }

    /**
     * Puts the value only when it is not null.
     */
    public static void addKeyValueIntoDict(HashMap<String, Object> dict, String key, Object value) {
        if (value != null) {
            dict.put(key, value);
        }
    }

    /**
     * Puts the value only when it is not null; a JSONException is swallowed.
     */
    public static void addKeyValueIntoJson(JSONObject json, String key, Object value) {
        if (value != null) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * A new map with those of the keys that dict holds.
     */
    public static HashMap<String, Object> dictionaryWithValuesForKeys(HashMap<String, Object> dict, List<String> keys) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (dict != null) {
            for (String key : keys) {
                if (dict.containsKey(key)) {
                    result.put(key, dict.get(key));
                }
            }
        }
        return result;
    }

    /**
     * Keys of either map whose values are not equal, a key missing from one map counting as a null
     * value there.
     */
    public static ArrayList<String> differentKeysCompareWith(HashMap<String, Object> a, HashMap<String, Object> b) {
        HashMap<String, Object> dictA = a == null ? new HashMap<String, Object>() : a;
        HashMap<String, Object> dictB = b == null ? new HashMap<String, Object>() : b;
        ArrayList<String> keys = new ArrayList<String>();
        for (String key : dictA.keySet()) {
            Object va = dictA.get(key);
            Object vb = dictB.get(key);
            // Compares with equals, so Integer 1 and Long 1 count as different.
            if (va == null ? vb != null : !va.equals(vb)) {
                keys.add(key);
            }
        }
        for (String key : dictB.keySet()) {
            // A key only in b counts only when its value is not null.
            if (!dictA.containsKey(key) && dictB.get(key) != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }

    public static int max(int a, int b) {
        return Math.max(a, b);
    }

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static boolean isSameLocation(LocationCoordinate2D location, double latitude, double longitude) {
        // Within 0.000001 degree on both axes, roughly 0.1 m of latitude.
        return location != null && Math.abs(location.getLatitude() - latitude) < 0.000001
                && Math.abs(location.getLongitude() - longitude) < 0.000001;
    }

    /**
     * a - b in milliseconds.
     */
    public static long timeIntervalSinceDate(Date a, Date b) {
        return a.getTime() - b.getTime();
    }

    public static Date dateByAddingTimeInterval(Date date, long millis) {
        return new Date(date.getTime() + millis);
    }

    /**
     * Adds calendar days, keeping the clock time across daylight-saving changes.
     */
    public static Date dateByAddingTimeDay(Date date, long days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.add keeps the clock time, so a day across a daylight-saving change is 23 or 25
        // hours long; days is cast to int.
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    /**
     * Calendar days from b's day to a's day in the default time zone, e.g. a on Mar 5 23:00 and b
     * on Mar 4 01:00 give 1.
     */
    public static int daysBetweenDate(Date a, Date b) {
        return daysBetweenDate(a, b, null);
    }

    /**
     * Calendar days from b's day to a's day in tz (null = default). Integer.MAX_VALUE when a date
     * is null.
     */
    public static int daysBetweenDate(Date a, Date b, TimeZone tz) {
        if (a == null || b == null) {
            // Integer.MAX_VALUE marks a missing date, far from any real day difference.
            return Integer.MAX_VALUE;
        }
        TimeZone zone = tz == null ? TimeZone.getDefault() : tz;
        return (int) (dayNumber(a, zone) - dayNumber(b, zone));
    }

    /**
     * Calendar days from date's day to today, 0 when date is today.
     */
    public static int daysToToday(Date date) {
        return daysBetweenDate(new Date(), date);
    }

    /** Days since 1970-01-01 of the local calendar day holding date. */
    private static long dayNumber(Date date, TimeZone tz) {
        // The zone offset at that instant turns UTC into local wall time, so days change at local
        // midnight.
        long local = date.getTime() + tz.getOffset(date.getTime());
        long day = local / DAY_MS;
        // Java division rounds toward zero; before 1970 a negative remainder steps back one day,
        // so -1 ms is day -1, not 0.
        return local % DAY_MS < 0 ? day - 1 : day;
    }

    /**
     * Returns one of the two instances (callers compare with ==): a when equal, the other when one
     * is null.
     */
    public static Date earlierDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // When the dates are equal, b.before(a) is false and a is returned.
        return b.before(a) ? b : a;
    }

    /**
     * Returns one of the two instances (callers compare with ==): a when equal, the other when one
     * is null.
     */
    public static Date laterDate(Date a, Date b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return b.after(a) ? b : a;
    }

    public static boolean equalOrBefore(Date a, Date b) {
        return !a.after(b);
    }

    public static boolean equalOrAfter(Date a, Date b) {
        return !a.before(b);
    }

    /**
     * Reads a recurrence id, which holds the occurrence start in milliseconds; null when it is not
     * a number.
     */
    public static Date dateFromString(String s) {
        // Long.MIN_VALUE marks "not a number", so the text of that exact value also gives null.
        long time = parseLong(s, Long.MIN_VALUE);
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    /**
     * Parses (despite the name) text with the pattern in tz (null = default); null when it does not
     * match.
     */
    public static Date formatDate(String text, String pattern, TimeZone tz) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps
        // digits and AM/PM independent of the device language.
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.US);
        df.setTimeZone(tz == null ? TimeZone.getDefault() : tz);
        try {
            // Parsing is lenient by default, so an out of range day rolls over; text after the
            // match is ignored.
            return df.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * iCalendar UTC form, e.g. "20240131T093000Z".
     */
    public static String icsDateFormatter(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(ICS_UTC_PATTERN, Locale.US);
        // Always UTC, to match the trailing 'Z'.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * Clock time of an event start, e.g. "9:30 AM".
     */
    public static String formatStartDate(Date date) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat("h:mm a", Locale.US).format(date);
    }

    /**
     * Calendar.get(field) for date in tz (null = default).
     */
    public static int getDateFeild(Date date, int field, TimeZone tz) {
        Calendar c = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
        c.setTime(date);
        return c.get(field);
    }

    public static int getDay(Date date) {
        return getDateFeild(date, Calendar.DAY_OF_MONTH, null);
    }

    /**
     * 0-based month, as Calendar.MONTH.
     */
    public static int getMonth(Date date) {
        return getDateFeild(date, Calendar.MONTH, null);
    }

    public static int getYear(Date date) {
        return getDateFeild(date, Calendar.YEAR, null);
    }

    /**
     * Local date from fields, month 0-based; out of range fields roll over (hour 24 is the next
     * day's 0:00).
     */
    public static Date getDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes the milliseconds and the other fields that getInstance takes from the
        // current time.
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTime();
    }

    private static Calendar beginningOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Midnight at the start of the Monday-first week holding date. */
    private static Calendar beginningOfWeek(Date date) {
        Calendar c = beginningOfDay(date);
        // Sunday (1) gives (1 - 2 + 7) % 7 = 6, six days back; Monday gives 0.
        int offset = (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        c.add(Calendar.DAY_OF_MONTH, -offset);
        return c;
    }

    public static Date cc_dateByMovingToBeginningOfDay(Date date) {
        return beginningOfDay(date).getTime();
    }

    /**
     * For an exclusive all-day end (next midnight, as Google keeps it): midnight at the start of
     * the day holding the instant before it, so Mar 4 00:00 gives Mar 3 00:00.
     */
    public static Date google_dateByMovingToBeginningOfDay(Date date) {
        // Subtracting 1 ms moves only an exact midnight to the previous day; Mar 4 10:00 still
        // gives Mar 4 00:00.
        return beginningOfDay(new Date(date.getTime() - 1)).getTime();
    }

    /**
     * The last millisecond of date's day (23:59:59.999), or with exclusiveEnd the next midnight,
     * which is how Google all-day events end.
     */
    public static Date cc_dateByMovingToEndOfDay(Date date, boolean exclusiveEnd) {
        Calendar c = beginningOfDay(date);
        // Adding a calendar day rather than 24 hours keeps the end right on 23- and 25-hour days.
        c.add(Calendar.DAY_OF_MONTH, 1);
        if (!exclusiveEnd) {
            c.add(Calendar.MILLISECOND, -1);
        }
        return c.getTime();
    }

    /** Midnight starting the day after date. */
    public static Date cc_dateByMovingToFollowingDay(Date date) {
        Calendar c = beginningOfDay(date);
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** Midnight starting the day before date. */
    public static Date cc_dateByMovingToLastDay(Date date) {
        Calendar c = beginningOfDay(date);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** Monday 00:00 of date's week. */
    public static Date cc_dateByMovingToFirstDayOfWeek(Date date) {
        return beginningOfWeek(date).getTime();
    }

    /** Monday 00:00 of date's week. */
    public static Date cc_dateByMovingToFirstDayOfTheCurrentWeek(Date date) {
        return beginningOfWeek(date).getTime();
    }

    public static Date cc_dateByMovingToFirstDayOfTheCurrentMonth(Date date) {
        Calendar c = beginningOfDay(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date cc_dateByMovingToFirstDayOfTheCurrentYear(Date date) {
        Calendar c = beginningOfDay(date);
        // Day 1 of the year is January 1.
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    /** Monday 00:00 of the week after date's week. */
    public static Date cc_dateByMovingToFirstDayOfTheFollowingWeek(Date date) {
        Calendar c = beginningOfWeek(date);
        c.add(Calendar.DAY_OF_MONTH, 7);
        return c.getTime();
    }

    public static Date cc_dateByMovingToFirstDayOfTheFollowingMonth(Date date) {
        Calendar c = beginningOfDay(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        // The day is set to 1 first, so adding a month lands on the 1st of the next month.
        c.add(Calendar.MONTH, 1);
        return c.getTime();
    }

    public static Date cc_dateByMovingToFirstDayOfTheFollowingYear(Date date) {
        Calendar c = beginningOfDay(date);
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.YEAR, 1);
        return c.getTime();
    }

    /**
     * The calendar day of dayOf with the clock time of timeOf, both read in tz (null = default).
     */
    public static Date cc_dateByMovingToSpecifiedDay(Date timeOf, Date dayOf, TimeZone tz) {
        Calendar c = tz == null ? Calendar.getInstance() : Calendar.getInstance(tz);
        c.setTime(dayOf);
        // The day fields are read before setTime(timeOf) replaces them.
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        c.setTime(timeOf);
        // set(year, month, day) leaves the hour, minute, second and millisecond of timeOf; both
        // dates are read in the same zone.
        c.set(year, month, day);
        return c.getTime();
    }
}
