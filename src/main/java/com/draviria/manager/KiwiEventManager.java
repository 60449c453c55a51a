/*
 * Keeps locally stored calendar events consistent when one occurrence, the following occurrences
 * or a whole recurring series is created, edited or removed. It handles two record kinds:
 * KiwiEvent rows, where a series is a master row with an empty recurrence ID plus override rows
 * keyed by UID and recurrence ID, and GoogleEvent rows, whose recurrence is a list of rule
 * strings. Public save and remove entry points dispatch on a KiwiSpan value to branch methods,
 * which read and write rows through KiwiManager.databaseHelper. Each branch widens a shared
 * KiwiInfluenceRange with the dates it touched, and the entry point turns that range into a
 * refresh notification only on success.
 */
package com.draviria.manager;

import com.google.ical.compat.javautil.DateIterator;
import com.google.ical.compat.javautil.DateIteratorFactory;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventRecurrence;
import com.draviria.event.KiwiEventSerial;
import com.draviria.event.KiwiInfluenceRange;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiRecurrenceSet;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds no instance state of its own; every method that touches storage, labels or the session
 * goes through the static KiwiManager members, so separate instances behave the same.
 */
public class KiwiEventManager {
	
	/**
	 * Relative paths handed to WebUtils.createURL; the share path gets the event ID appended as an
	 * extra path segment in shareExternEvent.
	 */
	public final static String FETCH_EVENT_SERIAL_URL = "client/event_detail";
	public final static String SHARE_EVENT_URL = "client/share";
	
	/**
	 * Selects which occurrences an edit or removal applies to; saveEvent, removeEvent,
	 * saveGoogleEvent and removeGoogleEvent each map one constant to one branch method.
	 */
	public static enum KiwiSpan {
		PPYSpanAllEvents,   // all events of the series
		PPYSpanThisEvent,   // only this one event
		PPYSpanFutureEvents // this and the following events
	}
	public final static String NOTIFICATION_REFRESH_EVENTS_SCOPE = "ppy_notification_refresh_events_scope";
	public final static String NOTIFICATION_REFRESH_EVENTS = "ppy_notification_refresh_events";
	public final static String NOTIFICATION_REFRESH_REMINDER = "ppy_notification_refresh_reminder";
	public final static String NOTIFICATION_RELOAD_EVENTS = "ppy_notification_reload_event";
	public final static String NOTIFICATION_REFRESH_SUGGEST = "ppy_notification_refresh_suggest";
	
	public KiwiEventManager() {
		
	}
	
	/**
	 * Performs no sync itself: it reports success to the callback at once, with the message
	 * "network_invalid" in offline mode and an empty message otherwise, and does nothing when the
	 * callback is null.
	 */
	public void syncDataWithCallback(KiwiManager.KiwiSyncListener callback) {
		
		if (KiwiManager.isOfflineMode()) {
			//	there is no need to sync here;
			if (callback != null) {
				callback.onFinish(true, "network_invalid");
			}
			
		} else {
			if (callback != null) {
				callback.onFinish(true, "");
			}
		}
	}
	
	/**
	 * Truncates an event's recurrence so nothing occurs after untilDate, then writes the result
	 * back through recordRecurrenceRule, which also recomputes the event's first and last dates.
	 * Rules and exclusion rules are bounded the same way, and extra dates and exclusion dates
	 * later than the cutoff are dropped. The event's own dtStart is the reference point for
	 * counting occurrences.
	 */
	public void cutoffRecurrenceRuleInEvent(KiwiEvent event, Date untilDate) {
		long untilDateTime = untilDate.getTime();
		long startTime = event.getDtStart().getTime();
		
		int i;
		
		KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(event);
		for (KiwiEventRecurrence rrule: recurrenceSet.getRrules()) {
			// A positive UNTIL means the rule is already bounded; taking the minimum never extends
			// it. Example: an UNTIL on day 20 cut at day 12 becomes day 12, while an UNTIL on day
			// 8 stays day 8.
			if (rrule.getRrule_until() > 0) {
				rrule.setRrule_until(LangUtils.min(rrule.getRrule_until(), untilDateTime));
				
			} else if (rrule.getRrule_count() > 0){
				// Counting the occurrences from the event start up to the cutoff turns a COUNT
				// bound into a smaller COUNT, so the rule keeps the COUNT form instead of
				// switching to UNTIL.
				int count = rrule.allOccurencesSince(startTime, untilDateTime).size();
				rrule.setRrule_count(count);
			} else {
				// With neither UNTIL nor COUNT set the rule repeats without end, so the cutoff
				// becomes its UNTIL.
				rrule.setRrule_until(untilDateTime);
			}
		}
		// Exclusion rules get identical treatment so they cannot reach past the new end of the
		// series.
		for (KiwiEventRecurrence exrule: recurrenceSet.getExrules()) {
			if (exrule.getRrule_until() > 0) {
				exrule.setRrule_until(LangUtils.min(exrule.getRrule_until(), untilDateTime));
				
			} else if (exrule.getRrule_count() > 0){
				int count = exrule.allOccurencesSince(startTime, untilDateTime).size();
				exrule.setRrule_count(count);
				
			} else {
				exrule.setRrule_until(untilDateTime);
			}
		}
		
		// Walking from the last index down means a removal from the same list cannot shift an
		// index still to be visited. Only dates strictly after the cutoff go, so a date equal to
		// untilDate is kept.
		for (i=recurrenceSet.getRdates().size()-1; i>=0; i--) {
			Date rdate = recurrenceSet.getRdates().get(i);
			if (rdate.getTime() > untilDateTime) {
				recurrenceSet.removeRDate(rdate);
			}
		}
		for (i=recurrenceSet.getExdates().size()-1; i>=0; i--) {
			Date exdate = recurrenceSet.getExdates().get(i);
			if (exdate.getTime() > untilDateTime) {
				recurrenceSet.removeExDate(exdate);
			}
		}
		
		recordRecurrenceRule(recurrenceSet, event);
	}
	/**
	 * Writes a possibly edited KiwiRecurrenceSet back into its event and recomputes the event's
	 * first and last dates, which range queries and influence ranges rely on. When the set has no
	 * rrules or exrules, the event's existing rule strings are left as they were rather than
	 * cleared.
	 */
	public void recordRecurrenceRule(KiwiRecurrenceSet recurrenceSet, KiwiEvent event) {
		//	the event stores ONLY the first rrule,exrule
		//	but rdate and exdate are stored as a property
		
		if (LangUtils.isNotEmpty(recurrenceSet.getRrules())) {
			event.setrRule(recurrenceSet.getRrules().get(0).getRule());
		}
		if (LangUtils.isNotEmpty(recurrenceSet.getExrules())) {
			event.setExRule(recurrenceSet.getExrules().get(0).getRule());
		}
		
		// The event's own lists are emptied first, so the set's dates replace them instead of
		// being appended to old entries.
		if (LangUtils.isNotEmpty(event.getrDate())) {
			event.getrDate().clear();
		}
		if (LangUtils.isNotEmpty(event.getExDate())) {
			event.getExDate().clear();
		}
		if (LangUtils.isNotEmpty(recurrenceSet.getRdates())) {
			event.getrDate().addAll(recurrenceSet.getRdates());
		}
		if (LangUtils.isNotEmpty(recurrenceSet.getExdates())) {
			event.getExDate().addAll(recurrenceSet.getExdates());
		}
		
		event.setFirstDate(recurrenceSet.calculateFirstDate());
		event.setLastDate(recurrenceSet.calculateLastDateWithDuration(event.getDuration()));
	}
	/**
	 * Moves the event's first and last dates earlier by the largest reminder lead time, giving the
	 * window in which any of its reminders can fire. Example: reminders 10 and 30 minutes ahead
	 * give 1800 × 1000 = 1,800,000 ms, so a first date of 09:00 yields a reminder first date of
	 * 08:30.
	 */
	public void recordReminderRangeInEvent(KiwiEvent event) {
		// The value from maxAdvanceSecondsInReminders is treated as seconds; multiplying by the
		// long literal 1000l does the product in long arithmetic, so large advances do not
		// overflow int.
		long advance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders()) * 1000l;
		
