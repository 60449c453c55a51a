/*
 * Models one calendar event in Google's event format on top of KiwiEvent, and converts it both
 * ways between a JSON object shaped like the server's event resource and a flat properties HashMap
 * used for local storage. Each parser walks its keys and hands every value to a setter, while
 * JsonDictionary and propertiesDictionary rebuild the two forms from the same fields.
 * setCalendarID stores the id as "calendarID#id", and getUid2445 strips that prefix again for
 * display and for the JSON form. Reminders, attendees and the creator are filtered or merged on
 * the way in and out, with the calendar label from KiwiManager.labelManager supplying default
 * reminders and self detection. The properties parser also queries the database to set hadMaster,
 * which repeat() reads.
 */
package com.draviria.google.calendar;

import com.draviria.contact.KiwiContact;
import com.draviria.contact.KiwiContact.KiwiContactAttendStatus;
import com.draviria.contact.KiwiContact.KiwiContactType;
import com.draviria.database.KiwiDatabaseConfig;
import com.draviria.event.KiwiDate;
import com.draviria.event.KiwiEvent;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inherited fields such as uid2445, calendarID, dtStart, dtEnd, allDay, timeZone, contacts and
 * recurrenceID are read and written directly here, bypassing their accessors, alongside the fields
 * declared below.
 */
public class GoogleEvent extends KiwiEvent {

	private static final long serialVersionUID = 6915310891848492215L;

	/**
	 * Calendar the event sat in before moveCalendar. A value of 0 or below means none, and
	 * getOriginalLabel then returns null. It is kept under "ori_calendar_id" in the properties map
	 * but never written to the JSON form.
	 */
	private long originalCalendarId;
	private String iCalUid;						// Event unique identifier as defined in RFC5545.
	private JSONObject source;					// Source from which the event was created
	
	private String kind;						// Type of the resource
	private String status = "confirmed";		// Status of the event.
	private String htmlLink;					// Link to the event in the web UI.
	private KiwiContact creator;				// The creator of the event.
	/**
	 * Filled only by the two parsers and written out by propertiesDictionary and JsonDictionary,
	 * whereas organizer() and setOrganizer() read and write creator instead.
	 */
	private KiwiContact organizer;				// Organizer as sent by the server
	private boolean endTimeUnspecified = false;	// Whether the end time is actually unspecified.
	private ArrayList<String> recurrence;		// List of RRULE, EXRULE, RDATE and EXDATE lines for a recurring event, as specified in RFC5545
	private Date originalStartTime;				// The original start time of the instance in the result.
	private String transparency = "opaque";		// Whether the event blocks time on the calendar
	private String visibility = "default";		// Visibility of the event
	private boolean attendeesOmitted = false;	// Whether attendees may have been omitted from the event's representation
	private boolean anyoneCanAddSelf = false;	// Whether anyone can invite themselves to the event
	private boolean guestsCanInviteOthers = true; // Whether attendees other than the organizer can invite others to the event
	private boolean guestsCanSeeOtherGuests = true; // Whether attendees other than the organizer can see who the event's attendees are.
	private boolean privateCopy = false;		// Whether this is a private event copy.
	private boolean locked = false;				// Whether this is a locked event copy where no edits by any user will be permitted.
	
	private JSONObject  extendedProperties;		// Extended properties of the event.
	
	/**
	 * While this flag is true, getGoogleReminders ignores googleReminders and returns the
	 * calendar's defaults. setGoogleReminders clears the flag.
	 */
	private boolean useDefaultReminder = true;	// Whether the default reminders of the calendar apply to the event.
	private ArrayList<GoogleReminder> googleReminders; // google reminders

	// whether the master event of this changed instance exists locally
	private boolean hadMaster = false;			
	
	/**
	 * Returns null for a null or empty dict, because the _2 variant creates an event only when
	 * there are keys to parse.
	 */
	public static KiwiEvent eventFromJsonDictionary(JSONObject dict) {
		return eventFromJsonDictionary_2(dict);
	}

	public static KiwiEvent eventFromPropertiesDictionary(HashMap<String, Object> dict) {
		return eventFromPropertiesDictionary_2(dict);
	}
	
	public long getOriginalCalendarId() {
		return originalCalendarId;
	}

	public void setOriginalCalendarId(long originalCalendarId) {
		this.originalCalendarId = originalCalendarId;
	}

	public String getiCalUid() {
		return iCalUid;
	}

	public void setiCalUid(String iCalUid) {
		this.iCalUid = iCalUid;
	}
	
