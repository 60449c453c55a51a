package com.draviria.manager;

import com.draviria.contact.KiwiContact;
import com.draviria.database.KiwiContactDatabase;
import com.draviria.event.KiwiEvent;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;

/**
 * The user's contacts (people to invite), kept in the per-user KiwiContactDatabase. The backend
 * has no contacts interface, so the list is built locally: from the guests of the stored events
 * (syncDataWithCallback) and from guests typed in by hand (addContact). Created in
 * KiwiManager.initSession, once a user is signed in.
 */
public class KiwiContactManager {

	private KiwiContactDatabase contactDB;

	public KiwiContactManager() {
		// Opens the per-user database. Pair with close().
		contactDB = new KiwiContactDatabase();
	}

	/**
	 * Adds every guest of the local events that is not stored yet (the signed-in user is left
	 * out), then sends KiwiDataNotifyTypeContact, which GuestAddActivity waits for when its list
	 * is empty. Runs on the caller's thread; initSession calls it off the main thread.
	 */
	public void syncDataWithCallback(KiwiManager.KiwiSyncListener listener) {
		int added = 0;
		// Only events that have a guest list are loaded.
		ArrayList<KiwiEvent> events = KiwiManager.databaseHelper.eventsWithFilter("attendees is not null");
		if (events != null) {
			for (KiwiEvent event : events) {
				ArrayList<KiwiContact> guests = event.getContacts();
				if (guests == null)
					continue;
				for (KiwiContact guest : guests) {
					// The containsContact check keeps reruns from inserting duplicates. Only
					// inserts that return a row id above 0 are counted.
					if (!guest.isSelf() && LangUtils.isNotEmpty(guest.getAddress())
							&& !contactDB.containsContact(guest) && contactDB.insertContact(guest) > 0) {
						added++;
					}
				}
			}
		}
		LogUtils.d("contacts sync: %d added from local events", added);

		// Sent even when nothing was added, so screens waiting on an empty list stop waiting.
		KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeContact);
		if (listener != null) {
			// Always reports success. Failed inserts show only in the logged count.
			listener.onFinish(true, null);
		}
	}

	/**
	 * Stores the contact unless one with the same type and address exists; there is nothing to
	 * upload it to.
	 */
	public void addContact(KiwiContact contact, KiwiManager.KiwiSyncListener listener) {
		// A contact that is already stored counts as success. A null contact gives false.
		boolean result = contact != null
				&& (contactDB.containsContact(contact) || contactDB.insertContact(contact) > 0);
		if (listener != null) {
			listener.onFinish(result, null);
		}
	}

	/**
	 * With withFacebook true, e-mail and Facebook contacts; otherwise e-mail contacts only. Rows
	 * with the same puid are merged into the first one's related contacts.
	 */
	public ArrayList<KiwiContact> getDistinctContacts(boolean withFacebook) {
		return contactDB.getDistinctContacts(withFacebook);
	}

	/**
	 * E-mail contacts with this address that have a real avatar; null when there are none.
	 */
	public ArrayList<KiwiContact> getContactByEmailForAvatar(String email) {
		return contactDB.contactsByEmailForFindAvatar(email);
	}

	public void close() {
		contactDB.close();
	}
}
