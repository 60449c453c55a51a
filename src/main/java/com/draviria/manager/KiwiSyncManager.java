/*
 * Keeps a local calendar database in step with two remote sources: the app's own calendar server,
 * whose labels and events are matched by key and uid and compared by ctag and etag, and the Google
 * calendars reached through the server's /api paths. A Runnable posted through
 * ViewUtils.postDelayed acts as a repeating timer, and each tick that is due may start a worker
 * thread. That thread runs performCalendarSync, which fetches both calendar lists, reconciles
 * calendars, pulls changed events and pushes dirty local rows, then starts the newsfeed sync or
 * sends a Launch notification. The timer flags and the fetched server lists are plain fields that
 * both the tick and the worker thread read and write. Callers start the loop with startSyncData
 * and stop it with stopSynchonizationUntilDone or clear; startCheckSyncGoogle switches the tick to
 * a short interval for a limited time.
 */
package com.draviria.manager;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventSerial;
import com.draviria.event.KiwiInfluenceRange;
import com.draviria.event.KiwiLabel;
import com.draviria.gcm.LocalNotifyBroadcastReceiver;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.manager.KiwiManager.KiwiDataNotifyListener;
import com.draviria.manager.KiwiManager.KiwiDataNotifyType;
import com.draviria.manager.KiwiManager.KiwiSyncListener;
import com.draviria.manager.KiwiSessionManager.KiwiSessionMode;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.PalendarCookie;
import com.draviria.web.UrlRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiSyncManager {
	public static final String RETRIEVE_RESULT_KEY = "ret";
	public static final String RETRIEVE_VALUE_KEY = "value";
	/**
	 * Normal tick interval in milliseconds, compared with System.currentTimeMillis differences:
	 * 300000 ms is five minutes between full syncs when the fast Google check is off.
	 */
	private static final int MAX_DURATION_SYNC = 300000;
	/**
	 * Short tick interval, 15000 ms (15 s), chosen by the tick whenever mCheckGoogle is set;
	 * startCheckSyncGoogle also uses it as the delay of its first tick.
	 */
	private static final int MAX_DURATION_SYNC_GOOGLE = 15000;
	/**
	 * Cap on how long the fast Google check may run: once more than 120000 ms (two minutes) have
	 * passed since mStartGoogleTime, a tick clears mCheckGoogle and sends a SyncGoogle
	 * notification.
	 */
	private static final int MAX_TOTAL_SYNC_GOOGLE = 120000;
	/**
	 * Format of the move request: the first %s takes the source calendar key and the second the
	 * event uid, while the destination calendar key is added as a query parameter by
	 * changeCalendarForGoogleEvent.
	 */
	private static final String MOVE_CALENDAR_URL = " /api/calendars/%s/events/%s/move";
	private static final String kNotificationSyncJobBegan = "kNotificationSyncJobBegan";
	private static final String kNotificationSyncJobFinished = "kNotificationSyncJobFinished";
	private static final String kNotificationSyncJobFinishedSuccess = "kNotificationSyncJobFinishedSuccess";
	/**
	 * Label path: plain GET lists labels, PUT creates and POST updates them, and with a key
	 * appended a DELETE removes one.
	 */
	private static final String kInterfaceCalendars = "client/calendars";
	/**
	 * Event path: with a label key appended it lists that label's events, with key and uid
	 * appended a DELETE removes one, and bare it takes PUT for create and POST for update.
	 */
	private static final String kInterfaceEvents = "client/events";
	/**
	 * Batch fetch of full event serials for a list of uids within one label, used by
	 * multigetDetailEventsWithUIDs.
	 */
	private static final String kInterfaceEventsMultiGet = "client/events_multiget";
	/**
	 * Returns the account's Google connections and their calendars under data.connections; read by
	 * retrieveGoogleCalendarList.
	 */
	private static final String kInterfaceGoogleCalendars  = "/api/me";
	/**
	 * Google event list path for one calendar key; retrieveGoogleEventListInCalendar adds
	 * syncToken and pageToken as query parameters, createGoogleEvent posts to it.
	 */
	private static final String kInterfaceGoogleEventsFormat  = "/api/calendars/%s/events";
	/**
	 * Path of a single Google event, built from calendar key and event uid, used for PUT updates
	 * and DELETE.
	 */
	private static final String kInterfaceGoogleManageEventFormat  = "/api/calendars/%s/events/%s";
	/**
	 * Labels from the last successful fetch of the label list; performCalendarSync sets it to null
	 * before fetching, so a failed request leaves it null for that run.
	 */
	private ArrayList<KiwiLabel> serverLabels;
	/**
	 * Google calendars built from the last successful account fetch; also reset to null at the
	 * start of each calendar pass.
	 */
	private ArrayList<GoogleCalendar> serverCalendars;
	/**
	 * Accumulator for the paged Google event fetch: reset to null before each calendar's fetch,
	 * created on the first successful page and appended to by every later page of the recursion.
	 */
	private ArrayList<GoogleEvent> serverGoogleEventList;
	/**
	 * Wall-clock time in ms of the last tick that went past the throttle; later ticks measure the
	 * interval from it.
	 */
	private long mLastTimeStamp = 0;
	/**
	 * Set when a sync is requested with no delay; it lets the next tick pass the throttle and is
	 * cleared by that tick.
	 */
	private boolean mNeedSyncNow = false;
	/**
	 * Stop flag: when true a tick returns at once and does not repost itself, which ends the loop.
	 */
	private boolean mFinishSync = false;
	/**
	 * True while a worker thread runs a sync; a thread that finds it set records mNeedUpdateAgain
	 * and exits instead of running in parallel.
	 */
	private boolean mIsSyncing = false;
	/**
	 * A sync request that came in during a running sync; the running worker restarts the loop when
	 * it finishes.
	 */
	private boolean mNeedUpdateAgain = false;
	/**
	 * Fast Google check mode: selects the 15000 ms interval; cleared when the account fetch
	 * returns a data object or when the two-minute cap passes.
	 */
	private boolean mCheckGoogle = false;
	/**
	 * Remembers that fast mode was entered, so the first tick after mCheckGoogle drops back passes
	 * the throttle and resets mStartGoogleTime.
	 */
	private boolean mLastIsCheckGoogle = false;
	/**
	 * Start time of the current fast-mode window, 0 while no window is open.
	 */
	private long mStartGoogleTime = 0;
	/**
	 * Result of the last worker run: -1 until one finishes, then 1 for success or 0 for failure;
	 * returned by syncSuccess.
	 */
	private int mSyncResult = -1;
	/**
	 * Timer tick. It does nothing once stopped; otherwise it throttles by the interval of the
	 * current mode, unless an immediate sync is pending or fast mode has just ended, and a tick
	 * that passes records its time, applies the fast-mode cap, starts syncData and reposts itself.
	 */
	private Runnable mSyncRun = new Runnable() {
		public void run() {
			LogUtils.d("sync time runnable %s mCheckGoogle = %s mLastIsCheckGoogle= %s" ,mFinishSync,mCheckGoogle,mLastIsCheckGoogle);
			if (!mFinishSync) {
				long current = System.currentTimeMillis();
				// Interval picked by mode for both the throttle and the repost: 300000 ms
				// normally, 15000 ms while mCheckGoogle is set.
				int maxDuaration = MAX_DURATION_SYNC;
				if(mCheckGoogle){
					maxDuaration = MAX_DURATION_SYNC_GOOGLE;
				}
				LogUtils.d("sync time maxDuration %s mStartGoogleTime = %s",maxDuaration,mStartGoogleTime);
				// Throttle. A tick is dropped when the interval has not passed, no immediate
				// request is pending and fast mode did not just end. Example: normal mode, last
				// sync 100000 ms ago, mNeedSyncNow false and mLastIsCheckGoogle false gives 100000
				// < 300000, so the tick is dropped. A dropped tick does not repost, so extra
				// chains of ticks started by immediate requests die out here and only the chain of
				// the last syncing tick continues.
				if (current - mLastTimeStamp < maxDuaration && !mNeedSyncNow && (mCheckGoogle || !mLastIsCheckGoogle)) {
					LogUtils.w("sync time %d not enough and stop the branch",
							current - mLastTimeStamp);
				} else {
					// Fast mode ended since the last tick: clear the marker and the window start
					// so a later startCheckSyncGoogle opens a fresh two-minute window.
					if(!mCheckGoogle && mLastIsCheckGoogle){
						mLastIsCheckGoogle = false;
						mStartGoogleTime = 0;
					}
					mLastTimeStamp = current;
					// The first fast tick opens the window, later ones check the cap. Example:
					// window opened at t, tick at t + 135000 gives 135000 > 120000, so fast mode
					// ends and listeners get a SyncGoogle notice; this tick still reposts with the
					// 15000 ms already chosen, and the next tick uses the normal interval.
					if(mCheckGoogle){
						if(mStartGoogleTime == 0){
							mStartGoogleTime = current;
						}else{
							if(current - mStartGoogleTime > MAX_TOTAL_SYNC_GOOGLE){
								LogUtils.d("sync google time is larger than 555555");
								mCheckGoogle = false;
								KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeSyncGoogle);
							}
						}
					}
					// Consumes the immediate request so the following tick is throttled again.
					if (mNeedSyncNow) {
						mNeedSyncNow = false;
					}
					// In offline session mode the tick neither syncs nor reposts, so the loop
					// halts until startSyncData or a local event notice posts a new tick.
					if(KiwiManager.sessionManager.getMode() == KiwiSessionMode.KiwiSessionModeOffline)
					{
						LogUtils.w("sync stop because offline mode");
					}
					else {
						syncData();
						// Reposts with the interval chosen above, which keeps this chain alive.
						startSynchonizationAfterSecond(maxDuaration);
					}
				}
			}
		}
	};

	/**
	 * Listener added by startSyncData. A local event change requests an immediate sync, and in
	 * offline mode it also reschedules event start notifications from the local data, since no
	 * sync will run.
	 */
	private KiwiDataNotifyListener mNotifyListener = new KiwiDataNotifyListener() {

		@Override
		public void notify(KiwiDataNotifyType notifyType, Object... params) {
			if (notifyType == KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal) {
				startSynchonizationAfterSecond(0);
				if(KiwiManager.isOfflineMode())
				{
					LocalNotifyBroadcastReceiver.setEventStartNotification(KiwiManager
							.getApplicationContext());
				}
			}
		}
	};

	/**
	 * Posts one tick of mSyncRun after ms milliseconds; a delay of 0 also sets mNeedSyncNow so
	 * that tick bypasses the throttle.
	 */
	private void startSynchonizationAfterSecond(int ms) {
		LogUtils.d("sync time ms = %d" ,ms);
		if (ms == 0) {
			mNeedSyncNow = true;
		}
		ViewUtils.postDelayed(mSyncRun, ms);
	}

	/**
	 * Starts or restarts the loop: clears the stop flag, adds the event listener and posts an
	 * immediate tick. The worker thread calls it too, to rerun after a request that arrived during
	 * a sync.
	 */
	public void startSyncData() {
		mFinishSync = false;
		KiwiManager.addNotifyListener(mNotifyListener);
		startSynchonizationAfterSecond(0);
	}
	/**
	 * Enters fast Google check mode: both flags are set, pending ticks are removed and one tick is
	 * posted after 15000 ms, which then repeats at that interval until the mode ends.
	 */
	public void startCheckSyncGoogle() {
		mCheckGoogle = true;
		mLastIsCheckGoogle = true;
		ViewUtils.removeRunnable(mSyncRun);
		startSynchonizationAfterSecond(MAX_DURATION_SYNC_GOOGLE);
	}

	/**
	 * Sets the stop flag so the next tick returns without reposting, and removes the listener; a
	 * worker thread that is already running still completes its pass.
	 */
	public void stopSynchonizationUntilDone() {
		mFinishSync = true;
		KiwiManager.removeNotifyListener(mNotifyListener);
	}

	/**
	 * Same effect as stopSynchonizationUntilDone.
	 */
	public void clear()
	{
		stopSynchonizationUntilDone();
	}
	
	/**
	 * Starts one sync on a new thread, and only when a session cookie is present. The busy check
	 * runs on the worker thread: a thread that finds mIsSyncing set only records mNeedUpdateAgain,
	 * so overlapping requests fold into one rerun.
	 */
	private void syncData() {
		LogUtils.d("sync data start %s",new Date());
		if (!LangUtils.isEmpty(PalendarCookie.getCookie())) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Offline mode is checked again on the worker thread, which then returns
					// before touching any flag.
					if(KiwiManager.isOfflineMode())
						return;
					if (mIsSyncing) {
						mNeedUpdateAgain = true;
						return;
					} else {
						mIsSyncing = true;
					}
					// 1 when both the label pass and the Google pass report success, else 0.
					// Success continues with the newsfeed sync, whose callback sends the Launch
					// notification; failure sends it at once.
					mSyncResult = performCalendarSync() ? 1 : 0;
					if (mSyncResult == 1) {
						performNewsfeedSync();
					} else if (mSyncResult == 0) {
						KiwiManager
								.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeLaunch);
					}
					// Cleared before the rerun check so that the immediate tick posted by
					// startSyncData can start a fresh worker.
					mIsSyncing = false;
					if (mNeedUpdateAgain) {
						LogUtils.d( "sync time mNeedUpdateAgain = %s need to sync again at once",
								mNeedUpdateAgain);
						mNeedUpdateAgain = false;
						startSyncData();
					}
				}
			}).start();
		}
	}
	/**
	 * -1 until a first sync finishes, then 1 or 0 for the last run.
	 */
	public int syncSuccess()
	{
		return mSyncResult;
	}
	/**
	 * One full calendar pass: fetch the label list and the Google account data, reconcile the
	 * app's labels against serverLabels, and reconcile Google calendars when some were returned or
	 * an account is bound. Each reconciliation gets a shallow clone of the fetched list. Returns
	 * true when logged out, else true only when both passes succeed.
	 */
	private boolean performCalendarSync() {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		LogUtils.d("Sync Begin===============================================================");
		// Cleared so that a failed fetch shows as null and the label pass returns false instead of
		// reusing the previous run's lists.
		serverLabels = null;
		serverCalendars = null;
		retrieveCalendarList();
		retrieveGoogleCalendarList();
		boolean kiwiRet = caculateCalenderSync(serverLabels == null ? null : (ArrayList<KiwiLabel>) serverLabels.clone());
		boolean googleRet = true;
		
		// With an account bound but no calendars returned, the Google pass still runs and returns
		// false for the null list.
		if(LangUtils.isNotEmpty(serverCalendars) || bindGoogle){
			googleRet = caculateGoogleCalenderSync(serverCalendars != null ? (ArrayList<GoogleCalendar>) serverCalendars.clone() : null);
		}
		
		// Start notifications are rescheduled once per run after Google events changed; the flag
		// is cleared only after a successful Google pass, so after a failed pass it stays set for
		// the next run.
		if(googleRet && googleEventHasChanged){
			LocalNotifyBroadcastReceiver.setEventStartNotification(KiwiManager.getApplicationContext());
			googleEventHasChanged = false;
		}
		return (kiwiRet && googleRet);
	}

	/**
	 * Reconciles server labels with stored labels by key. A server label missing locally is stored
	 * and then handled as an update; one whose ctag and etag both match goes to the skip list; the
	 * rest are updates that pull events when the ctag changed, push dirty events and save the
	 * merged label. A stored label whose key the server lacks is deleted. Then labels edited on
	 * this device are pushed and refresh notifications are sent for the affected dates. Returns
	 * false for a null or empty server list, a missing database or any failed label.
	 */
	private boolean caculateCalenderSync(ArrayList<KiwiLabel> serverCalendars) {
		boolean result = true;
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		if (LangUtils.isEmpty(serverCalendars)) {
			return false;
		}
		// Earliest and latest local event dates before any change; compared at the end to choose
		// between a narrow and a full refresh.
		KiwiInfluenceRange influenceRange = new KiwiInfluenceRange();
		influenceRange.getEventScopeRange().setStartDate(
				KiwiManager.eventManager.dateOfEarliestEvent());
		influenceRange.getEventScopeRange().setEndDate(
				KiwiManager.eventManager.dateOfLatestEvent());
		if (KiwiManager.databaseHelper != null) {
			ArrayList<KiwiLabel> localCalendars = KiwiManager.databaseHelper
					.labelsWithFilter(null);
			ArrayList<KiwiLabel> deleteCalendars = new ArrayList<KiwiLabel>();
			ArrayList<KiwiLabel> updateCalendars = new ArrayList<KiwiLabel>();
			ArrayList<KiwiLabel> insertCalendars = new ArrayList<KiwiLabel>();
			ArrayList<KiwiLabel> skipedCalendars = new ArrayList<KiwiLabel>();
			HashMap<String, KiwiLabel> localCalendarsDict = null;
			// With no stored labels every server label is inserted; otherwise both lists are
			// indexed by key. Labels with an empty key stay out of the maps, so stored ones of
			// that kind are neither matched nor deleted here; checkDirtyCalendar creates them on
			// the server.
			if (!LangUtils.isEmpty(localCalendars)) {
				HashMap<String, KiwiLabel> serverCalendarsDict = new HashMap<String, KiwiLabel>();
				localCalendarsDict = new HashMap<String, KiwiLabel>();
				for (KiwiLabel localCalendar : localCalendars) {
					if (LangUtils.isNotEmpty(localCalendar.getKey())) {
						localCalendarsDict.put(localCalendar.getKey(),
								localCalendar);
					}
				}
				for (KiwiLabel serverCalendar : serverCalendars) {
					if (LangUtils.isNotEmpty(serverCalendar.getKey())) {
						serverCalendarsDict.put(serverCalendar.getKey(),serverCalendar);
					}
					KiwiLabel localCalendar = localCalendarsDict
							.get(serverCalendar.getKey());
					if (localCalendar == null) {
						insertCalendars.add(serverCalendar);
					} else {
						// Equal ctag and etag mean neither the label nor its events changed on the
						// server, so no pull is needed; its dirty events are still pushed in the
						// skip loop.
						if(serverCalendar.getCtag().equals(localCalendar.getCtag()) && serverCalendar.getEtag().equals(localCalendar.getEtag()))
						{
							skipedCalendars.add(serverCalendar);
						}else
						{
							updateCalendars.add(serverCalendar);
						}
					}
					
				}
				for (KiwiLabel localCalendar : localCalendars) {
					if (LangUtils.isEmpty(localCalendar.getKey())) {
						continue;
					}
					KiwiLabel serverCalendar = serverCalendarsDict
							.get(localCalendar.getKey());
					if (serverCalendar == null) {
						deleteCalendars.add(localCalendar);
					}else{
						// Copies the stored row ID onto the server object, so the later
						// updateLabel writes the existing row.
						serverCalendar.setID(localCalendar.getID());
					}
				}
			} else {
				insertCalendars.addAll(serverCalendars);
			}
			LogUtils.d("\t%d calendars need delete; %s",
					deleteCalendars.size(), deleteCalendars);
			LogUtils.d("\t%d calendars need update; %s",
					updateCalendars.size(), updateCalendars);
			LogUtils.d("\t%d calendars need insert; %s",
					insertCalendars.size(), insertCalendars);

			LogUtils.d("\t%d calendars need skiped; %s",
					skipedCalendars.size(), skipedCalendars);


			// Each new label is stored as a copy with ID 0 and empty ctag and etag; the server
			// object then gets the new row ID and joins updateCalendars, so its events are pulled
			// in this same run.
			for (KiwiLabel serverCalendar : insertCalendars) {
				KiwiLabel copy = serverCalendar.copy();
				copy.setID(0);
				copy.setCtag("");
				copy.setEtag("");
				if (KiwiManager.databaseHelper == null) {
					return false;
				}
				long ID = KiwiManager.databaseHelper.createLabel(copy);
				// createLabel returns 0 on failure; the label is then left out of this run and the
				// pass result becomes false.
				if (ID == 0) {
					result = false;
					LogUtils.e("calendar (%s) insert into local db from server failed", serverCalendar.getName());
				}else{
					serverCalendar.setID(ID);
					updateCalendars.add(serverCalendar);
					LogUtils.d(
							"create calendar from server _ID: %d , calendar name : %s \tkey : %s \tctag : %s",
							ID, serverCalendar.getName(),
							serverCalendar.getKey(), serverCalendar.getCtag());
				}
				LogUtils.d("insert one calendar : %s", ID > 0);
			}
			// For each label to update: pull server events only when its ctag differs from the
			// stored one, always push dirty local events, and only when both steps succeed write
			// the merged label. When a step fails the label row is not written.
			for(KiwiLabel serverCalendar : updateCalendars){
				KiwiLabel localCalendar = null;
				if (localCalendarsDict != null) {
					localCalendar = localCalendarsDict.get(serverCalendar.getKey());
				}
				
				boolean resultSyncEvent = true;
				// An inserted label has no entry in localCalendarsDict, so it always takes the
				// pull branch.
				if (localCalendar != null && serverCalendar.getCtag().equals(localCalendar.getCtag())) {
					LogUtils.d("ctag has not changed, calendar name : %s", serverCalendar.getName());
				}
				else {
					LogUtils.d("ctag has changed, calendar name : %s", serverCalendar.getName());
					resultSyncEvent = synchroniseEventsInCalendar(serverCalendar,
							influenceRange);
				}
				
				LogUtils.d("calendar (%s) has sync from server to local", serverCalendar.getName());
				boolean resultCheckDirty = checkDirtyEventsInCalendar(serverCalendar, influenceRange);
				LogUtils.d("calendar (%s) has sync from local to server", serverCalendar.getName());
				if (!resultSyncEvent || !resultCheckDirty) {
					result = false;
					LogUtils.e("calendar (%s) in updateCalendars sync failed", serverCalendar.getName());
				} else {
					// With no stored label mergeLocalCalendar returns the server object itself,
					// which already carries the row ID set at insert.
					KiwiLabel mergeCalendar = mergeLocalCalendar(localCalendar,
							serverCalendar);
					if (KiwiManager.databaseHelper == null) {
						return false;
					}
					if (!KiwiManager.databaseHelper
							.updateLabel(mergeCalendar)) {
						LogUtils.e("calendar (%s) has update ctag and etag from server",mergeCalendar.getName());
					}
				}
				LogUtils.d("calendar (%s) has finished sync", serverCalendar.getName());
			}
			// Unchanged labels still push their dirty events; this result is only logged and does
			// not change the pass result.
			for(KiwiLabel serverCalendar : skipedCalendars)
			{
				boolean resultCheckDirty = checkDirtyEventsInCalendar(serverCalendar, influenceRange);
				LogUtils.d("calendar (%s) has sync from local to server, result:%s", serverCalendar.getName(),resultCheckDirty);
			}
			
			// Before a label is deleted, the dates of its first and last events widen the event
			// range, so views covering those dates get refreshed.
			for (KiwiLabel localCalendar : deleteCalendars) {
				if (KiwiManager.databaseHelper == null) {
					return false;
				}
				Date earliestDate = KiwiManager.databaseHelper
						.dateOfEarliestEventInLabel(localCalendar);
				Date latestDate = KiwiManager.databaseHelper
						.dateOfLatestEventInLabel(localCalendar);
				influenceRange
						.getEventRange()
						.setStartDate(
								LangUtils.earlierDate(influenceRange
										.getEventRange().getStartDate(),
										earliestDate));
				influenceRange.getEventRange().setEndDate(
						LangUtils.laterDate(influenceRange.getEventRange()
								.getEndDate(), latestDate));
				if (!KiwiManager.databaseHelper.deleteLabel(localCalendar)) {
					LogUtils.e("calendar (%s) has delete in local failed",
							localCalendar.getName());
				}
				LogUtils.d("delete one calendar : %s", localCalendar.getName());
			}

			// Pushes labels created, edited or deleted on this device; its return value is not
			// used here.
			checkDirtyCalendar();
			
			Date oldEarliestDate = influenceRange.getEventScopeRange().getStartDate();
			Date oldLatestDate = influenceRange.getEventScopeRange().getEndDate();
			Date newEarliestDate = KiwiManager.eventManager.dateOfEarliestEvent(); 
			Date newLatestDate = KiwiManager.eventManager.dateOfLatestEvent();
			// If the overall earliest and latest event dates did not move, only the range touched
			// by deletions is refreshed, and only when its start is set and is a different Date
			// object from its end; if either bound moved, the whole new span is refreshed.
			if(oldEarliestDate != null && oldEarliestDate.equals(newEarliestDate) && oldLatestDate != null && oldLatestDate.equals(newLatestDate)){
				if(influenceRange.getEventRange().getStartDate() != null && influenceRange.getEventRange().getStartDate() != influenceRange.getEventRange().getEndDate()){
					sendRefreshEventsNotification(influenceRange.getEventRange().getStartDate(),influenceRange.getEventRange().getEndDate());
				}
			}else{
				sendRefreshEventsNotification(newEarliestDate,newLatestDate);
			}
			
			// Reminder refresh uses the same test on the reminder range, which only deletions of
			// events with alarms widen.
			if(influenceRange.getReminderRange().getStartDate() != null && influenceRange.getReminderRange().getStartDate() != influenceRange.getReminderRange().getEndDate()){
				sendRefreshReminderNotification(influenceRange.getReminderRange().getStartDate(),influenceRange.getReminderRange().getEndDate());	
			}

			LogUtils.d("Sync End=============================================================== result : %s  ",result);
			return result;
		}
		return false;
	}

	private void performCommentsSync()
	{
		KiwiManager.commentManager.uploadDirtyComments();
		KiwiManager.commentManager.uploadDirtyReplies();
	}
	/**
	 * Logged out: only the Launch notification is sent. Logged in: it is sent from the newsfeed
	 * callback whatever that sync's result.
	 */
	private void performNewsfeedSync() {
		if (!KiwiManager.sessionManager.isLogin()) {
			KiwiManager
					.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeLaunch);
			return;
		}
		LogUtils.d("============= start sync newsfeed ===================");
		KiwiManager.newsFeedManager
				.syncDataWithCallback(new KiwiSyncListener() {

					@Override
					public void onFinish(boolean ret, String msg) {
						KiwiManager
								.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeLaunch);
						LogUtils.d("============= end sync newsfeed ===================");
					}
				});
	}

	/**
	 * Blocking fetch of the label list. When logged in and res is 0, serverLabels becomes the list
	 * of labels that pass isValidCalendar; any other outcome leaves serverLabels unchanged, which
	 * is null after performCalendarSync's reset.
	 */
	private void retrieveCalendarList() {
		if (!KiwiManager.sessionManager.isLogin()) {
			return;
		}
		UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceCalendars));
		r.startSync();
		if (r.isResponseSucceed()) {
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject json = WebUtils.parseJsonObject(content);
			LogUtils.d("calendars result : %s", json);
			// Login is checked again after the blocking request, so a logout during it discards
			// the answer.
			if (KiwiManager.sessionManager.isLogin()) {
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					JSONArray labels = WebUtils.getJsonArray(json, "labels");
					ArrayList<KiwiLabel> calendars = new ArrayList<KiwiLabel>();
					for (int i = 0; i < labels.length(); i++) {
						JSONObject dict = WebUtils.getJsonObject(labels, i);
						KiwiLabel calendar = KiwiLabel
								.calendarFromJsonDictionary(dict);
						
						LogUtils.d("label source =  %d",calendar.getSource());

						if (calendar.isValidCalendar()) {
							calendars.add(calendar);
						}
					}
					serverLabels = calendars;
				}
			}
		}
	}
	/**
	 * Blocking fetch of the Google account data. Any data object ends fast Google check mode and
	 * sends a SyncGoogle notice. With connections present bindGoogle is set and serverCalendars is
	 * built from valid calendars, each tagged with its connection id; with none, bindGoogle is
	 * cleared and every stored Google calendar is deleted.
	 */
	private void retrieveGoogleCalendarList() {
		if (!KiwiManager.sessionManager.isLogin()) {
			return;
		}
		
		UrlRequest r  = new UrlRequest(WebUtils.createURL(kInterfaceGoogleCalendars));
		r.startSync();
		if (r.isResponseSucceed()) {
			JSONObject json = WebUtils.parseJsonObject(LangUtils.utf8String(r.getData(), ""));
			LogUtils.d("calendars result : %s", json);
			if (KiwiManager.sessionManager.isLogin()) {
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					JSONObject data = WebUtils.getJsonObject(json, "data");
					if(data != null){
						mCheckGoogle = false;
						KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeSyncGoogle);
						JSONArray connections = WebUtils.getJsonArray(data, "connections");
						if(connections != null && connections.length() > 0){
							bindGoogle = true;
							for(int i = 0; i < connections.length(); i ++){
								JSONObject connection = WebUtils.getJsonObject(connections, i);
								String id = WebUtils.getJsonString(connection, "id", "");
								String email = WebUtils.getJsonString(connection, "info", "");
								WebUtils.getJsonString(connection, "type", "");
								
								JSONArray calendarsJson = WebUtils.getJsonArray(connection, "calendars");
								if(calendarsJson != null &&  calendarsJson.length() > 0){
									ArrayList<GoogleCalendar> googleCalendars = new ArrayList<GoogleCalendar>();
									for(int j = 0; j < calendarsJson.length(); j ++){
										GoogleCalendar googleCalendar = GoogleCalendar.calendarFromJsonDictionary_2(WebUtils.getJsonObject(calendarsJson, j));
										if(googleCalendar != null && googleCalendar.isValidCalendar()){
											// The default calendar is the one whose key equals the
											// connection id and info joined by a colon. Example:
											// id 7 and info abc give the key 7:abc, and a calendar
											// with that key is marked default.
											String key = id +":"+ email;
											if(key.equals(googleCalendar.getKey())){
												googleCalendar.setDefault(true);
											}
											googleCalendar.setConnectionId(id);
											googleCalendars.add(googleCalendar);
										}
									}
									serverCalendars = googleCalendars;
								}
							}
						}else{
							bindGoogle = false;
							KiwiManager.databaseHelper.deleteAllGoogleCalendars();
						}
					}
				}
			}
		}
	}	

	/**
	 * Blocking fetch of one label's events. Returns null when logged out, for a null or keyless
	 * label, on request failure or a nonzero res; an empty list means the server holds no events
	 * for the label. Entries that fail to parse are dropped.
	 */
	public ArrayList<KiwiEvent> retrieveEventListInCalendar(KiwiLabel calendar) {
		ArrayList<KiwiEvent> events = null;
		if (KiwiManager.sessionManager.isLogin()) {
			if (calendar == null || LangUtils.isEmpty(calendar.getKey())) {
				LogUtils.e("retrieveEventListInCalendar  label is not valid %s ",calendar);
				return events;
			}
			String path = kInterfaceEvents + "/" + calendar.getKey();
			UrlRequest r = new UrlRequest(WebUtils.createURL(path));
			r.startSync();
			if (r.isResponseSucceed()) {
				String content = LangUtils.utf8String(r.getData(), "");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("retrieveEventListInCalendar events result : %s", json);
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					JSONArray array = WebUtils.getJsonArray(json, "events");
					events = new ArrayList<KiwiEvent>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject dict = WebUtils.getJsonObject(array, i);
						KiwiEvent event = KiwiEvent.eventFromJsonDictionary(dict);
						if (event != null) {
							events.add(event);
						}
					}
				}
			}
		}
		return events;
	}

	/**
	 * Pulls a label's events and reconciles them; a failed fetch gives null, which
	 * caculateEventsInCalendar treats as no change and success.
	 */
	private boolean synchroniseEventsInCalendar(KiwiLabel calendar,
			KiwiInfluenceRange influenceRange) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		ArrayList<KiwiEvent> events = retrieveEventListInCalendar(calendar);
		return caculateEventsInCalendar(calendar, influenceRange, events);

	}
	
	private ArrayList<KiwiLabel> updateCtagsAndEtagsForCalendars(
			ArrayList<KiwiLabel> calendarsNeedUpdate) {
		ArrayList<KiwiLabel> calendarsInServer = serverLabels;
		ArrayList<KiwiLabel> successCalendars = new ArrayList<KiwiLabel>();
		for (KiwiLabel calendar : calendarsNeedUpdate) {
			KiwiLabel calendarInLocal = KiwiManager.databaseHelper
					.labelWithKey(calendar.getKey());
			for (KiwiLabel calendarInServer : calendarsInServer) {
				if (LangUtils.isNotEmpty(calendarInLocal.getKey())
						&& calendarInLocal.getKey().equals(
								calendarInServer.getKey())) {
					calendarInLocal.setCtag(calendarInServer.getCtag());
					calendarInLocal.setEtag(calendarInServer.getEtag());
					break;
				}
			}
			if (KiwiManager.databaseHelper.updateLabel(calendarInLocal)) {
				successCalendars.add(calendar);
			}
		}
		return successCalendars;
	}

	/**
	 * Compares server events with local masters by uid. A changed etag means update and a missing
	 * local row means insert. A null server list (failed request) changes nothing and returns true;
	 * an empty one deletes the calendar's clean local events.
	 */
	private boolean caculateEventsInCalendar(KiwiLabel calendar,
			KiwiInfluenceRange influenceRange, ArrayList<KiwiEvent> serverEvents) {
		boolean result = true;
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		// Only a non-null server list is reconciled; the null case falls through and returns true.
		if (serverEvents != null) {
			HashMap<String, KiwiEvent> serverEventsDict = new HashMap<String, KiwiEvent>();
			for (KiwiEvent event : serverEvents) {
				serverEventsDict.put(event.getUid2445(), event);
			}

			if (KiwiManager.databaseHelper == null) {
				return false;
			}
			ArrayList<KiwiEvent> localEvents = KiwiManager.databaseHelper
					.eventsInLabel(calendar);
			HashMap<String, KiwiEvent> localEventsDict = new HashMap<String, KiwiEvent>();
			if (LangUtils.isNotEmpty(localEvents)) {
				for (KiwiEvent event : localEvents) {
					// Only master rows, with an empty recurrence ID, are indexed, so exception
					// instances are never matched or queued for deletion here.
					if (LangUtils.isEmpty(event.getRecurrenceID())) {
						localEventsDict.put(event.getUid2445(), event);
					}
				}
			}

			ArrayList<KiwiEvent> deleteEvents = new ArrayList<KiwiEvent>();
			ArrayList<KiwiEvent> updateEvents = new ArrayList<KiwiEvent>();
			ArrayList<KiwiEvent> insertEvents = new ArrayList<KiwiEvent>();
			ArrayList<KiwiEvent> skipedEvents = new ArrayList<KiwiEvent>();

			// Iterating the map means a uid the server lists twice is handled once, with the later
			// entry winning.
			for (KiwiEvent serverEvent : serverEventsDict.values()) {
				KiwiEvent localEvent = localEventsDict.get(serverEvent.getUid2445());
				if (localEvent == null) {
					insertEvents.add(serverEvent);
				} else {
					if (!localEvent.getEtag().equals(serverEvent.getEtag())) {
						updateEvents.add(serverEvent);
					}else
					{
						skipedEvents.add(serverEvent);
					}
				}
			}
			for (KiwiEvent localEvent : localEventsDict.values()) {
				if (localEvent == null) {
					continue;
				}
				KiwiEvent serverEvent = serverEventsDict.get(localEvent.getUid2445());
				// A stored master the server no longer lists is deleted only when it has no unsent
				// local edits; dirty ones stay so they can be pushed.
				if (serverEvent == null && !localEvent.isDirty()) {
					deleteEvents.add(localEvent);
				}
			}

			LogUtils.d("\t%d events need delete;", deleteEvents.size());
			LogUtils.d("\t%d events need update;", updateEvents.size());
			LogUtils.d("\t%d events need insert;", insertEvents.size());
			LogUtils.d("\t%d events need skiped;", skipedEvents.size());

			// New events join the update batch, since both kinds are fetched in full by multiget
			// and imported the same way.
			for (KiwiEvent event : insertEvents) {
				updateEvents.add(event);
			}
			if (LangUtils.isNotEmpty(updateEvents)) {
				int updatedCount = updateEvents(updateEvents, calendar, influenceRange);
				// A count that differs from the batch size marks the pass as failed, including the
				// -1 that updateEvents returns for a failed multiget.
				if (updatedCount != updateEvents.size()) {
					LogUtils.d("..................updated count:%d", updatedCount);
					result = false;
				}
			}
			LogUtils.d("\t%d events did updated %s;", updateEvents.size(), result ? "success" : "failure");
			if (LangUtils.isNotEmpty(deleteEvents)) {
				LogUtils.d("will delete event count : %d", deleteEvents.size());
				int deleteCount = 0;
				if (KiwiManager.databaseHelper == null) {
					return false;
				}
				KiwiManager.databaseHelper.beginTransaction();
				for (KiwiEvent event : deleteEvents) {
					event.setID(0);
					event.setRecurrenceID("");
					if (KiwiManager.databaseHelper.deleteEvent(event,calendar)) {
						deleteCount++;
						// Each deleted event widens the reminder range, if it had an alarm, and
						// the event range; caculateCalenderSync reads both ranges to choose its
						// refresh notifications.
						if (event.hasAlarm()) {
							influenceRange.getReminderRange().setStartDate(
									LangUtils.earlierDate(influenceRange.getReminderRange().getStartDate(), event.getReminderFirstDate()));
							influenceRange.getReminderRange().setEndDate(
									LangUtils.laterDate(influenceRange.getReminderRange().getEndDate(), event.getReminderLastDate()));
						}
						influenceRange.getEventRange().setStartDate(
								LangUtils.earlierDate(influenceRange.getEventRange().getStartDate(), event.getFirstDate()));
						influenceRange.getEventRange().setEndDate(
								LangUtils.laterDate(influenceRange.getEventRange().getEndDate(),event.getLastDate()));
					} else {
						result = false;
						LogUtils.e("failed to delete event (%s) from database",event.getUid2445());
					}
				}
				KiwiManager.databaseHelper.endTransaction();
				LogUtils.d("did delete event count : %d", deleteCount);
			}
		}
		return result;
	}
	/**
	 * Pushes a label's dirty master events to the server. Deleted events with an etag are deleted
	 * remotely and then locally; deleted ones without an etag never reached the server and are
	 * removed locally at once. Other events are updated remotely when they carry an etag and
	 * created when not; on success they take the returned etag and stag and are saved clean.
	 * Events that fail stay dirty for the next run and make the result false.
	 */
	public boolean checkDirtyEventsInCalendar(KiwiLabel calendar, KiwiInfluenceRange influenceRange) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		if (KiwiManager.databaseHelper == null) {
			return false;
		}
		ArrayList<KiwiEvent> dirtyEvents = KiwiManager.databaseHelper
				.dirtyEventsInCalendar(calendar);
		LogUtils.d("dirty events count : %d",dirtyEvents == null ? 0: dirtyEvents.size());
		if (LangUtils.isEmpty(dirtyEvents)) {
			return true;
		}
		ArrayList<KiwiEvent> deleteEvents = new ArrayList<KiwiEvent>();
		ArrayList<KiwiEvent> createEvents = new ArrayList<KiwiEvent>();
		ArrayList<KiwiEvent> modifyEvents = new ArrayList<KiwiEvent>();
		for (KiwiEvent event : dirtyEvents) {
			// Instances are skipped because updateEvent and createEvent send every row sharing the
			// master's uid, so exceptions travel with their master.
			if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
				continue;
			}
			boolean deleted = event.isDeleted();
			boolean hasEtag = LangUtils.isNotEmpty(event.getEtag());
			if (deleted) {
				if (hasEtag) {
					deleteEvents.add(event);
				} else {
					KiwiManager.databaseHelper.deleteEvent(event);
				}
			} else {
				if (hasEtag) {
					modifyEvents.add(event);
				} else {
					createEvents.add(event);
				}
			}
		}
		boolean result = true;
		ArrayList<KiwiEvent> failedEvents = new ArrayList<KiwiEvent>();
		ArrayList<KiwiEvent> successEvents = new ArrayList<KiwiEvent>();
		if (LangUtils.isNotEmpty(deleteEvents)) {
			LogUtils.d("will delete events in server, count : %d", deleteEvents.size());
			successEvents.clear();
			failedEvents.clear();
			for (KiwiEvent event : deleteEvents) {
				if (deleteEvent(event, calendar)) {
					successEvents.add(event);
				} else {
					failedEvents.add(event);
				}
			}
			LogUtils.d("did delete events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (KiwiEvent event : successEvents) {
				if (!KiwiManager.databaseHelper.deleteEvent(event)) {
					LogUtils.e("failed to delete event (%s) from database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
			
		}
		// failedEvents is cleared at the start of each non-empty phase, so each check sees the
		// failures of the phase just run.
		if (LangUtils.isNotEmpty(failedEvents)) {
			result = false;
		}
		if (LangUtils.isNotEmpty(createEvents)) {
			LogUtils.d("will create events in server, count : %d", createEvents.size());
			successEvents.clear();
			failedEvents.clear();
			for (KiwiEvent event : createEvents) {
				KiwiEventSerial serial = createEvent(event, calendar);
				// createEvent returns null on any failure; the event then stays dirty without an
				// etag, so the next run tries the create again.
				if (serial != null) {
					event.setEtag(serial.getEtag());
					event.setStag(serial.getStag());
					successEvents.add(event);
				} else {
					failedEvents.add(event);
					LogUtils.w("failed to create event (%s), wait for creation in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did create events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (KiwiEvent event : successEvents) {
				event.setDirty(false);
				if (!KiwiManager.databaseHelper.updateEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(failedEvents)) {
			result = false;
		}
		if (LangUtils.isNotEmpty(modifyEvents)) {
			LogUtils.d("will modify events in server, count : %d", modifyEvents.size());
			successEvents.clear();
			failedEvents.clear();
			for (KiwiEvent event : modifyEvents) {
				KiwiEventSerial serial = updateEvent(event, calendar);
				if(serial != null){
					event.setEtag(serial.getEtag());
					event.setStag(serial.getStag());
					successEvents.add(event);
				}else{
					failedEvents.add(event);
					LogUtils.w("failed to modify event (%s), wait for modify in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did modify events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (KiwiEvent event : successEvents) {
				event.setDirty(false);
				// With the sync ID cleared, later updates of this event send the label key as
				// cal_id.
				event.setSyncID("");
				if (!KiwiManager.databaseHelper.updateEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(failedEvents)) {
			result = false;
		}
		return result;
	}

	/**
	 * Combines a stored label with its server copy. When one side is missing the other is returned
	 * as it is; null comes back when both are missing or when logged out. A clean stored label
	 * takes all server properties; a dirty one takes them only when the etags differ and the
	 * server copy is the later modified. The stored object is changed in place and keeps its row
	 * ID and visibility.
	 */
	private KiwiLabel mergeLocalCalendar(KiwiLabel local,
			KiwiLabel server) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return null;
		}
		if (local == null && server == null) {
			return null;
		} else if (local == null) {
			return server;
		} else if (server == null) {
			return local;
		} else {
			KiwiLabel mergeCalendar = local;
			long ID = local.getID();
			boolean visible = local.isVisible();
			if (local.isDirty()) {
				// A label made on this device has no etag until a clean sync merges the server's.
				if (!server.getEtag().equals(local.getEtag())) {
					Date latestModify = LangUtils.laterDate(local.getLastModified(),
							server.getLastModified());
					// a dirty local copy is only overwritten by a later server copy
					if (latestModify != local.getLastModified()) {
						mergeCalendar.parseDataFromPropertiesDictionary(server
								.propertiesDictionary());
					}
				}
			} else {
				mergeCalendar.parseDataFromPropertiesDictionary(server
						.propertiesDictionary());
			}
			mergeCalendar.setID(ID);
			mergeCalendar.setVisible(visible);
			return mergeCalendar;
		}
	}

	/**
	 * Pushes labels changed on this device. A dirty deleted label without a key is removed locally
	 * only; with a key it is deleted on the server and then locally. A dirty label without a key
	 * is created on the server and takes the returned key; one with a key is updated. Successful
	 * creates and updates are saved clean, failures stay dirty for the next run. Returns null when
	 * logged out, without a database or with no dirty labels.
	 */
	private ArrayList<KiwiLabel> checkDirtyCalendar() {
		if (!KiwiManager.sessionManager.isLogin()) {
			return null;
		}
		if (KiwiManager.databaseHelper == null) {
			return null;
		}
		ArrayList<KiwiLabel> calendars = KiwiManager.databaseHelper
				.dirtyLabels();
		if (LangUtils.isEmpty(calendars)) {
			return null;
		}
		ArrayList<KiwiLabel> calendarsNeedUpdate = new ArrayList<KiwiLabel>();
		ArrayList<KiwiLabel> createCalendars = new ArrayList<KiwiLabel>();
		ArrayList<KiwiLabel> deleteCalendars = new ArrayList<KiwiLabel>();
		ArrayList<KiwiLabel> updateCalendars = new ArrayList<KiwiLabel>();
		for (KiwiLabel calendar : calendars) {
			boolean dirty = calendar.isDirty();
			boolean deleted = calendar.isDeleted();
			// An empty key means the server has never seen this label.
			boolean isLocal = LangUtils.isEmpty(calendar.getKey());
			if(dirty){
				if(deleted){
					if(isLocal){
						KiwiManager.databaseHelper.deleteLabel(calendar);
					}else{
						deleteCalendars.add(calendar);
					}
				}else{
					if(isLocal){
						createCalendars.add(calendar);
					}else{
						updateCalendars.add(calendar);
					}
				}
			}
		}
		ArrayList<KiwiLabel> successCalendars = new ArrayList<KiwiLabel>();
		ArrayList<KiwiLabel> failedCalendars = new ArrayList<KiwiLabel>();
		if (LangUtils.isNotEmpty(deleteCalendars)) {
			LogUtils.d("will delete calendar in server, count : %d", deleteCalendars.size());
			successCalendars.clear();
			failedCalendars.clear();
			for (KiwiLabel calendar : deleteCalendars) {
				// A failed server delete leaves the label dirty and marked deleted, so the delete
				// is tried again next run.
				if(deleteCalendar(calendar))
				{
					successCalendars.add(calendar);
				}else
				{
					failedCalendars.add(calendar);
					LogUtils.e("failed to delete calendar (%s) in server, will be revert to state before deletion",calendar.getKey());
				}
			}
			LogUtils.d("did delete calendar in server, success count : %d,    failed count : %d",successCalendars.size(), failedCalendars.size());
			for (KiwiLabel calendar : successCalendars) {
				if (!KiwiManager.databaseHelper.deleteLabel(calendar)) {
					LogUtils.e("failed to delete calendar (%s) in database",calendar.getKey());
				}
			}
		}
		if (LangUtils.isNotEmpty(createCalendars)) {
			LogUtils.d("will create calendar in server, count : %d", createCalendars.size());
			successCalendars.clear();
			failedCalendars.clear();
			for (KiwiLabel calendar : createCalendars) {
				// createCalendar returns null when the request fails and an empty string when the
				// answer has no key; both count as failure here.
				String key = createCalendar(calendar);
				if (LangUtils.isNotEmpty(key)) {
					calendar.setKey(key);
					successCalendars.add(calendar);
				} else {
					failedCalendars.add(calendar);
					LogUtils.e("failed to create calendar (%s) in server, wait for next time sync",
							calendar.getKey());
				}
			}
			LogUtils.d("did create calendar in server, success count : %d,    failed count : %d",successCalendars.size(), failedCalendars.size());
			for (KiwiLabel calendar : successCalendars) {
				calendar.setDirty(false);
				KiwiManager.databaseHelper.updateLabel(calendar);
			}
		}
		calendarsNeedUpdate.addAll(successCalendars);

		if (LangUtils.isNotEmpty(updateCalendars)) {
			LogUtils.d("will update calendar in server, count : %d", updateCalendars.size());
			successCalendars.clear();
			failedCalendars.clear();
			for (KiwiLabel calendar : updateCalendars) {
				if(updateCalendar(calendar))
				{
					successCalendars.add(calendar);
				}else
				{
					failedCalendars.add(calendar);
					LogUtils.e("failed to update calendar (%s) in server, wait for next time sync",calendar.getKey());
				}
			}
			LogUtils.d("did create calendar in server, success count : %d,    failed count : %d",successCalendars.size(), failedCalendars.size());
			for (KiwiLabel calendar : successCalendars) {
				calendar.setDirty(false);
				KiwiManager.databaseHelper.updateLabel(calendar);
			}
		}
		calendarsNeedUpdate.addAll(successCalendars);
		return calendarsNeedUpdate;
	}

	
	/**
	 * Sends an EventSync notification carrying the two dates so listeners can reload that span;
	 * returns without notifying when dtstart is null.
	 */
	public void sendRefreshEventsNotification(Date dtstart, Date dtend) {
		if (dtstart == null || dtstart == null) {
			return;
		}

		KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeEventSync, dtstart, dtend);
	}

	/**
	 * Sends a Reminder notification; a null first date becomes now and a null last date becomes
	 * one hour, 3600000 ms, after the first.
	 */
	public void sendRefreshReminderNotification(Date firstDate, Date lastDate) {
		if (firstDate == null) {
			firstDate = new Date();
		}

		if (lastDate == null) {
			lastDate = LangUtils.dateByAddingTimeInterval(firstDate, 3600000);
		}
		KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeReminder);
	}
	/**
	 * Largest batch of events per multiget or import call; longer lists are split into batches of
	 * this size.
	 */
	private static final int MAX_UPDATE_PER_TIME = 32;
	/**
	 * Fetches full serials for the given events and imports them into the label, at most 32 per
	 * request. Returns how many events count as imported: 0 when logged out or for an empty list,
	 * and -1 for a batch whose multiget fails.
	 */
	private int updateEvents(ArrayList<KiwiEvent> events, KiwiLabel calendar,KiwiInfluenceRange influenceRange) {
		int success = 0;
		if (!KiwiManager.sessionManager.isLogin()) {
			return success;
		}
		
		if (LangUtils.isEmpty(events)) {
			return success;
		}
		if (calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("updateEvents label not valid %s",calendar);
		}
		LogUtils.d(" update events %s label = %s",events,calendar);
		// Example: 70 events give groupCount 2 and groupLeft 6, so the batches cover indices 0 to
		// 31, 32 to 63 and 64 to 69, each handled by a recursive call whose counts are summed.
		// With exactly 64 events the last batch is empty and its call returns 0.
		if (events.size() > MAX_UPDATE_PER_TIME) {
			int groupCount = events.size() / MAX_UPDATE_PER_TIME;
			int groupLeft = events.size() % MAX_UPDATE_PER_TIME;
			int i = 0;
			int successCount = 0;
			for (i = 0; i < groupCount; i++) {
				ArrayList<KiwiEvent> group = new ArrayList<KiwiEvent>();
				for (int j = 0; j < MAX_UPDATE_PER_TIME; j++) {
					int idx = i * MAX_UPDATE_PER_TIME + j;
					KiwiEvent event = events.get(idx);
					if (event != null) {
						group.add(event);
					}
				}
				successCount += updateEvents(group, calendar, influenceRange);
			}
			ArrayList<KiwiEvent> group = new ArrayList<KiwiEvent>();
			for (int k = 0; k < groupLeft; k++) {
				int idx = i * MAX_UPDATE_PER_TIME + k;
				KiwiEvent event = events.get(idx);
				if (event != null) {
					group.add(event);
				}
			}

			successCount += updateEvents(group, calendar, influenceRange);
			return successCount;

		}
		// Events with an empty uid are not requested but still count in events.size() below.
		ArrayList<String> uids = new ArrayList<String>();
		for (KiwiEvent event : events) {
			if (LangUtils.isNotEmpty(event.getUid2445())) {
				uids.add(event.getUid2445());
			}
		}
		ArrayList<KiwiEventSerial> eventSerialArray = multigetDetailEventsWithUIDs(
				uids, calendar);
		if (eventSerialArray == null) {
			return -1;
		}
		int successNumber = KiwiManager.eventManager.importEventSerials(
				eventSerialArray, calendar, influenceRange);
		// Events the server did not return count as successes; only returned serials that failed
		// to import lower the count. Example: 10 events, 9 serials returned, 8 imported gives 10 -
		// (9 - 8) = 9.
		success = events.size() - (eventSerialArray.size() - successNumber);
		return success;
	}

	/**
	 * Deletes one event on the server by label key and uid with DELETE. Returns true only when the
	 * request succeeds and res is 0, or without any request when logged out.
	 */
	private boolean deleteEvent(KiwiEvent event, KiwiLabel calendar) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		boolean result = true;
		if (event == null || LangUtils.isEmpty(event.getUid2445())
				|| calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("deleteEvent event is not valid %s or label is invalid",event, calendar);
		}
		String path = kInterfaceEvents + "/" + calendar.getKey() + "/"
				+ event.getUid2445();
		UrlRequest r = new UrlRequest(WebUtils.createURL(path));
		r.setRequestMethod("DELETE");
		r.startSync();
		if (!r.isResponseSucceed()) {
			result = false;
		} else {
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject json = WebUtils.parseJsonObject(content);
			LogUtils.d("calendars result : %s", json);
			int res = WebUtils.getJsonInt(json, "res", -1);
			if (res != 0) {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Sends every stored row sharing the event's uid, master and instances, each stamped with the
	 * label key, as one serial by POST. cal_id is the event's sync ID when set, otherwise the
	 * label key. Returns the serial parsed from the answer when res is 0, else null.
	 */
	private KiwiEventSerial updateEvent(KiwiEvent event, KiwiLabel calendar) {
		KiwiEventSerial serial = null;
		if (!KiwiManager.sessionManager.isLogin()) {
			return serial;
		}
		if (event == null || LangUtils.isEmpty(event.getUid2445())
				|| calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("updateEvent event is not valid %s or label is not valid %s",event, calendar);
		}
		if (KiwiManager.databaseHelper == null) {
			return serial;
		}

		ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
		for (KiwiEvent e : events) {
			e.setCalendarKey(calendar.getKey());
		}

        KiwiEventSerial serial1 = new KiwiEventSerial();
		serial1.setUid2445(event.getUid2445());
		serial1.setEtag(event.getEtag());
		serial1.setStag(event.getStag());
		serial1.setLastModified(event.getLastModified());
		serial1.setEvents(events);
		{
			UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceEvents));
			r.setRequestMethod("POST");
			r.addPostParam("cal_id", LangUtils.isNotEmpty(event.getSyncID()) ? event.getSyncID() : calendar.getKey());
			r.addPostParam("uid", event.getUid2445());
	
			r.addPostParam("event", serial1.jsonDictionary().toString());

			r.startSync();
			if (r.isResponseSucceed()) {
				String content = LangUtils.utf8String(r.getData(), "");
				JSONObject json = WebUtils.parseJsonObject(content);
				LogUtils.d("events result : %s", json);
				int res = WebUtils.getJsonInt(json, "res", -1);
				if (res == 0) {
					JSONObject serailDict = WebUtils.getJsonObject(json, "event");
					KiwiEventSerial serial2 = KiwiEventSerial.eventSerialFromJsonDictionary(serailDict);
					return serial2;
				}
			}
			return serial;
		}
	}
	/**
	 * Builds the same serial as updateEvent but sends it with PUT and cal_id always the label key.
	 * Returns null on request failure or an unknown res, and the server's serial when res is 0.
	 */
	private KiwiEventSerial createEvent(KiwiEvent event, KiwiLabel calendar) {
		KiwiEventSerial newSerial = null;
		if (!KiwiManager.sessionManager.isLogin()) {
			return newSerial;
		}
		if (event == null || LangUtils.isEmpty(event.getUid2445())
				|| calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("updateEvent event is not valid %s or label is not valid %s",event, calendar);
		}
		if (KiwiManager.databaseHelper == null) {
			return newSerial;
		}
		ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
		for (KiwiEvent e : events) {
			e.setCalendarKey(calendar.getKey());
		}

		KiwiEventSerial serial = new KiwiEventSerial();
		serial.setUid2445(event.getUid2445());
		serial.setEtag(event.getEtag());
		serial.setStag(event.getStag());
		serial.setLastModified(event.getLastModified());
		serial.setEvents(events);
		{
			UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceEvents));
			r.setRequestMethod("PUT");
			r.addPostParam("cal_id", calendar.getKey());
			r.addPostParam("uid", event.getUid2445());

			r.addPostParam("event", serial.jsonDictionary().toString());

			r.startSync();
			if (!r.isResponseSucceed()) {
				String content = LangUtils.utf8String(r.getData(), "");
				LogUtils.w(" failed reason %s", content);
				return newSerial;
			}
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject json = WebUtils.parseJsonObject(content);
			LogUtils.d("events result : %s", json);
			int res = WebUtils.getJsonInt(json, "res", -1);
			// The caller treats this answer as a success and saves the event clean.
			if(res == -2)
			{
				// answer built from the local event's own tags
				newSerial = new KiwiEventSerial();
				newSerial.setUid2445(event.getUid2445());
				newSerial.setEtag(event.getEtag());
				newSerial.setStag(event.getStag());
				newSerial.setLastModified(event.getLastModified());
				return newSerial;
			}
			else if (res == 0) {
				JSONObject serailDict = WebUtils.getJsonObject(json, "event");
				newSerial = KiwiEventSerial.eventSerialFromJsonDictionary(serailDict);
			}
			return newSerial;
		}
	}

	/**
	 * Deletes a label on the server by key with DELETE. Returns true only when the request
	 * succeeds and res is 0, or without any request when logged out.
	 */
	private boolean deleteCalendar(KiwiLabel calendar) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		boolean result = true;
		if (calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("deleteCalendar label is not valid %s", calendar);
		}
		String path = kInterfaceCalendars + "/" + calendar.getKey();
		UrlRequest r = new UrlRequest(WebUtils.createURL(path));
		r.setRequestMethod("DELETE");
		r.startSync();
		if (!r.isResponseSucceed()) {
			result = false;
		} else {
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject json = WebUtils.parseJsonObject(content);
			LogUtils.d("events result : %s", json);
			int res = WebUtils.getJsonInt(json, "res", -1);
			if (res != 0) {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Creates a label on the server from its name and color index with PUT. Returns the key from
	 * the answer, null when the request fails, and an empty string when logged out or when the
	 * answer holds no key.
	 */
	private String createCalendar(KiwiLabel calendar) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return "";
		}
		if (calendar == null || LangUtils.isEmpty(calendar.getName())
				|| calendar.getColorIndex() <= 0) {
			LogUtils.e("createCalendar label is not valid %s",calendar);
		}
		UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceCalendars));
		r.setRequestMethod("PUT");
		r.addPostParam("name", calendar.getName());
		r.addPostParam("color", String.valueOf(calendar.getColorIndex()));
		r.startSync();
		if (!r.isResponseSucceed()) {
			return null;
		}
		String content = LangUtils.utf8String(r.getData(), "");
		JSONObject json = WebUtils.parseJsonObject(content);
		LogUtils.d("events result : %s", json);
		int res = WebUtils.getJsonInt(json, "res", -1);
		String key = WebUtils.getJsonString(json, "key", "");
		if (res != 0) {
			LogUtils.e("dict : %s",json);
		}
		return key;
	}

	/**
	 * Posts the label's key, name and color index. Returns true only when the request succeeds and
	 * res is 0, or without any request when logged out.
	 */
	private boolean updateCalendar(KiwiLabel calendar) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		boolean result = true;
		if (calendar == null
				|| LangUtils.isEmpty(calendar.getKey())
				|| LangUtils.isEmpty(calendar.getName())
				|| calendar.getColorIndex() <= 0) {
			LogUtils.e("updateCalendar label is not valid %s",calendar);
		}
		UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceCalendars));
		r.setRequestMethod("POST");
		r.addPostParam("cal_id", calendar.getKey());
		r.addPostParam("name", calendar.getName());
		r.addPostParam("color", String.valueOf(calendar.getColorIndex()));
		r.startSync();
		if (!r.isResponseSucceed()) {
			result = false;
		} else {
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject json = WebUtils.parseJsonObject(content);
			LogUtils.d("events result : %s", json);
			int res = WebUtils.getJsonInt(json, "res", -1);
			if (res != 0) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Fetches full serials for the uids of one label in a single POST, with the uids sent as one
	 * JSON string. Returns null when logged out, for no uids, on request failure or a nonzero res;
	 * entries that fail to parse are dropped, so the list can be shorter than the uid list.
	 */
	private  ArrayList<KiwiEventSerial> multigetDetailEventsWithUIDs(ArrayList<String> uids, KiwiLabel calendar) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return null;
		}
		if (LangUtils.isEmpty(uids)) {
			return null;
		}
		if (calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("multigetDetailEventsWithUIDs label is not valid %s",calendar);
		}
		ArrayList<KiwiEventSerial> eventSerialArray = null;
		UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceEventsMultiGet));
		r.setRequestMethod("POST");
		r.addPostParam("cal_id", calendar.getKey());
		r.addPostParam("uids", WebUtils.object2JSONString(uids));
		r.startSync();
		if (r.isResponseSucceed()) {
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject json = WebUtils.parseJsonObject(content);
			LogUtils.d("multigetDetailEventsWithUIDs events result : %s", json);
			int res = WebUtils.getJsonInt(json, "res", -1);
			if (res == 0) {
				JSONArray array = WebUtils.getJsonArray(json, "events");
				eventSerialArray = new ArrayList<KiwiEventSerial>();
				for (int i = 0; i < array.length(); i++) {
					KiwiEventSerial serial = KiwiEventSerial.eventSerialFromJsonDictionary(WebUtils.getJsonObject(array, i));
					if (serial != null) {
						eventSerialArray.add(serial);
					}
				}
			}
		}
		return eventSerialArray;
	}
	
	
	/**
	 * Set while the account has Google connections; it makes performCalendarSync run the Google
	 * pass even when no calendars came back.
	 */
	private boolean bindGoogle = false;
	/**
	 * Raised by the Google push and pull passes when they have events to change;
	 * performCalendarSync clears it after rescheduling start notifications.
	 */
	private boolean googleEventHasChanged = false;
	/**
	 * Reconciles Google calendars with stored ones by key. Matched calendars keep the stored sync
	 * token, row ID and visibility; new ones are stored and then handled like matched ones; stored
	 * ones the server lacks are deleted. Each calendar in the update list pushes dirty events,
	 * only when it was already stored, and then pulls events. Returns false for a null list, a
	 * missing database or a failed insert, and ends with an EventSync notification.
	 */
	private boolean caculateGoogleCalenderSync(ArrayList<GoogleCalendar> serverCalendars){
		boolean result = true;
		if (!KiwiManager.sessionManager.isLogin()) {
			return result;
		}
		if (serverCalendars == null) {
			return false;
		}
		KiwiInfluenceRange influenceRange = new KiwiInfluenceRange();
		influenceRange.getEventScopeRange().setStartDate(KiwiManager.eventManager.dateOfEarliestGoogleEvent());
		influenceRange.getEventScopeRange().setEndDate(KiwiManager.eventManager.dateOfLatestGoogleEvent());
		if (KiwiManager.databaseHelper != null) {
			ArrayList<GoogleCalendar> localCalendars = KiwiManager.databaseHelper.googleCalendarsWithFilter(null);
			ArrayList<GoogleCalendar> deleteCalendars = new ArrayList<GoogleCalendar>();
			ArrayList<GoogleCalendar> updateCalendars = new ArrayList<GoogleCalendar>();
			ArrayList<GoogleCalendar> insertCalendars = new ArrayList<GoogleCalendar>();
			HashMap<String, GoogleCalendar> localCalendarsDict = null;
			if (!LangUtils.isEmpty(localCalendars)) {
				HashMap<String, GoogleCalendar> serverCalendarsDict = new HashMap<String, GoogleCalendar>();
				localCalendarsDict = new HashMap<String, GoogleCalendar>();
				for (GoogleCalendar localCalendar : localCalendars) {
					if (LangUtils.isNotEmpty(localCalendar.getKey())) {
						localCalendarsDict.put(localCalendar.getKey(),
								localCalendar);
					}
				}
				for (GoogleCalendar serverCalendar : serverCalendars) {
					if (LangUtils.isNotEmpty(serverCalendar.getKey())) {
						serverCalendarsDict.put(serverCalendar.getKey(),serverCalendar);
					}
					GoogleCalendar localCalendar = localCalendarsDict.get(serverCalendar.getKey());
					if (localCalendar == null) {
						insertCalendars.add(serverCalendar);
					} else {
						// Keeping the stored sync token lets the event fetch ask only for changes
						// since the last successful fetch.
						serverCalendar.setNextSyncToken(localCalendar.getNextSyncToken());
						serverCalendar.setID(localCalendar.getID());
						updateCalendars.add(serverCalendar);
					}
					
				}
				for (GoogleCalendar localCalendar : localCalendars) {
					if (LangUtils.isEmpty(localCalendar.getKey())) {
						continue;
					}
					GoogleCalendar serverCalendar = serverCalendarsDict.get(localCalendar.getKey());
					if (serverCalendar == null) {
						deleteCalendars.add(localCalendar);
					}else{
						serverCalendar.setVisible(localCalendar.isVisible());
						serverCalendar.setID(localCalendar.getID());
					}
				}
			} else {
				insertCalendars.addAll(serverCalendars);
			}
			LogUtils.d("\t%d google calendars need delete; %s",
					deleteCalendars.size(), deleteCalendars);
			LogUtils.d("\t%d google calendars need update; %s",
					updateCalendars.size(), updateCalendars);
			LogUtils.d("\t%d google calendars need insert; %s",
					insertCalendars.size(), insertCalendars);

			// New calendars are stored as copies with ID 0; the server object then takes the new
			// row ID and joins the update list, so its events are pulled in this same run.
			for (GoogleCalendar serverCalendar : insertCalendars) {
				GoogleCalendar copy = serverCalendar.copy();
				copy.setID(0);
				if (KiwiManager.databaseHelper == null) {
					return false;
				}
				long ID = KiwiManager.databaseHelper.createGoogleCalendar(copy);
				if (ID == 0) {
					result = false;
					LogUtils.e("google calendar (%s) insert into local db from server failed", serverCalendar.getName());
				}else{
					serverCalendar.setID(ID);
					updateCalendars.add(serverCalendar);
					LogUtils.d(
							"google create calendar from server _ID: %d , calendar name : %s \tkey : %s \tctag : %s",
							ID, serverCalendar.getName(),
							serverCalendar.getKey(), serverCalendar.getCtag());
				}
				LogUtils.d("insert one calendar : %s", ID > 0);
			}
			for(GoogleCalendar serverCalendar : updateCalendars){
				GoogleCalendar localCalendar = null;
				if (localCalendarsDict != null) {
					localCalendar = localCalendarsDict.get(serverCalendar.getKey());
				}

				LogUtils.d("google calendar (%s) has sync from server to local", serverCalendar.getName());
				// Only calendars already stored push dirty events; the pull then runs for every
				// calendar in the update list.
				if(localCalendar != null){
					checkDirtyGoogleEventsInCalendar(serverCalendar, influenceRange);
					LogUtils.d("google calendar (%s) has sync from local to server", serverCalendar.getName());
				}
				synchroniseGoogleEventsInCalendar(serverCalendar, influenceRange);
			}
			
			for (GoogleCalendar localCalendar : deleteCalendars) {
				if (KiwiManager.databaseHelper == null) {
					return false;
				}
				if (!KiwiManager.databaseHelper.deleteGoogleCalendar(localCalendar)) {
					LogUtils.e("calendar (%s) has delete in local failed",
							localCalendar.getName());
				}
				LogUtils.d("delete one calendar : %s", localCalendar.getName());
			}
			// Sent after every completed pass, whether or not anything changed.
			KiwiManager.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeEventSync);
			LogUtils.d("Sync google End=============================================================== result : %s ",result);
			return result;
		}
		return false;
	}
	/**
	 * Resets the shared accumulator, fetches every page, and reconciles a clone of the result;
	 * when the first page fails the accumulator stays null and nothing changes.
	 */
	private boolean synchroniseGoogleEventsInCalendar(GoogleCalendar calendar,KiwiInfluenceRange influenceRange){
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		
		serverGoogleEventList = null;
		retrieveGoogleEventListInCalendar(calendar, "");
		return caculateGoogleEventsInCalendar(calendar, influenceRange, serverGoogleEventList != null ? (ArrayList<GoogleEvent>) serverGoogleEventList.clone() : null);
	}
	/**
	 * Fetches one page of a calendar's events, sending the stored sync token and the page token
	 * when set, and appends parsed events to serverGoogleEventList. It calls itself for the next
	 * page; after the last page it saves the calendar's access role, kind, default reminders,
	 * name, etag and the new sync token.
	 */
	public void retrieveGoogleEventListInCalendar(GoogleCalendar calendar, String nextPageToken) {
		if (KiwiManager.sessionManager.isLogin()) {
			if (calendar == null || LangUtils.isEmpty(calendar.getKey())) {
				LogUtils.e("retrieveEventListInCalendar  label is not valid %s ", calendar);
				return;
			}

			HashMap<String, Object> map = new HashMap<String, Object>();
			// With a sync token the server returns only changed events, including cancelled ones,
			// which caculateGoogleEventsInCalendar turns into deletions.
			if (LangUtils.isNotEmpty(calendar.getNextSyncToken())) {
				map.put("syncToken", calendar.getNextSyncToken());
			}
			if (LangUtils.isNotEmpty(nextPageToken)) {
				map.put("pageToken", nextPageToken);
			}
			String path = LangUtils.format(kInterfaceGoogleEventsFormat, calendar.getKey());

			UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(path, map)));
			r.startSync();
			if (!r.isResponseSucceed()) {
				// 410: the sync token expired, so fetch the full list again
				if (r.getResponseStatus() == 410) {
					calendar.setNextSyncToken("");
					retrieveGoogleEventListInCalendar(calendar, "");
					return;
				}
			} else {
				JSONObject json = WebUtils.parseJsonObject(LangUtils.utf8String(r.getData(), ""));
				LogUtils.d("retrieveGoogleEventListInCalendar events result : %s", json);
				if (json != null) {
					if(serverGoogleEventList == null)
					{
						serverGoogleEventList = new ArrayList<GoogleEvent>();
					}
					JSONArray defaultReminders = WebUtils.getJsonArray(json, "defaultReminders");
					JSONArray array = WebUtils.getJsonArray(json, "items");
					String timeZone = WebUtils.getJsonString(json, "timeZone", "");
					String accessRole = WebUtils.getJsonString(json, "accessRole", "");
					String kind = WebUtils.getJsonString(json, "kind", "");
					String nexSyncToken = WebUtils.getJsonString(json, "nextSyncToken", "");
					String summary = WebUtils.getJsonString(json, "summary", "");
					String etag = WebUtils.getJsonString(json, "etag", "");
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject dict = WebUtils.getJsonObject(array, i);
							GoogleEvent event = GoogleEvent.eventFromJsonDictionary_2(dict);
							if (event != null) {
								// Events that use the calendar's default reminders take the page's
								// defaultReminders and the page time zone.
								if (event.isUseDefaultReminder()) {
									event.parseGoogleReminders(defaultReminders);
									event.setTimeZone(TimeZone.getTimeZone(timeZone));
								}
								event.setKind(kind);
								event.setCalendarID(calendar.getID());
								serverGoogleEventList.add(event);
							}
						}
					}
					
					// Metadata and the new sync token are saved only after the last page, so when
					// paging stops early the next run fetches with the old token.
					String next = WebUtils.getJsonString(json, "nextPageToken", "");
					if (LangUtils.isNotEmpty(next)) {
						retrieveGoogleEventListInCalendar(calendar, next);
					} else {
						calendar.setAccessRole(accessRole);
						calendar.setKind(kind);
						calendar.setDefaultReminders(GoogleUtils.parseJsonForReminder(defaultReminders));
						calendar.setNextSyncToken(nexSyncToken);
						calendar.setName(summary);
						calendar.setEtag(etag);
						KiwiManager.databaseHelper.updateGoogleCalendar(calendar);
					}
				}
			}
		}
	}

	/**
	 * Pushes a calendar's dirty Google events, including events moved into it from another
	 * calendar. Phases run in order: moves of master events, updates of moved instances, a
	 * follow-up update of every moved event, then deletes, creates and modifies. Each success
	 * replaces the stored row with the server's version, which takes the local row ID and is saved
	 * clean.
	 */
	public boolean checkDirtyGoogleEventsInCalendar(GoogleCalendar calendar, KiwiInfluenceRange influenceRange) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		if (KiwiManager.databaseHelper == null) {
			return false;
		}
		ArrayList<GoogleEvent> dirtyEvents = KiwiManager.databaseHelper.dirtyGoogleEventsInCalendar(calendar);
		// A null dirty list becomes empty so moved events can still be appended to it.
		if (dirtyEvents == null) {
			dirtyEvents = new ArrayList<GoogleEvent>();
		}
		ArrayList<GoogleEvent> moveEvents = KiwiManager.databaseHelper.dirtyGoogleEventsForMoveCalendar(calendar);
		if (LangUtils.isNotEmpty(moveEvents)) {
			dirtyEvents.addAll(moveEvents);
		}
		LogUtils.d("google dirty events count : %d",dirtyEvents == null ? 0: dirtyEvents.size());
		if (LangUtils.isEmpty(dirtyEvents)) {
			return true;
		}
		ArrayList<GoogleEvent> deleteEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> createEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> modifyEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> moveMasterEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> moveInstanceEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> needUpdateMoveEvents = new ArrayList<GoogleEvent>();
		for (GoogleEvent event : dirtyEvents) {
			boolean deleted = event.isDeleted();
			boolean hasEtag = LangUtils.isNotEmpty(event.getEtag());
			if (deleted) {
				if (hasEtag) {
					deleteEvents.add(event);
				} else {
					KiwiManager.databaseHelper.deleteGoogleEvent(event);
				}
			} else {
				LogUtils.w("move oriid %s  cid %s  ", event.getOrganizerID(),event.getCalendarID());
				// A positive original calendar ID marks an event moved from another calendar.
				// Masters are moved with the move request, instances are updated in place, and
				// each moved event also gets a copy with the marker cleared for a second update.
				if (event.getOriginalCalendarId() > 0) {
					if (LangUtils.isEmpty(event.getRecurrenceID())) {
						moveMasterEvents.add(event);
					} else {
						moveInstanceEvents.add(event);
					}
					GoogleEvent e = event.copyEvent();
					e.setOriginalCalendarId(0);
					needUpdateMoveEvents.add(e);
				}else{
					if (hasEtag) {
						modifyEvents.add(event);
					} else {
						createEvents.add(event);
					}
				}
			}
		}
		LogUtils.d("checkDirtyGoogleEventsInCalendar deleteEvents %s", deleteEvents.size());
		LogUtils.d("checkDirtyGoogleEventsInCalendar createEvents %s", createEvents.size());
		LogUtils.d("checkDirtyGoogleEventsInCalendar modifyEvents %s", modifyEvents.size());
		LogUtils.d("checkDirtyGoogleEventsInCalendar moveMasterEvents %s", moveMasterEvents.size());
		LogUtils.d("checkDirtyGoogleEventsInCalendar moveInstanceEvents %s", moveInstanceEvents.size());
		LogUtils.d("checkDirtyGoogleEventsInCalendar needUpdateMoveEvents %s", needUpdateMoveEvents.size());
		if(!googleEventHasChanged && (LangUtils.isNotEmpty(deleteEvents) || LangUtils.isNotEmpty(createEvents)) || LangUtils.isNotEmpty(modifyEvents) || LangUtils.isNotEmpty(needUpdateMoveEvents)){
			LogUtils.d("jjjjjjjjj  sync events from local to server googleEventHasChanged is true");
			googleEventHasChanged = true;
		}
		boolean result = true;
		ArrayList<GoogleEvent> failedEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> successEvents = new ArrayList<GoogleEvent>();
		
		
		if (LangUtils.isNotEmpty(moveMasterEvents)) {
			successEvents.clear();
			failedEvents.clear();
			LogUtils.d("will move google MasterEvents in server, count : %d", moveMasterEvents.size());
			for (GoogleEvent event : moveMasterEvents) {
				// Move request from the original calendar to the event's label; the result takes
				// the stored row ID so the save overwrites the same row.
				GoogleEvent ret = changeCalendarForGoogleEvent(event,event.getOriginalLabel());
				if (ret != null) {
					ret.setID(event.getID());
					successEvents.add(ret);
				} else {
					failedEvents.add(event);
					LogUtils.w("failed to move event (%s), wait for modify in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did move google events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (GoogleEvent event : successEvents) {
				event.setDirty(false);
				if (!KiwiManager.databaseHelper.updateGoogleEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(moveInstanceEvents)) {
			successEvents.clear();
			failedEvents.clear();
			LogUtils.d("will move google Instance Events in server, count : %d", moveInstanceEvents.size());
			for (GoogleEvent event : moveInstanceEvents) {
				GoogleEvent ret = updateGoogleEvent(event,event.getLabel());
				if(ret != null){
					ret.setID(event.getID());
					successEvents.add(ret);
				}else{
					failedEvents.add(event);
					LogUtils.w("failed to modify google Instance event (%s), wait for modify in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did move google Instance events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (GoogleEvent event : successEvents) {
				event.setDirty(false);
				if (!KiwiManager.databaseHelper.updateGoogleEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(needUpdateMoveEvents)) {
			successEvents.clear();
			failedEvents.clear();
			LogUtils.d("will update needUpdateMoveEvents in server, count : %d", needUpdateMoveEvents.size());
			for (GoogleEvent event : needUpdateMoveEvents) {
				GoogleEvent ret = updateGoogleEvent(event,event.getLabel());
				if(ret != null){
					// The copy's row ID, or 0 when it has none, is kept on the saved result.
					ret.setID(event.getID() > 0 ?event.getID(): 0);
					successEvents.add(ret);
				}else{
					failedEvents.add(event);
					LogUtils.w("failed to modify google Instance event (%s), wait for modify in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did update needUpdateMoveEvents in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (GoogleEvent event : successEvents) {
				event.setDirty(false);
				LogUtils.d("move vvvvvvvvv  needUpdateMoveEvents %s",event.getDBUid2445());
				if (!KiwiManager.databaseHelper.updateGoogleEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(deleteEvents)) {
			LogUtils.d("google will delete events in server, count : %d", deleteEvents.size());
			successEvents.clear();
			failedEvents.clear();
			for (GoogleEvent event : deleteEvents) {
				// A failed server delete leaves the event dirty and deleted, so it is tried again
				// next run.
				if (deleteGoogleEvent(event, calendar)) {
					successEvents.add(event);
				} else {
					failedEvents.add(event);
				}
			}
			LogUtils.d("did delete events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (GoogleEvent event : successEvents) {
				if (!KiwiManager.databaseHelper.deleteGoogleEvent(event)) {
					LogUtils.e("failed to delete event (%s) from database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
			
		}
		if (LangUtils.isNotEmpty(failedEvents)) {
			result = false;
		}
		if (LangUtils.isNotEmpty(createEvents)) {
			LogUtils.d("google will create events in server, count : %d", createEvents.size());
			successEvents.clear();
			failedEvents.clear();
			for (GoogleEvent event : createEvents) {
				GoogleEvent ret = createGoogleEvent(event, calendar);
				if (ret != null) {
					ret.setID(event.getID());
					successEvents.add(ret);
				} else {
					failedEvents.add(event);
					LogUtils.w("failed to create event (%s), wait for creation in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did create events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (GoogleEvent event : successEvents) {
				event.setDirty(false);
				if (!KiwiManager.databaseHelper.updateGoogleEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(failedEvents)) {
			result = false;
		}
		if (LangUtils.isNotEmpty(modifyEvents)) {
			LogUtils.d("will modify google events in server, count : %d", modifyEvents.size());
			successEvents.clear();
			failedEvents.clear();
			for (GoogleEvent event : modifyEvents) {
				GoogleEvent ret = updateGoogleEvent(event,calendar);
				if(ret != null){
					ret.setID(event.getID());
					successEvents.add(ret);
				}else{
					failedEvents.add(event);
					LogUtils.w("failed to modify event (%s), wait for modify in next sync time",event.getUid2445());
				}
			}
			LogUtils.d("did modify google events in server, success count : %d,    failed count : %d",successEvents.size(), failedEvents.size());
			KiwiManager.databaseHelper.beginTransaction();
			for (GoogleEvent event : successEvents) {
				event.setDirty(false);
				if (!KiwiManager.databaseHelper.updateGoogleEvent(event)) {
					LogUtils.e("failed to save event (%s) into database",event.getUid2445());
				}
			}
			KiwiManager.databaseHelper.endTransaction();
		}
		if (LangUtils.isNotEmpty(failedEvents)) {
			result = false;
		}
		return result;
	
	}
	/**
	 * Asks the server to move an event from originalCalendar to the event's own label, sent as the
	 * destination parameter. Returns the moved event parsed from the answer with the event's
	 * calendar ID, or null on request failure, an empty body or an answer that does not parse.
	 */
	private  GoogleEvent changeCalendarForGoogleEvent(GoogleEvent event, GoogleCalendar originalCalendar) {
		GoogleEvent e = null;
		LogUtils.w("move oriid %s  cid %s  original %s", event.getOrganizerID(),event.getCalendarID(),originalCalendar);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("destination", event.getLabel().getKey());
		UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(LangUtils.format(MOVE_CALENDAR_URL,originalCalendar.getKey(), event.getUid2445()), params)));
		r.setRequestMethod("GET");
		r.startSync();
		if (r.isResponseSucceed()) {
			String content = LangUtils.utf8String(r.getData(), "");
			if(LangUtils.isEmpty(content)){
				return e;
			}
			JSONObject json = WebUtils.parseJsonObject(content);
			e = GoogleEvent.eventFromJsonDictionary_2(json);
			if (e == null) {
				return e;
			}
			e.setCalendarID(event.getCalendarID());
			LogUtils.d("move vvvvvvvvvvvv   event.getCalendarID() %s e.getdbuid= %s",event.getCalendarID(),e.getDBUid2445());
		}
		return e;
	}
	/**
	 * Classifies each fetched event against the database by its DB uid. A cancelled event deletes
	 * a stored master, updates a stored instance, inserts an unstored instance and is ignored as
	 * an unstored master; any other event is inserted or updated. Inserts and updates are imported
	 * in batches and deletions run in one transaction; a null list changes nothing and returns
	 * true.
	 */
	private boolean caculateGoogleEventsInCalendar(GoogleCalendar calendar, KiwiInfluenceRange influenceRange,ArrayList<GoogleEvent> serverEvents) {
		boolean result = true;
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		if (serverEvents != null) {
			ArrayList<GoogleEvent> deleteEvents = new ArrayList<GoogleEvent>();
			ArrayList<GoogleEvent> updateEvents = new ArrayList<GoogleEvent>();
			ArrayList<GoogleEvent> insertEvents = new ArrayList<GoogleEvent>();
			for (GoogleEvent event : serverEvents) {
				// One database lookup per fetched event, keyed by getDBUid2445 rather than the
				// plain uid.
				GoogleEvent localEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
				if("cancelled".equals(event.getStatus())){
					if(localEvent != null)
					{
						if(LangUtils.isNotEmpty(event.getRecurrenceID())){
							updateEvents.add(event);
						}else{
							deleteEvents.add(event);
						}
					}else
					{
						// Cancelled instances are kept as rows, never deleted; only a cancelled
						// master removes the stored event.
						if(LangUtils.isNotEmpty(event.getRecurrenceID())){
							insertEvents.add(event);
						}
					}
				}else {
					if(localEvent == null){
						insertEvents.add(event);
					}else{
						updateEvents.add(event);
					}
				}
			}
			
			// Clearing the clone leaves serverGoogleEventList itself intact.
			serverEvents.clear();
			if (KiwiManager.databaseHelper == null) {
				return false;
			}
			LogUtils.d("\t%d google events need delete;", deleteEvents.size());
			LogUtils.d("\t%d google events need update;", updateEvents.size());
			LogUtils.d("\t%d google events need insert;", insertEvents.size());
			// The flag is raised once when the pull has any work, and stays raised until
			// performCalendarSync clears it.
			if(!googleEventHasChanged && (LangUtils.isNotEmpty(deleteEvents) || LangUtils.isNotEmpty(updateEvents) || LangUtils.isNotEmpty(insertEvents))){
				LogUtils.d("jjjjjjjjjjjj sync events from server to local googleEventHasChanged is true");
				googleEventHasChanged = true;
			}
			// Inserts join the update batch, since both are imported the same way from the fetched
			// events.
			for (GoogleEvent event : insertEvents) {
				updateEvents.add(event);
			}
			if (LangUtils.isNotEmpty(updateEvents)) {
				int updatedCount = updateGoogleEvents(updateEvents, calendar, influenceRange);
				if (updatedCount != updateEvents.size()) {
					LogUtils.d("google ..................updated count:%d", updatedCount);
					result = false;
				}
			}
			LogUtils.d("\t%d google events did updated %s;", updateEvents.size(), result ? "success" : "failure");
			if (LangUtils.isNotEmpty(deleteEvents)) {
				LogUtils.d("google will delete event count : %d", deleteEvents.size());
				int deleteCount = 0;
				if (KiwiManager.databaseHelper == null) {
					return false;
				}
				KiwiManager.databaseHelper.beginTransaction();
				for (GoogleEvent event : deleteEvents) {
					event.setID(0);
					if (KiwiManager.databaseHelper.deleteGoogleEvent(event,calendar)) {
						deleteCount++;
					} else {
						result = false;
						LogUtils.e("failed to delete event (%s) from database",event.getUid2445());
					}
				}
				KiwiManager.databaseHelper.endTransaction();
				LogUtils.d("did delete event count : %d", deleteCount);
			}
		}
		return result;
	}
	/**
	 * Same 32-event batching as updateEvents, but each batch is imported straight from the fetched
	 * events without another request; returns the summed import counts.
	 */
	private int updateGoogleEvents(ArrayList<GoogleEvent> events, GoogleCalendar calendar,KiwiInfluenceRange influenceRange) {
		int successNumber = 0;
		if (!KiwiManager.sessionManager.isLogin()) {
			return successNumber;
		}
		if (LangUtils.isEmpty(events)) {
			return successNumber;
		}
		if (calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("updateEvents label not valid %s",calendar);
		}
		LogUtils.d("google  update events %s label = %s",events,calendar);
		if (events.size() > MAX_UPDATE_PER_TIME) {
			int groupCount = events.size() / MAX_UPDATE_PER_TIME;
			int groupLeft = events.size() % MAX_UPDATE_PER_TIME;
			int i = 0;
			int successCount = 0;
			for (i = 0; i < groupCount; i++) {
				ArrayList<GoogleEvent> group = new ArrayList<GoogleEvent>();
				for (int j = 0; j < MAX_UPDATE_PER_TIME; j++) {
					int idx = i * MAX_UPDATE_PER_TIME + j;
					GoogleEvent event = events.get(idx);
					if (event != null) {
						group.add(event);
					}
				}
				successCount += updateGoogleEvents(group, calendar, influenceRange);
			}
			ArrayList<GoogleEvent> group = new ArrayList<GoogleEvent>();
			for (int k = 0; k < groupLeft; k++) {
				int idx = i * MAX_UPDATE_PER_TIME + k;
				GoogleEvent event = events.get(idx);
				if (event != null) {
					group.add(event);
				}
			}
			successCount += updateGoogleEvents(group, calendar, influenceRange);
			return successCount;
		}
		successNumber = KiwiManager.eventManager.importGoogleEventSerials(events, calendar, influenceRange);
		return successNumber;
	}
	/**
	 * Posts the event's JSON, without privateCopy and kind, to the calendar's event list with
	 * sendNotifications set. Returns the created event parsed from the answer with this calendar's
	 * row ID, or null on request failure or when the event yields no JSON.
	 */
	private GoogleEvent createGoogleEvent(GoogleEvent event, GoogleCalendar calendar) {
		GoogleEvent e = null;
		if (!KiwiManager.sessionManager.isLogin()) {
			return e;
		}
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("updateEvent event is not valid %s or label is not valid %s",event, calendar);
		}
		if (KiwiManager.databaseHelper == null) {
			return e;
		}
		JSONObject eventProperty = event.JsonDictionary();
		if (eventProperty == null) {
			return e;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("sendNotifications", true);
		UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(LangUtils.format(kInterfaceGoogleEventsFormat,calendar.getKey()), map)));
		r.setRequestMethod("POST");
		eventProperty.remove("privateCopy");
		eventProperty.remove("kind");
		r.addPostBody(eventProperty);
		r.startSync();
		if (!r.isResponseSucceed()) {
			String content = LangUtils.utf8String(r.getData(), "");
			LogUtils.w("google  failed reason %s", content);
			return e;
		}
		
		String content = LangUtils.utf8String(r.getData(), "");
		JSONObject json = WebUtils.parseJsonObject(content);
		LogUtils.d("goolge create events in server result : %s", json);
		if (json != null) {
			e = GoogleEvent.eventFromJsonDictionary_2(json);
			e.setCalendarID(calendar.getID());
		}
		return e;
	}
	/**
	 * PUTs the event's JSON to its path under the calendar with sendNotifications set. Before
	 * sending it removes a smaller set of fields when the event's organizer flag is set and a
	 * larger one otherwise, adding endTimeUnspecified, the guest permission fields and visibility,
	 * and drops organizer and creator in both cases. Returns the parsed answer with this
	 * calendar's row ID, or null on failure.
	 */
	private GoogleEvent updateGoogleEvent(GoogleEvent event, GoogleCalendar calendar) {
		GoogleEvent e = null;
		if (!KiwiManager.sessionManager.isLogin()) {
			return e;
		}
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("updateEvent event is not valid %s or label is not valid %s",event, calendar);
		}
		if (KiwiManager.databaseHelper == null) {
			return e;
		}
		JSONObject eventProperty = event.JsonDictionary();
		if (eventProperty == null) {
			return e;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("sendNotifications", true);
		UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(LangUtils.format(kInterfaceGoogleManageEventFormat,calendar.getKey(),event.getUid2445()), map)));
		r.setRequestMethod("PUT");
		if (event.isOrganizer()) {
			eventProperty.remove("anyoneCanAddSelf");
			eventProperty.remove("locked");
			eventProperty.remove("attendeesOmitted");
			eventProperty.remove("privateCopy");
			eventProperty.remove("htmlLink");
			eventProperty.remove("guestsCanModify");
		} else {
			eventProperty.remove("anyoneCanAddSelf");
			eventProperty.remove("attendeesOmitted");
			eventProperty.remove("endTimeUnspecified");
			eventProperty.remove("guestsCanInviteOthers");
			eventProperty.remove("guestsCanModify");
			eventProperty.remove("guestsCanSeeOtherGuests");
			eventProperty.remove("locked");
			eventProperty.remove("privateCopy");
			eventProperty.remove("visibility");
			eventProperty.remove("anyoneCanAddSelf");
			eventProperty.remove("htmlLink");
		}
		eventProperty.remove("organizer");
		eventProperty.remove("creator");

        r.addPostBody(eventProperty);
		r.startSync();
		if (!r.isResponseSucceed()) {
			return e;
		}
		String content = LangUtils.utf8String(r.getData(), "");
		JSONObject json = WebUtils.parseJsonObject(content);
		LogUtils.d("google update events in server result : %s", json);
		if (json != null) {
			e = GoogleEvent.eventFromJsonDictionary_2(json);
			e.setCalendarID(calendar.getID());
		}
		return e;
	}
	/**
	 * Deletes an event on the server with sendNotifications set. Returns true only when the
	 * request succeeds and the body is empty, since any body counts as failure; returns true
	 * without a request when logged out.
	 */
	private boolean deleteGoogleEvent(GoogleEvent event, GoogleCalendar calendar) {
		if (!KiwiManager.sessionManager.isLogin()) {
			return true;
		}
		boolean result = true;
		if (event == null || LangUtils.isEmpty(event.getUid2445()) || calendar == null || LangUtils.isEmpty(calendar.getKey())) {
			LogUtils.e("deleteEvent event is not valid %s or label is invalid",event, calendar);
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("sendNotifications", true);
		String path = LangUtils.format(kInterfaceGoogleManageEventFormat,calendar.getKey(), event.getUid2445());
		UrlRequest r = new UrlRequest(WebUtils.createURL(WebUtils.compositeUrl(path, map)));
		r.setRequestMethod("DELETE");
		r.startSync();
		if (!r.isResponseSucceed()) {
			result = false;
		} else {
			String content = LangUtils.utf8String(r.getData(), "");
			LogUtils.d("google delete event result : %s", content);
			result = LangUtils.isEmpty(content);
		}
		return result;
	}
}
