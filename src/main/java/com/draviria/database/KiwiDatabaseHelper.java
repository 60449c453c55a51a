/*
 * Keeps the app's SQLite database: it defines tables for local calendars (called labels here),
 * events, reminders, newsfeeds, serialized external events and mirrored Google calendars and
 * events, and offers the insert, query, update and delete calls for each. Writes turn a model
 * object into its propertiesDictionary, then into ContentValues or an update statement, and hand
 * that to the inherited table calls. Reads go the other way: queryTable returns a list of row
 * maps, and each map goes through the model's factory method. String values are spliced into SQL
 * text through escapeQuotes. The constructor opens the database, initCustomTables builds the
 * schema, and SQL triggers remove child rows when a calendar or event row is deleted.
 */
package com.draviria.database;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.newsfeed.KiwiNewsFeed;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KiwiDatabaseHelper extends KiwiDatabase {
    /**
     * Sets the inherited database name and schema version, then calls open() last so both values
     * are already in place when it runs.
     */
    public KiwiDatabaseHelper() {
        super();
        this.name = "kiwicalendar";
        this.version = KiwiDatabaseConfig.kDBVersion;
        this.open();
	}
	@Override
	public void initCustomTables() {
    	if (!createCalendarsTable())
        {
			LogUtils.e("create calendars table failed");
        }
        if (!createEventsTable())
        {
            LogUtils.e("create events table failed");
        }
		if (!createGoogleCalendarsTable()) {
			LogUtils.e("create event - reminder trigger failed");
		}

		if (!createGoogleEventsTable()) {
			LogUtils.e("create event - reminder trigger failed");
		}
        if (!createAttendeesTable())
        {
            LogUtils.e("create attendees table failed");
        }
        if (!createReminderTable())
        {
            LogUtils.e("create reminder table failed");

        }
        if (!createCategoriesTable()) {
            LogUtils.e("create categoriesTable failed");
        }
        if (!createNewsfeedsTable()) {
            LogUtils.e("create newsfeedsTable failed");
        }
        if (!createExternEventTable()) {
            LogUtils.e("create external event table failed");
        }
        if (!createEventReminderTrigger())
        {
            LogUtils.e("create event - reminder trigger failed");
        }
	}
	/**
	 * Creates the local calendar (label) table. The key and _ID columns are the two identifiers
	 * the label methods below search by.
	 */
	public boolean createCalendarsTable()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Calendars"));
        sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
        sqlStr.append(LangUtils.format("%s text, ", "sync_id"));
        sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
        sqlStr.append(LangUtils.format("%s integer, ", "deleted"));
        sqlStr.append(LangUtils.format("%s text, ", "name"));
        sqlStr.append(LangUtils.format("%s integer, ", "color"));
        sqlStr.append(LangUtils.format("%s text, ", "flag"));
        sqlStr.append(LangUtils.format("%s integer, ", "key"));
        sqlStr.append(LangUtils.format("%s integer, ", "is_default"));
        sqlStr.append(LangUtils.format("%s integer, ", "is_shared"));
        sqlStr.append(LangUtils.format("%s integer, ", "show"));
        sqlStr.append(LangUtils.format("%s text, ", "etag"));
        sqlStr.append(LangUtils.format("%s text, ", "ctag"));
        sqlStr.append(LangUtils.format("%s integer)", "last_modified"));

        // createTable is given any DDL string, so the same call also creates the triggers and
        // indexes further down.
        boolean ret = createTable(sqlStr.toString());

        // The trigger is only attempted once the table statement succeeds. After that the method
        // returns the trigger's result, not the table's.
        if (ret)
        {
            sqlStr = new StringBuilder();
            // calendar_cleanup runs on each deleted Calendars row and removes every Events row
            // whose calendar_id equals that row's _ID. This is why deleteLabel takes the
            // calendar's events with it.
            sqlStr.append(LangUtils.format("create trigger if not exists calendar_cleanup delete on %s ", "Calendars"));
            sqlStr.append("begin ");
            sqlStr.append(LangUtils.format("delete from %s ", "Events"));
            sqlStr.append(LangUtils.format("where %s = old.%s; ", "calendar_id", "_ID"));
            sqlStr.append("end");
            ret = createTable(sqlStr.toString());
        }else
        {
        	return false;
        }
        return ret;
    }

    /**
     * Creates the local event table. The uid plus recurid pair is the identity the uid-based
     * lookups and the reminder trigger use. first_date/last_date and
     * alarm_first_date/alarm_last_date hold the time windows that the range queries test.
     */
    public boolean createEventsTable()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Events"));
        sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
        sqlStr.append(LangUtils.format("%s text, ", "sync_id"));
        sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
        sqlStr.append(LangUtils.format("%s integer, ", "deleted"));
        sqlStr.append(LangUtils.format("%s integer not null, ", "calendar_id"));
        sqlStr.append(LangUtils.format("%s text, ", "label_key"));
        sqlStr.append(LangUtils.format("%s text, ", "title"));
        sqlStr.append(LangUtils.format("%s text, ", "location"));
        sqlStr.append(LangUtils.format("%s text, ", "desc"));
        sqlStr.append(LangUtils.format("%s integer, ", "is_attend"));
        sqlStr.append(LangUtils.format("%s integer, ", "start"));
        sqlStr.append(LangUtils.format("%s integer, ", "end"));
        sqlStr.append(LangUtils.format("%s integer, ", "duration"));
        sqlStr.append(LangUtils.format("%s integer, ", "is_allday"));
        sqlStr.append(LangUtils.format("%s integer, ", "has_alarm"));
        // recurid is not null with default '', so a row that is not a recurrence exception stores
        // the empty string. Lookups therefore compare recurid = '' instead of testing for NULL,
        // because an "= NULL" test never matches in SQL.
        sqlStr.append(LangUtils.format("%s text not null default '', ", "recurid"));
        sqlStr.append(LangUtils.format("%s text, ", "rrule"));
        sqlStr.append(LangUtils.format("%s blob, ", "r_date"));
        sqlStr.append(LangUtils.format("%s text, ", "ex_rule"));
        sqlStr.append(LangUtils.format("%s blob, ", "exdate"));
        sqlStr.append(LangUtils.format("%s integer, ", "last_date"));
        sqlStr.append(LangUtils.format("%s integer, ", "first_date"));
        sqlStr.append(LangUtils.format("%s integer, ", "has_attendee_data"));
        sqlStr.append(LangUtils.format("%s integer, ", "guest_can_invite"));
        sqlStr.append(LangUtils.format("%s integer, ", "show_attendees"));
        sqlStr.append(LangUtils.format("%s integer, ", "is_organizer"));
        sqlStr.append(LangUtils.format("%s integer, ", "is_att_ch"));
        sqlStr.append(LangUtils.format("%s text, ", "uid"));
        sqlStr.append(LangUtils.format("%s text, ", "etag"));
        sqlStr.append(LangUtils.format("%s text, ", "stag"));
        sqlStr.append(LangUtils.format("%s integer, ", "last_modified"));
        sqlStr.append(LangUtils.format("%s integer, ", "dt_stamp"));
        sqlStr.append(LangUtils.format("%s integer, ", "created"));
        sqlStr.append(LangUtils.format("%s integer, ", "source"));
        sqlStr.append(LangUtils.format("%s integer, ", "category"));
        sqlStr.append(LangUtils.format("%s blob, ", "geo"));
        sqlStr.append(LangUtils.format("%s text, ", "parent_uid"));
        sqlStr.append(LangUtils.format("%s integer, ", "type"));
        sqlStr.append(LangUtils.format("%s blob, ", "tags"));
        sqlStr.append(LangUtils.format("%s integer, ", "template"));
        sqlStr.append(LangUtils.format("%s text, ", "logo"));
        sqlStr.append(LangUtils.format("%s integer, ", "sequence"));
        sqlStr.append(LangUtils.format("%s text, ", "creator_id"));
        sqlStr.append(LangUtils.format("%s text, ", "creator_name"));
        sqlStr.append(LangUtils.format("%s blob, ", "attendees"));
        sqlStr.append(LangUtils.format("%s blob, ", "reminders"));
        sqlStr.append(LangUtils.format("%s integer, ", "freebusy"));
        sqlStr.append(LangUtils.format("%s integer, ", "alarm_first_date"));
        sqlStr.append(LangUtils.format("%s integer, ", "alarm_last_date"));
        sqlStr.append(LangUtils.format("%s text, ", "tzname"));
        sqlStr.append(LangUtils.format("%s text", "url"));
        sqlStr.append(" )");

        boolean ret = createTable(sqlStr.toString());
        if (!ret)
        	return false;
        return ret;
    }
    public boolean createAttendeesTable()
    {
    	return true;
    }

    /**
     * Creates the reminder table. A reminder points to its event through event_uid and event_rid
     * rather than by the event's _ID. event_rid uses the same '' default as Events.recurid so that
     * the two sides compare equal for master events.
     */
    public boolean createReminderTable()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Reminders"));
        sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
        sqlStr.append(LangUtils.format("%s text, ", "k"));
        sqlStr.append(LangUtils.format("%s integer, ", "t"));
        sqlStr.append(LangUtils.format("%s integer, ", "tu"));
        sqlStr.append(LangUtils.format("%s integer, ", "ta"));
        sqlStr.append(LangUtils.format("%s text not null,", "event_uid"));
        sqlStr.append(LangUtils.format("%s text not null default '',", "event_rid"));
        sqlStr.append(LangUtils.format("%s integer, ", "first_date"));
        sqlStr.append(LangUtils.format("%s integer)", "last_date"));

        boolean ret = createTable(sqlStr.toString());
        // The first_date index is only created when the table creation succeeded; otherwise the
        // method returns false at once.
        if (ret)
        {
            sqlStr = new StringBuilder();
            sqlStr.append(LangUtils.format("create index if not exists reminderIndex on %s ( ", "Reminders"));
            sqlStr.append(LangUtils.format("%s )", "first_date"));
            ret = createTable(sqlStr.toString());
        }else
		{
			return false;
		}
        return ret;
    }
    public boolean createCategoriesTable()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Categories"));
        sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
        sqlStr.append(LangUtils.format("%s text, ", "name"));
        sqlStr.append(LangUtils.format("%s text, ", "picture"));
        sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
        sqlStr.append(LangUtils.format("%s integer )", "interested"));

        boolean ret = createTable(sqlStr.toString());
        if (!ret)
        	return false;
        return ret;
    }
    /**
     * Stores whole external events as one serialized blob per uid_2445 plus recurrence_id pair.
     * The unique constraint allows at most one row per pair, and insertExternEvent relies on that
     * when it replaces rows.
     */
    public boolean createExternEventTable()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create table if not exists %s (", "extern_events"));
        sqlStr.append(LangUtils.format("%s integer primary key, ", "_ID"));
        sqlStr.append(LangUtils.format("%s text, ", "uid_2445"));
        sqlStr.append(LangUtils.format("%s text not null default '', ", "recurrence_id"));
        sqlStr.append(LangUtils.format("%s blob, ", "event_data"));
        sqlStr.append(LangUtils.format("unique(%s, %s) )", "uid_2445", "recurrence_id"));

        return createTable(sqlStr.toString());
    }
    /**
     * Newsfeed rows use a text id as the primary key. insertNewsfeed and updateNewsfeed both
     * locate rows by this key.
     */
    public boolean createNewsfeedsTable()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create table if not exists %s ( ", "Newsfeeds"));
        sqlStr.append(LangUtils.format("%s text primary key, ", "id"));
        sqlStr.append(LangUtils.format("%s integer, ", "activity"));
        sqlStr.append(LangUtils.format("%s integer, ", "viewed"));
        sqlStr.append(LangUtils.format("%s text, ", "time"));
        sqlStr.append(LangUtils.format("%s integer, ", "img"));
        sqlStr.append(LangUtils.format("%s blob)", "value"));

        return createTable(sqlStr.toString());
    }
    /**
     * reminder_cleanup runs on each deleted Events row and removes the Reminders rows whose
     * event_uid and event_rid match that event's uid and recurid. Any deleteEvent variant
     * therefore also drops the reminders of the rows it deletes.
     */
    public boolean createEventReminderTrigger()
    {
        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("create trigger if not exists reminder_cleanup delete on %s ", "Events"));
        sqlStr.append("begin ");
        sqlStr.append(LangUtils.format("delete from %s ", "Reminders"));
        sqlStr.append(LangUtils.format("where %s = old.%s and %s = old.%s; ", "event_uid", "uid", "event_rid", "recurid"));
        sqlStr.append("end");
        
        boolean ret = createTable(sqlStr.toString());
        return ret;
    }
	/**
	 * Creates the mirror table for remote calendars. The text column id holds the key that the
	 * Google calendar lookups compare with getKey(), and connection_id groups calendars by the
	 * connection they came from.
	 */
	public boolean createGoogleCalendarsTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ",
				"GoogleCalendars"));
		sqlStr.append(LangUtils.format("%s integer primary key, ",
				"_ID"));
		sqlStr.append(LangUtils.format("%s text, ",
				"connection_id"));

		sqlStr.append(LangUtils.format("%s text, ", "summary"));
		sqlStr.append(LangUtils.format("%s text, ",
				"nextSyncToken"));
		sqlStr.append(LangUtils.format("%s text, ", "kind"));
		sqlStr.append(LangUtils.format("%s text, ", "id"));
		sqlStr.append(LangUtils.format("%s text, ", "color"));
		sqlStr.append(LangUtils.format("%s integer, ", "show"));
		sqlStr.append(LangUtils.format("%s integer, ", "is_default"));
		sqlStr.append(LangUtils.format("%s text, ",
				"accessRole"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"writable"));
		sqlStr.append(LangUtils.format("%s text, ",
				"timeZone"));
		sqlStr.append(LangUtils.format("%s text, ",
				"defaultReminders"));

		sqlStr.append(LangUtils.format("%s text )",
				"etag"));
		boolean ret = createTable(sqlStr.toString());
		// As with Calendars, the cleanup trigger is only created after its table exists, and the
		// method's result then reflects the trigger statement.
		if (ret) {
			sqlStr = new StringBuilder();
			// google_calendar_cleanup removes every GoogleEvents row whose calendar_id equals the
			// deleted calendar's _ID. It is created as soon as GoogleCalendars exists, whereas
			// Events gets its trigger only at the end of initCustomTables.
			sqlStr.append(LangUtils
					.format("create trigger if not exists google_calendar_cleanup delete on %s ",
							"GoogleCalendars"));
			sqlStr.append("begin ");
			sqlStr.append(LangUtils.format("delete from %s ",
					"GoogleEvents"));
			sqlStr.append(LangUtils.format(
					"where %s = old.%s; ",
					"calendar_id", "_ID"));
			sqlStr.append("end; ");
            LogUtils.d("google trigger %s", sqlStr.toString());
			ret = createTable(sqlStr.toString());
		}
		return ret;
	}

	/**
	 * Creates the mirror table for remote events. The queries below read recurrence and
	 * recurringEventId to tell series masters, their instances and single events apart.
	 * ori_calendar_id is what separates ordinary dirty rows from rows tied to another calendar.
	 */
	public boolean createGoogleEventsTable() {
		StringBuilder sqlStr = new StringBuilder();
		sqlStr.append(LangUtils.format("create table if not exists %s ( ",
				"GoogleEvents"));
		sqlStr.append(LangUtils.format("%s integer primary key, ",
				"_ID"));
		sqlStr.append(LangUtils.format("%s integer, ", "dirty"));
		sqlStr.append(LangUtils.format("%s integer, ", "deleted"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"sequence"));
		sqlStr.append(LangUtils.format("%s integer not null, ",
				"calendar_id"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"ori_calendar_id"));
		sqlStr.append(LangUtils.format("%s text, ", "etag"));
		sqlStr.append(LangUtils.format("%s text, ", "id"));
		sqlStr.append(LangUtils.format("%s text, ", "iCalUID"));

		sqlStr.append(LangUtils.format("%s text, ", "summary"));
		sqlStr.append(LangUtils.format("%s text, ", "location"));
		sqlStr.append(LangUtils
				.format("%s text, ", "description"));
		sqlStr.append(LangUtils.format("%s text, ", "status"));
		sqlStr.append(LangUtils.format("%s integer, ", "start"));
		sqlStr.append(LangUtils.format("%s integer, ", "end"));
		sqlStr.append(LangUtils.format("%s integer, ", "originalStartTime"));
		sqlStr.append(LangUtils.format("%s integer, ", "created"));
		sqlStr.append(LangUtils.format("%s integer, ", "updated"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"useDefault"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"is_allday"));
		sqlStr.append(LangUtils
				.format("%s text, ", "timeZone"));
		sqlStr.append(LangUtils.format("%s text, ", "kind"));
		sqlStr.append(LangUtils.format("%s text, ",
				"recurringEventId"));
		sqlStr.append(LangUtils.format("%s text, ",
				"transparency"));
		sqlStr.append(LangUtils.format("%s text, ",
				"visibility"));
		sqlStr.append(LangUtils
				.format("%s text, ", "source"));
		sqlStr.append(LangUtils.format("%s text, ",
				"organizer"));
		sqlStr.append(LangUtils.format("%s text, ", "creator"));
		sqlStr.append(LangUtils.format("%s text, ",
				"recurrence"));
		sqlStr.append(LangUtils.format("%s blob, ",
				"attendees"));
		sqlStr.append(LangUtils.format("%s blob, ", "reminders"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"attendeesOmitted"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"anyoneCanAddSelf"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"guestsCanInviteOthers"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"guestsCanSeeOtherGuests"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"privateCopy"));
		sqlStr.append(LangUtils
				.format("%s integer, ", "locked"));
		sqlStr.append(LangUtils.format("%s integer, ",
				"endTimeUnspecified"));
		sqlStr.append(LangUtils.format("%s text, ",
				"hangoutLink"));
		sqlStr.append(LangUtils
				.format("%s text, ", "htmlLink"));
		sqlStr.append(LangUtils.format("%s text ",
				"extendedProperties"));
		sqlStr.append(" )");

		return createTable(sqlStr.toString());
	}

    @Override
    public boolean upgrade(int oldVersion, int newVersion)
    {
        // When the versions differ, the full create sequence runs again. Because every statement
        // uses "if not exists", existing tables keep their columns and data, and only missing
        // tables, triggers or indexes are added. Equal versions do nothing, and the method reports
        // true in every case.
        if (oldVersion != newVersion)
        {
            //we always want to do this
            this.initCustomTables();
        }
        return true;
    }

    //label

    public boolean existsLabel(KiwiLabel label)
    {
        if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
            LogUtils.e("Kiwi label is not valid %s", label);
        }
        boolean exists = false;

        String condition = null;
        if (label.getID() > 0) //search by ID
        {
            condition = LangUtils.format("( %s = %d )", "_ID", label.getID());
        }
        else if (!LangUtils.isEmpty(label.getKey()))//search by key
        {
            condition = LangUtils.format("( %s = '%s' )", "key", escapeQuotes(label.getKey()));
        }
        if (LangUtils.isNotEmpty(condition))
        {
            int count = countForTable("Calendars", condition);
            exists = (count > 0);
        }
        else
        {
            LogUtils.e("failed to query exist of non identifier calendar");
            exists = false;
        }
        return exists;
    }

    /**
     * Inserts the label's whole property dictionary as one Calendars row and returns the value
     * from the inherited insert call.
     */
    public long createLabel(KiwiLabel label)
    {
        if (label == null || LangUtils.isEmpty(label.getKey())) {
            LogUtils.e("Kiwi label is not valid %s", label);
        }
        HashMap<String, Object> dict = label.propertiesDictionary();
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        return insert("Calendars", values);
    }

    /**
     * Deletes by _ID when it is positive and otherwise by key. Through calendar_cleanup, the
     * calendar's events go too, and through reminder_cleanup so do their reminders.
     */
    public boolean deleteLabel(KiwiLabel label)
    {
        if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
            LogUtils.e("Kiwi label is not valid %s", label);
        }
        StringBuilder condition = new StringBuilder();
        if (label.getID() > 0) {
            condition.append(LangUtils.format("%s = %d", "_ID", label.getID()));
        }
        else if (LangUtils.isNotEmpty(label.getKey())) {
            condition.append(LangUtils.format("%s = '%s'", "key", escapeQuotes(label.getKey())));
        }
        return super.deleteFromTable("Calendars", condition.toString(), null);
    }

    public boolean updateLabel(KiwiLabel label)
    {
        if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
            LogUtils.e("Kiwi label is not valid %s", label);
        }
        // Works on a copy of the dictionary, so removing _ID does not touch the map the label
        // returned. _ID stays out of the set clause and only appears in the where clause.
        HashMap<String, Object> dict = new HashMap<String, Object>(label.propertiesDictionary());
        dict.remove("_ID");
        // One argument slot for each remaining column; parseSqlAndArgs receives this array
        // together with the statement it extends.
        Object[] args = new Object[dict.size()];

        StringBuilder sqlStr = new StringBuilder(LangUtils.format("update %s set ", "Calendars"));
        KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStr, args, true);

        sqlStr.append(" where ( ");
        // A positive ID takes priority over the key, just as in existsLabel and deleteLabel.
        if (label.getID() > 0) { //update by ID
            sqlStr.append(LangUtils.format("%s = %d", "_ID", label.getID()));
        }
        else if (LangUtils.isNotEmpty(label.getKey())) //update by key
        {
            sqlStr.append(LangUtils.format("%s = '%s'", "key", escapeQuotes(label.getKey())));
        }
        sqlStr.append(" )");

        return this.update(sqlStr.toString(), args);
    }

    /**
     * Returns the first row whose key matches, or null when labelsWithFilter finds none.
     */
    public KiwiLabel labelWithKey(String key)
    {
        if (LangUtils.isEmpty(key)) {
            LogUtils.e("Kiwi label key is not valid %s", key);
        }
        KiwiLabel label = null;
        String filter = "key = '" + escapeQuotes(key) + "'";
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        if (LangUtils.isNotEmpty(arr))
        {
            label = arr.get(0);
        }
        return label;
    }

    /**
     * Looks up a label by primary key and returns null when no row converts.
     */
    public KiwiLabel labelWithID(long ID)
    {
        if (ID <= 0L) {
            LogUtils.e("Kiwi label ID is not valid %d", ID);
        }
        String filter = "_ID = " + ID;
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);

        KiwiLabel label = null;
        if (arr != null && arr.size() > 0) {
            label = arr.get(0);
        }
        return label;
    }

    public ArrayList<KiwiLabel> labelWithName(String name)
    {
        if (LangUtils.isEmpty(name)) {
            LogUtils.e("Kiwi label name is not valid %s", name);
        }
        // escape quotes so user-entered names cannot break the query
        String safeName = name == null ? null : name.replace("'", "''");
        String filter = LangUtils.format("%s = '%s' and %s = 0 ", "name", safeName, "deleted");
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return arr;
    }

    /**
     * A colour index of zero or less returns null without querying. Otherwise the method lists the
     * rows with that colour that are not marked deleted.
     */
    public ArrayList<KiwiLabel> labelWithColorIndex(int colorIndex)
    {
        if (colorIndex <= 0) {
            return null;
        }
        String filter = LangUtils.format("%s = %d and %s = 0", "color", colorIndex, "deleted");
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return arr;
    }

    /**
     * Returns the first row flagged is_default = 1, or null. If several rows carry the flag, the
     * one returned depends on the query's unspecified order.
     */
    public KiwiLabel defaultLabel()
    {
        String filter = "is_default = 1";
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return LangUtils.getFirstObj(arr);
    }

    /**
     * Compares the flag column with the source number. A source of zero or less returns null
     * without a query.
     */
    public ArrayList<KiwiLabel> labelWithSource(int source)
    {
        if ( source <= 0L) {
            return null;
        }
        String filter = "flag = " + source;
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return arr;
    }

    /**
     * Lists rows with dirty = 1, including rows marked deleted, since this filter does not test
     * the deleted column.
     */
    public ArrayList<KiwiLabel> dirtyLabels()
    {
        String filter = "dirty = 1";
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return arr;
    }

    /**
     * Lists rows that are neither deleted nor shared, in ascending _ID order; this is the only
     * label list here that asks for an order.
     */
    public ArrayList<KiwiLabel> userLabels()
    {
        String filter = LangUtils.format("%s = 0 and %s = 0", "deleted", "is_shared");
        String orderBy = "_ID ASC";
        ArrayList<KiwiLabel> arr = labelsWithFilterByOrder(filter, orderBy);
        return arr;
    }

    /**
     * Keeps only rows that are not deleted and have show = 1.
     */
    public ArrayList<KiwiLabel> visibleLabels()
    {
        String filter = LangUtils.format("%s = 0 and %s = 1", "deleted", "show");
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return arr;
    }

    public ArrayList<KiwiLabel> labels()
    {
        String filter = LangUtils.format("%s = 0", "deleted");
        ArrayList<KiwiLabel> arr = labelsWithFilter(filter);
        return arr;
    }

    public ArrayList<KiwiLabel> labelsWithFilter(String filter)
    {
        return labelsWithFilterByOrder(filter, null);
    }

    /**
     * Runs the query and turns each row map into a label, skipping maps the factory rejects. The
     * result is never an empty list: no rows, a null result or no convertible row all give null,
     * so callers test for null only.
     */
    public ArrayList<KiwiLabel> labelsWithFilterByOrder(String filter, String orderBy)
    {
        ArrayList<HashMap<String, Object>> dicts = queryTable("Calendars", null, filter, null, null, orderBy);
        ArrayList<KiwiLabel> arr = null;
        if (dicts != null && dicts.size() > 0)
        {
            arr = new ArrayList<KiwiLabel>();
            for (HashMap<String, Object> dict : dicts)
            {
                KiwiLabel label = KiwiLabel.calendarFromPropertiesDictionary(dict);
                if (label != null)
                {
                    arr.add(label);
                }
            }
            if (arr.size() <= 0) //no valid label
            {
                arr = null;
            }
        }
        return arr;
    }

    //event

    public ArrayList<KiwiEvent> eventsWithFilter(String filter, Object[] args, String orderBy, int maxNum)
    {
        ArrayList<HashMap<String, Object>> dicts = queryTable("Events", null, filter, args, null, orderBy, maxNum);
        ArrayList<KiwiEvent> arr = new ArrayList<KiwiEvent>();
        if (dicts != null && dicts.size() != 0) {
            for (HashMap<String, Object> dict : dicts) {
                KiwiEvent event = KiwiEvent.eventFromPropertiesDictionary(dict);
                if (event != null) {
                    arr.add(event);
                }
            }
            if (!LangUtils.isNotEmpty(arr)) //no objects
            {
                arr = null;
            }
        }
        else
        {
            arr = null;
        }
        return arr;
    }

    public ArrayList<KiwiEvent> eventsWithFilter(String filter, Object[] args, String orderBy)
    {
        return eventsWithFilter(filter, args, orderBy, 0);
    }

    public ArrayList<KiwiEvent> eventsWithFilter(String filter)
    {
        return eventsWithFilter(filter, null, null);
    }

    /**
     * Finds the dirty events of every Calendars row sharing this label's key, through a subquery
     * instead of the label's own _ID. For key "home" the filter reads calendar_id in (select _ID
     * from Calendars where key = 'home') and ( dirty = 1 ).
     */
    public ArrayList<KiwiEvent> dirtyEventsInCalendar(KiwiLabel label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "Calendars", "key", escapeQuotes(label.getKey()));
        StringBuilder filter = new StringBuilder(LangUtils.format("%s in (%s)", "calendar_id", subQuery));
        filter.append(LangUtils.format(" and ( %s = 1 )", "dirty"));
        return eventsWithFilter(filter.toString());
    }

    /**
     * Uses the same key subquery as dirtyEventsInCalendar without the dirty test, so every event
     * of the calendars with that key is returned.
     */
    public ArrayList<KiwiEvent> eventsInLabel(KiwiLabel label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "Calendars", "key", escapeQuotes(label.getKey()));
        String filter = LangUtils.format("%s in (%s)", "calendar_id", subQuery);
        return eventsWithFilter(filter);
    }

    /**
     * Returns all rows with this uid, which covers the master and every stored exception of a
     * series.
     */
    public ArrayList<KiwiEvent> eventsWithUID(String uid2445)
    {
        String filter = "uid = '" + escapeQuotes(uid2445) + "'";
        return eventsWithFilter(filter);
    }

    public ArrayList<KiwiEvent> eventsFromBeginTime(Date beginDate, Date endDate)
    {
        ArrayList<Long> calendarIDs = null;
        return eventsFromBeginTime(beginDate, endDate, calendarIDs);
    }

    /**
     * Overlap test with inclusive bounds. For begin=1000 and end=2000, an event spanning
     * 1500..3000 matches, one starting at 2500 does not, and one ending at 999 does not. Passing
     * [3, 7] adds calendar_id in (3, 7); a null or empty list adds no calendar restriction.
     */
    public ArrayList<KiwiEvent> eventsFromBeginTime(Date beginDate, Date endDate, ArrayList<Long> calendarIDs)
    {
        StringBuilder infilter = new StringBuilder();
        infilter.append(LangUtils.format(" %s >= %d", "last_date", beginDate.getTime()));
        infilter.append(LangUtils.format(" and %s <= %d", "first_date", endDate.getTime()));
        if (LangUtils.isNotEmpty(calendarIDs)) {
            infilter.append(LangUtils.format(" and %s in (%s)", "calendar_id", TextUtils.join(", ", calendarIDs)));
        }
        // Sorting by uid and then recurid places each series next to its exceptions; the master's
        // '' recurid sorts before the non-empty ones.
        String order = LangUtils.format("%s, %s", "uid", "recurid");
        ArrayList<KiwiEvent> arr = eventsWithFilter(infilter.toString(), null, order);
        return arr;
    }

    /**
     * A null or empty recurrence id becomes '' so that it matches the column default that master
     * rows carry. The method returns the first match or null.
     */
    public KiwiEvent eventWithUID(String uid2445, String rID)
    {
        if (LangUtils.isEmpty(uid2445)) {
            LogUtils.e("Kiwi label uid2445 is not valid %s", uid2445);
        }
        if (!LangUtils.isNotEmpty(rID))
        {
            rID = "";
        }
        String filter = LangUtils.format("%s = '%s'", "uid", escapeQuotes(uid2445)) + LangUtils.format(" and %s = '%s'", "recurid", escapeQuotes(rID));
        ArrayList<KiwiEvent> arr = eventsWithFilter(filter);
        return LangUtils.getFirstObj(arr);
    }

    public KiwiEvent eventWithID(long ID)
    {
        if (ID <= 0L) {
            LogUtils.e("Kiwi label ID is not valid %d", ID);
        }
        String filter = LangUtils.format("%s = %d", "_ID", ID);
        ArrayList<KiwiEvent> arr = eventsWithFilter(filter);
        return LangUtils.getFirstObj(arr);
    }

    /**
     * Inserts the full property dictionary and returns the ID from insertIntoTable.
     */
    public long insertEvent(KiwiEvent event)
    {
        if (event == null) {
            LogUtils.e("insert event is not valid %s", event);
        }
        HashMap<String, Object> dict = event.propertiesDictionary();
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        long ID = insertIntoTable("Events", values);
        return ID;
    }

    public boolean updateEvent(KiwiEvent event)
    {
        if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
            LogUtils.e("updateEvent is not valid %s", event);
        }
        // The _ID entry is dropped from the copied dictionary so the primary key is never
        // rewritten; the row is found by the where clause instead.
        HashMap<String, Object> dict = new HashMap<String, Object>(event.propertiesDictionary());
        dict.remove("_ID");
        Object[] args = new Object[dict.size()];

        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("update %s set ", "Events"));
        KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStr, args, true);

        sqlStr.append(" where ( ");
        // A positive ID selects the single row. Otherwise the method matches on uid and narrows by
        // recurid when the event has one.
        if (event.getID() > 0) { //update by ID
            sqlStr.append(LangUtils.format("%s = %d", "_ID", event.getID()));
        }
        else
        { //update by uid and rid
            if (LangUtils.isNotEmpty(event.getUid2445()))
            {
                sqlStr.append(LangUtils.format("%s = '%s'", "uid", escapeQuotes(event.getUid2445())));
            }
            if (LangUtils.isNotEmpty(event.getRecurrenceID()))
            {
                sqlStr.append(LangUtils.format(" and %s = '%s'", "recurid", escapeQuotes(event.getRecurrenceID())));
            }
        }
        sqlStr.append(" )");

        return update(sqlStr.toString(), args);
    }

    /**
     * Builds the delete condition from _ID when it is positive, or else from uid plus an optional
     * recurid. If no condition can be built, nothing is deleted and false is returned. Each row
     * removed also fires reminder_cleanup.
     */
    public boolean deleteEvent(KiwiEvent event)
    {
        boolean ret = false;
        if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
            LogUtils.e("deleteEvent is not valid %s", event);
        }
        String condition = null;
        if (event.getID() > 0) { //delete by ID
            condition = "_ID" + " = " + event.getID();
        }
        else
        { //delete by uid and rid
            if (LangUtils.isNotEmpty(event.getUid2445()))
            {
                condition = "uid" + " = '" + escapeQuotes(event.getUid2445()) + "'";
            }
            if (LangUtils.isNotEmpty(condition) && LangUtils.isNotEmpty(event.getRecurrenceID()))
            {
                condition = condition + LangUtils.format(" and %s = '%s'", "recurid", escapeQuotes(event.getRecurrenceID()));
            }
        }
        if (!LangUtils.isEmpty(condition)) {
            ret = deleteFromTable("Events", condition, null);
        }
        return ret;
    }

    /**
     * Removes every row with this uid, whatever its recurid, so a whole series goes at once along
     * with its reminders through the trigger.
     */
    public boolean deleteEventsWithUID(String uid)
    {
        if (LangUtils.isEmpty(uid)) {
            LogUtils.e("deleteEventsWithUID is not valid %s", uid);
        }
        String condition = "uid" + " = '" + escapeQuotes(uid) + "'";
        return deleteFromTable("Events", condition, null);
    }

    /**
     * A positive event ID deletes that row and ignores the label. On the uid path, the recurid and
     * the label's calendar_id, when the label's ID is positive, narrow the match so that copies in
     * other calendars survive.
     */
    public boolean deleteEvent(KiwiEvent event, KiwiLabel inLabel)
    {
        boolean ret = false;
        if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0 || event.getCalendarID() <= 0) {
            LogUtils.e("deleteEvent is not valid %s", event);
        }
        if (inLabel == null) {
            LogUtils.e("deleteEvent is not valid %s", inLabel);
        }
        String condition = null;
        if (event.getID() > 0) { //delete by ID
            condition = LangUtils.format("%s = %d", "_ID", event.getID());
        }
        else
        { //delete by uid and rid
            if (LangUtils.isNotEmpty(event.getUid2445()))
            {
                condition = LangUtils.format("%s = '%s'", "uid", escapeQuotes(event.getUid2445()));
            }
            if (LangUtils.isNotEmpty(condition))
            {
                if (LangUtils.isNotEmpty(event.getRecurrenceID()))
                {
                    condition = condition + LangUtils.format(" and %s = '%s'", "recurid", escapeQuotes(event.getRecurrenceID()));
                }
                if (inLabel.getID() > 0)
                {
                    // The calendar ID is written as a quoted literal; SQLite applies the column's
                    // integer affinity to it before comparing.
                    condition = condition + LangUtils.format(" and %s = '%d'", "calendar_id", inLabel.getID());
                }
            }
        }
        if (!LangUtils.isEmpty(condition)) {
            ret = deleteFromTable("Events", condition, null);
        }
        return ret;
    }
    
    /**
     * Sorts every event by first_date ascending and reads the first row only. It returns null when
     * there are no events.
     */
    public Date dateOfEarliestEvent()
    {
        String orderBy = "first_date" + " ASC";
        ArrayList<KiwiEvent> events = eventsWithFilter(null, null, orderBy, 1);
        KiwiEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getFirstDate();
        }
        return date;
    }
    
    /**
     * Mirrors dateOfEarliestEvent: sorts by last_date descending and returns the top row's last
     * date, or null.
     */
    public Date dateOfLatestEvent()
    {
        String orderBy = "last_date" + " DESC";
        ArrayList<KiwiEvent> events = eventsWithFilter(null, null, orderBy, 1);
        KiwiEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getLastDate();
        }
        return date;
    }
    /**
     * Same as dateOfEarliestEvent, limited through the key subquery to the calendars that share
     * this label's key.
     */
    public Date dateOfEarliestEventInLabel(KiwiLabel label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "Calendars", "key", escapeQuotes(label.getKey()));
        String filter = LangUtils.format("%s in (%s)", "calendar_id", subQuery);
        String orderBy = "first_date" + " ASC";
        ArrayList<KiwiEvent> events = eventsWithFilter(filter, null, orderBy, 1);
        KiwiEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getFirstDate();
        }
        return date;
    }
    
    /**
     * Latest last_date among events in the calendars with this label's key; null when they hold
     * none.
     */
    public Date dateOfLatestEventInLabel(KiwiLabel label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "Calendars", "key", escapeQuotes(label.getKey()));
        String filter = LangUtils.format("%s in (%s)", "calendar_id", subQuery);
        String orderBy = "last_date" + " DESC";
        ArrayList<KiwiEvent> events = eventsWithFilter(filter, null, orderBy, 1);
        KiwiEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getLastDate();
        }
        return date;
    }
    /**
     * Returns KiwiEvent rows, not KiwiReminder rows, whose alarm window overlaps the range, using
     * the same inclusive overlap test as eventsFromBeginTime but on alarm_first_date and
     * alarm_last_date.
     */
    public ArrayList<KiwiEvent> remindersFromBeginTime(Date beginDate, Date endDate)
    {
        String filterPart1 = LangUtils.format("%s >= %d", "alarm_last_date", beginDate.getTime());
        String filterPart2 = LangUtils.format(" and %s <= %d", "alarm_first_date", endDate.getTime());
        String order = LangUtils.format("%s, %s", "uid", "recurid");
        ArrayList<KiwiEvent> arr = eventsWithFilter(filterPart1 + filterPart2, null, order);
        return arr;
    }

    //reminder
    public ArrayList<KiwiReminder> remindersForEventWithUID(String eventUID, String eventRID)
    {
        if (eventRID == null) {
            eventRID = "";
        }
        String filter = LangUtils.format("%s = '%s' and %s = '%s'", "event_uid", escapeQuotes(eventUID), "event_rid", escapeQuotes(eventRID));
        ArrayList<HashMap<String, Object>> dicts = queryTable("Reminders", null, filter, null, null, null);
        if (dicts == null) {
            return null;
        }
        ArrayList<KiwiReminder> arr = new ArrayList<KiwiReminder>();
        for (HashMap<String, Object> dict : dicts)
        {
            KiwiReminder reminder = KiwiReminder.reminderFromPropertiesDictionary(dict);
            if (reminder != null) {
                arr.add(reminder);
            }
        }
        if (!LangUtils.isNotEmpty(arr)) //no objects
        {
            arr = null;
        }
        return arr;
    }

    /**
     * Inserts the reminder's dictionary and returns the ID from insertIntoTable.
     */
    public long insertReminder(KiwiReminder reminder)
    {
        if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
            LogUtils.e("insert reminder is not valid %s", reminder);
        }
        HashMap<String, Object> dict = reminder.propertiesDictionary();
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        return insertIntoTable("Reminders", values);
    }

    /**
     * Matches by event uid and recurrence id, so the values are written to every reminder row of
     * that event occurrence, not only to one reminder.
     */
    public boolean updateReminder(KiwiReminder reminder)
    {
        if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
            LogUtils.e("update reminder is not valid %s", reminder);
        }
        HashMap<String, Object> dict = reminder.propertiesDictionary();
        String filter = LangUtils.format("%s = '%s' and %s = '%s'", "event_uid", escapeQuotes(reminder.getEventUID()), "event_rid", escapeQuotes(LangUtils.isNotEmpty(reminder.getEventRID()) ? reminder.getEventRID() : ""));
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        return updateTable("Reminders", values, filter, null);
    }

    /**
     * Deletes every reminder row of the event occurrence the reminder points to, including its
     * siblings.
     */
    public boolean deleteReminder(KiwiReminder reminder)
    {
        if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
            LogUtils.e("delete reminder is not valid %s", reminder);
        }
        String condition = LangUtils.format("%s = '%s' and %s = '%s'", "event_uid", escapeQuotes(reminder.getEventUID()), "event_rid", escapeQuotes(LangUtils.isNotEmpty(reminder.getEventRID()) ? reminder.getEventRID() : ""));
        return deleteFromTable("Reminders", condition, null);
    }

    /**
     * True when any reminder exists for the same event uid and recurrence id, whether or not it is
     * this reminder.
     */
    public boolean containsReminder(KiwiReminder reminder)
    {
        if (reminder == null || LangUtils.isEmpty(reminder.getEventUID())) {
            LogUtils.e("containsReminder reminder is not valid %s", reminder);
        }
        String filter = LangUtils.format("%s = '%s' and %s = '%s'", "event_uid", escapeQuotes(reminder.getEventUID()), "event_rid", escapeQuotes(LangUtils.isNotEmpty(reminder.getEventRID()) ? reminder.getEventRID() : ""));
        int count = countForTable("Reminders", filter);
        return (count > 0);
    }

    /**
     * Removes all reminders of one event occurrence; an empty recurrence id is matched as ''.
     */
    public boolean deleteRemindersForEvent(KiwiEvent event)
    {
        if (event == null || LangUtils.isEmpty(event.getUid2445()) || LangUtils.isEmpty(event.getRecurrenceID())) {
            LogUtils.e("deleteRemindersForEvent event is not valid %s", event);
        }
        String condition = LangUtils.format("%s = '%s' and %s = '%s'", "event_uid", escapeQuotes(event.getUid2445()), "event_rid", escapeQuotes(LangUtils.isNotEmpty(event.getRecurrenceID()) ? event.getRecurrenceID() : ""));
        return deleteFromTable("Reminders", condition, null);
    }
    //newsfeed
    public ArrayList<KiwiNewsFeed> newsfeeds()
    {
        String order = LangUtils.format("%s ASC, %s DESC", "viewed", "id");
        ArrayList<HashMap<String, Object>> dicts = queryTable("Newsfeeds", null, null, null, null, order);
        ArrayList<KiwiNewsFeed> arr = new ArrayList<KiwiNewsFeed>();
        if (dicts != null && dicts.size() != 0) {
            for (HashMap<String, Object> dict : dicts) {
                KiwiNewsFeed feed = KiwiNewsFeed.newsfeedFromPropertiesDictionary(dict);
                if (feed != null) {
                    arr.add(feed);
                }
            }
           LogUtils.d("Palendar", "newsfeeds --> " + LangUtils.isNotEmpty(arr));
            if (!LangUtils.isNotEmpty(arr)) //no objects
            {
                arr = null;
            }
        }
        else
        {
            arr = null;
        }
        return arr;
    }

    /**
     * Inserts with the ConflictReplace option. Since id is the text primary key, a second insert
     * of the same id collides on it, and that option governs the outcome.
     */
    public long insertNewsfeed(KiwiNewsFeed newsfeed)
    {
        if (newsfeed == null) {
            LogUtils.e("insertNewsfeed newsfeed is not valid %s", newsfeed);
        }
        HashMap<String, Object> dict = newsfeed.propertiesDictionary();
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        return insertIntoTable("Newsfeeds", values, KiwiDatabase.Conflict.ConflictReplace);
    }

    public boolean updateNewsfeed(KiwiNewsFeed newsfeed)
    {
        if (newsfeed == null) {
            LogUtils.e("updateNewsfeed newsfeed is not valid %s", newsfeed);
        }
        // The id is removed from the values and passed as the bound argument for "id = ?", so the
        // key is not rewritten and is not spliced into the SQL text.
        HashMap<String, Object> dict = new HashMap<String, Object>(newsfeed.propertiesDictionary());
        dict.remove("id");

        String filter = LangUtils.format("%s = ?", "id");
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        return updateTable("Newsfeeds", values, filter, new String[] { newsfeed.getID() });
    }

    /**
     * A null where clause is passed, aimed at every newsfeed row.
     */
    public boolean deleteAllNewsfeeds()
    {
        return deleteFromTable("Newsfeeds", null, null);
    }
    
    //3rd_2445 event
    public KiwiEvent externEventWithUID(String uid2445, String rID)
    {
        if (LangUtils.isEmpty(uid2445)) {
            LogUtils.e("externEventWithUID uid not valid %s", uid2445);
        }
        if (!LangUtils.isNotEmpty(rID))
        {
            rID = "";
        }
        String filter = LangUtils.format("%s = '%s' and %s = '%s'", "uid_2445", escapeQuotes(uid2445), "recurrence_id", escapeQuotes(rID));
        ArrayList<HashMap<String, Object>> dicts = queryTable("extern_events", null, filter, null, null, null, 1);

        KiwiEvent event = null;
        // Taking the last map instead of the first makes no difference here, since the unique pair
        // allows at most one row.
        HashMap<String, Object> dict = LangUtils.getLastObj(dicts);
        if (dict != null)
        {
            LogUtils.e("kDBExternEventData dict = %s", dict.get("event_data"));
            HashMap<String, Object>	dictData = KiwiDatabaseConfig.deserializeHashMap((byte[])dict.get("event_data"));	//把blob解析成hashMap
            event = KiwiEvent.eventFromPropertiesDictionary(dictData);
        }
        return event;
    }
    /**
     * An event without a uid is refused with -1 before anything is written. Otherwise the whole
     * property dictionary is stored as a blob beside the two key columns, and ConflictReplace
     * applies when that pair already exists.
     */
    public long insertExternEvent(KiwiEvent event)
    {
        if (event == null) {
            LogUtils.e("insertExternEvent event is not valid %s", event);
        }
        String uid2445 = event.getUid2445();
        if (LangUtils.isEmpty(uid2445)) {
            return -1;
        }
        String rID = LangUtils.isNotEmpty(event.getRecurrenceID()) ? event.getRecurrenceID() : "";
        HashMap<String, Object> dict = event.propertiesDictionary();
        ContentValues values = new ContentValues();
        values.put("uid_2445", uid2445);
        values.put("recurrence_id", rID);
        values.put("event_data", KiwiDatabaseConfig.serializeHashMap(dict));

        return insertIntoTable("extern_events", values, KiwiDatabase.Conflict.ConflictReplace);
    }

    /**
     * Deletes the blob row for the event's uid and recurrence id, with a missing recurrence id
     * matched as ''.
     */
    public boolean deleteExternEvent(KiwiEvent event)
    {
        if (event == null) {
            LogUtils.e("deleteExternEvent event is not valid %s", event);
        }
        String uid2445 = event.getUid2445();
        String filter = LangUtils.format("%s = '%s' and %s = '%s'", "uid_2445", escapeQuotes(uid2445), "recurrence_id", escapeQuotes(LangUtils.isNotEmpty(event.getRecurrenceID()) ? event.getRecurrenceID() : ""));

        return deleteFromTable("extern_events", filter, null);
    }
