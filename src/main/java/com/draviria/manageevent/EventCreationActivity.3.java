package com.draviria.manageevent;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen for editing an event. On save, edited fields are copied into mKiwiEvent, the event is
 * saved in the background, and the event goes back to the caller as the activity result.
 */
public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener {
    protected KiwiEventCategory.EventCategory categoryID;

    /**
     * The four outcomes of the "this / following / all" popup. Each outcome except cancel sets
     * span before saving.
     */
    private interface IDoChooseAllFollwingThis {
        void chooseThis();

        void chooseAll();

        void chooseFollowing();

        void chooseCancel();
    }

    private EditText mEdittxtEventTitle;

    private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;

    private KiwiContact mKiwiContactOrganizer;

    private Date mRecurrenceEventOriginalStartDate;
    // flag for change
    private volatile boolean posterIsChanged;
    /**
     * Each flag gates one field in updateEvent. A field whose flag is unset keeps its stored value
     * even if the matching member holds something else.
     */
    private volatile boolean titleIsChanged;
    private volatile boolean timeStartIsChanged;
    private volatile boolean timeEndIsChanged;
    private volatile boolean locationIsChanged;

    private volatile boolean descriptionIsChanged;
    private volatile boolean typeIsChanged;

    private volatile boolean categoryIsChanged;
    private volatile boolean repeatIsChanged;
    private volatile boolean reminderIsChanged;
    private volatile boolean labelIsChanged;
    private volatile boolean shareStatusIsChanged;
    private volatile boolean dateStatusIsChanged;
    private volatile boolean guestsListIsChanged;
    /**
     * Read with isMultiChoose and guestsListIsChanged to decide whether the user must choose which
     * occurrences to change.
     */
    private boolean repeatFlag;
    private boolean isMultiChoose;
    private ArrayList<GoogleReminder> googleReminders;

    private boolean isRepeat;
    private KiwiLabel label;
    private String strForLocation;
    private String strDescription;

    private ArrayList<KiwiContact> contacts;
    private boolean allDay;
    private String picture;
    private ArrayList<KiwiReminder> reminders;
    private KiwiEvent.EventType type;
    private KiwiEvent mKiwiEvent;
    private KiwiEvent mKiwiEventInit;
    private boolean mIsGoogleEvent;

    private boolean canShare;
    private String repeatSummary;
    private Date dtStart;
    private Date dtEnd;
    private Date dtAlldayStart;
    private Date dtAlldayEnd;
    /**
     * Set just before each save and read by the save task. It must be assigned before execute()
     * runs.
     */
    private KiwiEventManager.KiwiSpan span;
    private Date lastModified;

    // Copies the edited fields into the event and saves it, asking which occurrences to change when needed.
    private void updateEvent() {
        LogUtils.d("dddddddddddddd updateEvent:%s", mIsGoogleEvent);
        // Local events and Google events are saved by different rules. Only the Google branch sets
        // end-of-day, remembers the original start, and uses GoogleEvent setters.
        if (!mIsGoogleEvent) {
            mKiwiEvent.setDirty(true);
            mKiwiEvent.setLastModified(lastModified);
            if (posterIsChanged) {
                mKiwiEvent.setPicture(picture);
            }
            if (titleIsChanged) {
                String strTitleString = mEdittxtEventTitle.getText().toString();
                // An empty title is never stored. The default_title string is used instead.
                if (strTitleString.length() == 0) {
                    mKiwiEvent.setTitle(getString(R.string.default_title));
                } else {
                    mKiwiEvent.setTitle(mEdittxtEventTitle.getText().toString());
                }
            }

            // All-day events take dtAlldayStart/dtAlldayEnd, and timed events take dtStart/dtEnd.
            // A null date leaves the stored date unchanged.
            if (timeStartIsChanged) {
                if (allDay) {
                    if (dtAlldayStart != null) {
                        mKiwiEvent.setDtStart(dtAlldayStart);
                    }
                    if (dtAlldayEnd != null) {
                        mKiwiEvent.setDtEnd(dtAlldayEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                } else {
                    mKiwiEvent.setAllDay(allDay);
                    if (dtStart != null) {
                        mKiwiEvent.setDtStart(dtStart);
                    }
                    if (dtEnd != null) {
                        mKiwiEvent.setDtEnd(dtEnd);
                    }
                }
            }
            // This block repeats the time update, so toggling all-day alone still moves the event
            // onto the matching pair of dates.
            if (dateStatusIsChanged) {
                if (allDay) {
                    LogUtils.d("all day is checked");
                    if (dtAlldayStart != null) {
                        mKiwiEvent.setDtStart(dtAlldayStart);
                    }
                    if (dtAlldayEnd != null) {
                        mKiwiEvent.setDtEnd(dtAlldayEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                } else {
                    mKiwiEvent.setAllDay(allDay);
                    if (dtStart != null) {
                        mKiwiEvent.setDtStart(dtStart);
                    }
                    if (dtEnd != null) {
                        mKiwiEvent.setDtEnd(dtEnd);
                    }
                }
            }

            if (timeEndIsChanged) {
                if (allDay) {
                    if (dtAlldayStart != null) {
                        mKiwiEvent.setDtStart(dtAlldayStart);
                    }
                    if (dtAlldayEnd != null) {
                        mKiwiEvent.setDtEnd(dtAlldayEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                } else {
                    // A timed end-only change never touches the start date.
                    mKiwiEvent.setAllDay(allDay);
                    if (dtEnd != null) {
                        mKiwiEvent.setDtEnd(dtEnd);
                    }
                }
            }
            if (locationIsChanged) {
                mKiwiEvent.setLocation(strForLocation);
            }
            if (descriptionIsChanged) {
                mKiwiEvent.setDesc(strDescription);
            }
            if (typeIsChanged) {
                mKiwiEvent.setType(type);
            }
            if (shareStatusIsChanged) {
                mKiwiEvent.setCanInvite(canShare);
            }
            if (categoryIsChanged) {
                mKiwiEvent.setCategoryID(categoryID);
            }
            if (repeatIsChanged) {
                // A new rule drops the old exception rule, exception dates and extra dates, so old
                // exceptions never apply to the new pattern.
                if (isRepeat) {
                    mKiwiEvent.setExRule("");
                    mKiwiEvent.setExDate(null);
                    mKiwiEvent.setrDate(null);
                    mKiwiEvent.setrRule(repeatSummary);
                } else {
                    // When repeat is turned off, the exception and extra date lists become empty
                    // lists rather than null, and the rule becomes null.
                    ArrayList<Date> exDate = new ArrayList<Date>();
                    mKiwiEvent.setExRule("");
                    mKiwiEvent.setExDate(exDate);

                    ArrayList<Date> rDate = new ArrayList<Date>();
                    mKiwiEvent.setrDate(rDate);
                    mKiwiEvent.setrRule(null);
                }
            }
            if (reminderIsChanged) {
                // Reminders are passed through dealRemindersBeforSave before storing, and the
                // field is replaced with its result.
                reminders = dealRemindersBeforSave(reminders);
                mKiwiEvent.setReminders(reminders);
            }

            if (labelIsChanged) {
                // A null label leaves the stored label as it is.
                if (label != null) {
                    mKiwiEvent.setLabel(label);
                }
            }
            // The organizer is kept apart while editing. This rebuilds the full list (guests plus
            // organizer) so it can be compared with the stored contacts.
            ArrayList<KiwiContact> kiwiContactListAll;
            if (mKiwiContactListAllWithOutOrganizer != null) {
                kiwiContactListAll = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
            } else {
                kiwiContactListAll = new ArrayList<KiwiContact>();
            }

            if (mKiwiContactOrganizer != null) {
                kiwiContactListAll.add(mKiwiContactOrganizer);
            }

            // Contacts are rewritten only when the rebuilt list differs from the stored one.
            if (KiwiContact.checkListIsChanged(mKiwiEvent.getContacts(), kiwiContactListAll)) {
                if (mKiwiContactListAllWithOutOrganizer != null && mKiwiContactListAllWithOutOrganizer.size() > 0) {
                    contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
                }
                if (mKiwiContactOrganizer != null) {
                    contacts.add(mKiwiContactOrganizer);
                }

                // An empty result never replaces the stored contacts.
                if (contacts.size() != 0) {
                    mKiwiEvent.setContacts(contacts);
                    LogUtils.d(
                            "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++updatecontacts in create,contacts:%s",
                            contacts);
                }
            }
            LogUtils.d("save kiwi event %s repeatFlag %s listChanged %s", isMultiChoose, repeatFlag,
                    guestsListIsChanged);
            // The scope popup appears only for a multi-choose edit, or for a repeating event whose
            // guests changed. Otherwise the scope is chosen automatically.
            if (!isMultiChoose && !(repeatFlag && guestsListIsChanged)) {
                LogUtils.d(" repeatFlag %s ********* isMultiChoose %s", repeatFlag, isMultiChoose);
                // A non-empty recurrence ID means a single occurrence is being edited, so only
                // that occurrence is saved. Without one, the whole series is saved.
                span = LangUtils.isNotEmpty(mKiwiEvent.getRecurrenceID()) ? KiwiEventManager.KiwiSpan.PPYSpanThisEvent
                        : KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
                // The save runs asynchronously. The result carries mKiwiEvent as edited here, and
                // the activity finishes without waiting for the save.
                new saveEventAsyncTask().execute();
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("event", mKiwiEvent);
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();

            } else {
                showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {

                    @Override
                    public void chooseThis() {
                        span = KiwiEventManager.KiwiSpan.PPYSpanThisEvent;

                        new saveEventAsyncTask().execute();
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEvent);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void chooseFollowing() {
                        span = KiwiEventManager.KiwiSpan.PPYSpanFutureEvents;
                        new saveEventAsyncTask().execute();
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEvent);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void chooseCancel() {
                        // Cancel saves nothing and returns the event as it was when the screen
                        // opened, mKiwiEventInit.
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEventInit);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void chooseAll() {
                        span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
                        new saveEventAsyncTask().execute();
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEvent);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            }

        } else {
            LogUtils.d("ddddddddddddd updateGoogleEvent in create");
            mKiwiEvent.setDirty(true);
            mKiwiEvent.setLastModified(lastModified);
            if (posterIsChanged) {
                mKiwiEvent.setPicture(picture);
            }
            if (titleIsChanged) {
                String strTitleString = mEdittxtEventTitle.getText().toString();
                if (strTitleString.length() == 0) {
                    mKiwiEvent.setTitle(getString(R.string.default_title));
                } else {
                    mKiwiEvent.setTitle(mEdittxtEventTitle.getText().toString());
                }
            }
            // google all-day events end at the end of their last day
            if (allDay && dtAlldayEnd != null) {
                // The field itself is moved to the end of its day, so every later setDtEnd in this
                // branch uses the adjusted value.
                dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtAlldayEnd, mIsGoogleEvent);
            }
            if (timeStartIsChanged) {
                // The stored start is captured before it is overwritten, so the occurrence's
                // original start is still known when saving a single occurrence. This happens only
                // when the start or the all-day status changed.
                mRecurrenceEventOriginalStartDate = mKiwiEvent.getDtStart();
                if (allDay) {
                    if (dtAlldayStart != null) {
                        mKiwiEvent.setDtStart(dtAlldayStart);
                    }
                    if (dtAlldayEnd != null) {
                        mKiwiEvent.setDtEnd(dtAlldayEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                } else {
                    mKiwiEvent.setAllDay(allDay);
                    if (dtStart != null) {
                        mKiwiEvent.setDtStart(dtStart);
                    }
                    if (dtEnd != null) {
                        mKiwiEvent.setDtEnd(dtEnd);
                    }
                }
            }
            // As in the local branch, toggling all-day re-applies the dates from the matching
            // pair.
            if (dateStatusIsChanged) {
                mRecurrenceEventOriginalStartDate = mKiwiEvent.getDtStart();
                if (allDay) {

                    LogUtils.d("all day is checked");
                    if (dtAlldayStart != null) {
                        mKiwiEvent.setDtStart(dtAlldayStart);
                    }
                    if (dtAlldayEnd != null) {
                        mKiwiEvent.setDtEnd(dtAlldayEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                } else {
                    mKiwiEvent.setAllDay(allDay);
                    if (dtStart != null) {
                        mKiwiEvent.setDtStart(dtStart);
                    }
                    if (dtEnd != null) {
                        mKiwiEvent.setDtEnd(dtEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                }
            }

            if (timeEndIsChanged) {
                if (allDay) {
                    if (dtAlldayStart != null) {
                        mKiwiEvent.setDtStart(dtAlldayStart);
                    }
                    if (dtAlldayEnd != null) {
                        mKiwiEvent.setDtEnd(dtAlldayEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                } else {
                    mKiwiEvent.setAllDay(allDay);
                    if (dtEnd != null) {
                        mKiwiEvent.setDtEnd(dtEnd);
                    }
                    mKiwiEvent.setAllDay(allDay);
                }
            }
            LogUtils.d("ddddddddd dtAlldayStart:%s dtAlldayEnd:%s", dtAlldayStart, dtAlldayEnd);

            if (locationIsChanged) {
                mKiwiEvent.setLocation(strForLocation);
            }
            if (descriptionIsChanged) {
                mKiwiEvent.setDesc(strDescription);
            }
            if (typeIsChanged) {
                mKiwiEvent.setType(type);
            }
            if (shareStatusIsChanged) {
                mKiwiEvent.setCanInvite(canShare);
            }
            if (categoryIsChanged) {
                mKiwiEvent.setCategoryID(categoryID);
            }
            if (repeatIsChanged) {
                if (isRepeat) {
                    // Google stores recurrence as a list of rule strings. Here it holds exactly
                    // the one repeatSummary.
                    ArrayList<String> recurrence = new ArrayList<String>();
                    recurrence.add(repeatSummary);
                    if (LangUtils.isNotEmpty(recurrence)) {
                        ((GoogleEvent) mKiwiEvent).setRecurrence(recurrence);
                    }
                } else {
                    ((GoogleEvent) mKiwiEvent).setRecurrence(null);
                }
            }
            if (reminderIsChanged) {
                reminders = dealRemindersBeforSave(reminders);
                LogUtils.d("ddddddddddd google event reminders:%s", reminders);

                // Reminders are converted to Google reminders after the same normalisation used
                // for local events.
                googleReminders = GoogleUtils.transferRemindersFromKiwiToGoogle(reminders);
                ((GoogleEvent) mKiwiEvent).setGoogleReminders(googleReminders);
            }

            if (labelIsChanged) {
                if (label != null) {
                    ((GoogleEvent) mKiwiEvent).moveCalendar(label.getID());
                }
            }
            ArrayList<KiwiContact> kiwiContactListAll;
            if (mKiwiContactListAllWithOutOrganizer != null) {
                kiwiContactListAll = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
            } else {
                kiwiContactListAll = new ArrayList<KiwiContact>();
            }

            if (mKiwiContactOrganizer != null) {
                kiwiContactListAll.add(mKiwiContactOrganizer);
            }
            LogUtils.d(
                    "+++++++++++++++++++++++++++++  kiwiContactListAll %s contacts %s result %s",
                    kiwiContactListAll, mKiwiEvent.getContacts(),
                    !GoogleUtils.isSame(mKiwiEvent.getContacts(), kiwiContactListAll));
            // The comparison uses GoogleUtils.isSame. The list stored on change holds the guests
            // only; the organizer is not added in this branch.
            if (!GoogleUtils
                    .isSame(mKiwiEvent.getContacts(), kiwiContactListAll)) {
                if (mKiwiContactListAllWithOutOrganizer != null && mKiwiContactListAllWithOutOrganizer.size() > 0) {
                    contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
                }

                // Unlike the local branch, this also stores an empty or unchanged contacts list
                // when the lists differ.
                mKiwiEvent.setContacts(contacts);
                LogUtils.d(
                        "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++updatecontacts in create,contacts:%s",
                        contacts);
            }
            // The popup is shown for a multi-choose edit unless the edit turns repeat off. Turning
            // repeat off always saves without asking.
            if (isMultiChoose && (!repeatIsChanged || isRepeat)) {
                showChooseAllFollowingThisPopupWindow(new IDoChooseAllFollwingThis() {

                    @Override
                    public void chooseThis() {
                        span = KiwiEventManager.KiwiSpan.PPYSpanThisEvent;
                        new saveEventAsyncTask().execute();
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEvent);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void chooseFollowing() {
                        span = KiwiEventManager.KiwiSpan.PPYSpanFutureEvents;
                        new saveEventAsyncTask().execute();
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEvent);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void chooseCancel() {
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEventInit);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }

                    @Override
                    public void chooseAll() {
                        span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
                        new saveEventAsyncTask().execute();
                        Intent i = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("event", mKiwiEvent);
                        i.putExtras(bundle);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                });
            } else {
                // Without the popup, a repeating Google event is saved for this occurrence only,
                // and everything else is saved for all events.
                span = (mIsGoogleEvent && repeatFlag && !isMultiChoose) ? KiwiEventManager.KiwiSpan.PPYSpanThisEvent
                        : KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
                new saveEventAsyncTask().execute();
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("event", mKiwiEvent);
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();
            }

        }

    }
}
