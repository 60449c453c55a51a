package com.draviria.google.calendar;

import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of a calendar's notification settings: a delivery method plus a notification type.
 */
public class GoogleNotification implements Serializable{
	private static final long serialVersionUID = 8646962194384991358L;
	private String method;//Possible values are: "email" - Reminders are sent via email. "sms" - Reminders are sent via SMS. This value is read-only and is ignored on inserts and updates. SMS reminders are only available for G Suite customers.
	private String type;//The type of notification. Possible values are: "eventCreation" - Notification sent when a new event is put on the calendar. "eventChange" - Notification sent when an event is changed. "eventCancellation" - Notification sent when an event is cancelled. "eventResponse" - Notification sent when an attendee responds to the event invitation. "agenda" - An agenda with the events of the day (sent out in the morning).
	
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public GoogleNotification(String method,String type) {
		this.method = method;
		this.type = type;
	}
	public GoogleNotification() {
	}
	/**
	 * Returns null for null input; missing fields become empty strings.
	 */
	public static GoogleNotification createNotificationByJson(JSONObject json) {
		GoogleNotification notification = null;
		if (json == null) {
			notification = null;
		}else {
			notification = new GoogleNotification();
			notification.parseJson(json);
		}
		return notification;
	}
	/**
	 * JSON errors are swallowed; the object built so far is returned.
	 */
	public JSONObject propertiesJson() {
		JSONObject rs = new JSONObject();
		try {
			rs.put("method", method);
			rs.put("type", type);
		} catch (JSONException e) {
		}
		return rs;
	}
	public HashMap<String, Object> propertiesDict() {
		HashMap<String, Object> rs = new HashMap<String, Object>();
		rs.put("method", method);
		rs.put("type", type);
		return rs;
	}
	/**
	 * Both fields are overwritten, with "" where a key is absent.
	 */
	public void parseJson(JSONObject json) {
		this.method = WebUtils.getJsonString(json, "method", "");
		this.type = WebUtils.getJsonString(json, "type", "");
	}
}
