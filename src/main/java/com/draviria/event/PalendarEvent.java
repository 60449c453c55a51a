/*
 * Holds one calendar event as received in JSON, along with its creator, attendance and timing
 * details. The JSON constructor reads each field through WebUtils helpers with a fallback for a
 * missing key: "" for text and 0 for numbers. It also turns the is_repeat and is_allday integers
 * into booleans and copies a two-element geo array into geos. The other constructor leaves all
 * fields at their Java defaults. Getters and setters expose the fields, and toString formats them
 * into one line.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PalendarEvent {

	private String title;

	private String location;

	private String creatorName;

	private String creatorAvatarUrl;

	private String labelKey;

	/**
	 * Read from "event_id"; like the other int and long fields, it stays 0 when its key is
	 * missing.
	 */
	private int eventId = 0;

	private int eventType = 0;

	private int creatorId = 0;

	/**
	 * Filled from "is_attend", while loopCount comes from "acount" and newsFeedCount from "feeds";
	 * the field names differ from the JSON keys, so trace a server field by its key.
	 */
	private int attendState = 0;

	private int loopCount = 0;

	private int newsFeedCount = 0;

	private int categoryType = 0;

	/**
	 * Read from "st_timestamp", alongside endTimeStamp from "end_timestamp" and
	 * lastUpdateTimeStamp from "last_change".
	 */
	private long createTimeStamp = 0;

	private long endTimeStamp = 0;

	private long lastUpdateTimeStamp = 0;

	private boolean isRepeat = false;

	private boolean isAllDay = false;

	/**
	 * Holds the values at index 0 and index 1 of the JSON "geo" array; it is package-private, so
	 * classes in com.draviria.event can read and write it directly.
	 */
	double geos[] = { 0, 0 };

	// The arguments are not stored.
	public PalendarEvent(String title, String location) {

	}

	/**
	 * Every field gets an explicit fallback, so unlike the two-argument constructor the text
	 * fields become "" instead of staying null.
	 */
	public PalendarEvent(JSONObject json) {
		this.title = WebUtils.getJsonString(json, "title", "");
		this.location = WebUtils.getJsonString(json, "location", "");
		this.creatorName = WebUtils.getJsonString(json, "creator_name", "");
		this.creatorAvatarUrl = WebUtils.getJsonString(json, "creator_avatar",
				"");
		this.labelKey = WebUtils.getJsonString(json, "label_key", "");
		this.eventId = WebUtils.getJsonInt(json, "event_id", 0);
		this.eventType = WebUtils.getJsonInt(json, "type", 0);
		this.creatorId = WebUtils.getJsonInt(json, "creator_id", 0);
		this.attendState = WebUtils.getJsonInt(json, "is_attend", 0);
		this.loopCount = WebUtils.getJsonInt(json, "acount", 0);
		this.newsFeedCount = WebUtils.getJsonInt(json, "feeds", 0);
		this.categoryType = WebUtils.getJsonInt(json, "category_id", 0);

		this.createTimeStamp = WebUtils.getJsonLong(json, "st_timestamp",
				(long) 0);
		this.endTimeStamp = WebUtils.getJsonLong(json, "end_timestamp",
				(long) 0);
		this.lastUpdateTimeStamp = WebUtils.getJsonLong(json, "last_change",
				(long) 0);
		// Only the exact value 1 counts as true; 0, 2 or a missing key all give false.
		this.isRepeat = (WebUtils.getJsonInt(json, "is_repeat", 0) == 1) ? true
				: false;
		this.isAllDay = (WebUtils.getJsonInt(json, "is_allday", 0) == 1) ? true
				: false;

		JSONArray geoArray = WebUtils.getJsonArray(json, "geo");
		// Needs at least two elements; extra elements are ignored, and a null or shorter array
		// leaves geos at {0, 0}.
		if (geoArray != null && geoArray.length() > 1) {
			// If reading index 1 fails after index 0 succeeded, geos[0] keeps the new value while
			// geos[1] stays 0; the exception is only logged.
			try {
				this.geos[0] = geoArray.getDouble(0);
				this.geos[1] = geoArray.getDouble(1);
			} catch (JSONException e) {
				LogUtils.w(e, "");
			}
		}

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getCreatorAvatarUrl() {
		return creatorAvatarUrl;
	}

	public void setCreatorAvatarUrl(String creatorAvatarUrl) {
		this.creatorAvatarUrl = creatorAvatarUrl;
	}

	public String getLabelKey() {
		return labelKey;
	}

	public void setLableKey(String lableKey) {
		this.labelKey = lableKey;
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(int creatorId) {
		this.creatorId = creatorId;
	}

	public int getAttendState() {
		return attendState;
	}

	public void setAttendState(int attendCount) {
		this.attendState = attendCount;
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int accountCount) {
		this.loopCount = accountCount;
	}

	public int getNewsFeedCount() {
		return newsFeedCount;
	}

	public void setNewsFeedCount(int feedsCount) {
		this.newsFeedCount = feedsCount;
	}

	public long getCreateTimeStamp() {
		return createTimeStamp;
	}

	public void setCreateTimeStamp(long createTimeStamp) {
		this.createTimeStamp = createTimeStamp;
	}

	public long getEndTimeStamp() {
		return endTimeStamp;
	}

	public void setEndTimeStamp(long endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}

	public long getLastUpdateTimeStamp() {
		return lastUpdateTimeStamp;
	}

	public void setLastUpdateTimeStamp(long lastUpdateTimeStamp) {
		this.lastUpdateTimeStamp = lastUpdateTimeStamp;
	}

	public boolean isRepeat() {
		return isRepeat;
	}

	public void setRepeat(boolean isRepeat) {
		this.isRepeat = isRepeat;
	}

	/**
	 * Arguments follow the placeholder order, so adding a field means adding both a placeholder
	 * and an argument at the same position; loopCount is printed under the accountCount label and
	 * categoryType under categoryId.
	 */
	public String toString() {
		return LangUtils
				.format("title: %s , location: %s , creatorName: %s , creatorAvatarUrl : %s ,"
						+ " labelKey: %s, eventId \ufffd\ufffd %d,"
						+ "  eventType \ufffd\ufffd %d, creatorId \ufffd\ufffd %d, attendState \ufffd\ufffd %d,"
						+ " accountCount \ufffd\ufffd %d, newsFeedCount \ufffd\ufffd %d, categoryId: %d "
						+ "createTimeStamp %d,endTimeStamp %d,lastUpdateTimeStamp %d "
						+ "isRepeat :%s, isAllDay :%s", title, location,
						creatorName, creatorAvatarUrl, labelKey, eventId,
						eventType, creatorId, attendState, loopCount,
						newsFeedCount, categoryType, createTimeStamp,
						endTimeStamp, lastUpdateTimeStamp, isRepeat, isAllDay);
	}

}
