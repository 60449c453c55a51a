/*
 * Has no state or methods; KiwiManager.initialize stores one instance in notificationManager.
 */
package com.draviria.manager;

public class KiwiNotificationManager {
}
