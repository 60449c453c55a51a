/*
 * A compound view of five NumberPickers for year, month, day, hour and minute, backed by one
 * Calendar that holds the selected moment. The constructor inflates the layout, init looks up the
 * pickers and recolours their selection divider through reflection, and setDate loads the
 * Calendar, the picker ranges and values, then attaches the change listeners. Each listener shifts
 * the shared Calendar by the difference between the old and new picker values, keeps the other
 * pickers in step when a month or year rolls over, and ends in onTimeChanged. That call reports
 * the Calendar's fields to the registered OnTimeChangedListener, so setDate must run after init
 * has filled the picker fields.
 */
package com.draviria.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.draviria.utils.LogUtils;
import com.teltelix.kiwi.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class MyDateTimePicker extends LinearLayout {

	private NumberPicker mSolarYearSpinner;
	private NumberPicker mSolarMonthSpinner;
	private NumberPicker mSolarDaySpinner;
	private NumberPicker mSolarHourSpinner;
	private NumberPicker mSolarMinSpinner;
	private TextView textViewColon;

	private OnTimeChangedListener mOnTimeChangedListener;


	/**
	 * The selected moment; listeners move it by deltas, and onTimeChanged reports its fields
	 * rather than the int fields below.
	 */
	private Calendar calendar;

	private int mDay;
	/**
	 * Zero-based like Calendar.MONTH, so the month picker shows mMonth + 1.
	 */
	private int mMonth;
	private int mYear;
	private int mHour;
	private int mMinute;

	/**
	 * Length of the selected month and the day picker's maximum, e.g. 29 for February of a leap
	 * year.
	 */
	private int daysOFMonth;
	private Context mContext;
	/**
	 * Prefix that PickerFormatter puts before values below 10.
	 */
	String single = "0";
	String multiple = "";

	public interface OnTimeChangedListener {
		/**
		 * solarMonth is zero-based because it comes from Calendar.MONTH.
		 */
		public void onTimeChanged(MyDateTimePicker view, int solarYear, int solarMonth, int solarDay, int hour, int minute);
	}

	public MyDateTimePicker(Context context, Date date) {
		super(context);
		this.mContext = context;
		// Inflating with this as parent lets init find the pickers with findViewById, so inflate
		// must precede init, and init must precede setDate.
		inflate(context, R.layout.m_date_time_picker, this);
		init();
		setDate(date);

	}

	public void setDate(Date date) {
		// A fresh Calendar on each call, so deltas applied by earlier listener calls are dropped.
		calendar = Calendar.getInstance();
		calendar.setTime(date);
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		// getActualMaximum gives the real month length, e.g. 30 for April.
		daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

		mSolarYearSpinner.setMaxValue(2049);
		mSolarYearSpinner.setMinValue(1991);
		mSolarYearSpinner.setValue(mYear);

		mSolarMonthSpinner.setMaxValue(12);
		mSolarMonthSpinner.setMinValue(1);
		// The picker shows months 1 to 12 while Calendar uses 0 to 11.
		mSolarMonthSpinner.setValue(mMonth + 1);
		mSolarMonthSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarDaySpinner.setMaxValue(daysOFMonth);
		mSolarDaySpinner.setFormatter(new PickerFormatter(single, multiple));
		mSolarDaySpinner.setMinValue(1);
		mSolarDaySpinner.setValue(mDay);

		mSolarHourSpinner.setMaxValue(23);
		mSolarHourSpinner.setMinValue(0);
		mSolarHourSpinner.setValue(mHour);
		mSolarHourSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarMinSpinner.setMaxValue(59);
		mSolarMinSpinner.setMinValue(0);
		mSolarMinSpinner.setValue(mMinute);
		mSolarMinSpinner.setFormatter(new PickerFormatter(single, multiple));

		mSolarYearSpinner.setOnValueChangedListener(mOnYearChangedListener);
		mSolarMonthSpinner
				.setOnValueChangedListener(mOnMonthChangedListener);
		mSolarDaySpinner.setOnValueChangedListener(mOnDayChangedListener);
		mSolarHourSpinner.setOnValueChangedListener(mOnHourChangedListener);
		mSolarMinSpinner.setOnValueChangedListener(mOnMinuteChangedListener);

	}

	private void init() {
		mSolarYearSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_year);
		mSolarMonthSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_month);
		mSolarDaySpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_day);
		mSolarHourSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_hour);
		mSolarMinSpinner = (NumberPicker) findViewById(R.id.numberPicker_solar_min);

		textViewColon = (TextView) findViewById(R.id.textView_colon);


		// Blocking descendant focus keeps each picker's inner text field from taking focus.
		mSolarYearSpinner
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarMonthSpinner
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarDaySpinner
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarHourSpinner
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		mSolarMinSpinner
				.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		// 图层，修改颜色
		Field[] pickerFields = NumberPicker.class.getDeclaredFields();
		// Looks for the private divider drawable by name; if no field matches, the loop ends with
		// no change, and a failure while setting is printed and skipped.
		for (Field pf : pickerFields) {
			if (pf.getName().equals("mSelectionDivider")) {
				pf.setAccessible(true);
				try {
					pf.set(mSolarYearSpinner,
							new ColorDrawable(mContext.getResources().getColor(
									R.color.line_green)));
					pf.set(mSolarMonthSpinner,
							new ColorDrawable(mContext.getResources().getColor(
									R.color.line_green)));
					pf.set(mSolarDaySpinner,
							new ColorDrawable(mContext.getResources().getColor(
									R.color.line_green)));
					pf.set(mSolarHourSpinner,
							new ColorDrawable(mContext.getResources().getColor(
									R.color.line_green)));
					pf.set(mSolarMinSpinner,
							new ColorDrawable(mContext.getResources().getColor(
									R.color.line_green)));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (Resources.NotFoundException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				// Only one field has this name, so the scan stops once it is set.
				break;
			}
		}

	}

	/**
	 * Resizes the day picker to daysOFMonth and rereads mDay, because NumberPicker pulls a value
	 * that is out of range into the new range; day 31 becomes 30 when the month turns to April.
	 * Any exception from resizing is ignored.
	 */
	private void updateDayControl() {
		try {
			mSolarDaySpinner.setMaxValue(daysOFMonth);
			mSolarDaySpinner.setMinValue(1);

		} catch (Exception ex) {

		}
		mDay = mSolarDaySpinner.getValue();
	}

	private NumberPicker.OnValueChangeListener mOnYearChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Calendar.add carries into larger fields and clamps the day, so 29 February moved one
			// year becomes 28 February.
			calendar.add(Calendar.YEAR, newVal - oldVal);
			mYear = mSolarYearSpinner.getValue();
			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnMonthChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			calendar.add(Calendar.MONTH, newVal - oldVal);
			// A wrap from 12 to 1 gives a delta of -11, which takes December 2020 to January 2020,
			// so a year is added to reach January 2021; the reverse wrap subtracts a year.
			if (newVal == 1 && oldVal == 12) {
				calendar.add(Calendar.YEAR, 1);
			} else if (oldVal == 1 && newVal == 12) {
				calendar.add(Calendar.YEAR, -1);
			}
			mYear = calendar.get(Calendar.YEAR);
			// Keeps the year picker in step after a wrap.
			mSolarYearSpinner.setValue(mYear);
			mMonth = mSolarMonthSpinner.getValue() - 1;

			// c takes its time from now; the day is set to 1 before year and month, so the month
			// length is read for the chosen month.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.set(Calendar.YEAR, mYear);
			c.set(Calendar.MONTH, mMonth);
			// The day picker is resized only when the month length changes.
			if (daysOFMonth != c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				daysOFMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				updateDayControl();
			}

			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnDayChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			// Adding to DAY_OF_YEAR rolls over into month and year.
			calendar.add(Calendar.DAY_OF_YEAR, newVal - oldVal);
			// A jump of more than one landing on 1 is treated as a wrap from the last day: 31 to 1
			// in January gives delta -30, reaching 1 January, and adding a month reaches 1
			// February.
			if (newVal == 1 && Math.abs(oldVal - newVal) > 1) {
				calendar.add(Calendar.MONTH, 1);
				mSolarMonthSpinner.setValue(calendar.get(Calendar.MONTH) + 1);

				daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				updateDayControl();
			} else if (oldVal == 1 && Math.abs(oldVal - newVal) > 1) {
				calendar.add(Calendar.MONTH, -1);
				mSolarMonthSpinner.setValue(calendar.get(Calendar.MONTH) + 1);

				daysOFMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				updateDayControl();
			}
			// Month and year come from the Calendar because a wrap may have changed them.
			mMonth = calendar.get(Calendar.MONTH);
			mYear = calendar.get(Calendar.YEAR);
			mSolarYearSpinner.setValue(mYear);
			// Read after any clamp from updateDayControl.
			mDay = mSolarDaySpinner.getValue();
			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnHourChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			calendar.add(Calendar.HOUR_OF_DAY, newVal - oldVal);
			mHour = mSolarHourSpinner.getValue();
			onTimeChanged();
		}
	};

	private NumberPicker.OnValueChangeListener mOnMinuteChangedListener = new NumberPicker.OnValueChangeListener() {

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			calendar.add(Calendar.MINUTE, newVal - oldVal);
			mMinute = mSolarMinSpinner.getValue();
			onTimeChanged();
		}
	};

	/**
	 * Replaces any earlier listener; passing null stops the reports.
	 */
	public void setOnTimeChangedListener(OnTimeChangedListener callback) {
		mOnTimeChangedListener = callback;
	}

	/**
	 * Does nothing when no listener is set; the month it passes is zero-based.
	 */
	public void onTimeChanged() {
		if (mOnTimeChangedListener != null) {
			LogUtils.d("ddddddddddddddddd calendar:%s", calendar.getTime());
			mOnTimeChangedListener.onTimeChanged(this,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH),
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));
		}
	}

	public class PickerFormatter implements NumberPicker.Formatter {
		private String mSingle;
		private String mMultiple;

		public PickerFormatter(String single, String multiple) {
			mSingle = single;
			mMultiple = multiple;
		}

		@Override
		public String format(int i) {
			// With prefix "0", 5 formats as "05" while 12 stays "12"; negative values also get the
			// prefix.
			if (i < 10) {
				return new StringBuilder(String.valueOf(mSingle)).append(String.valueOf(i))
						.toString();
			} else {
				return String.valueOf(i);
			}
		}
	}

}
