package com.draviria.manageevent;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.manager.KiwiEventManager;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LogUtils;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.Date;

/**
 * Screen for creating or viewing an event. A ViewPager holds the Location, Guests, Description and
 * More pages, with a triangle cursor drawn under the active tab.
 */
public class EventCreationActivity extends BaseActivity implements IPhotoListener,
		KiwiManager.KiwiDataNotifyListener {
	private PMoreCategoryBtn mBtnCategory;
	private PMoreImgBtn mBtnRepeat;
	private PMoreImgBtn mBtnReminders;
	private PMoreImgBtn mBtnLabel;
	private String strCategory;
	private DrawCG mDrawCG;
	private EventMoreTypeBtn mBtnType;
	private KiwiEvent event;
	private EditText editTextDescription;
	private StringBuilder strReminder;
	private String strType;
	private KiwiEvent mKiwiEvent;
	private KiwiEventManager.KiwiSpan span;
	Typeface typefaceLight;

	private int offset;
	private int bmpW;
	private int screenWidth;// screen's width
	private int triangleHeight;
	ImageView img_cursor;
	private View viewGuests, viewDescription, viewMore;
	private EventImageButton mBtnLocation, mBtnGuests, mBtnDescription,
			mBtnMore;
	private EditText mAddguests;

	private int createOrViewEvent;
	private Date mRecurrenceEventOriginalStartDate;
	private boolean mIsGoogleEvent;

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Tab step width in pixels, fixed when the listener is constructed, so offset and bmpW
		 * must be set before it is created. With offset 10 and bmpW 60 this is 80.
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
			// Pages 0 to 3 map to Location, Guests, Description and More. Only the selected tab
			// gets white text, its plain icon and its colour. Any other index keeps the current
			// styling, but the cursor is still redrawn.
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
				// Child views are looked up and re-styled each time the page is selected. This
				// relies on viewGuests, viewDescription and viewMore being inflated beforehand.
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
				
				// The type and category labels are filled from strType and strCategory only when
				// createOrViewEvent is not 1.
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
				// The reminder text is rebuilt from empty each time the More page is shown. It
				// must be reset before setMore() runs so that entries do not pile up.
				strReminder = new StringBuilder();
				setMore();
			}

			// Redraw the triangle cursor under the selected tab
			mDrawCG = new DrawCG(EventCreationActivity.this, screenWidth, triangleHeight);
			LogUtils.d("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++mDrawCG:%s",mDrawCG);
			// The triangle's apex sits at the centre of the selected tab: one * index + one / 2.
			// With one = 80, page 2 puts it at 200.
			img_cursor.setImageBitmap(mDrawCG.drawTriangle(one * arg0 + one / 2,
					screenWidth, triangleHeight));
			
		}

	}

	/**
	 * Saves on a background thread. If createOrViewEvent is 0, it saves the new event. Any other
	 * value saves mKiwiEvent, the event being viewed or edited. When mIsGoogleEvent is true, the
	 * object is cast to GoogleEvent, so it must be one, or a ClassCastException is thrown.
	 */
	private class saveEventAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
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
					// Only the edit path passes the recurrence's original start date. A new event
					// always passes null.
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
			// The progress dialog is shown on the UI thread before the save starts, and
			// onPostExecute dismisses it after the save returns.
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
