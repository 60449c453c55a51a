/*
 * Lets the user build a new calendar event, or edit one passed in the launching intent, and saves
 * it either as a local event or as a Google Calendar event depending on the chosen label. onCreate
 * finds the views, loads defaults or the passed event, and fills in the start and end times. It
 * can then jump straight to one tab or picker. Tab clicks and page swipes set up each page, and
 * the map, reminders, guests, description and poster screens report back through onActivityResult.
 * Edits stay in activity fields until the save button builds a new event in saveEvent or patches
 * the existing one in updateEvent, and a background AsyncTask then saves it. Poster upload and
 * geocoding run off the UI thread and write shared fields that the save path later reads.
 */
package com.draviria.manageevent;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder.ReminderType;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.google.calendar.GoogleReminder;
import com.draviria.google.calendar.GoogleUtils;
import com.draviria.home.setting.UserinfoEditActivity;
import com.draviria.manageevent.EventGuestCreateAdapter.DeleteGuestInterface;
import com.draviria.manager.KiwiContactManager;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.setting.KiwiConnection;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.ButtonAlert.OnAlertSelectId;
import com.draviria.view.ButtonAlert;
import com.draviria.view.ButtonAlertInfo;
import com.draviria.view.ImageViewWithBorder;
import com.draviria.view.MyDateTimePicker;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that creates a new event or shows an existing one; createOrViewEvent 0 means create, and
 * it drives both init and initTime. A ViewPager holds the Location, Guests, Description and
 * More pages, with a triangle cursor drawn under the active tab.
 * <p>
 * The volatile *IsChanged flags record which parts the user touched, so an update can
 * send only those. On save, edited fields are copied into mKiwiEvent, the event is
 * saved in the background, and the event goes back to the caller as the activity result.
 */
