package com.teltelix.kiwi;

/**
	Permission names declared by the application.
*/
public final class Manifest {
	/**
	 * Names match the permission strings the application declares in its manifest.
	 */
	static public final class permission {
		static public final String C2D_MESSAGE = "com.teltelix.kiwi.permission.C2D_MESSAGE";
		static public final String MAPS_RECEIVE = "com.teltelix.kiwi.MAPS_RECEIVE";
	}
}
