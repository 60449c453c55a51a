/*
 * Lets the user choose a default event duration, a reminder lead time and a reminder delivery
 * (email, popup or both) from three expandable lists, then writes the choices to the shared
 * settings manager. onCreate runs init first, which inflates the layout, fills the three adapters
 * from string arrays and wires the listeners. initData then runs and needs those adapters to turn
 * the stored defaults into list positions through parseDuration and parseReminder. Item clicks
 * update the index fields and reveal the right button. onRightClick turns the chosen strings back
 * into an EventDuration and up to two KiwiReminder objects, then closes the screen.
 */
package com.draviria.home.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draviria.adapter.DefaultSettingAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.event.KiwiReminder;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSettingsManager;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;

public class DefaultSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout mReminder_layout;
	private RelativeLayout mEvent_duration, mReminder, mRemind_me_by;
	private TextView mDuration, mReminder_time, mReminder_me;
	private ListView mDuration_listView, mReminder_listView,
			mRemind_me_by_listView;
	private String[] mDuration_array, mReminder_array, mReminder_me_by_array;
	private DefaultSettingAdapter mDurationAdapter;
	private DefaultSettingAdapter mReminderAdapter;
	private DefaultSettingAdapter mRemindMeAdapter;

	/**
	 * Selected row in each list. The value 1 is kept as the fallback when no stored value matches
	 * an array entry.
	 */
	private int mDuration_index = 1;
	private int mReminder_index = 1;
	/**
	 * Row of the single chosen delivery type; getReminderType maps 0 to email and any other value
	 * to popup, and it is read only while mRemind_type_size is 1.
	 */
	private int mRemind_type_index = 1;
	/**
	 * Number of delivery rows checked. It decides how many of the saved reminders get a real type
	 * in onRightClick.
	 */
	private int mRemind_type_size = 0;
	private KiwiSettingsManager kiwiSettingsManager;
	private KiwiSettingsManager.EventDuration duration;
	private ArrayList<KiwiReminder> kiwiReminder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		initData();
	}

	/**
	 * Must run after init, because it uses the list views and adapters created there. Stored
	 * values only move the index fields, so with nothing stored the fallback rows of 1 are shown.
	 */
	public void initData() {
		kiwiSettingsManager = KiwiManager.settingManager;
		duration = kiwiSettingsManager.getDefaultEventDuration();
		kiwiReminder = kiwiSettingsManager.getDefaultReminder();

		if (duration != null)
			parseDuration(duration);
		if (kiwiReminder != null)
			parseReminder(kiwiReminder);

		mDuration_listView.setItemChecked(mDuration_index, true);
		mDuration.setText(mDurationAdapter.getItem(mDuration_index));
		mReminder_listView.setItemChecked(mReminder_index, true);

		// Row 0 shows a fixed label instead of its array text.
		if (mReminder_index == 0)
			mReminder_time.setText(R.string.at_time_of_event);
		else
			mReminder_time.setText(mReminderAdapter.getItem(mReminder_index));

		// Restores the delivery summary from the count parseReminder derived. With two types both
		// rows are checked and the summary joins rows 0 and 1 with the "and" string.
		if (mRemind_type_size == 0) {
			mRemind_me_by_listView.setItemChecked(-1, true);
			mReminder_me.setText(getString(R.string.not_remind));
		} else if (mRemind_type_size == 1) {
			mRemind_me_by_listView.setItemChecked(mRemind_type_index, true);
			mReminder_me.setText(mRemindMeAdapter.getItem(mRemind_type_index));
		} else if (mRemind_type_size == 2) {
			mRemind_me_by_listView.setItemChecked(0, true);
			mRemind_me_by_listView.setItemChecked(1, true);
			mReminder_me.setText(mRemindMeAdapter.getItem(0) + " "
					+ getString(R.string.and) + " "
					+ mRemindMeAdapter.getItem(1));
		}

	}

	public void init() {
		setContentView(R.layout.default_setting);
		setLeft(getString(R.string.default_settings));

		mReminder_layout = (LinearLayout) findViewById(R.id.reminder_layout);
		mEvent_duration = (RelativeLayout) findViewById(R.id.event_duration);
		mReminder = (RelativeLayout) findViewById(R.id.reminder);
		mRemind_me_by = (RelativeLayout) findViewById(R.id.remind_me_by);
		mDuration = (TextView) findViewById(R.id.duration);
		mReminder_time = (TextView) findViewById(R.id.reminder_time);
		mReminder_me = (TextView) findViewById(R.id.reminder_me);

		mDuration_listView = (ListView) findViewById(R.id.event_dur_listview);
		mReminder_listView = (ListView) findViewById(R.id.reminder_listview);
		mRemind_me_by_listView = (ListView) findViewById(R.id.remind_me_by_listview);

		mDuration_array = getResources().getStringArray(R.array.event_duration);
		mReminder_array = getResources().getStringArray(R.array.reminder);
		mReminder_me_by_array = getResources().getStringArray(
				R.array.remind_me_by);

		mDurationAdapter = new DefaultSettingAdapter(this);
		mReminderAdapter = new DefaultSettingAdapter(this);
		mRemindMeAdapter = new DefaultSettingAdapter(this);
		mRemindMeAdapter.setNeedWhiteBG(false);

		mDurationAdapter.setData(mDuration_array);
		mReminderAdapter.setData(mReminder_array);
		mRemindMeAdapter.setData(mReminder_me_by_array);

		mDuration_listView.setAdapter(mDurationAdapter);
		mReminder_listView.setAdapter(mReminderAdapter);
		mRemind_me_by_listView.setAdapter(mRemindMeAdapter);

		mEvent_duration.setOnClickListener(this);
		mReminder.setOnClickListener(this);
		mRemind_me_by.setOnClickListener(this);

		((TextView) findViewById(R.id.event_duration_text)).setTypeface(ViewUtils.getLightTypeface());
		mDuration.setTypeface(ViewUtils.getLightTypeface());
		((TextView) findViewById(R.id.reminder_me_text)).setTypeface(ViewUtils.getLightTypeface());
		mReminder_time.setTypeface(ViewUtils.getLightTypeface());
		((TextView) findViewById(R.id.remind_me_by_text)).setTypeface(ViewUtils.getLightTypeface());
		mReminder_me.setTypeface(ViewUtils.getLightTypeface());

		// A tap only records the position and shows its text; nothing is stored until
		// onRightClick.
		mDuration_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mDuration.setText(mDurationAdapter.getItem(position));
						mDuration_index = position;
						setRightBtnVisible();
					}

				});

		mReminder_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						mReminder_time.setText(mReminderAdapter
								.getItem(position));
						mReminder_index = position;
						setRightBtnVisible();
					}

				});

		// Delivery allows several rows, so the summary and count are rebuilt from every checked
		// row on each tap.
		mRemind_me_by_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						setRightBtnVisible();
						String str = null;
						int count = 0, countType = -1;
						SparseBooleanArray checkedItems = mRemind_me_by_listView
								.getCheckedItemPositions();
						// Every row of the list is visited, because the size of checkedItems is
						// not a row bound.
						for (int i = 0; i < mRemind_me_by_listView.getCount(); i++) {
							if (checkedItems.get(i)) {
								count++;
								countType = i;
							}
						}
						// Example: only row 1 checked gives count 1, mRemind_type_index 1 and row
						// 1's text followed by the "only" string; any count above 1 always shows
						// rows 0 and 1, whichever rows are checked.
						if (count == 0) {
							mReminder_me.setText(R.string.not_remind);
						} else if (count == 1) {
							mRemind_type_index = countType;
							str = mRemindMeAdapter.getItem(countType)
									+ " " + getString(R.string.only);
							mReminder_me.setText(str);
						} else {
							str = mRemindMeAdapter.getItem(0) + " "
									+ getString(R.string.and) + " "
									+ mRemindMeAdapter.getItem(1);
							mReminder_me.setText(str);
						}
						// Kept for onRightClick, which sets the reminder types from this count.
						mRemind_type_size = count;
					}

				});
	}

	/**
	 * Calls setRight with an empty label only while the right button is gone, so later selections
	 * leave the button as it is.
	 */
	public void setRightBtnVisible() {
		if (getRightButton().getVisibility() == View.GONE)
			setRight("");

	}

	/**
	 * Works as an accordion: the tapped row's list toggles, the other two lists are hidden, the
	 * tapped row turns item_green and the others alpha_item_green. setLayoutBGNormal then repaints
	 * all three item_green when the tap closed the only open list.
	 */
	@Override
	public void onClick(View v) {
		// The weights below are written straight into these objects and are not passed back
		// through setLayoutParams.
		LinearLayout.LayoutParams reminderLlp = (LinearLayout.LayoutParams) mReminder_layout
				.getLayoutParams();
		LinearLayout.LayoutParams remindMeByLlp = (LinearLayout.LayoutParams) mRemind_me_by
				.getLayoutParams();
		switch (v.getId()) {
		case R.id.event_duration:
			if (mDuration_listView.getVisibility() == View.VISIBLE)
				mDuration_listView.setVisibility(View.GONE);
			else
				mDuration_listView.setVisibility(View.VISIBLE);

			mReminder_listView.setVisibility(View.GONE);
			mRemind_me_by_listView.setVisibility(View.GONE);
			mEvent_duration.setBackgroundColor(getResources().getColor(
					R.color.item_green));
			mReminder.setBackgroundColor(getResources().getColor(
					R.color.alpha_item_green));
			mRemind_me_by.setBackgroundColor(getResources().getColor(
					R.color.alpha_item_green));
			reminderLlp.weight = 0f;
			setLayoutBGNormal();
			break;
		case R.id.reminder:
			if (mReminder_listView.getVisibility() == View.GONE)
				mReminder_listView.setVisibility(View.VISIBLE);
			else
				mReminder_listView.setVisibility(View.GONE);
			remindMeByLlp.weight = 0f;
			mDuration_listView.setVisibility(View.GONE);
			mRemind_me_by_listView.setVisibility(View.GONE);
			mReminder.setBackgroundColor(getResources().getColor(
					R.color.item_green));
			mEvent_duration.setBackgroundColor(getResources().getColor(
					R.color.alpha_item_green));
			mRemind_me_by.setBackgroundColor(getResources().getColor(
					R.color.alpha_item_green));
			setLayoutBGNormal();
			break;
		case R.id.remind_me_by:
			if (mRemind_me_by_listView.getVisibility() == View.VISIBLE)
				mRemind_me_by_listView.setVisibility(View.GONE);
			else
				mRemind_me_by_listView.setVisibility(View.VISIBLE);
			mDuration_listView.setVisibility(View.GONE);
			mReminder_listView.setVisibility(View.GONE);
			mRemind_me_by.setBackgroundColor(getResources().getColor(
					R.color.item_green));
			mReminder.setBackgroundColor(getResources().getColor(
					R.color.alpha_item_green));
			mEvent_duration.setBackgroundColor(getResources().getColor(
					R.color.alpha_item_green));
			reminderLlp.weight = 0f;
			remindMeByLlp.weight = 1f;
			setLayoutBGNormal();
			break;
		}
	}

	/**
	 * Saves the duration first, then the reminders, then closes the activity.
	 */
	@Override
	protected void onRightClick(View view) {
		super.onRightClick(view);
		// An entry such as "2 hours" gives getTime 2 and getTimeUnit TimeUnitHour.
		String durationstr = mDurationAdapter.getItem(mDuration_index);
		KiwiReminder.TimeUnit tu = getTimeUnit(durationstr);
		KiwiSettingsManager.EventDuration eduration = kiwiSettingsManager.new EventDuration(
				getTime(durationstr), tu);
		kiwiSettingsManager.setDefaultEventDuration(eduration);

		String reminderstr = mReminderAdapter.getItem(mReminder_index);
		ArrayList<KiwiReminder> reminderlist = KiwiManager.settingManager
				.getDefaultReminder();
		LogUtils.d("before setReminder reminderlist is :%s", reminderlist);
		KiwiReminder reminder1 = null, reminder2 = null;

		Log.d(TAG, "reminderstr:" + reminderstr);

		// With nothing stored, one new KiwiReminder is created so there is always one reminder to
		// fill.
		if (reminderlist == null || reminderlist.isEmpty()) {
			LogUtils.d("before newReminder reminder is :%s", reminderlist);
			reminderlist = new ArrayList<KiwiReminder>();
			reminderlist.add(new KiwiReminder());
		}

		// Every loaded reminder gets the same lead time. The row decides the unit: 0 is zero
		// seconds, 1 to 3 are minutes, 4 to 5 are hours and 6 is days. The number is the entry's
		// first word, so an entry such as "30 minutes" in rows 1 to 3 gives advance 30 in minutes.
		// Other rows leave advance and unit as loaded.
		for (int i = 0; i < reminderlist.size(); i++) {
			if (mReminder_index == 0) {
				reminderlist.get(i).setUnit(
						KiwiReminder.TimeUnit.TimeUnitSec);
				reminderlist.get(i).setAdvance(0);
			} else if (mReminder_index == 1 || mReminder_index == 2
					|| mReminder_index == 3) {

				reminderlist.get(i).setAdvance((int) getTime(reminderstr));
				reminderlist.get(i).setUnit(
						KiwiReminder.TimeUnit.TimeUnitMin);

			} else if (mReminder_index == 4 || mReminder_index == 5) {
				reminderlist.get(i).setAdvance((int) getTime(reminderstr));
				reminderlist.get(i).setUnit(
						KiwiReminder.TimeUnit.TimeUnitHour);
			} else if (mReminder_index == 6) {
				reminderlist.get(i).setAdvance((int) getTime(reminderstr));
				reminderlist.get(i).setUnit(
						KiwiReminder.TimeUnit.TimeUnitDay);
			}
		}

		LogUtils.d("before setReminder reminderlist is :%s", reminderlist);
		// At most two reminders are written. With more than two stored, elements 1 and 2 are used
		// and element 0 is skipped.
		if (reminderlist.size() == 2) {
			reminder1 = reminderlist.get(0);
			reminder2 = reminderlist.get(1);
		} else if (reminderlist.size() == 1) {
			reminder1 = reminderlist.get(0);
		} else if (reminderlist.size() > 2) {
			reminder1 = reminderlist.get(1);
			reminder2 = reminderlist.get(2);
		}

		LogUtils.d("before setReminder reminderTypeSize is :%d", mRemind_type_size);
		// The delivery count sets the types. A count of 0 sets none on both reminders. A count of
		// 1 gives reminder1 the chosen type and reminder2 none. Any higher count makes reminder1
		// email and reminder2 popup.
		if (mRemind_type_size == 0) {
			reminder1.setType(KiwiReminder.ReminderType.ReminderTypeNone);
			if (reminder2 != null)
			{
				reminder2.setType(KiwiReminder.ReminderType.ReminderTypeNone);
			}
		} else if (mRemind_type_size == 1) {
			reminder1.setType(getReminderType());
			if (reminder2 != null)
			{
				reminder2.setType(KiwiReminder.ReminderType.ReminderTypeNone);
			}
		} else {
			// both email and popup
			reminder1.setType(KiwiReminder.ReminderType.ReminderTypeEmail);
			// When only one reminder was loaded, the popup reminder is a copy of the email one, so
			// both keep the same lead time.
			if (reminder2 == null)
			{
				reminder2 = reminder1.copy();
			}

			reminder2.setType(KiwiReminder.ReminderType.ReminderTypePopup);

			
		}
		
		KiwiManager.settingManager.replace(0, reminder1);
		LogUtils.d("before setReminder reminder1 is :%s", reminder1);
		KiwiManager.settingManager.setDefaultReminder(reminder1, true);

		// Slot 1 is replaced only when the loaded list had more than one element; a reminder2 made
		// by copy() still reaches setDefaultReminder below.
		if (reminderlist.size() > 1) {
			KiwiManager.settingManager.replace(1, reminder2);
		}
		
		LogUtils.d("before setReminder reminder2 is :%s", reminder2);
		KiwiManager.settingManager.setDefaultReminder(reminder2, true);

		finish();
	}

	/**
	 * Read in onRightClick only when exactly one delivery row is checked; any other count returns
	 * none for 0 and popup otherwise.
	 */
	public KiwiReminder.ReminderType getReminderType() {
		KiwiReminder.ReminderType tp;
		if (mRemind_type_size == 0) {
			tp = KiwiReminder.ReminderType.ReminderTypeNone;
		} else {
			if (mRemind_type_size == 1) {
				if (mRemind_type_index == 0) {
					tp = KiwiReminder.ReminderType.ReminderTypeEmail;
				} else {
					tp = KiwiReminder.ReminderType.ReminderTypePopup;
				}
			} else {
				tp = KiwiReminder.ReminderType.ReminderTypePopup;
			}

		}
		return tp;

	}

	/**
	 * Matches keywords by case-sensitive substring in the order minute, hour, day, week, "on
	 * time", so plurals such as "hours" also match. It returns null when nothing matches, and that
	 * outcome is logged.
	 */
	public KiwiReminder.TimeUnit getTimeUnit(String time) {
		KiwiReminder.TimeUnit timeUnit = null;
		if (time.contains("minute"))
			timeUnit = KiwiReminder.TimeUnit.TimeUnitMin;
		else if (time.contains("hour"))
			timeUnit = KiwiReminder.TimeUnit.TimeUnitHour;
		else if (time.contains("day"))
			timeUnit = KiwiReminder.TimeUnit.TimeUnitDay;
		else if (time.contains("week"))
			timeUnit = KiwiReminder.TimeUnit.TimeUnitWeek;
		else if (time.contains("on time"))
			timeUnit = KiwiReminder.TimeUnit.TimeUnitSec;
		Log.d(TAG,
				"timeUnit is null?"
						+ (timeUnit == null ? true : false));
		return timeUnit;
	}

	/**
	 * Parses the first space-separated word as an integer, so "15 minutes" gives 15. Null or empty
	 * gives 0, and a first word that is not a number makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public long getTime(@CheckForNull String time) {
		if (TextUtils.isEmpty(time)) {
			return 0;
		} else {
			String[] times = time.split(" ");
			long timeValue = Integer.valueOf(times[0]);
			return timeValue;
		}
	}

	/**
	 * Reverse of getTimeUnit for three units, in singular form so the result occurs inside both
	 * singular and plural entries. Week, seconds and null give an empty string.
	 */
	public String getUnit(KiwiReminder.TimeUnit unit) {
		String str = "";
		if (unit == KiwiReminder.TimeUnit.TimeUnitDay)
			str = "day";
		else if (unit == KiwiReminder.TimeUnit.TimeUnitHour)
			str = "hour";
		else if (unit == KiwiReminder.TimeUnit.TimeUnitMin)
			str = "minute";
		return str;
	}

	/**
	 * Builds "<time> <unit>" and keeps the last array entry that contains it, by substring. For
	 * example, 30 with TimeUnitMin gives "30 minute", which matches "30 minutes". With no match,
	 * mDuration_index keeps its earlier value.
	 */
	public void parseDuration(KiwiSettingsManager.EventDuration duration) {
		String time = duration.getTime() + " "
				+ getUnit(duration.getTimeUnit());
		for (int i = 0; i < mDuration_array.length; i++) {
			if (mDuration_array[i].contains(time))
				mDuration_index = i;
		}
	}

	/**
	 * The lead time comes from the first reminder only, while delivery types are counted across
	 * all of them.
	 */
	public void parseReminder(ArrayList<KiwiReminder> reminder) {
		KiwiReminder tmp;
		if (reminder == null || reminder.size() == 0)
			return;
		tmp = reminder.get(0);
		String remindtime = tmp.getAdvance() + " "
				+ getUnit(tmp.getUnit());
		for (int i = 0; i < mReminder_array.length; i++) {
			if (mReminder_array[i].contains(remindtime))
				mReminder_index = i;
		}

		// A zero advance selects row 0 whatever its unit, overriding any text match above.
		if (tmp.getAdvance() == 0)
			mReminder_index = 0;

		// set mRemind_type_size
		int countNone = 0, countPopup = 0, countEmail = 0;
		LogUtils.d("++++++++++++++++++++++++parse Reminder reminder:%s" , reminder);
		for (KiwiReminder kr : reminder) {
			if (kr.getType() == KiwiReminder.ReminderType.ReminderTypeNone)
				countNone++;
			if (kr.getType() == KiwiReminder.ReminderType.ReminderTypeEmail)
				countEmail++;
			if (kr.getType() == KiwiReminder.ReminderType.ReminderTypePopup)
				countPopup++;
		}

		// One email gives size 1 and index 0; one popup gives size 1 and index 1; one of each
		// gives size 2. Two popups, with any email count, or else two emails, give size 1 and
		// index 1. Any other mix, such as three emails, leaves both fields unchanged.
		if (countEmail == 0 && countPopup == 0) {
			mRemind_type_size = 0;
		} else if (countEmail == 1 && countPopup == 0) {
			mRemind_type_size = 1;
			this.mRemind_type_index = 0;
		} else if (countPopup == 1 && countEmail == 0) {
			mRemind_type_size = 1;
			this.mRemind_type_index = 1;
		} else if (countEmail == 1 && countPopup == 1) {
			mRemind_type_size = 2;
		} else if (countPopup == 2) {
			mRemind_type_size = 1;
			this.mRemind_type_index = 1;
		} else if (countEmail == 2) {
			mRemind_type_size = 1;
			this.mRemind_type_index = 1;
		}

		LogUtils.d("+++++++++++++mRemind_type_size in parse:%d" , mRemind_type_size);
	}

	/**
	 * Called after every row tap. When the tap left no list open, all three rows go back to
	 * item_green.
	 */
	private void setLayoutBGNormal() {
		if (mRemind_me_by_listView.getVisibility() == View.GONE
				&& mReminder_listView.getVisibility() == View.GONE
				&& mDuration_listView.getVisibility() == View.GONE) {
			
			mRemind_me_by.setBackgroundColor(getResources().getColor(
					R.color.item_green));
			mReminder.setBackgroundColor(getResources().getColor(
					R.color.item_green));
			mEvent_duration.setBackgroundColor(getResources().getColor(
					R.color.item_green));
		}
	}
}
