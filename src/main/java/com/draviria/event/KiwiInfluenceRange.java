/*
 * Bundles three date ranges (event, reminder and event scope) so they can be passed around and
 * copied as one unit. The constructor creates all three empty, so the getters return non-null
 * values until a setter stores null. After that, copy throws NullPointerException. copy duplicates
 * each range through KiwiDateRange.copy, so the copies can be reset independently, though the Date
 * objects inside them stay shared.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

public class KiwiInfluenceRange {
	private KiwiDateRange eventRange;
	private KiwiDateRange reminderRange;
	private KiwiDateRange eventScopeRange;
	
	public KiwiInfluenceRange() {
		eventRange = new KiwiDateRange();
		reminderRange = new KiwiDateRange();
		eventScopeRange = new KiwiDateRange();
	}
	public KiwiDateRange getEventRange() {
		return eventRange;
	}
	public void setEventRange(KiwiDateRange eventRange) {
		this.eventRange = eventRange;
	}
	public KiwiDateRange getReminderRange() {
		return reminderRange;
	}
	public void setReminderRange(KiwiDateRange reminderRange) {
		this.reminderRange = reminderRange;
	}
	public KiwiDateRange getEventScopeRange() {
		return eventScopeRange;
	}
	public void setEventScopeRange(KiwiDateRange eventScopeRange) {
		this.eventScopeRange = eventScopeRange;
	}
	
	public KiwiInfluenceRange copy() {
		KiwiInfluenceRange range = new KiwiInfluenceRange();
		range.eventRange = eventRange.copy();
		range.reminderRange = reminderRange.copy();
		range.eventScopeRange = this.eventScopeRange.copy();
		return range;
	}
	public String toString() {
		return super.toString() + LangUtils.format("------{eventRange:%s, reminderRange:%s, eventScopeRange:%s}", eventRange, reminderRange, eventScopeRange);
	}

}
