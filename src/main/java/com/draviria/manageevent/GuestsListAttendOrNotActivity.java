/*
 * Shows an event's guests in four collapsible sections by attendance status (Yes, No, Maybe,
 * Awaiting) and lets the event creator add or remove guests. onCreate reads the full guest list
 * from the launching intent and keeps a starting copy of it. initData splits the full list into
 * one list per status, and the updateAttend* methods bind those lists to one adapter per section
 * and set the count titles. Deleting a row removes the guest from its section list and from the
 * full list, and the add screen's result is merged into the full list before the sections are
 * rebuilt. On exit the full list is compared with the starting copy and is returned to the caller
 * only when it differs.
 */
package com.draviria.manageevent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.base.BaseActivity;
import com.draviria.contact.KiwiContact;
import com.draviria.contact.KiwiContact.KiwiContactAttendStatus;
import com.draviria.home.setting.UserinfoEditActivity;
import com.draviria.manageevent.EventGuestCreateAdapter.DeleteGuestInterface;
import com.draviria.manageevent.ViewEventActivity.KiwiContactArrayListWrapper;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.PlendarBuilder;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

/**
 * Lint's NewApi check is turned off for the whole class, so calls that need a newer platform level
 * than the minimum are not flagged.
 */
@SuppressLint("NewApi")
public class GuestsListAttendOrNotActivity extends BaseActivity {
	/**
	 * Working list of every guest, edited in place by deletes and by the add-screen merge; it is
	 * what gets returned to the caller.
	 */
	private ArrayList<KiwiContact> mKiwiContactListAll;
	/**
	 * The four section lists below are rebuilt from the full list by initData and hold the same
	 * contact objects, not copies.
	 */
	private ArrayList<KiwiContact> mKiwiContactListYes;
	private ArrayList<KiwiContact> mKiwiContactListNo;
	private ArrayList<KiwiContact> mKiwiContactListMaybe;
	private ArrayList<KiwiContact> mKiwiContactListAwaiting;

	private RelativeLayout mAttendYesTitleLayout;
	private RelativeLayout mAttendNoTitleLayout;
	private RelativeLayout mAttendMaybeTitleLayout;
	private RelativeLayout mAttendAwaitingTitleLayout;

	private TextView mAttendYesTitle;
	private TextView mAttendNoTitle;
	private TextView mAttendMaybeTitle;
	private TextView mAttendAwaitingTitle;

	private ImageView mAttendYesArrow;
	private ImageView mAttendNoArrow;
	private ImageView mAttendMaybeArrow;
	private ImageView mAttendAwaitingArrow;

	private ListView mAttendYesListview;
	private ListView mAttendNoListview;
	private ListView mAttendMaybeListview;
	private ListView mAttendAwaitingListview;

	private LinearLayout mAttendYesLayout;
	private LinearLayout mAttendNoLayout;
	private LinearLayout mAttendMaybeLayout;
	private LinearLayout mAttendAwaitingLayout;

	private GuestsListAttendOrNotAdapter mAttendYesAdapter;
	private GuestsListAttendOrNotAdapter mAttendNoAdapter;
	private GuestsListAttendOrNotAdapter mAttendMaybeAdapter;
	private GuestsListAttendOrNotAdapter mAttendAwaitingAdapter;
	private View mWholeView;
	/**
	 * Set from the "is_creator" extra; only when it is true are the add-guests link and the save
	 * button offered.
	 */
	private boolean mIsCreator = false;
	/**
	 * When true, the next onResume skips refreshing the user's information; it is set before the
	 * first resume and before opening the add screen.
	 */
	private boolean isFirst=false;
	private TextView tvAddGuests;
	/**
	 * The organizer found when the add screen was opened; onActivityResult uses it to put the
	 * organizer back after the add screen returns its list.
	 */
	KiwiContact organizer=null;

	private boolean mIsGoogleEvent = false;
	private boolean mIsGoogleEventCreator = false;

