package com.draviria.manageevent;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.utils.LangUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.ImageViewWithBorder;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Screen that creates a new event or shows an existing one; createOrViewEvent 0 means create, and
 * it drives both init and initTime.
 */
public class EventCreationActivity extends BaseActivity implements IPhotoListener,KiwiManager.KiwiDataNotifyListener{

	private static int[] $SWITCH_TABLE$com$kiwi$event$KiwiEvent$EventType;
	private EventImageButton mBtnLocation, mBtnGuests, mBtnDescription, mBtnMore;
	private EditText mEdittxtEventTitle;
	private ImageViewWithBorder mBtnUploadPoster;
	private TextView mTxtUploadPoster,mTxtStart, mTxtEnd, mTxtStartDate, mTxtEndDate;
	private int rect_w;
	private int rect_h;
	private int border;
	private int width;
	private int height;
	private int mYear,mYearEnd;
	private int mMonth,mMonthEnd;
	private int mHourForInit,mMinForInit;
	private int mYearForInit;
	private int mMonthForInit;
	private int mDayForInit;
	private int mDay;
	private int mDayEnd;
	private int lastItem = 0;
	private int mWay, mWayEnd;
	private int allDayIsChecked;
	private int screenWidth, bmpW, offset;
	private int mHour,mHourEnd,mMinInit,mHourInit,mMinEnd;
	
	private Date created;
	private Date dateStartForEditInit, dateEndForEditInit;
	private Date lastModified,dtStart,dtEnd;
	private StringBuilder timeStrStart;
	private StringBuilder timeStrEnd;
	private String mMonthString,mMonthStringEnd;
	private String mWeekday, mWeekdayEnd;
	private KiwiEvent mKiwiEvent,mKiwiEventInit;
	private KiwiLabel label;
	private boolean typePrivate,canShare;
	private String strTitle,strLogoImageKey,strForLocation,strDescription,strRepeatForView,strType,strCategory;
	private String rid,repeatSummary,reminderTip,uid2445;
	
	private int reminderNum,reminderInterval,hours;
	private ArrayList<KiwiReminder> reminders;
	private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;
	private KiwiContact mKiwiContactOrganizer;
	private ArrayList<GoogleReminder> googleReminders;
	private KiwiReminder kiwiReminder1;
	private int mMin;

	private int createOrViewEvent;
	private boolean allDay,isMultiChoose,repeatFlag;
	
	private KiwiSettingsManager.EventDuration defaultEventDuration;
	
	Typeface typefaceLight;
	private boolean mIsGoogleEvent;
	
	private View.OnClickListener UploadPosterClickListener;
	private View.OnClickListener DateClickListener;

	
	
	private void viewEvent() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			uid2445 = bundle.getString("uid");
			rid = bundle.getString("rid");
			mKiwiEvent = (KiwiEvent) bundle.getSerializable("event");
			if (mKiwiEvent instanceof GoogleEvent) {
				mIsGoogleEvent = true;
			} else {
				mIsGoogleEvent = false;
			}
			
