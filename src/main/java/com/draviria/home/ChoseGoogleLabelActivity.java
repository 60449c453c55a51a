/*
 * Lists the user's Google calendars under a made-up "All" row and switches their visibility
 * through KiwiManager.labelManager. updateGLabelList rebuilds the adapter, checking All only when
 * every calendar is visible. Tapping row 0 sets all calendars at once; tapping another row
 * switches one calendar and then updates the All row. The save button returns to the home screen.
 */
package com.draviria.home;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiLabel;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.JumpCenter;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

public class ChoseGoogleLabelActivity extends BaseActivity{
	private TextView title;
	private LabelAdapter mGLabelAdapter;
	private ListView labelList;
	private ArrayList <GoogleCalendar> mGKiwiLabelList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.syn_google);
		initUI();
		updateGLabelList();
	}

	private void initUI(){
		setRight(R.drawable.save_btn);
		title = (TextView) findViewById(R.id.title_tv);
		labelList = (ListView) findViewById(R.id.kiwi_list);
		mGLabelAdapter = new LabelAdapter(this);
		mGLabelAdapter.setType(Constant.SETTING_LABEL_CALENDAR);
		labelList.setAdapter(mGLabelAdapter);

		labelList.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				KiwiLabel kiwiLabel = mGLabelAdapter.getItem(position);
				// Only when the manager reports success is the list reloaded and the new state set
				// on the tapped row.
				if(position==0){ // change the "ALL" label visible;
					boolean change = !kiwiLabel.isVisible();
					if (KiwiManager.labelManager==null){
						return;
					}
					if (KiwiManager.labelManager.setAllGoogleCalendarVisible(change)) {
						updateGLabelList();
						kiwiLabel.setVisible(change);
					}
				}else{
					// After the switch, if the tapped calendar reads hidden, All is unchecked. If
					// it reads visible, All is checked only when the visible count equals the rows
					// minus the All row; for example, 4 rows with 3 visible gives a check.
					if (KiwiManager.labelManager!=null){
						KiwiManager.labelManager.setGoogleCalendarVisible((GoogleCalendar) kiwiLabel,!kiwiLabel.isVisible());
					}
					if(!kiwiLabel.isVisible()){
						mGLabelAdapter.getItem(0).setVisible(false);
					}else {
						if(KiwiManager.labelManager!=null){
							if(mGLabelAdapter.getCount() - 1 ==KiwiManager.labelManager.allVisibleGoogleCalendars().size()){
								mGLabelAdapter.getItem(0).setVisible(true);
							}
						}
					}
					mGLabelAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	/**
	 * Returns early when there is no database helper. Without a label manager, the previously
	 * loaded list is kept. The adapter is refilled only when a list exists: All first, then every
	 * calendar; for example, 3 calendars with 2 visible leave All unchecked.
	 */
	public void updateGLabelList() {
		if (KiwiManager.databaseHelper == null){
			return;
		}
		if (KiwiManager.labelManager!=null){
			mGKiwiLabelList = KiwiManager.labelManager.allGoogleCalendars();
		}
		// The All row is built fresh on every call with colour index 1 and is never marked
		// deleted.
		GoogleCalendar aAll = new GoogleCalendar();
		aAll.setColorIndex(1);
		aAll.setName("All");
		aAll.setDeleted(false);
		if(mGKiwiLabelList!=null){

			int total = 0;
			if (KiwiManager.labelManager!=null){
				if (KiwiManager.labelManager.allVisibleGoogleCalendars()!=null){
					int visiblecount = KiwiManager.labelManager.allVisibleGoogleCalendars().size();
					total = mGKiwiLabelList.size();
					if (visiblecount == total) {
						aAll.setVisible(true);
					} else {
						aAll.setVisible(false);
					}
				}else{
					aAll.setVisible(false);
				}
			}else{
				aAll.setVisible(false);
			}
			mGLabelAdapter.clearData();
			mGLabelAdapter.addData(aAll);
			mGLabelAdapter.setData(mGKiwiLabelList);
		}
	}
	@Override
	protected void onRightClick(View v) {
		super.onRightClick(v);
		JumpCenter.Jump2HomeActivity(ChoseGoogleLabelActivity.this, -1, null);
	}
}