	/**
	 * Indexes for MyOnClickListener that pick which branch a click runs.
	 */
	private static final int ADD_GUESTS = 0;
	private static final int ATTEND_YES = 1;
	private static final int ATTEND_MAYBE = 2;
	private static final int ATTEND_NO = 3;
	private static final int ATTEND_AWAITING = 4;
	/**
	 * Request code for the add screen; onActivityResult ignores results with any other code.
	 */
	private static final int GUEST_ADD_REQUEST_CODE=0;


	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWholeView = View.inflate(this,
				R.layout.activity_guests_list_attend_or_not, null);
		setContentView(mWholeView);
		setLeft(getResources().getString(R.string.guests_list_title));

		// Without extras the full list stays null; initData then leaves all four sections empty.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			KiwiContactArrayListWrapper kcalw = (KiwiContactArrayListWrapper) bundle
					.getSerializable("guests_list");
			mKiwiContactListAll = kcalw.getContacts();
			// The snapshot copies the list itself, so later adds and removes on the working list
			// do not change it; the contacts inside are shared.
			mKiwiContactListAllOriginal = new ArrayList<KiwiContact>(mKiwiContactListAll);
			mIsCreator = bundle.getBoolean("is_creator", false);
			mIsGoogleEvent = bundle.getBoolean("is_google_event", false);
			mIsGoogleEventCreator = bundle.getBoolean("is_google_creator",false);
			LogUtils.w("ggggggggggggggg  isGoogle  %s isCreator %s",
					mIsGoogleEvent, mIsGoogleEventCreator);

		}
		
		// init must run before initData, so the adapters are first bound to whatever the section
		// fields hold then (null on creation); updateUI then binds the lists that initData built.
		isFirst=true;
		init();
		initData();
		updateUI();
	}
	private ArrayList<KiwiContact> mKiwiContactListAllOriginal;

	@Override
	protected void onRightClick(View view) {
		super.onRightClick(view);
		
		// A changed list is returned with RESULT_OK under "guests_list"; an unchanged one returns
		// RESULT_CANCELED, so the caller can skip work when nothing changed.
		if(KiwiContact.checkListIsChanged(mKiwiContactListAllOriginal, mKiwiContactListAll)){
			Intent intent = new Intent();
			KiwiContactArrayListWrapper contactsList = new KiwiContactArrayListWrapper(
					mKiwiContactListAll);
			intent.putExtra("guests_list", contactsList);
			setResult(Activity.RESULT_OK, intent);
		}else{
			setResult(Activity.RESULT_CANCELED, null);
		}
		
		finish();
		
	}

	@Override
	protected boolean onLeftClick(View view) {
		exitWithConfirm();
		return true;
	}

	/**
	 * Closes the screen, asking first only if the guest list was changed. The dialog cannot be
	 * dismissed by touching outside or pressing back, so the user has to choose: cancel throws the
	 * edits away with RESULT_CANCELED, and save returns the full list with RESULT_OK.
	 */
	private void exitWithConfirm() {
		if (KiwiContact.checkListIsChanged(mKiwiContactListAllOriginal,
				mKiwiContactListAll)) {
			PlendarBuilder builder = new PlendarBuilder(
					GuestsListAttendOrNotActivity.this);
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.guests_list_save_or_not);
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							setResult(Activity.RESULT_CANCELED, null);
							finish();
						}
					});
			builder.setPositiveButton(R.string.save,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							KiwiContactArrayListWrapper contactsList = new KiwiContactArrayListWrapper(
									mKiwiContactListAll);
							intent.putExtra("guests_list", contactsList);
							setResult(Activity.RESULT_OK, intent);
							dialog.cancel();
							finish();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
		} else {
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same confirm path as the left title button and consumes the key, so the
		// default finish without a result never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitWithConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

	
	/**
	 * Finds the views of the four sections and wires them alike: a delete callback per adapter, a
	 * row-click handler, and a title click that expands or collapses the section. Only the creator
	 * sees the add-guests link and gets a save button.
	 */
	public void init() {
		tvAddGuests = (TextView) findViewById(R.id.textView_add_guests);
		if (mIsCreator) {
			tvAddGuests.setOnClickListener(new MyOnClickListener(ADD_GUESTS));
			setRight("save");
		} else {
			tvAddGuests.setVisibility(View.GONE);
		}

		mAttendYesTitleLayout = (RelativeLayout) findViewById(R.id.attend_yes_title_layout);
		mAttendYesLayout=(LinearLayout) findViewById(R.id.attend_yes_layout);
		mAttendYesTitle = (TextView) findViewById(R.id.tv_attend_yes);
		mAttendYesListview = (ListView) findViewById(R.id.attend_yes_list);
		mAttendYesArrow = (ImageView) findViewById(R.id.arrow_yes);

		// The adapter also gets the two event flags, so how a row is shown can depend on whether
		// this is an event of that kind and whether the user created it.
		mAttendYesAdapter = new GuestsListAttendOrNotAdapter(this,
				new DeleteGuestInterface() {

					@Override
					public void onDeleteGuestInterface(int position) {
						KiwiContact kcDel = mKiwiContactListYes.get(position);
						int positionDel = KiwiContact.checkIsExisted(
								mKiwiContactListAll, kcDel);
						if (positionDel >= 0) {
							mKiwiContactListAll.remove(positionDel);
							mKiwiContactListYes.remove(position);
							updateAttendYes();
						}
					}
				}, mIsGoogleEvent, mIsGoogleEventCreator);
		mAttendYesListview.setAdapter(mAttendYesAdapter);
		mAttendYesAdapter.setData(mKiwiContactListYes);

		mAttendYesListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The user's own row opens the profile editor; any other guest opens the
				// guest-info screen with the contact passed as "guest_info".
				KiwiContact kiwiContact = mAttendYesAdapter.getItem(position);

				if (kiwiContact.isSelf()) {
					JumpCenter.Jump2Activity(
							GuestsListAttendOrNotActivity.this,
							UserinfoEditActivity.class, -1, null);
				} else {
					Intent intent_guest_info = new Intent(
							GuestsListAttendOrNotActivity.this,
							GuestsInfoActivity.class);
					intent_guest_info.putExtra("guest_info", kiwiContact);
					startActivity(intent_guest_info);
				}
			}
		});

		mAttendYesTitleLayout.setOnClickListener(new MyOnClickListener(
				ATTEND_YES));

		mAttendNoTitleLayout = (RelativeLayout) findViewById(R.id.attend_no_title_layout);
		mAttendNoTitle = (TextView) findViewById(R.id.tv_attend_no);
		mAttendNoListview = (ListView) findViewById(R.id.attend_no_list);
		mAttendNoArrow = (ImageView) findViewById(R.id.arrow_no);
		mAttendNoLayout=(LinearLayout) findViewById(R.id.attend_no_layout);
		mAttendNoAdapter = new GuestsListAttendOrNotAdapter(this,
				new DeleteGuestInterface() {

					@Override
					public void onDeleteGuestInterface(int position) {
						KiwiContact kcDel = mKiwiContactListNo.get(position);
						int positionDel = KiwiContact.checkIsExisted(
								mKiwiContactListAll, kcDel);
						if (positionDel >= 0) {
							mKiwiContactListAll.remove(positionDel);
							mKiwiContactListNo.remove(position);
							updateAttendNo();
						}
					}
				}, mIsGoogleEvent, mIsGoogleEventCreator);
		mAttendNoListview.setAdapter(mAttendNoAdapter);
		mAttendNoAdapter.setData(mKiwiContactListNo);

		mAttendNoTitleLayout
				.setOnClickListener(new MyOnClickListener(ATTEND_NO));

		mAttendNoListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				KiwiContact kiwiContact = mAttendNoAdapter.getItem(position);

				if (kiwiContact.isSelf()) {
					JumpCenter.Jump2Activity(
							GuestsListAttendOrNotActivity.this,
							UserinfoEditActivity.class, -1, null);
				} else {
					Intent intent_guest_info = new Intent(
							GuestsListAttendOrNotActivity.this,
							GuestsInfoActivity.class);
					intent_guest_info.putExtra("guest_info", kiwiContact);
					startActivity(intent_guest_info);
				}
			}
		});

		mAttendMaybeTitleLayout = (RelativeLayout) findViewById(R.id.attend_maybe_title_layout);
		mAttendMaybeTitle = (TextView) findViewById(R.id.tv_attend_maybe);
		mAttendMaybeListview = (ListView) findViewById(R.id.attend_maybe_list);
		mAttendMaybeArrow = (ImageView) findViewById(R.id.arrow_maybe);
		mAttendMaybeLayout=(LinearLayout) findViewById(R.id.attend_maybe_layout);
		mAttendMaybeAdapter = new GuestsListAttendOrNotAdapter(this,
				new DeleteGuestInterface() {

					@Override
					public void onDeleteGuestInterface(int position) {
						KiwiContact kcDel = mKiwiContactListMaybe
								.get(position);
						int positionDel = KiwiContact.checkIsExisted(
								mKiwiContactListAll, kcDel);
						if (positionDel >= 0) {
							mKiwiContactListAll.remove(positionDel);
							mKiwiContactListMaybe.remove(position);
							updateAttendMaybe();
						}
					}
				}, mIsGoogleEvent, mIsGoogleEventCreator);
		mAttendMaybeListview.setAdapter(mAttendMaybeAdapter);
		mAttendMaybeAdapter.setData(mKiwiContactListMaybe);

		mAttendMaybeTitleLayout.setOnClickListener(new MyOnClickListener(
				ATTEND_MAYBE));
		mAttendMaybeListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				KiwiContact kiwiContact = mAttendMaybeAdapter.getItem(position);

				if (kiwiContact.isSelf()) {
					JumpCenter.Jump2Activity(
							GuestsListAttendOrNotActivity.this,
							UserinfoEditActivity.class, -1, null);
				} else {
					Intent intent_guest_info = new Intent(
							GuestsListAttendOrNotActivity.this,
							GuestsInfoActivity.class);
					intent_guest_info.putExtra("guest_info", kiwiContact);
					startActivity(intent_guest_info);
				}
			}
		});

		mAttendAwaitingTitleLayout = (RelativeLayout) findViewById(R.id.attend_awaiting_title_layout);
		mAttendAwaitingTitle = (TextView) findViewById(R.id.tv_attend_awaiting);
		mAttendAwaitingListview = (ListView) findViewById(R.id.attend_awaiting_list);
		mAttendAwaitingArrow = (ImageView) findViewById(R.id.arrow_awaiting);
		mAttendAwaitingLayout=(LinearLayout) findViewById(R.id.attend_awaiting_layout);
		mAttendAwaitingAdapter = new GuestsListAttendOrNotAdapter(this,
				new DeleteGuestInterface() {

					@Override
					public void onDeleteGuestInterface(int position) {
						KiwiContact kcDel = mKiwiContactListAwaiting
								.get(position);
						int positionDel = KiwiContact.checkIsExisted(
								mKiwiContactListAll, kcDel);
						if (positionDel >= 0) {
							mKiwiContactListAll.remove(positionDel);
							mKiwiContactListAwaiting.remove(position);
							// Rebinds the section list before updateAttendAwaiting, which clears
							// the adapter and binds the same list again.
							mAttendAwaitingAdapter
									.setData(mKiwiContactListAwaiting);
							updateAttendAwaiting();
						}
					}
				}, mIsGoogleEvent, mIsGoogleEventCreator);
		mAttendAwaitingListview.setAdapter(mAttendAwaitingAdapter);
		mAttendAwaitingAdapter.setData(mKiwiContactListAwaiting);

		mAttendAwaitingTitleLayout.setOnClickListener(new MyOnClickListener(
				ATTEND_AWAITING));

		mAttendAwaitingListview
				.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						KiwiContact kiwiContact = mAttendAwaitingAdapter
								.getItem(position);

						if (kiwiContact.isSelf()) {
							JumpCenter.Jump2Activity(
									GuestsListAttendOrNotActivity.this,
									UserinfoEditActivity.class, -1, null);
						} else {
							Intent intent_guest_info = new Intent(
									GuestsListAttendOrNotActivity.this,
									GuestsInfoActivity.class);
							intent_guest_info
									.putExtra("guest_info", kiwiContact);
							startActivity(intent_guest_info);
						}
					}
				});

	}

	/**
	 * Builds fresh section lists for each call. Existing lists are cleared first, so anything
	 * still holding an old list sees it empty rather than out of date. Example: a full list with
	 * statuses Yes, No, Unknown, Yes gives Yes 2, No 1, Awaiting 1 and Maybe 0.
	 */
	public void initData() {
		if (mKiwiContactListYes != null && mKiwiContactListYes.size() > 0) {
			mKiwiContactListYes.clear();
		}
		mKiwiContactListYes = new ArrayList<KiwiContact>();
		if (mKiwiContactListNo != null && mKiwiContactListNo.size() > 0) {
			mKiwiContactListNo.clear();
		}
		mKiwiContactListNo = new ArrayList<KiwiContact>();
		if (mKiwiContactListMaybe != null && mKiwiContactListMaybe.size() > 0) {
			mKiwiContactListMaybe.clear();
		}
		mKiwiContactListMaybe = new ArrayList<KiwiContact>();
		if (mKiwiContactListAwaiting != null
				&& mKiwiContactListAwaiting.size() > 0) {
			mKiwiContactListAwaiting.clear();
		}
		mKiwiContactListAwaiting = new ArrayList<KiwiContact>();
		// With no guests, the four sections stay empty but not null, so the updateAttend* methods
		// show counts of 0.
		if(mKiwiContactListAll == null || mKiwiContactListAll.size() == 0){
			return;
		}
		for (KiwiContact kiwiContact : mKiwiContactListAll) {
			KiwiContactAttendStatus status = kiwiContact.getAttendStatus();
			// A contact whose status is null makes this switch throw a NullPointerException; a
			// status outside these four cases stays in the full list but shows in no section.
			switch (status) {
			case KiwiContactAttendStatusYes:
				mKiwiContactListYes.add(kiwiContact);
				break;
			case KiwiContactAttendStatusMaybe:
				mKiwiContactListMaybe.add(kiwiContact);
				break;
			case KiwiContactAttendStatusNo:
				mKiwiContactListNo.add(kiwiContact);
				break;
			// Unknown falls through into default, which only breaks, so these contacts land in
			// Awaiting only.
			case KiwiContactAttendStatusUnknown:
				mKiwiContactListAwaiting.add(kiwiContact);
			default:
				break;
			}
		}
	}

	/**
	 * performClick runs the ATTEND_YES branch: the other sections collapse, and Yes flips, opening
	 * if it was hidden and has rows, closing if it was open.
	 */
	private void updateUI() {
		updateAttendYes();
		updateAttendNo();
		updateAttendMaybe();
		updateAttendAwaiting();
		mAttendYesTitleLayout.performClick();

	}

	/**
	 * The title shows the section's count, for example three contacts give "Yes (3)". The adapter
	 * is cleared before it is rebound, so a list replaced by initData does not leave old rows
	 * behind.
	 */
	private void updateAttendYes() {
		if (mKiwiContactListYes == null) {
			mAttendYesTitle.setText("Yes (0)");
			
		} else {
			mAttendYesTitle.setText(String.format("Yes (%d)",
					mKiwiContactListYes.size()));
			mAttendYesAdapter.clear();
			mAttendYesAdapter.setData(mKiwiContactListYes);

		}
	}

	private void updateAttendNo() {
		if (mKiwiContactListNo == null) {
			mAttendNoTitle.setText("No (0)");
		} else {
			mAttendNoTitle.setText(String.format("No (%d)",
					mKiwiContactListNo.size()));
			mAttendNoAdapter.clear();
			mAttendNoAdapter.setData(mKiwiContactListNo);
		}
	}

	private void updateAttendMaybe() {
		if (mKiwiContactListMaybe == null) {
			mAttendMaybeTitle.setText("Maybe (0)");
		} else {
			mAttendMaybeTitle.setText(String.format("Maybe (%d)",
					mKiwiContactListMaybe.size()));
			mAttendMaybeAdapter.clear();
			mAttendMaybeAdapter.setData(mKiwiContactListMaybe);
		}
	}

	private void updateAttendAwaiting() {
		if (mKiwiContactListAwaiting == null) {
			mAttendAwaitingTitle.setText("Awaiting (0)");
		} else {
			mAttendAwaitingTitle.setText(String.format("Awaiting (%d)",
					mKiwiContactListAwaiting.size()));
			mAttendAwaitingAdapter.clear();
			mAttendAwaitingAdapter.setData(mKiwiContactListAwaiting);
		}
	}

	/**
	 * Handles a click on the add-guests link or on a section title, with the branch chosen by the
	 * index given at construction.
	 */
	private class MyOnClickListener implements OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			// These are the section containers' params in their LinearLayout parent. A weight of 1
			// gives the open section the parent's spare space and 0 gives a closed section none,
			// so at most one list is expanded at a time.
			LinearLayout.LayoutParams attend_no_params = (android.widget.LinearLayout.LayoutParams) mAttendNoLayout
					.getLayoutParams();
			LinearLayout.LayoutParams attend_yes_params = (android.widget.LinearLayout.LayoutParams) mAttendYesLayout
					.getLayoutParams();
			LinearLayout.LayoutParams attend_maybe_params = (android.widget.LinearLayout.LayoutParams) mAttendMaybeLayout
					.getLayoutParams();
			LinearLayout.LayoutParams attend_awaiting_params = (android.widget.LinearLayout.LayoutParams) mAttendAwaitingLayout
					.getLayoutParams();

			switch (index) {

			case ADD_GUESTS:
				Bundle bundle = new Bundle();
				// A non-null value from isVerifiedEmail shows the verify-email dialog and breaks
				// out of the switch, so the add screen does not open.
				if (KiwiManager.sessionManager != null&&KiwiManager.sessionManager.isVerifiedEmail() != null) {
					ViewUtils.showVerifyEmailDialog(GuestsListAttendOrNotActivity.this, KiwiManager.sessionManager.isVerifiedEmail());
					break;
				}else{
				// Set so that returning from the add screen does not refresh user information in
				// onResume.
				isFirst=true;
				// The organizer is left out of the copy handed to the add screen; the full list keeps it.
				ArrayList<KiwiContact> guestsForAdd = mKiwiContactListAll;
				if (mKiwiContactListAll != null) {
					guestsForAdd = new ArrayList<KiwiContact>(mKiwiContactListAll);
					for (KiwiContact contact : mKiwiContactListAll) {
						if (contact.isOrganizer()) {
							organizer=contact;
							break;
						}
					}
					// Removal matches by equals, so the list sent to the add screen has no
					// organizer, while the full list still does. If the list has no organizer, the
					// field keeps its earlier value.
					guestsForAdd.remove(organizer);
				}
				KiwiContactArrayListWrapper contactsList = new KiwiContactArrayListWrapper(
						guestsForAdd);
				bundle.putSerializable("guests_list", contactsList);
				bundle.putBoolean("is_google_event", mIsGoogleEvent);
				Intent intent_guest_add = new Intent(
						GuestsListAttendOrNotActivity.this,
						GuestAddActivity.class);
				if (bundle != null) {
					intent_guest_add.putExtras(bundle);
				}
				// The result comes back in onActivityResult under GUEST_ADD_REQUEST_CODE.
				startActivityForResult(intent_guest_add, GUEST_ADD_REQUEST_CODE);

				break;}

			case ATTEND_YES:

				// Each title branch follows the same pattern: close every other section that is
				// open (arrow rotated back to 0, list gone, weight 0), then flip its own section,
				// and finally apply all four params and redraw.
				if (mAttendNoListview.getVisibility() == View.VISIBLE) {
					mAttendNoArrow.setRotation(0);
					mAttendNoListview.setVisibility(View.GONE);
					attend_no_params.weight = 0;
				}
				if (mAttendMaybeListview.getVisibility() == View.VISIBLE) {
					mAttendMaybeArrow.setRotation(0);
					mAttendMaybeListview.setVisibility(View.GONE);
					attend_maybe_params.weight = 0;
				}
				if (mAttendAwaitingListview.getVisibility() == View.VISIBLE) {
					mAttendAwaitingArrow.setRotation(0);
					mAttendAwaitingListview.setVisibility(View.GONE);
					attend_awaiting_params.weight = 0;
				}
				if (mAttendYesListview.getVisibility() == View.VISIBLE) {
					mAttendYesArrow.setRotation(0);
					mAttendYesListview.setVisibility(View.GONE);
					attend_yes_params.weight = 0;
				} else {
					mAttendYesArrow.setRotation(90);
					// Only the Yes section checks for rows. With an empty adapter its arrow turns
					// to 90 but the list stays hidden with weight 0, while the other three
					// sections open even when empty.
					if(mAttendYesAdapter.getCount() > 0){
						mAttendYesListview.setVisibility(View.VISIBLE);
						attend_yes_params.weight = 1;
					}
				}
				// Changed params are set back on every container, because setLayoutParams is what
				// makes the new weights take effect in the next layout pass.
				mAttendYesLayout.setLayoutParams(attend_yes_params);
				mAttendNoLayout.setLayoutParams(attend_no_params);
				mAttendMaybeLayout.setLayoutParams(attend_maybe_params);
				mAttendAwaitingLayout.setLayoutParams(attend_awaiting_params);
				mWholeView.invalidate();

				break;

			case ATTEND_MAYBE:
				if (mAttendYesListview.getVisibility() == View.VISIBLE) {
					mAttendYesListview.setVisibility(View.GONE);
					mAttendYesArrow.setRotation(0);
					attend_yes_params.weight = 0;
				}
				if (mAttendNoListview.getVisibility() == View.VISIBLE) {
					mAttendNoArrow.setRotation(0);
					mAttendNoListview.setVisibility(View.GONE);
					attend_no_params.weight = 0;
				}
				if (mAttendAwaitingListview.getVisibility() == View.VISIBLE) {
					mAttendAwaitingArrow.setRotation(0);
					mAttendAwaitingListview.setVisibility(View.GONE);
					attend_awaiting_params.weight = 0;
				}
				if (mAttendMaybeListview.getVisibility() == View.VISIBLE) {
					mAttendMaybeArrow.setRotation(0);
					mAttendMaybeListview.setVisibility(View.GONE);
					attend_maybe_params.weight = 0;
				} else {
					mAttendMaybeArrow.setRotation(90);
					mAttendMaybeListview.setVisibility(View.VISIBLE);
					attend_maybe_params.weight = 1;
				}
				mAttendYesLayout.setLayoutParams(attend_yes_params);
				mAttendNoLayout.setLayoutParams(attend_no_params);
				mAttendMaybeLayout.setLayoutParams(attend_maybe_params);
				mAttendAwaitingLayout.setLayoutParams(attend_awaiting_params);
				mWholeView.invalidate();

				break;

			case ATTEND_NO:
				if (mAttendYesListview.getVisibility() == View.VISIBLE) {
					mAttendYesListview.setVisibility(View.GONE);
					mAttendYesArrow.setRotation(0);
					attend_yes_params.weight = 0;
				}
				if (mAttendMaybeListview.getVisibility() == View.VISIBLE) {
					mAttendMaybeArrow.setRotation(0);
					mAttendMaybeListview.setVisibility(View.GONE);
					attend_maybe_params.weight = 0;
				}
				if (mAttendAwaitingListview.getVisibility() == View.VISIBLE) {
					mAttendAwaitingArrow.setRotation(0);
					mAttendAwaitingListview.setVisibility(View.GONE);
					attend_awaiting_params.weight = 0;
				}
				if (mAttendNoListview.getVisibility() == View.VISIBLE) {
					mAttendNoArrow.setRotation(0);
					mAttendNoListview.setVisibility(View.GONE);
					attend_no_params.weight = 0;
				} else {
					mAttendNoArrow.setRotation(90);
					mAttendNoListview.setVisibility(View.VISIBLE);
					attend_no_params.weight = 1;
				}
				mAttendYesLayout.setLayoutParams(attend_yes_params);
				mAttendNoLayout.setLayoutParams(attend_no_params);
				mAttendMaybeLayout.setLayoutParams(attend_maybe_params);
				mAttendAwaitingLayout.setLayoutParams(attend_awaiting_params);
				mWholeView.invalidate();

				break;

			case ATTEND_AWAITING:
				if (mAttendYesListview.getVisibility() == View.VISIBLE) {
					mAttendYesListview.setVisibility(View.GONE);
					mAttendYesArrow.setRotation(0);
					attend_yes_params.weight = 0;
				}
				if (mAttendNoListview.getVisibility() == View.VISIBLE) {
					mAttendNoArrow.setRotation(0);
					mAttendNoListview.setVisibility(View.GONE);
					attend_no_params.weight = 0;
				}
				if (mAttendMaybeListview.getVisibility() == View.VISIBLE) {
					mAttendMaybeArrow.setRotation(0);
					mAttendMaybeListview.setVisibility(View.GONE);
					attend_maybe_params.weight = 0;
				}
				if (mAttendAwaitingListview.getVisibility() == View.VISIBLE) {
					mAttendAwaitingArrow.setRotation(0);
					mAttendAwaitingListview.setVisibility(View.GONE);
					attend_awaiting_params.weight = 0;
				} else {
					mAttendAwaitingArrow.setRotation(90);
					mAttendAwaitingListview.setVisibility(View.VISIBLE);
					attend_awaiting_params.weight = 1;
				}
				mAttendYesLayout.setLayoutParams(attend_yes_params);
				mAttendNoLayout.setLayoutParams(attend_no_params);
				mAttendMaybeLayout.setLayoutParams(attend_maybe_params);
				mAttendAwaitingLayout.setLayoutParams(attend_awaiting_params);
				mWholeView.invalidate();
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GUEST_ADD_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				KiwiContactArrayListWrapper kcalw = (KiwiContactArrayListWrapper) data
						.getSerializableExtra("guests_list");
				ArrayList<KiwiContact> kiwiContactListAdd = new ArrayList<KiwiContact>();
				ArrayList<KiwiContact> kiwiContactListDelete = new ArrayList<KiwiContact>();
				ArrayList<KiwiContact> contacts = kcalw.getContacts();
				
				// The organizer was left out of the list sent to the add screen. It is ensured in
				// both the full list and the returned list with status Yes, so the comparison
				// below does not count it as added or removed.
				if(organizer!=null){
					// The organizer is given status Yes here both times it is added, so after the
					// rebuild it always lands in the Yes section.
					if(mKiwiContactListAll!=null&&!mKiwiContactListAll.contains(organizer)){
						organizer.setAttendStatus(KiwiContactAttendStatus.KiwiContactAttendStatusYes);
						mKiwiContactListAll.add(organizer);
					}
					if(contacts!=null&&!contacts.contains(organizer)){
						organizer.setAttendStatus(KiwiContactAttendStatus.KiwiContactAttendStatusYes);
						contacts.add(organizer);
					}
				}

				// If the returned list is empty, which can only happen when no organizer was
				// recorded, the full list is left as it was.
				if (contacts != null && contacts.size() > 0) {
					for (KiwiContact kc : contacts) {
						int position = KiwiContact.checkIsExisted(
								mKiwiContactListAll, kc);
						if (position < 0) {
							kiwiContactListAdd.add(kc);
						}
					}

					// Organizers are never deleted by the merge, even when the returned list does
					// not contain them.
					for (KiwiContact kc : mKiwiContactListAll) {
						if(kc.isOrganizer()){
							continue;
						}
						int position = KiwiContact.checkIsExisted(contacts, kc);
						if (position < 0) {
							kiwiContactListDelete.add(kc);
						}
					}

					// Additions run before deletions, and each deletion looks up its index again,
					// so indexes stay right even though the list has already changed.
					if(kiwiContactListAdd != null && kiwiContactListAdd.size() > 0){
						for(KiwiContact kcAdd : kiwiContactListAdd){
							kcAdd.setInvitee(true);
							mKiwiContactListAll.add(kcAdd);
						}
					}
					
					if(kiwiContactListDelete != null && kiwiContactListDelete.size() > 0){
						for(KiwiContact kcDel : kiwiContactListDelete){
							int positionDel = KiwiContact.checkIsExisted(mKiwiContactListAll, kcDel);
							if(positionDel >= 0){
								mKiwiContactListAll.remove(positionDel);
							}
						}
					}
					// After the merge the sections are rebuilt from the full list and the counts
					// and adapters are refreshed.
					initData();
					updateUI();
				}
			} 
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// After the first resume and after a return from the add screen, the refresh is skipped;
		// any later resume (for example back from the profile editor or the guest-info screen)
		// calls updateUserInfomations.
		if(!isFirst){
		KiwiManager.sessionManager.updateUserInfomations();
		}
		isFirst=false;
	}

	@Override
	public void onDestroy() {
		// Drops the references to the Yes and No adapters and their list views before the activity
		// is torn down.
		mAttendYesAdapter = null;
		mAttendYesListview = null;
		mAttendNoAdapter = null;
		mAttendNoListview = null;
		super.onDestroy();
	}

}