			mKiwiEventInit = mKiwiEvent.copyEvent();
		}

		if (mKiwiEvent != null) {
			
			label = mKiwiEvent.getLabel();
			strLogoImageKey = mKiwiEvent.getPicture();
			PalendarPicHandler.loadPic(strLogoImageKey, new KiwiManager.RetrieveListener() {

				@Override
				public void onFinish(HashMap<String, Object> dict) {
					if ((Boolean) dict.get("ret") == true) {
						Bitmap newBitmap = (Bitmap) dict.get("value");
						setBitmap(newBitmap);
					}

				}
			});
			strTitle = mKiwiEvent.getTitle();
			if (strTitle != null) {
				mEdittxtEventTitle.setText(strTitle);
				mEdittxtEventTitle.setSelection(strTitle.length());
			}
			mEdittxtEventTitle.clearFocus();

			dtStart = mKiwiEvent.getDtStart();
			dtEnd = mKiwiEvent.getDtEnd();
			String timeSummary = mKiwiEvent.timeSummary();
			if (LangUtils.isNotEmpty(timeSummary)) {
				// timeSummary is split on "-" into start and end text; with no dash, both fields
				// show the whole summary. A summary that itself contains extra dashes shows only
				// the first two pieces.
				String[] startEndTime = timeSummary.split("-");
				if(startEndTime != null && startEndTime.length >1){
					mTxtStartDate.setText(startEndTime[0]);
					mTxtEndDate.setText(startEndTime[1]);
				}else{
					mTxtStartDate.setText(timeSummary);
					mTxtEndDate.setText(timeSummary);
				}
				
				
			}

		}

		// This runs even when the bundle held no event, so mKiwiEvent must be non-null by now or
		// this line throws.
		if (mKiwiEvent.isAllDay()) {
			allDayIsChecked = 1;
			allDay = true;
		} else {
			allDayIsChecked = 0;
			allDay = false;
		}

		if(mIsGoogleEvent){
			// Google events decide this themselves; for other events, a repeating event counts as
			// the whole series only when it has no recurrence ID, meaning it is not a single
			// instance.
			isMultiChoose = ((GoogleEvent)mKiwiEvent).realReapeat();
		}else{
			isMultiChoose = (mKiwiEvent.repeat() && LangUtils
					.isEmpty(mKiwiEvent.getRecurrenceID()));
		}
		

		if (!mKiwiEvent.repeat()) {
			repeatFlag = false;
		} else {
			repeatFlag = true;
			strRepeatForView = mKiwiEvent.repeatSummary();

			// lastItem is the index of the repeat choice: 0 Never, 1 Daily, 2 Weekly, 3 Every
			// Weekday, 4 Monthly, 5 Yearly. "Weekly" is tested before "Every Weekday" and matched
			// by prefix, so the order of these tests matters. Weekly summaries are cut down to the
			// bare word.
			if (strRepeatForView != null) {
				if (strRepeatForView.startsWith("Never")) {
					lastItem = 0;
				} else if (strRepeatForView.startsWith("Daily")) {
					lastItem = 1;
				} else if (strRepeatForView.startsWith("Weekly")) {
					lastItem = 2;
					strRepeatForView = "Weekly";
				} else if (strRepeatForView.startsWith("Every Weekday")) {
					lastItem = 3;
				} else if (strRepeatForView.startsWith("Monthly")) {
					lastItem = 4;
				} else if (strRepeatForView.startsWith("Yearly")) {
					lastItem = 5;
				}
			}

		}

		strForLocation = mKiwiEvent.getLocation();

		canShare = mKiwiEvent.isCanInvite();

		if (mKiwiEvent.getDesc() != null) {
			
			strDescription = String.format("%s", mKiwiEvent.getDesc());
		}

		KiwiEvent.EventType type = mKiwiEvent.getType();
		// Maps the enum through the generated switch table, so cases 1 to 4 follow that table's
		// order, not the enum's ordinals. Unknown and Friend leave typePrivate unchanged.
		switch ($SWITCH_TABLE$com$kiwi$event$KiwiEvent$EventType()[type.ordinal()]) {
		case 1:
			strType = "Unknown";
			break;
		case 2:
			strType = "Private";
			typePrivate = true;
			break;
		case 3:
			typePrivate = false;
			strType = "Public";
			break;
		case 4:
			strType = "Friend";
			break;

		default:
			strType = "Private";
			typePrivate = true;
			break;
		}


		KiwiEventCategory.EventCategory categoryId = mKiwiEvent.getCategoryID();
		strCategory = getResources().getString(KiwiEventCategory.getLocalIconNameByID(categoryId));
		if(!mIsGoogleEvent){
			reminderNum = mKiwiEvent.reminderCount();
				// With two or more reminders the tip is the generic "more" text; with one it is
				// that reminder's own summary.
				if(reminderNum > 1){
					reminderTip = getString(R.string.event_more);
				}else if(reminderNum == 1){
					reminderTip = mKiwiEvent.getReminders().get(0).summary();
				}
			
			if(reminderNum > 0){
				 reminders = new ArrayList<KiwiReminder>();
				 reminders = mKiwiEvent.getReminders();
			}
			
		}else{
			googleReminders= ((GoogleEvent)mKiwiEvent).getGoogleReminders();
			reminders = GoogleUtils.transferRemindersFromGoogleToKiwi(googleReminders);
			
			//dealwith the reminders  start
			
			reminders = dealReminders(reminders);
				
			//deal with reminders end
			if(reminders != null){
				reminderNum = reminders.size();
				if(reminderNum > 1){
					reminderTip = getString(R.string.event_more);
				}else if(reminderNum == 1){
					reminderTip = reminders.get(0).summary();
				}
			}
		}
		
		
		
		// Splits guests from the organizer; if several contacts are marked organizer, the last one
		// wins. The guest list must already exist.
		if(LangUtils.isNotEmpty(mKiwiEvent.getContacts())){
			for(KiwiContact kc : mKiwiEvent.getContacts()){
				if(!kc.isOrganizer()){
					mKiwiContactListAllWithOutOrganizer.add(kc);
				}else{
					mKiwiContactOrganizer = kc;
				}
			}
		}
		
	}


	/**
	 * Binds the views, fonts and listeners. For a new event it also loads the default reminders.
	 * The settings manager may be null, and then no defaults are set.
	 */
	private void init() {
		mBtnUploadPoster = (ImageViewWithBorder) findViewById(R.id.imgbtn_upload_poster);
		mTxtUploadPoster = (TextView) findViewById(R.id.txt_upload_poster);
		mEdittxtEventTitle = (EditText) findViewById(R.id.edt_event_title);
		mTxtStart = (TextView) findViewById(R.id.txt_start);
		mTxtEnd = (TextView) findViewById(R.id.txt_end);
		mTxtStartDate = (TextView) findViewById(R.id.txt_start_date);
		mTxtEndDate = (TextView) findViewById(R.id.txt_end_date);
		mBtnLocation = (EventImageButton) findViewById(R.id.btn_location);
		mBtnGuests = (EventImageButton) findViewById(R.id.btn_guests);
		mBtnDescription = (EventImageButton) findViewById(R.id.btn_description);
		mBtnMore = (EventImageButton) findViewById(R.id.btn_more);
		mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
		mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
		mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
		mBtnMore.setImageResource(R.drawable.ic_more_chosen);
		mBtnLocation.setTextViewText(getString(R.string.event_location));
		mBtnGuests.setTextViewText(getString(R.string.event_guests));
		
		mBtnDescription.setTextViewText(getString(R.string.event_description));
		mBtnMore.setTextViewText(getString(R.string.event_more));
		mBtnLocation.setTextColor(0xff808080);
		mBtnGuests.setTextColor(0xff808080);
		mBtnDescription.setTextColor(0xff808080);
		mBtnMore.setTextColor(0xff808080);
		
		mTxtUploadPoster.setText(getString(R.string.upload_poster));
		mTxtStart.setText(getString(R.string.date_start));
		mTxtEnd.setText(getString(R.string.date_end));
		
		typefaceLight = ViewUtils.getLightTypeface();
		mTxtUploadPoster.setTypeface(typefaceLight);
		mTxtStart.setTypeface(typefaceLight);
		mTxtEnd.setTypeface(typefaceLight);
		mTxtStartDate.setTypeface(typefaceLight);
		mTxtEndDate.setTypeface(typefaceLight);
		mEdittxtEventTitle.setTypeface(typefaceLight);
		mBtnLocation.setTypeface(typefaceLight);
		mBtnGuests.setTypeface(typefaceLight);
		mBtnDescription.setTypeface(typefaceLight);
		mBtnMore.setTypeface(typefaceLight);
		
		border = (int) getResources().getDimension(R.dimen.event_rect_border);
		rect_w = getResources().getDrawable(R.drawable.ic_up).getIntrinsicWidth();
		rect_h = getResources().getDrawable(R.drawable.ic_up).getIntrinsicHeight();
		width = rect_w - border * 2;
		height = rect_h - border * 2;
		bmpW = BitmapFactory.decodeResource(getResources(),R.drawable.ic_triangle).getWidth();
		screenWidth = SysUtils.WIDTH;
		// Centers the tab indicator in a quarter of the screen. For example, a 720 px screen and a
		// 20 px bitmap give (180 - 20) / 2 = 80.
		offset = (screenWidth / 4 - bmpW) / 2;
		// Google events get no poster upload.
		if(!mIsGoogleEvent){
			mBtnUploadPoster.setOnClickListener(UploadPosterClickListener);
		}
		mTxtStartDate.setOnClickListener(DateClickListener);
		mTxtEndDate.setOnClickListener(DateClickListener);
		mBtnLocation.setOnClickListener(new MyOnClickListener(0));
		mBtnGuests.setOnClickListener(new MyOnClickListener(1));
		mBtnDescription.setOnClickListener(new MyOnClickListener(2));
		mBtnMore.setOnClickListener(new MyOnClickListener(3));
		
		

		if (KiwiManager.settingManager != null) {
			defaultEventDuration = KiwiManager.settingManager.getDefaultEventDuration();
			// Despite its name, reminderInterval holds the default event length in minutes and is
			// used by initTime as the end offset.
			reminderInterval = (int) Math.floor(defaultEventDuration.timeInSeconds() / 60);
		}

		
		if(createOrViewEvent == 0){
			if(KiwiManager.settingManager != null)
				if(mIsGoogleEvent){
					reminders = GoogleUtils.transferRemindersFromGoogleToKiwi(KiwiManager.settingManager.getDefaultGoogleReminders());
				}else{
					if(KiwiManager.settingManager.getDefaultReminder() != null){
						reminders = new ArrayList<KiwiReminder>();
						KiwiReminder kiwiReminder;
						for(int i = 0;i < KiwiManager.settingManager.getDefaultReminder().size();i++){
							if(KiwiManager.settingManager.getDefaultReminder().get(i) != null){
								kiwiReminder = KiwiManager.settingManager.getDefaultReminder().get(i).copy();
								// Copies are taken so editing them leaves the settings defaults
								// unchanged. Entries of type None are dropped.
								if(kiwiReminder.getType() != KiwiReminder.ReminderType.ReminderTypeNone)
									reminders.add(kiwiReminder);
							}
						}
					}else{
						reminders = new ArrayList<KiwiReminder>();
					}
					
		}
		}

	}


	/**
	 * Merges reminders with the same advance and unit into one; if the merged pair had different
	 * types, the survivor becomes ReminderTypeAll. An empty or null list comes back as null, not
	 * an empty list.
	 */
	private ArrayList<KiwiReminder> dealReminders(
			ArrayList<KiwiReminder> reminders) {
		if(LangUtils.isEmpty(reminders))
			reminders = null;
		else{
			KiwiReminder kiwiReminder1,kiwiReminder2;
			for(int i = 0;i < reminders.size() -1 ;i++){
				kiwiReminder1 = reminders.get(i);
				for(int j = i+1; j < reminders.size();j++){
					kiwiReminder2 = reminders.get(j);
					if(kiwiReminder1.getAdvance() == kiwiReminder2.getAdvance() && kiwiReminder1.getUnit().equals(kiwiReminder2.getUnit())){
						// Removing at j shifts later items down, so j is stepped back to recheck
						// the same index. The size bound is re-read each pass, which keeps the
						// loop within the shrunken list.
						reminders.remove(j);
						j--;
						// Compares against the removed duplicate only, so a third duplicate of
						// another type still marks the survivor All.
						if(kiwiReminder2.getType() != kiwiReminder1.getType()){
							reminders.get(i).setType(KiwiReminder.ReminderType.ReminderTypeAll);
						}
					}
				}
			}
			
		}
		return reminders;
	}
	
	
	/**
	 * Reverse of dealReminders: each ReminderTypeAll entry becomes Email and a Popup copy is
	 * appended. Empty or null input returns null.
	 */
	private ArrayList<KiwiReminder> dealRemindersBeforSave(
			ArrayList<KiwiReminder> reminders) {
		if(LangUtils.isEmpty(reminders))
			reminders = null;
		else{
			// The size is re-read each pass, so appended copies are visited too; they are Popup,
			// not All, so the loop still ends.
			for(int i = 0; i < reminders.size();i++){
				if(reminders.get(i).getType() == KiwiReminder.ReminderType.ReminderTypeAll){
				KiwiReminder copyReminder = reminders.get(i).copy();
				reminders.get(i).setType(KiwiReminder.ReminderType.ReminderTypeEmail);
				copyReminder.setType(KiwiReminder.ReminderType.ReminderTypePopup);
				reminders.add(copyReminder);
				}
			}
		}
		return reminders;
	}


	/**
	 * Sets the start and end fields. A new event starts at the passed "current_date", or now,
	 * rounded up to the next half hour, and ends after the default duration. An edited event takes
	 * its stored times.
	 */
	private void initTime() {
		Bundle bundle = getIntent().getExtras();
		Calendar cal = null;
		if (bundle != null) {
			cal = (Calendar) bundle.getSerializable("current_date");
			created = null;
			if (cal != null) {
				created = cal.getTime();
			} else {
				cal = Calendar.getInstance();
				created = cal.getTime();
			}
		} else {
			cal = Calendar.getInstance();
			created = cal.getTime();
			
		}
		
		

		if (createOrViewEvent == 0) {
			
			mYear = cal.get(Calendar.YEAR);
			mYearEnd = mYear;
			mMonth = cal.get(Calendar.MONTH);
			mMonthEnd = mMonth;
			mMonthString = setMonth(mMonth);
			mMonthStringEnd = mMonthString;

			mDay = cal.get(Calendar.DAY_OF_MONTH);
			mDayEnd = mDay;
			mYearForInit = mYear;
			mMonthForInit = mMonth;
			mDayForInit = mDay;
			

			mWay = cal.get(Calendar.DAY_OF_WEEK);
			// Calendar counts Sunday as 1, so this gives Monday 0 through Sunday 6. For example,
			// Sunday gives (1 + 6) % 7 = 0.
			mWay = (mWay + 6) % 7;
			mWeekday = setWay(mWay);
			mWeekdayEnd = mWeekday;
			mHourInit = cal.get(Calendar.HOUR_OF_DAY);
			mHour = mHourInit;
			mHourEnd = mHour;
			mMinInit = cal.get(Calendar.MINUTE);
			mMin = mMinInit;
			mMinEnd = mMin;
			// round the start up to the next half hour
			if(mMin > 0 && mMin <= 30){
				mMinInit = 30;
				mMin = 30;
			}else if(mMin > 30){
				mMin = 0;
				mMinInit = 0;
				mHour++;
				mHourInit++;
			}
			
			lastModified = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
			dtStart = lastModified;
			
			
			timeStrStart.append(mWeekday);
			timeStrStart.append(", ");
			timeStrStart.append(mMonthString);
			timeStrStart.append(" ");
			timeStrStart.append(mDay);
			// mHour is cut to 12-hour form for display, then restored so that it still works for
			// the AM/PM test and for the end time. 12 stays 12 and shows as PM.
			if(mHour > 12 && mHour < 24){
			mHour = mHour % 12;
			timeStrStart.append(", ");
			timeStrStart.append(mHour);
			timeStrStart.append(":");
			mHour = mHour + 12;
			}else if(mHour >= 24){
				mHour = mHour % 12;
				timeStrStart.append(", ");
				timeStrStart.append(mHour);
				timeStrStart.append(":");
				mHour += 24;
			}else{
				timeStrStart.append(", ");
				timeStrStart.append(mHour);
				timeStrStart.append(":");
			}
			if(mMin < 10){
				timeStrStart.append("0");
				timeStrStart.append(mMin);
			}else{
				timeStrStart.append(mMin);
			}
			if(mHour >= 12 && mHour < 24){
				timeStrStart.append(" PM");
			}else if(mHour >= 24){
				timeStrStart.append(" AM");
			}else{
				timeStrStart.append(" AM");
			}
			
			
			// For example, a start of 10:30 with 90 minutes of duration gives 120 minutes, so 2
			// extra hours and 0 minutes, ending at 12:00.
			mMinEnd = mMin + reminderInterval;
			if(mMinEnd >= 60){
				hours = (int) Math.floor((mMinEnd / 60));
				mMinEnd = mMinEnd % 60;
				mHourEnd = mHour+ hours;
			}else{
				mHourEnd = mHour;
			}

			if(mHourEnd > 12 && mHourEnd < 24){
				mHourEnd = mHourEnd % 12;
				timeStrEnd.append("");
				timeStrEnd.append(mHourEnd);
				timeStrEnd.append(":");
				mHourEnd = mHourEnd + 12;
			}else if(mHourEnd >= 24){
				mHourEnd = mHourEnd % 12;
				mDayEnd++;
				if(mDayEnd > cal.getActualMaximum(Calendar.DAY_OF_MONTH)){
					mDayEnd = 1;
					mMonthEnd++;
					
				}
				if(mMonthEnd > 12){
					mMonthEnd = mMonthEnd % 12;
					mYearEnd++;
				}
				mHourEnd += 24;
				mWayEnd = (mWay + 1) % 7;
				mWeekdayEnd = setWay(mWayEnd);
				mMonthStringEnd = setMonth(mMonthEnd);
				
				// Only an end on another day includes the weekday and date; a same-day end shows
				// just the time.
				timeStrEnd.append(mWeekdayEnd);
				timeStrEnd.append(", ");
				timeStrEnd.append(mMonthStringEnd);
				timeStrEnd.append(" ");
				timeStrEnd.append(mDayEnd);
				timeStrEnd.append(", ");
				timeStrEnd.append("");
				timeStrEnd.append(mHourEnd);
				timeStrEnd.append(":");
			}else{
				timeStrEnd.append("");
				timeStrEnd.append(mHourEnd);
				timeStrEnd.append(":");
			}
			if(mMinEnd < 10){
				timeStrEnd.append("0");
				timeStrEnd.append(mMinEnd);
			}else{
				timeStrEnd.append(mMinEnd);
			}
			
			if(mHourEnd >= 12 && mHourEnd < 24){
				timeStrEnd.append(" PM");
			}else if(mHourEnd >= 24){
				timeStrEnd.append(" AM");
			}else{
				timeStrEnd.append(" AM");
			}
			
			
			
			dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
			mTxtStartDate.setText(timeStrStart);
			mTxtEndDate.setText(timeStrEnd);
			// Restores the rounded start so that later edits begin from the shown value.
			mHour = mHourInit;
			mMin = mMinInit;
			mMinForInit = mMin;
			mHourForInit = mHour;

		} else if (mKiwiEvent != null) {
			dateStartForEditInit = mKiwiEvent.getDtStart();
			dateEndForEditInit = mKiwiEvent.getDtEnd();
			if (dateStartForEditInit != null && dateEndForEditInit != null) {
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(dateStartForEditInit);
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(dateEndForEditInit);
				
				
				// Google all-day events end at the next midnight, which is exclusive; one
				// millisecond is taken off so the end shows on the event's last day.
				if(mIsGoogleEvent && mKiwiEvent.isAllDay()){
					calEnd.add(Calendar.MILLISECOND,-1);
					dtEnd = calEnd.getTime();
				}
				mYear = calStart.get(Calendar.YEAR);
				mYearEnd = calEnd.get(Calendar.YEAR);
				mMonth = calStart.get(Calendar.MONTH);
				mMonthEnd = calEnd.get(Calendar.MONTH);
				mMonthString = setMonth(mMonth);
				mMonthStringEnd = setMonth(mMonthEnd);
				mDay = calStart.get(Calendar.DAY_OF_MONTH);
				mDayEnd = calEnd.get(Calendar.DAY_OF_MONTH);
				mWay = calStart.get(Calendar.DAY_OF_WEEK);
				mWay = (mWay + 6) % 7;
				mWeekday = setWay(mWay);
				mWayEnd = calEnd.get(Calendar.DAY_OF_WEEK);
				mWayEnd = (mWayEnd + 6) % 7;
				mWeekdayEnd = setWay(mWayEnd);
				mYearForInit = mYear;
				mMonthForInit = mMonth;
				mDayForInit = mDay;
				mHourForInit = calStart.get(Calendar.HOUR_OF_DAY);
				// The start hour and minute come from the values kept by init, while the real
				// start time is kept in mHourForInit and mMinForInit.
				mHour = mHourInit;
				
				mHourEnd = calEnd.get(Calendar.HOUR_OF_DAY);
				mMinForInit = calStart.get(Calendar.MINUTE);
				mMin = mMinInit;
				mMinEnd =calEnd.get(Calendar.MINUTE);
				
			}

		}
		
	}

}