public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener {

    // For the recording to repeat
    private int lastItem = 0;
    /**
     * Ids handed to showTime. END_TIME is 0 and START_TIME is 1, so showTime's case 0 opens the
     * end picker and case 1 the start picker.
     */
    private final int START_TIME = 1;
    private final int END_TIME = 0;
    /**
     * Page positions of the ViewPager, in the same order as the views list built in initViewPager
     * and the indexes given to MyOnClickListener in init.
     */
    private final  int LOCATION = 0;
    private final  int GUESTS = 1;
    private final  int DESCRIPTION = 2;
    private final  int MORE = 3;
    /**
     * Title length limit checked by the title watcher in onCreate. A title longer than this is cut
     * back to its first 249 characters.
     */
    private final  int TEXT_MAX = 250;
    private View viewLocation,viewGuests,viewDescription,viewMore;
    private List<View> views;
    private GoogleMap mMap;
    /**
     * Coordinates of the chosen place, filled from the map picker result or by getLocationInfo. A
     * value of 0.0 in either one is taken to mean not yet known, so showMapView geocodes the
     * address text instead of placing the marker.
     */
    private double latitude, longitude ;
    /**
     * Draws the triangle bitmap shown in img_cursor under the active tab. onPageSelected replaces
     * it with a new instance on every page change.
     */
    private DrawCG mDrawCG;

    /**
     * Text of the first start and end labels. initTime builds them, only in create mode; later
     * changes are shown through formatStartAndEndDate.
     */
    private StringBuilder timeStrStart = new StringBuilder("");
    private StringBuilder timeStrEnd = new StringBuilder("");
    private String mWeekday, mMonthString;
    private String mWeekdayEnd, mMonthStringEnd;
    // mWay and mWayEnd are days of the week, 0 = Sunday
    private int mWay, mWayEnd, mHour=0, mHourEnd=0, mMin, mYear=0, mYearEnd=0, mMonth=0, mMonthEnd=0;
    /**
     * Snapshot of the start date and time taken by initTime. The picker Done buttons put mHour
     * back from mHourForInit, and the start picker's time listener updates the month and day
     * copies.
     */
    private int mHourForInit=0, mMinForInit=0, mYearForInit=0, mMonthForInit=0, mDayForInit=0;

    ViewPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    ImageView img_cursor;
    private ImageViewWithBorder mBtnUploadPoster;
    private EventImageButton mBtnLocation, mBtnGuests, mBtnDescription, mBtnMore;
    private TextView mTxtUploadPoster, mTxtStart, mTxtEnd, mTxtStartDate, mTxtEndDate;
    // allDayIsChecked is kept in step with allDay, with 1 meaning all-day (0: turn off, 1: turn on)
    private int mDay = 0, mDayEnd = 0, allDayIsChecked = 0;
    /**
     * Left margin that centers the cursor bitmap inside one quarter of the screen width. It is
     * computed in init and read by initImageView and by both tab listeners.
     */
    private int offset = 0;
    private int currIndex = 0;
    private int bmpW = 0;// 动画图片宽度
    private int rect_w;
    private int rect_h;
    private int triangleHeight;
    /**
     * Last poster bitmap taken from the camera, gallery or crop result. uploadPhoto sends this
     * bitmap.
     */
    private Bitmap mPhoto_bitmap;
    /**
     * Key returned by a successful poster upload. saveEvent writes it into a new event only once
     * uploadIsFinished is set.
     */
    private String picture;
    private ArrayList<GoogleReminder> googleReminders;
    private EditText mAddguests;
    private EventGuestCreateAdapter mEventGuestCreateAdapter;
    private ListView mEventGuestCreateAdapterListView;
    private EditText mLocation;
    private PMoreImgBtn mBtnReminders, mBtnRepeat, mBtnLabel;
    private EventMoreTypeBtn mBtnType;
    private PMoreCategoryBtn mBtnCategory;
    /**
     * Default event length from the settings. init turns it into reminderInterval, which sets the
     * default end time.
     */
    private KiwiSettingsManager.EventDuration defaultEventDuration;
    private KiwiReminder kiwiReminder1;

    /**
     * Border width in pixels from the event_rect_border dimension. setBitmap also uses it as the
     * poster frame width.
     */
    private int border;
    protected KiwiEventCategory.EventCategory categoryID;
    private ArrayList<KiwiContact> contacts;
    /**
     * Creation time of a new event: the intent's current_date when given, else the moment initTime
     * runs.
     */
    private Date created;
    private Date dateEndForEditInit;
    private Date dateStartForEditInit;
    private MyDateTimePicker dp;
    /**
     * Bounds used while the event is all-day. The all-day checkboxes and Done buttons of both
     * pickers fill them, and the save paths use them in place of dtStart and dtEnd when allDay is
     * set.
     */
    private Date dtAlldayEnd;
    private Date dtAlldayStart;
    /**
     * Start and end of a timed event. onRightClick refuses to save while dtStart is after dtEnd.
     */
    private Date dtEnd;
    private Date dtStart;
    private EditText editTextDescription;
    /**
     * New event built by saveEvent in create mode. saveEventAsyncTask saves this object when
     * createOrViewEvent is 0 and mKiwiEvent otherwise.
     */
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
    /**
     * Guests shown on the Guests page, without the organizer. The organizer is kept in
     * mKiwiContactOrganizer and appended back whenever the list is compared with the event's
     * stored contacts.
     */
    private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;
    private KiwiContact mKiwiContactOrganizer;
    /**
     * Event received in edit mode. updateEvent writes the changed fields straight into this object
     * before saving it.
     */
    private KiwiEvent mKiwiEvent;
    /**
     * Copy taken in viewEvent before any edit. It is what the cancel button of the occurrence
     * popup returns to the caller.
     */
    private KiwiEvent mKiwiEventInit;
    private ArrayList<GoogleCalendar> mKiwiGooleLabelList;
    private ArrayList<KiwiLabel> mKiwiLabelList;
    private LabelAdapter mLabelAdapter;
    /**
     * Start a Google event had before its start was changed. updateEvent records it and
     * saveEventAsyncTask hands it to saveGoogleEvent.
     */
    private Date mRecurrenceEventOriginalStartDate;
    private EventRepeatAdapter mRepeatadapter;
    private String reminderTip;
    /**
     * Reminders being edited. May be null, for instance after dealReminders was given an empty
     * list.
     */
    private ArrayList<KiwiReminder> reminders;
    /**
     * Recurrence rule built by the repeat dialog. Local events use a bare rule such as FREQ=DAILY,
     * and Google events the same rule with an RRULE: prefix; saveEvent fixes the prefix before
     * saving.
     */
    private String repeatSummary;
    private int screenWidth;
    private ScrollView scrollView;
    private KiwiContact selfContact;
    private String strDescription;
    private String strForLocation;
    private String strLogoImageKey;
    /**
     * Scratch builder for the reminder text of the More page. It is recreated each time the More
     * page is set up, before setMore uses it.
     */
    private StringBuilder strReminder;
    private String strRepeatForView;
    private String strTitle;
    Typeface typefaceLight;
    private int width;

    /**
     * typePrivate drives the Type and Category buttons; canShare is the share switch shown on the
     * Category button while the event is private.
     */
    private boolean typePrivate = true;
    private boolean canShare = true;
    /**
     * Scratch buffers used to build button text. Each use appends, sets the text and then clears
     * the buffer.
     */
    private StringBuffer strLabel = new StringBuffer();
    private StringBuffer strRepeat = new StringBuffer();
    private StringBuffer strCategory2 = new StringBuffer();
    /**
     * Request codes for the map, reminders, guests and description screens. The
     * startActivityForResult calls pass the same numbers 1, 2, 3 and 4 as literals, and
     * onActivityResult matches on those literals.
     */
    final int SETLOCATION = 1;
    private final int FIRST_REQUEST_CODE = 1;
    private final int SENCOND_REQUEST_CODE = 2;
    private final int REQUEST_CODE_GUEST = 3;
    private final int REQUEST_CODE_DESCRIPTION = 4;
    /**
     * Passed to the guest picker as initGusetList. It stays true until the first guest result has
     * been handled.
     */
    private boolean initGusetListFlag = true;
    /**
     * Value of the setFocus extra. -1 means a new event; 0 to 6 choose what setFocus opens once
     * the screen is built.
     */
    private int focusFlagTest = -1;
    private int createOrViewEventFromLocation = 0;
    // 0 = creating a new event, 1 = editing an existing one
    private int createOrViewEvent = 0;
    private int createOrViewEventInit = 0;
    /**
     * These change flags decide in onRightClick whether an existing event is updated or simply
     * returned. They are volatile, so values set from other threads, such as the upload status,
     * are seen by the UI thread.
     * <p>
     * Each flag gates one field in updateEvent. A field whose flag is unset keeps its stored value
     * even if the matching member holds something else. The date flags are set from the picker
     * dialogs, and the type, category and share flags from the buttons of the More page.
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
    /**
     * Starts at createOrViewEvent. In edit mode the first visit to the Location page only shows
     * the map, and later visits open the map picker once the counter has reached 0.
     */
    private int flagForMapClick = 0;
    private String strType = "";
    private String strCategory = "";
    private int reminderNum = 0;
    /**
     * Starts at createOrViewEvent. In edit mode the first Description tab click therefore shows
     * the stored text instead of opening the description editor; after that the flag is 0.
     */
    private int DescriptionClickFlag = 0;
    private int intForLabel = 0;
    /**
     * Minutes added to the start time to get the default end time, 30 unless the settings give a
     * default event length.
     */
    private int reminderInterval = 30;
    private int hours = 0;
    private int mMinInit = 0;
    private int mHourInit = 0;
    private int mMinEnd = 0;
    private boolean keyboardFlag = false;
    /**
     * isRepeat says whether the chosen repeat row is a real rule; allDay mirrors allDayIsChecked.
     */
    private boolean isRepeat = false;
    private boolean allDay = false;
    /**
     * Identifiers of the event being saved. saveEvent copies them from the created event into
     * every reminder.
     */
    private String uid2445 = "";
    private String rid = "";
    private KiwiEvent.EventType type = KiwiEvent.EventType.EventTypeUnknown;
    private KiwiContact.KiwiContactType kiwiContactType = KiwiContact.KiwiContactType.KiwiContactTypeUnknow;
    /**
     * Picks between the Google and local paths everywhere in the class. In create mode the stored
     * preference sets it, in edit mode the class of the passed event, and the label dialog changes
     * it when the user picks a label of the other kind.
     */
    private boolean mIsGoogleEvent = true;

    /**
     * Opens the photo popup. The chosen source calls back doTakePhoto or doPickPhotoFromGallery,
     * and init attaches this listener only for local events.
     */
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
            if (v.getId() == R.id.txt_start_date) {
                if (keyboardFlag) {
                    imm.hideSoftInputFromWindow(mEdittxtEventTitle.getWindowToken(), 0);
                    keyboardFlag = false;
                }
                // START_TIME is 1, which showTime maps to the start picker.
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
        // Registers for data notifications so notify can keep the etag of the edited event
        // current. onDestroy removes the listener.
        KiwiManager.addNotifyListener(this);
        getWindow().setSoftInputMode(32);
        setContentView(R.layout.activity_event_creation);
        // Crop helper for the poster, asked for 450 by 450 images.
        mCropImageHelper = new CropImageHelper(this);
        mCropImageHelper.setWH(450, 450);
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        // Makes the first onResume skip the user information refresh.
        isFirst = true;
        Intent intent = getIntent();
        focusFlagTest = intent.getIntExtra("setFocus", focusFlagTest);
        // In edit mode this extra only holds until viewEvent sets the kind from the class of the
        // passed event. init reads it before then to decide whether the poster can be changed.
        mIsGoogleEvent = intent.getBooleanExtra("is_google_event", true);
        // 带有 setFocus 参数表示查看/编辑已有事件
        if (focusFlagTest != -1) {
            createOrViewEvent = 1;
        } else {
            createOrViewEvent = 0;
        }
        // Edit mode starts the description flag at 1, so the first Description tab click does not
        // open the editor at once.
        DescriptionClickFlag = createOrViewEvent;
        createOrViewEventFromLocation = intent.getIntExtra("setCreateOrViewEventLocation",
                createOrViewEventFromLocation);
        setRight("save");
        if (createOrViewEvent == 0) {
            setLeft(getString(R.string.create));
            // With any Google calendar present, a new event follows the kind last chosen in the
            // label dialog, and Google when nothing was stored yet. Without Google calendars it is
            // always local.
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
        init();
        initEventSetting();
        initImageView();
        initViewPager();
        imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (1 == createOrViewEvent) {
            viewEvent();
        }
        // Tracks title edits for new events. In edit mode the flag is instead worked out in
        // checkEventStatus by comparing with the stored title.
        mEdittxtEventTitle.addTextChangedListener(new TextWatcher() {
            CharSequence temp;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
                if (createOrViewEvent == 0) {
                    titleIsChanged = true;
                    if (s.toString().length() == 0) {
                        titleIsChanged = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A 251-character paste is cut to 249 characters. setText fires this watcher
                // again, but 249 is within the limit, so it stops there.
                if (temp.length() > TEXT_MAX) {
                    Toast.makeText(EventCreationActivity.this, getString(R.string.warning_for_title),
                            Toast.LENGTH_SHORT).show();
                    temp = temp.subSequence(0, 249);
                    mEdittxtEventTitle.setText(temp);
                    mEdittxtEventTitle.setSelection(249);
                }
            }
        });
        initTime();
        setFocus();
    }

    /**
     * Picks the default label matching the event kind: the default local label or the default
     * Google calendar. It runs before viewEvent, so edit mode overwrites these defaults with the
     * event's own values.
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
        // New events start private, in the BizTech category and with email as the contact type.
        // initViewPager sets typePrivate and canShare again later.
        type = KiwiEvent.EventType.EventTypePrivate;
        categoryID = KiwiEventCategory.EventCategory.eCategoryBizTech;
        kiwiContactType = KiwiContact.KiwiContactType.KiwiContactTypeEmail;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFirst)
            KiwiManager.sessionManager.updateUserInfomations();
        isFirst = false;
    }

    private boolean isFirst = false;// 首次 onResume 时不刷新用户信息


    /**
     * Which occurrences the background save touches. It is set just before each saveEventAsyncTask
     * is started.
     */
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
        checkEventStatus();
        if (dtStart.after(dtEnd)){
            Toast.makeText(EventCreationActivity.this, getString(R.string.warning_for_time),
                    Toast.LENGTH_SHORT).show();
        }
        else if (posterIsChanged){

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
            // Same choice as above when no new poster was picked.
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

	/**
	 * Only used in edit mode: recomputes titleIsChanged and reminderIsChanged from the current
	 * screen, since those two are not tracked as the user types. Any other change flag keeps
	 * whatever value the screen set.
	 */
	private void checkEventStatus() {

		if (createOrViewEvent == 1) {
			
			// Compares with the title read by viewEvent, so a title typed back to its old text
			// counts as unchanged.
			if (!mEdittxtEventTitle.getText().toString().equals(strTitle)) {
				
				titleIsChanged = true;
			}else{
				titleIsChanged =false;
			}
		
			// For a Google event, reminderIsChanged is set when the edited list differs from the
			// one the screen made of the event's own list (its calendar's defaults when it uses
			// them). googleReminders is only written when saving, so the edited list is compared.
			if (mIsGoogleEvent) {
				GoogleEvent ge = (GoogleEvent) mKiwiEvent;
			    // Reset first so an edit that was undone clears the flag again.
			    reminderIsChanged = false;
				if (!sameReminders(dealReminders(GoogleUtils.transferRemindersFromGoogleToKiwi(ge.getGoogleReminders())), reminders)) {
					reminderIsChanged = true;
				}

			}else{
				// A local event counts as having changed reminders when the edited list differs
				// from its stored one; no reminders and an empty list are the same.
				if (sameReminders(mKiwiEvent.getReminders(), reminders)) {
				    
					reminderIsChanged = false;
				}
				else{
					
					reminderIsChanged = true;
				}
			}
		}
		
		else	{
			LangUtils.isNotEmpty(reminders);
		}
	}

	/** Equal lists, or both null or empty. */
	private static boolean sameReminders(ArrayList<KiwiReminder> a, ArrayList<KiwiReminder> b) {
		// ArrayList.equals compares the elements pairwise in order, so the same reminders in a
		// different order count as a change.
		return LangUtils.isEmpty(a) ? LangUtils.isEmpty(b) : a.equals(b);
	}

	@Override
	protected boolean onLeftClick(View view) {
		boolean result;

		// check event status
		checkEventStatus();
		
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
        
		// A pending change shows the confirm dialog and consumes the key, so BACK does not also
		// leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

			if (posterIsChanged || titleIsChanged || timeStartIsChanged
					|| timeEndIsChanged || locationIsChanged
					|| descriptionIsChanged || typeIsChanged
					|| categoryIsChanged || repeatIsChanged
					|| reminderIsChanged || labelIsChanged  || shareStatusIsChanged
					|| dateStatusIsChanged || guestsListIsChanged) {

				showExitDialog();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * exit confirm show for creating/editing event
	 */
	public void showExitDialog() {
		
		// Yes closes the screen without saving and without setting a result; the dialog cannot be
		// dismissed by tapping outside or pressing back.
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
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * exit warning show for no poster while creating event
	 */
	public void showExitWithoutPosterDialog() {
		// Lets the user save while the poster upload has not finished. saveEvent only writes the
		// picture once the upload is done, so a new event is saved without it.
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
							EventCreationActivity.this.finish();

						} else {

							// updateEvent closes the screen itself, after the scope popup when it
							// shows one.
							Intent i = new Intent();
							updateEvent();
							Bundle bundle = new Bundle();
							bundle.putSerializable("event", mKiwiEvent);
							i.putExtras(bundle);

						}
						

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
			
			// Local rules are stored without the RRULE: prefix and Google rules with it, whatever
			// the repeat dialog built. For example RRULE:FREQ=DAILY becomes FREQ=DAILY for a local
			// event.
			if (!mIsGoogleEvent) {
			
				if (repeatSummary != null && repeatSummary.contains("RRULE:")) {
					repeatSummary = repeatSummary.replace("RRULE:", "");
				}
			}else{
				if (repeatSummary != null && !repeatSummary.contains("RRULE:")) {
					repeatSummary = "RRULE:"+ repeatSummary;
				}
			}
		}

		// Moves an all-day end to the end of its day, with the Google flag passed on to the
		// helper, before either save path reads dtAlldayEnd.
		if (allDay && dtAlldayEnd != null) {

			dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtAlldayEnd,mIsGoogleEvent);
		}
		LogUtils.d("ddddddddddddd dtAlldayEnd:%s", dtAlldayEnd);

		// save normal event to local
		if (!mIsGoogleEvent) {

			LogUtils.d("create label :%s", label);
			if (label != null && dtStart != null) {

				// Creates the event in the chosen label at the chosen start. When no event comes
				// back, saveEvent returns without saving anything.
				event = KiwiManager.eventManager.createEventInCalendar(label, dtStart);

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
			String strTitleString = mEdittxtEventTitle.getEditableText()
					.toString();
			// An empty title leaves whatever title the new event was created with.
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

			// lastModified is the rounded start set by initTime; created is the intent date or the
			// moment the screen opened.
			event.setLastModified(lastModified);
			event.setCreated(created);

			// save event location
			event.setLocation(LangUtils.isEmpty(strForLocation)? "": strForLocation);

			// save event type and category
			if (!typePrivate) {

				event.setType(KiwiEvent.EventType.EventTypePublic);
				event.setCategoryID(categoryID);
				event.setCanInvite(canShare);

			} else {

				event.setType(KiwiEvent.EventType.EventTypePrivate);
				event.setCanInvite(canShare);

			}
			if (isRepeat) {

				// Clears exception rules and dates before storing the new rule.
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
				
				// The guests are copied into a new list so adding the organizer below does not add
				// it to the list shown on the Guests page.
				contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer) ;
			}
			// A local event lists the current user as organizer, attending yes.
			KiwiContact organizer =KiwiManager.sessionManager.userContact();
			organizer.setOrganizer(true);
			organizer.setAttendStatus(KiwiContact.KiwiContactAttendStatus.KiwiContactAttendStatusYes);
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
			// Reminders are only written when there are any. dealRemindersBeforSave splits every
			// combined reminder, for example one 15-minute All reminder into a 15-minute Email and
			// a 15-minute Popup reminder.
			if (LangUtils.isNotEmpty(reminders)) {
				reminders = dealRemindersBeforSave(reminders);
				LogUtils.d("+++++++++++++saveReminders:%s", reminders);
				// save reminder in a event
				event.setReminderFirstDate(dtStart);
				// Ties every reminder to the event through the identifiers read from the created
				// event above.
				event.setReminderLastDate(dtEnd);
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
			// A new event is saved with the AllEvents span.
			span = KiwiEventManager.KiwiSpan.PPYSpanAllEvents;

			// save event in the background
		 new saveEventAsyncTask().execute();
			}
		}

		else {// save google event
			
		// Google path. label is a GoogleCalendar here, from the default Google calendar or from
		// the label dialog, which flips mIsGoogleEvent to match the picked label.
		if (KiwiManager.labelManager != null && label != null) {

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
			// Unlike the local path, the Google title is set even when the field is empty.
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
			// The single rule becomes a one-element recurrence list.
			if (isRepeat) {
				
				
				ArrayList<String> rules = new ArrayList<String>();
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
			// The Google path stores only the guests; the user is not added as organizer.
			if (contacts.size()!=0) {
				event.setContacts(contacts);
				}
			
			// save label in a event
			if (KiwiManager.labelManager != null && label != null)
				event.setLabel(label);
			// Reminders are split and converted to Google reminders, and the event is marked as
			// not using default reminders.
			if (LangUtils.isNotEmpty(reminders)) {

				reminders = dealRemindersBeforSave(reminders);
				LogUtils.d("create mkiwiReminders:%s", reminders);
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

    // Copies the edited fields into the event and saves it, asking which occurrences to change when needed.
    private void updateEvent() {
        // Applies only the fields whose change flag is set, writing them into mKiwiEvent, then
        // saves with a span chosen from how the event repeats. Every branch ends by setting the
        // edited event as the result and finishing, except the popup's cancel, which returns the
        // copy taken before editing.
        LogUtils.d("dddddddddddddd updateEvent:%s", mIsGoogleEvent);
        if (!mIsGoogleEvent) {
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

            // A start change writes both ends, because the start picker also moves the end fields
            // along with it.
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
            // Same writes when the all-day checkbox was toggled in either picker.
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

            // A timed end change writes only the end; in all-day mode both bounds are written.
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
            // Turning repetition off empties the exception lists and clears the rule.
            if (repeatIsChanged) {
                if (isRepeat) {
                    mKiwiEvent.setExRule("");
                    mKiwiEvent.setExDate(null);
                    mKiwiEvent.setrDate(null);
                    mKiwiEvent.setrRule(repeatSummary);
                } else {
                    ArrayList<Date> exDate = new ArrayList<Date>();
                    mKiwiEvent.setExRule("");
                    mKiwiEvent.setExDate(exDate);

                    ArrayList<Date> rDate = new ArrayList<Date>();
                    mKiwiEvent.setrDate(rDate);
                    mKiwiEvent.setrRule(null);
                }
            }
            if (reminderIsChanged) {
                // Stored reminders have combined All reminders split into Email and Popup pairs.
                reminders = dealRemindersBeforSave(reminders);
                mKiwiEvent.setReminders(reminders);
            }

            if (labelIsChanged) {
                if (label != null) {
                    mKiwiEvent.setLabel(label);
                }
            }
            // The organizer is appended back so the list can be compared with the stored contacts,
            // which include it.
            ArrayList<KiwiContact> kiwiContactListAll;
            if (mKiwiContactListAllWithOutOrganizer != null) {
                kiwiContactListAll = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
            } else {
                kiwiContactListAll = new ArrayList<KiwiContact>();
            }

            if (mKiwiContactOrganizer != null) {
                kiwiContactListAll.add(mKiwiContactOrganizer);
            }

            if (KiwiContact.checkListIsChanged(mKiwiEvent.getContacts(), kiwiContactListAll)) {
                // contacts is the empty list from initEventSetting unless there are guests, so an
                // event whose guests were all removed is written with only the organizer.
                if (mKiwiContactListAllWithOutOrganizer != null && mKiwiContactListAllWithOutOrganizer.size() > 0) {
                    contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
                }
                if (mKiwiContactOrganizer != null) {
                    contacts.add(mKiwiContactOrganizer);
                }

                if (contacts.size() != 0) {
                    mKiwiEvent.setContacts(contacts);
                    LogUtils.d(
                            "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++updatecontacts in create,contacts:%s",
                            contacts);
                }
            }
            LogUtils.d("save kiwi event %s repeatFlag %s listChanged %s", isMultiChoose, repeatFlag,
                    guestsListIsChanged);
            // Saves at once unless the event is an occurrence set or a repeating event whose
            // guests changed. A stand-alone occurrence, which has a recurrence id, is saved with
            // ThisEvent, and any other event with AllEvents.
            if (!isMultiChoose && !(repeatFlag && guestsListIsChanged)) {
                LogUtils.d(" repeatFlag %s ********* isMultiChoose %s", repeatFlag, isMultiChoose);
                span = LangUtils.isNotEmpty(mKiwiEvent.getRecurrenceID()) ? KiwiEventManager.KiwiSpan.PPYSpanThisEvent
                        : KiwiEventManager.KiwiSpan.PPYSpanAllEvents;
                new saveEventAsyncTask().execute();
                Intent i = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("event", mKiwiEvent);
                i.putExtras(bundle);
                setResult(RESULT_OK, i);
                finish();

            } else {
                // Asks which occurrences to change. The Following choice is hidden when the guest
                // list changed.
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

                    // Cancel saves nothing and returns the copy taken in viewEvent.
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
                dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtAlldayEnd, mIsGoogleEvent);
            }
            if (timeStartIsChanged) {
                // Keeps the start the event had before this edit; saveEventAsyncTask passes it to
                // saveGoogleEvent.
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
                // Google keeps the rule as a recurrence list; an empty list is never passed, and
                // turning repetition off sets the list to null.
                if (isRepeat) {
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

                // The split reminders are converted to Google reminders before being written.
                googleReminders = GoogleUtils.transferRemindersFromKiwiToGoogle(reminders);
                ((GoogleEvent) mKiwiEvent).setGoogleReminders(googleReminders);
            }

            if (labelIsChanged) {
                // A new Google calendar is applied by moving the event to it by id, not by setting
                // the label.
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
            // GoogleUtils.isSame decides whether the guests differ; unlike the local path, the
            // organizer is not appended when the contacts are written.
            if (!GoogleUtils
                    .isSame(mKiwiEvent.getContacts(), kiwiContactListAll)) {
                if (mKiwiContactListAllWithOutOrganizer != null && mKiwiContactListAllWithOutOrganizer.size() > 0) {
                    contacts = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
                }

                mKiwiEvent.setContacts(contacts);
                LogUtils.d(
                        "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++updatecontacts in create,contacts:%s",
                        contacts);
            }
            // Asks which occurrences to change when the event is an occurrence set, unless
            // repetition was turned off, in which case it saves with AllEvents.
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
                // mIsGoogleEvent is always true in this branch, so a repeating event that is not
                // an occurrence set, meaning a single occurrence, is saved with ThisEvent and
                // anything else with AllEvents.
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

	/**
	 * Loads the event passed for editing into the screen fields and records the values that the
	 * change checks compare against. It runs after init and initEventSetting, so it replaces their
	 * defaults, and before initTime, which reads mKiwiEvent.
	 */
	private void viewEvent() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			uid2445 = bundle.getString("uid");
			rid = bundle.getString("rid");
			// The kind of the event now comes from its class, overriding the is_google_event extra
			// read in onCreate.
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
			// The poster loads asynchronously and is shown through setBitmap only when the load
			// reports success.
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
				// The summary is split at hyphens. With two or more parts the first goes to the
				// start label and the second to the end label; with one part the whole text goes
				// to both.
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

		if (mKiwiEvent.isAllDay()) {
			allDayIsChecked = 1;
			allDay = true;
		} else {
			allDayIsChecked = 0;
			allDay = false;
		}

		if(mIsGoogleEvent){
			// isMultiChoose decides whether saving asks which occurrences to change. A local event
			// needs both a repeat rule and an empty recurrence id, so an occurrence that has its
			// own id is not asked about.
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

			// lastItem becomes the row of the repeat dialog matching the summary: 0 Never, 1
			// Daily, 2 Weekly, 3 Every Weekday, 4 Monthly, 5 Yearly. A weekly summary is shortened
			// to Weekly for the button, and any other text leaves lastItem at 0.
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

		// strType holds the type text of the More page; only Private, Public and the default case
		// set typePrivate.
		KiwiEvent.EventType type = mKiwiEvent.getType();
		// Unknown and Friend leave typePrivate unchanged.
		switch (type) {
		case EventTypeUnknown:
			strType = "Unknown";
			break;
		case EventTypePrivate:
			strType = "Private";
			typePrivate = true;
			break;
		case EventTypePublic:
			typePrivate = false;
			strType = "Public";
			break;
		case EventTypeFriend:
			strType = "Friend";
			break;

		default:
			strType = "Private";
			typePrivate = true;
			break;
		}


		KiwiEventCategory.EventCategory categoryId = mKiwiEvent.getCategoryID();
		// The category text comes from the string resource named by the category's local icon id.
		strCategory = getResources().getString(KiwiEventCategory.getLocalIconNameByID(categoryId));
		if(!mIsGoogleEvent){
			// The reminder button shows the single reminder's summary, or the More text when there
			// are several; a copy of the reminders becomes the list being edited.
			reminderNum = mKiwiEvent.reminderCount();
				if(reminderNum > 1){
					reminderTip = getString(R.string.event_more);
				}else if(reminderNum == 1){
					reminderTip = mKiwiEvent.getReminders().get(0).summary();
				}
			
			if(reminderNum > 0){
				 reminders = new ArrayList<KiwiReminder>();
				 reminders.addAll(mKiwiEvent.getReminders());
			}
			
		}else{
			// Google reminders are converted and merged with dealReminders, the same treatment
			// checkEventStatus applies when it compares them.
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
		
		
		
		// Splits the stored contacts into the organizer and the guest list shown on the Guests
		// page.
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
	 * Looks up and styles the header views, sets the cursor geometry and listeners, and loads the
	 * default reminders of a new event.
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
		// Every tab starts with its chosen icon and grey text; selecting a tab switches that tab
		// to the plain icon and white text.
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
		// For example a 1080-pixel screen and a 40-pixel cursor give (270 - 40) / 2 = 115.
		offset = (screenWidth / 4 - bmpW) / 2;
		// The poster can only be picked for local events.
		if(!mIsGoogleEvent){
			mBtnUploadPoster.setOnClickListener(UploadPosterClickListener);
		}
		mTxtStartDate.setOnClickListener(DateClickListener);
		mTxtEndDate.setOnClickListener(DateClickListener);
		// The tab indexes match the ViewPager positions: 0 location, 1 guests, 2 description, 3
		// more.
		mBtnLocation.setOnClickListener(new MyOnClickListener(0));
		mBtnGuests.setOnClickListener(new MyOnClickListener(1));
		mBtnDescription.setOnClickListener(new MyOnClickListener(2));
		mBtnMore.setOnClickListener(new MyOnClickListener(3));
		
		

		if (KiwiManager.settingManager != null) {
			defaultEventDuration = KiwiManager.settingManager.getDefaultEventDuration();
			// Converted to minutes; for example 3600 seconds gives an interval of 60.
			reminderInterval = (int) Math.floor(defaultEventDuration.timeInSeconds() / 60);
		}

		
		// New events start with the default reminders of their kind. Google defaults are
		// converted; local defaults are copied one by one, skipping null entries and
		// ReminderTypeNone.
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
	 * Merges reminders with the same advance and unit, changing the given list in place. When the
	 * merged ones differ in type, the kept one becomes ReminderTypeAll. For example [10 min Email,
	 * 10 min Popup, 30 min Popup] becomes [10 min All, 30 min Popup]. Returns null for a null or
	 * empty list.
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
						reminders.remove(j);
						// Stepping j back after the removal makes the loop check the element that
						// moved into slot j.
						j--;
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
	 * The reverse of dealReminders, used before saving. Each All reminder becomes Email and a
	 * Popup copy is appended, so [10 min All] becomes [10 min Email, 10 min Popup]. The loop also
	 * reaches the appended copies, but they are Popup and are not split again. It changes the
	 * given list and returns null for an empty one.
	 */
	private ArrayList<KiwiReminder> dealRemindersBeforSave(
			ArrayList<KiwiReminder> reminders) {
		if(LangUtils.isEmpty(reminders))
			reminders = null;
		else{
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
	 * Fills the date and time fields. A new event gets a start rounded up to the half hour and an
	 * end reminderInterval minutes later, with their labels. An edited event only gets the fields
	 * from its stored start and end.
	 */
	private void initTime() {
		Bundle bundle = getIntent().getExtras();
		Calendar cal = null;
		// The base day comes from the current_date Calendar extra when given, otherwise now; the
		// same value becomes created.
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
			// Calendar counts Sunday as 1, so this gives Sunday 0 through Saturday 6. For example,
			// Sunday gives (1 + 6) % 7 = 0.
			mWay = (mWay + 6) % 7;
			mWeekday = setWay(mWay);
			mWeekdayEnd = mWeekday;
			mHourInit = cal.get(Calendar.HOUR_OF_DAY);
			mHour = mHourInit;
			mHourEnd = mHour;
			mMinInit = cal.get(Calendar.MINUTE);
			mMin = mMinInit;
			// Rounding examples: 10:17 becomes 10:30, 10:45 becomes 11:00, and 10:00 is kept.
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
			
			// A new event's lastModified and dtStart are the same rounded start.
			lastModified = LangUtils.getDate(mYear, mMonth, mDay, mHour, mMin, 0);
			dtStart = lastModified;
			
			
			timeStrStart.append(mWeekday);
			timeStrStart.append(", ");
			timeStrStart.append(mMonthString);
			timeStrStart.append(" ");
			timeStrStart.append(mDay);
			// Start hour in 12-hour text: 14 is shown as 2 with PM, and 12 is shown as 12 with PM.
			// An hour of 24 reached by rounding from 23:45 is shown as 0 with AM.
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
			// Minutes are padded to two digits, for example 5 becomes 05.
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
			
			
			// Example: a 10:30 start and an interval of 60 give 90 minutes, which carries 1 hour
			// and leaves 30, so the end is 11:30.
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
				// An end past midnight moves to the next day and weekday, and the label then shows
				// the full date. For example a 23:30 start with a 60-minute interval gives an end
				// hour of 24 and a label ending in 0:30 AM.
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
				
				timeStrEnd.append(mWeekdayEnd);
				timeStrEnd.append(", ");
				timeStrEnd.append(mMonthStringEnd);
				timeStrEnd.append(" ");
				timeStrEnd.append(mDayEnd);
				timeStrEnd.append(", ");
				timeStrEnd.append("");
				timeStrEnd.append(mHourEnd - 24);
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
			
			
			
			// mHourEnd keeps 24 and more for the AM/PM text, but the day has already moved on.
			dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd % 24, mMinEnd, 0);
			// These labels hold until a picker calls formatStartAndEndDate.
			mTxtStartDate.setText(timeStrStart);
			mTxtEndDate.setText(timeStrEnd);
			// The display code changed mHour, so the rounded start values are put back.
			mHour = mHourInit;
			mMin = mMinInit;
			mMinForInit = mMin;
			mHourForInit = mHour;

		} else if (mKiwiEvent != null) {
			// dtStart and dtEnd are already set by viewEvent; only the separate date fields are
			// filled here.
			dateStartForEditInit = mKiwiEvent.getDtStart();
			dateEndForEditInit = mKiwiEvent.getDtEnd();
			if (dateStartForEditInit != null && dateEndForEditInit != null) {
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(dateStartForEditInit);
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(dateEndForEditInit);
				
				
				if(mIsGoogleEvent && mKiwiEvent.isAllDay()){
					// For a Google all-day event a stored end at midnight moves to the last
					// millisecond of the day before, so the end fields show the last day itself.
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
				mHour = mHourInit;
				
				mHourEnd = calEnd.get(Calendar.HOUR_OF_DAY);
				mMinForInit = calStart.get(Calendar.MINUTE);
				mMin = mMinInit;
				mMinEnd =calEnd.get(Calendar.MINUTE);
				
			}

		}
		
	}

    /**
     * Turns a zero-based month into its English abbreviation, for example 0 into Jan; values
     * outside 0 to 11 give an empty string.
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
     * Weekday index with 0 as Sunday through 6 as Saturday, matching the (DAY_OF_WEEK + 6) % 7
     * conversion and calculateWay; other values give an empty string.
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
     * Opens what the setFocus extra asks for: 0 the start picker, 1 the repeat dialog, 2 the
     * Location page, 3 the Description page, 4 the category, 5 highlights the Type button, 6 the
     * label dialog.
     */
    private void setFocus() {
        if (focusFlagTest == 0) {
            mTxtStartDate.performClick();

        } else if (focusFlagTest == 1) {
            // The More tab must be clicked first, because its handler looks up mBtnRepeat and the
            // other More buttons.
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

    /**
     * Inflates the four pages once; their order in views is the tab index.
     */
    private void initViewPager() {
        LayoutInflater inflater = LayoutInflater.from(this);
        viewLocation = inflater.inflate(R.layout.p_location, null);
        viewGuests = inflater.inflate(R.layout.p_guests, null);
        viewDescription = inflater.inflate(R.layout.p_description, null);
        viewMore = inflater.inflate(R.layout.p_more, null);

        views = new ArrayList<View>();
        views.add(viewLocation);
        views.add(viewGuests);
        views.add(viewDescription);
        views.add(viewMore);

        pagerAdapter = new ViewPagerAdapter(views);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Default type and share values. viewEvent runs later, so in edit mode the event's own
        // values replace them.
        strType = getString(R.string.event_type_private);
        strCategory = getString(R.string.event_share);
        strRepeatForView = "";
        canShare = true;
        typePrivate = true;
        flagForMapClick = createOrViewEvent;

        // Any touch on the Location page opens the map picker with request code 1; returning false
        // lets the touch go on to the page.
        viewLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intent intent_event_map = new Intent(EventCreationActivity.this, EventMapActivity.class);
                startActivityForResult(intent_event_map, 1);
                return false;
            }
        });
    }

    /**
     * Places the cursor at offset and creates the triangle drawer. It must run after init, which
     * sets offset.
     */
    private void initImageView() {
        img_cursor = (ImageView) findViewById(R.id.imgview_cursor);
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        img_cursor.setImageMatrix(matrix);

        screenWidth = SysUtils.WIDTH;
        triangleHeight = (int) getResources().getDimension(R.dimen.triangle_height);

        mDrawCG = new DrawCG(this, screenWidth, triangleHeight);
    }

    /**
     * Id 0 opens the end picker and 1 the start picker; other ids do nothing.
     */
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

    /**
     * Bottom dialog for the start. Picker changes update the start fields and move the end fields
     * along with them, the all-day box switches modes at once, and Done rebuilds the dates and
     * their labels.
     */
    private void showMyDateTimeDialog() {
        final int screenWidth = SysUtils.WIDTH;
        final AlertDialog.Builder builder = new AlertDialog.Builder(EventCreationActivity.this);
        final AlertDialog dlg = builder.create();
        
        // The fields are loaded from dtStart so that Done without any change rebuilds the same
        // start.
        Calendar calndr = Calendar.getInstance();
        calndr.setTime(dtStart);
        mYear = calndr.get(Calendar.YEAR);
        mMonth = calndr.get(Calendar.MONTH);
        mDay = calndr.get(Calendar.DAY_OF_MONTH);
        mHour = calndr.get(Calendar.HOUR_OF_DAY);
        mMin = calndr.get(Calendar.MINUTE);
        
        final MyDateTimePicker mDateTimePicker = new MyDateTimePicker(this, dtStart);
        dlg.setView(mDateTimePicker, 0, 0, 0, 0);
        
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

        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        window.setGravity(Gravity.BOTTOM);
        cBoxAllday.setTypeface(typefaceLight);
        btnDone.setTypeface(typefaceLight);
        
        // The box is ticked before its listener is attached, so restoring an all-day state does
        // not set dateStatusIsChanged or recompute the dates.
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
        
        cBoxAllday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	dateStatusIsChanged = true;
            	
                 // All-day covers the whole day of the current start.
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
                	 // Turning all-day off gives a timed event on the start day, ending
                	 // reminderInterval minutes after the start.
                	 mYearEnd = mYear;
                	 mMonthEnd = mMonth;
                	 mDayEnd = mDay;
                	 mHourEnd = mHour;
                	 
                     allDayIsChecked = 0;
                     allDay = false;
                     
                     dtStart = LangUtils.getDate(mYear,mMonth, mDay, mHour,mMin,0);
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
        	   // Done rebuilds the start from the fields the picker updated.
        	   dtStart = LangUtils.getDate(mYear,mMonth, mDay, mHour,mMin,0);
        	   LogUtils.d("tttttttttttt start %s hour %s",dtStart,mHour);
        	   
        	   if(allDay){
        		   dtEnd = LangUtils.getDate(mYearEnd,mMonthEnd, mDayEnd, mHourEnd,mMinEnd,0);
        		   LogUtils.d("dddddddddd dtEnd:%s",dtEnd);
        		   
        		   dtAlldayStart = LangUtils.cc_dateByMovingToBeginningOfDay(dtStart);
                   dtAlldayEnd =  LangUtils.cc_dateByMovingToEndOfDay(dtStart, false);
                   
                   // When the picked end lies a positive number of days from the start, the end
                   // counts as changed, since it is then pulled to the end of the start day.
                   if(LangUtils.daysBetweenDate(dtEnd, dtStart)>0){
                	   timeEndIsChanged = true;
                   }
        		   
            	   dtEnd = dtAlldayEnd;
            	   LogUtils.d("dddddddddd dtAlldayEnd:%s misgoogleEvent:%s",dtAlldayEnd,mIsGoogleEvent);
            	   
            	   mYearEnd = mYear;
    			   mMonthEnd = mMonth;
    			   mDayEnd = mDay;

        		   formatStartAndEndDate(dtAlldayStart, dtAlldayEnd);
        	   }else{
        		   dtEnd = LangUtils.getDate(mYearEnd,mMonthEnd, mDayEnd, mHourEnd,mMinEnd,0);
        		   mHour = mHourForInit;

        		   formatStartAndEndDate(dtStart, dtEnd);
        	   }
        	   
               dlg.cancel();
           }
        });
        
        mDateTimePicker.setOnTimeChangedListener(new MyDateTimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(MyDateTimePicker view, int year, int month, int day, int hour, int minute) {
                // The end follows the start to the same day, reminderInterval minutes later, and
                // the weekday is recomputed for the weekly repeat rule.
                mYear = year;
                mYearEnd = mYear;
                mMonth = month;
                mMonthEnd = mMonth;
                timeStartIsChanged = true;

                mDay = day;
                mDayEnd = mDay;
                mWay = calculateWay(mYear, mMonth, mDay);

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
        // The 70000 added below is a multiple of 7 and keeps the sum positive, because - c * 2 can
        // push it below zero before the % 7. Example: zero-based month 2 gives m = 3, so (m + 1) *
        // 26 / 10 is 104 / 10 = 10 in integer division.
        int y = year % 100;
        int c = year / 100;
        int m = monthOfYear + 1;
        int d = dayOfMonth;
        int way;
        if (1 != m && 2 != m) {
            way = (y / 4 + y + c / 4 - c * 2 + (m + 1) * 26 / 10 + d - 1 + 70000) % 7;
        } else {
            // January and February count as months 13 and 14 of the previous year
            m += 12;
            // A year ending in 00 gives y = 0, which wraps to 99 and lowers the century by one.
            if (--y < 0) {
                y += 100;
                c--;
            }
            way = (y / 4 + y + c / 4 - c * 2 + (m + 1) * 26 / 10 + d - 1 + 70000) % 7;
        }
        return way;
    }

    /**
     * Bottom dialog for the end. Picker changes only touch the end fields, and Done rebuilds the
     * end and both labels.
     */
    private void showMyDateTimeEndDialog() {
        final int screenWidth = SysUtils.WIDTH;
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        final Calendar calendar = Calendar.getInstance();

        // The fields are loaded from dtEnd so that Done without any change rebuilds the same end.
        calendar.setTime(dtEnd);
        mYearEnd = calendar.get(Calendar.YEAR);
        mMonthEnd = calendar.get(Calendar.MONTH);
        mDayEnd = calendar.get(Calendar.DAY_OF_MONTH);
        mHourEnd = calendar.get(Calendar.HOUR_OF_DAY);
        mMinEnd = calendar.get(Calendar.MINUTE);

        final MyDateTimePicker mDateTimePicker = new MyDateTimePicker(this,dtEnd);
        dlg.setView(mDateTimePicker, 0, 0, 0, 0);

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

        final Calendar c = Calendar.getInstance();
        c.set(2049, 11, 31);
        final Calendar c1 = Calendar.getInstance();
        c1.set(1901, 0, 1);
        if (screenWidth > 0) {
            dlg.getWindow().setLayout(screenWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        window.setGravity(Gravity.BOTTOM);

        cBoxAllday.setTypeface(typefaceLight);
        btnDone.setTypeface(typefaceLight);
        // As in the start picker, ticking the box before its listener is attached keeps the
        // restored state from counting as a change.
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
                        dateStatusIsChanged = true;
                        if (isChecked) {
                            mYearEnd = mYear;
                            mMonthEnd = mMonth;
                            mDayEnd = mDay;
                            allDayIsChecked = 1;
                            allDay = true;
                            // The end becomes the end of the current end day. The start label uses
                            // dtAlldayStart, and formatStartAndEndDate does nothing while that is
                            // still null.
                            dtAlldayEnd = LangUtils.cc_dateByMovingToEndOfDay(dtEnd, false);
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
                            // Turning all-day off puts the end reminderInterval minutes after the
                            // start and moves the picker to it.
                            mMinEnd = mMin + reminderInterval;
                            dtEnd = LangUtils.getDate(mYearEnd, mMonthEnd, mDayEnd, mHourEnd, mMinEnd, 0);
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
                // In all-day mode the end moves to the end of the picked day and the start to the
                // beginning of its own day.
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
     * New events always open the map picker. Edited events show the stored location on the map and
     * only open the picker once flagForMapClick has reached 0.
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
            flagForMapClick--;
            if (flagForMapClick < 0) {
                flagForMapClick = 0;
            }
        }

    }

    /**
     * Sets up the Guests page: the add field opens the guest picker, and the list shows the guests
     * with delete and detail actions. It runs each time the page is selected, so the listeners and
     * adapter are replaced every time.
     */
    private void addGuests() {

        mAddguests.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // While isVerifiedEmail returns a value, the value goes to the verify-email dialog
                // and the picker is not opened.
                if (KiwiManager.sessionManager != null && KiwiManager.sessionManager.isVerifiedEmail() != null) {
                    ViewUtils.showVerifyEmailDialog(EventCreationActivity.this,
                            KiwiManager.sessionManager.isVerifiedEmail());
                } else {
                    Bundle bundle = new Bundle();
                    // Makes the resume after the picker skip the user information refresh.
                    isFirst = true;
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
                        // The current user opens the profile editor; any other guest opens the
                        // guest details.
                        KiwiContact kiwiContact = (KiwiContact) mEventGuestCreateAdapter
                                .getItem(position);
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

    /**
     * In edit mode the stored description fills the field. A tap opens the full description editor
     * with the current text, and the watcher keeps strDescription in step with the field.
     */
    private void showDescription() {
        LogUtils.d("set description:%s", strDescription);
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
     * Writes the start and end labels. All-day events use formats without hours and minutes, and
     * the year is left out when both dates fall in the current year. When start and end are on one
     * day that is today, a timed end shows only its time, for example 3:30 PM. Either date null
     * leaves the labels as they are.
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
        // Date.getYear gives the year minus 1900; only equality with the current year is checked,
        // so the offset does not matter.
        if (dateStart.getYear() != now.getYear() || dateEnd.getYear() != now.getYear()) {
            isSameYear = false;
        }

        final long duration = Math.abs(LangUtils.timeIntervalSinceDate(dateEnd, dateStart));
        LogUtils.d("formatStartAnd Start ddd  %s ", duration);
        SimpleDateFormat formatterStart = new SimpleDateFormat();
        SimpleDateFormat formatterEnd = null;
        if (allDay) {
            if (!isSameYear) {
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

	/**
	 * Fills the More page buttons and attaches their listeners. Edit mode shows the values read by
	 * viewEvent; create mode shows the merged reminder list and the current label. Each button
	 * listener also highlights its own button and clears the others.
	 */
	private void setMore(){
		
		mBtnLabel.setText(getString(R.string.event_label), 1);
		mBtnLabel.setImageResource(R.drawable.ic_label, 1);
		
		
		if(1 == createOrViewEvent){
			mBtnRepeat.setText(strRepeatForView, 2);
			if(reminderNum >= 1){
				mBtnReminders.setText(reminderTip, 2);
			}	
			mBtnType.setText(strType, 2);
			if (typePrivate){
				if(canShare){
				    mBtnCategory.setText(getString(R.string.event_share), 1);
				}else{
				    mBtnCategory.setText(getString(R.string.event_cannot_share), 1);	
				}
			}else{
				mBtnCategory.setText(strCategory, 1);
			}
			
			if(mKiwiEvent != null){
		  		KiwiLabel kiwiLabel = mKiwiEvent.getLabel();
		  		if(kiwiLabel != null){
		  			int color = kiwiLabel.getColor();
		  			mBtnLabel.setColor(color);
		  			mBtnLabel.setText(kiwiLabel.getName(), 2);
		  		}
		  	}
		}else{
			// Create mode merges duplicate reminders before showing them: several show the More
			// text, and one shows its summary.
			if(reminders != null){
				
				reminders = dealReminders(reminders);
				
				if(reminders != null && reminders.size() > 1){
					mBtnReminders.setText(getString(R.string.event_more), 2);
				}
				
				if(reminders != null && reminders.size() == 1){
					strReminder.delete(0, strReminder.length());
					strReminder.append(reminders.get(0).summary());
					mBtnReminders.setText(strReminder.toString(), 2);
				}
			}
			
			if(mIsGoogleEvent == false){
				int color = 0;
				if(label != null){
					color = label.getColor();
					strLabel.append(label.getName());
				}
				
				if(strLabel != null){
					mBtnLabel.setText(strLabel, 2);
					strLabel.delete(0, strLabel.length());
				}
				
				mBtnLabel.setColor(color);
				
			}else{
				int color = 0;
				if(label != null){
					color = label.getColor();
					strLabel.append(label.getName());
				}
				
				if(strLabel != null){
					mBtnLabel.setText(strLabel, 2);
					strLabel.delete(0, strLabel.length());
				}
				
				mBtnLabel.setColor(color);
			}
		}
		

		mBtnType.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBtnType.setTextColor(Color.WHITE, 1);
				mBtnCategory.setTextColor(Color.BLACK, 2);
				mBtnRepeat.setTextColor(Color.BLACK, 2);
				mBtnReminders.setTextColor(Color.BLACK, 2);
				mBtnLabel.setTextColor(Color.BLACK, 1);

				mBtnType.setBackgroundColor(0xff778899);
				mBtnCategory.setBackgroundColor(0xffffffff);
				mBtnRepeat.setBackgroundColor(0xffffffff);
				mBtnReminders.setBackgroundColor(0xffffffff);
				mBtnLabel.setBackgroundColor(0xffffffff);
				
				// toggle between private and public while creating
				if(typePrivate == true && createOrViewEvent == 0){
					typeIsChanged = true;
					// Switching to public also resets the category to BizTech and marks the
					// category as changed.
					typePrivate = false;
					
					strType = getString(R.string.event_type_public);
					mBtnType.setText(strType, 2);
					type = KiwiEvent.EventType.EventTypePublic;
					
					mBtnCategory.setText(getString(R.string.category_name_biztech), 1);
					strCategory = getString(R.string.category_name_biztech);
					categoryID = KiwiEventCategory.EventCategory.eCategoryBizTech;
					categoryIsChanged = true;
				}else if(typePrivate == false && createOrViewEvent == 0){
					typeIsChanged = true;
					typePrivate = true;
					
					strType = getString(R.string.event_type_private);
					mBtnType.setText(strType, 2);
					
					type = KiwiEvent.EventType.EventTypePrivate;
					
					if(canShare == true){
					    strCategory = getString(R.string.event_share);
					    mBtnCategory.setText(strCategory, 1);
				    }else{
				        strCategory = getString(R.string.event_cannot_share);
				        mBtnCategory.setText(strCategory, 1);		
				    }
				}
				
				// an existing event may only be toggled when it was private
				if(createOrViewEvent == 1 && mKiwiEvent != null
						&& mKiwiEvent.getType() == KiwiEvent.EventType.EventTypePrivate){
					
					if(typePrivate == true){
						typeIsChanged = true;
						typePrivate = false;
						
						strType = getString(R.string.event_type_public);
						mBtnType.setText(strType, 2);
						
						type = KiwiEvent.EventType.EventTypePublic;
						
						mBtnCategory.setText(getString(R.string.category_name_biztech), 1);
						strCategory = getString(R.string.category_name_biztech);
						categoryID = KiwiEventCategory.EventCategory.eCategoryBizTech;
						categoryIsChanged = true;
					}else if(typePrivate == false){
						typeIsChanged = true;
						typePrivate = true;
						
						strType = getString(R.string.event_type_private);
						mBtnType.setText(strType, 2);
						type = KiwiEvent.EventType.EventTypePrivate;
						
						if(canShare == true){
						    strCategory = getString(R.string.event_share);
						    mBtnCategory.setText(strCategory, 1);
						}else{
							strCategory = getString(R.string.event_cannot_share);
				            mBtnCategory.setText(strCategory, 1);
						}
					}

				}		
			}
		});
		

		mBtnCategory.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBtnType.setTextColor(Color.BLACK, 2);
				mBtnCategory.setTextColor(Color.WHITE, 1);
				mBtnRepeat.setTextColor(Color.BLACK, 2);
				mBtnReminders.setTextColor(Color.BLACK, 2);
				mBtnLabel.setTextColor(Color.BLACK, 1);

				mBtnType.setBackgroundColor(0xffffffff);
				mBtnCategory.setBackgroundColor(0xff778899);
				mBtnRepeat.setBackgroundColor(0xffffffff);
				mBtnReminders.setBackgroundColor(0xffffffff);
				mBtnLabel.setBackgroundColor(0xffffffff);
				
				// public events pick a category, private ones toggle sharing
				if(!typePrivate){
					showCategoryDialog();
				}else{
					shareStatusIsChanged = true;

					if( canShare == false){						
						
						strCategory = getString(R.string.event_share);
						mBtnCategory.setText(strCategory, 1);

						canShare = true;
					}
					
					else if( canShare == true){
						strCategory = getString(R.string.event_cannot_share);
				        mBtnCategory.setText(strCategory, 1);
						
				        canShare = false;
					}
				}
			}
		});
		
		// a Google event changed from its master cannot edit its repeat rule
		mBtnRepeat.setOnClickListener(mIsGoogleEvent && mKiwiEvent != null && ((GoogleEvent)mKiwiEvent)
				.isChangedEventFromMaster() ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnType.setTextColor(Color.BLACK, 2);
				mBtnCategory.setTextColor(Color.BLACK, 1);
				mBtnRepeat.setTextColor(Color.WHITE, 1);
				mBtnReminders.setTextColor(Color.BLACK, 2);
				mBtnLabel.setTextColor(Color.BLACK, 1);

				mBtnType.setBackgroundColor(0xffffffff);
				mBtnCategory.setBackgroundColor(0xffffffff);
				mBtnRepeat.setBackgroundColor(0xff778899);
				mBtnReminders.setBackgroundColor(0xffffffff);
				mBtnLabel.setBackgroundColor(0xffffffff);
				
				showRepeatDialog();
			}
		});
		
		mBtnReminders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtnType.setTextColor(Color.BLACK, 2);
				mBtnCategory.setTextColor(Color.BLACK, 1);
				mBtnRepeat.setTextColor(Color.BLACK, 2);
				mBtnReminders.setTextColor(Color.WHITE, 1);
				mBtnLabel.setTextColor(Color.BLACK, 1);

				mBtnType.setBackgroundColor(0xffffffff);
				mBtnCategory.setBackgroundColor(0xffffffff);
				mBtnRepeat.setBackgroundColor(0xffffffff);
				mBtnReminders.setBackgroundColor(0xff778899);
				mBtnLabel.setBackgroundColor(0xffffffff);
				
				// Opens the reminders screen with the current list and the event kind; request
				// code 2 brings the result back to onActivityResult.
				Bundle bundle2 = new Bundle();
				bundle2.putSerializable("reminders", reminders);
				bundle2.putBoolean("google", mIsGoogleEvent);
				Intent intent_reminders = new Intent(EventCreationActivity.this, RemindersActivity.class);
				intent_reminders.putExtras(bundle2);
				
				EventCreationActivity.this.startActivityForResult(intent_reminders, 2);
			}
		});
		
		mBtnLabel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBtnType.setTextColor(Color.BLACK, 2);
				mBtnCategory.setTextColor(Color.BLACK, 1);
				mBtnRepeat.setTextColor(Color.BLACK, 2);
				mBtnReminders.setTextColor(Color.BLACK, 2);
				mBtnLabel.setTextColor(Color.WHITE, 1);

				mBtnType.setBackgroundColor(0xffffffff);
				mBtnCategory.setBackgroundColor(0xffffffff);
				mBtnRepeat.setBackgroundColor(0xffffffff);
				mBtnReminders.setBackgroundColor(0xffffffff);
				mBtnLabel.setBackgroundColor(0xff778899);
				
				showLabelDialog();
			}
		});

	}

	/**
	 * Category list for public events in a bottom dialog three quarters of the screen high. A
	 * picked row sets categoryID and the button text.
	 */
	private void showCategoryDialog() {

		AlertDialog dlg = new AlertDialog.Builder(EventCreationActivity.this).create();
		dlg.show();
		
		int screenWidth  = SysUtils.WIDTH;
		int screenHeight = SysUtils.HEIGHT;
		if(screenWidth > 0 && screenHeight > 0){
			dlg.getWindow().setLayout(screenWidth, screenHeight * 3/4);
		}
		Window window = dlg.getWindow();

		window.setContentView(R.layout.event_category);
		window.setGravity(Gravity.BOTTOM);

		ListView list = (ListView) window.findViewById(R.id.lv_category);
		EventCategoryAdapter adapter = new EventCategoryAdapter(EventCreationActivity.this);
	
		list.setAdapter(adapter);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				categoryIsChanged = true;

				// Rows 0 to 9 map to the categories in order. Any other row falls back to BizTech
				// and leaves the button text empty, since the scratch buffer is then empty.
				if( position == 0){
					categoryID = KiwiEventCategory.EventCategory.eCategoryBizTech;
					strCategory2.append(getString(R.string.category_name_biztech));
				}

				else if ( position == 1 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryMusic;
					strCategory2.append(getString(R.string.category_name_music));
				}

				else if ( position == 2 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryFoodWine;
					strCategory2.append(getString(R.string.category_name_foodwine));
				}

				else if ( position == 3 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryMovie;
					strCategory2.append(getString(R.string.category_name_foodwine));
				}

				else if ( position == 4 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryOutdoor;
					strCategory2.append(getString(R.string.category_name_outdoor));
				}

				else if ( position == 5 ){
					categoryID = KiwiEventCategory.EventCategory.eCategorySport;
					strCategory2.append(getString(R.string.category_name_sport));
				}

				else if ( position == 6 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryArt;
					strCategory2.append(getString(R.string.category_name_art));
				}

				else if ( position == 7 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryNightlife;
					strCategory2.append(getString(R.string.category_name_nightlife));
				}
				
				else if ( position == 8 ){
					categoryID = KiwiEventCategory.EventCategory.eCategorySocial;
					strCategory2.append(getString(R.string.category_name_social));
				}

				else if ( position == 9 ){
					categoryID = KiwiEventCategory.EventCategory.eCategoryLecture;
					strCategory2.append(getString(R.string.category_name_lecture));
				}

				else{
					categoryID = KiwiEventCategory.EventCategory.eCategoryBizTech;
				}

				mBtnCategory.setText(strCategory2, 1);
				strCategory = strCategory2.toString();
				strCategory2.delete(0, strCategory2.length());
				
				dlg.cancel();
			}
		});
	}

	/** Repetition mode pops up select box */
	private void showRepeatDialog() {
		// Menu custom
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window content is replaced, so the custom layout takes
		// the place of the built-in AlertDialog content.
		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
		{
			dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		// Set the Content View
		window.setContentView(R.layout.event_repeat);
		window.setGravity(Gravity.BOTTOM);

		ListView list = (ListView) window.findViewById(R.id.lv_repeat);

		mRepeatadapter = new EventRepeatAdapter(EventCreationActivity.this);
		// The row saved in lastItem is shown as the current choice.
		mRepeatadapter.setCurrentItem(lastItem);
		list.setAdapter(mRepeatadapter);
		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Only a different row marks the repeat as changed; picking the current row again
				// does not.
				if (position != lastItem) {
					repeatIsChanged = true;
					lastItem = position;
				}

				((ViewGroup) parent.getChildAt(position)).setBackgroundColor(0xFF79CDA6);
				// The row title becomes the button text through the scratch buffer.
				strRepeat.append(mRepeatadapter.getItemTitle(position));

				// Row 0 turns repetition off but keeps the old rule text; the save paths look at
				// isRepeat and leave the rule out.
				if (position == 0) { // none
					isRepeat = false;
				}else if (position == 1) { // daily
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=DAILY";
					} else {
						repeatSummary = "FREQ=DAILY";
					}

				} else if (position == 2) { // weekly
					StringBuilder ruleStrBuilder = new StringBuilder();
					if(mIsGoogleEvent) {
						ruleStrBuilder.append("RRULE:");
					}
					ruleStrBuilder.append("FREQ=WEEKLY;").append("BYDAY=");
					isRepeat = true;
					// The weekly rule repeats on the weekday of the start; for example mWay 3
					// gives FREQ=WEEKLY;BYDAY=WE, with an RRULE: prefix for Google events.
					if (mWay == 0) {
						ruleStrBuilder.append("SU");
					}else if (1 == mWay) {
						ruleStrBuilder.append("MO");
					}else if (2 == mWay) {
						ruleStrBuilder.append("TU");
					}else if (3 == mWay) {
						ruleStrBuilder.append("WE");
					}else if (4 == mWay) {
						ruleStrBuilder.append("TH");
					}else if (5 == mWay) {
						ruleStrBuilder.append("FR");
					}else if (6 == mWay) {
						ruleStrBuilder.append("SA");
					}
					repeatSummary = ruleStrBuilder.toString();
				} else if (position == 3) { // weekday
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR";
					} else {
						repeatSummary = "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR";
					}
				} else if (position == 4) { // Monthly
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=MONTHLY";
					} else {
						repeatSummary = "FREQ=MONTHLY";
					}
				} else if (position == 5) { // Annual
					isRepeat = true;
					if(mIsGoogleEvent) {
						repeatSummary = "RRULE:FREQ=YEARLY";
					} else {
						repeatSummary = "FREQ=YEARLY";
					}
				}
				mBtnRepeat.setText(strRepeat, 2);
				strRepeat.delete(0, strRepeat.length());
				dlg.cancel();
			}
		});

	}

    /** Pop-up dialog labels of all selection tick */
	private void showLabelDialog() {
		// Menu custom
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		// As with the repeat dialog, the window content is replaced after the dialog is shown.
		dlg.show();
		int screenWidth = SysUtils.WIDTH;
		if (screenWidth > 0)
		{
			dlg.getWindow().setLayout(screenWidth, LayoutParams.WRAP_CONTENT);
		}
		Window window = dlg.getWindow();
		// Set the Content View
		window.setContentView(R.layout.event_label);
		window.setGravity(Gravity.BOTTOM);

		ListView list = (ListView) window.findViewById(R.id.lv_label);

		mLabelAdapter= new LabelAdapter(this);
		mLabelAdapter.setType(createOrViewEvent == 0 ? 8 : 6);
		updateLabelList();
		list.setAdapter(mLabelAdapter);
		list.setItemsCanFocus(false);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				KiwiLabel l = mLabelAdapter.getItem(position);
				// The picked label decides the event kind, and the choice is stored so the next
				// new event starts with the same kind.
				if(l instanceof GoogleCalendar) {
					mIsGoogleEvent = true;
				}
				else {
					mIsGoogleEvent = false;
				}
				IOUtils.savePreferenceValue(
						"user_select_is_google_priority",
						mIsGoogleEvent ? "true" : "false");
				// If the user has not edited the reminders, they switch to the default reminders
				// of the new kind and the button text is refreshed.
				if(!reminderIsChanged) {
					if(KiwiManager.settingManager!=null) {
						LogUtils.d("dddddddd  reminder is not changed setdefault reminder");
						if(mIsGoogleEvent) {
							reminders = GoogleUtils.transferRemindersFromGoogleToKiwi(KiwiManager.settingManager.getDefaultGoogleReminders());
						} else {
							if (KiwiManager.settingManager.getDefaultReminder() != null) {
								reminders = new ArrayList<KiwiReminder>();
								for (int i = 0; i < KiwiManager.settingManager.getDefaultReminder().size(); i++) {
									if (KiwiManager.settingManager.getDefaultReminder().get(i) != null) {
										KiwiReminder kiwiReminder = KiwiManager.settingManager.getDefaultReminder().get(i).copy();
										if (kiwiReminder.getType() != ReminderType.ReminderTypeNone) {
											reminders.add(kiwiReminder);
										}
									}
								}
							} else {
								reminders = new ArrayList<KiwiReminder>();
							}
						}

						if (reminders != null) {
							reminders = dealReminders(reminders);
							if (reminders != null && reminders.size() > 1) {
								mBtnReminders.setText(getString(R.string.event_more), 2);
							}

							if (reminders != null && reminders.size() == 1) {
								strReminder.delete(0, strReminder.length());
								strReminder.append(reminders.get(0).summary());
								mBtnReminders.setText(strReminder.toString(), 2);
							}
						}
					}
				}
				if(!mIsGoogleEvent) {

					intForLabel = position;
					KiwiLabel item = mLabelAdapter.getItem(intForLabel);
					if (item == null) {
						return;
					}
					// A local label counts as changed only when a previous label exists and its id
					// differs.
					if (label != null) {
						if (item != null && label.getID() != item.getID()) {
							labelIsChanged = true;
						}
					}
					label = item;
					int color = 0x00000000;
					if (item != null) {
						color = item.getColor();
						strLabel.append(item.getName());
					}
					if (strLabel != null) {
						mBtnLabel.setText(strLabel, 2);
						strLabel.delete(0, strLabel.length());
					}
					mBtnLabel.setColor(color);

				} else {

					intForLabel = position;
					KiwiLabel item = mLabelAdapter.getItem(intForLabel);
					if (item == null) {
						return;
					}
					// For a Google event being edited, the pick is compared with the event's own
					// calendar.
					if (mKiwiEvent != null) {
						if (mKiwiEvent.getLabel().getID() != item.getID()) {
							labelIsChanged = true;
						}
					}
					label = item;
					int color = 0x00000000;
					if (item != null) {
						color = item.getColor();
						strLabel.append(item.getName());
					}
					if (strLabel != null) {
						mBtnLabel.setText(strLabel, 2);
						strLabel.delete(0, strLabel.length());
					}
					mBtnLabel.setColor(color);
				}
				dlg.cancel();
			}
		});
	}

	/** Location maps */
	private void showMapView() {

		// The map container is shown only when there is location text, and hidden when the text is
		// empty.
		View view = viewLocation.findViewById(R.id.layout_google_map);
		// p_location holds only a container for the map, so the map fragment is added to it here,
		// once the page is attached to the window.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map_location);
		// The map fragment is added only once; executePendingTransactions makes it available for
		// getMap at once.
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			if (findViewById(R.id.google_map_location) != null) {
				getSupportFragmentManager().beginTransaction().add(R.id.google_map_location, mapFragment).commitAllowingStateLoss();
				getSupportFragmentManager().executePendingTransactions();
			}
		}
		// Nothing is drawn while the fragment returns no map.
		mMap = mapFragment.getMap();
		if (mMap != null) {
			if(strForLocation != null) {
				mLocation.setText(strForLocation);
				if(strForLocation.length() > 0) {
					view.setVisibility(View.VISIBLE);

					// Known coordinates get a zoom-15 camera and a marker at once; otherwise
					// getLoc looks the address up.
					if(latitude!=0.0&&longitude!=0.0) {
						mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
						mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Marker"));
					} else {
						getLoc();
					}

					// The map is only a preview: zoom controls and gestures are off, and tapping
					// the location text opens the picker with the current text.
					mMap.getUiSettings().setZoomControlsEnabled(false);
					mMap.getUiSettings().setAllGesturesEnabled(false);

					mLocation.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent_event_map = new Intent (EventCreationActivity.this, EventMapActivity.class);
							if(strForLocation != null) {
								intent_event_map.putExtra("request_text_for_main", strForLocation);
							}
							startActivityForResult(intent_event_map, 1);
						}
					});
				} else {
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/**
	 * Geocodes strForLocation on a new thread and, when a place was found, moves the camera and
	 * adds the marker.
	 */
	private void getLoc() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				locationIsFound = getLocationInfo(strForLocation);
				if(locationIsFound) {
					// The map is changed through ViewUtils.runInHandlerThread rather than on this
					// worker thread.
					ViewUtils.runInHandlerThread(new Runnable() {
						@Override
						public void run() {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));
							mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("Marker"));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Looks up an address with the geocoding JSON API and stores the first result's lat and lng in
	 * latitude and longitude. It blocks on the network, so getLoc calls it from a worker thread.
	 * Any failure in encoding, fetching or parsing is only logged.
	 */
	public boolean getLocationInfo(String address) {  
		HttpGet httpGet = null;  
		HttpClient client = null; 
		StringBuilder stringBuilder = new StringBuilder();

		try {
			// The address is URL-encoded; if encoding fails, the raw text is used.
			address = URLEncoder.encode(address, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {  
			// The host comes from the kiwi.geocode.host system property, with the built-in default
			// when the property is unset.
			httpGet = new HttpGet(System.getProperty("kiwi.geocode.host", "http://maps.google.com") + "/maps/api/geocode/json?address=" + address + "&sensor=false");  
			client = new DefaultHttpClient();  
			stringBuilder = new StringBuilder();  
			HttpResponse response = client.execute(httpGet);  
			HttpEntity entity = response.getEntity();  
			InputStream stream = entity.getContent();  
			int b;  
			while ((b = stream.read()) != -1) {  
				stringBuilder.append((char) b);  
			}
		} catch (ClientProtocolException e) {  
			e.printStackTrace();  
		} catch (IOException e) {  
			e.printStackTrace();  
		}  
		// If the body does not parse, the empty object makes the lookup below throw, and the
		// coordinates keep their old values.
		JSONObject jsonObject = new JSONObject();  
		try {  
			jsonObject = new JSONObject(stringBuilder.toString());  
		} catch (JSONException e) { 
			e.printStackTrace(); 
		}
		try {
			longitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lng");  

			latitude = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
					.getJSONObject("geometry").getJSONObject("location")
					.getDouble("lat");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// True only when both coordinates are non-zero.
		if(0.0 != longitude && 0.0 != latitude) {
			return true;
		} else {
			return false;
		}
	}  

	/**
	 * Fills the label adapter. New events see local labels followed by the writable calendars of
	 * each Google connection. Edited events see only labels of their own kind, so an event cannot
	 * move between local and Google storage here.
	 */
	public void updateLabelList() {
		if(createOrViewEvent == 0) {

			ArrayList<KiwiLabel> all = new ArrayList<KiwiLabel>();

			ArrayList<Integer> size = new ArrayList<Integer>();

			ArrayList<KiwiLabel> kiwi = KiwiManager.labelManager.allUserLabels();
			all.addAll(kiwi);

			// Group sizes for the adapter, for example three local labels and one connection with
			// two calendars give [3, 2]. A connection without writable calendars adds no entry.
			size.add(LangUtils.isEmpty(kiwi) ? 0 : kiwi.size());

			ArrayList<KiwiConnection> connections = KiwiManager.settingManager.googleCalendars();

			if (LangUtils.isNotEmpty(connections)) {
				for (KiwiConnection c : connections) {
					ArrayList<GoogleCalendar> google = KiwiManager.labelManager.writableGoogleCalendarsByConnection(c);
					if (LangUtils.isNotEmpty(google)) {
						all.addAll(google);
						size.add(LangUtils.isEmpty(google) ? 0 : google.size());
					}
				}
			}

			mLabelAdapter.clearData();
			mLabelAdapter.setData(all);
			mLabelAdapter.setLabelSize(size);

		} else if(mIsGoogleEvent) {
			mKiwiGooleLabelList = KiwiManager.labelManager.writableGoogleCalendars();
			if(mKiwiGooleLabelList != null) {
				mLabelAdapter.clearData();
				mLabelAdapter.setData(mKiwiGooleLabelList);
			}
		} else {
			mKiwiLabelList = KiwiManager.labelManager.allUserLabels();
			if(mKiwiLabelList != null) {
				mLabelAdapter.clearData();
				mLabelAdapter.setData(mKiwiLabelList);
			}
		}
	}

	/**
	 * Callbacks of the occurrence popup; each one saves with its span and finishes, except cancel,
	 * which returns the copy taken before editing.
	 */
	private interface IDoChooseAllFollwingThis {
		void chooseAll();
		void chooseFollowing();
		void chooseThis();
		void chooseCancel();
	}

	/** Choose to apply all the following this deal with repeat events */
	public void showChooseAllFollowingThisPopupWindow(final IDoChooseAllFollwingThis iDoChooseAllFollwingThis) {
		// Button ids 1 to 4 map to all, following, this and cancel in the switch below. The
		// Following button is left out when the guest list changed.
		List<ButtonAlertInfo> listBtn = new ArrayList<ButtonAlertInfo>();
		ButtonAlertInfo btn1 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_all), 1, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn2 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_following), 2, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn3 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_this), 3, Color.rgb(121, 205, 166));
		ButtonAlertInfo btn4 = new ButtonAlertInfo(getResources().getString(R.string.event_view_change_tip_cancel), 4, Color.rgb(245, 141, 121));
		listBtn.add(btn1);
		if(!guestsListIsChanged) {
			listBtn.add(btn2);
		}
		listBtn.add(btn3);
		listBtn.add(btn4);
		ButtonAlert.showAlertWithoutTitle(this, listBtn, new OnAlertSelectId() {
			@Override
			public void onClick(int whichButton) {
				switch(whichButton) {
				case 1:
					iDoChooseAllFollwingThis.chooseAll();
					break;
				case 2:
					iDoChooseAllFollwingThis.chooseFollowing();
					break;
				case 3:
					iDoChooseAllFollwingThis.chooseThis();
					break;
				case 4:
					iDoChooseAllFollwingThis.chooseCancel();
					break;
				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			if(requestCode == 1){
				if(data != null){
					// strForLocation refresh to show on button
					strForLocation = data.getStringExtra("request");
					//Compare the new input location for create event is different with the origin one, when the location is changed, we set the locationIsChanged as true
					
					if(createOrViewEvent == 0){
						// A new event counts a non-empty location as changed; an edited one counts
						// a location that differs from the stored text.
						if(strForLocation != null && strForLocation.length() > 0){
							locationIsChanged = true;
						}
					}else{
						if(mKiwiEvent != null && !strForLocation.equals(mKiwiEvent.getLocation())){
							locationIsChanged = true;
						}
					}
					
					//latitude, longitude refresh to show in the map view
					latitude = data.getDoubleExtra("latitudeForMap", latitude);
					// Coordinates missing from the result keep their previous values.
					longitude = data.getDoubleExtra("longitudeForMap", longitude);
					// draw view
					showMapView();
				}
			} else if (requestCode == 2) {
				// Makes sure the list exists so it can be compared and cleared below.
				if (reminders == null) {
					reminders = new ArrayList<KiwiReminder>();
				}
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) 
					{	
						
						if(LangUtils.isNotEmpty((ArrayList<KiwiReminder>)bundle.getSerializable("reminders")))
						{
							// A different non-empty list replaces the current one and sets the
							// flag; an equal list clears the flag.
							if(!reminders.equals((ArrayList<KiwiReminder>)bundle.getSerializable("reminders")))
							{
								LogUtils.d("dddddddd reminder is changed");
								reminderIsChanged = true;
								reminders = (ArrayList<KiwiReminder>) bundle.getSerializable("reminders");
								LogUtils.d("reminders on activity result: %s", reminders);
							}else
							{
								reminderIsChanged = false;
							}
						}else
						{
							// An empty result clears the list but leaves reminderIsChanged as it
							// was.
							reminders.clear();
						}
						
					}
					if(LangUtils.isNotEmpty(reminders)){
						if(reminders.size()>1){
							mBtnReminders.setText(getString(R.string.event_more),2);
						}
						if(reminders.size() == 1){
							mBtnReminders.setText(reminders.get(0).summary(),2);
						}					
					}else
					{
						mBtnReminders.setText("",2);
					}					
				}
			} else if (requestCode == 4) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						// Refresh after the description has been set from the edittext 
						strDescription = bundle.getString("Description");
						// The description screen reports itself whether the text changed.
						descriptionIsChanged = bundle.getBoolean("description is changed?");
						editTextDescription.setText(strDescription);
					}
				}
			} else if (requestCode == 3) {
				// Result from GUest Picker Activity
				if (data != null) {
					
					
					// get all the guests
					ViewEventActivity.KiwiContactArrayListWrapper guestsWrapper = (ViewEventActivity.KiwiContactArrayListWrapper) data.getSerializableExtra("guests_list"); 
					// Merges the picker's list into the current guests: contacts not yet present
					// are appended, and current guests missing from the result are removed, except
					// any marked as organizer. An empty or null result clears the list.
					ArrayList<KiwiContact> mKiwiContactListAdd = new ArrayList<KiwiContact>();
					ArrayList<KiwiContact> mKiwiContactListDelete = new ArrayList<KiwiContact>();
					ArrayList<KiwiContact> contacts = guestsWrapper.getContacts();
					if(contacts == null || contacts.size() ==0){
						mKiwiContactListAllWithOutOrganizer.clear();
					}
					if(contacts != null && contacts.size() > 0){
						
						//compare the previous guestlist with the list return, to find which contact is new added
						for(KiwiContact kc: contacts){
							// checkIsExisted returns a negative value when the contact is not in
							// the list.
							int position = KiwiContact.checkIsExisted(mKiwiContactListAllWithOutOrganizer, kc);
							if(position < 0){
								mKiwiContactListAdd.add(kc);
							}
						}
						//compare the new guestlist with the previous one, to find which guest need to delete
						for(KiwiContact kc: mKiwiContactListAllWithOutOrganizer){
							//found organizer in origin list and should keep
							if(kc.isOrganizer()){
								continue;
							}
							int position = KiwiContact.checkIsExisted(contacts, kc);
							if(position < 0){
								mKiwiContactListDelete.add(kc);
							}
						}
						if(mKiwiContactListAdd != null&& mKiwiContactListAdd.size() >0){
							mKiwiContactListAllWithOutOrganizer.addAll(mKiwiContactListAdd);
						}
						
						if(mKiwiContactListDelete != null && mKiwiContactListDelete.size() > 0){
							for(KiwiContact kcDel: mKiwiContactListDelete){
								int positionDel = KiwiContact.checkIsExisted(mKiwiContactListAllWithOutOrganizer, kcDel);
								if(positionDel >= 0){
									mKiwiContactListAllWithOutOrganizer.remove(positionDel);
								}
							}
						}
					}
				}
				
				//Activity is create event, we only need to compare the guest list with first null
				if(createOrViewEvent == 0){
					// The guest list is never null here, so any OK result from the picker marks a
					// new event's guests as changed.
					if(mKiwiContactListAllWithOutOrganizer != null){
						guestsListIsChanged = true;
					}
				}else if(createOrViewEvent == 1){
					//compare with existing event guest list
					ArrayList<KiwiContact> kiwiContactListAll;
					
					if(mKiwiContactListAllWithOutOrganizer != null){
						kiwiContactListAll = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
					}else{
						kiwiContactListAll = new ArrayList<KiwiContact>();
					}
					
					if(mKiwiContactOrganizer != null){
						kiwiContactListAll.add(mKiwiContactOrganizer);
					}
					
					// An edited event compares the new list, with the organizer appended, against
					// its stored contacts.
					if(KiwiContact.checkListIsChanged(mKiwiEvent.getContacts(), kiwiContactListAll)){
						guestsListIsChanged = true;
					}
				}
				
				// Clicking the Guests tab again runs addGuests, which refreshes the list with the
				// merged guests.
				mBtnGuests.performClick();
				initGusetListFlag = false;
			}
			
			//deal with the poster upload with resultOK
			if(resultCode == RESULT_OK){
				switch (requestCode) {
				case 10:
				case 30:
					// A new poster is shown at once and uploaded. posterIsChanged then makes the
					// save button wait for the upload.
					mPhoto_bitmap = mCropImageHelper.getBitmap(data, false);
					if (mPhoto_bitmap != null) {
						setBitmap(mPhoto_bitmap);
						posterIsChanged = true;
						uploadPhoto();
						
					}
					break;
				case 2000:
					mPhoto_bitmap = (Bitmap) data.getParcelableExtra("data");
					if (mPhoto_bitmap != null) {
						setBitmap(mPhoto_bitmap);
						posterIsChanged = true;
						uploadPhoto();
					}
					break;
				}
			}
		}
	}

	/**
	 * upload photo to palendar server
	 * 
	 */
	public void uploadPhoto(){
		// Uploads mPhoto_bitmap. On success the returned key goes to picture and uploadIsFinished
		// is set. These fields are written from the upload callback and read by onRightClick and
		// the save paths, which is why the flags are volatile. A failed upload leaves
		// uploadIsFinished false, so the save button shows the poster warning.
		PalendarPicHandler.uploadPic(mPhoto_bitmap, new KiwiManager.RetrieveListener() {

			@Override
			public void onFinish(HashMap<String, Object> dict) {
				if (dict != null) {
					Boolean result = (Boolean) dict.get("ret");
					if (result) {
						final String key = (String) dict.get("value");

						picture = key;
						uploadIsFinished = true;
					}
				}

			}
		});
	}

	@Override
	public void doTakePhoto() {
		mCropImageHelper.goCamera();
	}

	@Override
	public void doPickPhotoFromGallery() {
		mCropImageHelper.goImageChoice();
	}

	/**
	 * Shows the poster at the fixed poster size with a white border; a null bitmap leaves the view
	 * as it is.
	 */
	public void setBitmap(Bitmap bitmap) {

		if (bitmap != null) {
			ViewGroup.LayoutParams params = mBtnUploadPoster.getLayoutParams();
			params.width = (int) getResources().getDimension(R.dimen.view_event_poster_w);
			params.height = (int) getResources().getDimension(R.dimen.view_event_poster_h);

			mBtnUploadPoster.setColor(getResources().getColor(R.color.white));
			mBtnUploadPoster.setBorderWidth(border);
			mBtnUploadPoster.setImageBitmap(bitmap);
		}
	}

	@Override
	public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
		switch (notifyType) {
		case KiwiDataNotifyTypeEventSync:
		case KiwiDataNotifyTypeEventLocal:
			if(mKiwiEvent != null && mKiwiEvent.getID() > 0){
				KiwiEvent event = null;
				if(mIsGoogleEvent){
					event = KiwiManager.databaseHelper.googleEventWithID(mKiwiEvent.getID());
				}else{
					event = KiwiManager.databaseHelper.eventWithID(mKiwiEvent.getID());
				}
				if(event != null){
					mKiwiEvent.setEtag(event.getEtag());
				}
			}
			break;
		default:
			break;
		}
	}

	// select the location, guests, description or more tab
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * index is the tab and page this listener selects.
		 */
		private int index = 0;
		private int one;

		public MyOnClickListener(int tabIndex) {
			super();
			// The width of one tab, for example 115 * 2 + 40 = 270; one / 2, 135, is the center of
			// the first tab.
			one = (offset * 2) + bmpW;
			index = tabIndex;
		}

		@Override
		public void onClick(View v) {
			// When the page actually changes, setCurrentItem also fires onPageSelected, which
			// repeats much of the setup below.
			viewPager.setVisibility(View.VISIBLE);
			viewPager.setCurrentItem(index);
			
			
			
			switch (index) {
			
			// select view location
			case 0:
				img_cursor.setImageBitmap(mDrawCG.drawTriangle(one / 2, screenWidth, triangleHeight));
				// Posted so the scroll runs after the page has been laid out, bringing the pager
				// into view.
				scrollView.post(new Runnable() {
					
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				mBtnLocation.setTextColor(Color.WHITE);
				mBtnGuests.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnDescription.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnMore.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				
				mBtnLocation.setImageResource(R.drawable.ic_location);
				mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
				mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
				mBtnMore.setImageResource(R.drawable.ic_more_chosen);
				
				mBtnLocation.setBackgroundColor(Color.rgb(0x79, 0xcd, 0xa6));
				mBtnGuests.setBackgroundColor(Color.WHITE);
				mBtnDescription.setBackgroundColor(Color.WHITE);
				mBtnMore.setBackgroundColor(Color.WHITE);
				
				// Only the location case redraws the cursor here; the other tabs rely on
				// onPageSelected.
				showMap();
				break;

				// select view guests
			case 1:
				scrollView.post(new Runnable() {
					
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				mBtnLocation.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnGuests.setTextColor(Color.WHITE);
				mBtnDescription.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnMore.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				
				mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
				mBtnGuests.setImageResource(R.drawable.ic_guest);
				mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
				mBtnMore.setImageResource(R.drawable.ic_more_chosen);
				
				mBtnLocation.setBackgroundColor(Color.WHITE);
				mBtnGuests.setBackgroundColor(Color.rgb(0xff, 0x8c, 0x00));
				mBtnDescription.setBackgroundColor(Color.WHITE);
				mBtnMore.setBackgroundColor(Color.WHITE);
				
				mAddguests = (EditText) viewGuests.findViewById(R.id.edt_guests);
				mAddguests.setTypeface(typefaceLight);
				addGuests();
				break;

				// select description view
			case 2:
				scrollView.post(new Runnable() {
					
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				mBtnLocation.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnGuests.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnDescription.setTextColor(Color.WHITE);
				mBtnMore.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				
				mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
				mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
				mBtnDescription.setImageResource(R.drawable.ic_description);
				mBtnMore.setImageResource(R.drawable.ic_more_chosen);
				
				mBtnLocation.setBackgroundColor(Color.WHITE);
				mBtnGuests.setBackgroundColor(Color.WHITE);
				mBtnDescription.setBackgroundColor(Color.rgb(0x64, 0x95, 0xed));
				mBtnMore.setBackgroundColor(Color.WHITE);
				
				editTextDescription = (EditText) viewDescription.findViewById(R.id.edt_description);
				editTextDescription.setTypeface(typefaceLight);
				// Unless suppressed by DescriptionClickFlag, open the description editor with the current text.
				
				if(DescriptionClickFlag == 0)
				{
					Intent intent_description = new Intent(EventCreationActivity.this, EventDescariptionActivity.class);
					if (editTextDescription.getEditableText().toString() != null) 
					{

						Bundle bundle = new Bundle();
						
						bundle.putString("Description", editTextDescription.getEditableText().toString());
						intent_description.putExtras(bundle);

					}

					startActivityForResult(intent_description, 4);					
				}
				// From here on every click on the Description tab opens the editor.
				DescriptionClickFlag = 0;
				showDescription();
				break;

			// select more view
			case 3:
				scrollView.post(new Runnable() {
					
					@Override
					public void run() {
						scrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});
				mBtnLocation.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnGuests.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnDescription.setTextColor(Color.rgb(0x80, 0x80, 0x80));
				mBtnMore.setTextColor(Color.WHITE);
				
				mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
				mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
				mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
				mBtnMore.setImageResource(R.drawable.ic_more);
				
				mBtnLocation.setBackgroundColor(Color.WHITE);
				mBtnGuests.setBackgroundColor(Color.WHITE);
				mBtnDescription.setBackgroundColor(Color.WHITE);
				mBtnMore.setBackgroundColor(Color.rgb(0x77, 0x88, 0x99));
				
				// The More buttons are looked up here, so setMore and setFocus depend on this case
				// having run.
				mBtnType = (EventMoreTypeBtn) viewMore.findViewById(R.id.btn_type);
				mBtnCategory = (PMoreCategoryBtn) viewMore.findViewById(R.id.btn_category);
				mBtnRepeat = (PMoreImgBtn) viewMore.findViewById(R.id.btn_repeat);
				mBtnReminders = (PMoreImgBtn) viewMore.findViewById(R.id.btn_reminders);
				mBtnLabel = (PMoreImgBtn) viewMore.findViewById(R.id.btn_label);
				
				mBtnType.setTextColor(Color.BLACK, 2);
				mBtnCategory.setTextColor(Color.BLACK,1);
				mBtnRepeat.setTextColor(Color.BLACK, 2);
				mBtnReminders.setTextColor(Color.BLACK, 2);
				mBtnLabel.setTextColor(Color.BLACK, 1);
				
				mBtnType.setTypeface(typefaceLight);
				mBtnCategory.setTypeface(typefaceLight);
				mBtnRepeat.setTypeface(typefaceLight);
				mBtnReminders.setTypeface(typefaceLight);
				mBtnLabel.setTypeface(typefaceLight);
				
				if(createOrViewEvent != 1){
					mBtnType.setText(getString(R.string.event_type), 1);
					mBtnType.setText(strType, 2);
					mBtnCategory.setText(strCategory, 1);
				}
				
				
				mBtnType.setText(getString(R.string.event_type),1);
				mBtnRepeat.setText(getString(R.string.event_repeat), 1);
				mBtnRepeat.setImageResource(R.drawable.ic_repeat, 1);
				mBtnReminders.setText(getString(R.string.event_reminder), 1);
				mBtnReminders.setImageResource(R.drawable.ic_reminders, 1);
				
				// A fresh builder for setMore to write the reminder text into.
				strReminder = new StringBuilder();
				
				setMore();
				break;

			}
		}
	};

	/**
	 * Updates the tab look and sets up the page when the user swipes or a tab click changes the
	 * page, then moves the triangle cursor under the new tab.
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Computed once when initViewPager creates the listener, after init has set offset and
		 * bmpW.
		 */
		private int one = offset * 2 + bmpW;// page 1-->2 offset

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			if (arg0 == 0) {
				mBtnLocation.setTextColor(Color.WHITE);
				mBtnGuests.setTextColor(0xff808080);
				mBtnDescription.setTextColor(0xff808080);
				mBtnMore.setTextColor(0xff808080);
				mBtnLocation.setImageResource(R.drawable.ic_location);
				mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
				mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
				mBtnMore.setImageResource(R.drawable.ic_more_chosen);
				mBtnLocation.setBackgroundColor(0xff79cda6);
				mBtnGuests.setBackgroundColor(Color.WHITE);
				mBtnDescription.setBackgroundColor(Color.WHITE);
				mBtnMore.setBackgroundColor(Color.WHITE);
			} else if (arg0 == 1) {
				mBtnLocation.setTextColor(0xff808080);
				mBtnGuests.setTextColor(Color.WHITE);
				mBtnDescription.setTextColor(0xff808080);
				mBtnMore.setTextColor(0xff808080);
				mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
				mBtnGuests.setImageResource(R.drawable.ic_guest);
				mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
				mBtnMore.setImageResource(R.drawable.ic_more_chosen);
				mBtnLocation.setBackgroundColor(Color.WHITE);
				mBtnGuests.setBackgroundColor(0xffff8c00);
				mBtnDescription.setBackgroundColor(Color.WHITE);
				mBtnMore.setBackgroundColor(Color.WHITE);
				mAddguests = (EditText) viewGuests.findViewById(R.id.edt_guests);
				mAddguests.setTypeface(typefaceLight);
				addGuests();
			} else if (arg0 == 2) {
				mBtnLocation.setTextColor(0xff808080);
				mBtnGuests.setTextColor(0xff808080);
				mBtnDescription.setTextColor(Color.WHITE);
				mBtnMore.setTextColor(0xff808080);
				mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
				mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
				mBtnDescription.setImageResource(R.drawable.ic_description);
				mBtnMore.setImageResource(R.drawable.ic_more_chosen);
				mBtnLocation.setBackgroundColor(Color.WHITE);
				mBtnGuests.setBackgroundColor(Color.WHITE);
				mBtnDescription.setBackgroundColor(0xff6495ed);
				mBtnMore.setBackgroundColor(Color.WHITE);
				editTextDescription = (EditText) viewDescription
						.findViewById(R.id.edt_description);
				editTextDescription.setTypeface(typefaceLight);
				showDescription();
			} else if (arg0 == 3) {
				mBtnLocation.setTextColor(0xff808080);
				mBtnGuests.setTextColor(0xff808080);
				mBtnDescription.setTextColor(0xff808080);
				mBtnMore.setTextColor(Color.WHITE);
				mBtnLocation.setImageResource(R.drawable.ic_location_chosen);
				mBtnGuests.setImageResource(R.drawable.ic_guest_chosen);
				mBtnDescription.setImageResource(R.drawable.ic_description_chosen);
				mBtnMore.setImageResource(R.drawable.ic_more);
				mBtnLocation.setBackgroundColor(Color.WHITE);
				mBtnGuests.setBackgroundColor(Color.WHITE);
				mBtnDescription.setBackgroundColor(Color.WHITE);
				mBtnMore.setBackgroundColor(0xff778899);
				mBtnType = (EventMoreTypeBtn) viewMore.findViewById(R.id.btn_type);
				mBtnCategory = (PMoreCategoryBtn) viewMore
						.findViewById(R.id.btn_category);
				mBtnRepeat = (PMoreImgBtn) viewMore.findViewById(R.id.btn_repeat);
				mBtnReminders = (PMoreImgBtn) viewMore
						.findViewById(R.id.btn_reminders);
				mBtnLabel = (PMoreImgBtn) viewMore.findViewById(R.id.btn_label);
				mBtnType.setTextColor(Color.BLACK,2);
				mBtnCategory.setTextColor(Color.BLACK,1);
				mBtnRepeat.setTextColor(Color.BLACK, 2);
				mBtnReminders.setTextColor(Color.BLACK, 2);
				mBtnLabel.setTextColor(Color.BLACK,1);
				mBtnType.setTypeface(typefaceLight);
				mBtnCategory.setTypeface(typefaceLight);
				mBtnRepeat.setTypeface(typefaceLight);
				mBtnReminders.setTypeface(typefaceLight);
				mBtnLabel.setTypeface(typefaceLight);
				
				if(createOrViewEvent != 1){
					mBtnType.setText(getString(R.string.event_type),1);
					mBtnType.setText(strType, 2);
					mBtnCategory.setText(strCategory,1);
				}
				mBtnType.setText(getString(R.string.event_type),1);
				mBtnRepeat.setText(getString(R.string.event_repeat),1);
				mBtnRepeat.setImageResource(R.drawable.ic_repeat,1);
				mBtnReminders.setText(getString(R.string.event_reminder),1);
				mBtnReminders.setImageResource(R.drawable.ic_reminders,1);
				strReminder = new StringBuilder();
				setMore();
			}

			// Redraw the triangle cursor under the selected tab
			mDrawCG = new DrawCG(EventCreationActivity.this, screenWidth, triangleHeight);
			LogUtils.d("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mDrawCG:%s",mDrawCG);
			// The cursor is centered under the tab, for example page 2 with a 270-pixel tab gives
			// 270 * 2 + 135 = 675.
			img_cursor.setImageBitmap(mDrawCG.drawTriangle(one * arg0 + one / 2,
					screenWidth, triangleHeight));
			
		}

	}

	/**
	 * Saves the new event or the edited one with the current span off the UI thread, with the
	 * progress dialog shown while it runs.
	 */
	private class saveEventAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Create mode saves event, built by saveEvent, with no original start; edit mode saves
			// mKiwiEvent, and Google events also pass the start they had before the edit.
			if (createOrViewEvent == 0) {
				if (mIsGoogleEvent) {
					if (span == KiwiEventManager.KiwiSpan.PPYSpanThisEvent) {
						LogUtils.d("create event:%s type:%s",event,event.getType());
						KiwiManager.eventManager.saveGoogleEvent((GoogleEvent)event,
								span, null);
					} else {
						KiwiManager.eventManager.saveGoogleEvent((GoogleEvent)event,
								span, null);
					}
				} else {
					KiwiManager.eventManager.saveEvent(event, span);
				}
			} else {
				if (mIsGoogleEvent) {
					KiwiManager.eventManager.saveGoogleEvent((GoogleEvent)mKiwiEvent,
							span, mRecurrenceEventOriginalStartDate);
				} else {
					KiwiManager.eventManager.saveEvent(mKiwiEvent, span);
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the background work starts and closed in
			// onPostExecute.
			showPd();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissPd();
			super.onPostExecute(result);
		}
	}
}
