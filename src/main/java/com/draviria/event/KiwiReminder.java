/*
 * Models one reminder attached to a calendar event, identified by eventUID and eventRID, that
 * fires a set amount of time before the event. It converts to and from two flat key-value forms, a
 * HashMap and an org.json JSONObject. Both forms use the same short keys and store the two enums
 * by ordinal, so either form parsed back restores the same fields. fireDateRelativeToDate and
 * advanceSeconds turn advance and unit into a time offset. equals compares reminders through a
 * formatted string of every field except ID.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class KiwiReminder implements Serializable{
	private static final long serialVersionUID = 12480480463765886L;
	/**
	 * Stored as its ordinal under key "t", so inserting or reordering constants changes how saved
	 * reminders are read back.
	 */
	public static enum ReminderType {                  
        ReminderTypeNone,
        ReminderTypeEmail,
        ReminderTypeSMS,
        ReminderTypePopup,
        ReminderTypeAll
	};
	
	/**
	 * Stored as its ordinal under "tu"; fireDateRelativeToDate, summary and advanceSeconds each
	 * branch over these constants.
	 */
	public static enum TimeUnit {                      
		TimeUnitSec,
		TimeUnitMin,
		TimeUnitHour,
		TimeUnitDay,
		TimeUnitWeek
	};
	
	private String key;                             
	private ReminderType type;                   
	private TimeUnit unit;                          
	/**
	 * Count of units before the event; 0 means the reminder fires at the event time itself.
	 */
	private int advance;                            
	private String eventUID;                       
	private String eventRID;                        
	private long ID;
	
	/**
	 * Strings start empty rather than null, so a fresh reminder formats and serializes without
	 * null text; type ends as ReminderTypePopup because the second assignment replaces the first.
	 */
	public KiwiReminder() {
		key = "";
		type = ReminderType.ReminderTypeNone;
		unit = TimeUnit.TimeUnitSec;
		advance = 0;
		eventUID = "";
		eventRID = "";
		ID = 0;
		type = ReminderType.ReminderTypePopup;
	}
	
	/**
	 * Returns null for a null map; otherwise starts from constructor defaults and overwrites only
	 * the fields whose keys are present.
	 */
	public static KiwiReminder reminderFromPropertiesDictionary(HashMap<String, Object> dic){
		if(dic == null)
			return null;
		KiwiReminder reminder = new KiwiReminder();
		reminder.parseDataFromPropertiesDictionary(dic);
		return reminder;
	}
	
	public static KiwiReminder reminderFromJsonDictionary(JSONObject dic){
		if(dic == null)
			return null;
		KiwiReminder reminder = new KiwiReminder();
		reminder.parseDataFromJson(dic);
		return reminder;
	}
	
	/**
	 * A null type or unit is written as ordinal 0, which reads back as ReminderTypeNone or
	 * TimeUnitSec.
	 */
	public HashMap<String, Object> propertiesDictionary(){
		HashMap<String, Object> dic = new HashMap<String, Object>();
		
		dic.put("_ID", Long.valueOf(ID));
		dic.put("k", key);
		dic.put("t", Integer.valueOf(type != null ? type.ordinal() : 0));
		dic.put("tu", Integer.valueOf(unit != null ? unit.ordinal() : 0));
		dic.put("ta", Integer.valueOf(advance));
		dic.put("event_uid", eventUID);
		dic.put("event_rid", eventRID);
		return dic;
	}
	
	/**
	 * Same keys and values as propertiesDictionary; a JSONException is printed and the partly
	 * filled object is still returned.
	 */
	public JSONObject propertiesJsonDictionary(){
		JSONObject dic = new JSONObject();
		try {
			dic.put("_ID", Long.valueOf(ID));
			dic.put("k", key);
			dic.put("t", Integer.valueOf(type != null ? type.ordinal() : 0));
			dic.put("tu", Integer.valueOf(unit != null ? unit.ordinal() : 0));
			dic.put("ta", Integer.valueOf(advance));
			dic.put("event_uid", eventUID);
			dic.put("event_rid", eventRID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dic;
	}
	
	/**
	 * Two reminders are equal when eventUID, eventRID, key, type, unit and advance all match; ID
	 * is ignored, so reminders differing only in ID compare equal.
	 */
	public boolean equals(Object obj){
		if(obj == this)
			return true;
		else if(obj instanceof KiwiReminder)
			return equalString().equals(((KiwiReminder)obj).equalString());
		return false;
	}
	
	/**
	 * Unknown keys are skipped, and keys absent from dic leave the current field values unchanged.
	 */
	public void parseDataFromJson(JSONObject dic){
		if(dic == null)
			return;
		else {
			Iterator<?> i = dic.keys();
			String key = null;
			Object value = null;
			while(i.hasNext()) {
				key = (String)i.next();
				value = WebUtils.getJsonValue(dic, key);
				if(key.equals("_ID"))
					setID(LangUtils.parseLong(value, (long)0));
				else if(key.equals("k"))
					setKey((String)value);
				else if(key.equals("t"))
					setType(LangUtils.getEnumObj(ReminderType.values(), value));
				else if(key.equals("tu"))
					setUnit(LangUtils.getEnumObj(TimeUnit.values(), value));
				else if(key.equals("ta"))
					setAdvance(LangUtils.parseInt(value, 0));
				else if(key.equals("event_uid"))
					setEventUID((String)value);
				else if(key.equals("event_rid"))
					setEventRID((String)value);
			}
		}
	}
	
	/**
	 * Mirrors parseDataFromJson key for key, so both stored forms decode the same way.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dic){
		if(dic == null)
			return;
		else {
			Set<Map.Entry<String, Object>> entrys = dic.entrySet();
			String key = null;
			Object value = null;
			for(Map.Entry<String, Object> entry : entrys) {
				key = entry.getKey();
				value = entry.getValue();
				if(key.equals("_ID"))
					setID(LangUtils.parseLong(value, (long)0));
				else if(key.equals("k"))
					setKey((String)value);
				else if(key.equals("t"))
					setType(LangUtils.getEnumObj(ReminderType.values(), value));
				else if(key.equals("tu"))
					setUnit(LangUtils.getEnumObj(TimeUnit.values(), value));
				else if(key.equals("ta"))
					setAdvance(LangUtils.parseInt(value, 0));
				else if(key.equals("event_uid"))
					setEventUID((String)value);
				else if(key.equals("event_rid"))
					setEventRID((String)value);
			}
		}
	}
	
	/**
	 * Returns date moved earlier by advance units: interval is in seconds, is scaled by 1000 into
	 * milliseconds, then negated. For example advance 15 with TimeUnitMin gives 900 seconds, so
	 * the result is 900000 ms, or 15 minutes, before date. unit must not be null, since switching
	 * on a null enum throws NullPointerException.
	 */
	public Date fireDateRelativeToDate(Date date){
		long interval = 0;
		switch (unit) {
		case TimeUnitSec:
			interval = 1 * advance;
			break;
		case TimeUnitMin:
			interval = 1 * 60 * advance;
			break;
		case TimeUnitHour:
			interval = 1 * 60 * 60 * advance;
			break;
		case TimeUnitDay:
			interval = 1 * 60 * 60 * 24 * advance;
			break;
		case TimeUnitWeek:
			interval = 1 * 60 * 60 * 24 * 7 * advance;
			break;
		default:
			interval = 1 * advance;
			break;
		}
		return LangUtils.dateByAddingTimeInterval(date, 0 - 1000 * interval);
	}
	
	/**
	 * Only advance values above 1 take the plural unit, so advance 1 gives "reminder: 1 minute"
	 * and advance 2 gives "reminder: 2 minutes".
	 */
	public String summary() {
		if(advance == 0)
			return "at time of event";
		else{
			String unitStr = null;
			boolean complexNumber = advance > 1;
			switch (unit) {
			case TimeUnitSec:
				unitStr = complexNumber ? "seconds" : "second";
				break;
			case TimeUnitMin:
				unitStr = complexNumber ? "minutes" : "minute";
				break;
			case TimeUnitHour:
				unitStr = complexNumber ? "hours" : "hour";
				break;
			case TimeUnitDay:
				unitStr = complexNumber ? "days" : "day";
				break;
			case TimeUnitWeek:
				unitStr = complexNumber ? "weeks" : "week";
				break;
			default:
				break;
			}
			return LangUtils.format("reminder: %d %s", advance, unitStr);
		}
	}
	
	/**
	 * Converts advance to seconds, e.g. 2 with TimeUnitHour gives 7200; a unit matching none of
	 * the branches, such as null, is treated as minutes.
	 */
	public long advanceSeconds(){
		long unitSec;
		if(unit == TimeUnit.TimeUnitSec)
			unitSec = 1;
		else if(unit == TimeUnit.TimeUnitMin)
			unitSec = 60;
		else if(unit == TimeUnit.TimeUnitHour)
			unitSec = 3600;
		else if(unit == TimeUnit.TimeUnitDay)
			unitSec = 86400;
		else if(unit == TimeUnit.TimeUnitWeek)
			unitSec = 604800;
		else
			unitSec = 60;
		
		return advance * unitSec;
	}
	
	/**
	 * A null or empty list returns the starting value 0; otherwise the running value is folded
	 * through LangUtils.max with each reminder's advanceSeconds.
	 */
	public static long maxAdvanceSecondsInReminders(ArrayList<KiwiReminder> reminders){
		long maxAdvance = 0;
		if(reminders != null){
			for(KiwiReminder rem : reminders){
				Long temp = LangUtils.max(maxAdvance, rem.advanceSeconds());
				maxAdvance = temp.longValue();
			}
		}
		return maxAdvance;
	}
	
	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public ReminderType getType() {
		return type;
	}

	public void setType(ReminderType type) {
		this.type = type;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}

	public int getAdvance() {
		return advance;
	}

	public void setAdvance(int advance) {
		this.advance = advance;
	}

	public String getEventUID() {
		return eventUID;
	}

	public void setEventUID(String eventUID) {
		this.eventUID = eventUID;
	}

	public String getEventRID() {
		return eventRID;
	}

	public void setEventRID(String eventRID) {
		this.eventRID = eventRID;
	}
	
	public String toString() {
		return super.toString()
				+"{ID" +": " + ID
				+" "+"key" +": " + key
				+" "+"type" +": " + type
				+" "+"unit" +": " + unit
				+" "+"advance" +": " + advance
				+" "+"eventUID" +": " + eventUID
				+" "+"eventRID" +": " + eventRID
				+"}";
	}
	
	/**
	 * Joins the compared fields with underscores; type and unit must be non-null here because
	 * their ordinals are read directly.
	 */
	private String equalString(){
		return LangUtils.format("%s_%s_%s_%d_%d_%d", eventUID, eventRID, key, type.ordinal(), unit.ordinal(), advance);
	}
	
	/**
	 * Copies every field including ID into a fresh reminder; the strings and enum constants are
	 * shared by reference.
	 */
	public KiwiReminder copy(){
		KiwiReminder reminder = new KiwiReminder();
		reminder.advance = advance;
		reminder.eventRID = eventRID;
		reminder.eventUID = eventUID;
		reminder.ID = ID;
		reminder.key = key;
		reminder.type = type;
		reminder.unit = unit;
		return reminder;
	}
	
}
