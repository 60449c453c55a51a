/*
 * Schedules alarms that start LocalNotifyService. Any broadcast to this receiver reschedules two
 * repeating alarms, a daily one at 08:00 and a weekly one on Friday at 16:00, each tagged by a
 * notify type extra and kept apart by its own request code. setEventStartNotification, on a
 * background thread, reads today's calendar events and sets a one-shot alarm for each popup
 * reminder still ahead, carrying the event, its formatted start and its title.
 */
package com.draviria.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class LocalNotifyBroadcastReceiver extends BroadcastReceiver {

    /**
     * every day notification
     */
    public static final int NOTIFY_TYPE_DAYLY = 0;
    /**
     * weekly notifition
     */
    public static final int NOTIFY_TYPE_WEEKLY_FRIDAY = 1;
    /**
     * android calendar notification
     */
    public static final int NOTIFY_TYPE_EVENTS_START = 2;
    public static final String LOCAL_NOTIFY_TEXT = "local_notify_text";
    /**
     * event object
     */
    public static final String LOCAL_NOTIFY_EVENT = "local_notify_event";
    /**
     * event start time
     */
    public static final String LOCAL_NOTIFY_TIME = "local_notify_time";
    public static final String LOCAL_NOTIFY_TITLE = "local_notify_title";
    /**
     * 1 receiver = 1 service = 1 request
     * request code differentiates receiver management
     */
    private static final int REQUEST_CODE_DAYLY = 0;
    private static final int REQUEST_CODE_WEEKLY_FRIDAY = 1;
    private static final int REQUEST_CODE_EVENTS_START = 2;

    /**
     * Every broadcast, whatever its action, redoes the same scheduling; FLAG_CANCEL_CURRENT
     * replaces the earlier alarms instead of piling them up.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This is the Broadcast Receiver that is in charge of setting the notification alarm
        setNotificationAlarm(context);
    }

    /**
     * The same Intent is reused for both alarms with only its extra changed; request codes 0 and 1
     * keep the two PendingIntents distinct, since PendingIntent matching ignores extras.
     */
    public static void setNotificationAlarm(Context context) {
        Intent intent = new Intent(context, LocalNotifyService.class);
        intent.putExtra(LOCAL_NOTIFY_TEXT, NOTIFY_TYPE_DAYLY);

        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = PendingIntent.getService(context, REQUEST_CODE_DAYLY, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        long triggerTime = getTriggerTime();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LogUtils.d("zzzzzzzzzzzt: triggerTime = %s", format.format(triggerTime));
        // RTC alarms use wall-clock time and do not wake the device; 86400000 ms is 24 hours.
        alarm.setRepeating(AlarmManager.RTC, triggerTime, 86400000L, pending);


        long triggerTimeWeeklyFriday = getTriggerTimeWeeklyFriday();
        // setting the weekly notify type as intent extra
        intent.putExtra(LOCAL_NOTIFY_TEXT, NOTIFY_TYPE_WEEKLY_FRIDAY);
        LogUtils.d("zzzzzzzzzzzt:  triggerTimeWeeklyFriday = %s", format.format(triggerTimeWeeklyFriday));
        PendingIntent pendingWeeklyFriday = PendingIntent.getService(context, REQUEST_CODE_WEEKLY_FRIDAY, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // 604800000 ms is seven days.
        alarm.setRepeating(AlarmManager.RTC, triggerTimeWeeklyFriday, 604800000L, pendingWeeklyFriday);
    }

    /**
     * Events run from the start to the end of today, and reminders whose fire time is already past
     * are skipped. For an event starting at 10:00 with a 15-minute popup reminder the target is
     * 09:45, scheduled only if the current time is 09:45 or earlier.
     */
    public static void setEventStartNotification(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmManager alarm = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                Date date = new Date();
                ArrayList<GoogleEvent> events = KiwiManager.eventManager.googleEventsFromDate(
                        LangUtils.cc_dateByMovingToBeginningOfDay(date),
                        LangUtils.cc_dateByMovingToEndOfDay(date, false));
                if (!LangUtils.isEmpty(events)) {
                    ArrayList<Long> addedList = new ArrayList<Long>();
                    for (GoogleEvent e : events) {
                        ArrayList<GoogleReminder> rs = e.getGoogleReminders();
                        if (!LangUtils.isEmpty(rs)) {
                            for (GoogleReminder r : rs) {
                                // Only popup reminders raise a local alarm; other methods are
                                // ignored.
                                if ("popup".equals(r.getMethod())) {
                                    long targetTimeS = e.getDtStart().getTime() - 1000L * 60 * r.getMinutes();
                                    if (targetTimeS >= date.getTime()) {
                                        Intent intent = new Intent(context, LocalNotifyService.class);
                                        intent.putExtra(LOCAL_NOTIFY_TEXT, NOTIFY_TYPE_EVENTS_START);
                                        intent.putExtra(LOCAL_NOTIFY_EVENT, e);
                                        intent.putExtra(LOCAL_NOTIFY_TIME, LangUtils.formatStartDate(e.getDtStart()));
                                        intent.putExtra(LOCAL_NOTIFY_TITLE, e.getTitle());
                                        // The request code is taken before getNextTimeStamp grows
                                        // addedList, so alarms get 50, 51, 52 and so on in order;
                                        // with FLAG_UPDATE_CURRENT, a code reused from an earlier
                                        // run has its extras replaced.
                                        PendingIntent pending = PendingIntent.getService(context,
                                                addedList.size() + 50, intent,
                                                PendingIntent.FLAG_UPDATE_CURRENT);
                                        long target = getNextTimeStamp(addedList, targetTimeS);
                                        LogUtils.w("jjjjjjjjjjjjjjjjj target %s targetTimeS %s", target, targetTimeS);
                                        // Cancelling first drops any alarm still held under this
                                        // request code before the new time is set.
                                        alarm.cancel(pending);
                                        alarm.set(AlarmManager.RTC, target, pending);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }).start();
    }

    // Returns the first timestamp from t on that is not yet in addedList, and records it there.
    private static long getNextTimeStamp(ArrayList<Long> addedList, long t) {
        // A clash moves the time forward one millisecond per taken value, recursing: if
        // 09:45:00.000 and .001 are taken, t becomes 09:45:00.002, so every returned time is
        // unique within one run.
        if (LangUtils.isEmpty(addedList)) {
            addedList.add(t);
        } else {
            if (addedList.contains(t)) {
                t = getNextTimeStamp(addedList, t + 1);
            } else {
                addedList.add(t);
            }
        }
        return t;
    }


    /**
     * Today at 08:00:00.000 local time, or tomorrow if that moment has passed; at 09:30 the result
     * is 08:00 the next day.
     */
    private static long getTriggerTime() {
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.set(Calendar.HOUR_OF_DAY, 8);
        gCalendar.set(Calendar.MINUTE, 0);
        gCalendar.set(Calendar.SECOND, 0);
        gCalendar.set(Calendar.MILLISECOND, 0);

        // If current time is past specified time, add one day
        if (gCalendar.before(new GregorianCalendar())) {
            gCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return gCalendar.getTimeInMillis();
    }


    /**
     * Friday 16:00 of the current calendar week, moved seven days on if already past. On a
     * Wednesday that is two days ahead; at 17:00 on that Friday it becomes the following Friday.
     */
    private static long getTriggerTimeWeeklyFriday() {
        GregorianCalendar gCalendar = new GregorianCalendar();
        gCalendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
        gCalendar.set(Calendar.HOUR_OF_DAY, 16);
        gCalendar.set(Calendar.MINUTE, 0);
        gCalendar.set(Calendar.SECOND, 0);
        gCalendar.set(Calendar.MILLISECOND, 0);

        // If current time is past specified time, add one week
        if (gCalendar.before(new GregorianCalendar())) {
            gCalendar.add(Calendar.DATE, 7);
        }

        return gCalendar.getTimeInMillis();
    }
}
