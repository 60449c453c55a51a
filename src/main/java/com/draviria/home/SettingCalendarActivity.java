/*
 * Both lists are rebuilt by updateLists when the screen opens and after every tap, so the "All"
 * row's check always reflects the rows below it. A tap on a row flips only that row's visibility
 * through KiwiManager.labelManager. A tap on the "All" row sets every row to the opposite of its
 * shown state, and both kinds of change are written through the label manager before the lists are
 * reread.
 */
package com.draviria.home;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draviria.adapter.GLabelAdapter;
import com.draviria.adapter.LabelAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiLabel;
import com.draviria.google.calendar.GoogleCalendar;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.Constant;
import com.draviria.utils.LangUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

/**
 * Shows or hides each label and each Google calendar; row 0 of each list is an "All" row. The
 * label manager sends LabelStatus on every change, which the home screen follows.
 */
public class SettingCalendarActivity extends BaseActivity {
	private LabelAdapter mLabelAdapter;
	private GLabelAdapter mGLabelAdapter;
	private View mGoogleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_calendar);
		setLeft(getString(R.string.calendars));

		mGoogleLayout = findViewById(R.id.google_layout);
		ListView labelList = (ListView) findViewById(R.id.label_list);
		ListView googleList = (ListView) findViewById(R.id.google_list);
		mLabelAdapter = new LabelAdapter(this);
		mLabelAdapter.setType(Constant.SETTING_LABEL_CALENDAR);
		labelList.setAdapter(mLabelAdapter);
		mGLabelAdapter = new GLabelAdapter(this);
		mGLabelAdapter.setType(Constant.SETTING_LABEL_CALENDAR);
		googleList.setAdapter(mGLabelAdapter);

		labelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				KiwiLabel label = mLabelAdapter.getItem(position);
				// The "All" row is checked only if every row is visible. With three labels and one
				// hidden, it shows unchecked, so a tap makes all three visible; a second tap hides
				// all three.
				if (position == 0) {
					KiwiManager.labelManager.setAllLabelVisible(!label.isVisible());
				} else {
					KiwiManager.labelManager.setLabelVisible(label, !label.isVisible());
				}
				// Reread after the change so the new states and the recomputed "All" row are
				// shown.
				updateLists();
			}
		});
		googleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				GoogleCalendar calendar = mGLabelAdapter.getItem(position);
				// Same rule as the label list, applied through the Google calendar calls.
				if (position == 0) {
					KiwiManager.labelManager.setAllGoogleCalendarVisible(!calendar.isVisible());
				} else {
					KiwiManager.labelManager.setGoogleCalendarVisible(calendar, !calendar.isVisible());
				}
				updateLists();
			}
		});
		updateLists();
	}

	/**
	 * Reloads both lists from the database; the Google part is hidden when no calendar is there.
	 */
	private void updateLists() {
		ArrayList<KiwiLabel> labels = KiwiManager.labelManager.allLabels();
		mLabelAdapter.clearData();
		// With no labels the list stays empty, with no "All" row either.
		if (LangUtils.isNotEmpty(labels)) {
			// The "All" row is added before the labels, so the click handlers find it at position
			// 0.
			mLabelAdapter.addData(allRow(new KiwiLabel(), labels));
			mLabelAdapter.setData(labels);
		}

		ArrayList<GoogleCalendar> calendars = KiwiManager.labelManager.allGoogleCalendars();
		mGLabelAdapter.clearData();
		if (LangUtils.isNotEmpty(calendars)) {
			mGLabelAdapter.addData(allRow(new GoogleCalendar(), calendars));
			mGLabelAdapter.setData(calendars);
		}
		mGoogleLayout.setVisibility(LangUtils.isNotEmpty(calendars) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The "All" row is checked when every row below it is visible.
	 */
	private static <T extends KiwiLabel> T allRow(T row, ArrayList<? extends KiwiLabel> labels) {
		// Starts true and is ANDed with each row, so a single hidden row leaves it false.
		boolean visible = true;
		for (KiwiLabel label : labels) {
			visible &= label.isVisible();
		}
		row.setName("All");
		row.setColorIndex(1);
		row.setVisible(visible);
		return row;
	}
}
