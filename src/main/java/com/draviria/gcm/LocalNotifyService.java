/*
 * A started service that posts local reminders, chosen by the int extra "local_notify_text": 0
 * builds a morning summary from the count of today's events, 1 posts a fixed Friday message, and 2
 * announces that an event is starting. For kind 2 the serialized event is looked up again in the
 * database by its UID. It is announced only if the stored event exists, is neither deleted nor
 * "cancelled", and has a popup reminder whose fire time falls within 10 seconds of now. Texts go
 * to KiwiGCMManager.sendNotification with id -8, -9 or -1, and any exception is printed rather
 * than rethrown.
 */
package com.draviria.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.draviria.event.KiwiEvent;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.home.MainActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Date;

public class LocalNotifyService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so the service is reached only through start
		// intents.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// getInt yields 0 when the key is absent, which selects the morning summary. A null
			// intent or null extras throws here, and the outer catch absorbs it.
			int iText = intent.getExtras().getInt("local_notify_text");
			String title = intent.getStringExtra("local_notify_title");
			String time = intent.getStringExtra("local_notify_time");
			GoogleEvent event = (GoogleEvent) intent.getSerializableExtra("local_notify_event");
			if (iText == 2 && event != null) {
				// The stored copy is reloaded because the serialized extra reflects the event as
				// it was when the alarm was set, so later edits or deletions would otherwise be
				// missed.
				GoogleEvent dDBEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
				boolean bRemind = false;
				if (dDBEvent == null) {
					bRemind = false;
				}else if (LangUtils.isEmpty(dDBEvent.getGoogleReminders())) {
					bRemind = false;
				}else {
					// only remind if a popup reminder is due within 10 seconds of now
					for (GoogleReminder reminder : dDBEvent.getGoogleReminders()) {
						if ("popup".equals(reminder.getMethod())) {
							// For example, a start of 10:00:00 with a 15-minute reminder subtracts
							// 900000 ms, giving 09:45:00. Firing at 09:45:05 gives an offset of
							// 5000, so the reminder is shown; at 09:45:12 it is not.
							long lTargetTimeStamp = dDBEvent.getDtStart().getTime() - 60000L * reminder.getMinutes();
							long offTIme = Math.abs(lTargetTimeStamp - System.currentTimeMillis());
							LogUtils.d("jjjjjjjjj  targetTimeStamp %s offTIme %s", lTargetTimeStamp, offTIme);
							if (Math.abs(offTIme) < 10000L) {
								bRemind = true;
								break;
							}
						}
					}
				}
				LogUtils.d("jjjjjjjjj   %s isValid = %s", dDBEvent == null, bRemind); 
				if (dDBEvent != null) {
					LogUtils.w("jjjjjjjjj   isDeleted %s getStatus = %s", dDBEvent.isDeleted(),dDBEvent.getStatus()); 
				}
				// Stale, deleted, cancelled or not-due events end the call here, before any text
				// is built.
				if (dDBEvent == null || dDBEvent.isDeleted() || "cancelled".equals(dDBEvent.getStatus())) {
					return super.onStartCommand(intent, flags, startId);
				}else if (!bRemind) {
					return super.onStartCommand(intent, flags, startId);
				}
			}
			String text = null;
			// Unknown kinds leave text null, so the check after the switch sends nothing for them.
			int iId = -8;
			switch (iText) {
			case 0: {
				Date date = new Date();
				ArrayList<KiwiEvent> eventL = null;
				if (KiwiManager.eventManager != null) {
					eventL = KiwiManager.eventManager.eventsFromDate(LangUtils.cc_dateByMovingToBeginningOfDay(date), 
							LangUtils.cc_dateByMovingToEndOfDay(date, false));
				}
				if (eventL != null && eventL.size() > 0) {
					if (eventL.size() == 1) {
						text = getResources().getString(R.string.local_notify_tip_good_morning_2);
					}else {
						// With three events today the format string receives "3"; exactly one
						// event uses a separate singular string.
						text = String.format(getResources().getString(R.string.local_notify_tip_good_morning_0), Integer.toString(eventL.size()));
					}
				}else {
					text = getResources().getString(R.string.local_notify_tip_good_morning_1);
				}
				iId = -8;
			}
				break;
			case 1: {
				iId = -9;
				text = getResources().getString(R.string.local_notify_tip_weekly_friday);
			}
				break;
			case 2: {
				iId = -1;
				// Kind 2 sends at once with the event attached. Its id of -1 keeps the check below
				// from sending the same text a second time.
				text = LangUtils.format(getResources().getString(R.string.push_noti_events_start), title, time);
				if (text != null) {
					KiwiGCMManager.getGCMManager().sendNotification(LocalNotifyService.this,
							text, 0,
							iId, event, false);
				}
			}
				break;

			default:
				break;
			}
			// Only kinds 0 and 1 reach this send, and they use the overload that takes no event.
			if (text != null 
					&& iId != -1
					) {
				KiwiGCMManager.getGCMManager().sendNotification(LocalNotifyService.this,
						text, 10,
						iId, false);
				LogUtils.d("zzzzzzzzzt: setNotificationAlarm: %s", text);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Builds an auto-cancelling notification that opens MainActivity and posts it under fixed id
	 * 1, so each call replaces the previous one.
	 */
	private void sendNotification(String title,String text) {
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent notifyIntent = new Intent(this, MainActivity.class);
		//通知显示的PendingIntent
		PendingIntent appIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(this, title, text, appIntent);
		final NotificationManager nManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		//发送Notification
		nManager.notify(1,notification);
	}
}
