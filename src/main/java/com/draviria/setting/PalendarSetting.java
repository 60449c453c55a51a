/*
 * Client for the user's settings endpoints, acting as the delegate of every request it starts. The
 * update methods POST form parameters, and getPalendarSetting issues a plain request. Responses
 * arrive in requestFinished, which dispatches on the request URL; only the calendar-settings fetch
 * is stored back into the fields. updatePalendarSetting sends whatever the fields hold, either the
 * initial defaults or the last fetched values, so the fetch should finish first.
 */
package com.draviria.setting;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalendarSetting implements UrlRequest.RequestDelegate{
	
	//general url
	private static  final String UPDATE_PERSON_SETTING = "user/json_update_general_setting";
	
	//palendar urls
	private static  final String GET_PALENDAR_SETTING = "user/json_calendar_settings";
	private static  final String UPDATE_PALENDAR_SETTING = "user/json_update_calendar_settings";
	
	//notify urls
	private static  final String GET_NOTIFY_SETTING = "user/json_notifysettings";
	private static  final String UPDATE_NOTIFY_SETTING = "user/json_set_notifysettings";
	
	//palendar json values
    private String country;
	//Time Zone
	private String timeZone;
	//date format
	private String dateFormatter;
	//time format
	private String timeFormatter;
	
	private String defaultLabel;
	/**
	 * Defaults before any fetch. After a fetch, keys missing from the response become 0, so
	 * defaultEventType and defaultView lose their initial 2 and 1.
	 */
	private int defaultEventLengh = 0;
	private int defaultEventType = 2;
	private int startWeek = 0;
	private int defaultView = 1;
	
	
	
	public void updatePersonSetting(String firstName,String lastName, String headPic, String password){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The two names are sent as one JSON array string, for example ["Ann","Lee"].
		JSONArray names = new JSONArray();
        names.put(firstName);
        names.put(lastName);
		params.put("name", names.toString());
		params.put("headpic", headPic);
		params.put("password", password);
		URL url = WebUtils.createURL(UPDATE_PERSON_SETTING);
		UrlRequest r = new UrlRequest(url);
		r.addPostParams(params);
        r.setDelegate(this);
        r.start();
	}
	
	public void getPalendarSetting(){
		URL url = WebUtils.createURL(GET_PALENDAR_SETTING);
		UrlRequest r = new UrlRequest(url);
        r.setDelegate(this);
        r.start();
	}
	
	public void updatePalendarSetting(){
		HashMap<String, Object> params = new HashMap<String, Object>();
		// All calendar settings travel as a single "settings" form field holding a JSON string.
		JSONObject json = new  JSONObject();
		try{
			json.put("country", this.country);
			json.put("time_zone", this.timeZone);
			json.put("date_format", this.dateFormatter);
			json.put("time_format", this.timeFormatter);
			json.put("default_event_length", this.defaultEventLengh);
			json.put("default_label", this.defaultLabel);
			json.put("default_event_type", this.defaultEventType);
			json.put("start_of_week", this.startWeek);
			json.put("default_view", this.defaultView);
		} catch (JSONException e) {
			// On a put failure the error is logged and the partly built object is still sent.
			LogUtils.e(e, "failed to put json");
		}
		params.put("settings", json.toString());
		URL url = WebUtils.createURL(UPDATE_PALENDAR_SETTING);
		UrlRequest r = new UrlRequest(url);
		r.addPostParams(params);
        r.setDelegate(this);
        r.start();
	}
	

	
	
	public void updateNotifySetting(String firstName,String lastName, String headPic, String password){
		HashMap<String, Object> params = new HashMap<String, Object>();
		JSONObject json = new  JSONObject();
		try{
			json.put("invitation", this.country);
			json.put("event_update", this.timeZone);
			json.put("reply", this.dateFormatter);
		} catch (JSONException e) {
			LogUtils.e(e, "failed to put json");
		}
		params.put("settings", json.toString());
		URL url = WebUtils.createURL(UPDATE_NOTIFY_SETTING);
		UrlRequest r = new UrlRequest(url);
		r.addPostParams(params);
        r.setDelegate(this);
        r.start();
	}
	

	/**
	 * Failures are ignored; the fields keep their previous values.
	 */
	@Override
	public void requestFailed(@CheckForNull UrlRequest failRequest, int statusCode) {
		
	}

	@Override
	public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
		String url = finishedRequest.getUrl().toString();
		// The body is decoded as UTF-8, with "" when there is no data.
		String con = LangUtils.utf8String(finishedRequest.getData(), "");
		LogUtils.w("con %s", con);
		
        // Only the calendar fetch updates state; update responses are just logged.
        if (url.contains(GET_PALENDAR_SETTING)) {
        	savePalendarSetting(con);
        } else if (url.contains(UPDATE_PALENDAR_SETTING)) {

        }
	}

	/**
	 * Missing string keys become "", and missing integer keys become 0.
	 */
	private void savePalendarSetting(String con) {
		JSONObject json = WebUtils.parseJsonObject(con);
		this.country = WebUtils.getJsonString(json,"country", "");
		this.timeZone = WebUtils.getJsonString(json,"time_zone", "");
		this.dateFormatter = WebUtils.getJsonString(json,"date_format", "");
		this.timeFormatter = WebUtils.getJsonString(json,"time_format", "");
		this.defaultLabel = WebUtils.getJsonString(json,"default_label", "");
		this.defaultEventLengh = WebUtils.getJsonInt(json,"default_event_length", 0);
		this.defaultEventType = WebUtils.getJsonInt(json,"default_event_type", 0);
		this.startWeek = WebUtils.getJsonInt(json,"start_of_week", 0);
		this.defaultView = WebUtils.getJsonInt(json,"default_view", 0);
	}
	

	
}
