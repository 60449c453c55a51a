package com.draviria.view.interfac;

/**
 * Lets a page tell its pager adapter that the data behind the pages changed.
 */
public interface NotifyDataChange {
	/**
	 * Called after the data changes, so the adapter can redraw its pages.
	 */
	void notifyDataChanged();
}
