package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;
import java.util.Date;

public class EventCreationActivity extends BaseActivity implements
		IPhotoListener, KiwiManager.KiwiDataNotifyListener {

	private EditText mEdittxtEventTitle;

	
	private KiwiEvent mKiwiEvent;
	private boolean   mIsGoogleEvent;

	// 0 = creating a new event, 1 = editing an existing one
	private int createOrViewEvent;

	private String strTitle;
	private String strDescription;
	private String strForLocation;
	private String repeatSummary;
	protected KiwiEventCategory.EventCategory categoryID;
	private KiwiLabel label;


	private Date dtStart;
	private Date dtEnd;

	private Date dtAlldayStart;
	private Date dtAlldayEnd;
	private ArrayList<KiwiReminder> reminders;
	private ArrayList<GoogleReminder>   googleReminders;

	private boolean allDay;
	private String picture;

	private boolean typePrivate;
	private boolean canShare;
	private boolean isRepeat;
	private Date lastModified;
	private Date created;
	private String uid2445;
	private String rid;
	private KiwiEventManager.KiwiSpan span;
	private KiwiEvent event;


	private KiwiContact selfContact;
    private ArrayList<KiwiContact> contacts;

	private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;
	private KiwiContact.KiwiContactType kiwiContactType;

	private volatile boolean posterIsChanged;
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
	private volatile boolean uploadIsFinished;
	private volatile boolean guestsListIsChanged;

	private void checkEventStatus() {

		// Change flags are only recomputed when editing (1). When creating, the flags keep
		// whatever the rest of the activity set them to.
		if (createOrViewEvent == 1) {
			
			if (!mEdittxtEventTitle.getText().toString().equals(strTitle)) {
				
				titleIsChanged = true;
			}else{
				titleIsChanged =false;
			}
		
			// For a Google event, reminderIsChanged is set to true when the reminder list equals
			// the event's own list (default-reminder case) or the settings' default list. A Google
			// event with no edited reminders list (null) never counts as changed.
			if (mIsGoogleEvent) {
				GoogleEvent ge = (GoogleEvent) mKiwiEvent;
			    reminderIsChanged = false;
				if (ge.isUseDefaultReminder()){
					if (googleReminders != null && googleReminders.equals(ge.getGoogleReminders())) {
						reminderIsChanged = true;
					}
				}else{
					if (googleReminders != null && googleReminders.equals(KiwiManager.settingManager.getDefaultGoogleReminders())) {
					    reminderIsChanged = true;
				    }
				}

			}else{
				// A local event whose stored reminders are null always counts as having changed
				// reminders, even if the edited list is also null.
				if (mKiwiEvent.getReminders()!=null&&mKiwiEvent.getReminders().equals(reminders)) {
				    
					reminderIsChanged = false;
				}
				else{
					
					reminderIsChanged = true;
				}
			}
		}
		
		else	{
			// Its result is discarded, so on the creation path this call has no effect on the
			// change flags.
			LangUtils.isNotEmpty(reminders);
		}
	}
	
	@Override
	protected boolean onLeftClick(View view) {
		boolean result;

		// check event status
		checkEventStatus();
		
		// Any pending change shows the confirm dialog and consumes the click, so the default back
		// handling runs only when nothing changed.
		if (posterIsChanged || titleIsChanged || timeStartIsChanged
				|| timeEndIsChanged || locationIsChanged
				|| descriptionIsChanged || typeIsChanged
				|| categoryIsChanged || repeatIsChanged
				|| reminderIsChanged || labelIsChanged ||shareStatusIsChanged
				|| dateStatusIsChanged || guestsListIsChanged) {

			showExitDialog();
			result = true;
		} else {
			result = super.onLeftClick(view);
		}

		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// check event status
		checkEventStatus();
        
		// The key is still passed to the superclass after the dialog is shown, so BACK may also
		// run its default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

			if (posterIsChanged || titleIsChanged || timeStartIsChanged
					|| timeEndIsChanged || locationIsChanged
					|| descriptionIsChanged || typeIsChanged
					|| categoryIsChanged || repeatIsChanged
					|| reminderIsChanged || labelIsChanged  || shareStatusIsChanged
					|| dateStatusIsChanged || guestsListIsChanged) {

				showExitDialog();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * exit confirm show for creating/editing event
	 */
	public void showExitDialog() {
		
		PlendarBuilder builder = new PlendarBuilder(this);
		builder.setTitle(R.string.exit);
		builder.setMessage(getString(R.string.warning));
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.cancel();
						EventCreationActivity.this.finish();
					}
				});

		AlertDialog dialog = builder.create();
		// The dialog is not cancelable, so the user has to pick one of the two buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * exit warning show for no poster while creating event
	 */
	public void showExitWithoutPosterDialog() {
		PlendarBuilder builder = new PlendarBuilder(this);
		builder.setTitle(R.string.upload_poster);
		builder.setMessage(getString(R.string.warning_for_uploadPoster));
		builder.setNegativeButton(getString(R.string.cancel_exit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();

					}
				});

		builder.setPositiveButton(getString(R.string.continue_exit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// save event
						if (createOrViewEvent == 0) {
							saveEvent();
							WebUtils.logFlurryEvent("create_event_finish");

						} else {

							Intent i = new Intent();
							updateEvent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("event", mKiwiEvent);
							i.putExtras(bundle);

						}
						
						EventCreationActivity.this.finish();

					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * save the new event to its local or Google calendar
	 */
	private void saveEvent() {

		// normalize the "RRULE:" prefix of the repeat rule
		if (isRepeat) {
			
			if (!mIsGoogleEvent) {
			
				// Only a local event strips "RRULE:" from the repeat rule; the Google branch below
				// does the opposite and makes sure it starts with "RRULE:". So "RRULE:FREQ=WEEKLY"
				// is stored locally as "FREQ=WEEKLY", while a Google event gets "FREQ=WEEKLY"
				// turned into "RRULE:FREQ=WEEKLY".
				if (repeatSummary != null && repeatSummary.contains("RRULE:")) {
					repeatSummary = repeatSummary.replace("RRULE:", "");
				}
			}else{
				if (repeatSummary != null && !repeatSummary.contains("RRULE:")) {
					repeatSummary = "RRULE:"+ repeatSummary;
				}
			}
		}

		// The all-day end is moved to the end of its day before either branch reads it. The Google
		// flag is passed in, so local and Google events may get different end boundaries.
		if (allDay && dtAlldayEnd != null) {

			dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtAlldayEnd,mIsGoogleEvent);
		}
		LogUtils.d("ddddddddddddd dtAlldayEnd:%s", dtAlldayEnd);

		// save normal event to local
		if (!mIsGoogleEvent) {

			LogUtils.d("create label :%s", label);
			if (label != null && dtStart != null) {

				event = KiwiManager.eventManager.createEventInCalendar(label, dtStart);

			}
			// Without a label and a start date no event is created, and the method returns without
			// saving anything, including when event stayed null from an earlier call.
			if (event == null) {
				
				return;

			}else{
				
				//get event uid2445
			if (event != null) {

				uid2445 = event.getUid2445();
				rid = event.getRecurrenceID();

			}
			
			// save event title
			String strTitleString = mEdittxtEventTitle.getEditableText()
					.toString();
			// An empty title leaves the title the calendar gave the new event unchanged.
			if (strTitleString.length() != 0 && event != null
					&& mEdittxtEventTitle.getText().toString() != null) {

				event.setTitle(mEdittxtEventTitle.getText().toString());
			}

			// save event time (date)
			if (allDay) {
				LogUtils.d("dddddddddddd dtAlldayStart:%s", dtAlldayStart);
				event.setDtStart(dtAlldayStart);
				LogUtils.d("dddddddddd dtAlldayEnd:%s", dtAlldayEnd);
				event.setDtEnd(dtAlldayEnd);
				event.setAllDay(allDay);
			} else {
				LogUtils.d("dddddddddddd dtStart:%s", dtStart);
				event.setDtStart(dtStart);
				LogUtils.d("dddddddddd dtEnd:%s", dtEnd);
				event.setDtEnd(dtEnd);
			}

			event.setLastModified(lastModified);
			event.setCreated(created);

			// save event location
			event.setLocation(LangUtils.isEmpty(strForLocation)? "": strForLocation);

			// save event type and category
			if (!typePrivate) {

				event.setType(KiwiEvent.EventType.EventTypePublic);
				// Only public events carry a category; private ones keep whatever category the
				// created event already had.
				event.setCategoryID(categoryID);
				event.setCanInvite(canShare);

			} else {

				event.setType(KiwiEvent.EventType.EventTypePrivate);
				event.setCanInvite(canShare);

			}
			if (isRepeat) {

				// Repeating events have their exception rules and extra dates cleared, so only the
				// new rule applies.
				event.setExRule("");
				event.setExDate(null);
				event.setrDate(null);
				LogUtils.d("dddddddddddd repeatSummary:%s", repeatSummary);
				event.setrRule(repeatSummary);
			}
            if (strDescription!=null) {
            	
            	event.setDesc(strDescription);
			}

			// save contacts in a event
			if(mKiwiContactListAllWithOutOrganizer.size()>0){
				
				contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer) ;
			}
			KiwiContact organizer =KiwiManager.sessionManager.userContact();
			organizer.setOrganizer(true);
			organizer.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);
			// The organizer is appended, so contacts is never empty afterwards and the size check
			// always passes on this path.
			contacts.add(organizer);
			if (contacts.size()!=0) {
	
			event.setContacts(contacts);
			}

			// save self contact in event
			selfContact = KiwiManager.sessionManager.userContact();
		
			selfContact.setNeedNotify(true);
			selfContact.setType(kiwiContactType);
			selfContact.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);
			selfContact.setInvitee(true);
			selfContact.setOrganizer(true);
			event.setSelfContact(selfContact);
	
			
			event.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);

			// save label in a event
			if (label != null)
				event.setLabel(label);
			if (LangUtils.isNotEmpty(reminders)) {
				reminders = dealRemindersBeforSave(reminders);
				LogUtils.d("+++++++++++++saveReminders:%s", reminders);
				// save reminder in a event
				event.setReminderFirstDate(dtStart);
				event.setReminderLastDate(dtEnd);
				// Each reminder is tied to the event's uid2445 and recurrence ID, which are read
				// right after the event is created.
				for (int i = 0; i < reminders.size(); i++) {

					KiwiReminder kiwiReminder = reminders.get(i);
					kiwiReminder.setEventUID(uid2445);
					kiwiReminder.setEventRID(rid);

				}

				event.setReminders(reminders);
			}
			
			// save picture in a event
			if (picture != null && uploadIsFinished) {
				
				event.setPicture(picture);

			}
			// Saving applies to all occurrences of the event. The save runs off the UI thread.
			span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;

			// save event in the background
		 new saveEventAsyncTask().execute();
			}
		}

		else {// save google event
			
		if (KiwiManager.labelManager != null && label != null) {

				// Only a label that is a GoogleCalendar works here; any other label type throws
				// ClassCastException.
				event = KiwiManager.eventManager.createGoogleEventInCalendar((GoogleCalendar)label,dtStart);

			}

			if (event == null) {

				
				return;
			}else{
				
				//get event uid2445
			if (event != null) {

				uid2445 = event.getUid2445();
				rid = event.getRecurrenceID();

			}
			
			// save event title
			mEdittxtEventTitle.getEditableText().toString();
			if (event != null
					&& mEdittxtEventTitle.getText().toString() != null) {
                   
				((GoogleEvent) event).setTitle(mEdittxtEventTitle.getText().toString());
			}
			
			// save event time
			if (allDay) {
				LogUtils.d("dddddddddddd dtAlldayStart:%s", dtAlldayStart);
				event.setDtStart(dtAlldayStart);
				LogUtils.d("dddddddddd dtAlldayEnd:%s", dtAlldayEnd);
				event.setDtEnd(dtAlldayEnd);
				event.setAllDay(allDay);
			} else {
				LogUtils.d("dddddddddddd dtStart:%s", dtStart);
				event.setDtStart(dtStart);
				LogUtils.d("dddddddddd dtEnd:%s", dtEnd);
				event.setDtEnd(dtEnd);
				event.setAllDay(allDay);
			}

			event.setLastModified(lastModified);
			event.setCreated(created);

			// save event location
			event.setLocation(LangUtils.isEmpty(strForLocation)? "": strForLocation);

			// save event type
			if (!typePrivate) {

				((GoogleEvent) event).setType(KiwiEvent.EventType.EventTypePublic);
				event.setCanInvite(canShare);
				
			} else {

				((GoogleEvent) event).setType(KiwiEvent.EventType.EventTypePrivate);
				event.setCanInvite(canShare);

			}
			if (isRepeat) {
				
				
				ArrayList<String> rules = new ArrayList<String>();
				// The rule is wrapped in a one-item list, so the emptiness check always passes,
				// even when repeatSummary is null.
				rules.add(repeatSummary);
				if (LangUtils.isNotEmpty(rules)) {
					
					 ((GoogleEvent) event).setRecurrence(rules);
				}
				


			}
            if (strDescription!=null) {
            	
            	((GoogleEvent) event).setDesc(strDescription);
			}
			
			// save contacts in a event
			if(mKiwiContactListAllWithOutOrganizer.size()>0){
				
				contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer) ;
			}
			// Unlike the local path, no organizer is added, and contacts must already be non-null
			// when there are no guests.
			if (contacts.size()!=0) {
				event.setContacts(contacts);
				}
			
			// save label in a event
			if (KiwiManager.labelManager != null && label != null)
				event.setLabel(label);
			if (LangUtils.isNotEmpty(reminders)) {

				reminders = dealRemindersBeforSave(reminders);
				LogUtils.d("create mkiwiReminders:%s", reminders);
				// Edited reminders are turned into Google reminders, and the calendar defaults are
				// switched off so these are the ones used. If there are no reminders, the event
				// keeps the calendar's defaults.
				googleReminders = GoogleUtils.transferRemindersFromKiwiToGoogle(reminders);
				LogUtils.d("+++++++++++++saveReminders:%s", googleReminders.toString());
				((GoogleEvent) event).setGoogleReminders(googleReminders);
				((GoogleEvent) event).setUseDefaultReminder(false);
				
				
			}
			
			span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;

			// save event in the background
						
			new saveEventAsyncTask().execute();
			
			
			}
	
		}

	}

}
