package com.draviria.view.interfac;

/**
 * Implemented by the activity hosting the month calendar; DateWidgetDayCell casts its Context to it.
 */
public interface UpdateCalendar {
	/**
	 * DateWidgetDayCell casts its Context, so the hosting activity must implement all three.
	 */
	void updatePreMonth();

	void updateNextMonth();

	void hideMainCalendar();
}
