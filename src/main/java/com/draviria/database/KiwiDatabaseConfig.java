/*
 * Holds the table and column names of a local SQLite store, plus static helpers that move rows
 * between in-memory maps and Android's ContentValues, SQL argument arrays and Cursor columns. Map,
 * list and LocationCoordinate2D values are stored as Java-serialized byte arrays. On the way in,
 * dictToContentValues and parseSqlAndArgs serialize them. On the way out, parseSqlMap and
 * parseSqlArray turn stored blobs, live collections or JSON back into collections. getDbType
 * classifies a Cursor column by trying typed getters in a fixed order and keeping the first that
 * does not throw.
 */
package com.draviria.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Constants below are grouped by table; many per-table ID, dirty, deleted and sync columns alias
 * the shared base names, so changing a base name renames that column in every table that aliases
 * it.
 */
public class KiwiDatabaseConfig {

    /**
     * Table names; each is the literal SQLite table name, so changing one points the code at a
     * different table rather than renaming the existing one.
     */
    public final static String kTableRecord = "record";
    public final static String kDBTableSuggestIndexTable = "suggest_index";
    public final static String kDBTableSuggestDataTable = "suggest_data";
    public final static String kDBTableAttendees = "Attendees";
    public final static String kDBTableCalendars = "Calendars";
    public final static String kDBTableCategories = "Categories";
    public final static String kDBTableComments = "Comments";
    public final static String kDBTableContacts = "Contacts";
    public final static String kDBTableEvents = "Events";
    public final static String kDBTableReminder = "Reminders";
    public final static String kDBTableReplys = "Replies";
    public final static String kDBTableNewsfeeds = "Newsfeeds";
    public final static String kDBTableExternalEvents = "extern_events";
    public final static String kDBTableGoogleEvents = "GoogleEvents";
    public final static String kDBTableGoogleCalendars = "GoogleCalendars";
    /**
     * SQLite matches column names without regard to case, so this "_id" and the "_ID" of kDBBaseID
     * name the same column within a table, but Java string comparisons such as the one in
     * dictToContentValues treat them as different keys.
     */
    public final static String kRecordID = "_id";
    public final static String kRecordLastModified = "last_modified";
    //db data type
    public final static int FIELD_TYPE_NULL = 0;
    public final static int FIELD_TYPE_INTEGER = 1;
    public final static int FIELD_TYPE_FLOAT = 2;
    public final static int FIELD_TYPE_STRING = 3;
    public final static int FIELD_TYPE_BLOB = 4;
    //base attribute
    public final static String kDBBaseID = "_ID";
    public final static String kDBSyncDirty = "dirty";
    public final static String kDBSyncDeleted = "deleted";
    public final static String kDBSyncID = "sync_id";
    //category
    public final static String kDBCategoriesID = "_ID";
    public final static String kDBCategoriesName = "name";
    public final static String kDBCategoriesPicture = "picture";
    public final static String kDBCategoriesInterested = "interested";
    public final static String kDBCategoriesDirty = "dirty";
    //comments
    public final static String kDBCommentID = kDBBaseID;
    public final static String kDBCommentKey = "key";
    public final static String kDBCommentContent = "content";
    public final static String kDBCommentStatus = "status";
    public final static String kDBCommentPostTime = "time";
    public final static String kDBCommentReplyCount = "reply_cnt";
    public final static String kDBCommentPics = "imgs";
    public final static String kDBCommentPicCount = "img_cnt";
    public final static String kDBCommentUserHeader = "aheadpic";
    public final static String kDBCommentUserName = "aname";
    public final static String kDBCommentUserID = "aid";
    public final static String kDBCommentEventUID = "event_uid";
    public final static String kDBCommentEventRID = "event_rid";
    public final static String kDBCommentSticky = "sticky";
    public final static String kDBCommentDirty = kDBSyncDirty;
    public final static String kDBCommentDeleted = kDBSyncDeleted;
    public final static String kDBCommentLocalPics = "local_pics";
    //reply
    public final static String kDBReplyID = kDBBaseID;
    public final static String kDBReplyKey = "timestamp";
    public final static String kDBReplyCommentKey = "cmt_key";
    public final static String kDBReplyContent = "content";
    public final static String kDBReplyAuthorID = "aid";
    public final static String kDBReplyAuthorName = "aname";
    public final static String kDBReplyAuthorHeader = "aheadpic";
    public final static String kDBReplyToID = "tid";
    public final static String kDBReplyToName = "tname";
    public final static String kDBReplyPostTime = "time";
    public final static String kDBReplyDirty = kDBSyncDirty;
    public final static String kDBReplyDeleted = kDBSyncDeleted;

