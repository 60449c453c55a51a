/*
 * Edits the invitee list of an event and returns it to the calling screen. The full guest list,
 * the event, the picture key and the title, time and location arrive as intent extras; the invitee
 * subset is derived from it and shown in the list. The full list and the invitee list are kept in
 * step by row deletion and by results from GuestAddActivity. Save merges invitees back into the
 * full list and returns it only if it differs from the snapshot taken at start; back and the left
 * button ask for confirmation when there are unsaved changes.
 */
package com.draviria.manageevent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.home.setting.UserinfoEditActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.ViewUtils;
import com.draviria.view.PlendarBuilder;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class InviteFriendsActivity extends BaseActivity {
	/**
	 * Selectors for MyTextOnClickListener; EVENT_ADD_GUESTS doubles as the request code that
	 * onActivityResult checks.
	 */
	private final int EVENT_TIME = 0;
	private final int EVENT_LOCATION = 1;
	private final int EVENT_ADD_GUESTS = 2;
	
	private ImageView imageViewForEvent;
	private EditText editTextForReason;
	private ListView listView;
	
	private EventGuestsAdapter adapter;
	
	private boolean initGusetListFlag = true;
	private KiwiEvent mKiwiEvent;
	
	/**
	 * When true, the next onResume skips the session refresh; it is set after onCreate and before
	 * opening the guest picker.
	 */
	private boolean isFirst = false;
	/**
	 * Defaults to true when the extra is absent and is forwarded to GuestAddActivity.
	 */
	private boolean mIsGoogleEvent = true;
	
	/**
	 * Full guest list returned to the caller; it is null if the extras carried no contacts.
	 */
	private ArrayList<KiwiContact> mKiwiContactListAll;
	/**
	 * Subset of guests flagged as invitees, and the list the adapter displays.
	 */
	private ArrayList<KiwiContact> mKiwiContactListAllInvitees;
	/**
	 * Snapshot of the starting list, used to decide whether anything changed.
	 */
	private ArrayList<KiwiContact> mKiwiContactListAllOriginal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pans the window instead of resizing it when the keyboard opens over the reason field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_invite_friends);
		
		mIsGoogleEvent = getIntent().getBooleanExtra("is_google_event", true);
		setLeft(getResources().getString(R.string.invite_friends_title));
		setRight(getString(R.string.activity_save));
		Init();
		isFirst = true;
	}
	
	@Override
	protected void onRightClick(View view) {
		super.onRightClick(view);
		
		if (mKiwiContactListAllInvitees != null) {
			// Adds invitees missing from the full list and stamps each new one with the current
			// reason text.
			for (KiwiContact kcAdd : mKiwiContactListAllInvitees) {
				int pos = KiwiContact.checkIsExisted(mKiwiContactListAll, kcAdd);
				if (pos < 0) {
					kcAdd.setMessage(editTextForReason.getText().toString());
					mKiwiContactListAll.add(kcAdd);
				}
			}
		}
		
		// Unchanged lists return RESULT_CANCELED, so the caller keeps its own data.
		if (KiwiContact.checkListIsChanged(mKiwiContactListAllOriginal, mKiwiContactListAll)) {
			Intent intent = new Intent();
			ViewEventActivity.KiwiContactArrayListWrapper contactsList = new ViewEventActivity.KiwiContactArrayListWrapper(mKiwiContactListAll);
			intent.putExtra("invite_friend_list", contactsList);
			intent.putExtra("invite_friend_message", editTextForReason.getText().toString());
			setResult(RESULT_OK, intent);
		}else {
			setResult(RESULT_CANCELED, null);
		}
		
		finish();
	}
	
	@Override
	protected boolean onLeftClick(View view) {
		
		exitWithConfirm();
		
		return true;
	}
	
	private void exitWithConfirm() {
		// Same merge as save, but without setting each contact's message; the save button here
		// also omits the message extra.
		if (mKiwiContactListAllInvitees != null) {
			for (KiwiContact kcAdd : mKiwiContactListAllInvitees) {
				int pos = KiwiContact.checkIsExisted(mKiwiContactListAll, kcAdd);
				if (pos < 0) {
					mKiwiContactListAll.add(kcAdd);
				}
			}
		}
		
		if (KiwiContact.checkListIsChanged(mKiwiContactListAllOriginal, mKiwiContactListAll)) {
			PlendarBuilder builder = new PlendarBuilder(InviteFriendsActivity.this);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.guests_list_save_or_not);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
		 			dialog.cancel();
		 			// Cancel discards the edits by returning RESULT_CANCELED.
		 			setResult(RESULT_CANCELED, null);
		 			finish();
				}
			});
			
			builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			 			Intent intent = new Intent();
						ViewEventActivity.KiwiContactArrayListWrapper contactsList = new ViewEventActivity.KiwiContactArrayListWrapper(mKiwiContactListAll);
						intent.putExtra("invite_friend_list", contactsList);
						setResult(RESULT_OK, intent);
			 			dialog.cancel();
			 			finish();
				}
			});
			
			AlertDialog dialog = builder.create();
			// Not cancelable, so the user must choose Cancel or Save.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean ret = false;
		// Back follows the same confirm flow as the left button; other keys fall through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitWithConfirm();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	private void Init() {
		
		imageViewForEvent = (ImageView) findViewById(R.id.imageView_title);
		
		TextView textViewForTitle;
		TextView textViewForTime;
		TextView textViewForLocation;
		TextView TextForAddGuests;
		
		textViewForTitle = (TextView) findViewById(R.id.textView_title_for_friends);
		textViewForTime = (TextView) findViewById(R.id.textView_event_time);
		textViewForLocation = (TextView) findViewById(R.id.textView_event_location);
		editTextForReason = (EditText) findViewById(R.id.editText_reason);
		
		TextForAddGuests = (TextView) findViewById(R.id.textView_add_guests);
		listView = (ListView) findViewById(R.id.listView_guests);
		
		Bundle bundle = getIntent().getExtras();
		// The adapter, list contents and click listeners are only set up when extras are present.
		if (bundle != null) {
			
			ViewEventActivity.KiwiContactArrayListWrapper kcalw = (ViewEventActivity.KiwiContactArrayListWrapper)bundle.getSerializable("invite_friend_list");
			mKiwiEvent = (KiwiEvent)bundle.getSerializable("event_invite_friend");
			if (kcalw.getContacts() != null) {
				mKiwiContactListAll = kcalw.getContacts();
				// A new list holding the same contact objects, so later adds and removes on
				// mKiwiContactListAll don't alter it.
				mKiwiContactListAllOriginal = new ArrayList<KiwiContact>(mKiwiContactListAll);
			}
			
			String strLogoImageKey = bundle.getString("picture_key");
			// Loads asynchronously; the result map holds a Boolean under "ret" and, on success,
			// the Bitmap under "value".
			PalendarPicHandler.loadPic(strLogoImageKey, new KiwiManager.RetrieveListener() {
	            @Override
				public void onFinish(HashMap<String, Object> dict) {
	
					if ((Boolean) dict.get("ret")) {
				    	Bitmap newBitmap = (Bitmap) dict.get("value");
	                    setBitmap(newBitmap);
	            	}
				}
			});

			String strTitle = bundle.getString("title");
			textViewForTitle.setText(strTitle);
			String strTime = bundle.getString("time");
			textViewForTime.setText(strTime);
			String strLocation = bundle.getString("location");
			if (strLocation == null) {
				textViewForLocation.setText("location is null");
			}else {
				textViewForLocation.setText(strLocation);
			}
			
			if (mKiwiContactListAll != null ) {
		        mKiwiContactListAllInvitees = new ArrayList<KiwiContact>();
				// Only contacts flagged as invitees go into the displayed list; other guests stay
				// only in the full list.
				for (KiwiContact kcIsInvitee: mKiwiContactListAll) {
					if (kcIsInvitee.isInvitee()) {
						mKiwiContactListAllInvitees.add(kcIsInvitee);
					}
				}
			}
			
	        adapter = new EventGuestsAdapter(InviteFriendsActivity.this, new EventGuestCreateAdapter.DeleteGuestInterface() {
				
				@Override
				public void onDeleteGuestInterface(int position) {
					
					// The position indexes mKiwiContactListAllInvitees, the list given to the
					// adapter; the matching full-list entry is removed only if it is flagged as an
					// invitee.
					KiwiContact kcDel = mKiwiContactListAllInvitees.get(position);
					mKiwiContactListAllInvitees.remove(position);
					adapter.setData(mKiwiContactListAllInvitees);
					
					int positionDel = KiwiContact.checkIsExisted(mKiwiContactListAll, kcDel);
					
					if (positionDel >= 0 &&  mKiwiContactListAll.get(positionDel).isInvitee()) {
						mKiwiContactListAll.remove(positionDel);
					}
					
					setForListView();
				}
			});
	        
	        listView.setAdapter(adapter);
	        if (mKiwiContactListAllInvitees != null) {
	        	adapter.setData(mKiwiContactListAllInvitees);
	        	listView.setVisibility(View.VISIBLE);
	        }
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					KiwiContact kiwiContact = (KiwiContact) adapter.getItem(position);
					// Tapping yourself opens the profile editor; tapping anyone else opens their
					// guest info, passed as an extra.
					if (kiwiContact.isSelf())	{
						JumpCenter.Jump2Activity(InviteFriendsActivity.this, UserinfoEditActivity.class, -1, null);
					}else {
						Intent intent_guest_info = new Intent(InviteFriendsActivity.this, GuestsInfoActivity.class);
						intent_guest_info.putExtra("guest_info", kiwiContact);
						startActivity(intent_guest_info);
					}					
				}
			});

	    	// The listeners for time and location fall into the default case, so only the
	    	// add-guests text acts on a tap.
	    	textViewForTime.setOnClickListener(new MyTextOnClickListener(EVENT_LOCATION));
	    	textViewForLocation.setOnClickListener(new MyTextOnClickListener(EVENT_TIME));
	    	TextForAddGuests.setOnClickListener(new MyTextOnClickListener(EVENT_ADD_GUESTS));
		}
	}
	
    private void setBitmap(Bitmap bitmap) {
    	if (bitmap != null) {
    		imageViewForEvent.setImageBitmap(bitmap);
    	}
	}
	
	private class MyTextOnClickListener implements View.OnClickListener{
		
		private int index = 0;

		public MyTextOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			
			switch (index) {
			case EVENT_ADD_GUESTS:

				// A non-null isVerifiedEmail value shows the verification dialog instead of
				// opening the guest picker.
				if (KiwiManager.sessionManager != null && KiwiManager.sessionManager.isVerifiedEmail() != null) {
					ViewUtils.showVerifyEmailDialog(InviteFriendsActivity.this, KiwiManager.sessionManager.isVerifiedEmail());
				} else {
					// Prevents the session refresh when coming back from the picker.
					isFirst = true;
					Bundle bundle = new Bundle();
					ViewEventActivity.KiwiContactArrayListWrapper contactsList = new ViewEventActivity.KiwiContactArrayListWrapper(mKiwiContactListAllInvitees);
					bundle.putSerializable("guests_list", contactsList);
					bundle.putBoolean("is_google_event", mIsGoogleEvent);
					Intent intent_guest_add = new Intent(InviteFriendsActivity.this,  GuestAddActivity.class);
					if (bundle != null) {
						intent_guest_add.putExtras(bundle);
					}
					startActivityForResult(intent_guest_add, EVENT_ADD_GUESTS);
				}

				break;

			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * The final height depends only on the row count: more than three rows get a fixed 340 px so
	 * the list scrolls, and three or fewer wrap their content.
	 */
	public void setForListView() {
        
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		int totalHeight = 0;
		
		// Each row is counted as a fixed 55 px
		for (int i = 0; i < adapter.getCount(); i++) {
			totalHeight += 55;
		}
		
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		
		int height;
		
		height = params.height;
		if (adapter.getCount() > 3) {
			
			params.height = 340;
			listView.setLayoutParams(params);
			listView.setVisibility(View.VISIBLE);
		
		}else {
			
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			listView.setLayoutParams(params);
			listView.setVisibility(View.VISIBLE);
		}
		
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes user info on other returns, e.g. after the profile editor opened from a row
		// tap.
		if (!isFirst) {
			KiwiManager.sessionManager.updateUserInfomations();
		}
		isFirst = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == EVENT_ADD_GUESTS && resultCode == RESULT_OK && data != null) {
			
			ViewEventActivity.KiwiContactArrayListWrapper kcalw = (ViewEventActivity.KiwiContactArrayListWrapper)data.getSerializableExtra("guests_list");
			
			ArrayList<KiwiContact> kiwiContactListAdd = new ArrayList<KiwiContact>();
        	ArrayList<KiwiContact> kiwiContactListDelete = new ArrayList<KiwiContact>();
        	
        	ArrayList<KiwiContact> contacts = kcalw.getContacts();
        	
        	// An empty selection removes every current invitee, organizers included, from both
        	// lists; full-list entries are dropped only if flagged as invitees.
        	if ((contacts == null || contacts.size() == 0) && mKiwiContactListAllInvitees != null) {
				
				for (KiwiContact kcDel : mKiwiContactListAllInvitees) {
					int positionDelAll = KiwiContact.checkIsExisted(mKiwiContactListAll, kcDel);
					
					if (positionDelAll >= 0 &&  mKiwiContactListAll.get(positionDelAll).isInvitee()) {
						mKiwiContactListAll.remove(positionDelAll);
					}
				}
				
				mKiwiContactListAllInvitees.clear();
			}
        	// These checks give the merge below non-null lists when the activity started without
        	// contacts.
        	if (mKiwiContactListAllInvitees == null) {
        		mKiwiContactListAllInvitees = new ArrayList<KiwiContact>();
        	}
        	
        	
        	if (mKiwiContactListAll == null) {
				mKiwiContactListAll = new ArrayList<KiwiContact>();
			}
        	
        	if (contacts != null && contacts.size() > 0) {
				
				// Diff between the picker result and the current invitees; e.g. invitees {A, B}
				// and selection {B, C} add C and delete A. Organizers are never put on the delete
				// list.
				for (KiwiContact kc : contacts) 	{
					int position = KiwiContact.checkIsExisted(mKiwiContactListAllInvitees, kc);
					if (position < 0) {
			        	kiwiContactListAdd.add(kc);
			        	
					}
				}
				
				for (KiwiContact kc : mKiwiContactListAllInvitees) 	{
					if (!kc.isOrganizer()) {
						int position = KiwiContact.checkIsExisted(contacts, kc);
						if (position < 0) {
				        	kiwiContactListDelete.add(kc);
						}
					}
				}
				
				if (kiwiContactListAdd != null && kiwiContactListAdd.size() > 0) {
					for (KiwiContact kcAdd : kiwiContactListAdd) 	{
			        	// Newly added guests are flagged as invitees so later isInvitee checks and
			        	// the save merge include them.
			        	kcAdd.setInvitee(true);
			        	mKiwiContactListAllInvitees.add(kcAdd);
					}
				}
	        	
	        	
	        	if (kiwiContactListDelete != null && kiwiContactListDelete.size() > 0) {
					
	        		for (KiwiContact kcDel : kiwiContactListDelete) {
						int positionDel = KiwiContact.checkIsExisted(mKiwiContactListAllInvitees, kcDel);
						if (positionDel >= 0) {
							mKiwiContactListAllInvitees.remove(positionDel);
							
							int positionDelAll = KiwiContact.checkIsExisted(mKiwiContactListAll, kcDel);
							// Removes the contact from the full list too, but only when that entry
							// is flagged as an invitee.
							if (positionDelAll >= 0 &&  mKiwiContactListAll.get(positionDelAll).isInvitee()) {
								mKiwiContactListAll.remove(positionDelAll);
							}
						}
					}
				}
			}
        	
        	// Rebinds the list and resizes the ListView to the new row count.
        	adapter.setData(mKiwiContactListAllInvitees);
        	setForListView();
		
		}
	}
	
}
