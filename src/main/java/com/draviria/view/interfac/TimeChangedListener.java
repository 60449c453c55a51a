package com.draviria.view.interfac;

/**
 * Called by TimeChangedReceiver when the date or time changes.
 */
public interface TimeChangedListener {
	/**
	 * Called for time changes as well as date changes.
	 */
	void onDateChangedListener();
}