    //contacts
    public final static String kDBContactsID = kDBBaseID;
    public final static String kDBContactsName = "name";
    public final static String kDBContactsAvatar = "avatar";
    public final static String kDBContactsPuid = "puid";
    public final static String kDBContactsType = "type";
    public final static String kDBContactsAddress = "addr";
    public final static String kDBContactsIsFacebookFriend = "is_fb_f";
    public final static String kDBContactsIsPrimaryEmail = "email_primary";
    /**
     * Lists all eight contact column constants above in declaration order, including the row key;
     * a contact column added above is not in this array unless it is added here too.
     */
    public final static String[] kDBContactsKeys = new String[]{
            kDBContactsID, kDBContactsName, kDBContactsAvatar, kDBContactsPuid,
            kDBContactsType, kDBContactsAddress, kDBContactsIsFacebookFriend, kDBContactsIsPrimaryEmail
    };
    //newsfeed
    public static final String kDBNewsfeedID = "id";
    public static final String kDBNewsfeedTime = "time";
    public static final String kDBNewsfeedActivity = "activity";
    public static final String kDBNewsfeedValue = "value";
    public static final String kDBNewsfeedViewed = "viewed";
    public static final String kDBNewsfeedImg = "img";
    //reminder
    public static final String kDBReminderID = kDBBaseID;
    public static final String kDBReminderKey = "k";
    public static final String kDBReminderEventUID = "event_uid";
    public static final String kDBReminderEventRID = "event_rid";
    public static final String kDBReminderType = "t";
    public static final String kDBReminderUnit = "tu";
    public static final String kDBReminderAdvance = "ta";
    public static final String kDBReminderLastDate = "last_date";
    public static final String kDBReminderFirstDate = "first_date";
    //calendars
    public static final String kDBCalendarsID = kDBBaseID;
    public static final String kDBCalendarsName = "name";
    public static final String kDBCalendarsSource = "flag";
    public static final String kDBCalendarsVisible = "show";
    public static final String kDBCalendarsKey = "key";
    public static final String kDBCalendarsDefault = "is_default";
    public static final String kDBCalendarsShared = "is_shared";
    public static final String kDBCalendarsEtag = "etag";
    public static final String kDBCalendarsColorID = "color";
    public static final String kDBCalendarsDirty = kDBSyncDirty;
    public static final String kDBCalendarsDeleted = kDBSyncDeleted;
    public static final String kDBCalendarsSyncID = kDBSyncID;
    public static final String kDBCalendarsLastModified = "last_modified";
    public static final String kDBCalendarsCtag = "ctag";

    //google connection
    public static final String kDBGoogleConnectionId = "connection_id";

    //google calendar
    public static final String kDBGoogleCalendarsID = kDBBaseID;
    public static final String kDBGoogleCalendarsEtag = "etag";
    public static final String kDBGoogleCalendarsId = "id";
    public static final String kDBGoogleCalendarsKind = "kind";
    public static final String kDBGoogleCalendarsSummary = "summary";
    public static final String kDBGoogleCalendarsTimeZone = "timeZone";
    public static final String kDBGoogleCalendarsColor = "color";
    public static final String kDBGoogleCalendarsDefaultReminders = "defaultReminders";
    public static final String kDBGoogleCalendarsDefault = "is_default";
    public static final String kDBGoogleCalendarsReminders = "reminders";
    public static final String kDBGoogleCalendarsVisible = "show";
    public static final String kDBGoogleCalendarsNextSyncToken = "nextSyncToken";
    public static final String kDBGoogleCalendarsAccessRole = "accessRole";
    public static final String kDBGoogleCalendarsWritable = "writable";

