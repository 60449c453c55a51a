package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiLabel;
import com.draviria.event.KiwiReminder;
import com.draviria.google.calendar.GoogleEvent;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.SysUtils;
import com.draviria.view.interfac.IPhotoListener;
import com.teltelix.kiwi.R;
import java.util.ArrayList;

public class EventCreationActivity extends BaseActivity implements IPhotoListener, KiwiManager.KiwiDataNotifyListener {

	private int createOrViewEvent;
	private KiwiEvent mKiwiEvent;
	
	private EventMoreTypeBtn mBtnType;
	private PMoreCategoryBtn mBtnCategory;
	private PMoreImgBtn mBtnRepeat;
	private PMoreImgBtn mBtnReminders;
	private PMoreImgBtn mBtnLabel;
	
	private StringBuilder strReminder;
	private StringBuffer strCategory2;
	private StringBuffer strLabel;
	
	private boolean typePrivate;
	private boolean canShare;
	/**
	 * These change flags record edits made through the buttons so that saving can tell which
	 * fields the user touched.
	 */
	private volatile boolean typeIsChanged;
	private volatile boolean categoryIsChanged;
	private volatile boolean shareStatusIsChanged;

	private String strType;
	private String strCategory;
	private int reminderNum;
	private ArrayList<KiwiReminder> reminders;	
	private KiwiLabel label;
	
	private KiwiEvent.EventType type;
	protected KiwiEventCategory.EventCategory categoryID;
	private String strRepeatForView;
	private String reminderTip;
	private boolean mIsGoogleEvent;


	private void setMore(){
		
		mBtnLabel.setText(getString(R.string.event_label), 1);
		mBtnLabel.setImageResource(R.drawable.ic_label, 1);
		
		
		// A value of 1 means an existing event is being viewed; the type handler treats 0 as
		// creating. Viewing shows the stored repeat, type and sharing texts, and the label color
		// comes from the event itself.
		if(1 == createOrViewEvent){
			mBtnRepeat.setText(strRepeatForView, 2);
			// With no reminders the reminder button keeps its default text.
			if(reminderNum >= 1){
				mBtnReminders.setText(reminderTip, 2);
			}	
			mBtnType.setText(strType, 2);
			// For private events the category button shows the sharing state instead of a
			// category.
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
			if(reminders != null){
				
				// dealReminders may return null, so both size checks below test for null again.
				// With zero reminders neither branch runs and the button keeps its current text.
				reminders = dealReminders(reminders);
				
				if(reminders != null && reminders.size() > 1){
					mBtnReminders.setText(getString(R.string.event_more), 2);
				}
				
				if(reminders != null && reminders.size() == 1){
					// Empty the buffer first so it holds exactly one reminder summary rather than
					// an accumulation from earlier calls.
					strReminder.delete(0, strReminder.length());
					strReminder.append(reminders.get(0).summary());
					mBtnReminders.setText(strReminder.toString(), 2);
				}
			}
			
			// Both branches currently apply the label the same way for Google and non-Google
			// events.
			if(mIsGoogleEvent == false){
				int color = 0;
				if(label != null){
					color = label.getColor();
					strLabel.append(label.getName());
				}
				
				// strLabel is appended to above and emptied after use, so each call to setMore
				// shows only the current label's name. With no label the text is whatever the
				// buffer already holds and the color is 0.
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
				// Each button's click highlights itself in white on grey and resets the other four
				// to black on white. Keep all five handlers in step when adding a button.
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
				
				Bundle bundle2 = new Bundle();
				bundle2.putSerializable("reminders", reminders);
				bundle2.putBoolean("google", mIsGoogleEvent);
				Intent intent_reminders = new Intent(EventCreationActivity.this, RemindersActivity.class);
				intent_reminders.putExtras(bundle2);
				
				// Request code 2 identifies this result when RemindersActivity returns. The
				// current reminder list and the Google flag travel in the extras.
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

	
	private void showCategoryDialog() {

		// The dialog is shown before its window is sized and given content. AlertDialog builds its
		// own layout when shown, so content set earlier would be replaced.
		AlertDialog dlg = new AlertDialog.Builder(EventCreationActivity.this).create();
		dlg.show();
		
		int screenWidth  = SysUtils.WIDTH;
		int screenHeight = SysUtils.HEIGHT;
		// SysUtils sizes may still be 0 when unknown. In that case the default dialog size is
		// kept. Multiplying before dividing keeps precision: a height of 1920 gives 1920*3/4 =
		// 1440.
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
		// Although the list allows multiple choice, the click handler closes the dialog after the
		// first pick, so only one category is ever taken.
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The flag is set on any click, including positions past 9, which fall back to
				// BizTech.
				categoryIsChanged = true;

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

				// strCategory2 is only a scratch buffer. It is shown, copied into strCategory,
				// then emptied, so the next pick does not append to the previous name.
				mBtnCategory.setText(strCategory2, 1);
				strCategory = strCategory2.toString();
				strCategory2.delete(0, strCategory2.length());
				
				// cancel dismisses the dialog once a category has been applied to both the button
				// and strCategory.
				dlg.cancel();
			}
		});
	}

}
