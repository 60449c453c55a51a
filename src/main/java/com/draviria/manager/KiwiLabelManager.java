/*
 * Manages calendar labels and Google calendars stored through the database helper that KiwiManager
 * holds in a static field. User-owned labels must have unique names and unique color indexes.
 * Create, edit and delete set the dirty, deleted and last-modified flags on a label before writing
 * its row. Deletes and visibility changes that reach the database are announced through
 * KiwiManager.notifyDataChanged. Most methods read KiwiManager.databaseHelper without a check, so
 * they need KiwiManager.initSession to have created it; only some lookup and default methods test
 * it for null.
 */
package com.draviria.manager;

import com.draviria.database.KiwiDatabaseHelper;
import com.draviria.event.KiwiLabel;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;

import java.util.ArrayList;
import java.util.Date;

public class KiwiLabelManager {

    /**
     * Moves no data. The listener always gets result true, with message network_invalid in offline
     * mode and an empty message otherwise.
     */
    public void syncDataWithCallback(final KiwiManager.KiwiSyncListener listener) {
        if (KiwiManager.isOfflineMode()) {
            if (listener != null) listener.onFinish(true, "network_invalid"); 
        }
        else {
            if (listener != null) listener.onFinish(true, "");
        }
    }

    /**
     * True only if some label with this name is neither shared nor deleted, so a soft-deleted or
     * shared label does not block reuse of its name. An empty name gives false without a query.
     */
    public boolean existLabelWithName(String name) {
        if (!LangUtils.isEmpty(name)) {
            ArrayList<KiwiLabel> labels = KiwiManager.databaseHelper.labelWithName(name);
            if (labels != null) {
                for (KiwiLabel label : labels) {
                    if (!label.isShared() && !label.isDeleted()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Same rule as existLabelWithName, applied to the color index. A negative index gives false
     * without a query.
     */
    public boolean existLabelWithColorIndex(int color_index) {
        if (color_index >= 0) {
            ArrayList<KiwiLabel> labels = KiwiManager.databaseHelper.labelWithColorIndex(color_index);
            if (labels != null) {
                for (KiwiLabel label : labels) {
                    if (!label.isShared() && !label.isDeleted()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rejects an empty name, a negative color index, or a name already used by a live user label.
     * It then resets the sync fields so the row starts as a new, local, visible, non-default
     * label. On success the database-assigned ID is written back into the passed object. The
     * object's fields are changed even when the insert fails.
     */
    public boolean createLabel(KiwiLabel calendar) {
        if (LangUtils.isEmpty(calendar.getName())) return false;
        if (calendar.getColorIndex() < 0) return false;

        if (existLabelWithName(calendar.getName())) {
            return false;
        }

        // id is set by the db
        calendar.setSyncID("");

        // edited calendar on -> dirty calendar is on
        calendar.setDirty(true);
        calendar.setDeleted(false);

        // new added is user's
        calendar.setKey("");
        calendar.setDefault(false);
        calendar.setShared(false);

        // must be visualble now
        calendar.setVisible(true);

        // last modified now
        calendar.setLastModified(new Date());

        // initial values for sync on server
        calendar.setCtag("");
        calendar.setEtag("");

        long ID = KiwiManager.databaseHelper.createLabel(calendar);

        // An ID of zero or below from the insert is treated as failure, and the caller gets false.
        if (ID <= 0) {
            LogUtils.e("can't insert new calendar into database : %s", calendar);
            return false;
        }

        calendar.setID(ID);

        return true;
    }

    /**
     * Loads the stored label and copies only a changed name and color onto it; other fields of the
     * passed object are ignored. For example, renaming label 7 from Work to Home with the same
     * color checks only the name. If a live user label already has Home, it returns false and
     * nothing is written. No change at all returns true without touching the database.
     */
    public boolean editLabel(KiwiLabel calendar) {
        KiwiLabel oldLabel = KiwiManager.databaseHelper.labelWithID(calendar.getID());

        if (oldLabel == null)
            return false;

        boolean modifiyName = oldLabel.getName().equals(calendar.getName()) ? false : true;
        boolean modifiyColor = oldLabel.getColorIndex() == calendar.getColorIndex() ? false : true;

        if (!modifiyName && !modifiyColor) {
            return true;
        }

        if (modifiyName) {
            if (existLabelWithName(calendar.getName())) {
                LogUtils.w("name has used");
                return false;
            }

            oldLabel.setName(calendar.getName());
        }

        if (modifiyColor) {
            // This check runs after the new name was set on oldLabel, but nothing is saved when it
            // fails.
            if (existLabelWithColorIndex(calendar.getColorIndex())) {
                LogUtils.w("color has used");
                return false;
            }

            oldLabel.setColorIndex(calendar.getColorIndex());
        }

        // label status changed , change to dirty
        oldLabel.setDirty(true);
        oldLabel.setLastModified(new Date());

        // update database
        return KiwiManager.databaseHelper.updateLabel(oldLabel);
    }

    /**
     * Refuses negative IDs and the default label. A label with an empty key exists only locally,
     * so its row is removed. A label with a key keeps its row but is flagged deleted and dirty,
     * which also hides it from the name and color uniqueness checks.
     */
    public boolean deleteLabel(KiwiLabel calendar) {
        // delete in database
        if (calendar.getID() < 0)
            return false;
        if (calendar.isDefault())
            return false;

        boolean res;

        // user created label
        if (LangUtils.isEmpty(calendar.getKey())) {
            res = KiwiManager.databaseHelper.deleteLabel(calendar);
        }
        // sync created
        else {
            calendar.setDirty(true);
            calendar.setDeleted(true);
            calendar.setLastModified(new Date());
            res = KiwiManager.databaseHelper.updateLabel(calendar);
        }

        if (res) {
            KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLabelStatus);
        }

        return res;
    }

    public KiwiLabel labelWithID(long ID) {
        KiwiLabel label = null;
        if (KiwiManager.databaseHelper != null)
            label = KiwiManager.databaseHelper.labelWithID(ID);

        return label;
    }

    /**
     * Returns null when the database helper is absent. Otherwise it returns the stored default
     * label, falling back to the first user label (which may itself be null) when none is marked
     * default.
     */
    public KiwiLabel defaultLabel() {
        KiwiLabel defLabel = null;

        if (KiwiManager.databaseHelper == null) {
            LogUtils.d("create label +++++++++++++++++++++++");
            return defLabel;
        } else {
            defLabel = KiwiManager.databaseHelper.defaultLabel();

            if (defLabel == null) {
                defLabel = LangUtils.getFirstObj(KiwiManager.databaseHelper.userLabels());
                LogUtils.w("could not find default label");
            }

            return defLabel;
        }

    }

    /**
     * Returns null, not an empty list, when the database helper is absent.
     */
    public ArrayList<KiwiLabel> allLabels() {
        KiwiDatabaseHelper helper = KiwiManager.databaseHelper;
        return (helper != null) ? helper.labels() : null;
    }

    public ArrayList<KiwiLabel> allUserLabels() {
        return KiwiManager.databaseHelper.userLabels();
    }

    public ArrayList<KiwiLabel> allVisibleLabels() {
        return KiwiManager.databaseHelper.visibleLabels();
    }

    /**
     * The flag is set on the passed object before the update, so the object keeps the new value
     * even if the write fails. Listeners are told only on success.
     */
    public boolean setLabelVisible(KiwiLabel label, boolean visible) {
        label.setVisible(visible);

        boolean res = KiwiManager.databaseHelper.updateLabel(label);

        if (res) {
            KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLabelStatus);
        }

        return res;
    }

    /**
     * count starts at the number of labels and drops by one per successful update, so it ends as
     * the number of failures. With 5 labels and 2 failures, count is 2: listeners are notified
     * because some updates succeeded, and the method returns false. With no labels, count stays 0,
     * no notification is sent, and the result is true.
     */
    public boolean setAllLabelVisible(boolean visible) {
        ArrayList<KiwiLabel> labels = KiwiManager.databaseHelper.labels();
        int count = labels.size();

        // The whole batch of updates runs inside one transaction between beginTransaction and
        // endTransaction.
        KiwiManager.databaseHelper.beginTransaction();

        for (KiwiLabel label : labels) {
            label.setVisible(visible);

            if (KiwiManager.databaseHelper.updateLabel(label)) {
                count -= 1;
            } else
                LogUtils.e("failed update calendar : %s", label);
        }

        KiwiManager.databaseHelper.endTransaction();

        if (count != labels.size())
            KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLabelStatus);

        return count == 0;
    }

    public ArrayList<GoogleCalendar> allGoogleCalendars() {
        KiwiDatabaseHelper helper = KiwiManager.databaseHelper;
        return (helper != null) ? helper.googleCalendars() : null;
    }

    /**
     * Same fallback as defaultLabel, applied to Google calendars: null without a helper, else the
     * stored default or the first calendar.
     */
    public GoogleCalendar defaultGoogleCalendar() {
        GoogleCalendar defLabel = null;

        if (KiwiManager.databaseHelper == null) {
            return defLabel;

        } else {
            defLabel = KiwiManager.databaseHelper.defaultGoogleCalendar();

            if (defLabel == null) {
                defLabel = LangUtils.getFirstObj(KiwiManager.databaseHelper.googleCalendars());
                LogUtils.w("could not find default label");
            }

            return defLabel;
        }
    }

    /**
     * As in setLabelVisible, the object is changed before the write, and listeners hear only of a
     * successful update.
     */
    public boolean setGoogleCalendarVisible(GoogleCalendar label, boolean visible) {
        label.setVisible(visible);

        boolean res = KiwiManager.databaseHelper.updateGoogleCalendar(label);

        if (res) {
            KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLabelStatus);
        }

        return res;
    }

    public ArrayList<GoogleCalendar> allVisibleGoogleCalendars() {
        return KiwiManager.databaseHelper.visibleGoogleCalendars();
    }

    public ArrayList<GoogleCalendar> writableGoogleCalendars() {
        return KiwiManager.databaseHelper.writableGoogleCalendars();
    }
    
    public ArrayList<GoogleCalendar> writableGoogleCalendarsByConnection(KiwiConnection conn) {
        return KiwiManager.databaseHelper.writableGoogleCalendarsByConnection(conn);
    }

    /**
     * Mirrors setAllLabelVisible for Google calendars. count ends as the number of failed updates,
     * listeners are notified if any update succeeded, and true means none failed.
     */
    public boolean setAllGoogleCalendarVisible(boolean visible) {
        ArrayList<GoogleCalendar> labels = KiwiManager.databaseHelper
                .googleCalendars();
        int count = labels.size();

        KiwiManager.databaseHelper.beginTransaction();

        for (GoogleCalendar label : labels) {
            label.setVisible(visible);

            if (KiwiManager.databaseHelper.updateGoogleCalendar(label)) {
                count -= 1;
            } else
                LogUtils.e("failed update calendar : %s", label);
        }

        KiwiManager.databaseHelper.endTransaction();

        if (count != labels.size())
            KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLabelStatus);

        return count == 0;
    }
    
    /**
     * An ID of zero or below, or a missing database helper, gives null without a query.
     */
    public GoogleCalendar googleCalendarWithID(long id) {
        if (id <= 0 || KiwiManager.databaseHelper == null) return null;
        
        return KiwiManager.databaseHelper.googleCalendarWithID(id);  
    }
}