    //google event
    public static final String kDBGoogleEventsID = kDBBaseID;
    public static final String kDBGoogleEventsEtag = "etag";
    public static final String kDBGoogleEventsKind = "kind";
    public static final String kDBGoogleEventsEventId = "id";
    public static final String kDBGoogleEventsStatus = "status";
    public static final String kDBGoogleEventsHtmlLink = "htmlLink";
    public static final String kDBGoogleEventsCreated = "created";
    public static final String kDBGoogleEventsUpdated = "updated";
    public static final String kDBGoogleEventsSummary = "summary";
    public static final String kDBGoogleEventsDescription = "description";
    public static final String kDBGoogleEventsLocation = "location";
    public static final String kDBGoogleEventsCreator = "creator";
    public static final String kDBGoogleEventsOrganizer = "organizer";
    public static final String kDBGoogleEventsRecurrence = "recurrence";
    public static final String kDBGoogleEventsAttendStatus = "attendstatus";
    public static final String kDBGoogleEventsAttendees = "attendees";

    public static final String kDBGoogleEventsEndTimeUnspecified = "endTimeUnspecified";
    public static final String kDBGoogleEventsRecurringEventId = "recurringEventId";
    public static final String kDBGoogleEventsOriginalStartTime = "originalStartTime";
    public static final String kDBGoogleEventsTransparency = "transparency";
    public static final String kDBGoogleEventsVisibility = "visibility";
    public static final String kDBGoogleEventsiCalUID = "iCalUID";
    public static final String kDBGoogleEventsSequence = "sequence";
    public static final String kDBGoogleEventsGuestsLocked = "locked";
    public static final String kDBGoogleEventsReminders = "reminders";
    public static final String kDBGoogleEventsSource = "source";
    public static final String kDBGoogleEventsCalendarID = "calendar_id";
    public static final String kDBGoogleEventsDTStart = "start";
    public static final String kDBGoogleEventsDTEnd = "end";
    public static final String kDBGoogleEventsTimeZone = "timeZone";
    public static final String kDBGoogleEventsAllDay = "is_allday";
    public static final String kDBGoogleEventsDirty = kDBSyncDirty;
    public static final String kDBGoogleEventsDeleted = kDBSyncDeleted;
    public static final String kDBGoogleEventsSyncID = kDBSyncID;
    public static final String kDBGoogleEventsOriginalCanlendarId = "ori_calendar_id";

    public static final String kDBGoogleEventsAttendeesOmitted = "attendeesOmitted";
    public static final String kDBGoogleEventsExtendedProperties = "extendedProperties";
    public static final String kDBGoogleEventsHangoutLink = "hangoutLink";
    public static final String kDBGoogleEventsGuestsCanInviteOthers = "guestsCanInviteOthers";
    public static final String kDBGoogleEventsGuestsCanSeeOtherGuests = "guestsCanSeeOtherGuests";
    public static final String kDBGoogleEventsGuestsPrivateCopy = "privateCopy";
    public static final String kDBGoogleEventsAnyoneCanAddSelf = "anyoneCanAddSelf";

    /**
     * These two names sit apart from the table's column list and are not aliased to any column
     * constant.
     */
    public static final String kDBGoogleEventsDefaultReminder = "useDefault";
    public static final String kDBGoogleEventsOverrideReminders = "overrides";

