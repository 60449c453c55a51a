/*
 * Holds one calendar event with its identity, times, recurrence rules, participants and reminders,
 * and converts it to and from two dictionary forms. propertiesDictionary writes a HashMap with
 * times in epoch milliseconds. JsonDictionary writes a JSONObject with times in seconds and a
 * recurrence id three digits shorter. Both forms are read by parseDataFromPropertiesDictionary;
 * the JSON path goes through parseDataFromJsonDictionary, which sets isJsonDict so seconds are
 * scaled back to milliseconds. One contacts list holds every participant, and the organizer, self,
 * attendee and invitee views scan it by the flags each KiwiContact carries. copyEvent and
 * differentKeysComparedWith both work through propertiesDictionary, so only keys written there are
 * copied or compared.
 */
package com.draviria.event;

import com.draviria.contact.KiwiContact;
import com.draviria.database.KiwiDatabaseConfig;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Equality is based on uid2445 plus recurrenceID, while the natural order puts all-day events
 * first and then sorts by start date. Two events with the same start therefore compare as 0 even
 * when equals returns false.
 */
public class KiwiEvent implements Comparable<KiwiEvent>, Serializable
{
	/**
	 * Fixed so that instances serialized with this value can still be read back; changing it makes
	 * those stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = -1849299838228945199L;

	/**
	 * Both dictionaries store the ordinal under "source", and parsing maps the number back through
	 * values(). Inserting or reordering constants changes what already stored numbers mean.
	 */
	public enum EventSource
	{
	    EventSourcePapaya,
	    EventSourceFacebook,
	    EventSourceGoogle,
	    EventSourceCrawl,
	    EventSourceIOS
	}

	public enum RepeatType
	{
	    RepeatTypeUnknown,
	    RepeatTypeDay,
	    RepeatTypeWeek,
	    RepeatTypeMonth,
	    RepeatTypeYear
	}

	/**
	 * Stored as its ordinal under "type" and read back by parsing an int and indexing values(), so
	 * the constant order is part of the stored format.
	 */
	public enum EventType
	{
	    EventTypeUnknown,
	    EventTypePrivate,
	    EventTypePublic,
	    EventTypeFriend
	}

	// event ID
    protected long ID;
    /**
     * Written and read under the "sync_id" key in both dictionary forms.
     */
    private String syncID;
    /**
     * Together with recurrenceID this forms eventID() and the key that equals compares.
     */
    protected String uid2445;
    protected String etag;
    private String stag;
    /**
     * The map form holds this in milliseconds. The JSON "recurid" is three digits shorter, because
     * JSON reading appends "000" and JSON writing drops the last three characters.
     */
    protected String recurrenceID; // unix time stamp of the occurrence, empty if none

    // label
    protected long calendarID;
    /**
     * Stored under "label_key". setLabel sets it together with calendarID.
     */
    private String calendarKey;

    // event basic info
    private String displayTitle;
    /**
     * Raw, HTML-encoded form. setTitle derives displayTitle by decoding it, and setDisplayTitle
     * derives this field by encoding, so whichever setter runs last keeps the pair consistent.
     */
    protected String title;
    protected String desc;
    protected String location;
    private String picture;
    private String rRule; // repeat rule
    private String exRule; // exclude rule
    private String parentUID;
    protected String url;
    private ArrayList<Date> rDate; // start dates for repeated events
    private ArrayList<Date> exDate; // exclude dates for repeated events
    /**
     * getTags returns this field, while tags() and setTags work on tagsArray, and only tagsArray
     * is written to or read from the dictionaries.
     */
    private ArrayList tags;
    /**
     * Serialized under "tags". On parse it is replaced only when the value can be read as an
     * array.
     */
    private ArrayList<String> tagsArray;
    /**
     * The JSON form writes "" when this is null and the coordinate's own jsonDictionary otherwise.
     */
    private LocationCoordinate2D geoDict;

    // date time
    protected Date dtStart;
    /**
     * getDuration is the interval from dtStart to this, and setDuration rewrites this from
     * dtStart.
     */
    protected Date dtEnd;
    /**
     * Written only when non-null, so a missing stamp leaves the key absent rather than null.
     */
    private Date dtStamp;
    
    
    /**
     * Defaults to the device zone and is serialized by ID under "tzname". timeSummary formats with
     * SimpleDateFormat, which uses the default zone rather than this field.
     */
    protected TimeZone timeZone;

    // extra info
    private Date lastDate; // last occurance
    private Date firstDate; // first occurance
    protected Date lastModified;// system last modified
    protected Date created;
    private Date reminderFirstDate; // first time for the reminders of the event
    private Date reminderLastDate; // last time for the reminders of the event
    /**
     * Serialized under "dirty" in both forms.
     */
    protected boolean dirty;
    protected boolean deleted;
    protected boolean allDay = false;
    /**
     * Not written to either dictionary, so copyEvent and differentKeysComparedWith never see this
     * flag.
     */
    private boolean isOverrideEvent;
    /**
     * Separate from the displayAsAllDay() method, which computes its answer from the dates. Like
     * isOverrideEvent, this field is not serialized.
     */
    private boolean displayAsAllDay;
    /**
     * Written under "is_att_ch" only by the map form; JsonDictionary leaves it out.
     */
    private boolean contactsChanged;

    // attendants
    private boolean canInvite;
    /**
     * Starts as true in the constructor.
     */
    private boolean showAttendees;
    /**
     * Not serialized, so it is lost by copyEvent.
     */
    private boolean notifyInvitees;
    /**
     * Round-tripped as a plain int under "freebusy".
     */
    private int freebusy;
    protected int sequence;
    /**
     * New events count as EventSourcePapaya until a parsed "source" value replaces it.
     */
    private EventSource source = EventSource.EventSourcePapaya;
    /**
     * Stored as an ordinal under "category"; ordinal() is called on it when serializing, so it
     * must stay non-null.
     */
    protected KiwiEventCategory.EventCategory categoryID;
    private EventType type;
    /**
     * One list holds every participant. organizer(), selfContact(), attendees() and invitees()
     * each pick entries by the flags on KiwiContact rather than keeping separate lists.
     */
    protected ArrayList<KiwiContact> contacts;

    // template
    private int templateID;

    // reminder and reminder statistic information
    private ArrayList<KiwiReminder> reminders;
    /**
     * Plain stored value, distinct from reminderCount(), which counts distinct reminder offsets in
     * the reminders list.
     */
    private int reminderCount;

    /**
     * The second assignment to type wins, so a new event starts as EventTypePrivate. recurrenceID
     * starts as "" so that eventID() and equals have a defined value, and contacts starts non-null
     * because the scanning methods iterate it directly.
     */
    public KiwiEvent()
    {
    	this.categoryID = KiwiEventCategory.EventCategory.eCategoryUnknown;
    	this.type = EventType.EventTypeUnknown;
    	
        this.allDay = false;
        this.type = EventType.EventTypePrivate;
        this.recurrenceID = "";
        showAttendees = true;
        this.timeZone = TimeZone.getDefault();
        contacts = new ArrayList<KiwiContact>();
    }

	public boolean isContactsChanged()
    {
        return contactsChanged;
    }

