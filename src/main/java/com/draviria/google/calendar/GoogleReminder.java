/*
 * One event reminder, made of a delivery method and a lead time in minutes before the event start.
 * It converts to JSON and to a map under the keys "method" and "minutes", is rebuilt from JSON
 * with defaults for missing fields, and is Serializable.
 */
package com.draviria.google.calendar;

import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleReminder implements Serializable{
	private static final long serialVersionUID = 2314201934035405266L;
	private String method;//popup/email/sms
	private int minutes;//minutes before the event start
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public int getMinutes() {
		return minutes;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public GoogleReminder(String method,int minutes) {
		this.method = method;
		this.minutes = minutes;
	}
	public GoogleReminder() {
	}
	/**
	 * A null object yields null. A missing "method" becomes "" and a missing "minutes" becomes 0.
	 */
	public static GoogleReminder createRemingerByJson(JSONObject json) {
		GoogleReminder reminder = null;
		if (json == null) {
			reminder = null;
		}else {
			reminder = new GoogleReminder();
			reminder.parseJson(json);
		}
		return reminder;
	}
	public JSONObject propertiesJson() {
		JSONObject rs = new JSONObject();
		try {
			rs.put("method", method);
			rs.put("minutes", minutes);
		} catch (JSONException e) {
		}
		return rs;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean rs = false;
		if (o != null && o instanceof GoogleReminder) {
			if (o == this) {
				rs = true;
			}else {
				rs = GoogleUtils.isSame(method, ((GoogleReminder)o).getMethod());
				// Both fields must match: popup/10 equals popup/10, but not email/10 or popup/15.
				rs = rs && GoogleUtils.isSame(minutes, ((GoogleReminder)o).getMinutes());
			}
		}
		return rs;
	}
	
	
	@Override
	public String toString() {
		// Appends the JSON form after the default identity string, which makes logged reminders
		// readable.
		return super.toString()+"------------"+propertiesJson();
	}
	
	
	public HashMap<String, Object> propertiesDict() {
		HashMap<String, Object> rs = new HashMap<String, Object>();
		rs.put("method", method);
		rs.put("minutes", minutes);
		return rs;
	}
	
	
	public void parseJson(JSONObject json) {
		this.method = WebUtils.getJsonString(json, "method", "");
		// A missing "minutes" becomes 0, which places the reminder at the event start itself.
		this.minutes = WebUtils.getJsonInt(json, "minutes", 0);
	}
}