    //events
    public static final String kDBEventsID = kDBBaseID;
    public static final String kDBEventsUrl = "url";
    public static final String kDBEventsTemplateID = "template";
    public static final String kDBEventsCalendarID = "calendar_id";
    public static final String kDBEventsTimeZoneName = "tzname";
    public static final String kDBEventsCategoryID = "category";
    public static final String kDBEventsType = "type";
    public static final String kDBEventsUID = "uid";
    public static final String kDBEventsEtag = "etag";
    public static final String kDBEventsTitle = "title";
    public static final String kDBEventsDTStamp = "dt_stamp";
    public static final String kDBEventsDTStart = "start";
    public static final String kDBEventsDTEnd = "end";
    public static final String kDBEventsDuration = "duration";
    public static final String kDBEventsLocation = "location";
    public static final String kDBEventsStag = "stag";
    public static final String kDBEventsLocationGeo = "geo";
    public static final String kDBEventsDescription = "desc";
    public static final String kDBEventsLastModified = "last_modified";
    public static final String kDBEventsSequence = "sequence";
    public static final String kDBEventsTags = "tags";
    public static final String kDBEventsRRule = "rrule";
    public static final String kDBEventsExDate = "exdate";
    public static final String kDBEventsExRule = "ex_rule";
    public static final String kDBEventsRDate = "r_date";
    public static final String kDBEventsFirstDate = "first_date";
    public static final String kDBEventsLastDate = "last_date";
    public static final String kDBEventsReminderFirstDate = "alarm_first_date";
    public static final String kDBEventsReminderLastDate = "alarm_last_date";
    public static final String kDBEventsCreated = "created";
    public static final String kDBEventsRecurrenceID = "recurid";
    public static final String kDBEventsAttendees = "attendees";
    public static final String kDBEventsReminders = "reminders";
    public static final String kDBEventsFreebusy = "freebusy";
    public static final String kDBEventsParentUID = "parent_uid";
    public static final String kDBEventsHasAlarm = "has_alarm";
    public static final String kDBEventsHasAttendeeData = "has_attendee_data";
    public static final String kDBEventsDirty = kDBSyncDirty;
    public static final String kDBEventsDeleted = kDBSyncDeleted;
    public static final String kDBEventsSyncID = kDBSyncID;
    public static final String kDBEventsGuestsCanInvite = "guest_can_invite";
    public static final String kDBEventsGuestsCanSeeGuests = "show_attendees";
    public static final String kDBEventsOrganizerID = "creator_id";
    public static final String kDBEventsOrganizerName = "creator_name";
    public static final String kDBEventsAllDay = "is_allday";
    public static final String kDBEventsIsOrganizer = "is_organizer";
    public static final String kDBEventsCalendarKey = "label_key";
    public static final String kDBEventsAttendStatus = "is_attend";
    public static final String kDBEventsContactsChanged = "is_att_ch";
    public static final String kDBEventsSource = "source";
    public static final String kDBEventsPicture = "logo";

    //Event Attendees
    public final static String kDBAttendeesID = kDBBaseID;
    public final static String kDBAttendeesContactID = "contact_id";
    public final static String kDBAttendeesMessage = "message";
    public final static String kDBAttendeesStatus = "status";
    public final static String kDBAttendeesIsOrganizer = "is_creator";
    public final static String kDBAttendeesIsSelf = "is_myself";
    public final static String kDBAttendeesIsInvitee = "by_myself";
    public final static String kDBAttendeesNeedNotify = "need_notify";
    //Suggest
    public static final String kDBSuggestIndexID = kDBBaseID;
    public static final String kDBSuggestIndexTag = "tag";
    public static final String kDBSuggestIndexDateSegment = "date_segment";
    public static final String kDBSuggestIndexOffset = "offset";

    public static final String kDBSuggestDataID = kDBBaseID;
    public static final String kDBSuggestDataUID = "uid_rid";
    public static final String kDBSuggestDataIndexID = "index_id";
    public static final String kDBSuggestDataEventStartTime = "dt_start";
    public static final String kDBSuggestDataEventEndTime = "dt_end";
    public static final String kDBSuggestDataEventDetail = "data";
    public static final String kDBSuggestCategory = "category";

    /**
     * External event rows are keyed by the pair of uid_2445 and recurrence_id, with the event body
     * in event_data.
     */
    public static final String kDBExternEventID = kDBBaseID;
    public static final String kDBExternEventUID = "uid_2445";
    public static final String kDBExternEventRID = "recurrence_id";
    public static final String kDBExternEventData = "event_data";

    /**
     * Declared static but not final, so any code in the program can reassign it at runtime.
     */
    public static int kDBVersion = 2;
    private Class c;

