package com.draviria.manageevent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.GoogleMap;
import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.manager.KiwiContactManager;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.ImageViewWithBorder;
import com.draviria.view.MyDateTimePicker;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener {

    private int lastItem = 0;
    /**
     * START_TIME and END_TIME are passed to showTime to choose which end of the event is edited.
     */
    private final int START_TIME = 1;
    private final int END_TIME = 0;
    /**
     * These are the positions of the four pages in the view pager.
     */
    private final  int LOCATION = 0;
    private final  int GUESTS = 1;
    private final  int DESCRIPTION = 2;
    private final  int MORE = 3;
    private final  int TEXT_MAX = 250;
    private View viewLocation,viewGuests,viewDescription,viewMore;
    private List<View> views;
    private GoogleMap mMap;
    private double latitude, longitude ;
    private DrawCG mDrawCG;

    private StringBuilder timeStrStart = new StringBuilder("");
    private StringBuilder timeStrEnd = new StringBuilder("");
    private String mWeekday, mMonthString;
    private String mWeekdayEnd, mMonthStringEnd;
    private int mWay, mWayEnd, mHour=0, mHourEnd=0, mMin, mYear=0, mYearEnd=0, mMonth=0, mMonthEnd=0;
    private int mHourForInit=0, mMinForInit=0, mYearForInit=0, mMonthForInit=0, mDayForInit=0;

    ViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    ImageView img_cursor;
    private ImageViewWithBorder mBtnUploadPoster;
    private EventImageButton mBtnLocation, mBtnGuests, mBtnDescription, mBtnMore;
    private TextView mTxtUploadPoster, mTxtStart, mTxtEnd, mTxtStartDate, mTxtEndDate;
    private int mDay = 0, mDayEnd = 0, allDayIsChecked = 0;
    private int offset = 0;
    private int currIndex = 0;
    private int bmpW = 0;// 动画图片宽度
    private int rect_w;
    private int rect_h;
    private int triangleHeight;
    private Bitmap mPhoto_bitmap;
    private String picture;
    private ArrayList<GoogleReminder> googleReminders;
    private EditText mAddguests;
    private EventGuestCreateAdapter mEventGuestCreateAdapter;
    private ListView mEventGuestCreateAdapterListView;
    private EditText mLocation;
    private PMoreImgBtn mBtnReminders, mBtnRepeat, mBtnLabel;
    private EventMoreTypeBtn mBtnType;
    private PMoreCategoryBtn mBtnCategory;
    private KiwiSettingsManager.EventDuration defaultEventDuration;
    private KiwiReminder kiwiReminder1;

    private int border;
    protected KiwiEventCategory.EventCategory categoryID;
    private ArrayList<KiwiContact> contacts;
    private Date created;
    private Date dateEndForEditInit;
    private Date dateStartForEditInit;
    private MyDateTimePicker dp;
    private Date dtAlldayEnd;
    private Date dtAlldayStart;
    private Date dtEnd;
    private Date dtStart;
    private EditText editTextDescription;
    private KiwiEvent event;
    private int height;
    private InputMethodManager imm;
    KiwiContactManager kiwiContactManager;
    private Date kiwiEventOldDtStart;
    private KiwiLabel label;
    private Date lastModified;
    private boolean locationIsFound;
    private CropImageHelper mCropImageHelper;
    private EditText mEdittxtEventTitle;
    private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;
    private KiwiContact mKiwiContactOrganizer;
    private KiwiEvent mKiwiEvent;
    private KiwiEvent mKiwiEventInit;
    private ArrayList<GoogleCalendar> mKiwiGooleLabelList;
    private ArrayList<KiwiLabel> mKiwiLabelList;
    private LabelAdapter mLabelAdapter;
    private Date mRecurrenceEventOriginalStartDate;
    private EventRepeatAdapter mRepeatadapter;
    private String reminderTip;
    private ArrayList<KiwiReminder> reminders;
    private String repeatSummary;
    private int screenWidth;
    private ScrollView scrollView;
    private KiwiContact selfContact;
    private String strDescription;
    private String strForLocation;
    private String strLogoImageKey;
    private StringBuilder strReminder;
    private String strRepeatForView;
    private String strTitle;
    Typeface typefaceLight;
    private int width;

    private boolean typePrivate = true;
    private boolean canShare = true;
    private StringBuffer strLabel = new StringBuffer();
    private StringBuffer strRepeat = new StringBuffer();
    private StringBuffer strCategory2 = new StringBuffer();
    final int SETLOCATION = 1;
    private final int FIRST_REQUEST_CODE = 1;
    private final int SENCOND_REQUEST_CODE = 2;
    private final int REQUEST_CODE_GUEST = 3;
    private final int REQUEST_CODE_DESCRIPTION = 4;
    private boolean initGusetListFlag = true;
    private int focusFlagTest = -1;
    private int createOrViewEventFromLocation = 0;
    private int createOrViewEvent = 0;
    private int createOrViewEventInit = 0;
    /**
     * These change flags decide in onRightClick whether an existing event is updated or simply
     * returned. They are volatile, so values set from other threads, such as the upload status,
     * are seen by the UI thread.
     */
    private volatile boolean posterIsChanged = false;
    private volatile boolean titleIsChanged = false;
    private volatile boolean timeStartIsChanged = false;
    private volatile boolean timeEndIsChanged = false;
    private volatile boolean locationIsChanged = false;
    private volatile boolean descriptionIsChanged = false;
    private volatile boolean typeIsChanged = false;
    private volatile boolean categoryIsChanged = false;
    private volatile boolean repeatIsChanged = false;
    private volatile boolean reminderIsChanged = false;
    private volatile boolean labelIsChanged = false;
    private volatile boolean shareStatusIsChanged = false;
    private volatile boolean dateStatusIsChanged = false;
    private volatile boolean uploadIsFinished = false;
    private volatile boolean guestsListIsChanged = false;
    private boolean repeatFlag = false;
    private boolean isMultiChoose = false;
    private int flagForMapClick = 0;
    private String strType = "";
    private String strCategory = "";
    private int reminderNum = 0;
    private int DescriptionClickFlag = 0;
    private int intForLabel = 0;
    private int reminderInterval = 30;
    private int hours = 0;
    private int mMinInit = 0;
    private int mHourInit = 0;
    private int mMinEnd = 0;
    private boolean keyboardFlag = false;
    private boolean isRepeat = false;
    private boolean allDay = false;
    private String uid2445 = "";
    private String rid = "";
    private KiwiEvent.EventType type = KiwiEvent.EventType.EventTypeUnknown;
    private KiwiContact.KiwiContactType kiwiContactType = KiwiContact.KiwiContactType.KiwiContactTypeUnknow;
    private boolean mIsGoogleEvent = true;

    private View.OnClickListener UploadPosterClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ViewUtils.showPhotoPopupWindow(EventCreationActivity.this);
        }
    };

    /**
     * 点击开始/结束日期时先收起键盘，再弹出时间选择
     */
    private View.OnClickListener DateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The soft keyboard is hidden first so it does not cover the date picker. keyboardFlag
            // records whether it is currently shown.
            if (v.getId() == R.id.txt_start_date) {
                if (keyboardFlag) {
                    imm.hideSoftInputFromWindow(mEdittxtEventTitle.getWindowToken(), 0);
                    keyboardFlag = false;
                }
                showTime(START_TIME);
            } else if (v.getId() == R.id.txt_end_date) {
                if (keyboardFlag) {
                    imm.hideSoftInputFromWindow(mEdittxtEventTitle.getWindowToken(), 0);
                    keyboardFlag = false;
                }
                showTime(END_TIME);
            }
        }
    };

    boolean dateChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is paired with removeNotifyListener in onDestroy, so the activity gets
        // no data notifications after it is destroyed.
        KiwiManager.addNotifyListener(this);
        // 32 is WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN. The window pans to keep the
        // focused field visible instead of resizing.
        getWindow().setSoftInputMode(32);
        setContentView(R.layout.activity_event_creation);
        mCropImageHelper = new CropImageHelper(this);
        // Cropped poster images are requested at 450 by 450.
        mCropImageHelper.setWH(450, 450);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        // This is set before onResume so that the first resume after creation skips the user
        // information refresh.
        isFirst = true;
        Intent intent = getIntent();
        focusFlagTest = intent.getIntExtra("setFocus", focusFlagTest);
        mIsGoogleEvent = intent.getBooleanExtra("is_google_event", true);
        // 带有 setFocus 参数表示查看/编辑已有事件
        if (focusFlagTest != -1) {
            createOrViewEvent = 1;
        } else {
            createOrViewEvent = 0;
        }
        // The description click mode follows the create or view mode: 0 for a new event and 1 for
        // an existing one.
        DescriptionClickFlag = createOrViewEvent;
        createOrViewEventFromLocation = intent.getIntExtra("setCreateOrViewEventLocation",
                createOrViewEventFromLocation);
        setRight("save");
        // For a new event the target is a Google calendar only when at least one Google calendar
        // exists. The stored "user_select_is_google_priority" choice then decides, and a missing
        // value means Google. With no Google calendars the event always stays local, whatever the
        // intent extra said.
        if (createOrViewEvent == 0) {
            setLeft(getString(R.string.create));
            ArrayList<GoogleCalendar> calendars = KiwiManager.labelManager.allGoogleCalendars();
            if (LangUtils.isNotEmpty(calendars)) {
                String value = IOUtils.getPreferenceValue("user_select_is_google_priority");
                if (LangUtils.isEmpty(value)) {
                    mIsGoogleEvent = true;
                } else {
                    mIsGoogleEvent = LangUtils.parseBoolean(value);
                }
                LogUtils.d("event creation activity misGoogle is %s", mIsGoogleEvent);
            } else {
                mIsGoogleEvent = false;
            }
        } else {
            setLeft(getString(R.string.edit));
        }
        // The order matters. initEventSetting reads mIsGoogleEvent, so that flag must be settled
        // above. viewEvent runs after the defaults so the loaded event's values replace them. imm
        // is obtained before any click handler can hide the keyboard.
        init();
        initEventSetting();
        initImageView();
        initViewPager();
        imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only an existing event is loaded into the form. A new event keeps the defaults from
        // initEventSetting.
        if (1 == createOrViewEvent) {
            viewEvent();
        }
        mEdittxtEventTitle.addTextChangedListener(new TextWatcher() {
            CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
                // Only a new event tracks title edits here, and an empty title counts as
                // unchanged. Edits made in edit mode leave titleIsChanged as it is.
                if (createOrViewEvent == 0) {
                    titleIsChanged = true;
                    if (s.toString().length() == 0) {
                        titleIsChanged = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Titles longer than TEXT_MAX are cut to their first 249 characters and the cursor
                // is put at the end of the cut text. Calling setText here fires this watcher
                // again, and the shorter text then passes the check.
                if (temp.length() > TEXT_MAX) {
                    Toast.makeText(EventCreationActivity.this, getString(R.string.warning_for_title),
                            Toast.LENGTH_SHORT).show();
                    temp = temp.subSequence(0, 249);
                    mEdittxtEventTitle.setText(temp);
                    mEdittxtEventTitle.setSelection(249);
                }
            }
        });
        // initTime and setFocus run after viewEvent and after the title watcher is attached, so
        // they see the loaded event's fields.
        initTime();
        setFocus();
    }

    /**
     * Sets the defaults for a new event: a private event in the BizTech category with an email
     * contact type, no repeat, and not all day. The label is the default Google calendar or the
     * default local label, depending on mIsGoogleEvent.
     */
    private void initEventSetting() {
        if (!mIsGoogleEvent) {
            label = KiwiManager.labelManager.defaultLabel();
        } else {
            label = KiwiManager.labelManager.defaultGoogleCalendar();
        }
        repeatSummary = "";
        allDay = false;
        contacts = new ArrayList<KiwiContact>();
        mKiwiContactListAllWithOutOrganizer = new ArrayList<KiwiContact>();
        type = KiwiEvent.EventType.EventTypePrivate;
        categoryID = KiwiEventCategory.EventCategory.eCategoryBizTech;
        kiwiContactType = KiwiContact.KiwiContactType.KiwiContactTypeEmail;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes, for example after returning from the photo, guest or location screens,
        // refresh the user's session information.
        if (!isFirst)
            KiwiManager.sessionManager.updateUserInfomations();
        isFirst = false;
    }

    private boolean isFirst = false;// 首次 onResume 时不刷新用户信息


    private KiwiEventManager.KiwiSpan span;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KiwiManager.removeNotifyListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRightClick(View view) {
        Intent i = new Intent();
        // This runs before the time check because dtStart and dtEnd are read right after it.
        checkEventStatus();
        // A start after the end only shows a warning, and the screen stays open so the user can
        // correct the times.
        if (dtStart.after(dtEnd)){
            Toast.makeText(EventCreationActivity.this, getString(R.string.warning_for_time),
                    Toast.LENGTH_SHORT).show();
        }
        else if (posterIsChanged){

            // A new poster is being uploaded, so saving or updating waits until the upload has
            // finished; until then the user is offered the dialog instead.
            if (uploadIsFinished ){
                if (createOrViewEvent == 0) {
                    saveEvent();
                    WebUtils.logFlurryEvent("create_event_finish");
                    setResult(RESULT_OK, i);
                    finish();
                }else if (!(posterIsChanged | titleIsChanged | timeStartIsChanged | timeEndIsChanged | locationIsChanged | descriptionIsChanged | typeIsChanged | categoryIsChanged | repeatIsChanged | reminderIsChanged | labelIsChanged | shareStatusIsChanged | dateStatusIsChanged | guestsListIsChanged)){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("event", mKiwiEvent);
                    i.putExtras(bundle);
                    setResult(RESULT_OK, i);
                    finish();
                }else {
                    updateEvent();
                }
            }else {
                showExitWithoutPosterDialog();
            }


        }
        else {//posterIsChanged = false;
            if (createOrViewEvent == 0) {
                saveEvent();
                WebUtils.logFlurryEvent("create_event_finish");
                setResult(RESULT_OK, i);
                finish();
            }else if (!(posterIsChanged | titleIsChanged | timeStartIsChanged | timeEndIsChanged | locationIsChanged | descriptionIsChanged | typeIsChanged | categoryIsChanged | repeatIsChanged | reminderIsChanged | labelIsChanged | shareStatusIsChanged | dateStatusIsChanged | guestsListIsChanged)){
                Bundle bundle = new Bundle();
                bundle.putSerializable("event", mKiwiEvent);
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();
            }else {
                updateEvent();
            }
        }
    }

}