	public void setHadMaster(boolean hadMaster) {
		this.hadMaster = hadMaster;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHtmlLink() {
		return htmlLink;
	}

	public void setHtmlLink(String htmlLink) {
		this.htmlLink = htmlLink;
	}

	@Override
	public GoogleCalendar getLabel() {
		// Ids of 0 or below count as "no calendar" and skip the lookup. getGoogleReminders,
		// selfContact and getGoogleAttendees all rely on this label.
		return calendarID <= 0 ? null : KiwiManager.labelManager.googleCalendarWithID(calendarID);
	}
	
	public GoogleCalendar getOriginalLabel() {
		return originalCalendarId <= 0 ? null : KiwiManager.labelManager.googleCalendarWithID(originalCalendarId);
	}
	
	public KiwiContact creator() {
		return creator;
	}

	/**
	 * Marks a non-null creator as attending Yes before storing it, so a creator parsed from either
	 * JSON or the properties map always reads as accepted.
	 */
	public void setCreator(KiwiContact creator) {
		if (creator != null)
			creator.setAttendStatus(KiwiContactAttendStatus.KiwiContactAttendStatusYes);
		this.creator = creator;
	}
	
	@Override
	public KiwiContact organizer() {
		return creator;
	}
	
	@Override
	public void setOrganizer(KiwiContact organizer) {
		creator = organizer;
	}
	
	@Override
	public boolean repeat() {
		// True when the event has its own recurrence lines, or when it is a changed instance
		// (recurrenceID set) whose master was found locally. realReapeat counts only the first
		// case.
		return LangUtils.isNotEmpty(recurrence) || (LangUtils.isNotEmpty(recurrenceID) && hadMaster);
	}

	public boolean realReapeat() {
		return LangUtils.isNotEmpty(recurrence);
	}
	
	public boolean isChangedEventFromMaster() {
		return LangUtils.isNotEmpty(recurrenceID);
	}
	
	/**
	 * Text that repeatSummary returns for events without recurrence lines, which falls back to
	 * "Never" when left empty.
	 */
	private String repeatSummaryForInstance = "";
	public void setRepeatSummaryForInstance(String repeatSummaryForInstance) {
		this.repeatSummaryForInstance = repeatSummaryForInstance;
	}
	
	@Override
	public String getUid2445() {
		// Drops everything up to and including the first "#", so "42#abc" gives "abc". An id
		// without "#" or a null id is returned unchanged, and getDBUid2445 returns the prefixed
		// form.
		String uid = uid2445;
		if (uid != null && uid.contains("#")) {
			int index = uid.indexOf("#");
			uid = uid.substring(index+1);
		}
		return uid;
	}
	
	public String getDBUid2445() {
		return uid2445;
	}
	
	@Override
	public void setUid2445(String uid2445) {
		// Stores the id exactly as given. The calendar prefix is added only by a later
		// setCalendarID call that finds the id without "#".
		this.uid2445 = uid2445;
	}
	
	public boolean isEndTimeUnspecified() {
		return endTimeUnspecified;
	}

	public void setEndTimeUnspecified(boolean endTimeUnspecified) {
		this.endTimeUnspecified = endTimeUnspecified;
	}

	public ArrayList<String> getRecurrence() {
		return recurrence;
	}

	/**
	 * Joins the recurrence lines with CRLF.
	 */
	public String getRecurrenceString() {
		if (!LangUtils.isEmpty(recurrence)) {
			StringBuilder joined = new StringBuilder();
			for (String r : recurrence) {
				// A line gets no trailing CRLF when indexOf places it last, so the lines
				// "RRULE:FREQ=DAILY" and "EXDATE:x" join to "RRULE:FREQ=DAILY\r\nEXDATE:x". Null
				// or empty recurrence yields "".
				if (recurrence.indexOf(r) == recurrence.size() - 1) {
					joined.append(r);
				} else {
					joined.append(r).append("\r\n");
				}
			}
			return joined.toString();
		}
		return "";
	}
	
	public void setRecurrence(ArrayList<String> recurrence) {
		this.recurrence = recurrence;
	}
	
	public Date getOriginalStartTime() {
		return originalStartTime;
	}

	public void setOriginalStartTime(Date originalStartTime) {
		this.originalStartTime = originalStartTime;
	}

	public String getTransparency() {
		return transparency;
	}

	public void setTransparency(String transparency) {
		this.transparency = transparency;
	}

	@Override
	public EventType getType() {
		// Only the exact visibility "public" reports public. Values such as "default", "private",
		// "confidential" or null all report private.
		EventType t = EventType.EventTypePrivate;
		if("public".equals(visibility))
			t = EventType.EventTypePublic;
		else
			t = EventType.EventTypePrivate;
		
		return t;
	}
	
	@Override
	public void setType(EventType type) {
		// Private keeps "default" or "confidential" as they are and turns anything else, for
		// example "public", into "private". Public sets "public", and any other type leaves
		// visibility untouched.
		if(type == EventType.EventTypePrivate) {
			if("default".equals(visibility))
				visibility = "default";
			else if("confidential".equals(visibility))
				visibility = "confidential";
			else visibility = "private";
		} else if(type == EventType.EventTypePublic)
			visibility = "public";
	}

	public String getVisibility() {
		return visibility;
	}

	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}

	public boolean isAttendeesOmitted() {
		return attendeesOmitted;
	}

	public void setAttendeesOmitted(boolean attendeesOmitted) {
		this.attendeesOmitted = attendeesOmitted;
	}

	public JSONObject getExtendedProperties() {
		return extendedProperties;
	}