    /**
     * Builds ContentValues from a map by picking the put overload for each boxed type, and returns
     * null rather than an empty object when the map is null or empty. Null values, the exact key
     * "_ID", and values of any type not tested below are dropped without notice. For example,
     * {"_ID":5, "name":"Work", "reminders":[…]} yields two entries: name as a string and reminders
     * as serialized bytes.
     */
    public static ContentValues dictToContentValues(HashMap<String, Object> dict) {
        ContentValues args = null;
        // The capacity is the map size even though some entries may be skipped; it is only a
        // sizing hint.
        if (dict != null && dict.size() > 0) {
            args = new ContentValues(dict.size());
            Set<Map.Entry<String, Object>> argEntrys = dict.entrySet();
            for (Map.Entry<String, Object> entry : argEntrys) {
                Object value = entry.getValue();
                String key = entry.getKey();
                // The comparison is case-sensitive, so a "_id" key (kRecordID) is copied through
                // while "_ID" never reaches the result.
                if (value != null && !kDBBaseID.equals(key)) {
                    if (value instanceof Integer) {
                        args.put(key, (Integer) value);
                    } else if (value instanceof String) {
                        args.put(key, (String) value);
                    } else if (value instanceof Long) {
                        args.put(key, (Long) value);
                    } else if (value instanceof Boolean) {
                        args.put(key, (Boolean) value);
                    } else if (value instanceof Short) {
                        args.put(key, (Short) value);
                    } else if (value instanceof Float) {
                        args.put(key, (Float) value);
                    } else if (value instanceof Double) {
                        args.put(key, (Double) value);
                    } else if (value instanceof Byte) {
                        args.put(key, (Byte) value);
                    } else if (value instanceof byte[]) {
                        args.put(key, (byte[]) value);
                    } else if (value instanceof HashMap || value instanceof ArrayList || value instanceof LocationCoordinate2D) {
                        args.put(key, serialize(value));
                    }
                } else {
                    continue;
                }
            }
        }
        return args;
    }

