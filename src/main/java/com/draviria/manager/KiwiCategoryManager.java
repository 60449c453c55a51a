package com.draviria.manager;

/**
 * Held by KiwiManager.categoryManager; nothing in the app calls into it yet.
 */
public class KiwiCategoryManager {

	/**
	 * Holds no state, so creating one has no effects.
	 */
	public KiwiCategoryManager() {
	}
}
