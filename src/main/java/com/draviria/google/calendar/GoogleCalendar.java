/*
 * A Google calendar-list entry as a KiwiLabel, carrying kind, access role, owning connection id,
 * writable flag, color string, default reminders, time zone and the incremental sync token. Static
 * factories build instances from a properties map or from a server JSON object, and return null
 * unless the result has a non-empty key or a positive ID. propertiesDictionary writes a map whose
 * keys parseDataFromPropertiesDictionary reads back, and copy relies on that round trip. The
 * KiwiConnection for connectionId is fetched from KiwiManager.settingManager and cached in
 * googleConnection.
 */
package com.draviria.google.calendar;

import android.graphics.Color;

import com.draviria.event.KiwiLabel;
import com.draviria.manager.KiwiManager;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCalendar extends KiwiLabel implements Cloneable {
	public enum AccessRoleType {
		OWNER,READER,
	}
	
	private static final long serialVersionUID = -6555405274467757983L;
	/**
	 * Starts empty and is written to the properties map even when empty, so a stored calendar
	 * always carries the key.
	 */
	private String nextSyncToken = "";//Tokens used for incremental fetching of calendar list entries. To be used in the nextSyncToken query parameter in calendarList.list.
	
	private String kind;
	private String accessRole;
	private String connectionId;//用户id，区分不同用户
	/**
	 * Not serialized into either map form; it is rebuilt from connectionId on parse or on first
	 * access.
	 */
	private KiwiConnection googleConnection;
	private boolean writable;
	private String color; // "#F691B2",
    private ArrayList<GoogleReminder> defaultReminders; // 默认的提醒事件
	/**
	 * Stays at the device default until a "timeZone" value is parsed.
	 */
	private TimeZone timeZone = TimeZone.getDefault();
	
	
	public String getConnectionId() {
		return connectionId;
	}
	/**
	 * The connection is resolved only if none is cached yet, so a second call with a different id
	 * keeps the first connection. The properties parser instead always replaces it.
	 */
	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		if (googleConnection == null) {
			googleConnection = KiwiManager.settingManager.googleNewCalendar(connectionId);
		}
	}
	public String getNextSyncToken() {
		return nextSyncToken;
	}
	public void setNextSyncToken(String nextSyncToken) {
		this.nextSyncToken = nextSyncToken;
	}
	@Override
	@Deprecated
	public String getCtag() {
		return "";
	}
	//For google calendar list entries, this is the resource type calendar#calendarListEntry.
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	//The effective access role that the authenticated user has on the calendar. Read-only fields include "owner", "writer","reader", and "freeBusyReader". Writable fields include "none".
	public String getAccessRole() {
		return accessRole;
	}
	public void setAccessRole(String accessRole) {
		this.accessRole = accessRole;
	}
	public TimeZone getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}
	public String getStringColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	@Override
	public int getColor() {
		// "#F691B2" parses to the opaque ARGB int 0xFFF691B2; a null or empty color yields 0.
		// Color.parseColor throws IllegalArgumentException for strings it cannot read.
		return LangUtils.isEmpty(color) ? 0 : Color.parseColor(color);
	}
	public boolean isWritable() {
		return writable;
	}
	public void setWritable(boolean writable) {
		this.writable = writable;
	}
	public ArrayList<GoogleReminder> getDefaultReminders() {
		return defaultReminders;
	}
	public void setDefaultReminders(ArrayList<GoogleReminder> defaultReminders) {
		this.defaultReminders = defaultReminders;
	}
	public KiwiConnection getGoogleConnection() {
		// Lazy fallback for instances whose connection was never resolved; a null connectionId is
		// passed through as is.
		if (googleConnection == null) {
			googleConnection = KiwiManager.settingManager.googleNewCalendar(connectionId);
		}
		return googleConnection;
	}
	private void setGoogleConnection(KiwiConnection googleConnection) {
		this.googleConnection = googleConnection;
	} 
	
	
	/**
	 * Returns null for a null or empty map, or when the parsed result has neither a key nor a
	 * positive ID. For example, a map holding only "summary" yields null.
	 */
	public static GoogleCalendar calendarFromPropertiesDictionary_2(HashMap<String, Object> aDict) {
		GoogleCalendar rs = null;
		if (aDict != null && aDict.size() != 0) {
			rs = new GoogleCalendar();
			rs.parseDataFromPropertiesDictionary(aDict);
			if (!rs.isValidCalendar()) {
				rs = null;
			}
		}
		return rs;
	}
	/**
	 * Accepts a raw map and hands it to the typed factory as an unchecked HashMap<String, Object>.
	 */
	public static KiwiLabel calendarFromPropertiesDictionary(HashMap aDict) {
		return calendarFromPropertiesDictionary_2(aDict);
	}
	
	/**
	 * JSON counterpart of the map factory, with the same null rules.
	 */
	public static GoogleCalendar calendarFromJsonDictionary_2(JSONObject aDict) {
		GoogleCalendar rs = null;
		if (aDict != null && aDict.length() != 0) {
			rs = new GoogleCalendar();
			rs.parseDataFromJsonDictionary(aDict);
			if (!rs.isValidCalendar()) {
				rs = null;
			}
		}
		return rs;
	}
	public static KiwiLabel calendarFromJsonDictionary(JSONObject aDict) {
		return calendarFromJsonDictionary_2(aDict);
	}
	
	
	@Override
	public boolean isValidCalendar() {
		// A locally stored row with ID 5 but no server key is still valid, as is an unsaved
		// calendar that has a key.
		return LangUtils.isNotEmpty(key) || ID > 0;
	}
	@Override
	public boolean equals(Object o) {
		boolean rs = false;
		if (o != null && o instanceof GoogleCalendar) {
			if (o == this) {
				rs = true;
			}else {
				// Identity is the server key alone, so two instances with the same key but
				// different IDs, names or colors are equal.
				rs = GoogleUtils.isSame(key, ((GoogleCalendar)o).getKey());
			}
		}
		return rs;
	}
	
	@Override
	public GoogleCalendar copy() {
		GoogleCalendar newCalendar = new GoogleCalendar();
		// Because parsing resolves a fresh connection from "connection_id", the copy does not
		// share the original's cached KiwiConnection.
		newCalendar.parseDataFromPropertiesDictionary(propertiesDictionary());
		return newCalendar;
	}
	
	@Override
	public HashMap<String, Object> propertiesDictionary() {
		// "_ID" is written only when positive, "summary", "id" and "etag" only when non-empty, and
		// "connection_id" only when non-null. The remaining keys are always present, possibly with
		// null values, which the parser skips, leaving those fields unset on the copy.
		HashMap<String, Object> rs = new HashMap<String, Object>();
		if (ID > 0) {
			rs.put("_ID", ID);
		}
		if (LangUtils.isNotEmpty(name)) {
			rs.put("summary", name);
		}
		rs.put("nextSyncToken", nextSyncToken);
		if (LangUtils.isNotEmpty(key)) {
			rs.put("id", key);
		}
		rs.put("kind", kind);
		rs.put("accessRole", accessRole);
		rs.put("show", visible);
		rs.put("is_default", isDefault);
		rs.put("writable", writable);
		// Stores the zone ID string; TimeZone.getTimeZone maps an unknown ID back to GMT on parse.
		rs.put("timeZone", timeZone.getID());
		rs.put("color", color);
		// Reminders are stored as a JSON string, which the parser reads back through
		// GoogleUtils.parseJsonForReminder(String).
		rs.put("defaultReminders", GoogleUtils.getJsonStringOfReminder(defaultReminders));
		if (connectionId != null) {
			rs.put("connection_id", connectionId);
		}
		if (LangUtils.isNotEmpty(etag)) {
			rs.put("etag", this.etag);
		}
		return rs;
	}
	
	@Override
	@Deprecated
	public JSONObject jsonDictionary() {
		// Omits nextSyncToken, show, is_default, writable, color and connection_id. A
		// JSONException leaves whatever keys were already added.
		JSONObject rs = new JSONObject();
		try {
			if (ID > 0) {
				rs.put("_ID", ID);
			}
			if (LangUtils.isNotEmpty(name)) {
				rs.put("summary", name);
			}
			if (LangUtils.isNotEmpty(key)) {
				rs.put("id", key);
			}
			rs.put("kind", kind);
			rs.put("accessRole", accessRole);
			rs.put("timeZone", timeZone.getID());
			rs.put("defaultReminders", GoogleUtils.getJsonOfReminder(defaultReminders));
			if (LangUtils.isNotEmpty(etag)) {
				rs.put("etag", this.etag);
			}
		} catch (JSONException e) {
		}
		return rs;
	}
	
	
	@Override
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> aDict) {
		// Entries with an empty key or a null value are skipped, and unrecognized keys are
		// ignored, so the fields they would set keep their current values.
		if (aDict != null && aDict.size() != 0) {
			Set<Map.Entry<String, Object>> entrySet = aDict.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (!LangUtils.isEmpty(key) && value != null) {
					if (key.equals("_ID")) {
						setID(LangUtils.parseLong(value, 0L));
					}else if (key.equals("show")) {
						setVisible(LangUtils.parseBoolean(value));
					}else if (key.equals("is_default")) {
						setDefault(LangUtils.parseBoolean(value));
					}else if (key.equals("summary")) {
						setName(LangUtils.parseString(value));
					}else if (key.equals("nextSyncToken")) {
						setNextSyncToken(LangUtils.parseString(value));
					}else if (key.equals("kind")) {
						setKind(LangUtils.parseString(value));
					}else if (key.equals("id")) {
						setKey(LangUtils.parseString(value));
					}else if (key.equals("accessRole")) {
						setAccessRole(LangUtils.parseString(value));
					}else if (key.equals("timeZone")) {
						setTimeZone(TimeZone.getTimeZone(LangUtils.parseString(value)));
					}else if (key.equals("defaultReminders")) {
						setDefaultReminders(GoogleUtils.parseJsonForReminder(LangUtils.parseString(value)));
					}else if (key.equals("connection_id")) {
						// Here connection_id sets both the connectionId field and the connection.
						this.connectionId = LangUtils.parseString(value);
						setGoogleConnection(KiwiManager.settingManager.googleNewCalendar(this.connectionId));
					}else if (key.equals("color")) {
						setColor(LangUtils.parseString(value));
					}else if (key.equals("writable")) {
						setWritable(LangUtils.parseBoolean(value));
					}else if (key.equals("etag")) {
						setEtag(LangUtils.parseString(value));
					}
				}
			}
		}
	}
	
	@Override
	public void parseDataFromJsonDictionary(JSONObject aDict) {
		// The server form sets no connection, visibility, default flag or sync token.
		// "defaultReminders" is taken only when its value is a JSONArray.
		if (aDict != null && aDict.length() != 0) {
			LogUtils.d("label dict %s",aDict);
			Iterator<?> keyL = aDict.keys();
			while (keyL.hasNext()) {
				String key = (String) keyL.next();
				Object value = WebUtils.getJsonValue(aDict, key);
				if (!LangUtils.isEmpty(key) && value != null) {
					if (key.equals("_ID")) {
						setID(LangUtils.parseLong(value, 0L));
					}else if (key.equals("summary")) {
						setName(LangUtils.parseString(value));
					}else if (key.equals("kind")) {
						setKind(LangUtils.parseString(value));
					}else if (key.equals("id")) {
						setKey(LangUtils.parseString(value));
					}else if (key.equals("accessRole")) {
						setAccessRole(LangUtils.parseString(value));
					}else if (key.equals("timeZone")) {
						setTimeZone(TimeZone.getTimeZone(LangUtils.parseString(value)));
					}else if (key.equals("color")) {
						setColor(LangUtils.parseString(value));
					}else if (key.equals("writable")) {
						setWritable(LangUtils.parseBoolean(value));
					}else if (key.equals("etag")) {
						setEtag(LangUtils.parseString(value));
					}else if (key.equals("defaultReminders")) {
						if (value instanceof JSONArray) {
							setDefaultReminders(GoogleUtils.parseJsonForReminder((JSONArray) value));
						}
					}
				}
			}
		}
	}
}
