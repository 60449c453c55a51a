package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.home.setting.UserinfoEditActivity;
import com.draviria.manageevent.EventGuestCreateAdapter.DeleteGuestInterface;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.MyDateTimePicker;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EventCreationActivity extends BaseActivity implements
        IPhotoListener, KiwiManager.KiwiDataNotifyListener {
	private TextView mTxtEndDate, mTxtStartDate;
	private Date dtEnd, dtAlldayEnd;
	private Date dtStart, dtAlldayStart;
	private boolean allDay, isFirst;
	private int mYear, mMonth, mDay, mHour, mMin;
    private int mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd;
    private StringBuilder timeStrStart;
    private int reminderInterval, flagForMapClick;
    private String strForLocation, strDescription;
    private ScrollView scrollView;
    private EditText editTextDescription, mLocation, mAddguests;
    private boolean mIsGoogleEvent;
    private View viewLocation;
    private int mHourForInit;
    private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;

    private EventGuestCreateAdapter mEventGuestCreateAdapter;
    private ListView mEventGuestCreateAdapterListView;
    private KiwiEvent event;
    private int createOrViewEventFromLocation;
    private int allDayIsChecked;
    private volatile boolean timeEndIsChanged, dateStatusIsChanged, guestsListIsChanged;
    private int createOrViewEvent;
    Typeface typefaceLight;
    private boolean initGusetListFlag;

    /**
     * Opens a bottom-anchored date/time wheel for the end date. It seeds the mYearEnd..mMinEnd
     * fields from dtEnd, keeps them updated as the wheels turn, and builds dtEnd from them when
     * Done is pressed. dtEnd must be non-null before this is called, because Calendar.setTime
     * needs a date.
     */
    private void showMyDateTimeEndDialog() {
        final int screenWidth = SysUtils.WIDTH;
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        final Calendar calendar = Calendar.getInstance();

        calendar.setTime(dtEnd);
        mYearEnd = calendar.get(Calendar.YEAR);
        mMonthEnd = calendar.get(Calendar.MONTH);
        mDayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        mHourEnd = calendar.get(Calendar.HOUR_OF_DAY);
        mMinEnd = calendar.get(Calendar.MINUTE);

        final MyDateTimePicker mDateTimePicker = new MyDateTimePicker(this,dtEnd);
        dlg.setView(mDateTimePicker, 0, 0, 0, 0);

        // show() comes before the findViewById calls because the dialog's views are only reachable
        // through dlg once it has been shown.
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        final Button btnDone = (Button) dlg.findViewById(R.id.my_btn_done);
        final CheckBox cBoxAllday = (CheckBox) dlg
                .findViewById(R.id.my_cbox_allday);
        final NumberPicker mYearSpinner = (NumberPicker) dlg
                .findViewById(R.id.numberPicker_solar_year);
        final NumberPicker picker = (NumberPicker) dlg
                .findViewById(R.id.numberPicker_solar_month);
        final NumberPicker picker1 = (NumberPicker) dlg
                .findViewById(R.id.numberPicker_solar_day);
        final NumberPicker mHourSpinner = (NumberPicker) dlg
                .findViewById(R.id.numberPicker_solar_hour);
        final NumberPicker mMinSpinner = (NumberPicker) dlg
                .findViewById(R.id.numberPicker_solar_min);
        final TextView mTextViewColon = (TextView) dlg
                .findViewById(R.id.textView_colon);
        Window window = dlg.getWindow();

        // The calendars c and c1 hold the dates 2049-12-31 and 1901-01-01. They are built here but
        // not read anywhere else in this method.
        final Calendar c = Calendar.getInstance();
        c.set(2049, 11, 31);
        final Calendar c1 = Calendar.getInstance();
        c1.set(1901, 0, 1);
        // SysUtils.WIDTH may be 0 before the screen has been measured; in that case the dialog
        // keeps its default width.
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        window.setGravity(Gravity.BOTTOM);

        cBoxAllday.setTypeface(typefaceLight);
        btnDone.setTypeface(typefaceLight);
        // When the event is already all-day, performClick() fires the listener below only if it
        // has been registered by then. Since this click runs before setOnCheckedChangeListener,
        // only the box state and the visibility changes here take effect on open.
        if (allDayIsChecked == 1) {
            cBoxAllday.performClick();
            mYearSpinner.setVisibility(View.VISIBLE);
            mHourSpinner.setVisibility(View.GONE);
            mMinSpinner.setVisibility(View.GONE);
            mTextViewColon.setVisibility(View.GONE);
        } else {
            mYearSpinner.setVisibility(View.GONE);
            mHourSpinner.setVisibility(View.VISIBLE);
            mMinSpinner.setVisibility(View.VISIBLE);
            mTextViewColon.setVisibility(View.VISIBLE);
        }

        cBoxAllday
                .setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(
                            CompoundButton buttonView, boolean isChecked) {
                        // Any toggle of the all-day box counts as a date change, including the
                        // performClick() issued when the dialog opens already in all-day mode.
                        dateStatusIsChanged = true;
                        if (isChecked) {
                            // Both branches reset the end fields to the start's year, month and
                            // day, so switching modes drops any end date the user picked in the
                            // wheels.
                            mYearEnd = mYear;
                            mMonthEnd = mMonth;
                            mDayEnd = mDay;
                            allDayIsChecked = 1;
                            allDay = true;
                            // The end is widened to the end of its own day; dtEnd itself is left
                            // unchanged, so unchecking later still has a timed end to fall back
                            // on.
                            dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtEnd, false);
                            // The all-day labels are shown from dtAlldayStart as it stands, which
                            // is only refreshed by the Done button, so it may still hold an
                            // earlier value here.
                            formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);
                            mYearSpinner.setVisibility(View.VISIBLE);
                            mHourSpinner.setVisibility(View.GONE);
                            mMinSpinner.setVisibility(View.GONE);
                            mTextViewColon.setVisibility(View.GONE);
                        } else {
                            mYearEnd = mYear;
                            mMonthEnd = mMonth;
                            mDayEnd = mDay;
                            mHourEnd = mHour;
                            allDayIsChecked = 0;
                            allDay = false;
                            // The end minute is start minute plus reminderInterval, with no carry
                            // into the hour. For example, 10:50 with an interval of 30 gives
                            // minute 80; whether that rolls over to 11:20 depends on
                            // LangUtils.getDate.
                            mMinEnd = mMin + reminderInterval;
                            dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
                            // The picker is moved to the recomputed end so its wheels match the
                            // text shown after leaving all-day mode.
                            mDateTimePicker.setDate(dtEnd);
                            formatStartAndEndDate(dtStart, dtEnd);
                            mYearSpinner.setVisibility(View.GONE);
                            mHourSpinner.setVisibility(View.VISIBLE);
                            mMinSpinner.setVisibility(View.VISIBLE);
                            mTextViewColon.setVisibility(View.VISIBLE);
                        }
                    }
                });
        btnDone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When Done is pressed in all-day mode, the start and end are snapped to whole
                // days. The end fields are then reset to the start's date, so the next opening
                // re-seeds them from dtEnd anyway.
                if (allDay) {
                    dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
                    dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
                    dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtEnd, false);
                    LogUtils.d("dddddddddd dtEnd:%s dtAlldayEnd :%s misgoogleEvent:%s", dtEnd, dtAlldayEnd,mIsGoogleEvent);
                    mYearEnd = mYear;
                    mMonthEnd = mMonth;
                    mDayEnd = mDay;
                    formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);
                } else {
                    dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
                    // The start hour is restored to mHourForInit whenever a timed end is
                    // confirmed.
                    mHour = mHourForInit;
                    formatStartAndEndDate(dtStart, dtEnd);
                }
                dlg.cancel();

            }
        });
        mDateTimePicker
                .setOnTimeChangedListener(new MyDateTimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(MyDateTimePicker view,
                                              int year, int month, int day, int hour, int minute) {
                        mYearEnd = year;
                        mMonthEnd = month;
                        timeEndIsChanged = true;
                        mDayEnd = day;
                        mHourEnd = hour;
                        mMinEnd = minute;

                    }
                });
    }

    /**
     * In create mode (createOrViewEvent == 0), this always opens the map picker. In view mode (1),
     * it shows the stored location first and opens the picker only while flagForMapClick is 0. The
     * flag is then decremented and never goes below 0, so a positive count suppresses that many
     * picker launches.
     */
    private void showMap() {

        mLocation = (EditText) viewLocation.findViewById(R.id.edt_location);
        mLocation.setTypeface(typefaceLight);
        if (createOrViewEvent == 0) {
            Intent intent_event_map = new Intent(this,
                    EventMapActivity.class);
            if (strForLocation != null) {
                intent_event_map.putExtra("request_text_for_main", strForLocation);
            }
            // Request code 1 identifies the result returned from the location picker.
            startActivityForResult(intent_event_map, 1);
        }
        createOrViewEventFromLocation = 0;
        if (1 == createOrViewEvent) {
            LogUtils.d("++++++++++++++++++++++strForLocation:%s,flagForMapClick:%d", strForLocation, flagForMapClick);
            if (LangUtils.isNotEmpty(strForLocation)) {
                getLoc();
                showMapView();
            }
            if (flagForMapClick == 0) {
                Intent intent_event_map = new Intent(this,
                        EventMapActivity.class);
                if (strForLocation != null) {
                    intent_event_map.putExtra("request_text_for_main", strForLocation);
                }
                startActivityForResult(intent_event_map, 1);
            }
            // Clamped at zero so that repeated calls cannot drive the counter negative and block
            // the picker indefinitely.
            flagForMapClick--;
            if (flagForMapClick < 0) {
                flagForMapClick = 0;
            }
        }

    }

    private void addGuests() {

        mAddguests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null isVerifiedEmail() value blocks adding guests and shows the
                // verify-email dialog instead.
                if (KiwiManager.sessionManager != null && KiwiManager.sessionManager.isVerifiedEmail() != null) {
                    ViewUtils.showVerifyEmailDialog(EventCreationActivity.this,
                            KiwiManager.sessionManager.isVerifiedEmail());
                } else {
                    Bundle bundle = new Bundle();
                    isFirst = true;
                    // The current guest list is passed by wrapper so the guest picker can start
                    // from it. Request code 3 returns the edited list.
                    final ViewEventActivity.KiwiContactArrayListWrapper contactsList = new ViewEventActivity.KiwiContactArrayListWrapper(mKiwiContactListAllWithOutOrganizer);
                    bundle.putSerializable("guests_list", contactsList);
                    bundle.putBoolean("is_google_event", mIsGoogleEvent);
                    Intent intent_guest_add = new Intent(EventCreationActivity.this, GuestAddActivity.class);
                    if (bundle != null) {
                        intent_guest_add.putExtras(bundle);
                    }
                    intent_guest_add.putExtra("initGusetList", initGusetListFlag);
                    startActivityForResult(intent_guest_add, 3);
                }
            }

        });

        mEventGuestCreateAdapterListView = (ListView) findViewById(R.id.lv_guest);
        mEventGuestCreateAdapter = new EventGuestCreateAdapter(EventCreationActivity.this,
                new DeleteGuestInterface() {
                    @Override
                    public void onDeleteGuestInterface(int position) {
                        // The position comes from the adapter, which is fed this same list, so the
                        // index and the list must stay in step. Re-setting the data after a remove
                        // keeps them aligned.
                        mKiwiContactListAllWithOutOrganizer.remove(position);
                        guestsListIsChanged = true;
                        mEventGuestCreateAdapter.setData(mKiwiContactListAllWithOutOrganizer);
                        mEventGuestCreateAdapter.notifyDataSetChanged();
                    }
                });

        mEventGuestCreateAdapter.setData(mKiwiContactListAllWithOutOrganizer);
        // Keep the outer ScrollView from stealing touches while the list is being touched
        mEventGuestCreateAdapterListView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still handle its own scroll and clicks. The parent
                // is told to stop intercepting for every event except ACTION_UP.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        mEventGuestCreateAdapterListView.setAdapter(mEventGuestCreateAdapter);
        mEventGuestCreateAdapterListView.setItemsCanFocus(false);
        mEventGuestCreateAdapterListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mEventGuestCreateAdapterListView
                .setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        KiwiContact kiwiContact = (KiwiContact) mEventGuestCreateAdapter
                                .getItem(position);
                        // Tapping your own entry opens profile editing rather than the guest info
                        // screen.
                        if (kiwiContact.isSelf()) {
                            JumpCenter.Jump2Activity(EventCreationActivity.this,
                                    UserinfoEditActivity.class, -1, null);
                        } else {
                            Intent intent_guest_info = new Intent(EventCreationActivity.this,
                                    GuestsInfoActivity.class);
                            intent_guest_info.putExtra("guest_info", kiwiContact);
                            startActivity(intent_guest_info);

                        }
                    }
                });

    }

    private void showDescription() {
        LogUtils.d("set description:%s", strDescription);
        // Only view mode (1) pre-fills the field. Create mode starts empty even if strDescription
        // already holds text.
        if (1 == createOrViewEvent && strDescription != null) {
            LogUtils.d("set description++++++++++:%s", strDescription);
            editTextDescription.setText(strDescription);
        }
        editTextDescription.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        });
        editTextDescription.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent_description = new Intent(EventCreationActivity.this,
                        EventDescariptionActivity.class);
                // toString() on an Editable does not return null, so the bundle is always
                // attached, with "" when the field is empty. Request code 4 returns the edited
                // text.
                if (editTextDescription.getEditableText().toString() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("Description", editTextDescription.getEditableText().toString());
                    intent_description.putExtras(bundle);
                }
                startActivityForResult(intent_description, 4);

            }
        });
        editTextDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // strDescription mirrors the field on every edit, so it always holds the latest
                // text, including text set by setText.
                strDescription = arg0.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

    }

    /**
     * Writes the start and end labels; with a null date the labels stay unchanged. The year is
     * dropped only when both dates fall in the current year. The end is reduced to "h:mm a" only
     * for a timed event whose start and end share one day and whose end is today. For example,
     * with 9:00 to 10:30 today, the end label reads "10:30 AM". Whether the format uses or ignores
     * hours follows the allDay field, not the dates passed in.
     */
    public void formatStartAndEndDate(Date dateStart, Date dateEnd) {
        String timeStrStart = "";
        String timeStrEnd = "";
        if (dateStart == null || dateEnd == null) {
            return;
        }
        LogUtils.d("formatStartAnd Start date %s end date %s", dateStart, dateEnd);
        boolean isSameDay = LangUtils.daysBetweenDate(dateStart, dateEnd) == 0 && LangUtils.daysToToday(dateEnd) == 0;
        boolean isSameYear = true;
        Date now = new Date();
        // Date.getYear() is years since 1900; only equality between the values matters here, so
        // that offset has no effect.
        if (dateStart.getYear() != now.getYear() || dateEnd.getYear() != now.getYear()) {
            isSameYear = false;
        }

        // duration is only logged; the labels do not depend on it.
        final long duration = Math.abs(LangUtils.timeIntervalSinceDate(dateEnd, dateStart));
        LogUtils.d("formatStartAnd Start ddd  %s ", duration);
        SimpleDateFormat formatterStart = new SimpleDateFormat();
        SimpleDateFormat formatterEnd = null;
        if (allDay) {
            if (!isSameYear) {
                // Locale.US is fixed so the "a" marker and month names stay in English whatever
                // the device locale.
                formatterStart = new SimpleDateFormat(getString(R.string.fomat_ignore_hour_min), Locale.US);
            } else {
                formatterStart = new SimpleDateFormat(getString(R.string.fomat_ignore_year_hour_min), Locale.US);
            }
        } else {
            if (!isSameYear) {
                formatterStart = new SimpleDateFormat(getString(R.string.fomat), Locale.US);

            } else {
                formatterStart = new SimpleDateFormat(getString(R.string.fomat_ignore_year), Locale.US);
            }
        }
        if (isSameDay && !allDay) {

            formatterEnd = new SimpleDateFormat("h:mm a", Locale.US);
        } else {
            formatterEnd = formatterStart;
        }

        if (dateStart != null) {
            timeStrStart = formatterStart.format(dateStart);
        }
        if (dateEnd != null) {
            timeStrEnd = formatterEnd.format(dateEnd);
        }

        mTxtStartDate.setText(timeStrStart);
        mTxtEndDate.setText(timeStrEnd);
    }

}