    public void setContactsChanged(boolean contactsChanged)
    {
        this.contactsChanged = contactsChanged;
    }

    public long getID()
    {
        return ID;
    }

    public void setID(long iD)
    {
        ID = iD;
    }

    public long getCalendarID()
    {
        return calendarID;
    }

    public void setCalendarID(long calendarID)
    {
        this.calendarID = calendarID;
    }

    public String getCalendarKey()
    {
        return calendarKey;
    }

    public void setCalendarKey(String calendarKey)
    {
        this.calendarKey = calendarKey;
    }

    public String getSyncID()
    {
        return syncID;
    }

    public void setSyncID(String syncID)
    {
        this.syncID = syncID;
    }

    public String getUid2445()
    {
        return uid2445;
    }

    public void setUid2445(String uid2445)
    {
        this.uid2445 = uid2445;
    }

    public String getEtag()
    {
        return etag;
    }

    public void setEtag(String etag)
    {
        this.etag = etag;
    }

    public String getStag()
    {
        return stag;
    }

    public void setStag(String stag)
    {
        this.stag = stag;
    }

    public String getRecurrenceID()
    {
        return recurrenceID;
    }

    public void setRecurrenceID(String recurrenceID)
    {
        this.recurrenceID = recurrenceID;
    }

    /**
     * Falls back to the localized default title when the raw title is null or empty. This needs
     * the KiwiManager application context; the dictionaries write the raw field, so the default
     * text is never serialized.
     */
    public String getTitle()
    {
        return LangUtils.isEmpty(title) ?
        		KiwiManager.getApplicationContext().getString(R.string.default_title) :
        		title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        // displayTitle is derived here, so a title set only through the field by a subclass leaves
        // displayTitle stale.
        this.displayTitle = WebUtils.decodeFromHtml(title);
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getDesc()
    {
        return desc;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public String getrRule()
    {
        return rRule;
    }

    public void setrRule(String rRule)
    {
        this.rRule = rRule;
    }

    public String getExRule()
    {
        return exRule;
    }

    public void setExRule(String exRule)
    {
        this.exRule = exRule;
    }

    public String getParentUID()
    {
        return parentUID;
    }

    public void setParentUID(String parentUID)
    {
        this.parentUID = parentUID;
    }

    public String getPicture()
    {
        return picture;
    }

    public void setPicture(String picture)
    {
        this.picture = picture;
    }

    /**
     * Returns the stored list itself, so changes by the caller affect this event.
     */
    public ArrayList<Date> getrDate()
    {
        return rDate;
    }

    public void setrDate(ArrayList<Date> rDate)
    {
        this.rDate = rDate;
    }

    public ArrayList<Date> getExDate()
    {
        return exDate;
    }

    public void setExDate(ArrayList<Date> exDate)
    {
        this.exDate = exDate;
    }

    public ArrayList<String> getTagsArray()
    {
        return tagsArray;
    }

    public void setTagsArray(ArrayList<String> tagsArray)
    {
        this.tagsArray = tagsArray;
    }

    public LocationCoordinate2D getGeoDict()
    {
        return geoDict;
    }

    public void setGeoDict(LocationCoordinate2D geoDict)
    {
        this.geoDict = geoDict;
    }

    public Date getDtStart()
    {
        return dtStart;
    }

    public void setDtStart(Date dtStart)
    {
        this.dtStart = dtStart;
    }

    public Date getDtEnd()
    {
        return dtEnd;
    }

    public void setDtEnd(Date dtEnd)
    {
        this.dtEnd = dtEnd;
    }

    public Date getDtStamp()
    {
        return dtStamp;
    }

    public void setDtStamp(Date dtStamp)
    {
        this.dtStamp = dtStamp;
    }

    public Date getLastDate()
    {
        return lastDate;
    }

    public void setLastDate(Date lastDate)
    {
        this.lastDate = lastDate;
    }

    public Date getFirstDate()
    {
        return firstDate;
    }

    public void setFirstDate(Date firstDate)
    {
        this.firstDate = firstDate;
    }

    public Date getLastModified()
    {
        return lastModified;
    }

    public void setLastModified(Date lastModified)
    {
        this.lastModified = lastModified;
    }

    public Date getCreated()
    {
        return created;
    }

    public void setCreated(Date created)
    {
        this.created = created;
    }

    public Date getReminderFirstDate()
    {
        return reminderFirstDate;
    }

    public void setReminderFirstDate(Date reminderFirstDate)
    {
        this.reminderFirstDate = reminderFirstDate;
    }

    public Date getReminderLastDate()
    {
        return reminderLastDate;
    }

    public void setReminderLastDate(Date reminderLastDate)
    {
        this.reminderLastDate = reminderLastDate;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public boolean isAllDay()
    {
        return allDay;
    }

    public void setAllDay(boolean allDay)
    {
        this.allDay = allDay;
    }

    public boolean isCanInvite()
    {
        return canInvite;
    }

    public void setCanInvite(boolean canInvite)
    {
        this.canInvite = canInvite;
    }

    public boolean isShowAttendees()
    {
        return showAttendees;
    }

    public void setShowAttendees(boolean showAttendees)
    {
        this.showAttendees = showAttendees;
    }

    public boolean isNotifyInvitees()
    {
        return notifyInvitees;
    }

    public void setNotifyInvitees(boolean notifyInvitees)
    {
        this.notifyInvitees = notifyInvitees;
    }

    public int getFreebusy()
    {
        return freebusy;
    }

    public void setFreebusy(int freebusy)
    {
        this.freebusy = freebusy;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public int getTemplateID()
    {
        return templateID;
    }

    public void setTemplateID(int templateID)
    {
        this.templateID = templateID;
    }

    public EventSource getSource()
    {
        return source;
    }

    public void setSource(EventSource source)
    {
        this.source = source;
    }

    public KiwiEventCategory.EventCategory getCategoryID()
    {
        return categoryID;
    }

    public void setCategoryID(KiwiEventCategory.EventCategory categoryID)
    {
        this.categoryID = categoryID;
    }

    public EventType getType()
    {
        return type;
    }

    public void setType(EventType type)
    {
        this.type = type;
    }

    /**
     * Returns the live list that all role lookups scan.
     */
    public ArrayList<KiwiContact> getContacts()
    {
        return contacts;
    }

    public ArrayList<KiwiReminder> getReminders()
    {
        return reminders;
    }

    public void setReminders(ArrayList<KiwiReminder> reminders)
    {
        this.reminders = reminders;
    }

    public KiwiContact getOrganizer()
    {
        return this.organizer();
    }

    public KiwiContact getSelfContact()
    {
        return this.selfContact();
    }

    public ArrayList getTags()
    {
        return tags;
    }

    /**
     * Returns the organizer's puid as a decimal string, or "" when no contact is flagged as
     * organizer.
     */
    public String getOrganizerID()
    {
        KiwiContact organizer = this.getOrganizer();
        return organizer != null ? String.valueOf(organizer.getPuid()) : "";
    }

    public String getOrganizerName()
    {
        KiwiContact kcorganizer = this.organizer();
        return kcorganizer != null ? kcorganizer.getName() : "";
    }

    public TimeZone getTimeZone()
    {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone)
    {
        this.timeZone = timeZone;
    }

    /**
     * Reads the status from the self contact found by selfContact(), and returns
     * KiwiContactAttendStatusUnknown when there is none.
     */
    public KiwiContact.KiwiContactAttendStatus getAttendStatus()
    {
        KiwiContact kctSelf = this.selfContact();
        return kctSelf != null ? kctSelf.getAttendStatus()
                : KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusUnknown;
    }

    /**
     * Does nothing when no self contact is found. setSelfContactAttendStatus is the variant that
     * requires one.
     */
    public void setAttendStatus(KiwiContact.KiwiContactAttendStatus attendStatus)
    {
        KiwiContact kctSelf = this.selfContact();
        if (kctSelf != null)
        {
            kctSelf.setAttendStatus(attendStatus);
        }
    }

    public int getReminderCount()
    {
        return reminderCount;
    }

    public void setReminderCount(int reminderCount)
    {
        this.reminderCount = reminderCount;
    }

    public boolean isOverrideEvent()
    {
        return isOverrideEvent;
    }

    public void setOverrideEvent(boolean isOverrideEvent)
    {
        this.isOverrideEvent = isOverrideEvent;
    }

    public boolean isDisplayAsAllDay()
    {
        return displayAsAllDay;
    }

    public void setDisplayAsAllDay(boolean displayAsAllDay)
    {
        this.displayAsAllDay = displayAsAllDay;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Same empty-string fallback as getTitle, but applied to the decoded form.
     */
    public String getDisplayTitle() {
		return LangUtils.isEmpty(displayTitle) ?
        		KiwiManager.getApplicationContext().getString(R.string.default_title) :
        		displayTitle;
	}
	/**
	 * Encodes the plain text back into title, so the serialized "title" follows this change.
	 */
	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
		this.title = WebUtils.encodeFromHtml(displayTitle);
	}
	/**
	 * Two events are equal when their "uid_recurid" strings match, so different occurrences of one
	 * series stay distinct.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		
		if (o instanceof KiwiEvent)
		{
			KiwiEvent event = (KiwiEvent) o;
			return equalString().equals(event.equalString());
		}
		
		return false;
	}
	
	/**
	 * For example, uid "abc" with recurrenceID "1400000000000" gives "abc_1400000000000", and an
	 * event with no occurrence gives "abc_".
	 */
	private String equalString()
	{
		return LangUtils.format("%s_%s",
    			getUid2445(),
    			getRecurrenceID());
	}
	
	/**
	 * Builds the full properties map. This calls selfContact, which may query the session manager
	 * and mark a contact as self.
	 */
	@Override
    public String toString()
    {
        return LangUtils
                .format(super.toString()
                        + "----%s ====== start=%s, end = %s, create = %s",
                        this.propertiesDictionary(), this.getDtStart(),
                        this.getDtEnd(), this.getCreated());
    }

    /**
     * Returns null for a null or empty map. Otherwise every key is applied as a map-form
     * dictionary with millisecond times.
     */
    public static KiwiEvent eventFromPropertiesDictionary(HashMap<String, Object> dict)
    {
        KiwiEvent kievent = null;
        if (dict != null && dict.size() > 0)
        {
            kievent = new KiwiEvent();
            kievent.parseDataFromPropertiesDictionary(dict);
        }
        return kievent;
    }

    /**
     * Dates are stored as epoch milliseconds and written only when non-null, enums as ordinals,
     * and attendees and reminders as the live lists. The keys from "is_attend" onward are computed
     * values that parseDataFromPropertiesDictionary does not read back.
     */
    public HashMap<String, Object> propertiesDictionary()
    {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        dict.put("_ID", this.ID);
        dict.put("calendar_id", this.calendarID);
        dict.put("label_key", this.calendarKey);
        dict.put("sync_id", this.syncID);
        dict.put("uid", this.uid2445);
        dict.put("etag", this.etag);
        dict.put("stag", this.stag);
        dict.put("recurid", this.recurrenceID);
        dict.put("title", this.title);
        dict.put("location", this.location);
        dict.put("desc", this.desc);
        dict.put("rrule", this.rRule);
        dict.put("ex_rule", this.exRule);

        // Each recurrence date becomes its millisecond value; a null list leaves the key out
        // rather than storing an empty list.
        if (this.rDate != null)
        {
            ArrayList<Long> ratArray = new ArrayList<Long>();
            for (Date date : this.rDate)
            {
                ratArray.add(date.getTime());
            }
            dict.put("r_date", ratArray);
        }
        if (this.exDate != null)
        {
            ArrayList<Long> ratArray = new ArrayList<Long>();
            for (Date date : this.exDate)
            {
                ratArray.add(date.getTime());
            }
            dict.put("exdate", ratArray);
        }

        dict.put("parent_uid", this.parentUID);
        dict.put("tags", this.tagsArray);
        dict.put("geo", this.geoDict);
        dict.put("logo", this.picture);

        if (this.dtStart != null)
        {
            dict.put("start", this.dtStart.getTime());
        }

        if (this.dtEnd != null)
        {
            dict.put("end", this.dtEnd.getTime());
        }

        if (this.dtStamp != null)
        {
            dict.put("dt_stamp", this.dtStamp.getTime());
        }

        if (this.lastDate != null)
        {
            dict.put("last_date", this.lastDate.getTime());
        }

        if (this.firstDate != null)
        {
            dict.put("first_date", this.firstDate.getTime());
        }

        if (this.lastModified != null)
        {
            dict.put("last_modified", this.lastModified.getTime());
        }

        if (this.created != null)
        {
            dict.put("created", this.created.getTime());
        }

        if (this.reminderFirstDate != null)
        {
            dict.put("alarm_first_date", this.reminderFirstDate.getTime());
        }

        if (this.reminderLastDate != null)
        {
            dict.put("alarm_last_date", this.reminderLastDate.getTime());
        }

        dict.put("dirty", this.dirty);
        dict.put("deleted", this.deleted);

        dict.put("is_allday", this.allDay);
        dict.put("guest_can_invite", this.canInvite);
        dict.put("show_attendees", this.showAttendees);
        // Only the map form carries this flag.
        dict.put("is_att_ch", this.isContactsChanged());
        dict.put("freebusy", this.freebusy);
        dict.put("source", this.source.ordinal());
        dict.put("sequence", this.sequence);
        dict.put("template", this.templateID);
        dict.put("category", this.categoryID.ordinal());
        dict.put("type", this.type.ordinal());

        // The event's own lists go into the map, not copies, so changes made through the map show
        // up on this event.
        dict.put("attendees", this.contacts);
        dict.put("reminders", this.reminders);
        dict.put("is_attend", this.getAttendStatus().ordinal());
        dict.put("duration", this.getDuration());
        dict.put("has_alarm", this.hasAlarm());
        dict.put("has_attendee_data", this.hasAttendeeData());
        dict.put("is_organizer", this.isOrganizer());
        dict.put("creator_id", this.organizerID());
        dict.put("creator_name", this.organizerName());
        // timeZone must be non-null here; the constructor sets it to the default zone.
        dict.put("tzname", this.timeZone.getID());
        dict.put("url", this.url);

        return dict;
    }

    /**
     * Map-form entry point: times are taken as milliseconds and recurid is used as given.
     */
    public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict)
    {
        parseDataFromPropertiesDictionary(dict, false);
    }

    /**
     * Each known key overwrites one field, and unknown keys are ignored. Keys absent from the map
     * leave their fields untouched, which lets a partial change set update an existing event.
     * Contacts and reminders are handled after the loop so that the reminders can be tagged with
     * the uid and recurrence id set inside it.
     */
    public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict, boolean isJsonDict)
    {
        Set<Map.Entry<String, Object>> entrys = dict.entrySet();
        for (Map.Entry<String, Object> entry : entrys)
        {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (key.equals("_ID"))
            {
                // 0L is the fallback passed to the parser for a missing or unreadable value.
                this.setID(LangUtils.parseLong(value, 0L));
            }
            else if (key.equals("calendar_id"))
            {
                this.setCalendarID(LangUtils.parseLong(value, 0L));
            }
            else if (key.equals("label_key"))
            {
                this.setCalendarKey(LangUtils.parseString(value));
            }
            else if (key.equals("sync_id"))
            {
                this.setSyncID(LangUtils.parseString(value));
            }
            else if (key.equals("uid"))
            {
                this.setUid2445(LangUtils.parseString(value));
            }
            else if (key.equals("etag"))
            {
                this.setEtag(LangUtils.parseString(value));
            }
            else if (key.equals("stag"))
            {
                this.setStag(LangUtils.parseString(value));
            }
            else if (key.equals("recurid"))
            {
                String rid = LangUtils.parseString(value);
                // JSON recurrence ids are in seconds; appending "000" turns "1400000000" into
                // "1400000000000", matching the map form. An empty id stays "".
                if (isJsonDict)
                {
                    rid = LangUtils.isNotEmpty(rid) ? rid + "000" : "";
                }
                this.setRecurrenceID(rid);
            }
            else if (key.equals("title"))
            {
                String t = LangUtils.parseString(value);
                // A null or empty title is stored as "", which also resets displayTitle through
                // setTitle.
                this.setTitle(LangUtils.isEmpty(t) ? "" : t);
            }
            else if (key.equals("location"))
            {
                this.setLocation(LangUtils.parseString(value));
            }
            else if (key.equals("desc"))
            {
                String t = LangUtils.parseString(value);
                // Descriptions are HTML-decoded on every read, but propertiesDictionary writes
                // desc as stored, so each pass through this method decodes the text once more.
                this.setDesc(LangUtils.isEmpty(t) ? "" : WebUtils.decodeFromHtml(t));
            }
            else if (key.equals("rrule"))
            {
                this.setrRule(LangUtils.parseString(value));
            }
            else if (key.equals("r_date"))
            {
                // A fresh list is set even when the value is null or unreadable, so the key being
                // present always leaves rDate non-null, possibly empty.
                ArrayList<Date> rDate = new ArrayList<Date>();
                if (value != null)
                {
                    ArrayList<?> array = KiwiDatabaseConfig.parseSqlArray(value);
                    if (array != null)
                    {
                        for (Object obj : array)
                        {
                            // JSON values are seconds, so 1400000000 becomes 1400000000000 ms.
                            // Values that parse to 0 or below are dropped instead of becoming the
                            // epoch.
                            long time = LangUtils.parseLong(obj, 0L) * (isJsonDict ? 1000 : 1);
                            if (time > 0)
                            {
                                Date realValue = new Date(time);
                                if (realValue != null)
                                {
                                    rDate.add(realValue);
                                }
                            }
                        }
                    }
                }

                this.setrDate(rDate);
            }
            else if (key.equals("ex_rule"))
            {
                this.setExRule(LangUtils.parseString(value));
            }
            else if (key.equals("exdate"))
            {
                // Same handling as r_date: always a non-null list, entries scaled from seconds in
                // JSON mode, and non-positive times skipped.
                ArrayList<Date> exDate = new ArrayList<Date>();
                if (value != null)
                {
                    ArrayList<?> array = KiwiDatabaseConfig.parseSqlArray(value);
                    if (array != null)
                    {
                        for (Object obj : array)
                        {
                        	long time = LangUtils.parseLong(obj, 0L) * (isJsonDict ? 1000 : 1);
                            if (time > 0)
                            {
                                Date realValue = new Date(time);
                                if (realValue != null)
                                {
                                    exDate.add(realValue);
                                }
                            }
                        }
                    }
                }
                this.setExDate(exDate);
            }
            else if (key.equals("parent_uid"))
            {
                this.setParentUID(LangUtils.parseString(value));
            }
            else if (key.equals("tags"))
            {
                // Unchecked cast: the elements are assumed to be strings. A value that cannot be
                // read as an array keeps the previous tagsArray.
                ArrayList<?> array = KiwiDatabaseConfig.parseSqlArray(value);
                if (array != null)
                {
                    this.setTagsArray((ArrayList<String>) array);
                }
            }
            else if (key.equals("geo"))
            {
                this.setGeoDict(LocationCoordinate2D.createLocationByDict(value));
            }
            else if (key.equals("logo"))
            {
                this.setPicture(LangUtils.parseString(value));
            }
            else if (key.equals("start"))
            {
                // Unlike the date lists, a missing or unparseable value is not skipped and becomes
                // Date(0), the epoch. The same applies to every single-date key below.
                this.setDtStart(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("end"))
            {
                this.setDtEnd(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("dt_stamp"))
            {
                this.setDtStamp(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("last_date"))
            {
                this.setLastDate(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("first_date"))
            {
                this.setFirstDate(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("last_modified"))
            {
                this.setLastModified(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("created"))
            {
                this.setCreated(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("alarm_first_date"))
            {
                this.setReminderFirstDate(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("alarm_last_date"))
            {
                this.setReminderLastDate(new Date(LangUtils.parseLong(value, 0L) * (isJsonDict ? 1000 : 1)));
            }
            else if (key.equals("dirty"))
            {
                this.setDirty(LangUtils.parseBoolean(value));
            }
            else if (key.equals("deleted"))
            {
                this.setDeleted(LangUtils.parseBoolean(value));
            }
            else if (key.equals("is_allday"))
            {
                this.setAllDay(LangUtils.parseBoolean(value));
            }
            else if (key.equals("guest_can_invite"))
            {
                this.setCanInvite(LangUtils.parseBoolean(value));
            }
            else if (key.equals("show_attendees"))
            {
                this.setShowAttendees(LangUtils.parseBoolean(value));
            }
            else if (key.equals("is_att_ch"))
            {
                this.setContactsChanged(LangUtils.parseBoolean(value));
            }
            else if (key.equals("freebusy"))
            {
                this.setFreebusy(LangUtils.parseInt(value, 0));
            }
            else if (key.equals("source"))
            {
                // The raw value is passed straight to getEnumObj, while "type" below is first
                // parsed to an int.
                this.setSource(LangUtils.getEnumObj(
                        EventSource.values(), value));
            }
            else if (key.equals("sequence"))
            {
                this.setSequence(LangUtils.parseInt(value, 0));
            }
            else if (key.equals("template"))
            {
                this.setTemplateID(LangUtils.parseInt(value, 0));
            }
            else if (key.equals("category"))
            {
                this.setCategoryID(LangUtils.getEnumObj(
                        KiwiEventCategory.EventCategory.values(), value));
            }
            else if (key.equals("type"))
            {
                this.setType(LangUtils.getEnumObj(EventType.values(), LangUtils.parseInt(value, 0)));
            }
            else if (key.equals("tzname"))
            {
                // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad value
                // silently becomes GMT rather than failing.
                this.timeZone = TimeZone.getTimeZone(LangUtils.parseString(value));
            }
            else if (key.equals("url"))
            {
            	this.url = LangUtils.parseString(value);
            }
        }

        // In JSON mode attendees and reminders arrive as lists of property maps that must be
        // turned into objects. When either key is missing or unreadable, the existing list is left
        // as it was.
        if (isJsonDict)
        {
            ArrayList<KiwiContact> contacts = null;
            ArrayList<?> array = KiwiDatabaseConfig.parseSqlArray(dict.get("attendees"));
            if (array != null)
            {
                contacts = new ArrayList<KiwiContact>();
                for (Object obj : array)
                {
                    KiwiContact contact = KiwiContact
                            .contactFromPropertiesDictionary((HashMap<String, Object>) obj);
                    if (contact != null)
                    {
                    	// A contact counts as a duplicate when both address and puid match an
                    	// earlier one; the first copy is kept and later copies are logged and
                    	// dropped. Addresses must be non-null for this check.
                    	boolean isDuplicated = false;
                    	for (KiwiContact kc : contacts)
						{
							if (kc.getAddress().equals(contact.getAddress())
									&& kc.getPuid() == contact.getPuid())
							{
								isDuplicated = true;
								LogUtils.e("event has duplicate contacts:%s", contact.getAddress());
								break;
							}
						}
                    	
                        if (!isDuplicated)
						{
                        	contacts.add(contact);	
						}
                    }
                }
                this.contacts = contacts;
            }

            ArrayList<KiwiReminder> reminders = null;
            array = KiwiDatabaseConfig
                    .parseSqlArray(dict.get("reminders"));
            if (array != null)
            {
                reminders = new ArrayList<KiwiReminder>();
                for (Object obj : array)
                {
                    KiwiReminder reminder = KiwiReminder
                            .reminderFromPropertiesDictionary((HashMap<String, Object>) obj);
                    if (reminder != null)
                    {
                        // Links each reminder to this event's uid and occurrence, which the loop
                        // above has already set.
                        reminder.setEventUID(this.uid2445);
                        reminder.setEventRID(this.recurrenceID);
                        reminders.add(reminder);
                    }
                }
                this.reminders = reminders;
            }
        }
        else
        {
            // A change set (KiwiEventManager.saveEventBranchAll, eventsFromDate) holds only the changed keys.
            if (dict.containsKey("attendees"))
                this.setContacts((ArrayList<KiwiContact>) KiwiDatabaseConfig
                        .parseSqlArray(dict.get("attendees")));
            if (dict.containsKey("reminders"))
                this.setReminders((ArrayList<KiwiReminder>) KiwiDatabaseConfig
                        .parseSqlArray(dict.get("reminders")));
        }

        // When no recurid was given, an "event_id" of the form uid_rid supplies it. For example,
        // "abc_1400000000000" yields "1400000000000"; the split happens at the first underscore,
        // and an id without one changes nothing.
        if (LangUtils.isEmpty(recurrenceID)) {
        	String eid = LangUtils.parseString(dict.get("event_id"), "");
        	if (LangUtils.isNotEmpty(eid)) {
				int index = eid.indexOf("_");
				if (index >= 0) {
					recurrenceID = eid.substring(index + 1);
				}
			}
        }
    }

    /**
     * Returns null for a null or empty JSON object. Otherwise parsing goes through the JSON path,
     * with times in seconds.
     */
    public static KiwiEvent eventFromJsonDictionary(JSONObject dict)
    {
        KiwiEvent kievent = null;
        if (dict != null && dict.length() != 0)
        {
            kievent = new KiwiEvent();
            kievent.parseDataFromJsonDictionary(dict);
        }
        return kievent;
    }

    /**
     * Mirrors propertiesDictionary with times divided down to whole seconds, so sub-second parts
     * are truncated. Attendees and reminders are written only when non-empty, and is_att_ch and
     * is_organizer are left out. Any exception is logged and yields null.
     */
    public JSONObject JsonDictionary()
    {
    	try {
    		JSONObject dict = new JSONObject();
	        dict.put("_ID", this.ID);
	        dict.put("calendar_id", this.calendarID);
	        dict.put("label_key", this.calendarKey);
	        dict.put("sync_id", this.syncID);
	        dict.put("uid", this.uid2445);
	        dict.put("etag", this.etag);
	        dict.put("stag", this.stag);
	        // Drops the trailing three digits of the millisecond id. For example, "1400000000000"
	        // becomes "1400000000", while an id of three or fewer characters becomes "" and is
	        // later stored as 0.
	        dict.put("recurid", LangUtils.isNotEmpty(this.recurrenceID)
	                && this.recurrenceID.length() > 3 ? this.recurrenceID.substring(0, this.recurrenceID
	                .length() - 3) : "");
	        dict.put("title", this.title);
	        dict.put("location", this.location);
	        dict.put("desc", this.desc);
	        dict.put("rrule", this.rRule);
	        dict.put("ex_rule", this.exRule);
	        if (this.rDate != null)
	        {
	            JSONArray ratArray = new JSONArray();
	            for (Date date : this.rDate)
	            {
	                ratArray.put(date.getTime() / 1000);
	            }
	            dict.put("r_date", ratArray);
	        }
	        if (this.exDate != null)
	        {
	            JSONArray ratArray = new JSONArray();
	            for (Date date : this.exDate)
	            {
	                ratArray.put(date.getTime() / 1000);
	            }
	            dict.put("exdate", ratArray);
	        }
	        dict.put("parent_uid", this.parentUID);
	        dict.put("tags", this.tagsArray);
	        // Writes "" rather than a null value when there is no location, so the key is always
	        // present.
	        dict.put("geo", this.geoDict == null ? "" : this.geoDict.jsonDictionary());
	        dict.put("logo", this.picture);
	        if (this.dtStart != null)
	        {
	            dict.put("start", this.dtStart.getTime() / 1000);
	        }
	
	        if (this.dtEnd != null)
	        {
	            dict.put("end", this.dtEnd.getTime() / 1000);
	        }
	
	        if (this.dtStamp != null)
	        {
	            dict.put("dt_stamp", this.dtStamp.getTime() / 1000);
	        }
	
	        if (this.lastDate != null)
	        {
	            dict.put("last_date", this.lastDate.getTime() / 1000);
	        }
	
	        if (this.firstDate != null)
	        {
	            dict.put("first_date", this.firstDate.getTime() / 1000);
	        }
	
	        if (this.lastModified != null)
	        {
	            dict.put("last_modified", this.lastModified.getTime() / 1000);
	        }
	
	        if (this.created != null)
	        {
	            dict.put("created", this.created.getTime() / 1000);
	        }
	
	        if (this.reminderFirstDate != null)
	        {
	            dict.put("alarm_first_date",
	                    this.reminderFirstDate.getTime() / 1000);
	        }
	
	        if (this.reminderLastDate != null)
	        {
	            dict.put(
	                    "alarm_last_date",
	                    this.reminderLastDate.getTime() / 1000);
	        }
	
	        dict.put("dirty", this.dirty);
	        dict.put("deleted", this.deleted);
	        dict.put("is_allday", this.allDay);
	        dict.put("guest_can_invite", this.canInvite);
	        dict.put("show_attendees", this.showAttendees);
	        dict.put("freebusy", this.freebusy);
	        dict.put("source", this.source.ordinal());
	        dict.put("sequence", this.sequence);
	        dict.put("template", this.templateID);
	        dict.put("category", this.categoryID.ordinal());
	        dict.put("type", this.type.ordinal());
	
	        JSONArray array;
	        // Left out when empty, so a reader applying this JSON keeps whatever contacts it
	        // already had.
	        if (LangUtils.isNotEmpty(this.contacts))
	        {
	            array = new JSONArray();
	            for (KiwiContact c : this.contacts)
	            {
	                array.put(c.propertiesJsonDictionary());
	            }
	            dict.put("attendees", array);
	        }
	
	        if (LangUtils.isNotEmpty(this.reminders))
	        {
	            array = new JSONArray();
	            for (KiwiReminder c : this.reminders)
	            {
	                array.put(c.propertiesJsonDictionary());
	            }
	            dict.put("reminders", array);
	        }
	        dict.put("is_attend", this.getAttendStatus().ordinal());
	        // getDuration is in milliseconds, so a 90-minute event is written as 5400.
	        dict.put("duration", this.getDuration() / 1000);
	        dict.put("has_alarm", this.hasAlarm());
	        dict.put("has_attendee_data", this.hasAttendeeData());
	        dict.put("creator_id", this.organizerID());
	        dict.put("creator_name", this.organizerName());
	        dict.put("tzname", this.timeZone.getID());
	        dict.put("url", this.url);
	
	        // Replaces the string written above with a number: "" becomes 0L, and digits become
	        // their long value, falling back to 0 if unparseable.
	        String sRecurId = (String) dict.get("recurid");
	        if (sRecurId != null)
	        {
	            dict.put("recurid",
	                    LangUtils.isEmpty(sRecurId) ? 0L : LangUtils.parseLong(sRecurId, 0L));
	        }
	        return dict;
        } catch (Exception e) {
        	LogUtils.e(e, "kiwievent parse error");
		}

        return null;
    }

    /**
     * Converts the JSON to a map and runs the shared parser in JSON mode. A recurid equal to 0,
     * which JsonDictionary writes for events without an occurrence, is turned into "" so that no
     * "000" is appended.
     */
    public void parseDataFromJsonDictionary(JSONObject jsondict)
    {
        HashMap<String, Object> mdict = WebUtils.jsonToMap(jsondict);
        Object value = mdict.get("recurid");
        if (value != null)
        {
            mdict.put(
                    "recurid",
                    String.valueOf(LangUtils.parseInt(value, -1) == 0 ? ""
                            : value));
        }
        parseDataFromPropertiesDictionary(mdict, true);
    }

    /**
     * Builds both property maps, takes the union of their keys, and reports each key whose values
     * differ, then removes the ignored ones. Derived keys such as "duration" also appear whenever
     * the fields they are computed from change. Lists compare element by element with equals, so
     * attendee changes depend on KiwiContact.equals.
     */
    public ArrayList<String> differentKeysComparedWith(
            KiwiEvent event, ArrayList<String> ignoredKeys)
    {
        HashMap<String, Object> origDict = this.propertiesDictionary();
        HashMap<String, Object> compDict = event.propertiesDictionary();
        ArrayList<String> modifiedKeys = new ArrayList<String>();
        ArrayList<String> allKeys = new ArrayList<String>(origDict.keySet());

        for (String key : compDict.keySet())
        {
            if (!allKeys.contains(key))
            {
                allKeys.add(key);
            }
        }

        for (String key : allKeys)
        {
            Object originalValue = origDict.get(key);
            Object modifiedValue = compDict.get(key);
            boolean same;
            // All three branches come to a null-safe equals: the first two run only for non-null
            // values, and the last one handles null.
            if (originalValue instanceof String)
            {
                same = originalValue.equals(modifiedValue);
            }
            else if (originalValue instanceof Number)
            {
                same = originalValue.equals(modifiedValue);
            }
            else
            {
                same = originalValue == null ? modifiedValue == null : originalValue.equals(modifiedValue);
            }

            if (!same)
            {
                modifiedKeys.add(key);
            }
        }

        if (ignoredKeys != null)
        {
            modifiedKeys.removeAll(ignoredKeys);
        }

        return modifiedKeys;
    }

    /**
     * The copy goes through the properties map, so only the fields written there carry over;
     * displayTitle is rebuilt from title, and desc is HTML-decoded once more on the way.
     */
    public KiwiEvent copyEvent()
    {
        KiwiEvent event = new KiwiEvent();
        event.parseDataFromPropertiesDictionary(this.propertiesDictionary());
        return event;
    }

    public ArrayList<String> differentKeysComparedWith(KiwiEvent event)
    {
        return this.differentKeysComparedWith(event, null);
    }

    public String organizerID()
    {
        KiwiContact organizer = this.organizer();
        // Gives "" when no contact is flagged organizer; otherwise the puid formatted as a
        // decimal.
        return organizer != null ? LangUtils.format("%d",
                organizer.getPuid()) : "";
    }

    public String organizerName()
    {
        return this.organizer() == null ? "" : this.organizer().getName();
    }

    /**
     * True only when an organizer exists and equals the contact that selfContact() finds, which
     * may query the session.
     */
    public boolean isOrganizer()
    {
        KiwiContact kcOrganizer = this.organizer();
        return kcOrganizer == null ? false : kcOrganizer
                .equals(this.selfContact());
    }

    /**
     * Milliseconds from dtStart to dtEnd; JsonDictionary divides the result by 1000.
     */
    public long getDuration()
    {
        return LangUtils.timeIntervalSinceDate(this.dtEnd, this.dtStart);
    }

    /**
     * dtStart must already be set, because the end is placed this far after it.
     */
    public void setDuration(long duration)
    {
        this.dtEnd = LangUtils.dateByAddingTimeInterval(this.dtStart,
                duration);
    }

    /**
     * Any non-empty rule or date list counts as repeating, even when only exclusions are present.
     */
    public boolean repeat()
    {
        return LangUtils.isNotEmpty(this.rRule)
                || LangUtils.isNotEmpty(this.exRule)
                || LangUtils.isNotEmpty(this.rDate)
                || LangUtils.isNotEmpty(this.exDate);
    }

    public boolean hasAlarm()
    {
        return LangUtils.isNotEmpty(this.reminders);
    }

    public boolean hasAttendeeData()
    {
        // attendees() returns null when there are no contacts, which this treats as having no
        // attendee data.
        return LangUtils.isNotEmpty(attendees());
    }

    public KiwiLabel getLabel()
    {
        // Looks the label up by calendarID through the shared label manager, so the result follows
        // that manager's current contents.
        return KiwiManager.labelManager
                .labelWithID(this.calendarID);
    }

    public void setLabel(KiwiLabel label)
    {
        // A null label leaves both calendarID and calendarKey unchanged.
        if (label != null)
        {
            long calId = label.getID();
            this.setCalendarID(calId);
            this.setCalendarKey(label.getKey());
        }

    }

    /**
     * Attendees are the non-null contacts not flagged as invitees, so the self and organizer
     * entries are included unless flagged. Returns null for an empty list, while invitees()
     * returns a list even when it is empty.
     */
    public ArrayList<KiwiContact> attendees()
    {
        HashSet<Integer> indexset = new HashSet<Integer>();
        if (!LangUtils.isEmpty(contacts)) {
        	for (int i = 0; i < this.contacts.size(); i++)
            {
                KiwiContact contact = this.contacts.get(i);
                if ((contact != null) && (!contact.isInvitee()))
                {
                    indexset.add(i);
                }
            }
            return LangUtils.objectsAtIndexes(this.contacts, indexset);
		}
        
        return null;
    }

    public void setAttendees(ArrayList<KiwiContact> attendees)
    {
        // removeAll uses equals, so any invitee equal to an old attendee is removed as well. The
        // argument must be non-null, because it is added with addAll.
        ArrayList<KiwiContact> old = this.attendees();
        if (old != null) this.contacts.removeAll(old);
        this.contacts.addAll(attendees);
    }

    /**
     * The mirror of attendees(): it picks the contacts flagged as invitees, in their order in the
     * list.
     */
    public ArrayList<KiwiContact> invitees()
    {
        HashSet<Integer> indexset = new HashSet<Integer>();
        for (int i = 0; i < this.contacts.size(); i++)
        {
            KiwiContact contact = this.contacts.get(i);
            if ((contact != null) && (contact.isInvitee()))
            {
                indexset.add(i);
            }
        }

        return LangUtils.objectsAtIndexes(this.contacts, indexset);
    }

    public void setInvitees(ArrayList<KiwiContact> invitees)
    {
        // Existing invitees are removed by equals and the new ones appended. The argument must be
        // non-null.
        this.contacts.removeAll(this.invitees());
        this.contacts.addAll(invitees);
    }

    public KiwiContact.KiwiContactAttendStatus getSelfContactAttendStatus()
    {
        return this.getAttendStatus();
    }

    public void setSelfContactAttendStatus(KiwiContact.KiwiContactAttendStatus attendStatus)
    {
        // Needs a self contact to exist, because the result of selfContact() is used directly.
        this.selfContact().setAttendStatus(attendStatus);
    }

    public ArrayList<String> tags()
    {
        return this.tagsArray;
    }

    public void setTags(ArrayList<String> tags)
    {
        // Copies the given names into a list this event owns, so later changes to the argument do
        // not reach the event. tags must be non-null.
        if (this.tagsArray == null)
        {
            this.tagsArray = new ArrayList<String>();
        }
        this.tagsArray.clear();
        this.tagsArray.addAll(tags);
    }

    /**
     * Clears and refills the owned list, dropping entries whose address and puid both match an
     * earlier one. Passing the list returned by getContacts clears it before it is read, which
     * leaves the event with no contacts.
     */
    public void setContacts(ArrayList<KiwiContact> contacts)
    {
        if (this.contacts == null)
        {
            this.contacts = new ArrayList<KiwiContact>();
        }
        this.contacts.clear();

        if (!LangUtils.isEmpty(contacts))
        {
            for (KiwiContact contact : contacts)
            {
                boolean isDuplicated = false;
                for (KiwiContact kc : this.contacts)
				{
					if (kc.getAddress().equals(contact.getAddress())
							&& kc.getPuid() == contact.getPuid())
					{
						isDuplicated = true;
						LogUtils.e("event has duplicate contacts:%s", contact.getAddress());
						break;
					}
				}
            	
                if (!isDuplicated)
				{
                	this.contacts.add(contact);	
				}
            }
        }
    }

    /**
     * Returns null unless both start and end are set. The year is shown when either date falls
     * outside the current year or the span exceeds 3600*24*30*3*1000 = 7,776,000,000 ms. Patterns
     * follow the device's default locale and time zone.
     */
    public String timeSummary()
    {
        String summary;
        if ((this.dtStart != null) && (this.dtEnd != null))
        {
            boolean showYear = false;
            KiwiDate bd = KiwiDate.dateFromNSDate(this.dtStart);
            KiwiDate ed = KiwiDate.dateFromNSDate(this.dtEnd);
            KiwiDate td = KiwiDate.date();
            if ((bd.getYear() != td.getYear())
                    || (ed.getYear() != td.getYear()))
            {
                showYear = true;
            }

            // show the year as well when the event spans more than 90 days
            if (Math.abs(LangUtils.timeIntervalSinceDate(
                    this.dtEnd, this.dtStart)) > 3600.0D * 24.0D * 30.0D * 3.0D * 1000.0D)
            {
                showYear = true;
            }

            // The no-argument formatter is only a placeholder; both branches below replace it.
            SimpleDateFormat beginFormatter = new SimpleDateFormat();
            SimpleDateFormat endFormatter = beginFormatter;
            String timeFormatter;

            if (this.allDay)
            {
                if (showYear)
                {
                    beginFormatter = new SimpleDateFormat("EEE, MMM d, yyyy");
                }
                else
                {
                    beginFormatter = new SimpleDateFormat("EEE, MMM d");
                }

                endFormatter = beginFormatter;

                // An all-day event starting and ending on the same day shows one date, for example
                // "Mon, Jan 6"; a multi-day one shows "Mon, Jan 6 - Wed, Jan 8".
                if (LangUtils.cc_dateByMovingToBeginningOfDay(this.dtStart)
                        .equals(LangUtils.cc_dateByMovingToBeginningOfDay(this.dtEnd)))
                {
                    endFormatter = null;
                }

            }
            else
            {
                if (showYear)
                {
                    beginFormatter = new SimpleDateFormat("EEE, MMM d, yyyy, h:mm a");
                }
                else
                {
                    beginFormatter = new SimpleDateFormat("EEE, MMM d, h:mm a");
                }

                // A timed event within one day shows the end as a time only, for example "Mon, Jan
                // 6, 9:00 AM - 10:30 AM" in an English locale, while one crossing midnight repeats
                // the full pattern for the end.
                if (LangUtils.cc_dateByMovingToBeginningOfDay(this.dtStart)
                        .equals(LangUtils.cc_dateByMovingToBeginningOfDay(this.dtEnd)))
                {
                    endFormatter = new SimpleDateFormat("h:mm a");
                }
                else
                {
                    endFormatter = beginFormatter;
                }
            }

            if (endFormatter == null)
            {
                timeFormatter = "%s";
            }
            else
            {
                timeFormatter = "%s - %s";
            }

            if (endFormatter != null)
            {
                summary = LangUtils.format(timeFormatter, (this.dtStart != null)
                        ? beginFormatter.format(this.dtStart) : "", this.dtEnd != null ? endFormatter.format(this.dtEnd) : "");
            }
            else
            {
                summary = LangUtils.format(timeFormatter,
                        this.dtStart != null ? beginFormatter.format(this.dtStart) : "");
            }

            // Lowercases the markers, turning "9:00 AM" into "9:00 am". This matches only the
            // English AM/PM text.
            summary = summary.replace(" AM", " am").replace(" PM", " pm");
        }
        else
        {
            summary = null;
        }
        return summary;
    }

    /**
     * Returns the fixed text "Never" for a non-repeating event. Otherwise the wording comes from a
     * KiwiRecurrenceSet built from this event.
     */
    public String repeatSummary()
    {
        String summary;
        if (!this.repeat())
        {
            summary = "Never";
        }
        else
        {
            KiwiRecurrenceSet recurrenceSet = new KiwiRecurrenceSet(this);
            summary = recurrenceSet.summary();
        }
        return summary;
    }

    /**
     * Prefers a contact already flagged as self. Failing that, it matches the session user's
     * address and flags that contact, which changes the list's state on the first call. Contact
     * addresses must be non-null for the comparison.
     */
    public KiwiContact selfContact()
    {
        KiwiContact selfContact = null;
        for (KiwiContact contact : contacts)
        {
            if (contact.isSelf())
            {
                selfContact = contact;
                break;
            }
        }

        if (selfContact == null)
        {
            KiwiContact userContact = KiwiManager.sessionManager.userContact();
            for (KiwiContact contact : contacts)
            {
                if (contact.getAddress().equals(userContact.getAddress()))
                {
                    selfContact = contact;
                    selfContact.setSelf(true);
                    break;
                }
            }
        }
        return selfContact;
    }

    public void setSelfContact(KiwiContact selfContact)
    {
        KiwiContact contact = this.selfContact();
        // Removes the current self entry, if any, before appending the new one; passing null only
        // removes.
        contacts.remove(contact);
        if (selfContact != null)
        {
            contacts.add(selfContact);
        }
    }

    /**
     * Returns the first contact flagged as organizer, or null when none is flagged.
     */
    public KiwiContact organizer()
    {
        KiwiContact organizer = null;
        for (KiwiContact contact : contacts)
        {
            if (contact.isOrganizer())
            {
                organizer = contact;
                break;
            }
        }
        return organizer;
    }

    public void setOrganizer(KiwiContact organizer)
    {
        // Removes any equal entry and appends the given contact at the end. Other contacts keep
        // their organizer flag, and organizer() returns the first flagged one, so the new contact
        // must carry the flag and be the only one flagged.
        KiwiContact contact = organizer;
        if (contacts != null)
        {
            contacts.remove(contact);
            contacts.add(organizer);
        }
    }

    /**
     * Stored all-day events always count. For a timed event, the end is pulled back 1 ms before
     * comparing calendar days, so 22:00 to midnight stays on one day (false) while 22:00 to 00:30
     * spans two (true). The max keeps an end earlier than the start from counting as a different
     * day. Both dates must be non-null.
     */
    public boolean displayAsAllDay()
    {
        boolean result = true;
        if (!this.allDay)
        {
            Date endDate = new Date(
                    LangUtils.max(this.dtEnd.getTime() - 1, this.dtStart.getTime()));
            // This uses the deprecated Date getters in the default time zone. getDate returns the
            // day of the month.
            result = (this.dtStart.getDate() != endDate.getDate())
                    || (this.dtStart.getMonth() != endDate.getMonth())
                    || (this.dtStart.getYear() != endDate.getYear());
        }

        return result;
    }

    public void clearRecurrenceRule()
    {
        this.rRule = "";
        this.exRule = "";
        // rDate and exDate must be non-null here, since they are cleared in place rather than
        // replaced.
        this.rDate.clear();
        this.exDate.clear();
        // After clearing the rules, the first and last occurrence become this event's own start
        // and end.
        this.firstDate = this.dtStart;
        this.lastDate = this.dtEnd;
    }

    public String repeatSummaryFirstPart()
    {
        return "";
    }

    public String repeatSummaryLastPart()
    {
        return "";
    }

    /**
     * Counts distinct advance offsets, not reminders. For example, reminders at 600, 600 and 3600
     * seconds give 2. Returns 0 when the list is null.
     */
    public int reminderCount()
    {
        if (this.reminders != null)
        {
            ArrayList<Long> array = new ArrayList<Long>();
            for (KiwiReminder reminder : reminders)
            {
                if (!array.contains(reminder.advanceSeconds()))
                {
                    array.add(reminder.advanceSeconds());
                }
            }
            return array.size();
        }
        return 0;
    }

    public String eventID()
    {
        // For example, uid "abc" with recurrenceID "1400000000000" gives "abc_1400000000000"; an
        // empty recurrence id gives just "abc".
        return LangUtils.isNotEmpty(this.recurrenceID) ? LangUtils.format("%s_%s",
                this.uid2445, this.recurrenceID) : this.uid2445;
    }

    /**
     * Splits at the first underscore, so it inverts eventID() only when the uid has no underscore.
     * Without an underscore, recurrenceID keeps its previous value.
     */
    public void setEventID(String eventID)
    {
        int index = eventID.indexOf("_");
        if (index >= 0)
        {
            this.uid2445 = eventID.substring(0, index);
            this.recurrenceID = eventID.substring(index + 1);
        }
        else
        {
            this.uid2445 = eventID;
        }
    }

    public JSONArray contactDictionaries()
    {
        JSONArray array;
        // A null contacts list gives null rather than an empty array.
        if (this.contacts == null)
        {
            array = null;
        }
        else
        {
            array = new JSONArray();
            for (KiwiContact contact : getContacts())
            {
                array.put(contact.propertiesJsonDictionary());
            }
        }
        return array;
    }

    /**
     * Builds a new list without changing the event. Duplicates are dropped by KiwiContact.equals
     * here, whereas setContacts matches on address and puid.
     */
    public ArrayList<KiwiContact> convertContactDictionariesToContacts(JSONArray dicts)
    {
        ArrayList<KiwiContact> contacts = new ArrayList<KiwiContact>();
        for (int i = 0; i < dicts.length(); i++)
        {
            JSONObject property = WebUtils.getJsonObject(dicts, i);
            KiwiContact contact = KiwiContact.contactFromJsonDictionary(property);
            if (contact != null && !contacts.contains(contact))
            {
                contacts.add(contact);
            }
        }

        return contacts;
    }
    
	/**
	 * A null argument sorts first. All-day events come before timed ones, then events are ordered
	 * by start date. Starts that are the same reference, or both null, compare as 0, and a null
	 * start sorts before any non-null one.
	 */
	@Override
	public int compareTo(KiwiEvent another) {
		if (another == null)
		{
			return 1;
		}
		else
		{
			boolean isAllDay1 = isAllDay();
			boolean isAllDay2 = another.isAllDay();

			if (isAllDay1 != isAllDay2)
			{
				return isAllDay1 ? -1 : 1;
			}
			else
			{
				Date date1 = getDtStart();
				Date date2 = another.getDtStart();

				if (date1 == date2)
				{
					return 0;
				}
				else if (date1 != null && date2 != null)
				{
					return date1.compareTo(date2);
				}
				else if (date1 != null)
				{
					return 1;
				}
				else
				{
					return -1;
				}
			}
		}
	}
}