    /**
     * Appends one placeholder per map entry to sql and fills args in the same iteration order, so
     * placeholder i always pairs with args[i]. Nothing happens unless args.length equals the map
     * size exactly. Unlike dictToContentValues, null values and the "_ID" key are kept. When query
     * is false, no column names are written, so the caller must list columns in this same order,
     * for example by iterating the same unchanged map.
     */
    public static void parseSqlAndArgs(HashMap<String, Object> dict,
                                       StringBuilder sql, Object[] args, boolean query) {
        if (sql != null && args != null && dict != null
                && args.length == dict.size()) {
            Set<Map.Entry<String, Object>> entrys = dict.entrySet();
            int i = 0;
            for (Map.Entry<String, Object> entry : entrys) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (query) {
                    // Entries are joined with commas, so {name:"A", show:1} gives "name = ? , show
                    // = ? " with args ["A", 1] (order depends on the HashMap).
                    sql.append((i > 0 ? ", " : "") + key + " = ? ");
                } else {
                    // Two entries give " ?,  ?"; only the placeholder count matters to SQLite, not
                    // the extra spaces.
                    sql.append((i > 0 ? ", " : "") + " ? ");
                }
                // Collections and coordinates are bound as serialized bytes, matching how
                // dictToContentValues stores them, so a later read gets a blob for parseSqlMap or
                // parseSqlArray to decode.
                if (value instanceof HashMap
                        || value instanceof ArrayList
                        || value instanceof LocationCoordinate2D) {
                    value = serialize(value);
                }
                args[i++] = value;
            }

        }
    }

    /**
     * Returns a live HashMap as the same instance, decodes a blob through Java deserialization, or
     * converts a JSONObject with WebUtils.jsonToMap. Anything else, null included, is logged and
     * yields null. A blob that holds some other serialized type makes deserializeHashMap throw
     * ClassCastException instead of returning null.
     */
    public static HashMap<String, Object> parseSqlMap(Object o) {
        HashMap<String, Object> map = null;
        if (o instanceof HashMap) {
            map = (HashMap<String, Object>) o;
        } else if (o instanceof byte[]) {
            map = deserializeHashMap((byte[]) o);
        } else if (o instanceof JSONObject) {
            map = WebUtils.jsonToMap((JSONObject) o);
        } else {
            LogUtils.e("parse map failed %s", o);
        }
        return map;
    }

    /**
     * Mirrors parseSqlMap for lists: the same instance for an ArrayList, a deserialized blob, or a
     * JSONArray converted by WebUtils.jsonToArrayString. Other input is logged with its class
     * name, or "null", and yields null.
     */
    public static ArrayList<?> parseSqlArray(Object o) {
        ArrayList<?> list = null;
        if (o instanceof ArrayList) {
            list = (ArrayList<?>) o;
        } else if (o instanceof byte[]) {
            list = deserializeArrayList((byte[]) o);
        } else if (o instanceof JSONArray) {
            list = WebUtils.jsonToArrayString((JSONArray) o);
        } else {
            LogUtils.e("parse arraylist failed value = %s class %s", o, o == null ? "null" : o.getClass());
        }
        return list;
    }

    /**
     * Writes obj with Java serialization into memory and returns the bytes, or null when writing
     * throws an IOException. A NotSerializableException from any object in the graph is such an
     * exception.
     */
    public static byte[] serialize(Object obj) {
        byte[] bytes = null;
        try {
            ByteArrayOutputStream memOut = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(memOut);
            objOut.writeObject(obj);
            // Closing the object stream flushes its buffered bytes into memOut; reading
            // toByteArray before this could return truncated data. Closing a ByteArrayOutputStream
            // has no effect, so toByteArray still works after it.
            objOut.close();
            memOut.close();
            bytes = memOut.toByteArray();
        } catch (IOException e) {
        }
        return bytes;
    }

    /**
     * Reads one serialized object back; truncated or corrupt bytes and unknown classes are caught
     * and give null. A null array is not guarded, so the ByteArrayInputStream constructor throws
     * NullPointerException.
     */
    public static Object deserialize(byte[] bytes) {
        Object obj = null;
        try {
            ByteArrayInputStream memIn = new ByteArrayInputStream(bytes);
            ObjectInputStream objIn = new ObjectInputStream(memIn);
            obj = objIn.readObject();
            objIn.close();
            memIn.close();
        } catch (ClassNotFoundException | IOException e) {
        }
        return obj;
    }

    public static byte[] serializeHashMap(HashMap<String, Object> hashMap) {
        return serialize(hashMap);
    }

    /**
     * The cast is checked at runtime: bytes that deserialize to a non-ArrayList throw
     * ClassCastException, while a null result from deserialize passes through as null.
     */
    public static ArrayList<?> deserializeArrayList(byte[] bytes) {
        return (ArrayList<?>) deserialize(bytes);
    }

    /**
     * Same behavior as deserializeArrayList: null stays null, and any other deserialized type
     * throws ClassCastException at this cast.
     */
    public static HashMap<String, Object> deserializeHashMap(byte[] bytes) {
        return (HashMap<String, Object>) deserialize(bytes);
    }

    /**
     * Each probe counts as a match when its getter returns without throwing, and the value read is
     * discarded. The first match in the order integer, float, blob, string decides the result, so
     * it reports what the cursor will convert rather than the declared column type. If every
     * getter throws, for example on a bad index, FIELD_TYPE_NULL is returned.
     */
    public static int getDbType(Cursor c, int index) {
        // I can't tell really the type of the last field so I have to check all of possible type;
        // WARNING : TEXT is considered as BLOB, so I check the TEXT after BLOB
        // WARNING : NULL is also considered as INT, so I check the NULL at end
        if (checkDbInt(c, index)) {
            return FIELD_TYPE_INTEGER;
        }
        if (checkDbFloat(c, index)) {
            return FIELD_TYPE_FLOAT;
        }
        if (checkDbBlob(c, index)) {
            return FIELD_TYPE_BLOB;
        }
        if (checkDbString(c, index)) {
            return FIELD_TYPE_STRING;
        }

        return FIELD_TYPE_NULL;
    }

    /**
     * Catches every Exception, so any failure of the getter, not only a type mismatch, reads as
     * "not an integer".
     */
    private static boolean checkDbInt(Cursor c, int index) {
        try {
            c.getLong(index);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Only reached when getLong threw; succeeding here reports FLOAT even if the cursor would also
     * return the value as a string.
     */
    private static boolean checkDbFloat(Cursor c, int index) {
        try {
            c.getFloat(index);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Checked before the string probe for the reason given in getDbType's warning comment; any
     * exception makes it report false.
     */
    private static boolean checkDbBlob(Cursor c, int index) {
        try {
            c.getBlob(index);
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Last typed probe; if it also throws, getDbType falls through to FIELD_TYPE_NULL.
     */
    private static boolean checkDbString(Cursor c, int index) {
        try {
            c.getString(index);
            return true;
        } catch (Exception e) {
        }

        return false;
    }
}
