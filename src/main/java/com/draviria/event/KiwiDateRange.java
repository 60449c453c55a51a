/*
 * A mutable start/end pair of java.util.Date values. The compareAndSet methods fold in one date at
 * a time through LangUtils.earlierDate and laterDate, and copy returns a separate pair that can be
 * reset on its own.
 */
package com.draviria.event;

import com.draviria.utils.LangUtils;

import java.util.Date;

public class KiwiDateRange {
	private Date startDate;
	private Date endDate;
	public Date getStartDate() {
		return startDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public void compareAndSetStartDate(Date date) {
		this.startDate = LangUtils.earlierDate(this.startDate, date);
	}
	public void compareAndSetEndDate(Date date) {
		this.endDate = LangUtils.laterDate(this.endDate, date);
	}

	public KiwiDateRange copy() {
		KiwiDateRange range = new KiwiDateRange();
		// Copies only the Date references, so mutating a Date through either range shows in both.
		range.startDate = this.startDate;
		range.endDate = this.endDate;
		return range;
	}
	public String toString() {
		return super.toString() + LangUtils.format("------{startDate:%s, endDate:%s}", startDate, endDate);
	}
	 
}
