/*
 * Shows one row per notification category from a string array and lets the user change the
 * notification type for invitations, event updates and cancellations. initData runs after init has
 * created the adapter and loads the three stored types into it in that fixed order.
 * onUpdateListener, the adapter's callback, reveals the save button. onRightClick writes back each
 * type that is non-null and differs from the stored one, then closes the screen.
 */
package com.draviria.home.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.draviria.adapter.NotificationAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.teltelix.kiwi.R;

public class NotificationActivity extends BaseActivity implements
		View.OnClickListener ,NotificationAdapter.updateListener{
	private ListView mNotification_listview;
	private NotificationAdapter mAdapter;
	private String[] notiStrings;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		initData();
	}

	public void initData()
	{
		KiwiSettingsManager.PPYNotificationType invitaionType = KiwiManager.settingManager.getInvitationNotificationType();
		KiwiSettingsManager.PPYNotificationType eventUpdate = KiwiManager.settingManager.getEventupdateNotificationType();
		KiwiSettingsManager.PPYNotificationType cancelType = KiwiManager.settingManager.getCancelNotificationType();
		
		// Positions 0, 1 and 2 must keep this order, because onRightClick reads them back by
		// index.
		KiwiSettingsManager.PPYNotificationType[] types = new KiwiSettingsManager.PPYNotificationType[]{invitaionType,eventUpdate,cancelType};
		mAdapter.setType(types);
		mAdapter.notifyDataSetChanged();
	}
	
	public void init() {
		setContentView(R.layout.notification);
		setLeft(getString(R.string.notification));
		mNotification_listview = (ListView) findViewById(R.id.notification_listview);
		mAdapter = new NotificationAdapter(this);
		
		notiStrings = getResources().getStringArray(R.array.notfication);
		mAdapter.setData(notiStrings);
		mNotification_listview.setAdapter(mAdapter);
	}

	@Override
	protected void onRightClick(View view) {
		super.onRightClick(view);
		
		KiwiSettingsManager.PPYNotificationType[] type = mAdapter.getType();

		// Null entries and types equal to the stored one are skipped, so only edited types are
		// written.
		if(type[0] != null && type[0] != KiwiManager.settingManager.getInvitationNotificationType())
		{
			KiwiManager.settingManager.setInvitationNotificationType(type[0]);
		}
		
		if(type[1] != null && type[1] != KiwiManager.settingManager.getEventupdateNotificationType())
		{
			KiwiManager.settingManager.setEventupdateNotificationType(type[1]);
		}
		
		if(type[2] != null && type[2] != KiwiManager.settingManager.getCancelNotificationType())
		{
			KiwiManager.settingManager.setCancelNotificationType(type[2]);
		}
		finish();
	}

	
	@Override
	public void onClick(View v) {

	}

	@Override
	public void onUpdateListener() {
		setRightBtnVisible();
	}

	public void setRightBtnVisible()
	{
		// The "save" label is set only while the button is gone, so repeated updates leave it
		// unchanged.
		if(getRightButton().getVisibility() == View.GONE)
			setRight("save");
	}
}