	public void setExtendedProperties(JSONObject extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	public boolean isAnyoneCanAddSelf() {
		return anyoneCanAddSelf;
	}

	public void setAnyoneCanAddSelf(boolean anyoneCanAddSelf) {
		this.anyoneCanAddSelf = anyoneCanAddSelf;
	}

	public boolean isGuestsCanInviteOthers() {
		return guestsCanInviteOthers;
	}
	
	@Override
	public boolean isCanInvite() {
		// Invite permission is backed by guestsCanInviteOthers, which is the field both parsers
		// and both writers use.
		return isGuestsCanInviteOthers();
	}

	@Override
	public void setCanInvite(boolean canInvite) {
		setGuestsCanInviteOthers(canInvite);
	}
	
	public void setGuestsCanInviteOthers(boolean guestsCanInviteOthers) {
		this.guestsCanInviteOthers = guestsCanInviteOthers;
	}

	public boolean isGuestsCanSeeOtherGuests() {
		return guestsCanSeeOtherGuests;
	}

	public void setGuestsCanSeeOtherGuests(boolean guestsCanSeeOtherGuests) {
		this.guestsCanSeeOtherGuests = guestsCanSeeOtherGuests;
	}

	public boolean isPrivateCopy() {
		return privateCopy;
	}

	public void setPrivateCopy(boolean privateCopy) {
		this.privateCopy = privateCopy;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public JSONObject getGoogleSource() {
		return source;
	}

	public void setGoogleSource(JSONObject source) {
		this.source = source;
	}

	public boolean isUseDefaultReminder() {
		return useDefaultReminder;
	}

	public void setUseDefaultReminder(boolean useDefaultReminder) {
		this.useDefaultReminder = useDefaultReminder;
	}

	public ArrayList<GoogleReminder> getGoogleReminders() {
		// When default reminders apply, the calendar's defaults are returned, and the stored list
		// is ignored. Without a known calendar (calendarID <= 0 or not found) there are none: null.
		if (!useDefaultReminder)
			return googleReminders;
		GoogleCalendar label = getLabel();
		return label == null ? null : label.getDefaultReminders();
	}

	public void setGoogleReminders(ArrayList<GoogleReminder> googleReminders) {
		// Choosing an explicit list turns default reminders off. parseDataFromPropertiesDictionary
		// calls this for "reminders" and setUseDefaultReminder for "useDefault", so the final flag
		// depends on which of the two entries it visits last.
		useDefaultReminder = false;
		this.googleReminders = googleReminders;
	}
	
	
	
	@Override
	public long getCalendarID() {
		return calendarID;
	}
	
	@Override
	public void setCalendarID(long calendarID) {
		// Adds the prefix only when uid2445 has no "#" yet: uid "abc" with calendar 7 becomes
		// "7#abc", and a second call with 9 leaves "7#abc". moveCalendar is what rewrites an
		// existing prefix.
		this.calendarID = calendarID;
		if (uid2445 != null && !uid2445.contains("#"))
			uid2445 = calendarID + "#" + uid2445;
	}
	

	@Override
	public String repeatSummary() {
		String summary = null;
		// An instance without its own lines shows the summary set through
		// setRepeatSummaryForInstance.
		if (LangUtils.isEmpty(recurrence)){
			summary = LangUtils.isNotEmpty(repeatSummaryForInstance) ? repeatSummaryForInstance : "Never";
			return summary;
		}
		
		// only the first recurrence line is considered
		StringBuilder repeatSummary = new StringBuilder();
		for(String r : recurrence){
			// If the first line is not an RRULE, such as an EXDATE, nothing is appended and the
			// result is "".
			if(r.startsWith("RRULE:")){
				String rrule = r.substring("RRULE:".length());
				repeatSummary.append(getRRuleSummary(rrule));
			}
			break;
		}
		
		return repeatSummary.toString();
	}
	
	@Override
	public String timeSummary() {
		// Both ends are required. Without them no summary is built.
		if (dtStart == null || dtEnd == null) {
			return null;
		}
		
		boolean shouldShowYear = false;
		KiwiDate bd = KiwiDate.dateFromNSDate(dtStart);
		KiwiDate ed = KiwiDate.dateFromNSDate(dtEnd);
		KiwiDate td = KiwiDate.date();
		
		// The year is shown when the start or end falls in a year other than today's, or when the
		// span exceeds the fixed millisecond threshold below.
		if(bd.getYear() != td.getYear() || ed.getYear() != td.getYear()) shouldShowYear = true;
		
		long interval = Math.abs(LangUtils.timeIntervalSinceDate(dtEnd, dtStart));
		if(interval > 7776000000l)
			shouldShowYear = true;
		
		SimpleDateFormat formatterBegin = new SimpleDateFormat();
		SimpleDateFormat formatterEnd = null;
		if(allDay){
			if(shouldShowYear)
				formatterBegin = new SimpleDateFormat("EEE, MMM d, yyyy");
			else
				formatterBegin = new SimpleDateFormat("EEE, MMM d");
			
			// An all-day event whose start and end reduce to the same day, by these two helpers,
			// shows only the start date. Otherwise both ends use the same date-only format.
			if(LangUtils.cc_dateByMovingToBeginningOfDay(dtStart).equals(LangUtils.google_dateByMovingToBeginningOfDay(dtEnd))){
				formatterEnd = null;
			}
			else{
				formatterEnd = formatterBegin;
			}
		}
		else{
			if(shouldShowYear)
				formatterBegin = new SimpleDateFormat("EEE, MMM d, yyyy, h:mm a");
			else
				formatterBegin = new SimpleDateFormat("EEE, MMM d, h:mm a");
			
			// A timed event within one day shows the end as a time only, giving "EEE, MMM d, h:mm
			// a - h:mm a". A multi-day event repeats the full format on both ends.
			if(LangUtils.cc_dateByMovingToBeginningOfDay(dtStart).equals(LangUtils.cc_dateByMovingToBeginningOfDay(dtEnd))){
				formatterEnd = new SimpleDateFormat("h:mm a");
			}
			else{
				formatterEnd = formatterBegin;
			}
		}
		
		String summary = null;
		if(formatterEnd == null){
			summary = LangUtils.format("%s", dtStart != null ? 
					formatterBegin.format(dtStart) : "");
		}
		else{
			// For all-day events 1 ms is taken off the end, so an end at the start of the
			// following day prints as the last day the event covers.
			Date end = isAllDay() ? new Date(dtEnd.getTime()-1) : dtEnd;
			summary = LangUtils.format("%s - %s", dtStart != null ? 
					formatterBegin.format(dtStart) : "", dtEnd != null ? 
					formatterEnd.format(end) : "");
		}
		
		// Lowercases the AM/PM marker, but only where it follows a space, as both time patterns
		// produce.
		summary = summary.replace(" AM", " am");
		summary = summary.replace(" PM", " pm");
		
		return summary;
	}

	@Override
	public ArrayList<KiwiContact> attendees() {
		return contacts;
	}
	
	// adds the given attendees that are not yet present, skipping the organizer
	public void addAndMergeAttendees(ArrayList<KiwiContact> attendees) {
		// A null or empty input leaves the list as it is.
		if(LangUtils.isEmpty(attendees)) {
			return;
		}
		
		for (KiwiContact c : attendees) {
			// Every incoming contact is retyped as a Google contact, even one that is then
			// skipped.
			c.setType(KiwiContactType.KiwiContactTypeGoogle);
			if (!contacts.contains(c)) {
				// A contact whose address equals the organizer's is not added, so the organizer
				// never appears twice. Duplicates are detected through KiwiContact equality via
				// contains.
				if (getOrganizer() != null && getOrganizer().getAddress().equals(c.getAddress())) {
					continue;
				}
				contacts.add(c);
			}
		}
	}
	
	// removes the given attendees from the contacts
	public void deleteAndMergeAttendees(ArrayList<KiwiContact> attendees) {
		if(LangUtils.isEmpty(attendees)) {
			return;
		}
		
		for (KiwiContact c : attendees) {
			// Matching uses KiwiContact equality, and remove drops one occurrence per given
			// contact.
			if (contacts.contains(c)) {
				contacts.remove(c);
			}
		}
	}
	
	@Override
	public KiwiContact selfContact() {
		KiwiContact selfContact = null;
		// First looks for a contact already flagged as self.
		for (KiwiContact c : contacts) {
			if (c.isSelf()) {
				selfContact = c;
				break;
			}
		}
		if (selfContact == null) {
			// Falls back to matching each address against the calendar label with
			// GoogleUtils.isSelf. The match is flagged self, so later calls end in the first loop.
			// The result is null when neither pass matches.
			for (KiwiContact c : contacts) {
				LogUtils.d("isSelf email %s selfContact", c.getAddress());
				if (GoogleUtils.isSelf(c.getAddress(), getLabel())) {
					selfContact = c;
					selfContact.setSelf(true);
					break;
				}
			}
		}
		return selfContact;
	}

	@Override
	public KiwiContactAttendStatus getAttendStatus() {
		// The organizer always counts as attending Yes. Otherwise the status comes from the self
		// contact, or Unknown when there is none.
		if(isOrganizer()) 
			return KiwiContactAttendStatus.KiwiContactAttendStatusYes;
		KiwiContact self = selfContact();
		return self == null ? KiwiContactAttendStatus.KiwiContactAttendStatusUnknown : self.getAttendStatus();
	}

	@Override
	public void setAttendStatus(KiwiContactAttendStatus attendStatus) {
		// Does nothing when no attendee can be identified as this user.
		KiwiContact self = selfContact();
		if(self != null)
			self.setAttendStatus(attendStatus);
	}

	@Override
	public void setContacts(ArrayList<KiwiContact> contacts) {
		setAttendees(contacts);
	}

	@Override
	public void setAttendees(ArrayList<KiwiContact> attendees) {
		// attendees() returns contacts itself, so this empties the list before the new attendees
		// are added.
		contacts.removeAll(attendees());
		
		if(LangUtils.isNotEmpty(attendees)){
			for(KiwiContact c : attendees){
				// Only contacts with a null address or an address containing "@" are kept, and the
				// organizer's own address is skipped.
				if(c.getAddress() == null || c.getAddress().contains("@")){
					if(getOrganizer() != null && getOrganizer().getAddress() != null && getOrganizer().getAddress().equals(c.getAddress())) continue;
					c.setType(KiwiContactType.KiwiContactTypeGoogle);
					contacts.add(c);
				}
			}
		}
	}
	
	
	
	@Override
	public LocationCoordinate2D getGeoDict() {
		return null;
	}

	@Override
	public boolean isOrganizer() {
		// An event with no known creator is treated as organised by this user.
		return creator == null ? true : creator.isSelf();
	}

	/**
	 * A null or empty array leaves the stored reminders as they were. Entries that GoogleReminder
	 * cannot build (null) are dropped. Unlike setGoogleReminders, useDefaultReminder is not
	 * changed.
	 */
	public void parseGoogleReminders(JSONArray reminders) {
		if(reminders == null || reminders.length() <= 0) {
			return ;
		}
		ArrayList<GoogleReminder> googleReminders = new ArrayList<GoogleReminder>();
		for(int i = 0; i < reminders.length(); i++) {
			JSONObject json = WebUtils.getJsonObject(reminders, i);
			GoogleReminder r = GoogleReminder.createRemingerByJson(json);
			if(r != null) {
				googleReminders.add(r);
			}
		}
		this.googleReminders = googleReminders;
	}

	@Override
	public GoogleEvent copyEvent() {
		GoogleEvent event = new GoogleEvent();
		// Copies by round-tripping through propertiesDictionary, so only fields that map carries
		// are copied, and the parse also repeats the database lookup for the master event.
		event.parseDataFromPropertiesDictionary(this.propertiesDictionary());
		return event;
	}
	
	/************ move event *************/
	public void moveCalendar(long cid) {
		// Moving to the same calendar only logs a warning and changes nothing.
		if(cid == calendarID) {
			LogUtils.w("move calendar failed because calendar is same");
			return;
		}
		// Remembers the old calendar, then swaps the id prefix: "7#abc" moved to calendar 9
		// becomes "9#abc". An id without that prefix keeps its text.
		originalCalendarId = calendarID;
		calendarID = cid;
		LogUtils.w("move originalCalendarId %s cid %s", originalCalendarId, calendarID);
		if(uid2445.contains(originalCalendarId + "#")) uid2445 = uid2445.replace(originalCalendarId + "#", calendarID + "#");
	}
	
	public static GoogleEvent eventFromJsonDictionary_2(JSONObject dict) {
		GoogleEvent event = null;
		// A null or key-less JSON object yields null rather than an empty event.
		if (dict != null && dict.length() != 0) {
			event = new GoogleEvent();
			event.parseDataFromJsonDictionary(dict);
		}
		
		return event;
	}

	public static GoogleEvent eventFromPropertiesDictionary_2(HashMap<String, Object> dict) {
		GoogleEvent event = null;
		if (dict != null && dict.size() > 0) {
			event = new GoogleEvent();
			event.parseDataFromPropertiesDictionary(dict);
		}
		
		return event;
	}
	
	@Override
	@Deprecated 
	public boolean hasAlarm() {
		// Reports an alarm whenever default reminders apply, whether or not the calendar has any
		// defaults.
		return useDefaultReminder || LangUtils.isNotEmpty(googleReminders);
	}
	
	@Override
	@Deprecated 
	public Date getLastDate() {
		return dtEnd;
	}

	/**
	 * Intentionally does nothing. The last date is always read from dtEnd.
	 */
	@Override
	@Deprecated 
	public void setLastDate(Date lastDate) {
	}

	@Override
	@Deprecated 
	public Date getFirstDate() {
		return dtStart;
	}

	/**
	 * Intentionally does nothing. The first date is always read from dtStart.
	 */
	@Override
	@Deprecated 
	public void setFirstDate(Date firstDate) {
	}

	@Override
	@Deprecated 
	public void setSyncID(String syncID) {
	}
	
	@Override
	public HashMap<String, Object> propertiesDictionary() {
		// Builds the flat map that parseDataFromPropertiesDictionary reads back with the same
		// keys. Dates become epoch milliseconds, JSON parts become JSON text, the id keeps its
		// calendar prefix, and attendees and reminders are stored as lists.
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put("_ID", ID);
		dict.put("calendar_id", calendarID);
		dict.put("ori_calendar_id", originalCalendarId);
		dict.put("id", uid2445);
		dict.put("iCalUID", iCalUid);
		dict.put("etag", etag);
		// Null when there are no lines, so the reader skips the key and leaves recurrence unset.
		dict.put("recurrence", LangUtils.isEmpty(recurrence) ? null : WebUtils.java2jsonValue(recurrence).toString());
		dict.put("summary", title);
		dict.put("location", location);
		dict.put("description", desc);
		dict.put("kind", kind);
		dict.put("status", status);
		dict.put("recurringEventId", recurrenceID);
		dict.put("transparency", transparency);
		dict.put("visibility", visibility);
		// The organizer field and the creator are written separately, each as the JSON text from
		// propertiesGoogleCreatorDictionary.
		dict.put("organizer", organizer == null ? null : organizer.propertiesGoogleCreatorDictionary().toString());
		KiwiContact creator = creator();
		dict.put("creator", creator == null ? null : creator.propertiesGoogleCreatorDictionary().toString());
		if (dtStart != null) dict.put("start", dtStart.getTime());
		if (dtEnd != null) dict.put("end", dtEnd.getTime());
		if (originalStartTime != null) dict.put("originalStartTime", originalStartTime.getTime());
		if (lastModified != null) dict.put("updated", lastModified.getTime());
		if (created != null) dict.put("created", created.getTime());
		dict.put("dirty", dirty);
		dict.put("deleted", deleted);
		dict.put("is_allday", allDay);
		// A missing time zone is written as "", which the reader turns back into null.
		dict.put("timeZone", timeZone == null ? "" : timeZone.getID());
		dict.put("source", source == null ? null : source.toString());
		dict.put("sequence", sequence);
		dict.put("attendeesOmitted", attendeesOmitted);
		dict.put("anyoneCanAddSelf", anyoneCanAddSelf);
		dict.put("guestsCanInviteOthers", guestsCanInviteOthers);
		dict.put("guestsCanSeeOtherGuests", guestsCanSeeOtherGuests);
		dict.put("privateCopy", privateCopy);
		dict.put("locked", locked);
		dict.put("endTimeUnspecified", endTimeUnspecified);
		dict.put("extendedProperties", extendedProperties != null ? extendedProperties.toString() : null);
		dict.put("hangoutLink", url);
		dict.put("htmlLink", htmlLink);
		dict.put("attendees", contacts);
		dict.put("reminders", googleReminders);
		dict.put("useDefault", useDefaultReminder);
		return dict;
	}

	/**
	 * When this user organises the event, entries for this user are left out. An empty result is
	 * returned as null, never as an empty list.
	 */
	public ArrayList<KiwiContact> getGoogleAttendees() {
		if(LangUtils.isEmpty(contacts)){
			return null;
		}
		else{
			ArrayList<KiwiContact> retVal=new ArrayList<KiwiContact>();
			for(KiwiContact c : contacts){
				
				LogUtils.d("isSelf email %s getGoogleAttendees event id %s summary %s", c.getAddress(), getUid2445(), getTitle());
				if(isOrganizer() && (c.isSelf() || GoogleUtils.isSelf(c.getAddress(), getLabel()))) continue;
				retVal.add(c);
			}
			if(LangUtils.isEmpty(retVal)){
				retVal=null;
			}
			return retVal;
		}
	}
	
	@Override
	public JSONObject JsonDictionary() {
		try {
			JSONObject dict = new JSONObject();
			// The id is sent without its calendar prefix, and null text fields are sent as "".
			dict.put("id", getUid2445());
			dict.put("iCalUID", iCalUid);
			dict.put("etag", etag == null ? "" : etag);
			dict.put("recurrence", LangUtils.isEmpty(recurrence) ? new JSONArray() : WebUtils.java2jsonValue(recurrence));
			dict.put("summary", title == null ? "" : title);
			dict.put("location", location == null ? "" : location);
			dict.put("description", desc == null ? "" : desc);
			dict.put("kind", kind);
			dict.put("status", status);
			if(LangUtils.isNotEmpty(recurrenceID)) {
				dict.put("recurringEventId", recurrenceID);
			}
			dict.put("transparency", transparency);
			dict.put("visibility", visibility);
			if(organizer != null)
				dict.put("organizer", organizer == null ? "" : organizer.propertiesGoogleCreatorDictionary());
			if(creator != null)
				dict.put("creator", creator == null ? "" : creator.propertiesGoogleCreatorDictionary());
			// Index 0, 1 or 2 selects start, end or original start time in getGoogleStartJson.
			if (dtStart != null) dict.put("start", getGoogleStartJson(0));
			if (dtEnd != null) dict.put("end", getGoogleStartJson(1));
			if (originalStartTime != null) dict.put("originalStartTime", getGoogleStartJson(2));
			if (lastModified != null) dict.put("updated", GoogleUtils.formatGoogleCreatedTime(lastModified));
			if (created != null) dict.put("created", GoogleUtils.formatGoogleCreatedTime(created));
			dict.put("source", source);
			dict.put("sequence", sequence);
			// These flags are written only when true, while the guest and privateCopy flags are
			// always written.
			if(attendeesOmitted) dict.put("attendeesOmitted", attendeesOmitted);
			if(anyoneCanAddSelf) dict.put("anyoneCanAddSelf", anyoneCanAddSelf);
			dict.put("guestsCanInviteOthers", guestsCanInviteOthers);
			dict.put("guestsCanSeeOtherGuests", guestsCanSeeOtherGuests);
			dict.put("privateCopy", privateCopy);
			if(locked) dict.put("locked", locked);
			if(endTimeUnspecified) dict.put("endTimeUnspecified", endTimeUnspecified);
			if(extendedProperties != null) dict.put("extendedProperties", extendedProperties);
			if (LangUtils.isNotEmpty(url)) {
				dict.put("hangoutLink", url);
			}
			if (LangUtils.isNotEmpty(htmlLink)) {
				dict.put("htmlLink", htmlLink);
			}
			ArrayList<KiwiContact> attendees = getGoogleAttendees();
			if (LangUtils.isNotEmpty(attendees)) {
				JSONArray contactsArray = new JSONArray();
				for (KiwiContact c : attendees) {
					contactsArray.put(c.propertiesGoogleJsonDictionary());
				}
				dict.put("attendees", contactsArray);
			}
			// The reminders object is always present, even when it only says useDefault.
			dict.put("reminders", getGoogleReminderJson());
			return dict;
		} catch (Exception e) {
			LogUtils.e(e, "kiwievent parse error");
		}
		
		return null;
	}
	
	@Override
	public void parseDataFromJsonDictionary(JSONObject dict) {
		// Null values and unknown keys are skipped. Besides the server's keys, local ones such as
		// "_ID", "calendar_id", "dirty" and "is_allday" are accepted too.
		Iterator<String> keys = dict.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = WebUtils.getJsonValue(dict, key);
			if (LangUtils.isEmpty(key) || value == null)
				continue;
			
			if (key.equals("_ID")) setID(LangUtils.parseLong(value, 0));
			else if (key.equals("calendar_id")) setCalendarID(LangUtils.parseLong(value, 0));
			else if (key.equals("id")) setUid2445(LangUtils.parseString(value));
			else if (key.equals("iCalUID")) setiCalUid(LangUtils.parseString(value));
			else if (key.equals("etag")) setEtag(LangUtils.parseString(value));
			else if (key.equals("recurrence")) {
				if (value != null && value instanceof JSONArray) {
					setRecurrence(WebUtils.jsonToArrayString((JSONArray) value));
				}
			}
			else if (key.equals("summary")) {
				String t = LangUtils.parseString(value);
				// A missing or empty title becomes "", never null.
				setTitle(LangUtils.isEmpty(t) ? "" : t);
			}
			else if (key.equals("location")) setLocation(LangUtils.parseString(value));
			else if (key.equals("description")) {
				String t = LangUtils.parseString(value);
				// Descriptions are HTML-decoded, and an empty one becomes "".
				setDesc(LangUtils.isEmpty(t) ? "" : WebUtils.decodeFromHtml(t));
			}
			else if (key.equals("kind")) setKind(LangUtils.parseString(value));
			else if (key.equals("status")) setStatus(LangUtils.parseString(value));
			else if (key.equals("recurringEventId")) setRecurrenceID(LangUtils.parseString(value));
			else if (key.equals("transparency")) setTransparency(LangUtils.parseString(value));
			else if (key.equals("visibility")) setVisibility(LangUtils.parseString(value));
			else if (key.equals("organizer")) {
				if (value != null && value instanceof JSONObject) {
					// The organizer is stored directly, with no change to its attend status,
					// unlike the creator below.
					organizer = KiwiContact.contactFromGoogleJson((JSONObject) value);
				}
			}
			else if (key.equals("creator")) {
				if (value != null && value instanceof JSONObject) {
					setCreator(KiwiContact.contactFromGoogleJson((JSONObject) value));
				}
			}
			else if (key.equals("start")) {
				if (value instanceof JSONObject) {
					// A start object with a timeZone also sets the event time zone. A "date"
					// member marks the event all-day.
					parseStartDateJson((JSONObject) value, 0);
				}
			}
			else if (key.equals("end")) {
				if (value instanceof JSONObject) {
					parseStartDateJson((JSONObject) value, 1);
				}
			}
			else if (key.equals("updated")) setLastModified(GoogleUtils.parseGoogleCreatedTime(LangUtils.parseString(value)));
			else if (key.equals("created")) setCreated(GoogleUtils.parseGoogleCreatedTime(LangUtils.parseString(value)));
			else if (key.equals("originalStartTime")) {
				if (value instanceof JSONObject) {
					parseStartDateJson((JSONObject) value, 2);
				}
			}
			else if (key.equals("dirty")) setDirty(LangUtils.parseBoolean(value));
			else if (key.equals("deleted")) setDeleted(LangUtils.parseBoolean(value));
			else if (key.equals("is_allday")) setAllDay(LangUtils.parseBoolean(value));
			else if (key.equals("source")) {
				if (value instanceof JSONObject) {
					setGoogleSource((JSONObject) value);
				}
			}
			else if (key.equals("sequence")) setSequence(LangUtils.parseInt(value, 0));
			else if (key.equals("attendeesOmitted")) setAttendeesOmitted(LangUtils.parseBoolean(value));
			else if (key.equals("anyoneCanAddSelf")) setAnyoneCanAddSelf(LangUtils.parseBoolean(value));
			else if (key.equals("guestsCanInviteOthers")) {
				setGuestsCanInviteOthers(LangUtils.parseBoolean(value));	
			}
			else if (key.equals("guestsCanSeeOtherGuests")) setGuestsCanSeeOtherGuests(LangUtils.parseBoolean(value));
			else if (key.equals("privateCopy")) setPrivateCopy(LangUtils.parseBoolean(value));
			else if (key.equals("locked")) setLocked(LangUtils.parseBoolean(value));
			else if (key.equals("endTimeUnspecified")) setEndTimeUnspecified(LangUtils.parseBoolean(value));
			else if (key.equals("extendedProperties")) {
				if (value instanceof JSONObject) {
					setExtendedProperties((JSONObject) value);
				}
			}
			else if (key.equals("hangoutLink")) setUrl(LangUtils.parseString(value));
			else if (key.equals("htmlLink")) setHtmlLink(LangUtils.parseString(value));
			else if (key.equals("attendees")) {
				setAttendees(GoogleUtils.parseJsonForAttendees((JSONArray) value));
			}
			else if (key.equals("reminders")) {
				if (value instanceof JSONObject) {
					// The reminders object carries both useDefault and the override list.
					parseGoogleReminders((JSONObject) value);
				}
			}
		}
	}

	@Override
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		// Mirrors propertiesDictionary: dates arrive as epoch milliseconds, and JSON parts arrive
		// as text to be re-parsed.
		Set<Entry<String, Object>> entrys = dict.entrySet();
		for (Entry<String, Object> entry : entrys) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (LangUtils.isEmpty(key) || value == null)
				continue;
			
			if (key.equals("_ID")) setID(LangUtils.parseLong(value, 0));
			else if (key.equals("calendar_id")) setCalendarID(LangUtils.parseLong(value, 0));
			else if (key.equals("ori_calendar_id")) setOriginalCalendarId(LangUtils.parseLong(value, 0));
			else if (key.equals("id")) setUid2445(LangUtils.parseString(value));
			else if (key.equals("iCalUID")) setiCalUid(LangUtils.parseString(value));
			else if (key.equals("etag")) setEtag(LangUtils.parseString(value));
			else if (key.equals("recurrence")) {
				String v = LangUtils.parseString(value);
				JSONArray a = WebUtils.getJsonArray(v);
				if (a != null && a.length() > 0) {
					setRecurrence(WebUtils.jsonToArrayString(a));
				}
			}
			else if (key.equals("summary")) {
				String t = LangUtils.parseString(value);
				setTitle(LangUtils.isEmpty(t) ? "" : t);
			}
			else if (key.equals("location")) setLocation(LangUtils.parseString(value));
			else if (key.equals("description")) {
				String t = LangUtils.parseString(value);
				setDesc(LangUtils.isEmpty(t) ? "" : WebUtils.decodeFromHtml(t));
			}
			else if (key.equals("kind")) setKind(LangUtils.parseString(value));
			else if (key.equals("status")) setStatus(LangUtils.parseString(value));
			else if (key.equals("recurringEventId")) setRecurrenceID(LangUtils.parseString(value));
			else if (key.equals("transparency")) setTransparency(LangUtils.parseString(value));
			else if (key.equals("visibility")) setVisibility(LangUtils.parseString(value));
			else if (key.equals("organizer")) {
				// Organizer and creator are rebuilt from the JSON text that propertiesDictionary
				// stored.
				organizer = KiwiContact.contactFromGoogleJson(WebUtils.parseJsonObject(LangUtils.parseString(value)));
			}
			else if (key.equals("creator")) 
				setCreator(KiwiContact.contactFromGoogleJson(WebUtils.parseJsonObject(LangUtils.parseString(value))));
			else if (key.equals("start")) {
				// A value of 0 or below gives null, the same as a key the writer left out.
				long t = LangUtils.parseLong(value, 0);
				setDtStart(t > 0 ? new Date(t) : null);
			}
			else if (key.equals("end")) {
				long t = LangUtils.parseLong(value, 0);
				setDtEnd(t > 0 ? new Date(t) : null);
			}
			else if (key.equals("updated")) {
				long t = LangUtils.parseLong(value, 0);
				setLastModified(t > 0 ? new Date(t) : null);
			}
			else if (key.equals("created")) {
				long t = LangUtils.parseLong(value, 0);
				setCreated(t > 0 ? new Date(t) : null);
			}
			else if (key.equals("originalStartTime")) {
				long t = LangUtils.parseLong(value, 0);
				setOriginalStartTime(t > 0 ? new Date(t) : null);
			}
			else if (key.equals("dirty")) setDirty(LangUtils.parseBoolean(value));
			else if (key.equals("deleted")) setDeleted(LangUtils.parseBoolean(value));
			else if (key.equals("is_allday")) setAllDay(LangUtils.parseBoolean(value));
			else if (key.equals("timeZone")) setTimeZone(LangUtils.isEmpty(LangUtils.parseString(value)) ? null : TimeZone.getTimeZone(LangUtils.parseString(value)));
			else if (key.equals("source")) {
				setGoogleSource(WebUtils.parseJsonObject(LangUtils.parseString(value)));
			}
			else if (key.equals("sequence")) setSequence(LangUtils.parseInt(value, 0));
			else if (key.equals("attendeesOmitted")) setAttendeesOmitted(LangUtils.parseBoolean(value));
			else if (key.equals("anyoneCanAddSelf")) setAnyoneCanAddSelf(LangUtils.parseBoolean(value));
			else if (key.equals("guestsCanInviteOthers")) {
				setGuestsCanInviteOthers(LangUtils.parseBoolean(value));	
			}
			else if (key.equals("guestsCanSeeOtherGuests")) setGuestsCanSeeOtherGuests(LangUtils.parseBoolean(value));
			else if (key.equals("privateCopy")) setPrivateCopy(LangUtils.parseBoolean(value));
			else if (key.equals("locked")) setLocked(LangUtils.parseBoolean(value));
			else if (key.equals("endTimeUnspecified")) setEndTimeUnspecified(LangUtils.parseBoolean(value));
			else if (key.equals("extendedProperties")) {
				String vv = LangUtils.parseString(value);
				if(LangUtils.isNotEmpty(vv)) {
					setExtendedProperties(WebUtils.parseJsonObject(vv));
				}
			}
			else if (key.equals("hangoutLink")) setUrl(LangUtils.parseString(value));
			else if (key.equals("htmlLink")) setHtmlLink(LangUtils.parseString(value));
			else if (key.equals("reminders")) {
				// A stored reminder list also switches default reminders off through
				// setGoogleReminders.
				setGoogleReminders((ArrayList<GoogleReminder>) KiwiDatabaseConfig.parseSqlArray(value));
			}
			else if (key.equals("useDefault")) setUseDefaultReminder(LangUtils.parseBoolean(value));
		}
		
