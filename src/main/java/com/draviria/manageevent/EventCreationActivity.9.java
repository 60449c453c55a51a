package com.draviria.manageevent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.utils.CropImageHelper;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.view.ImageViewWithBorder;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Screen for creating or editing an event. createOrViewEvent is 0 when creating and 1 when
 * editing. The volatile *IsChanged flags record which parts the user touched, so an update can
 * send only those.
 */
public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener{
	
	private static int[] $SWITCH_TABLE$com$kiwi$manager$KiwiManager$KiwiDataNotifyType;
	private ScrollView scrollView;
	ImageView img_cursor;
	private ViewPager viewPager;
	private EventImageButton mBtnLocation, mBtnGuests, mBtnDescription, mBtnMore;
	private View viewGuests, viewDescription, viewMore;
	private EditText editTextDescription;
	private EditText mAddguests;
	private EventMoreTypeBtn mBtnType;
	private PMoreCategoryBtn mBtnCategory;
	private PMoreImgBtn mBtnRepeat, mBtnLabel, mBtnReminders;
	private ImageViewWithBorder mBtnUploadPoster;
	private CropImageHelper mCropImageHelper;
	private Bitmap mPhoto_bitmap;
	private DrawCG mDrawCG;

	private ArrayList<KiwiReminder> reminders;
	private String strForLocation, strDescription, strType, strCategory, picture;
	private StringBuilder strReminder;
	private double latitude, longitude;
	Typeface typefaceLight;
	private int triangleHeight , bmpW, offset, createOrViewEvent;
	
	
	private int border;
	
	private KiwiEvent event;
	private ArrayList<KiwiContact> contacts;
	private int screenWidth;
	
	private int DescriptionClickFlag;
	
	private KiwiEvent mKiwiEvent;
	private ArrayList<KiwiContact> mKiwiContactListAllWithOutOrganizer;
	private KiwiContact mKiwiContactOrganizer;
	private boolean mIsGoogleEvent;
	private boolean initGusetListFlag;
	
	//this is for upate event
	private volatile boolean locationIsChanged;
	private volatile boolean posterIsChanged;
	private volatile boolean descriptionIsChanged;
	private volatile boolean reminderIsChanged;
	private volatile boolean guestsListIsChanged;
	private volatile boolean uploadIsFinished;



	
	/**
	 * The four choices a user can make when an action may apply to several occurrences: all,
	 * following, this one, or cancel.
	 */
	private interface IDoChooseAllFollwingThis {
		public void chooseAll();
		public void chooseFollowing();
		public void chooseThis();
		public void chooseCancel();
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
						if(strForLocation != null && strForLocation.length() > 0){
							locationIsChanged = true;
						}
					}else{
						// In edit mode a location counts as changed only when it differs from the
						// saved event's location. In create mode any non-empty location counts.
						if(mKiwiEvent != null && !strForLocation.equals(mKiwiEvent.getLocation())){
							locationIsChanged = true;
						}
					}
					
					//latitude, longitude refresh to show in the map view
					latitude = data.getDoubleExtra("latitudeForMap", latitude);
					longitude = data.getDoubleExtra("longitudeForMap", longitude);
					// draw view
					showMapView();
				}
			} else if (requestCode == 2) {
				if (reminders == null) {
					reminders = new ArrayList<KiwiReminder>();
				}
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) 
					{	
						
						// An incoming non-empty list replaces the current reminders only when it
						// differs. In that case the changed flag is set; an equal list clears the
						// flag.
						if(LangUtils.isNotEmpty((ArrayList<KiwiReminder>)bundle.getSerializable("reminders")))
						{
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
							// An empty or missing reminders extra clears the list but leaves
							// reminderIsChanged as it was.
							reminders.clear();
						}
						
					}
					// Button text follows the count. Two or more reminders show the generic "more"
					// string, exactly one shows its own summary, and none shows blank text.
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
						descriptionIsChanged = bundle.getBoolean("description is changed?");
						editTextDescription.setText(strDescription);
					}
				}
			} else if (requestCode == 3) {
				// Result from GUest Picker Activity
				if (data != null) {
					
					
					// get all the guests
					ViewEventActivity.KiwiContactArrayListWrapper guestsWrapper = (ViewEventActivity.KiwiContactArrayListWrapper) data.getSerializableExtra("guests_list"); 
					ArrayList<KiwiContact> mKiwiContactListAdd = new ArrayList<KiwiContact>();
					ArrayList<KiwiContact> mKiwiContactListDelete = new ArrayList<KiwiContact>();
					ArrayList<KiwiContact> contacts = guestsWrapper.getContacts();
					// An empty picker result removes every guest from the working list.
					if(contacts == null || contacts.size() ==0){
						mKiwiContactListAllWithOutOrganizer.clear();
					}
					if(contacts != null && contacts.size() > 0){
						
						//compare the previous guestlist with the list return, to find which contact is new added
						for(KiwiContact kc: contacts){
							// checkIsExisted gives the index of a matching contact, or a negative
							// value when there is none.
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
						
						// Deletions are applied after the additions, so each position is looked up
						// again in the grown list rather than reused.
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
					if(mKiwiContactListAllWithOutOrganizer != null){
						guestsListIsChanged = true;
					}
				}else if(createOrViewEvent == 1){
					//compare with existing event guest list
					ArrayList<KiwiContact> kiwiContactListAll;
					
					// The working list excludes the organizer, so the organizer is added back
					// before comparing with the saved event's full contact list. Without that,
					// every edit would look like a removal.
					if(mKiwiContactListAllWithOutOrganizer != null){
						kiwiContactListAll = new ArrayList<KiwiContact>(mKiwiContactListAllWithOutOrganizer);
					}else{
						kiwiContactListAll = new ArrayList<KiwiContact>();
					}
					
					if(mKiwiContactOrganizer != null){
						kiwiContactListAll.add(mKiwiContactOrganizer);
					}
					
					if(KiwiContact.checkListIsChanged(mKiwiEvent.getContacts(), kiwiContactListAll)){
						guestsListIsChanged = true;
					}
				}
				
				// Re-selects the guests tab so its view is redrawn from the updated list.
				mBtnGuests.performClick();
				initGusetListFlag = false;
			}
			
			//deal with the poster upload with resultOK
			if(resultCode == RESULT_OK){
				switch (requestCode) {
				// Requests 10 and 30 return through the crop helper, while 2000 carries the bitmap
				// directly in the "data" extra. A non-null bitmap is shown, marks the poster as
				// changed and starts the upload.
				case 10:
				case 30:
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
		// Sends the current poster bitmap. picture receives the returned key and uploadIsFinished
		// turns true only when "ret" is true; a null or failed result leaves both untouched.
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
	 * Resizes the poster view to the poster dimensions and adds a white border before showing the
	 * bitmap. A null bitmap leaves the view as it was.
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
		// Refreshes only the etag of the open event from the database, so a later update carries
		// the stored etag. Google events and local events are read through different lookups, and
		// nothing happens until the event has a positive ID.
		switch ($SWITCH_TABLE$com$kiwi$manager$KiwiManager$KiwiDataNotifyType()[notifyType.ordinal()]) {
		case 1:
		case 2:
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
		private int index = 0;
		private int one;

		public MyOnClickListener(int tabIndex) {
			super();
			// Width of one tab slot, being the cursor image plus padding on both sides. For
			// example, offset 10 and bmpW 60 give 80, so the triangle is drawn at 40, under the
			// centre of the first tab.
			one = (offset * 2) + bmpW;
			index = tabIndex;
		}

		@Override
		public void onClick(View v) {
			viewPager.setVisibility(View.VISIBLE);
			viewPager.setCurrentItem(index);
			
			
			
			switch (index) {
			
			// select view location
			case 0:
				img_cursor.setImageBitmap(mDrawCG.drawTriangle(one / 2, screenWidth, triangleHeight));
				// Posted so the scroll runs after the newly shown page has been laid out;
				// scrolling at once would use the old height.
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

					// The result comes back as request 4, which copies the text and its changed
					// flag into this screen.
					startActivityForResult(intent_description, 4);					
				}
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
				
				// Type value and category are filled in only outside edit mode. The type label on
				// line 1 is set below in every mode.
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
				
				// Reminder text is rebuilt from scratch each time the "more" tab is opened.
				strReminder = new StringBuilder();
				
				setMore();
				break;

			}
		}
	};
	
}
