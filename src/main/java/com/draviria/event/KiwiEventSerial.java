/*
 * Converts an event batch (uid, etag, stag, last-modified time and a list of KiwiEvent) between a
 * JSONObject, a string-keyed HashMap and this object. Both parse methods walk the keys, set the
 * scalar fields and build each event from its own dictionary. They then compute each event's first
 * and last occurrence dates, through a KiwiRecurrenceSet for repeating events and from
 * dtStart/dtEnd otherwise, plus its reminder window. That per-event logic is duplicated in both
 * parse paths, so a change to one must be mirrored in the other. JSON carries last_modified in
 * seconds, while the HashMap form holds the Date object.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiEventSerial {
	/**
	 * These keys are shared by the JSON form and the HashMap form.
	 */
	final public static String kEventSerialUid = "uid";
	final public static String kEventSerialEtag = "etag";
	final public static String kEventSerialStag = "stag";
	final public static String kEventSerialLastModified = "last_modified";

	// this is the events key in the server return json.
	final public static String kEventSerialEvents = "events";
	private String uid2445;
	private String etag;
	private String stag;
	private Date lastModified;
	/**
	 * Left null rather than empty when parsing finds no events, so callers of getEvents must
	 * handle null.
	 */
	private ArrayList<KiwiEvent> events;
	public String getUid2445() {
		return uid2445;
	}
	public void setUid2445(String uid2445) {
		this.uid2445 = uid2445;
	}
	public String getEtag() {
		return etag;
	}
	public void setEtag(String etag) {
		this.etag = etag;
	}
	public String getStag() {
		return stag;
	}
	public void setStag(String stag) {
		this.stag = stag;
	}
	public Date getLastModified() {
		return lastModified;
	}
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	public ArrayList<KiwiEvent> getEvents() {
		return events;
	}
	public void setEvents(ArrayList<KiwiEvent> events) {
		this.events = events;
	}
	
	public static KiwiEventSerial eventSerialFromPropertiesDictionary(
			HashMap<String, Object> dictionary) {
		// Null input gives null rather than an empty serial.
		if (dictionary == null)
			return null;
		KiwiEventSerial serial = new KiwiEventSerial();
		serial.parseDataFromPropertiesDictionary(dictionary);
		return serial;

	}
	public static KiwiEventSerial eventSerialFromJsonDictionary(
			JSONObject dictionary) {
		if (dictionary == null)
			return null;
		KiwiEventSerial serial = new KiwiEventSerial();
	
		serial.parseDataFromJsonDictionary(dictionary);
		return serial;

	}

	public JSONObject jsonDictionary() {
		try {
			// Any exception while building, including one from an event's JsonDictionary, is
			// logged and makes the whole result null.
			JSONObject dictionary = new JSONObject();
			dictionary.put(KiwiEventSerial.kEventSerialEtag, etag);
			dictionary.put(KiwiEventSerial.kEventSerialStag, stag);
			// Writes last_modified as whole seconds, dropping milliseconds. A null lastModified
			// leaves the key out, and a null events list gives an empty array.
			if (lastModified != null)
				dictionary.put(KiwiEventSerial.kEventSerialLastModified, lastModified.getTime()/1000);
			dictionary.put(KiwiEventSerial.kEventSerialUid, uid2445);
			JSONArray tempEvents = new JSONArray();
			if (events != null) {
				for (KiwiEvent event : events) {
					tempEvents.put(event.JsonDictionary());
				}
			}
			dictionary
					.put(KiwiEventSerial.kEventSerialEvents, tempEvents);
			return dictionary;
		} catch (Exception e) {
			LogUtils.w(e, " parse event serial error");
		}
		return null;

	}
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> dictionary = new HashMap<String, Object>();
		dictionary.put(KiwiEventSerial.kEventSerialEtag, etag);
		dictionary.put(KiwiEventSerial.kEventSerialStag, stag);
		// Stores the Date itself, unlike jsonDictionary, which writes seconds.
		dictionary.put(KiwiEventSerial.kEventSerialLastModified, lastModified);
		dictionary.put(KiwiEventSerial.kEventSerialUid, uid2445);
		ArrayList<HashMap<String, Object>> tempEvents = new ArrayList<HashMap<String, Object>>();
		if (events != null) {
			for (KiwiEvent event : events) {
				tempEvents.add(event.propertiesDictionary());
			}
		}
		dictionary
				.put(KiwiEventSerial.kEventSerialEvents, tempEvents);
		return dictionary;
	}
	public void parseDataFromJsonDictionary(JSONObject dictionary) {
		// Null or empty input leaves every field untouched; keys that are absent also leave their
		// fields as they were.
		if(dictionary == null || dictionary.length() <= 0) return;
		Iterator<?> iter = dictionary.keys();
		while (iter.hasNext()) {
			String key = (String)iter.next(); 
			Object value = WebUtils.getJsonValue(dictionary, key);
			if (KiwiEventSerial.kEventSerialStag.equals(key)) {
				setStag(LangUtils.parseString(value, ""));
			} else if (KiwiEventSerial.kEventSerialEtag.equals(key)) {
				setEtag(LangUtils.parseString(value, ""));
			} else if (KiwiEventSerial.kEventSerialUid.equals(key)) {
				setUid2445(LangUtils.parseString(value, ""));
			} else if (KiwiEventSerial.kEventSerialLastModified.equals(key)) {
				// Converts seconds to milliseconds, e.g. 1500000000 becomes 1500000000000; a value
				// of 0, or an unreadable value (parsed as the default 0), stores null.
				long t = LangUtils.parseLong(value, 0L) * 1000;
				setLastModified(t > 0 ? new Date(t) : null);
			} else if (KiwiEventSerial.kEventSerialEvents.equals(key)) {
		 
				ArrayList<KiwiEvent> events = new ArrayList<KiwiEvent>();
				// One recurrence set is reused for every event and cleared before each one, so no
				// state carries from one event to the next.
				KiwiRecurrenceSet rSet = new KiwiRecurrenceSet();
				// value is cast to JSONArray, so an events entry of another type throws
				// ClassCastException, which this method does not catch.
				for (int j = 0; j < ((JSONArray)value).length(); j++) {
					JSONObject jsonDict = WebUtils.getJsonObject((JSONArray)value, j);
					KiwiEvent event = KiwiEvent
							.eventFromJsonDictionary(jsonDict);
					// Events that come back null from parsing are dropped without logging.
					if (event != null) {
						if (event.repeat()) {
							rSet.clear();
							rSet.setDataFromEvent(event);
							event.setFirstDate(rSet.calculateFirstDate());
							event.setLastDate(rSet.calculateLastDateWithDuration(event.getDuration()));
						} else {
							event.setFirstDate(event.getDtStart());
							event.setLastDate(event.getDtEnd());
						}
						// Shifts the occurrence window earlier by the longest reminder advance;
						// e.g. an advance of 900 s moves a first date of 10:00 to a reminder first
						// date of 9:45. getFirstDate and getLastDate must be non-null here, or
						// getTime throws.
						long advance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders()) * 1000;
						event.setReminderFirstDate(new Date(event.getFirstDate().getTime() - advance));
						event.setReminderLastDate(new Date(event.getLastDate().getTime() - advance));
						events.add(event);
					}
				}
				// An empty result is stored as null, not as an empty list.
				if (events.size() <= 0)
					events = null;
				setEvents(events);
			}
		}
		
	}
	public void parseDataFromPropertiesDictionary(
			HashMap<String, Object> dictionary) {
		Iterator<Map.Entry<String, Object>> iter = dictionary.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			if (KiwiEventSerial.kEventSerialStag.equals(key)) {
				setStag(LangUtils.parseString(value, ""));
			} else if (KiwiEventSerial.kEventSerialEtag.equals(key)) {
				setEtag(LangUtils.parseString(value, ""));
			} else if (KiwiEventSerial.kEventSerialUid.equals(key)) {
				setUid2445(LangUtils.parseString(value, ""));
			} else if (KiwiEventSerial.kEventSerialLastModified.equals(key)) {
				// Read as milliseconds with no seconds conversion, unlike the JSON path; 0 or an
				// unreadable value stores null.
				long t = LangUtils.parseLong(value, 0L);
				setLastModified(t > 0 ? new Date(t) : null);
			} else if (KiwiEventSerial.kEventSerialEvents.equals(key)) {
				ArrayList<KiwiEvent> events = new ArrayList<KiwiEvent>();
				KiwiRecurrenceSet rSet = new KiwiRecurrenceSet();
				// Unchecked cast: the value must be a list of HashMaps, the shape
				// propertiesDictionary writes.
				for (HashMap<String, Object> jsonDict : (ArrayList<HashMap<String, Object>>)value) {
					KiwiEvent event = KiwiEvent
							.eventFromPropertiesDictionary(jsonDict);
					if (event != null) {
						if (event.repeat()) {
							rSet.clear();
							rSet.setDataFromEvent(event);
							event.setFirstDate(rSet.calculateFirstDate());
							event.setLastDate(rSet.calculateLastDateWithDuration(event.getDuration()));
						} else {
							event.setFirstDate(event.getDtStart());
							event.setLastDate(event.getDtEnd());
						}
						long advance = KiwiReminder.maxAdvanceSecondsInReminders(event.getReminders()) * 1000;
						event.setReminderFirstDate(new Date(event.getFirstDate().getTime() - advance));
						event.setReminderLastDate(new Date(event.getLastDate().getTime() - advance));
						events.add(event);
					}
				}
				if (events.size() <= 0)
					events = null;
				setEvents(events);
			}
		}
		
	}

}