		event.setReminderFirstDate(LangUtils.dateByAddingTimeInterval(event.getFirstDate(), - advance));
		event.setReminderLastDate(LangUtils.dateByAddingTimeInterval(event.getLastDate(), - advance));
	}
	public String generateUID2445() {
		return  IOUtils.generateUID2445();
	}
	/**
	 * Creates and inserts a one-hour event starting at currentDay, or now when null, in the given
	 * calendar, with the session user as accepting organizer. It starts dirty, not deleted and at
	 * sequence 0, with its stamp and last-modified time equal to its start. Returns the event
	 * carrying its new row ID, or null when the insert does not yield a positive ID.
	 */
	public KiwiEvent createEventInCalendar(KiwiLabel calendar, Date currentDay) {

		KiwiEvent event = new KiwiEvent();
		// The organizer is the object returned by sessionManager.userContact(); its organizer flag
		// and attend status are set on that object directly.
		KiwiContact organizer = KiwiManager.sessionManager.userContact();
		organizer.setOrganizer(true);
		organizer.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);
		
		if (currentDay == null) {
			currentDay = new Date();
		}
		event.setCalendarID(calendar.getID());
		event.setUid2445(this.generateUID2445());
		event.setOrganizer(organizer);
		event.setDtStamp(currentDay);
		event.setLastModified(event.getDtStamp());
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);
		event.setDtStart(currentDay);
		// one hour
		event.setDuration(3600000L);
		// A single event's first and last dates are simply its own start and end.
		event.setFirstDate(event.getDtStart());
		event.setLastDate(event.getDtEnd());
		
		// insertEvent returns the new row ID; zero or a negative value is treated as failure.
		long ID = KiwiManager.databaseHelper.insertEvent(event);
		
		if (ID <= 0) {
			LogUtils.e("can't insert new event into database : %s", event);
			event = null;
			
		} else {
			event.setID(ID);
		}	
		
		return event;
	}
	/**
	 * Routes a save to the branch for the span, collecting affected dates in a fresh
	 * KiwiInfluenceRange, and on success asks for a refresh limited to the collected event range.
	 */
	public boolean saveEvent(KiwiEvent event, KiwiSpan span) {
		boolean result = false;
		KiwiInfluenceRange influenceContext = new KiwiInfluenceRange();
		this.dateOfEarliestEvent();
		this.dateOfLatestEvent();
		
		switch (span) {
		case PPYSpanAllEvents:
			result = this.saveEventBranchAll(event, influenceContext);
			break;
		case PPYSpanThisEvent:
			result = this.saveEventBranchThisOne(event, influenceContext);
			break;
		case PPYSpanFutureEvents:
			result = this.saveEventBranchFollowing(event, influenceContext);
			break;
			
		default:
			break;
		}
		
		if (result) {
			this.sendEventsRefreshNotification(
					influenceContext.getEventRange().getStartDate(),
					influenceContext.getEventRange().getEndDate() 
					);
		}
		
		return result;
	}
	/**
	 * Same dispatch as saveEvent, but for an event that repeats, the refresh is sent with null
	 * dates, which sendEventsRefreshNotification turns into a refresh without a date range.
	 */
	public boolean removeEvent(KiwiEvent event, KiwiSpan span) {
		boolean result = false;
		KiwiInfluenceRange influenceContext = new KiwiInfluenceRange();
		this.dateOfEarliestEvent();
		this.dateOfLatestEvent();
		
		switch (span) {
		case PPYSpanAllEvents:
			result = this.removeEventBranchAll(event, influenceContext);
			break;
		case PPYSpanThisEvent:
			result = this.removeEventBranchThisOne(event, influenceContext);
			break;
		case PPYSpanFutureEvents:
			result = this.removeEventBranchFollowing(event, influenceContext);
			break;
			
		default:
			break;
		}
		
		if (result) {
			this.sendEventsRefreshNotification(
					event.repeat() ? null : influenceContext.getEventRange().getStartDate(),
					event.repeat() ? null : influenceContext.getEventRange().getEndDate()
					);
		}

		return result;
		
	}
	
	/**
	 * Returns false when the override insert or update, the master update or any sibling update
	 * fails; the master is still written after a failed override write. A master row must exist
	 * for the UID, since masterEvent is dereferenced without a null check.
	 */
	public boolean saveEventBranchThisOne(KiwiEvent event, KiwiInfluenceRange influenceContext) {
		boolean result = true;
 		
		// The purpose of this branch is to create an "override" event, 
		// specifying what is different for the event on this instance.
		
		// #1 Compare to see if it is a dtstart / dtend change
		// #1.1 if yes, increase event sequence
		// #1.2 if no , go to #2
		// #2 Compare to see if it is a calendarid change
		// #2.1 if yes, also update the syncID of the overall event (so the previous calendar syncs a deletion)
		// if there is an override event for the instance to be changed already
		// #x.2 edit & save override event
		// #x.3 save master event		
		
		KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), event.getRecurrenceID());
		
		//  masterEvent is really explicitly used here..
		KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
		
		//	#1
		boolean modDTStart;
		boolean modDTEnd;
		
		boolean hasAlarm;
		boolean modCalendar; 
		boolean modContact;
		
		// The override describes a single occurrence, so its recurrence rules and dates are
		// cleared; the master keeps the series definition.
		event.setrRule(null);
		event.setrDate(null);
		event.setExRule(null);
		event.setExDate(null);
		// Override and master share one modification time, and the master is marked dirty because
		// its row is rewritten further down.
		event.setLastModified(new Date());
		event.setDtStamp(event.getLastModified());
		masterEvent.setDirty(true);
		masterEvent.setLastModified(event.getLastModified());
		masterEvent.setDtStamp(event.getLastModified());
		
		// With an existing override, changes are measured against it; otherwise against the
		// occurrence the master would generate, whose start is the recurrence ID read as epoch
		// milliseconds and whose length is the master's duration.
		if (overrideEvent != null) {
			// There are changes only if the changed value is different from the overidden value
			modDTStart = !(overrideEvent.getDtStart().equals(event.getDtStart()));
			modDTEnd = !(overrideEvent.getDtEnd().equals(event.getDtEnd()));
			
			hasAlarm = overrideEvent.hasAlarm();
			modCalendar = overrideEvent.getCalendarID() != event.getCalendarID();
			// Attendee changes are found by comparing the string forms of the contact
			// dictionaries, so a difference in any dictionary field, such as an answer, counts as
			// a change, not only added or removed people.
			String oContacts = overrideEvent.contactDictionaries().toString();
			String eContats = event.contactDictionaries().toString();
			modContact = oContacts != null && !oContacts.equals(eContats);
		} else {
			// An empty or unparsable recurrence ID gives 0 and so the epoch date, which differs
			// from any real start and therefore marks a start change.
			Date recurrenceDate = new Date(LangUtils.parseLong(event.getRecurrenceID(), 0));
			
			// ------ Compare to see if it is a dtstart change
			modDTStart = !recurrenceDate.equals(event.getDtStart());
			
			// ------ Compare to see if it is an end time change
			modDTEnd = masterEvent.getDuration() != event.getDuration();
			
			hasAlarm = masterEvent.hasAlarm();
			modCalendar = masterEvent.getCalendarID() != event.getCalendarID();
			String mContacts = masterEvent.contactDictionaries().toString();
			String eContats = event.contactDictionaries().toString();
			modContact = mContacts != null && !mContacts.equals(eContats);
		}
		
		// A start or end change sets the sequence one above the override's, or above the master's
		// when no override exists yet. Example: master at sequence 3, first moved occurrence gets
		// 4. Other edits keep whatever sequence the caller set.
		if (modDTStart || modDTEnd) {
			if (overrideEvent != null) {
				event.setSequence(overrideEvent.getSequence() + 1);
			} else {
				event.setSequence(masterEvent.getSequence() + 1);
			}
		}
		
		// ------ Compare to see if it is a calendar_id change
		if (modCalendar) {
			// keep the old calendar key as sync ID so the previous calendar syncs a deletion
			masterEvent.setSyncID(masterEvent.getCalendarKey());
			// The whole series follows the edited occurrence into the new calendar; the remaining
			// rows are moved further down only if every earlier write succeeded.
			masterEvent.setCalendarID(event.getCalendarID());
		}
		if (modContact) {
			event.setContactsChanged(true);
		}
		
		// The master's span is folded into the range before the writes and again after them, so
		// both the old and the new span are covered; earlierDate and laterDate only widen the
		// range.
		influenceContext.getEventRange().setStartDate(LangUtils.earlierDate(influenceContext.getEventRange().getStartDate(), masterEvent.getFirstDate()));
		influenceContext.getEventRange().setEndDate(LangUtils.laterDate(influenceContext.getEventRange().getEndDate(), masterEvent.getLastDate()));
		influenceContext.getReminderRange().setStartDate(LangUtils.earlierDate(influenceContext.getReminderRange().getStartDate(), masterEvent.getReminderFirstDate()));
		influenceContext.getReminderRange().setEndDate(LangUtils.laterDate(influenceContext.getReminderRange().getEndDate(), masterEvent.getReminderLastDate()));

		// ------ MASTER could have been edited
		event.setFirstDate(event.getDtStart());
		event.setLastDate(event.getDtEnd());
		// The override's span is its own start and end, and its reminder window is computed from
		// that span.
		recordReminderRangeInEvent(event);
		
		// An existing override row is overwritten in place by reusing its ID; otherwise the ID is
		// reset to 0 before insertEvent assigns a fresh one.
		if (overrideEvent != null) {
			// ------ UPDATE OVERRIDE TO BE THE NEW "EVENT"
			event.setID(overrideEvent.getID());
			result = KiwiManager.databaseHelper.updateEvent(event);
			if (!result ) {
				LogUtils.e("failed to update event:%s", event);
			}
			
		} else {
			// ------ INSERT AS NEW (OVERRIDE) EVENT
			event.setID(0);
			long ID = KiwiManager.databaseHelper.insertEvent(event);
			if (ID <= 0) {
				result = false;
				LogUtils.e("failed to insert event:%s", event);
			}
			// The returned ID is stored even when it is not positive, so a failed insert leaves
			// that value on the event.
			event.setID(ID);
		}
		
		// UPDATE MASTER TO ACTUALLY BE THE NEW MASTER
		if (!KiwiManager.databaseHelper.updateEvent(masterEvent)) {
			LogUtils.e("failed to update master event : %s", masterEvent);
			result = false;
		}
		
		// ------ UPDATE ALL OTHER EVENTS (except master)
		if (result && modCalendar) {
			ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
			for (KiwiEvent e : events) {
				if (e.getID() != masterEvent.getID()) {
					e.setCalendarID(event.getCalendarID());
					if (!KiwiManager.databaseHelper.updateEvent(e)) { 
						LogUtils.e("failed to update event : %s", e);
						result = false;
					}
				}
			}
		}
		
		// The reminder range widens with the override's window when either the previous version or
		// the new one has an alarm, so reminders that were removed are refreshed too.
		if (result && (hasAlarm || event.hasAlarm())) {
			influenceContext.getReminderRange().setStartDate(LangUtils.earlierDate(influenceContext.getReminderRange().getStartDate(), event.getReminderFirstDate()));
			influenceContext.getReminderRange().setEndDate(LangUtils.laterDate(influenceContext.getReminderRange().getEndDate(), event.getReminderLastDate()));
		}
		
		influenceContext.getEventRange().setStartDate(LangUtils.earlierDate(influenceContext.getEventRange().getStartDate(), masterEvent.getFirstDate()));
		influenceContext.getEventRange().setEndDate(LangUtils.laterDate(influenceContext.getEventRange().getEndDate(), masterEvent.getLastDate()));
		
		return result;
	}	
	
	/**
	 * Splits a series at the edited occurrence: the master is cut to end one second before it,
	 * override rows from that point on are deleted, and the edited event is inserted as the first
	 * row of a new series. Returns false when no master exists, when the master update fails or
	 * when the new insert fails; failed override deletions are only logged. Editing the first
	 * occurrence, or an event without a positive recurrence ID, is handled as an edit of the whole
	 * series.
	 */
	public boolean saveEventBranchFollowing(KiwiEvent event, KiwiInfluenceRange influenceContext) {
		//	no matter what change user had made,
		//	first step is to make the proper cut in the masterEvent using rrule.UNTIL or create a rrule.UNTIL
		//	second step is to create the new Event with new UID and create UNTIL
		
		KiwiEvent masterEvent;
		
		boolean result = true;
		
		//	#0 UID should exist
		masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
		if (masterEvent == null) {
			LogUtils.w("this branch should process recurrence event, but this event(%s) is not an recurrence event", event.getUid2445());
			return false;
		}
		
		// The master's span is recorded before cutoffRecurrenceRuleInEvent shrinks it, so
		// occurrences that disappear from the master are refreshed as well.
		influenceContext.getEventRange().setStartDate(LangUtils.earlierDate(influenceContext.getEventRange().getStartDate(), masterEvent.getFirstDate()));
		influenceContext.getEventRange().setEndDate(LangUtils.laterDate(influenceContext.getEventRange().getEndDate(), masterEvent.getLastDate()));
		
		//	the master instance can not be override specially
		//	if recurrenceID is the same master's dtstart, all branch we could use is branch-all
		long r = LangUtils.parseLong(event.getRecurrenceID(), 0);
		Date recurrenceDate = r > 0 ? new Date(r) : null;
		if (recurrenceDate == null || recurrenceDate.equals(masterEvent.getDtStart())) {
			result = this.saveEventBranchAll(event, influenceContext);
			return result;
		}
		
		HashMap<String, Object> compareDictionary = masterEvent.propertiesDictionary();
		
		//	compute differents
		HashMap<String, Object> thisDictionary = event.propertiesDictionary();
		// differentKeysCompareWith lists property keys whose values differ between master and
		// edit; only the four recurrence keys are taken from it here.
		ArrayList<String> keys = LangUtils.differentKeysCompareWith(compareDictionary, thisDictionary);
		
		//	#1
		boolean modDTStart = !event.getDtStart().equals(recurrenceDate);
		// The expected end is the occurrence start plus the edited duration. Example: moving a
		// 10:00–11:00 occurrence to 12:00 with the same length sets both flags, because the end
		// 13:00 differs from 11:00.
		boolean modDTEnd = !event.getDtEnd().equals(LangUtils.dateByAddingTimeInterval(recurrenceDate, event.getDuration()));
		boolean modRRule = keys.contains("rrule");
		boolean modRDate = keys.contains("r_date");
		boolean modExRule = keys.contains("ex_rule");
		boolean modExDate = keys.contains("exdate");
		
		// Example: an occurrence at 10:00:00 gives a cutoff of 09:59:59, so that occurrence leaves
		// the master while every earlier one stays.
		Date masterUntilDate;
		//	do not erase recurrenceDate, we will use it later
		masterUntilDate = LangUtils.dateByAddingTimeInterval(recurrenceDate, -1000L);
		
		//	#1 correct masterEvent's rrule and rdate
		this.cutoffRecurrenceRuleInEvent(masterEvent, masterUntilDate);
		
		// The cut changes the master's schedule, so its sequence rises and it is marked dirty; its
		// reminder window is recomputed from the first and last dates the cut just set.
		masterEvent.setSequence(masterEvent.getSequence() + 1);
		masterEvent.setDirty(true);
		
		this.recordReminderRangeInEvent(masterEvent);
		
		// A failed master update returns before any override is deleted or the new series is
		// inserted.
		result = KiwiManager.databaseHelper.updateEvent(masterEvent);
		if (!result) {
			LogUtils.e("failed to update master event:%s", masterEvent);
			return false;
		}
		
		// Rows without an rrule are treated as overrides; those whose recurrence date is on or
		// after the cutoff are deleted, since the new series will generate those occurrences.
		ArrayList<KiwiEvent> oldEventSerial = KiwiManager.databaseHelper.eventsWithUID(masterEvent.getUid2445());
		for (KiwiEvent e : oldEventSerial) {
			if (LangUtils.isEmpty(e.getrRule())) {

				long rr = LangUtils.parseLong(e.getRecurrenceID(), 0);
				Date rdate = rr > 0 ? new Date(rr) : null;
				if (LangUtils.laterDate(masterUntilDate, rdate).equals(rdate)) {
					if (!KiwiManager.databaseHelper.deleteEvent(e)) {
						LogUtils.e("failed to delete override event:%s", e);
					}
				}
			}
		}
		
		if (masterEvent.hasAlarm()) {
			influenceContext.getReminderRange().compareAndSetStartDate(masterEvent.getReminderFirstDate());
			influenceContext.getReminderRange().compareAndSetEndDate(masterEvent.getReminderLastDate());
		}
		
		// The new series is built from the edited event's own recurrence data, not from the
		// master's.
		KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(event);
		long masterUntilDateTime = masterUntilDate.getTime();
		long masterDTStartTime = masterEvent.getDtStart().getTime();
		
		//	#2 edit rrule
		boolean needRecalculateCount = !(modDTStart || modDTEnd || modRRule || modRDate || modExRule || modExDate);
		// Decides whether the rule's by-day parts are rebuilt from the new start. It ends up false
		// only when the start moved but stayed on the same day of the month in the event's time
		// zone, such as 10:00 to 15:00 on one date.
		boolean needRecalculateByDays;
		if (!modDTStart) {
			needRecalculateByDays = true;
		} else {
			int days = LangUtils.daysBetweenDate(event.getDtStart(), recurrenceDate, event.getTimeZone());
			// A day difference of 0, or Integer.MAX_VALUE from daysBetweenDate, is treated as a
			// possible time-only change; the day-of-month comparison below then decides.
			if (days == 0 || days == Integer.MAX_VALUE) { // time change
				if (event.getDtStart() != null && recurrenceDate != null) {
	                Calendar gregorianCalendar = java.util.Calendar.getInstance(event.getTimeZone());
	                gregorianCalendar.setTime(event.getDtStart());
	                int rday = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
	                
	                gregorianCalendar.setTime(recurrenceDate);
	                int oday = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
	                needRecalculateByDays = (rday != oday);
	                
	            } else {
	                
	            	needRecalculateByDays = true;
	            }
			} else {
				LogUtils.d("day changed!");
				
				needRecalculateByDays = true;
			}
		}
		KiwiEventRecurrence rrule;
		KiwiEventRecurrence rruleCopy;
		for (int i=recurrenceSet.getRrules().size()-1; i>=0; i--) {
			rrule = recurrenceSet.getRrules().get(i);
			// The copy is anchored at the master's start and end, so counting its occurrences up
			// to the cutoff gives how many the master keeps.
			rruleCopy = rrule.copyWithBeginDate(masterEvent.getDtStart(), masterEvent.getDtEnd());
			
			if (needRecalculateCount) {
				if (rrule.getRrule_count() > 0) {
					int count = rruleCopy.allOccurencesSince(masterDTStartTime, masterUntilDateTime).size();
					rrule.setRrule_count(rrule.getRrule_count() - count);
				}
			}
			// The rule of the new series restarts at the edited start.
			rrule.setStart_date(event.getDtStart());
			
			if (needRecalculateByDays) {
				rrule.reInitByDays();
			}
		}
		KiwiEventRecurrence exrule;
		KiwiEventRecurrence exruleCopy;
		for (int i=recurrenceSet.getExrules().size()-1; i>=0; i--) {
			exrule = recurrenceSet.getExrules().get(i);
			exruleCopy = exrule.copyWithBeginDate(masterEvent.getDtStart(), masterEvent.getDtEnd());
			
			if (needRecalculateCount) {
				if (exrule.getRrule_count() > 0) {
					int count = exruleCopy.allOccurencesSince(masterDTStartTime, masterUntilDateTime).size();
					exrule.setRrule_count(exrule.getRrule_count() - count);
				}
			}
			exrule.setStart_date(event.getDtStart());
		}
		// Extra dates and exclusion dates up to the cutoff stay with the master, so they are
		// dropped from the new series; later ones move to it.
		for (int i=recurrenceSet.getRdates().size()-1; i>=0; i--) {
			Date rdate = recurrenceSet.getRdates().get(i);
			
			if (rdate.getTime() <= masterUntilDateTime) {
				recurrenceSet.removeRDate(rdate);
			}
		}

		for (int i=recurrenceSet.getExdates().size()-1; i>=0; i--) {
			Date exdate = recurrenceSet.getExdates().get(i);
			
			if (exdate.getTime() <= masterUntilDateTime) {
				recurrenceSet.removeExDate(exdate);
			}
		}

		this.recordRecurrenceRule(recurrenceSet, event);
		this.recordReminderRangeInEvent(event);
		
		// A fresh UID makes the rest of the series an independent event; the empty recurrence ID
		// marks it as a master row, and sequence and ETag start over.
		event.setUid2445(this.generateUID2445());
		event.setDtStamp(new Date());
		event.setLastModified(event.getDtStamp());
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setRecurrenceID("");
		event.setContactsChanged(true);
		event.setEtag("");
		
		// Every attendee except the user's own contact gets an unknown answer, and together with
		// contactsChanged above the new series carries unanswered invitations.
		if (LangUtils.isNotEmpty(event.getContacts())) {
			for (KiwiContact c : event.getContacts()) {
				if (!c.isSelf()) {
					c.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusUnknown);
				}
			}
		}
		
		long ID = KiwiManager.databaseHelper.insertEvent(event);
		if (ID <= 0) {
			LogUtils.e("can't insert new event into database : %s", event);
			return false;
		}
		
		event.setID(ID);
		
		if (event.hasAlarm()) {
			influenceContext.getReminderRange().compareAndSetStartDate(event.getReminderFirstDate());
			influenceContext.getReminderRange().compareAndSetEndDate(event.getReminderLastDate());
		}
		
		influenceContext.getEventRange().compareAndSetStartDate(event.getFirstDate());
		influenceContext.getEventRange().compareAndSetEndDate(event.getLastDate());
		
		return result;
	}
	
	/**
	 * Applies an edit to a whole series by diffing the edited event against the master's property
	 * dictionary and applying only the changed keys to the master and, unless the start moved, to
	 * every other row of the UID. Returns false when there is no master or the master update
	 * fails; sibling failures are only logged.
	 */
	public boolean saveEventBranchAll(KiwiEvent event, KiwiInfluenceRange influenceContext) {
		boolean result = true;
		

		// 1. create branch normal 
		//	that's to say, if event's UID exists, find it and save as a "BRANCH-ALL" type
		//	otherwise, just treat event as a new one( insert directly )
		// 2. create branch master's instance
		//	that's to say, if event's UID exists, find it and save as a "BRANCH-ONE" type
		//	otherwise, find master event with same UID, and set rid to it as a new instance.
		
		//	#1 Acquire No problem, because event has already had UID
		//	#2 branch to process, if rid field has value and called event exists
		KiwiEvent oldEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), event.getRecurrenceID());
		// An edit that came from an existing override row is saved as a single-occurrence change
		// instead.
		if (LangUtils.isNotEmpty(event.getRecurrenceID()) && oldEvent != null) {
			result = this.saveEventBranchThisOne(event, influenceContext);
			return result;
		}
		
		KiwiEvent masterEvent;
		masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
		
		if (masterEvent == null) {
			LogUtils.e("couldn't find master or override event with uid : %s", event.getUid2445());
			return false;
		}
		
		if (masterEvent != null) {
			influenceContext.getEventRange().setStartDate(LangUtils.earlierDate(influenceContext.getEventRange().getStartDate(), masterEvent.getFirstDate()));
			influenceContext.getEventRange().setEndDate(LangUtils.laterDate(influenceContext.getEventRange().getEndDate(), masterEvent.getLastDate()));
		}

		HashMap<String, Object> compareDictionary = masterEvent.propertiesDictionary();
		HashMap<String, Object> thisDictionary = event.propertiesDictionary();
		ArrayList<String> keys = LangUtils.differentKeysCompareWith(compareDictionary, thisDictionary);
		
		// These keys differ between any two rows or are recomputed below, so they are never copied
		// from the edited event.
		keys.remove("_ID");
		keys.remove("recurid");
		keys.remove("dt_stamp");
		keys.remove("last_modified");
		keys.remove("first_date");
		keys.remove("last_date");
		keys.remove("alarm_first_date");
		keys.remove("alarm_last_date");
		keys.remove("etag");
        keys.remove("stag");
		keys.remove("sequence");
		keys.remove("dirty");
		
		// The reference date is the occurrence's own start for an instance or the master's start
		// otherwise, so an instance whose time was not changed does not count as a start change.
		Date recurrenceDate;
		if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
			recurrenceDate = new Date(LangUtils.parseLong(event.getRecurrenceID(), 0));
			
		} else {
			recurrenceDate = masterEvent.getDtStart();
		}
		if (recurrenceDate.equals(event.getDtStart())) {
			keys.remove("start");
		}
		// The end is compared with the reference date plus the master's duration, which catches a
		// length change even when the start stayed put.
		if (LangUtils.dateByAddingTimeInterval(recurrenceDate, masterEvent.getDuration()).equals(event.getDtEnd())) {
			keys.remove("end");
		}
		
		boolean modDTStart = keys.contains("start");
		boolean modDTEnd = keys.contains("end");
		
		boolean modRRule = keys.contains("rrule");
		boolean modRDate = keys.contains("r_date");
		boolean modExRule = keys.contains("ex_rule");
		boolean modExDate = keys.contains("exdate");
		
		boolean hasAlarm = masterEvent.hasAlarm();
		boolean modAlarm = keys.contains("reminders");
		
		boolean modCalendar = keys.contains("calendar_id");
		// Contacts are equal by address, so an answer change shows only in their dictionaries.
		boolean modContact = !String.valueOf(masterEvent.contactDictionaries()).equals(String.valueOf(event.contactDictionaries()));
		
		boolean needAllAttendeeStatusReset = false;
		
		// ---- DTSTART ---- //
		if (modDTStart) {
			// A start change is applied to the master as an offset, not as an absolute date.
			// Example: moving one occurrence from 10:00 to 11:30 adds the interval between the
			// edited start and the reference date, 90 minutes, to the master's start, so every
			// occurrence moves the same way.
			long offsetTime = LangUtils.timeIntervalSinceDate(event.getDtStart(), recurrenceDate);
			masterEvent.setDtStart(LangUtils.dateByAddingTimeInterval(masterEvent.getDtStart(), offsetTime));
			
			keys.remove("start");
		}
		
		// ---- DTEND ---- //
		if (modDTEnd) {
			masterEvent.setDuration(event.getDuration());
			
			keys.remove("end");
		}
		
		// ---- RRULE ---- //
		if (modRRule || modRDate || modExRule || modExDate) {
			// Any recurrence change replaces all four recurrence fields together, so the master
			// never mixes old and new parts.
			masterEvent.setrRule(event.getrRule());
			masterEvent.setrDate(event.getrDate());
			masterEvent.setExRule(event.getExRule());
			masterEvent.setExDate(event.getExDate());
			
			keys.remove("rrule");
			keys.remove("r_date");
			keys.remove("ex_rule");
			keys.remove("exdate");
		}
		
		// Timing or recurrence changes raise the sequence and recompute the first and last dates,
		// from the recurrence set for a repeating master or from start and end otherwise; they
		// also trigger the attendee answer reset.
		if (modDTStart || modDTEnd || modRRule || modRDate || modExRule || modExDate) {
			// ---- SEQUENCE ---- //
			masterEvent.setSequence(masterEvent.getSequence() + 1);
			
			keys.remove("sequence");
			
			// ---- RANGE ---- //
			if (masterEvent.repeat()) {
				KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(masterEvent);
				this.recordRecurrenceRule(recurrenceSet, masterEvent);
				
			} else {
				masterEvent.setFirstDate(masterEvent.getDtStart());
				masterEvent.setLastDate(masterEvent.getDtEnd());
			}
			
			needAllAttendeeStatusReset = true;
		}
		
		// ----- ALARM ---- //
		long alarmAdvance;
		if (modAlarm) {
			alarmAdvance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders()) * 1000l;
		} else {
			alarmAdvance = KiwiReminder.maxAdvanceSecondsInReminders(masterEvent.getReminders()) * 1000l;
		}
		
		masterEvent.setReminderFirstDate(LangUtils.dateByAddingTimeInterval(masterEvent.getFirstDate(), - alarmAdvance));
		masterEvent.setReminderLastDate(LangUtils.dateByAddingTimeInterval(masterEvent.getLastDate(), - alarmAdvance));

		// ---- SYNC ID ---- //
		if (modCalendar) {
			
			// Before a calendar move the master's old calendar key is stored as its sync ID; the
			// new calendar_id itself arrives with the change set below.
			masterEvent.setSyncID(masterEvent.getCalendarKey());
		}
		
		// ---- CONTACT MODIFIED ---- //
		if (modContact) {
			if (!keys.contains("attendees")) {
				keys.add("attendees");
			}
			if (!keys.contains("is_att_ch")) {
				keys.add("is_att_ch");
			}
			
			if (thisDictionary != null) {
				thisDictionary.put("is_att_ch", 1);//YES
			}
		}
		
		// The change set holds the edited event's values for the surviving keys only;
		// parseDataFromPropertiesDictionary then overwrites just those fields of the master.
		HashMap<String, Object> changeSet = LangUtils.dictionaryWithValuesForKeys(thisDictionary, keys);
		masterEvent.parseDataFromPropertiesDictionary(changeSet);
		
		
		// ---- REMOVE OTHER INSTANCES IF NEEDED (MOVED IN TIME ) ---- //
		// ---- sync the changes with the other found events ---- //	     
		masterEvent.setDirty(true);
		masterEvent.setLastModified(new Date());
		masterEvent.setDtStamp(masterEvent.getLastModified());

		// Non-self answers are reset on both the master and the edited event object, so whichever
		// object is used afterwards carries the reset.
		if (needAllAttendeeStatusReset) {
			if (LangUtils.isNotEmpty(masterEvent.getContacts())) {
				for (KiwiContact c : masterEvent.getContacts()) {
					if (!c.isSelf()) {
						c.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusUnknown);
					}
				}
			}
			if (LangUtils.isNotEmpty(event.getContacts())) {
				for (KiwiContact c : event.getContacts()) {
					if (!c.isSelf()) {
						c.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusUnknown);
					}
				}
			}
		}
		
		// Siblings are deleted when the start moved and otherwise receive the same change set;
		// failures here are logged but do not affect the returned result.
		ArrayList<KiwiEvent> oldEventSerial= KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
		for(KiwiEvent e : oldEventSerial) {
			if (e.getID() != masterEvent.getID()) {
				if (modDTStart) {
					if (!KiwiManager.databaseHelper.deleteEvent(e)) {
						LogUtils.e("failed to delete event : %s", e);
					}
					
				} else {
					e.parseDataFromPropertiesDictionary(changeSet);
					if (!KiwiManager.databaseHelper.updateEvent(e)) { 
						LogUtils.e("failed to update event : %s", e);
					}
				}
			}
		}
		
		//	if we have Reminders range change, we need to refresh them.
		result = KiwiManager.databaseHelper.updateEvent(masterEvent);
		if (result) {
			
			// Reminders are refreshed only when an alarm exists before or after the edit and
			// something that moves reminder times changed: the reminders themselves, the start, or
			// any recurrence field.
			if ((hasAlarm || modAlarm) && (modAlarm || modDTStart || modRRule || modExRule || modRDate || modExDate)) {
				influenceContext.getReminderRange().compareAndSetStartDate(masterEvent.getReminderFirstDate());
				influenceContext.getReminderRange().compareAndSetEndDate(masterEvent.getReminderLastDate());
				
			}
		} else {
			LogUtils.e("failed to update event:%s", masterEvent);
		}
		
		influenceContext.getEventRange().setStartDate(LangUtils.earlierDate(influenceContext.getEventRange().getStartDate(), masterEvent.getFirstDate()));
		influenceContext.getEventRange().setEndDate(LangUtils.laterDate(influenceContext.getEventRange().getEndDate(), masterEvent.getLastDate()));
		
		return result;
	}
	
	/**
	 * Removes one occurrence by dropping its date from the master's extra dates, adding it to the
	 * exclusion dates, recomputing the master's span, raising its sequence and deleting any
	 * override row for that occurrence. A null event returns true without changes. A master row
	 * must exist for the UID.
	 */
	public boolean removeEventBranchThisOne(KiwiEvent event, KiwiInfluenceRange influenceContext) {
			
		boolean result = true;
		
		if (event == null) {
			return result;
		}
		
		KiwiEvent masterEvent;
		masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
		
		//	exclude this instance from the master
		long r = LangUtils.parseLong(event.getRecurrenceID(), 0);
		Date rdate = r > 0 ? new Date(r) : null;
		
		// Each list is touched only when present; the exclusion date removes the occurrence even
		// when a rule, not an extra date, produces it.
		if (masterEvent.getrDate() != null) masterEvent.getrDate().remove(rdate);
		if (masterEvent.getExDate() != null) masterEvent.getExDate().add(rdate);
		
		KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(masterEvent);
		this.recordRecurrenceRule(recurrenceSet, masterEvent);
		
		// The reminder window is recomputed only for masters that have an alarm.
		if (masterEvent.hasAlarm()) {
			this.recordReminderRangeInEvent(masterEvent);
		}
		
		masterEvent.setSequence(masterEvent.getSequence() + 1);
		masterEvent.setDtStamp(new Date());
		masterEvent.setLastModified(masterEvent.getDtStamp());
		masterEvent.setDirty(true);
		
		result = KiwiManager.databaseHelper.updateEvent(masterEvent);
		if (!result) {
			LogUtils.e("failed to update event:%s", masterEvent);
		}
		
		//	delete override event
		KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), event.getRecurrenceID());
		if (overrideEvent != null) {
			if (!KiwiManager.databaseHelper.deleteEvent(overrideEvent)) {
				LogUtils.e("failed to delete override event : %s", overrideEvent);
				result = false;
			}
		}
		
		// The removed occurrence's own reminder window is computed on the passed event so its
		// reminders are refreshed.
		if (masterEvent.hasAlarm()) {
			this.recordReminderRangeInEvent(event);
			
			influenceContext.getReminderRange().compareAndSetStartDate(event.getReminderFirstDate());
			influenceContext.getReminderRange().compareAndSetEndDate(event.getReminderLastDate());
		}
		
		influenceContext.getEventRange().compareAndSetStartDate(event.getFirstDate());
		influenceContext.getEventRange().compareAndSetEndDate(event.getLastDate());
		
		return result;
	}
	
	/**
	 * Ends a series one second before the given occurrence, raises the master's sequence and
	 * deletes every other row whose recurrence date is later than that cutoff. Removing from the
	 * first occurrence, or with no positive recurrence ID, removes the whole series instead. A
	 * null event returns true without changes.
	 */
	public boolean removeEventBranchFollowing(KiwiEvent event, KiwiInfluenceRange influenceContext) {
		
		//	no matter what change user had made,
		//	first step is to make the proper cut in the masterEvent using rrule.UNTIL or create a rrule.UNTIL
		
		KiwiEvent masterEvent;
		boolean result = true;
		
		//	#0 UID should exist
		if (event == null) {
			return result;
		}

		masterEvent = KiwiManager.databaseHelper.eventWithUID(event.getUid2445(), "");
		
		//	the master instance can not be override specially
		//	if recurrenceID is the same master's dtstart, all branch we could use is branch-all
		long r = LangUtils.parseLong(event.getRecurrenceID(), 0);
		Date recurrenceDate = r > 0 ? new Date(r) : null;
		
		if (recurrenceDate == null || recurrenceDate.equals(masterEvent.getDtStart())) {
			result = this.removeEventBranchAll(event, influenceContext);
			return result;
		}
		
		Date masterUntilDate;
		//	do not erase recurrenceDate, we will use it later
		masterUntilDate = LangUtils.dateByAddingTimeInterval(recurrenceDate, -1000L);
		
		//	#1 correct masterEvent's rrule and rdate
		this.cutoffRecurrenceRuleInEvent(masterEvent, masterUntilDate);
		
		masterEvent.setSequence(masterEvent.getSequence() + 1);
		masterEvent.setDirty(true);
		masterEvent.setDtStamp(new Date());
		masterEvent.setLastModified(masterEvent.getDtStamp());
		
		// The rows of the series are read before the master update; the loop skips the master by
		// ID.
		ArrayList<KiwiEvent> eventSerial = KiwiManager.databaseHelper.eventsWithUID(masterEvent.getUid2445());
		
		result = KiwiManager.databaseHelper.updateEvent(masterEvent);
		if (!result) {
			LogUtils.e("failed to update event:%s", masterEvent);
		}
		
		for (KiwiEvent e: eventSerial) {
			if (e.getID() != masterEvent.getID()) {
				Date rDate = LangUtils.dateFromString(e.getRecurrenceID());
				
				// Rows whose recurrence date laterDate picks over the cutoff are deleted; a failed
				// delete makes the result false.
				if (LangUtils.laterDate(masterUntilDate, rDate) == rDate ) {
					if (!KiwiManager.databaseHelper.deleteEvent(e)) {
						result = false;
						LogUtils.e("failed to delete event:%s", e);
					}
				}
			}
		}
		
		if (masterEvent.hasAlarm()) {
			influenceContext.getReminderRange().compareAndSetStartDate(masterEvent.getReminderFirstDate());
			influenceContext.getReminderRange().compareAndSetEndDate(masterEvent.getReminderLastDate());
		}
		
		influenceContext.getEventRange().compareAndSetStartDate(event.getFirstDate());
		influenceContext.getEventRange().compareAndSetEndDate(event.getLastDate());
		
		return result;
	}
	
	/**
	 * Removes a whole series: rows with an empty recurrence ID are kept but flagged deleted and
	 * dirty with a fresh timestamp, while override rows are deleted outright. Only a failed master
	 * update makes the result false. A null event returns true without changes.
	 */
	public boolean removeEventBranchAll(KiwiEvent event, KiwiInfluenceRange influenceContext) {

		boolean result = true;
		if (event == null) {
			return result;
		}
		
		KiwiEvent dbEvent = null;
		
		ArrayList<KiwiEvent> oldEventSerial = KiwiManager.databaseHelper.eventsWithUID(event.getUid2445());
		if (oldEventSerial != null) {
			for (KiwiEvent e : oldEventSerial) {
				if (LangUtils.isEmpty(e.getRecurrenceID())) {
					e.setDirty(true);
					e.setDeleted(true);
					e.setDtStamp(new Date());
					e.setLastModified(e.getDtStamp());
					 
					LogUtils.d("   delete event %s", e);
					
					if (!KiwiManager.databaseHelper.updateEvent(e)) { 
						LogUtils.e("failed to update event : %s", e);
						result = false;
						
					}
					
					dbEvent = e;
					
				} else {
					if (!KiwiManager.databaseHelper.deleteEvent(e)) {
						LogUtils.e("failed to delete event : %s", e);
					}
				}
			}
		}
		
		// The reminder range uses the stored master's window rather than that of the passed event.
		if (result && dbEvent != null && influenceContext.getReminderRange() != null) {
			influenceContext.getReminderRange().compareAndSetStartDate(dbEvent.getReminderFirstDate());
			influenceContext.getReminderRange().compareAndSetEndDate(dbEvent.getReminderLastDate());
		}
		
		influenceContext.getEventRange().compareAndSetStartDate(event.getFirstDate());
		influenceContext.getEventRange().compareAndSetEndDate(event.getLastDate());
		
		return result;
	}
	
	/**
	 * Expands stored rows into the occurrences visible between beginDate and endDate. Rows with
	 * any recurrence data are masters, expanded into a map keyed by UID and then recurrence ID;
	 * override rows replace or patch the matching generated instance; plain rows go straight to
	 * the result. Deleted rows are skipped, and a null or empty input returns null.
	 */
	public ArrayList<KiwiEvent> instancesFromDateWithRawEvents(Date beginDate, Date endDate, ArrayList<KiwiEvent> rawEvents) {
		
		if (LangUtils.isEmpty(rawEvents)) {
			return null;
		}
		
		HashMap<String, KiwiEvent> mastersDict = new HashMap<String, KiwiEvent>();
		HashMap<String, HashMap<String, KiwiEvent>> overridesDict = new HashMap<String, HashMap<String, KiwiEvent>>();
		
		ArrayList<KiwiEvent> result = new ArrayList<KiwiEvent>();
		
		KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet();
		for (KiwiEvent event: rawEvents) {	
			String t = event.getTitle();
			
			if (t != null && t.equals("ttt daily")) {
				if(LangUtils.daysBetweenDate(beginDate, new Date(System.currentTimeMillis())) == 4) {
					LogUtils.d(" It' you !");
				}
				
			}
			if (event.isDeleted()) continue;
			
			if (LangUtils.isNotEmpty(event.getrRule()) || LangUtils.isNotEmpty(event.getExRule()) 
					|| LangUtils.isNotEmpty(event.getrDate()) || LangUtils.isNotEmpty(event.getExDate()) ) { 
				//	#1 can be a master or a repeat without override 
				mastersDict.put(event.getUid2445(), event);			
				
				HashMap<String, KiwiEvent>  dict = overridesDict.get(event.getUid2445());
				if (dict == null) {
					dict = new HashMap<String, KiwiEvent>();
					overridesDict.put(event.getUid2445(), dict);
				}
				
				// One KiwiRecurrenceSet is reused for every master, so it is cleared before each
				// load.
				recurrenceSet.clear();
				recurrenceSet.setDataFromEvent(event);
				ArrayList<KiwiEvent>  instances = recurrenceSet.calculateEventInstancesBetween(beginDate, endDate, event);
				// A master with no occurrence in the window removes its UID's entries, including
				// overrides collected earlier for that UID.
				if (instances == null || instances.size() == 0) {
					overridesDict.remove(event.getUid2445());
					mastersDict.remove(event.getUid2445());
					continue;
				}
				
				for(KiwiEvent instance : instances) {
					dict.put(instance.getRecurrenceID(), instance);
				}
				
			} else if (LangUtils.isNotEmpty(event.getRecurrenceID())){
				//	#2 can be only a override, whatever it is a new create or a cover
				HashMap<String, KiwiEvent> dict;
				KiwiEvent instance;
				
				dict = overridesDict.get(event.getUid2445());
				if (dict == null) {
					dict = new HashMap<String, KiwiEvent>();
					overridesDict.put(event.getUid2445(), dict);
				}
				
				// Order matters: an override patches a generated instance only when its master
				// came earlier in rawEvents; otherwise the override row itself is used.
				instance = dict.get(event.getRecurrenceID());
				if (instance != null) {
					KiwiEvent master = mastersDict.get(instance.getUid2445());
					if (master != null) {
					
						//	apply what the override changes compared to the master
						HashMap<String, Object> eventDictionary = event.propertiesDictionary();
						HashMap<String, Object> masterDictionary = master.propertiesDictionary();
						
						// Only the fields the override changes relative to the master are applied,
						// minus the recurrence fields, so the generated instance keeps its
						// identity while taking the override's edits.
						ArrayList<String> keys = LangUtils.differentKeysCompareWith(masterDictionary, eventDictionary);
						keys.remove("rrule");
						keys.remove("r_date");
						keys.remove("ex_rule");
						keys.remove("exdate");
						HashMap<String, Object> changeSet;
						changeSet = LangUtils.dictionaryWithValuesForKeys(eventDictionary, keys);	
						
						instance.parseDataFromPropertiesDictionary(changeSet);
						
					}
					
				} else {
					instance = event;
				}
				
				instance.setOverrideEvent(true);
				// Storing under the recurrence ID replaces any generated instance there, so each
				// occurrence appears once.
				dict.put(event.getRecurrenceID(), instance);
				
			} else {
				//	#3 common event
				//	these event have no need to do anything with recurrence rule
				result.add(event);
			}
		}
		
		// Masters' instances and overrides are appended after the plain events, in HashMap
		// iteration order.
		Set<Map.Entry<String, HashMap<String, KiwiEvent>>> entrys = overridesDict.entrySet();
		for (Map.Entry<String, HashMap<String, KiwiEvent>> entry : entrys) {
			result.addAll(entry.getValue().values());
		}
		
		return result;
	}
	
	/**
	 * Loads rows of visible calendars in the window and expands them; returns null when no
	 * calendar is visible or no row is found.
	 */
	public ArrayList<KiwiEvent> eventsFromDate(Date beginTime, Date endTime) {
		
		ArrayList<KiwiLabel> visibleCalendars = KiwiManager.labelManager.allVisibleLabels();
		
		if (LangUtils.isEmpty(visibleCalendars)) {
			return null;
		}
		
		ArrayList<Long> visibleCalendarIDs = new ArrayList<Long>(visibleCalendars.size());
		for(KiwiLabel calendar : visibleCalendars) {
			
			visibleCalendarIDs.add(calendar.getID());
		}
		
		ArrayList<KiwiEvent> rawEvents = KiwiManager.databaseHelper.eventsFromBeginTime(beginTime, endTime, visibleCalendarIDs);		
		
		ArrayList<KiwiEvent> resultEvent = this.instancesFromDateWithRawEvents(beginTime, endTime, rawEvents);

		return resultEvent;
	}
	
	/**
	 * A null on either end posts a local-event refresh with no date range; otherwise the refresh
	 * carries both dates.
	 */
	public void sendEventsRefreshNotification(Date beginTime, Date endTime) {
		
		if (beginTime == null || endTime == null) {
			KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal);
		} else {
			KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeEventLocal, beginTime, endTime);
		}
	}
	
	/**
	 * Posts a reminder-data notification through KiwiManager; the notification itself carries no
	 * dates.
	 */
	public void sendRefreshReminderNotificationFromDate(Date beginDate, Date endDate) {
		
		if (beginDate == null) {
			beginDate = new Date();
		}
		
		if (endDate == null) {
			LangUtils.dateByAddingTimeInterval(beginDate, 3600000L);
		}
		
		KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeReminder);
	}
	
	public void sendEventReloadedNotification(String uid2445) {
	}
	
	/**
	 * A row matching the recurrence ID is returned with the master's recurrence fields copied on
	 * and flagged as an override. With no such row and a non-empty recurrence ID, the master is
	 * expanded over that occurrence's span and the first generated instance returned, or null when
	 * there is no master or nothing is generated. Otherwise the master lookup is returned.
	 */
	public KiwiEvent eventWithUID(String uid2445, String recurrenceID) {
		
		KiwiEvent event = null;
		
		KiwiEvent masterEvent = KiwiManager.databaseHelper.eventWithUID(uid2445, "");
		KiwiEvent overrideEvent = KiwiManager.databaseHelper.eventWithUID(uid2445, recurrenceID);

        if (overrideEvent != null) {
            event = overrideEvent;
        } else {
            event = masterEvent;
        }
        if (overrideEvent!= null) {
            event.setrRule(masterEvent.getrRule());
            event.setrDate(masterEvent.getrDate());
            event.setExRule(masterEvent.getExRule());
            event.setExDate(masterEvent.getExDate());
            event.setOverrideEvent(true);
        } else if (LangUtils.isNotEmpty(recurrenceID)){
            if (masterEvent == null) {
                event = null;
            } else {
                KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(masterEvent);
                Date rdt = LangUtils.dateFromString(recurrenceID);
                // The window runs from the occurrence start to start plus the master's duration,
                // for example 10:00 to 11:00 for a one-hour series, so the target occurrence comes
                // first.
                Date end = LangUtils.dateByAddingTimeInterval(rdt, masterEvent.getDuration());
                ArrayList<KiwiEvent> instances = recurrenceSet.calculateEventInstancesBetween(rdt, end, masterEvent);
                if (LangUtils.isNotEmpty(instances)) {
                    event = instances.get(0);
                }
            }
        }
        return event;
	}
	
	/**
	 * Always returns true; it only triggers the reminder refresh for the event's reminder window.
	 */
	public boolean updateRemindersForEvent(KiwiEvent event) {
		this.sendRefreshReminderNotificationFromDate(event.getReminderFirstDate(), event.getReminderLastDate());
		
		return true;
	}
	
	/**
	 * Collects the reminders of every instance that has an alarm, expanding rows the database
	 * selects by reminder time; returns an empty list rather than null when nothing matches.
	 */
	public ArrayList<KiwiReminder> remindersFromDate(Date beginTime, Date endTime) {
		
		ArrayList<KiwiReminder> reminders = null;
		
		ArrayList<KiwiEvent> rawEvents = KiwiManager.databaseHelper.remindersFromBeginTime(beginTime, endTime);
		ArrayList<KiwiEvent> instances = this.instancesFromDateWithRawEvents(beginTime, endTime, rawEvents);
		
		reminders = new ArrayList<KiwiReminder>();
		if (instances != null) {
			for (KiwiEvent event : instances) {
				if (event.hasAlarm()) {
					reminders.addAll(event.getReminders());
				}
			}
		}
		
		return reminders;
	}
	
	public void reloadEvent(KiwiEvent event) {
		
		return;
	}
	
	/**
	 * Returns null instead of querying when databaseHelper is not set.
	 */
	public Date dateOfEarliestEvent() {
		return KiwiManager.databaseHelper == null ? null : KiwiManager.databaseHelper.dateOfEarliestEvent();
	}
	
	public Date dateOfLatestEvent() {
		return KiwiManager.databaseHelper.dateOfLatestEvent();
	}
	
	/**
	 * Returns a new KiwiInfluenceRange whose event scope runs from the earliest to the latest
	 * stored event date; nothing is notified here.
	 */
	public KiwiInfluenceRange recordAndNotifyInfluenceRangeInPerformingBlock() {
		
		KiwiInfluenceRange range = new KiwiInfluenceRange();
		
		range.getEventScopeRange().setStartDate(this.dateOfEarliestEvent());
		range.getEventScopeRange().setEndDate(this.dateOfLatestEvent());
		
		return range;
	}
	
	/**
	 * POSTs the event ID and rtype to the event detail path and builds a KiwiEventSerial from the
	 * "info" object when "res" is 0. Returns null for an empty ID, a failed request or a non-zero
	 * res; a negative rtype is sent as 0. The request runs through startSync and its response is
	 * read right after, on the calling thread.
	 */
	public KiwiEventSerial fetchEventSerialFromServerWithUID(String eventID, int rtype) {
		
		KiwiEventSerial eventSerial = null;
		
		if (LangUtils.isEmpty(eventID)) {
			
			return eventSerial;
		}
		
		if(rtype <= 0) {
			rtype = 0;
		}
		
		UrlRequest r = new UrlRequest(WebUtils.createURL(FETCH_EVENT_SERIAL_URL));
		
		r.setRequestMethod("POST");
		r.addPostParam("event_id", eventID);
		
		r.addPostParam("rtype", String.valueOf(rtype));
		LogUtils.e("event_id is %s,%s", eventID, rtype);
		
		r.startSync();
		
		if (r.isResponseSucceed()) {
			String content = LangUtils.utf8String(r.getData(), "");
			JSONObject dict = WebUtils.parseJsonObject(content);
			
			// A missing or unparsable res reads as -1 and counts as a failure.
			int res = WebUtils.getJsonInt(dict, "res", -1);
			if (res == 0) {
				JSONObject serialDict = WebUtils.getJsonObject(dict, "info");
				eventSerial = KiwiEventSerial.eventSerialFromJsonDictionary(serialDict);
			} else {
				LogUtils.e("fetch failed, res(%d) is not zero", res);
			}
			
		} else {
			LogUtils.e("fetch failed, maybe network or interface error");
		}
		
		return eventSerial;
	}
	
	/**
	 * Merges server series into the local store for one calendar: a series without a local master
	 * is inserted, one whose lastModified is at least as recent as the local master replaces every
	 * local row of that UID, and an older one is skipped. Writes run between beginTransaction and
	 * endTransaction, and the influence range widens for every deleted and inserted row.
	 */
	public int importEventSerials(ArrayList<KiwiEventSerial> eventSerialArray, KiwiLabel calendar, KiwiInfluenceRange influence) {
		
		if(LangUtils.isEmpty(eventSerialArray)) {
			return 0;
		}
		
		// The count starts at the number of series and drops by one per failed delete or insert,
		// so a series with several failing rows lowers it more than once. Example: three series
		// with one failed insert return 2.
		int successNumber = eventSerialArray.size();
		ArrayList<KiwiEvent> deleteEvents = new ArrayList<KiwiEvent>();
		ArrayList<KiwiEvent> insertEvents = new ArrayList<KiwiEvent>();
		
		for (KiwiEventSerial eventSerial : eventSerialArray) {
			
			KiwiEvent localMaster = null;
			
			if(KiwiManager.databaseHelper != null) {
				localMaster = KiwiManager.databaseHelper.eventWithUID(eventSerial.getUid2445(), "");
			} 
			
			if (localMaster == null) {
				
				LogUtils.d("localMaster is null");
				
				insertEvents.addAll(eventSerial.getEvents());
				continue;
			}
			
			LogUtils.d("eventSerial.getLastModified():%s localMaster.getLastModified():%s", eventSerial.getLastModified(), localMaster.getLastModified());
			
			// Ties go to the server copy, because laterDate's result equals it either way.
			if(LangUtils.laterDate(eventSerial.getLastModified(), localMaster.getLastModified()).equals(eventSerial.getLastModified())) {
				
				deleteEvents.add(localMaster);
				insertEvents.addAll(eventSerial.getEvents());
				
				LogUtils.d("importEventSerials deleteEvents:%s insertEvents", deleteEvents, insertEvents);
			}
			
	    }
		
		// Without a database helper nothing is written and 0 is returned.
		if(KiwiManager.databaseHelper == null) {
			
			return 0;
		}
		
		// Deletes run before inserts, so a replaced series is cleared by UID before its server
		// rows are added under the same UID.
		KiwiManager.databaseHelper.beginTransaction();
		
		for (KiwiEvent event : deleteEvents) {
			
			if (!KiwiManager.databaseHelper.deleteEventsWithUID(event.getUid2445())) { 
				
				LogUtils.e("failed to delete old local event : %s", event);
				successNumber--;
			}
			
			if (event.hasAlarm()) {
				
				influence.getReminderRange().setStartDate(LangUtils.earlierDate(influence.getReminderRange().getStartDate(), event.getReminderFirstDate()));
				influence.getReminderRange().setEndDate(LangUtils.laterDate(influence.getReminderRange().getEndDate(), event.getReminderLastDate()));
			}
			
			influence.getEventRange().setStartDate(LangUtils.earlierDate(influence.getEventRange().getStartDate(), event.getFirstDate()));
			influence.getEventRange().setEndDate(LangUtils.laterDate(influence.getEventRange().getEndDate(), event.getLastDate()));
		}
		
		for (KiwiEvent event: insertEvents) { 
			
			// Every imported row is filed under the target calendar, overwriting any calendar ID
			// it arrived with.
			event.setCalendarID(calendar.getID());
			
			if(KiwiManager.databaseHelper.insertEvent(event) <= 0) {

				LogUtils.e("failed to insert new server event : %s", event);
				successNumber--;
				
			} else {
				
				if (event.hasAlarm()) {
					
					influence.getReminderRange().setStartDate(LangUtils.earlierDate(influence.getReminderRange().getStartDate(), event.getReminderFirstDate()));
					influence.getReminderRange().setEndDate(LangUtils.laterDate(influence.getReminderRange().getEndDate(), event.getReminderLastDate()));
				}
				
				influence.getEventRange().setStartDate(LangUtils.earlierDate(influence.getEventRange().getStartDate(), event.getFirstDate()));
				influence.getEventRange().setEndDate(LangUtils.laterDate(influence.getEventRange().getEndDate(), event.getLastDate()));
			}
		} 
		
		KiwiManager.databaseHelper.endTransaction();

		LogUtils.d("did import event serials count : %d", successNumber);
		
		return successNumber;
	}
	
	/**
	 * Replaces the event's reminders, saves through saveEvent for the span, then posts a reminder
	 * refresh whether or not the save succeeded, and returns the save result.
	 */
	public boolean updateRemindersForEvent(KiwiEvent event, ArrayList<KiwiReminder> remindersList, KiwiSpan span) {
		
		// A new ArrayList is built so later changes to remindersList itself do not alter the
		// event's list.
		ArrayList<KiwiReminder> n = new ArrayList<KiwiReminder>(remindersList);
		event.setReminders(n);
		
		boolean result = this.saveEvent(event, span);
		
		// #b update global reminder range
		this.updateRemindersForEvent(event);
		
		return result;
	}
	
	public KiwiEvent externEventWithUID(String uid, String recurID) {
		
		return KiwiManager.databaseHelper.externEventWithUID(uid, recurID);
	}
	
	/**
	 * Picks an occurrence from rows already loaded for one UID: the row whose recurrence ID equals
	 * rid, or else a copy of the master moved to rid's date with the master's duration. A null or
	 * empty rid matches a row whose recurrence ID is the empty string. The master is the last row
	 * with an empty recurrence ID, and one must be present when no row matches.
	 */
	public KiwiEvent instanceWithUID(String uid, String rid, ArrayList<KiwiEvent> rawEvents) {
		
		KiwiEvent instance = null;
		KiwiEvent master = null;
		if (!LangUtils.isNotEmpty(rid)) rid = "";
		
		String recurrenceID;
		for (KiwiEvent event: rawEvents) {
			
			recurrenceID = event.getRecurrenceID();
			if (LangUtils.isEmpty(recurrenceID)) {
				
				master = event;
			}
			
			if (rid.equals(recurrenceID)) {
				
				instance = event;
			}
		}
		
		if (instance == null) {
			
			instance = master.copyEvent();
			instance.setDtStart(LangUtils.dateFromString(rid));
			instance.setDuration(master.getDuration());
			instance.setRecurrenceID(rid);
			instance.setOverrideEvent(LangUtils.isNotEmpty(rid));

		} 
		
		return instance;
	}
	
	/**
	 * Fetches a series as fetchEventSerialFromServerWithUID does and stores each of its events
	 * through insertExternEvent without checking the results; returns the fetched series or null.
	 */
	public KiwiEventSerial fetchExternEventSerialFromServerWithUID(String eventID, int rtype) {
		
		KiwiEventSerial es = this.fetchEventSerialFromServerWithUID(eventID, rtype);
		
		if (es != null && LangUtils.isNotEmpty(es.getEvents())) {
			 
			 for (KiwiEvent event : es.getEvents()) {
				 
				 KiwiManager.databaseHelper.insertExternEvent(event);
			 }
		}
		
		return es;
	}
	
	/**
	 * Sends an asynchronous POST to the share path with the event ID appended, carrying each
	 * non-self contact as an invitee dictionary. The callback gets success when the response res
	 * is 0, together with the server's msg, or false with the localized network error text when
	 * the request fails. An empty contact list sends nothing and never calls the callback.
	 */
	public void shareExternEvent(KiwiEvent evt, ArrayList<KiwiContact> contacts, String msg, final KiwiManager.KiwiSyncListener callback) {
		
		if (!LangUtils.isEmpty(contacts)) {
			
			String eid = evt.eventID();
			String URL = LangUtils.format("%s/%s", SHARE_EVENT_URL, eid);
			
			ArrayList<HashMap<String, Object>>invitees = new ArrayList<HashMap<String, Object>>();
			for (KiwiContact c : contacts) {
				// The user's own contact is skipped; the other contacts are changed in place,
				// marked as invitees with the message and notify flag, before being serialized.
				if (!c.isSelf()) {
					c.setInvitee(true);
					c.setMessage(msg);
					c.setNeedNotify(true);
					invitees.add(c.propertiesDictionary());
				}
			}
			
			UrlRequest req = new UrlRequest(WebUtils.createURL(URL));
			
			req.setRequestMethod("POST");
			// All invitees travel as one JSON array string in a single form parameter.
			String inviteInfos = WebUtils.java2jsonValue(invitees).toString();
			req.addPostParam("invitees", inviteInfos);
			LogUtils.d("share external events invitees %s", inviteInfos);


			req.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFinished(UrlRequest request) {
					
		        	int ret;
		        	String msg;
		        	
					String content = LangUtils.utf8String(request.getData(), "");
					JSONObject dict = WebUtils.parseJsonObject(content);
					
					ret = WebUtils.getJsonInt(dict, "res", -1);
		        	msg = WebUtils.getJsonString(dict, "msg", "");
		        	
		        	if (callback != null) {
		        		callback.onFinish(ret == 0, msg);
		        	}
				}

				@Override
				public void requestFailed(UrlRequest request, int idError) {
					if (callback != null) {
		        		callback.onFinish(false, 
		        				KiwiManager.getApplicationContext().getString(R.string.network_error));
		        	}
				}
			});
			
			req.start();
		}
	}

	public Date dateOfEarliestGoogleEvent() {
		return KiwiManager.databaseHelper == null ? null : KiwiManager.databaseHelper.dateOfEarliestGoogleEvent();
	}
	
	public Date dateOfLatestGoogleEvent() {
		return KiwiManager.databaseHelper.dateOfLatestGoogleEvent();
	}
	
	/**
	 * Upserts server GoogleEvent records for one calendar: records whose database UID already
	 * exists locally are updated, and the rest are inserted into the given calendar. All writes
	 * run in one transaction; the result is the input size minus failed writes, and 0 for empty
	 * input or no database helper.
	 */
	public int importGoogleEventSerials(ArrayList<GoogleEvent> googleEventSerialArray, GoogleCalendar calendar, KiwiInfluenceRange influence) {
		
		if (LangUtils.isEmpty(googleEventSerialArray)) {
			return 0;
		}
		
		int successNumber = googleEventSerialArray.size();
		ArrayList<GoogleEvent> updateEvents = new ArrayList<GoogleEvent>();
		ArrayList<GoogleEvent> insertEvents = new ArrayList<GoogleEvent>();
		
		if (KiwiManager.databaseHelper == null) {
			return 0;
		}
		
		for (GoogleEvent event : googleEventSerialArray) {
			GoogleEvent localMaster = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
			
			if (localMaster == null) {
				
				insertEvents.add(event);
				continue;
			}
			
			updateEvents.add(event);
	    }
		
		KiwiManager.databaseHelper.beginTransaction();
		
		for (GoogleEvent event : updateEvents) {
			
			// Updated rows keep the calendar ID they arrived with; only a non-positive one is
			// replaced by the target calendar's.
			if (event.getCalendarID() <= 0) {
				
				event.setCalendarID(calendar.getID());
			}
			if (!KiwiManager.databaseHelper.updateGoogleEvent(event)) { 
				
				LogUtils.e("failed to updateGoogleEvent old local event : %s", event);
				successNumber--;
			}
		}
		
		for (GoogleEvent event: insertEvents) { 
			
			event.setCalendarID(calendar.getID());
			
			if (KiwiManager.databaseHelper.insertGoogleEvent(event) <= 0) {

				LogUtils.e("failed to insert new server event : %s", event);
				successNumber--;
				
			}
		} 
		
		KiwiManager.databaseHelper.endTransaction();

		LogUtils.d("did import event serials count : %d", successNumber);
		
		return successNumber;
	}

	/**
	 * Merges local instances and Google instances for the window into one list sorted by the
	 * events' natural order, returning null instead of an empty list.
	 */
	public ArrayList<KiwiEvent> allEventsByDate(Date begin, Date until) {
		ArrayList<KiwiEvent> kiwiEvents = this.eventsFromDate(begin, until);
		if (kiwiEvents == null) {
			kiwiEvents = new ArrayList<KiwiEvent>();
		}
		
		ArrayList<GoogleEvent> googleEvents = this.googleEventsFromDate(begin, until);
		if (LangUtils.isNotEmpty(googleEvents)) {
			kiwiEvents.addAll(googleEvents);
		}
		
		if (LangUtils.isNotEmpty(kiwiEvents)) {
			Collections.sort(kiwiEvents);
		}
		
		if (LangUtils.isEmpty(kiwiEvents)) {
			kiwiEvents = null;
		}
				
		return kiwiEvents;
	}
	
	/**
	 * Reads single events within the window and repeating masters for the visible Google
	 * calendars, then expands them together; returns null when no Google calendar is visible.
	 */
	public ArrayList<GoogleEvent> googleEventsFromDate(Date begin, Date until) {
		ArrayList<GoogleCalendar> visibleCalendars = KiwiManager.labelManager.allVisibleGoogleCalendars();
		
		if (LangUtils.isEmpty(visibleCalendars)) {
			return null;
		}
		
		ArrayList<Long> visibleCalendarIDs = new ArrayList<Long>();

		for(KiwiLabel calendar : visibleCalendars) {
			visibleCalendarIDs.add(calendar.getID());
		}
		
		ArrayList<GoogleEvent> rawEvents = KiwiManager.databaseHelper.googleEventsFromBeginTime(begin, until, visibleCalendarIDs);
		// Repeating masters are read with only the end bound, because one that began before the
		// window can still produce occurrences inside it.
		ArrayList<GoogleEvent> repeatRawEvents = KiwiManager.databaseHelper.googleRepeatEventsFromBeginTime(visibleCalendarIDs,until);
		ArrayList<GoogleEvent> resultEvent = this.googleInstancesFromDateWithRawEvents(begin, until, rawEvents, repeatRawEvents);

		return resultEvent;
	}
	
	/**
	 * Builds the visible Google occurrences: plain rows are kept unless deleted or cancelled, and
	 * each repeating master is expanded with DateIteratorFactory into copies with ID 0 and shifted
	 * start and end. A stored exception row for a date suppresses the generated copy, and a
	 * cancelled or deleted one hides that occurrence. A parse failure for one master is logged and
	 * skips only that master. Returns null when nothing is visible.
	 */
	public ArrayList<GoogleEvent> googleInstancesFromDateWithRawEvents(Date beginDate, Date endDate, 
			                                                           ArrayList<GoogleEvent> rawEvents, ArrayList<GoogleEvent> repeatRawEvents) {
		ArrayList<GoogleEvent> resultList = new ArrayList<GoogleEvent>();
		
		if (LangUtils.isNotEmpty(rawEvents)) {
			for (GoogleEvent e : rawEvents) {
				if (!e.isDeleted() && !"cancelled".equals(e.getStatus())) {
					// An all-day event whose end equals beginDate exactly is left out of the
					// window.
					if (e.isAllDay() && beginDate.equals(e.getDtEnd())) {
						continue;
					}
					resultList.add(e);
				}
			}
		}
		if (LangUtils.isNotEmpty(repeatRawEvents)) {
			for (GoogleEvent event : repeatRawEvents) {
				if (!event.isDeleted()) {
					if (event.realReapeat()) {
						try {
							// Each generated occurrence keeps the master's length; off is end
							// minus start in milliseconds, for example 3,600,000 for a one-hour
							// event.
							long off = event.getDtEnd().getTime() - event.getDtStart().getTime();
							
					        java.util.TimeZone tz = java.util.TimeZone.getDefault();
					        String rule = event.getRecurrenceString();
					        
					        // For MONTHLY and YEARLY rules, and when the derived date precedes the
					        // master's own start, iteration begins at the master's start;
					        // otherwise it begins at the date cc_dateByMovingToSpecifiedDay
					        // derives from the master start and a point 604,800,000 ms, seven
					        // days, before beginDate.
					        Date startin = LangUtils.cc_dateByMovingToSpecifiedDay(event.getDtStart(), 
					                new Date(beginDate.getTime() - 604800000L), 
					                event.getTimeZone()); //最大date从显示时间提前一星期
					        
					        Date start = null;
					        if (rule != null && (rule.contains("MONTHLY") || rule.contains("YEARLY"))) {
					        	start = event.getDtStart();
					        } else if (startin.before(event.getDtStart())) {
					            start = event.getDtStart();
					            
					        } else {
					            start = startin;
					        }
					        
					        event.repeatSummary();
					        // The iterator runs in the device's default time zone, and true is
					        // passed as the library's strict flag.
					        DateIterator i = DateIteratorFactory.createDateIterator(rule, start, tz, true);
					        Date unti = null;
					        // An UNTIL in the rule text is parsed separately so iteration stops at
					        // the first occurrence past it.
					        if (rule != null && rule.contains("UNTIL=")) {
					            String d = GoogleUtils.getUntilTime(rule, true);
					            unti = GoogleUtils.parseGoogleRecurrencId(d, event.isAllDay());
					        }
					        
					        while (i.hasNext()) {
					            Date sDate = i.next();
					            Date eDate = new Date(sDate.getTime() + off);
					            
					            // Occurrences that do not overlap the window are skipped, and
					            // iteration ends at the first one starting after endDate; any
					            // overlap with the window keeps an occurrence.
					            if (!LangUtils.equalOrBefore(sDate, endDate)
					                    || !LangUtils.equalOrAfter(eDate, beginDate)) {
					                if (sDate.after(endDate)) {
					                    break;
					                }
					                
					                continue;
					            } else {
					                if (event.isAllDay()) {
					                    if (beginDate.equals(eDate))
					                        continue;
					                }
					            }
					            
					            if (unti != null && unti.before(sDate)){
					                break;
					            }
					            
					            String stamp = GoogleUtils.formatRecurrenceIdTime(sDate, event.isAllDay());
					            // Stored exceptions are keyed by the calendar ID, '#', the master
					            // UID, '_' and the occurrence time as formatted by
					            // formatRecurrenceIdTime.
					            String subEventId = event.getCalendarID() + "#"
					            + event.getUid2445() + "_" + stamp;
					            
					            GoogleEvent subEvent = KiwiManager.databaseHelper.googleEventWithUID(subEventId);
					            // With no stored exception the generated copy is shown; an
					            // exception that is neither deleted nor cancelled is expected
					            // among the plain rows already added and only receives the
					            // master's repeat summary.
					            if (subEvent == null) {
					                GoogleEvent instanceEvent = event.copyEvent();
					                instanceEvent.setID(0);
					                instanceEvent.setDtStart(sDate);
					                instanceEvent.setDtEnd(eDate);
					                
					                resultList.add(instanceEvent);
					                
					            } else if (subEvent.isDeleted() || "cancelled".equals(subEvent.getStatus())) {
					                
					            } else {
					                ArrayList<String> changedKeys = getChangedKeys(subEvent, event);
					                
					                LogUtils.w(" instances setSupportMultiSelect %s rid %s", changedKeys , subEvent.getRecurrenceID());
					                for (GoogleEvent ee :  resultList) {
					                    if (ee.getDBUid2445().equals(subEvent.getDBUid2445())) {
					                        ee.setRepeatSummaryForInstance(event.repeatSummary());
					                        break;
					                    }
					                }
					            }
					            
					            if (sDate.after(endDate)) {
					                break;
					            }
					        }
					    } catch (Exception e) {
					        LogUtils.e(e, "parse google repeat event error %s", e.getMessage());
					    }
					} else {
					    if (LangUtils.equalOrBefore(beginDate, event.getDtEnd())
					            && LangUtils.equalOrBefore(event.getDtStart(), endDate)) {
					        if (!event.isAllDay() || !beginDate.equals(event.getDtEnd())) {
					            resultList.add(event);
					        }
					    }
					}
				}
			}
		}
		
		if (LangUtils.isEmpty(resultList)) {
			resultList = null;
		}
		
		return resultList;
	}
	
	/**
	 * Creates and inserts a one-hour GoogleEvent in the given calendar at currentDay, or now when
	 * null, dirty, at sequence 0, in the device time zone and with the calendar's kind. Returns
	 * null for a null calendar or a failed insert.
	 */
	public GoogleEvent createGoogleEventInCalendar(GoogleCalendar calendar, Date currentDay) {
		if (calendar == null) {
			return null;
		}

		GoogleEvent event = new GoogleEvent();
		
		if (currentDay == null) {
			currentDay = new Date();
		}
		event.setUid2445(LangUtils.generateGoogleUID(calendar.getID()));
		event.setCalendarID(calendar.getID());
		event.setCreated(currentDay);
		event.setLastModified(currentDay);
		event.setDirty(true);
		event.setDeleted(false);
		event.setSequence(0);
		event.setKind(calendar.getKind());
		event.setTimeZone(TimeZone.getDefault());
		event.setDtStart(currentDay);
		// one hour later
		event.setDtEnd(new Date(currentDay.getTime() + 3600000L));
		
		long ID = KiwiManager.databaseHelper.insertGoogleEvent(event);
		
		if (ID <= 0) {
			LogUtils.e("can't insert new event into database : %s", event);
			event = null;
			
		} else {
			event.setID(ID);
		}	
		
		return event;
	}
	
	/**
	 * Dispatches a Google save by span like saveEvent; originalStart is the occurrence's start
	 * before editing, which the single and following branches use to key the exception and place
	 * the split. The refresh has no date range when realReapeat() is true.
	 */
	public boolean saveGoogleEvent(GoogleEvent event, KiwiSpan span, Date originalStart) {
		LogUtils.d("saveGoogleEvent %s span %s isdirty %s", event, span, event.isDirty());
		boolean result = false;
		KiwiInfluenceRange influenceContext = new KiwiInfluenceRange();
		this.dateOfEarliestGoogleEvent();
		this.dateOfLatestGoogleEvent();
		
		switch (span) {
		case PPYSpanAllEvents:
			result = this.saveGoogleEventBranchAll(event, influenceContext);
			break;
		case PPYSpanThisEvent:
			LogUtils.d("ddddddddd save this one :%s", event);
			result = this.saveGoogleEventBranchThisOne(event, influenceContext, originalStart);
			break;
		case PPYSpanFutureEvents:
			result = this.saveGoogleEventBranchFollowing(event, influenceContext, originalStart);
			break;
			
		default:
			break;
		}
		
		LogUtils.d("savegoogleevent success %s", result);
		if (result) {
			this.sendEventsRefreshNotification(
					event.realReapeat() ? null : influenceContext.getEventRange().getStartDate(),
					event.realReapeat() ? null : influenceContext.getEventRange().getEndDate() 
					);
		}
		
		return result;
	}
	
	/**
	 * Saves one occurrence of a Google series. An event that already has a recurrence ID is an
	 * exception row and is updated as dirty. Otherwise a new exception row is inserted: its UID is
	 * the master's database UID, '_' and the formatted original start, its recurrence ID points at
	 * the master's UID, and its recurrence list is cleared. The row found by the event's database
	 * UID must exist, since an empty ETag is copied from it.
	 */
	private boolean saveGoogleEventBranchThisOne(GoogleEvent event, KiwiInfluenceRange influenceContext, Date originalStart) {
		if (event == null) {
			return false;
		}
		
		boolean result = false;
		
		GoogleEvent masterEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
		if (LangUtils.isEmpty(event.getEtag())) {
			event.setEtag(masterEvent.getEtag());
		}
		
		if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
			event.setDirty(true);
			result = KiwiManager.databaseHelper.updateGoogleEvent(event);
			
		} else {
			event.setLastModified(new Date());
			// When originalStart is null, the edited start is used as the occurrence key.
			Date byId = originalStart == null ? event.getDtStart() : originalStart; 
			event.setUid2445(new StringBuilder(String.valueOf(masterEvent.getDBUid2445())).append("_").append(GoogleUtils.formatRecurrenceIdTime(byId, masterEvent.isAllDay())).toString());
			event.setOriginalStartTime(originalStart);
			event.setRecurrenceID(masterEvent.getUid2445());
			event.setRecurrence(null);
			event.setDirty(true);
			event.setID(0);
			long id = KiwiManager.databaseHelper.insertGoogleEvent(event);
			result =  id > 0;
		}
		
		return result;
	}
	
	/**
	 * Splits a Google series at the edited occurrence: the master's first RRULE gets an UNTIL just
	 * before the split, the edited event is inserted as a new dirty master with a new UID, and the
	 * old exception rows from the split onward are marked deleted. When the time did not change,
	 * each of those exceptions is re-created under the new series with the edited fields applied.
	 * Returns true only when the master update, the insert and every exception write succeed.
	 */
	private boolean saveGoogleEventBranchFollowing(GoogleEvent event, KiwiInfluenceRange influenceContext, Date originalStart) {
		if (event == null) {
			return false;
		}
		
		boolean result = false;
		
		GoogleEvent overrideEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
		// A row with a recurrence ID is itself an exception, so its master is found from that ID
		// and the calendar; otherwise the row found is the master.
		GoogleEvent masterEvent = LangUtils.isEmpty(event.getRecurrenceID()) ? overrideEvent : KiwiManager.databaseHelper.googleEventWithUID(GoogleUtils.getDBUidFromRid(event.getRecurrenceID(), event.getCalendarID()));
		if (LangUtils.isEmpty(event.getEtag())) {
			event.setEtag(overrideEvent.getEtag());
		}
		
		ArrayList<String> changedKeys = getChangedKeys(event, masterEvent);
		ArrayList<String> recurrencs = masterEvent.getRecurrence();
		boolean isAllDay = masterEvent.isAllDay();
		
		// The split point is the earlier of the original and the edited start, so moving an
		// occurrence earlier still cuts the master before it.
		Date endDate =  originalStart == null ? event.getDtStart() : LangUtils.earlierDate(originalStart, event.getDtStart());
		
		// cut the master series off just before the edited instance (a day before for all-day events)
		if (!LangUtils.isEmpty(recurrencs)) {
			boolean hadRule = false;
			int index = 0;
			String replaceRule = "";
			String replaceUntil = "";
			for (String rule : recurrencs) {
				if (rule.contains("RRULE")) {
					if (rule.contains("UNTIL=")) {
						String time = GoogleUtils.getUntilTime(rule, false);
						replaceUntil = "UNTIL=" + time;
						// All-day limits go back one day, timed ones one second. Example:
						// splitting a timed series at 10:00 gives UNTIL 09:59:59, and splitting an
						// all-day series on the 12th gives the 11th.
						Date untilDate = new Date(endDate.getTime() - 1000L * (isAllDay ? 86400 : 1));
						// An existing UNTIL is swapped by text replacement, so the rule keeps its
						// other parts.
						replaceRule = rule.replace(replaceUntil, "UNTIL=" + GoogleUtils.formatRecurrenceIdTime(untilDate, isAllDay));
					} else {
						replaceRule = rule + ";UNTIL=" +
								GoogleUtils.formatRecurrenceIdTime(new Date(endDate.getTime() - 1000L * (isAllDay ? 86400 : 1)), isAllDay);
					}
					index = recurrencs.indexOf(rule);
					hadRule = true;
					break;
				}
			}
			
			if (!hadRule) {
				recurrencs.add("RRULE:UNTIL=" + 
						GoogleUtils.formatRecurrenceIdTime(new Date(endDate.getTime() - 1000), masterEvent.isAllDay()));
			} else {
				recurrencs.remove(index);
				recurrencs.add(index, replaceRule);
			}
			
		} else {
			recurrencs = new ArrayList<String>();
			recurrencs.add("RRULE:UNTIL=" + 
					GoogleUtils.formatRecurrenceIdTime(new Date(endDate.getTime() - 1000L * (isAllDay ? 86400 : 1)), isAllDay));
		}
		masterEvent.setRecurrence(recurrencs);
		
		masterEvent.setDirty(true);
		boolean updateRet = KiwiManager.databaseHelper.updateGoogleEvent(masterEvent);
		
		// Clearing the recurrence ID, ETag and iCal UID, giving a new UID and setting ID 0 turns
		// the edited object into a new master that insertGoogleEvent stores as a separate row.
		event.setRecurrenceID("");
		event.setEtag("");
		event.setiCalUid("");
		event.setCreated(new Date());
		event.setLastModified(new Date());
		event.setUid2445(LangUtils.generateGoogleUID(event.getCalendarID()));
		event.setDirty(true);
		event.setID(0);
		
		ArrayList<String> currentRecurrencs = event.getRecurrence();
		if (!LangUtils.isEmpty(currentRecurrencs)) {
			String replaceRule = "";
			int index = 0;
			// Only the first RRULE line is examined; if it has an UNTIL, that date is moved with
			// cc_dateByMovingToSpecifiedDay against the split point and then pulled back by a day
			// or a second, as for the master.
			for (String rule : currentRecurrencs) {
				if (rule.contains("RRULE")) {
					if (rule.contains("UNTIL=")) {
						String time = GoogleUtils.getUntilTime(rule, false);
						String replaceUntil = "UNTIL=" + time;
						Date oldUntil = GoogleUtils.parseGoogleRecurrencId(time, event.isAllDay()); 
						Date newUntil = LangUtils.cc_dateByMovingToSpecifiedDay(endDate, oldUntil, event.getTimeZone());
						Date untilDate = new Date(newUntil.getTime() - 1000L * (event.isAllDay() ? 86400 : 1));
						replaceRule = rule.replace(replaceUntil, "UNTIL=" + GoogleUtils.formatRecurrenceIdTime(untilDate, event.isAllDay()));
						index = currentRecurrencs.indexOf(rule);
					}
					break;
				}
			}
			
			if (LangUtils.isNotEmpty(replaceRule)) {
				currentRecurrencs.remove(index);
				currentRecurrencs.add(index, replaceRule);
			}
			event.setRecurrence(currentRecurrencs);
		}
		long id = KiwiManager.databaseHelper.insertGoogleEvent(event);
		
		boolean instanceRet = true;
		// Exceptions starting before the split stay with the old master; later ones are marked
		// deleted and dirty rather than removed from the table.
		ArrayList<GoogleEvent> instances = KiwiManager.databaseHelper.googleRepeatInstanceEvents(masterEvent.getUid2445());
		if (LangUtils.isNotEmpty(instances)) {
			for (GoogleEvent e : instances) {
				if (endDate != null && endDate.after(e.getDtStart())) {
					continue;
				}
				e.setRecurrenceID("");
				e.setDeleted(true);
				e.setDirty(true);
				
				// With a start change the later exceptions are only marked deleted; otherwise a
				// copy of each is re-created under the new series with the changed fields applied.
				if (changedKeys.contains("start")) {
					LogUtils.d("saveGoogleEventBranchFollowing changed time to remove this %s", changedKeys);
				} else {
					GoogleEvent copy = e.copyEvent();
					copy.setDeleted(false);
					changeEvent(changedKeys, copy, event, false, null, null);
					String oldId = masterEvent.getUid2445();
					String newId = event.getUid2445();
					copy.setRecurrenceID(newId);
					copy.setEtag("");
					copy.setiCalUid("");
					copy.setDirty(true);
					String uid = copy.getUid2445();
					// The copy's UID swaps the old master UID for the new one, keeping its
					// occurrence-time suffix.
					copy.setUid2445(uid.replace(oldId, newId));
					copy.setCalendarID(e.getCalendarID());
					instanceRet &= KiwiManager.databaseHelper.insertGoogleEvent(copy) > 0;
					LogUtils.d("saveGoogleEventBranchFollowing not changed time to keep this instance %s", changedKeys);
				}
				
				instanceRet &= KiwiManager.databaseHelper.updateGoogleEvent(e);
			}
		}
		result = updateRet && id > 0 && instanceRet;
		
		return result;
	}
	
	/**
	 * Lists the names of fields that differ between two GoogleEvent records using
	 * GoogleUtils.isSame per field; "start" covers a change to either start or end. Reminders
	 * count as changed when the default-reminder flag differs or, when the first event uses custom
	 * reminders, the reminder lists differ. The names match those changeEvent handles.
	 */
	private ArrayList<String> getChangedKeys(GoogleEvent event, GoogleEvent overrideEvent) {
		ArrayList<String> changedKeys = new ArrayList<String>();
		
		if (!GoogleUtils.isSame(event.getDtStart(), overrideEvent.getDtStart()) 
				|| !GoogleUtils.isSame(event.getDtEnd(), overrideEvent.getDtEnd())) {
			changedKeys.add("start");
		}
		if (!GoogleUtils.isSame(event.getRecurrence(), overrideEvent.getRecurrence())) {
			changedKeys.add("recurrence");
		} 
		if (!GoogleUtils.isSame(event.getTitle(), overrideEvent.getTitle())) {
			changedKeys.add("summary");
		}
		if (!GoogleUtils.isSame(event.getDesc(), overrideEvent.getDesc())) {
			changedKeys.add("description");
		} 
		if (!GoogleUtils.isSame(event.getLocation(), overrideEvent.getLocation())) {
			changedKeys.add("location");
			
		} 
		if (!GoogleUtils.isSame(event.getCalendarID(), overrideEvent.getCalendarID())) {
			changedKeys.add("calendar_id");
			
		} 
		if (!GoogleUtils.isSame(event.getVisibility(), overrideEvent.getVisibility())) {
			changedKeys.add("visibility");
		}
		if (!GoogleUtils.isSame(event.attendees(), overrideEvent.attendees())) {
			changedKeys.add("attendees");
		}
		if (!GoogleUtils.isSame(event.getAttendStatus(), overrideEvent.getAttendStatus())) {
			changedKeys.add("attendstatus");
		}
		if (!GoogleUtils.isSame(event.isAllDay(), overrideEvent.isAllDay())) {
			changedKeys.add("is_allday");
		}
		if (!GoogleUtils.isSame(event.isUseDefaultReminder(), overrideEvent.isUseDefaultReminder()) 
				|| (!event.isUseDefaultReminder() && !GoogleUtils.isSame(event.getGoogleReminders(), overrideEvent.getGoogleReminders()))) {
			changedKeys.add("reminders");
		}
		
		return changedKeys;
	}
	
	/**
	 * Copies the fields named in changedKeys from event onto e. For a start change, the new start
	 * and end are each shifted by the whole-day difference daysBetweenDate gives for e's start and
	 * the new start. Recurrence is copied only when setRecurrence is true, and an empty new
	 * recurrence also copies event's start and end. Attendees are merged from the add and delete
	 * lists rather than replaced.
	 */
	private void changeEvent(ArrayList<String> changedKeys, GoogleEvent e, GoogleEvent event, boolean setRecurrence, ArrayList<KiwiContact> addList, ArrayList<KiwiContact> deleteList) {
		for (String key : changedKeys) {
			if ("start".equals(key)) {
				Date originalStart = e.getDtStart();
				Date newStart = event.getDtStart();
				long off = LangUtils.daysBetweenDate(originalStart, newStart);
				Date start = LangUtils.dateByAddingTimeDay(newStart, off);
				e.setDtStart(start);
				e.getDtEnd();
				Date newEnd = event.getDtEnd();
				Date end = LangUtils.dateByAddingTimeDay(newEnd, off);
				e.setDtEnd(end);
				LogUtils.d("changeEvent start = %s end = %s", start, end);
				
			} else if ("recurrence".equals(key)) {
				if (setRecurrence) {
					e.setRecurrence(event.getRecurrence());
					if (LangUtils.isEmpty(event.getRecurrence())) {
						e.setDtStart(event.getDtStart());
						e.setDtEnd(event.getDtEnd());
					}
				}
			} else if ("summary".equals(key)) {
				e.setTitle(event.getTitle());
			} else if ("description".equals(key)) {
				e.setDesc(event.getDesc());
			} else if ("location".equals(key)) {
				e.setLocation(event.getLocation());
			} else if ("calendar_id".equals(key)) {
				e.moveCalendar(event.getCalendarID());
			} else if ("visibility".equals(key)) {
				e.setVisibility(event.getVisibility());
			} else if ("attendees".equals(key)) {
				if (LangUtils.isNotEmpty(addList)) {
					e.addAndMergeAttendees(addList);
				}
				if (LangUtils.isNotEmpty(deleteList)) {
					e.deleteAndMergeAttendees(deleteList);
				}
			} else if ("attendstatus".equals(key)) {
				e.setAttendStatus(event.getAttendStatus());
			} else if ("is_allday".equals(key)) {
				e.setAllDay(event.isAllDay());
			} else if ("reminders".equals(key)) {
				e.setUseDefaultReminder(event.isUseDefaultReminder());
				e.setGoogleReminders(event.getGoogleReminders());
			}
		}
	}
	
	/**
	 * Saves an edit to a whole Google series. A non-repeating row is simply updated. For a
	 * repeating one the edit is diffed against the stored row and applied to the instance rows
	 * plus the master: with a start or recurrence change, instances are marked deleted and only
	 * the master takes the edit; otherwise every non-cancelled row takes the changed fields.
	 * Returns false when the stored row cannot be found by UID or row ID, or when any write fails.
	 */
	public boolean saveGoogleEventBranchAll(GoogleEvent event, KiwiInfluenceRange influenceContext) {
		if (event == null) {
			return false;
		}
		boolean result = true;
		
		//step 1: update event directly
		//step 2: apply the changed keys to the remaining instances and update them directly
		//step 3: if the time or recurrence changed, delete the old instances and update the master event
		String originalDBUid = GoogleUtils.getDBUidFromRid(event.getUid2445(), event.getOriginalCalendarId());
		// A positive original calendar ID makes the lookups use a database UID built from that
		// calendar instead of the current one.
		GoogleEvent overrideEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getOriginalCalendarId() > 0 ? originalDBUid:event.getDBUid2445() );
		GoogleEvent masterEvent = KiwiManager.databaseHelper.googleEventWithUID(LangUtils.isEmpty(event.getRecurrenceID()) ? 
																(event.getOriginalCalendarId() > 0) ? originalDBUid : event.getDBUid2445() 
																: GoogleUtils.getDBUidFromRid(event.getRecurrenceID(), event.getOriginalCalendarId() > 0 ? event.getOriginalCalendarId() : event.getCalendarID()));

		// A row not found by UID is looked up by its row ID before the save gives up.
		if (overrideEvent == null) {
			overrideEvent = event.getID() > 0 ? KiwiManager.databaseHelper.googleEventWithID(event.getID()) : null;
			if (overrideEvent == null) {
				return false;
			}
		}
		
		if (LangUtils.isEmpty(event.getEtag())) {
			event.setEtag(overrideEvent.getEtag());
		}
		
		if (!overrideEvent.repeat()) {
			result = KiwiManager.databaseHelper.updateGoogleEvent(event);
			
		} else {
			// Instance rows are found by the master's UID: the event's own UID for a master, or
			// its recurrence ID for an exception.
			ArrayList<GoogleEvent> instances = KiwiManager.databaseHelper.googleRepeatInstanceEvents(LangUtils.isEmpty(event.getRecurrenceID()) ? event.getUid2445() : event.getRecurrenceID());
			if (overrideEvent != null) {
				// ---- DELETE OLD INSTANCE IF CHANGED ---- //	     
				ArrayList<String> changedKeys = new ArrayList<String>();
			    ArrayList<KiwiContact> addList = null;
				ArrayList<KiwiContact> deleteList = null;
				
				if (!GoogleUtils.isSame(event.getDtStart(), overrideEvent.getDtStart()) 
						|| !GoogleUtils.isSame(event.getDtEnd(), overrideEvent.getDtEnd())) {
					changedKeys.add("start");
				}
				if (!GoogleUtils.isSame(event.getRecurrence(), overrideEvent.getRecurrence())) {
					changedKeys.add("recurrence");
				} 
				if (!GoogleUtils.isSame(event.getTitle(), overrideEvent.getTitle())) {
					changedKeys.add("summary");
				}
				if (!GoogleUtils.isSame(event.getDesc(), overrideEvent.getDesc())) {
					changedKeys.add("description");
				} 
				if (!GoogleUtils.isSame(event.getLocation(), overrideEvent.getLocation())) {
					changedKeys.add("location");
					
				} 
				if (!GoogleUtils.isSame(event.getCalendarID(), overrideEvent.getCalendarID())) {
					changedKeys.add("calendar_id");
					
				} 
				if (!GoogleUtils.isSame(event.getVisibility(), overrideEvent.getVisibility())) {
					changedKeys.add("visibility");
				}
				if (!GoogleUtils.isSame(event.isAllDay(), overrideEvent.isAllDay())) {
					changedKeys.add("is_allday");
				}
				// Attendee differences become add and delete lists by contains checks; when one
				// side is empty, the other side is used whole. Example: stored {A, B} and edited
				// {B, C} give add {C} and delete {A}.
				ArrayList<KiwiContact> modifiedAttendees = event.attendees();
				ArrayList<KiwiContact> overAttendees = overrideEvent.attendees();
				if (!GoogleUtils.isSame(modifiedAttendees, overAttendees)) {
					changedKeys.add("attendees");
					
					if (LangUtils.isNotEmpty(modifiedAttendees) && LangUtils.isNotEmpty(overAttendees)) {
						addList = new ArrayList<KiwiContact>();
						deleteList = new ArrayList<KiwiContact>();
						for (KiwiContact c : modifiedAttendees) {
							if (!overAttendees.contains(c)) {
								addList.add(c);
							}
						}
						
						for (KiwiContact c : overAttendees) {
							if (!modifiedAttendees.contains(c)) {
								deleteList.add(c);
							}
						}
						
					} else if (LangUtils.isNotEmpty(modifiedAttendees)){
						
						addList = modifiedAttendees;
					} else if (LangUtils.isNotEmpty(overAttendees)) {
						
						deleteList = overAttendees;
					}
				}
				if (!GoogleUtils.isSame(event.getAttendStatus(), overrideEvent.getAttendStatus())) {
					changedKeys.add("attendstatus");
				}
				
				if (!GoogleUtils.isSame(event.isUseDefaultReminder(), overrideEvent.isUseDefaultReminder()) 
						|| (!event.isUseDefaultReminder() && !GoogleUtils.isSame(event.getGoogleReminders(), overrideEvent.getGoogleReminders()))) {
					changedKeys.add("reminders");
				}
				
				LogUtils.d("saveGoogleEventBranchAll changedkeys = %s", changedKeys);
				
				if (instances == null) {
					instances = new ArrayList<GoogleEvent>();
				}
				// The master is appended so that it goes through the same loop as the instances.
				if (masterEvent != null) {
					instances.add(masterEvent);
				}
				// forceUpdate marks a change to the series' timing, which deletes the instances
				// instead of patching them.
				boolean forceUpdate = false;
				if (changedKeys.contains("start") || changedKeys.contains("recurrence")) {
					LogUtils.d("saveGoogleEventBranchAll changed time to remove this %s", changedKeys);
					forceUpdate = true;
				} else {
					LogUtils.d("saveGoogleEventBranchAll NOT changed time to keep instances %s", changedKeys);
				}
				// A recurrence change removes "start" from the keys, so changeEvent does not shift
				// the master by days; the master takes event's start and end only when the new
				// recurrence is empty.
				if (changedKeys.contains("recurrence")) {
					changedKeys.remove("start");
				}
				LogUtils.d("saveGoogleEventBranchAll after remove start  changedkeys = %s", changedKeys);
				
				for (GoogleEvent e : instances) {
					if ("cancelled".equals(e.getStatus())) {
						continue;
					}
					
					if (forceUpdate) {
						// Identity comparison works here because masterEvent is the very object
						// appended to the list.
						if (e != masterEvent) {
							
							e.setRecurrenceID("");
							e.setDeleted(true);
							e.setDirty(true);
						} else {
							changeEvent(changedKeys, e, event, true, addList, deleteList);
							e.setDirty(true);
						}
						result &= KiwiManager.databaseHelper.updateGoogleEvent(e);
					} else {
						changeEvent(changedKeys, e, event, false, addList, deleteList);
						e.setDirty(true);
						result &= KiwiManager.databaseHelper.updateGoogleEvent(e);
					}
				}
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * Dispatches a Google removal by span like removeEvent, with a refresh that has no date range
	 * when realReapeat() is true.
	 */
	public boolean removeGoogleEvent(GoogleEvent event, KiwiSpan span) {
		boolean result = false;
		KiwiInfluenceRange influenceContext = new KiwiInfluenceRange();
		this.dateOfEarliestEvent();
		this.dateOfLatestEvent();
		
		switch (span) {
		case PPYSpanAllEvents:
			result = this.removeGoogleEventBranchAll(event, influenceContext);
			break;
		case PPYSpanThisEvent:
			result = this.removeGoogleEventBranchThisOne(event, influenceContext);
			break;
		case PPYSpanFutureEvents:
			result = this.removeGoogleEventBranchFollowing(event, influenceContext);
			break;
			
		default:
			break;
		}
		
		LogUtils.d("remove google event result %s", result);
		if (result) {
			this.sendEventsRefreshNotification(
					event.realReapeat() ? null : influenceContext.getEventRange().getStartDate(),
					event.realReapeat() ? null : influenceContext.getEventRange().getEndDate()
					);
		}

		return result;
	}
	
	/**
	 * Ends a Google series one second before the given occurrence's start by appending an UNTIL to
	 * its first RRULE line, or adding an UNTIL-only rule, then marks each later non-cancelled
	 * exception deleted and dirty. Returns false without a master, and otherwise true only when
	 * the master and every exception update succeed.
	 */
	private boolean removeGoogleEventBranchFollowing(GoogleEvent event, KiwiInfluenceRange influenceContext) {
		GoogleEvent overrideEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
		GoogleEvent masterEvent = LangUtils.isEmpty(event.getRecurrenceID()) ? overrideEvent : KiwiManager.databaseHelper.googleEventWithUID(GoogleUtils.getDBUidFromRid(event.getRecurrenceID(), event.getCalendarID()));
		
		LogUtils.d("removeGoogleEventBranchFollowing modified recurrencs = %s", event.getRecurrence());
		if (masterEvent == null) {
			return false;
		}
		
		boolean result;
		
		Date endDate =  event.getDtStart();
		ArrayList<String> recurrencs = masterEvent.getRecurrence();
		
		if (!LangUtils.isEmpty(recurrencs)) {
			boolean hadRule = false;
			int index = 0;
			String replaceRule = "";
			
			for (String rule : recurrencs) {
				if (rule.contains("RRULE")) {
					// The limit is one second before the occurrence, such as 09:59:59 for a 10:00
					// start, formatted by formatRecurrenceIdTime using the master's all-day flag.
					replaceRule = rule + ";UNTIL=" +
							GoogleUtils.formatRecurrenceIdTime(new Date(endDate.getTime() - 1000), masterEvent.isAllDay());
					index = recurrencs.indexOf(rule);
					hadRule = true;
					break;
				}
			}
			
			if (!hadRule) {
				recurrencs.add("RRULE:UNTIL=" + 
						GoogleUtils.formatRecurrenceIdTime(new Date(endDate.getTime() - 1000), masterEvent.isAllDay()));
			} else {
				recurrencs.remove(index);
				recurrencs.add(index, replaceRule);
			}
			
		} else {
			recurrencs = new ArrayList<String>();
			recurrencs.add("RRULE:UNTIL=" + 
					GoogleUtils.formatRecurrenceIdTime(new Date(endDate.getTime() - 1000), masterEvent.isAllDay()));
		}
		

		LogUtils.d("removeGoogleEventBranchFollowing recurrencs = %s", recurrencs);
		masterEvent.setRecurrence(recurrencs);
		masterEvent.setDirty(true);
		
		boolean retMaster = KiwiManager.databaseHelper.updateGoogleEvent(masterEvent);
		
		boolean instanceRet = true;
		ArrayList<GoogleEvent> instances = KiwiManager.databaseHelper.googleRepeatInstanceEvents(masterEvent.getUid2445());
		if (LangUtils.isNotEmpty(instances)) {
			for (GoogleEvent e : instances) {
				LogUtils.d("removeGoogleEventBranchFollowing %s endDate %s", e.getDtStart(), endDate);
				// Cancelled exceptions and those starting before the cut are left unchanged.
				if ("cancelled".equals(e.getStatus()) || (endDate != null && e.getDtStart() != null && endDate.after(e.getDtStart()))) {
					continue;
				}
				e.setRecurrenceID("");
				e.setDeleted(true);
				e.setDirty(true);
				instanceRet &= KiwiManager.databaseHelper.updateGoogleEvent(e);
			}
		}
		result = retMaster && instanceRet;
		
		return result; 
	}
	
	/**
	 * Cancels one occurrence: an existing exception row is set to cancelled and updated; otherwise
	 * a cancelled exception row is inserted, keyed by the master's database UID plus the formatted
	 * start and pointing at the master through its recurrence ID. The cancelled row is what hides
	 * the occurrence when instances are generated. The master must be found when the event has no
	 * recurrence ID.
	 */
	private boolean removeGoogleEventBranchThisOne(GoogleEvent event, KiwiInfluenceRange influenceContext) {
		boolean result = true;
		
		GoogleEvent masterEvent = KiwiManager.databaseHelper.googleEventWithUID(event.getDBUid2445());
		
		if (LangUtils.isNotEmpty(event.getRecurrenceID())) {
			event.setStatus("cancelled");
			event.setDirty(true);
			result = KiwiManager.databaseHelper.updateGoogleEvent(event);
			
		} else {
			event.setStatus("cancelled");
			event.setRecurrence(null);
			event.setLastModified(new Date());
			event.setUid2445(new StringBuilder(String.valueOf(masterEvent.getDBUid2445())).append("_").append(GoogleUtils.formatRecurrenceIdTime(event.getDtStart(), masterEvent.isAllDay())).toString());
			event.setOriginalStartTime(event.getDtStart());
			event.setRecurrenceID(masterEvent.getUid2445());
			event.setDirty(true);
			event.setID(0);
			long id = KiwiManager.databaseHelper.insertGoogleEvent(event);
			result = id > 0;
		}
		
		return result;
	}
	
	/**
	 * Removes every row stored under the event's database UID; any failed write makes the result
	 * false, and a null event returns true without changes.
	 */
	public boolean removeGoogleEventBranchAll(GoogleEvent event, KiwiInfluenceRange influenceContext) {
		boolean result = true;
		if (event == null) {
			return result;
		}
		
		ArrayList<GoogleEvent> eventSerial = KiwiManager.databaseHelper.googleEventsWithUID(event.getDBUid2445());
		if (LangUtils.isNotEmpty(eventSerial)) {
			for (GoogleEvent e : eventSerial) {
				// Master rows without an ETag are deleted outright, those with an ETag are kept as
				// deleted and dirty, and exception rows are always deleted.
				if (LangUtils.isEmpty(e.getRecurrenceID())) {
					if (LangUtils.isEmpty(e.getEtag())) {
						if (!KiwiManager.databaseHelper.deleteGoogleEvent(e)) { 
							LogUtils.e("failed to delete event : %s", e);
							result = false;
						}
					} else {
						e.setDirty(true);
						e.setDeleted(true);
						e.setLastModified(new Date());
						
						LogUtils.d("   delete event %s", e);
						
						if (!KiwiManager.databaseHelper.updateGoogleEvent(e)) { 
							LogUtils.e("failed to update event : %s", e);
							result = false;
						}
					}
					
				} else {
					if (!KiwiManager.databaseHelper.deleteGoogleEvent(e)) {
						LogUtils.e("failed to delete event : %s", e);
						result = false;
					}
				}
			}
		}
		
		influenceContext.getEventRange().compareAndSetStartDate(event.getDtStart());
		influenceContext.getEventRange().compareAndSetEndDate(event.getDtEnd());
		
		return result;
	}
	
}
