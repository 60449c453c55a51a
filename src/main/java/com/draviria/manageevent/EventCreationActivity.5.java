package com.draviria.manageevent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.view.MyDateTimePicker;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener {
    private EventMoreTypeBtn mBtnType;
    private PMoreCategoryBtn mBtnCategory;
    private PMoreImgBtn mBtnRepeat;
    private PMoreImgBtn mBtnLabel;
    private PMoreImgBtn mBtnReminders;
    /**
     * Kept in step with allDay, with 1 meaning all-day.
     */
    private int allDayIsChecked; // 0: turn off, 1: turn on
    private TextView mTxtStartDate;
    private DrawCG mDrawCG;
    Typeface typefaceLight;
    private EventImageButton mBtnLocation;
    private EventImageButton mBtnDescription;
    private EventImageButton mBtnMore;
    private String strType;
    private Date dtStart;
    private Date dtEnd;
    private Date dtAlldayStart;
    private Date dtAlldayEnd;
    /**
     * These flags are set from dialog listeners and read elsewhere to learn which parts of the
     * date the user touched.
     */
    private volatile boolean timeStartIsChanged;
    private volatile boolean timeEndIsChanged;
    private volatile boolean dateStatusIsChanged;
    private int reminderInterval;
    private int flagForMapClick;
    private int focusFlagTest;
    private boolean mIsGoogleEvent;
    private boolean typePrivate;
    private boolean canShare;
    private int createOrViewEvent;

    /**
     * The month is zero-based, as with Calendar.MONTH. Values outside 0..11 give an empty string.
     */
    private String setMonth(final int mMonth) {
        String mMonthToString = "";
        if (mMonth == 0) {
            mMonthToString = "Jan";
        } else if (1 == mMonth) {
            mMonthToString = "Feb";
        } else if (2 == mMonth) {
            mMonthToString = "Mar";
        } else if (3 == mMonth) {
            mMonthToString = "Apr";
        } else if (4 == mMonth) {
            mMonthToString = "May";
        } else if (5 == mMonth) {
            mMonthToString = "Jun";
        } else if (6 == mMonth) {
            mMonthToString = "Jul";
        } else if (7 == mMonth) {
            mMonthToString = "Aug";
        } else if (8 == mMonth) {
            mMonthToString = "Sep";
        } else if (9 == mMonth) {
            mMonthToString = "Oct";
        } else if (10 == mMonth) {
            mMonthToString = "Nov";
        } else if (11 == mMonth) {
            mMonthToString = "Dec";
        }

        return mMonthToString;
    }

    /**
     * The day is 0 for Sunday through 6 for Saturday, matching calculateWay. Other values give an
     * empty string.
     */
    private String setWay(final int mWay) {
        String wayToString = "";
        if (mWay == 0) {
            wayToString = "Sun";
        } else if (mWay == 1) {
            wayToString = "Mon";
        } else if (mWay == 2) {
            wayToString = "Tue";
        } else if (3 == mWay) {
            wayToString = "Wed";
        } else if (4 == mWay) {
            wayToString = "Thu";
        } else if (5 == mWay) {
            wayToString = "Fri";
        } else if (6 == mWay) {
            wayToString = "Sat";
        }

        return wayToString;
    }

    /**
     * Opens the section chosen by focusFlagTest. Sections inside the "more" page need mBtnMore
     * clicked first so that page is shown. Value 5 only highlights the type button and resets the
     * others instead of clicking it. Values outside 0..6 do nothing.
     */
    private void setFocus() {
        if (focusFlagTest == 0) {
            mTxtStartDate.performClick();

        } else if (focusFlagTest == 1) {
            mBtnMore.performClick();
            mBtnRepeat.performClick();

        } else if (focusFlagTest == 2) {
            mBtnLocation.performClick();

        } else if (focusFlagTest == 3) {
            mBtnDescription.performClick();

        } else if (focusFlagTest == 4) {
            mBtnMore.performClick();
            mBtnCategory.performClick();

        } else if (focusFlagTest == 5) {
            mBtnMore.performClick();
            mBtnType.setTextColor(Color.WHITE, 1);
            mBtnCategory.setTextColor(Color.BLACK, 2);
            mBtnRepeat.setTextColor(Color.BLACK, 2);
            mBtnReminders.setTextColor(Color.BLACK, 2);
            mBtnLabel.setTextColor(Color.BLACK, 1);
            mBtnType.setBackgroundColor(0xff778899);
            mBtnCategory.setBackgroundColor(Color.WHITE);
            mBtnRepeat.setBackgroundColor(Color.WHITE);
            mBtnReminders.setBackgroundColor(Color.WHITE);
            mBtnLabel.setBackgroundColor(Color.WHITE);

        } else if (focusFlagTest == 6) {
            mBtnMore.performClick();
            mBtnLabel.performClick();
        }
    }

    private View viewLocation;
    private View viewGuests;
    private View viewDescription;
    private View viewMore;
    private ViewPager viewPager;

    private boolean allDay;
    
    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        viewLocation = inflater.inflate(R.layout.p_location, null);
        viewGuests = inflater.inflate(R.layout.p_guests, null);
        viewDescription = inflater.inflate(R.layout.p_description, null);
        viewMore = inflater.inflate(R.layout.p_more, null);

        // The list order fixes the page index: 0 location, 1 guests, 2 description, 3 more.
        views = new ArrayList<View>();
        views.add(viewLocation);
        views.add(viewGuests);
        views.add(viewDescription);
        views.add(viewMore);

        pagerAdapter = new ViewPagerAdapter(views);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // A new event starts as private, shareable and with no repeat text.
        strType = getString(R.string.event_type_private);
        strCategory = getString(R.string.event_share);
        strRepeatForView = "";
        canShare = true;
        typePrivate = true;
        // The map click mode follows whether this screen creates or views an event.
        flagForMapClick = createOrViewEvent;

        viewLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent intent_event_map = new Intent(EventCreationActivity.this, EventMapActivity.class);
                startActivityForResult(intent_event_map, 1);
                // Returning false leaves the touch unconsumed. The map activity is started on
                // every touch event the page receives, with request code 1.
                return false;
            }
        });
    }

    ViewPagerAdapter pagerAdapter;
    ImageView img_cursor;
    private int offset;

    private void initImageView() {
        img_cursor = (ImageView) findViewById(R.id.imgview_cursor);
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        img_cursor.setImageMatrix(matrix);

        // The cursor drawing is sized from the screen width taken from SysUtils and the triangle
        // height from resources.
        screenWidth = SysUtils.WIDTH;
        triangleHeight = (int) getResources().getDimension(R.dimen.triangle_height);

        mDrawCG = new DrawCG(this, screenWidth, triangleHeight);
    }

    @SuppressLint("NewApi")
    private void showTime(int id) {
        switch (id) {
        case 0:
            showMyDateTimeEndDialog();
            break;
        case 1:
            showMyDateTimeDialog();
            break;
        default:
            break;
        }
    }

    private int mMonthForInit;
    private int mDayForInit;
    private int mHourForInit;

    private void showMyDateTimeDialog() {
        final int screenWidth = SysUtils.WIDTH;
        final AlertDialog.Builder builder = new AlertDialog.Builder(EventCreationActivity.this);
        final AlertDialog dlg = builder.create();
        
        Calendar calndr = Calendar.getInstance();
        calndr.setTime(dtStart);
        // These fields are the working copy the wheels and buttons edit. dtStart must be non-null
        // here.
        mYear = calndr.get(Calendar.YEAR);
        mMonth = calndr.get(Calendar.MONTH);
        mDay = calndr.get(Calendar.DAY_OF_MONTH);
        mHour = calndr.get(Calendar.HOUR_OF_DAY);
        mMin = calndr.get(Calendar.MINUTE);
        
        final MyDateTimePicker mDateTimePicker = new MyDateTimePicker(this, dtStart);
        dlg.setView(mDateTimePicker, 0, 0, 0, 0);
        
        // The dialog's child views are only found after show() has inflated the content, so the
        // findViewById calls must stay after this line.
        dlg.show();
        dlg.setCanceledOnTouchOutside(true);
        final Button btnDone = (Button) dlg.findViewById(R.id.my_btn_done);
        final CheckBox cBoxAllday = (CheckBox) dlg.findViewById(R.id.my_cbox_allday);
        final NumberPicker mYearSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_year);
        final NumberPicker mMonthSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_month);
        final NumberPicker mDaySpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_day);
        final NumberPicker mHourSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_hour);
        final NumberPicker mMinSpinner = (NumberPicker) dlg.findViewById(R.id.numberPicker_solar_min);
        final Window window = dlg.getWindow();
        final TextView mTextViewColon = (TextView) dlg.findViewById(R.id.textView_colon);

        Calendar cMaxCal = Calendar.getInstance();
        cMaxCal.set(2049, Calendar.DECEMBER, 31);

        Calendar cMinCal = Calendar.getInstance();
        cMinCal.set(1901, Calendar.JANUARY, 1);

        // A width of 0 or less leaves the dialog at its default layout width.
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // The picker opens at the bottom edge, spanning the screen width when that is known.
        window.setGravity(Gravity.BOTTOM);
        cBoxAllday.setTypeface(typefaceLight);
        btnDone.setTypeface(typefaceLight);
        
        // All-day mode shows the year wheel and hides hour, minute and the colon. Timed mode shows
        // the reverse.
        if (allDayIsChecked == 1) {
            // This runs before the listener below is attached. Ticking the box here does not fire
            // onCheckedChanged, so dateStatusIsChanged and the stored dates stay untouched when
            // the dialog opens.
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
        
        cBoxAllday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	dateStatusIsChanged = true;
            	
                 // Both branches reset the end date to the start date, so toggling all-day always
                 // leaves a one-day event.
                 if (isChecked) {
                	 mYearEnd = mYear;
                	 mMonthEnd = mMonth;
                	 mDayEnd = mDay;
                	 
                     allDayIsChecked = 1;
                     allDay = true;
                     
                     dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
                     dtAlldayEnd =  LangUtils.cc_dateByMovingToEndOfDay(dtStart, false);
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
                     
                     dtStart = LangUtils.getDate(mYear,mMonth, mDay, mHour,mMin,0);
                     // The end time is the start minute plus reminderInterval. Any carry past 59
                     // minutes is left to LangUtils.getDate.
                     mMinEnd = mMin + reminderInterval;
            		 dtEnd = LangUtils.getDate(mYearEnd,mMonthEnd, mDayEnd, mHourEnd,mMinEnd,0);
            		 
            		 LogUtils.d("start %s end %s mMinEnd %s",dtStart,dtEnd,mMinEnd);
            		 
                     formatStartAndEndDate(dtStart, dtEnd);
                     
                     mYearSpinner.setVisibility(View.GONE);
                     mHourSpinner.setVisibility(View.VISIBLE);
                     mMinSpinner.setVisibility(View.VISIBLE);
                     mTextViewColon.setVisibility(View.VISIBLE);
                 }
            }
        });
        
        btnDone.setOnClickListener(new View.OnClickListener() {
		   @Override
           public void onClick(View v) {
        	   // The start is rebuilt from the wheel fields, not from dtStart. In all-day mode
        	   // mHour and mMin still hold the values loaded when the dialog opened.
        	   dtStart = LangUtils.getDate(mYear,mMonth, mDay, mHour,mMin,0);
        	   LogUtils.d("tttttttttttt start %s hour %s",dtStart,mHour);
        	   
        	   if(allDay){
        		   dtEnd = LangUtils.getDate(mYearEnd,mMonthEnd, mDayEnd, mHourEnd,mMinEnd,0);
        		   LogUtils.d("dddddddddd dtEnd:%s",dtEnd);
        		   
        		   dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
                   dtAlldayEnd =  LangUtils.cc_dateByMovingToEndOfDay(dtStart, false);
                   
                   // This must be checked before dtEnd is overwritten below. It records that the
                   // previously chosen end date lay on a later day than the new start.
                   if(LangUtils.daysBetweenDate(dtEnd, dtStart)>0){
                	   timeEndIsChanged = true;
                   }
        		   
            	   // An all-day event always ends at the end of its start day, whatever end date
            	   // was held before.
            	   dtEnd = dtAlldayEnd;
            	   LogUtils.d("dddddddddd dtAlldayEnd:%s misgoogleEvent:%s",dtAlldayEnd,mIsGoogleEvent);
            	   
            	   mYearEnd = mYear;
    			   mMonthEnd = mMonth;
    			   mDayEnd = mDay;

        		   formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);
        	   }else{
        		   dtEnd = LangUtils.getDate(mYearEnd,mMonthEnd, mDayEnd, mHourEnd,mMinEnd,0);
        		   // In timed mode the hour field is reset after the dates are built, so it does
        		   // not affect dtStart or dtEnd of this save.
        		   mHour = mHourForInit;

        		   formatStartAndEndDate(dtStart, dtEnd);
        	   }
        	   
               dlg.cancel();
           }
        });
        
        mDateTimePicker.setOnTimeChangedListener(new MyDateTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(MyDateTimePicker view, int year, int month, int day, int hour, int minute) {
                // Any wheel change moves the end date and time together with the start, keeping
                // the end reminderInterval minutes after the start.
                mYear = year;
                mYearEnd = mYear;
                mMonth = month;
                mMonthEnd = mMonth;
                timeStartIsChanged = true;

                mDay = day;
                mDayEnd = mDay;

                mMonthForInit = mMonth;
                mDayForInit = mDay;

                mHour = hour;
                mHourEnd = mHour;
                mMin = minute;
                mMinEnd = mMin + reminderInterval;
			}
        });
    }

    // Zeller's congruence; monthOfYear is zero-based, the result is 0 for Sunday
    public int calculateWay(int year, int monthOfYear, int dayOfMonth) {
        int y = year % 100;
        int c = year / 100;
        int m = monthOfYear + 1;
        int d = dayOfMonth;
        int way;
        if (1 != m && 2 != m) {
            // Worked example for 1 March 2024: y=24, c=20, m=3, d=1 gives 6+24+5-40+10+1-1 = 5,
            // and (5+70000)%7 = 5, which is Friday. The term -c*2 can make the sum negative, and
            // Java's % keeps the sign of the dividend. Adding 70000, a multiple of 7, keeps the
            // sum non-negative without changing the day.
            way = (y / 4 + y + c / 4 - c * 2 + (m + 1) * 26 / 10 + d - 1 + 70000) % 7;
        } else {
            // January and February count as months 13 and 14 of the previous year
            m += 12;
            // Moving January or February back one year can push y below 0. For January 2000, y
            // goes from 0 to -1, so it becomes 99 and c drops from 20 to 19.
            if (--y < 0) {
                y += 100;
                c--;
            }
            way = (y / 4 + y + c / 4 - c * 2 + (m + 1) * 26 / 10 + d - 1 + 70000) % 7;
        }
        return way;
    }

    private List<View> views;
    private String strRepeatForView;
    private String strCategory;
    private int mYear, mMonth, mDay, mHour, mMin;
    private int mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd;
    private int screenWidth;
    private int triangleHeight;
}