		// Attendees are applied after the loop, so setAttendees runs once every other entry,
		// including the creator, has been set.
		Object value = dict.get("attendees");
		if (value != null) {
			ArrayList<KiwiContact> ll = (ArrayList<KiwiContact>) KiwiDatabaseConfig.parseSqlArray(value);
			setAttendees(ll);
		}
		
		// A changed instance looks up its master under "calendarID#recurrenceID", the same
		// prefixed form as getDBUid2445. A hit sets hadMaster, which makes repeat() true, and a
		// miss leaves the flag as it was.
		if(LangUtils.isNotEmpty(getRecurrenceID())) {
			String masterEventId = getCalendarID() + "#" + getRecurrenceID();
			GoogleEvent master = KiwiManager.databaseHelper.googleEventWithUID(masterEventId);
			if(master != null) setHadMaster(true);
		}
	}

	@Override
	public String toString() {
		// The hash code is prepended so that events with equal properties still print differently.
		return hashCode() + propertiesDictionary().toString();
	}

	// type: 0 = start, 1 = end, otherwise original start time
	private void parseStartDateJson(JSONObject date, int type) {
		// Missing members read as "". A "date" wins over a "dateTime", and an object with neither
		// changes nothing.
		String time = WebUtils.getJsonString(date, "date", "");
		String dateTime = WebUtils.getJsonString(date, "dateTime", "");
		String timeZone = WebUtils.getJsonString(date, "timeZone", "");
		
		// Only the start object sets the event time zone. End and original start use their own
		// zone only when parsing all-day dates.
		if(type == 0 && LangUtils.isNotEmpty(timeZone)) {
			setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		
		if (LangUtils.isNotEmpty(time)) {
			if (type == 0) {
				// Only a start "date" sets allDay, and nothing here sets it back to false.
				allDay = true;
				dtStart = GoogleUtils.parseGoogleAlldayDateTime(time,timeZone);
			}
			else if (type == 1) {
				dtEnd = GoogleUtils.parseGoogleAlldayDateTime(time,timeZone);
			}
			else {
				originalStartTime = GoogleUtils.parseGoogleAlldayDateTime(time,timeZone);
			}
		} else if (LangUtils.isNotEmpty(dateTime)) {
			if (type == 0) {
				dtStart = GoogleUtils.parseGoogleStartDateTime(dateTime);
			} else if (type == 1) {
				dtEnd = GoogleUtils.parseGoogleStartDateTime(dateTime);
			} else {
				originalStartTime = GoogleUtils.parseGoogleStartDateTime(dateTime);
			}
		}
	}
	
	private JSONObject getGoogleStartJson(int type) {
		JSONObject json = new JSONObject();
		try {
			// Writes "date" or "dateTime" depending on allDay, for the date chosen by type, plus
			// the zone id when one is set. An exception is printed and whatever was already put is
			// returned.
			if (allDay) {
				json.put("date", GoogleUtils.formatGoogleAlldayTime(type == 0 ? dtStart : type == 1 ? dtEnd : originalStartTime, timeZone));
			} else {
				json.put("dateTime", GoogleUtils.formatGoogleStartTime(type == 0 ? dtStart : type == 1 ? dtEnd : originalStartTime, timeZone));
			}
			if (timeZone != null) {
				json.put("timeZone", timeZone.getID());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	
	private void parseGoogleReminders(JSONObject reminders) {
		// useDefault counts as true when missing. The stored list is replaced only when an
		// overrides array is present, even an empty one.
		useDefaultReminder = WebUtils.getJsonBoolean(reminders, "useDefault", true);
		JSONArray overrides = WebUtils.getJsonArray(reminders, "overrides");
		if (overrides != null) {
			ArrayList<GoogleReminder> overridesReminders = new ArrayList<GoogleReminder>();
			for (int i = 0; i < overrides.length(); i++) {
				JSONObject json = WebUtils.getJsonObject(overrides, i);
				GoogleReminder r = GoogleReminder.createRemingerByJson(json);
				if (r != null) {
					overridesReminders.add(r);
				}
			}
			googleReminders = overridesReminders;
		}
	}
	
	private JSONObject getGoogleReminderJson() {
		JSONObject reminder = new JSONObject();
		try {
			reminder.put("useDefault", useDefaultReminder);
			// Overrides are sent only when defaults are off and the list is non-empty. Exceptions
			// are swallowed, and the object built so far is returned.
			if (!useDefaultReminder && LangUtils.isNotEmpty(googleReminders)) {
				JSONArray contactsArray = GoogleUtils.getJsonOfReminder(googleReminders);
				reminder.put("overrides", contactsArray);
			}
		} catch (Exception e) {
			
		}
        return reminder;
	}

	private String getRRuleSummary(String rruleJSON){
		if(LangUtils.isEmpty(rruleJSON)) return "";
		
		// Splits "KEY=VALUE" pairs on ";" and keeps only FREQ and BYDAY, so "FREQ=WEEKLY;BYDAY=MO"
		// gives "Weekly". Any other FREQ, or none at all, falls through to "Yearly".
		String[] splitc = rruleJSON.trim().split(";");
		String freq="";
		ArrayList<String> byday=null;
		for(int i=0;i<splitc.length;i++){
			String part = splitc[i];
			String[] parts = part.trim().split("=");
			if(parts==null || parts.length<2)
				continue;
			
			String key = parts[0];
			String value = parts[1];
			
			if("FREQ".equals(key))
				freq = value;
			else if("BYDAY".equals(key)){
				String[] bydays = value.split(",");
				if(bydays!=null){
					byday=new ArrayList<String>();
					for(int j=0;j<bydays.length;j++)
						byday.add(bydays[j]);
				}	
			}
		}
		StringBuilder repeat = new StringBuilder();
		// "Every Weekday" needs exactly five BYDAY values that include neither SA nor SU. For
		// example, "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR" qualifies.
		if("WEEKLY".equals(freq) && byday!=null && byday.size()==5 && !byday.contains("SU") && !byday.contains("SA"))
			repeat.append("Every Weekday");
		else
			repeat.append("DAILY".equals(freq) ? "Daily" : "WEEKLY".equals(freq) ? "Weekly" : 
				"MONTHLY".equals(freq) ? "Monthly" : "Yearly");
		return repeat.toString();
	}
}