//===========================================================GoogleHelper=======================================================================
//GoogleCalendar		相关
//===========================================================================================================================================
	public long createGoogleCalendar(GoogleCalendar label)
	{
		if(label == null || LangUtils.isEmpty(label.getKey())) {
		    LogUtils.e("Kiwi label is not valid %s", label);
		}
        HashMap<String, Object> dict = label.propertiesDictionary();
		ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);

		return insert("GoogleCalendars", values);
	}
	
	/**
	 * Deletes by _ID when it is positive, or else by the id column compared with getKey(). The
	 * delete fires google_calendar_cleanup, which removes that calendar's GoogleEvents rows.
	 */
	public boolean deleteGoogleCalendar(GoogleCalendar label)
	{
		if(label == null || LangUtils.isEmpty(label.getKey()) || label.getID()<=0) {
		    LogUtils.e("Kiwi label is not valid %s", label);
		}
		StringBuilder condition = new StringBuilder();
        if (label.getID() > 0) {
            condition.append(LangUtils.format("%s = %d", "_ID", label.getID()));
        }
		else if(LangUtils.isNotEmpty(label.getKey()))
		{
            condition.append(LangUtils.format("%s = '%s'", "id", escapeQuotes(label.getKey())));
		}
		return super.deleteFromTable("GoogleCalendars", condition.toString(), null);
	}
    /**
     * When the table already holds no rows, the method returns true without issuing a delete;
     * otherwise it deletes with a null where clause.
     */
    public boolean deleteAllGoogleCalendars(){
        
        if(countForTable("GoogleCalendars") <= 0){
            return true;
        }
        
        return deleteFromTable("GoogleCalendars", null, null);
    }
    /**
     * Removes every calendar that came from one connection, and through the trigger their events
     * too.
     */
    public boolean deleteGoogleCalendarsByCid(String cid){
        LogUtils.d("remove google calendars by cid %s", cid);

        String whereClause = LangUtils.format(" %s = '%s' ", "connection_id", escapeQuotes(cid));
        return deleteFromTable("GoogleCalendars", whereClause, null);
    }
	/**
	 * Returns false for a null calendar or an ID of exactly 0. Otherwise it deletes the events
	 * whose calendar_id equals the calendar's _ID and leaves the calendar row in place.
	 */
	public boolean deleteGoogleEventOfCalendar(GoogleCalendar c){
	    if(c == null || c.getID() == 0){
            return false;
        }

        return deleteFromTable("GoogleEvents", LangUtils.format(" %s = %s", "calendar_id", c.getID()), null);
    }
	/**
	 * Same choice as existsLabel: _ID when it is positive, otherwise the id column matched against
	 * getKey(). It returns false without a query when neither is set.
	 */
	public boolean existsGoogleCalendar(GoogleCalendar label)
	{
		if(label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
            LogUtils.e("Kiwi label is not valid %s", label);
        }

        boolean exists = false;
        String condition = null;
        if (label.getID() > 0)
        {
            condition = LangUtils.format("( %s = %d )", "_ID", label.getID());
        }
        else if (LangUtils.isNotEmpty(label.getKey()))
        {
            condition = LangUtils.format("( %s = '%s' )", "id", escapeQuotes(label.getKey()));
        }
        if (LangUtils.isNotEmpty(condition))
        {
            int count = countForTable("GoogleCalendars", condition);
            exists = (count > 0);
        }
        else
        {
            LogUtils.e("failed to query exist of non identifier calendar");
            exists = false;
        }
        return exists;
	}
	
	public boolean updateGoogleCalendar(GoogleCalendar label)
	{
        if (label == null || LangUtils.isEmpty(label.getKey()) || label.getID() <= 0) {
            LogUtils.e("Kiwi label is not valid %s", label);
        }
        // Copies the dictionary and drops _ID before building the set clause, as updateLabel does,
        // so the primary key is only used to find the row.
        HashMap<String, Object> dict = new HashMap<String, Object>(label.propertiesDictionary());
        dict.remove("_ID");
        Object[] args = new Object[dict.size()];

        StringBuilder sqlStr = new StringBuilder(LangUtils.format("update %s set ", "GoogleCalendars"));
        KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStr, args, true);

        sqlStr.append(" where ( ");
        if (label.getID() > 0) { //update by ID
            sqlStr.append(LangUtils.format("%s = %d", "_ID", label.getID()));
        }
        else if (LangUtils.isNotEmpty(label.getKey())) //update by key
        {
            sqlStr.append(LangUtils.format("%s = '%s'", "id", escapeQuotes(label.getKey())));
        }
        sqlStr.append(" )");

        return this.update(sqlStr.toString(), args);
	}
	
	/**
	 * Matches the text id column, not _ID; googleCalendarWithID below is the primary-key lookup.
	 * It returns the first match or null.
	 */
	public GoogleCalendar googleCalendarWithId(String key)
	{
        if (LangUtils.isEmpty(key)) {
            LogUtils.e("Kiwi label key is not valid %s", key);
        }
        GoogleCalendar label = null;
        String filter = "id = '" + escapeQuotes(key) + "'";
        ArrayList<GoogleCalendar> arr = googleCalendarsWithFilter(filter);
        if (LangUtils.isNotEmpty(arr))
        {
            label = arr.get(0);
        }
        return label;
		
	}
	
	public GoogleCalendar googleCalendarWithID(long ID)
	{
        if (ID <= 0L) {
            LogUtils.e("googleCalendarWithID ID is not valid %d", ID);
        }
        String filter = "_ID = " + ID;
        ArrayList<GoogleCalendar> arr = googleCalendarsWithFilter(filter);
        GoogleCalendar label = null;
        if (arr != null && arr.size() > 0) {
            label = arr.get(0);
        }
        return label;
	}

	/**
	 * Matches calendars whose summary equals the given text exactly, and returns null when there
	 * are none.
	 */
	public ArrayList<GoogleCalendar> labelWithSummury(String name)
	{
        if (LangUtils.isEmpty(name)) {
            LogUtils.e("Kiwi label name is not valid %s", name);
        }
        // escape quotes so user-entered summaries cannot break the query
        String safeName = name == null ? null : name.replace("'", "''");
        String filter = LangUtils.format("%s = '%s'", "summary", safeName);
        ArrayList<GoogleCalendar> arr = googleCalendarsWithFilter(filter);
        return arr;
	}
	
	/**
	 * Returns the first calendar flagged is_default = 1, or null.
	 */
	public GoogleCalendar defaultGoogleCalendar()
	{
		String filter = "is_default = 1";
        ArrayList<GoogleCalendar> arr = googleCalendarsWithFilter(filter);
        return LangUtils.getFirstObj(arr);
	}
	
	/**
	 * Passes an empty filter string to list every calendar row.
	 */
	public ArrayList<GoogleCalendar> googleCalendars()
	{
        return googleCalendarsWithFilter("");
	}
    public ArrayList<GoogleCalendar> visibleGoogleCalendars()
    {
        String filter = LangUtils.format(" %s = 1",  "show");
        return googleCalendarsWithFilter(filter);
    }

    //returns only those in the list that are editable by the user
    public ArrayList<GoogleCalendar> writableGoogleCalendars(){
        // Uses the accessRole text alone, which must equal 'owner' exactly; the writable column is
        // not consulted.
        String filter = LangUtils.format(" %s = 'owner'",  "accessRole");
        return googleCalendarsWithFilter(filter);
    }

    /**
     * Narrows the owner filter to calendars whose connection_id equals the connection's id.
     */
    public ArrayList<GoogleCalendar> writableGoogleCalendarsByConnection(KiwiConnection c){
        String filter = LangUtils.format(" %s = '%s' and %s = 'owner'", "connection_id", escapeQuotes(c.getConid()),  "accessRole");
        return googleCalendarsWithFilter(filter);
    }

	public ArrayList<GoogleCalendar> googleCalendarsWithFilter(String filter)
	{
        return googleCalendarsWithFilterByOrder(filter, null);
	}
	
	/**
	 * Same conversion rule as the label lists, with calendarFromPropertiesDictionary_2 as the
	 * factory. A null query result is also logged before the method returns null.
	 */
	public ArrayList<GoogleCalendar> googleCalendarsWithFilterByOrder(String filter, String orderBy)
	{
        ArrayList<HashMap<String, Object>> dicts = queryTable("GoogleCalendars", null, filter, null, null, orderBy);
        if(null == dicts) {
            Log.e("WEN", "the table of " + "GoogleCalendars" + " is null");
        }
        ArrayList<GoogleCalendar> arr = null;
        if (dicts != null && dicts.size() > 0)
        {
            arr = new ArrayList<GoogleCalendar>();
            for (HashMap<String, Object> dict : dicts)
            {
                GoogleCalendar label = GoogleCalendar.calendarFromPropertiesDictionary_2(dict);
                if (label != null)
                {
                    arr.add(label);
                }
            }
            if (arr.size() <= 0) //no valid label
            {
                arr = null;
            }
        }
        return arr;
	}
//===========================================================================================================================================
//GoogleEvent	 相关
//==========================================================================================================================================
    public ArrayList<GoogleEvent> googleEventsWithFilter(String filter, Object[] args, String orderBy, int maxNum)
    {
        ArrayList<HashMap<String, Object>> dicts = queryTable("GoogleEvents", null, filter, args, null, orderBy, maxNum);
        ArrayList<GoogleEvent> arr = new ArrayList<GoogleEvent>();
        if (dicts != null && dicts.size() != 0) {
            for (HashMap<String, Object> dict : dicts) {
                GoogleEvent event = GoogleEvent.eventFromPropertiesDictionary_2(dict);
                if (event != null) {
                    arr.add(event);
                }
            }
            if (!LangUtils.isNotEmpty(arr)) //no objects
            {
                arr = null;
            }
        }
        else
        {
            arr = null;
        }
        return arr;
    }

    public ArrayList<GoogleEvent> googleEventsWithFilter(String filter, Object[] args, String orderBy)
    {
        return googleEventsWithFilter(filter, args, orderBy, 0);
    }

    public ArrayList<GoogleEvent> googleEventsWithFilter(String filter)
    {
        return googleEventsWithFilter(filter, null, null);
    }

    /**
     * Finds dirty events in the calendars whose id equals the key, keeping only rows with
     * ori_calendar_id = 0. Rows that record another original calendar are left to
     * dirtyGoogleEventsForMoveCalendar.
     */
    public ArrayList<GoogleEvent> dirtyGoogleEventsInCalendar(GoogleCalendar label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "GoogleCalendars", "id", escapeQuotes(label.getKey()));
        StringBuilder filter = new StringBuilder(LangUtils.format("%s in (%s)", "calendar_id", subQuery));
        filter.append(LangUtils.format(" and ( %s = 1 )", "dirty"));
        filter.append(LangUtils.format(" and ( %s = 0 )", "ori_calendar_id"));
        
        return googleEventsWithFilter(filter.toString());
    }

    /**
     * Matches ori_calendar_id against this calendar's _ID, so it finds dirty rows that record this
     * calendar as their original one, whichever calendar_id they now have.
     */
    public ArrayList<GoogleEvent> dirtyGoogleEventsForMoveCalendar(GoogleCalendar label)
    {
         StringBuilder filter = new StringBuilder(LangUtils.format("%s = %s", "ori_calendar_id", label.getID()));
         filter.append(LangUtils.format(" and ( %s = 1 )", "dirty"));
         return googleEventsWithFilter(filter.toString());
    }

    /**
     * Lists every event in the calendars whose id equals this calendar's key.
     */
    public ArrayList<GoogleEvent> googleEventsInLabel(GoogleCalendar label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "GoogleCalendars", "id", escapeQuotes(label.getKey()));
        String filter = LangUtils.format("%s in (%s)", "calendar_id", subQuery);
        return googleEventsWithFilter(filter.toString());
    }

    /**
     * Matches the text id column, which can return several rows, for example one in each calendar.
     */
    public ArrayList<GoogleEvent> googleEventsWithUID(String uid2445)
    {
        String filter = "id = '" + escapeQuotes(uid2445) + "'";
        return googleEventsWithFilter(filter);
    }

    public ArrayList<GoogleEvent> googleEventsFromBeginTime(Date beginDate, Date endDate)
    {
        ArrayList<Long> calendarIDs = null;
        return googleEventsFromBeginTime(beginDate, endDate, calendarIDs);
    }

    /**
     * Keeps only rows with no recurrence text, so series masters never appear here and are read
     * through googleRepeatEventsFromBeginTime. With begin=1000 and end=2000, a row spanning
     * 1999..2500 overlaps and matches.
     */
    public ArrayList<GoogleEvent> googleEventsFromBeginTime(Date beginDate, Date endDate, ArrayList<Long> calendarIDs)
    {
        StringBuilder infilter = new StringBuilder();
        infilter.append(LangUtils.format(" %s >= %d", "end", beginDate.getTime()));//此事件是结束时间在开始时间之后(包含！=)的
        infilter.append(LangUtils.format(" and %s <= %d", "start", endDate.getTime()));//此事件是开始时间在结束时间之前(包含！=)的
        infilter.append( " and " + "recurrence" + " is null ");

        if (LangUtils.isNotEmpty(calendarIDs)) {
            // The clause has no leading space but follows "is null ", so the joined filter stays
            // well formed.
            infilter.append(LangUtils.format("and %s in (%s)", "calendar_id", TextUtils.join(", ", calendarIDs)));
        }
        String order = LangUtils.format("%s, %s", "id", "recurringEventId");
        ArrayList<GoogleEvent> arr = googleEventsWithFilter(infilter.toString(), null, order);
        return arr;
    }

    /**
     * Finds series masters: rows with recurrence text and a recurringEventId equal to the empty
     * string, where a NULL there fails the test. It applies only an upper bound on start, so a
     * series that began before the range is still returned.
     */
    public ArrayList<GoogleEvent> googleRepeatEventsFromBeginTime(ArrayList<Long> calendarIDs, Date endDate)
    {
        StringBuilder infilter = new StringBuilder();
        infilter.append(LangUtils.format(" %s is not null ", "recurrence"));
        infilter.append(LangUtils.format(" and %s = '' ", "recurringEventId"));
        infilter.append(LangUtils.format(" and %s <= %d", "start", endDate.getTime()));
        if (LangUtils.isNotEmpty(calendarIDs)) {
            infilter.append(LangUtils.format(" and %s in (%s)", "calendar_id", TextUtils.join(", ", calendarIDs)));
        }
        String order = LangUtils.format("%s, %s", "id", "recurringEventId");
        ArrayList<GoogleEvent> arr = googleEventsWithFilter(infilter.toString(), null, order);
        return arr;
    }

    /**
     * Returns the first row whose id matches, or null.
     */
    public GoogleEvent googleEventWithUID(String uid2445)
    {
        if (LangUtils.isEmpty(uid2445)) {
            LogUtils.e("Kiwi label uid2445 is not valid %s", uid2445);
        }

        String filter = "" + LangUtils.format("%s = '%s'", "id", escapeQuotes(uid2445));
        ArrayList<GoogleEvent> arr = googleEventsWithFilter(filter);
        return LangUtils.getFirstObj(arr);
    }

    /**
     * Looks up one row by primary key; null when none converts.
     */
    public GoogleEvent googleEventWithID(long ID)
    {
        if (ID <= 0L) {
            LogUtils.e("googleEventWithID is not valid %d", ID);
        }
        String filter = LangUtils.format("%s = %d", "_ID", ID);
        ArrayList<GoogleEvent> arr = googleEventsWithFilter(filter);
        return LangUtils.getFirstObj(arr);
    }

    /**
     * Inserts the event's dictionary and returns the ID from insertIntoTable.
     */
    public long insertGoogleEvent(GoogleEvent event)
    {
        if (event == null) {
            LogUtils.e("insert event is not valid %s", event);
        }
        HashMap<String, Object> dict = event.propertiesDictionary();
        ContentValues values = KiwiDatabaseConfig.dictToContentValues(dict);
        long ID = insertIntoTable("GoogleEvents", values);
        return ID;
    }
	/**
	 * A null event returns false before any SQL is built. The row is found by _ID when it is
	 * positive, or else by the stored id from getDBUid2445, narrowed by recurringEventId.
	 */
	public boolean updateGoogleEvent(GoogleEvent event) 
	{
		if (event == null) {
			return false;
		}
		if (LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0) {
            LogUtils.e("updateGoogleEvent is not valid id %s ", event.getID());
        }
        HashMap<String, Object> dict = new HashMap<String, Object>(event.propertiesDictionary());
        dict.remove("_ID");
        Object[] args = new Object[dict.size()];

        StringBuilder sqlStr = new StringBuilder();
        sqlStr.append(LangUtils.format("update %s set ", "GoogleEvents"));
        KiwiDatabaseConfig.parseSqlAndArgs(dict, sqlStr, args, true);

        sqlStr.append(" where ( ");
        if (event.getID() > 0) { //update by _ID
            sqlStr.append(LangUtils.format("%s = %d", "_ID", event.getID()));
        }
        else
        { //update by id & recurrenceId
            if (LangUtils.isNotEmpty(event.getDBUid2445()))
            {
                sqlStr.append(LangUtils.format("%s = '%s'", "id", escapeQuotes(event.getDBUid2445())));
            }
            if (LangUtils.isNotEmpty(event.getRecurrenceID()))
            {
                sqlStr.append(LangUtils.format(" and %s = '%s'", "recurringEventId", escapeQuotes(event.getRecurrenceID())));
            }
        }
        sqlStr.append(" )");

        return update(sqlStr.toString(), args);
	}

	/**
	 * Returns false without deleting when the event or its uid is missing. Otherwise it builds the
	 * condition like the local deleteEvent, but with the id and recurringEventId columns.
	 */
	public boolean deleteGoogleEvent(GoogleEvent event) 
	{
        boolean ret = false;
        if (event == null || LangUtils.isEmpty(event.getUid2445())) {
            LogUtils.e("deleteEvent is not valid %s", event == null ? null : event.getUid2445());
        }
        else
        {
	        String condition = null;
	        if (event.getID() > 0) { //delete by _ID
	            condition = "_ID" + " = " + event.getID();
	        }
	        else
	        { //delete by id & recurrenceId
	            if (LangUtils.isNotEmpty(event.getDBUid2445()))
	            {
	                condition = "id" + " = '" + escapeQuotes(event.getDBUid2445()) + "'";
	            }
	            if (LangUtils.isNotEmpty(condition) && LangUtils.isNotEmpty(event.getRecurrenceID()))
	            {
	                condition = condition + LangUtils.format(" and %s = '%s'", "recurringEventId", escapeQuotes(event.getRecurrenceID()));
	            }
	        }
	        if (!LangUtils.isEmpty(condition)) {
                // For an event whose realReapeat() is true, its instance rows are deleted before
                // the event row itself. The result of that first delete is only logged; the method
                // returns the result of the main delete.
                boolean retRepeatEvent = event.realReapeat() ? deleteGoogleRepeatInstanceEvent(event) : true;
                LogUtils.d("deleteGoogleRepeatInstanceEvent ret %s ", retRepeatEvent);
                ret = deleteFromTable("GoogleEvents", condition, null);
	        }
        }
        return ret;
	}

    /**
     * Deletes every row whose recurringEventId equals the master's getUid2445(). That is the value
     * compared here, not getDBUid2445().
     */
    public boolean deleteGoogleRepeatInstanceEvent(GoogleEvent masterEvent){
        boolean ret = false;
        if (masterEvent == null || LangUtils.isEmpty(masterEvent.getUid2445())) {
            LogUtils.e("deleteGoogleRepeatInstanceEvent is not valid %s", masterEvent == null ? null : masterEvent.getUid2445());
        }else{
            String condition = "recurringEventId" + " = '" + escapeQuotes(masterEvent.getUid2445()) + "'";
            ret = deleteFromTable("GoogleEvents", condition, null);
        }
        return ret;
    }


    /**
     * An empty master uid returns null without a query. Otherwise the method lists the rows whose
     * recurringEventId names that master.
     */
    public ArrayList<GoogleEvent> googleRepeatInstanceEvents(String masterUid){
        if (LangUtils.isEmpty(masterUid)) {
            return null;
        }else{
            String filter = "recurringEventId" + " = '" + escapeQuotes(masterUid) + "'";
            LogUtils.d("googleRepeatInstanceEvents wwwww %s", filter);
            return googleEventsWithFilter(filter);
        }
    }

    /**
     * Deletes every row whose id equals the uid, in every calendar.
     */
    public boolean deleteGoogleEventsWithUID(String uid)
    {
        if (LangUtils.isEmpty(uid)) {
            LogUtils.e("deletegoogleEventsWithUID is not valid %s", uid);
        }
        String condition = "id" + " = '" + escapeQuotes(uid) + "'";
        return deleteFromTable("GoogleEvents", condition, null);
    }

    /**
     * Same rules as the local two-argument deleteEvent: a positive _ID wins; otherwise the stored
     * id is matched, with recurringEventId and the calendar's _ID narrowing it when they are set.
     */
    public boolean deleteGoogleEvent(GoogleEvent event, GoogleCalendar inLabel)
    {
        boolean ret = false;
        if (event == null || LangUtils.isEmpty(event.getUid2445()) || event.getID() <= 0 || event.getCalendarID() <= 0) {
            LogUtils.e("deleteEvent is not valid %s", event);
        }
        if (inLabel == null) {
            LogUtils.e("deleteEvent is not valid %s", inLabel);
        }
        String condition = null;
        if (event.getID() > 0) { //delete by ID
            condition = LangUtils.format("%s = %d", "_ID", event.getID());
        }
        else
        { //delete by uid and rid
            if (LangUtils.isNotEmpty(event.getDBUid2445()))
            {
                condition = LangUtils.format("%s = '%s'", "id", escapeQuotes(event.getDBUid2445()));
            }
            if (LangUtils.isNotEmpty(condition))
            {
                if (LangUtils.isNotEmpty(event.getRecurrenceID()))
                {
                    condition = condition + LangUtils.format(" and %s = '%s'", "recurringEventId", escapeQuotes(event.getRecurrenceID()));
                }
                if (inLabel.getID() > 0)
                {
                    condition = condition + LangUtils.format(" and %s = '%d'", "calendar_id", inLabel.getID());
                }
            }
        }
        if (!LangUtils.isEmpty(condition)) {
            ret = deleteFromTable("GoogleEvents", condition, null);
        }
        return ret;
    }
    
    /**
     * Sorts all Google events by start ascending, takes one row and returns its start date, or
     * null when the table is empty.
     */
    public Date dateOfEarliestGoogleEvent()
    {
        String orderBy = "start" + " ASC";
        ArrayList<GoogleEvent> events = googleEventsWithFilter(null, null, orderBy, 1);
        GoogleEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getDtStart();
        }
        return date;
    }
    
    /**
     * Sorts by end descending and returns the top row's end date, or null.
     */
    public Date dateOfLatestGoogleEvent()
    {
        String orderBy = "end" + " DESC";
        ArrayList<GoogleEvent> events = googleEventsWithFilter(null, null, orderBy, 1);
        GoogleEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getDtEnd();
        }
        return date;
    }
    /**
     * Earliest start among the events of the calendars whose id equals this calendar's key.
     */
    public Date dateOfEarliestGoogleEventInLabel(GoogleCalendar label){
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "GoogleCalendars", "id", escapeQuotes(label.getKey()));
        String filter = LangUtils.format("%s in (%s)", "calendar_id", subQuery);
        String orderBy = "start" + " ASC";
        ArrayList<GoogleEvent> events = googleEventsWithFilter(filter, null, orderBy, 1);
        GoogleEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getDtStart();
        }
        return date;
    }
    
    /**
     * Latest end among the events of the calendars whose id equals this calendar's key; null when
     * they hold none.
     */
    public Date dateOfLatestGoogleEventInLabel(GoogleCalendar label)
    {
        String subQuery = LangUtils.format("select %s from %s where %s = '%s'", "_ID", "GoogleCalendars", "id", escapeQuotes(label.getKey()));
        String filter = LangUtils.format("%s in (%s)", "calendar_id", subQuery);
        String orderBy = "end" + " DESC";
        ArrayList<GoogleEvent> events = googleEventsWithFilter(filter, null, orderBy, 1);
        GoogleEvent event = LangUtils.getFirstObj(events);
        
        Date date = null;
        if (event != null)
        {
            date = event.getDtEnd();
        }
        return date;
    }

    /**
     * The caller's where text goes to countForTable unchanged, so any quoting of values is up to
     * the caller. The count is logged at warning level.
     */
    public boolean existSpecifiedGoogleEvent(String where){
        int count = countForTable("GoogleEvents", where);
        LogUtils.w(" where %s count %s", where, count);
        return count > 0;
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeQuotes(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

}
