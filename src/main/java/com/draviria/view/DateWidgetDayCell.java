/*
 * One day cell of a gallery calendar. setIndex turns a gallery position into a date relative to
 * today, and setData stores that date and whether its month matches the current month. onDraw
 * paints an optional selection circle and then the day number, with colours chosen from the
 * active-month, mState, today and selection flags. On ACTION_UP, a swipe of more than 40 px asks
 * the UpdateCalendar context to change month or hide the calendar, and a tap goes to the
 * OnItemClick callback. The constructing Context must implement UpdateCalendar.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Gallery;

import com.draviria.utils.DayStyle;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.interfac.UpdateCalendar;
import com.teltelix.kiwi.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class DateWidgetDayCell extends View implements View.OnClickListener {

	/**
	 * Length in milliseconds of the fade started by startAlphaAnimIn.
	 */
	public static int				ANIM_ALPHA_DURATION		  = 100;
	private OnItemClick				itemClick				  = null;

	/**
	 * Shared by drawDayView and drawDayNumber; drawDayNumber sets every attribute it needs,
	 * because drawDayView leaves its own colour behind.
	 */
	private Paint					pt						  = new Paint();
	private RectF					rect					  = new RectF();
	private String					sDate					  = "";
	private int						iDateYear				  = 0;
	/**
	 * Calendar.MONTH value, zero-based, as taken from Calendar in setIndex.
	 */
	private int						iDateMonth				  = 0;
	private int						iDateDay				  = 0;
	private boolean					bSelected				  = false;
	private boolean					bIsActiveMonth			  = false;

	private boolean					bToday					  = false;
	/**
	 * Starts true, so IsViewFocused reports true until the first move; moves and swipes clear it
	 * and a tap sets it again.
	 */
	private boolean					bTouchedDown			  = true;

	private int						selectedDay				  = 1;

	/**
	 * When true, no selection circle is drawn, the number uses the header colour, and onTouchEvent
	 * reports only ACTION_DOWN as handled.
	 */
	private boolean					mState					  = false;
	private boolean					isWhite					  = false;
	private String					TAG						  = "DateWidgetDayCell";

	private int						index;

	private WeakReference<UpdateCalendar>	mUpdateListener;

	/**
	 * DownX/DownY are set on ACTION_DOWN and NowX/NowY on move and up; the swipe decision is made
	 * from their difference at ACTION_UP.
	 */
	private float					DownX, DownY, NowX, NowY;

	public DateWidgetDayCell(Context context, int iWidth, int iHeight, boolean state) {
		super(context);
		setFocusable(true);
		setLayoutParams(new Gallery.LayoutParams(iWidth, iHeight));
		// The context is cast here, so a Context that does not implement UpdateCalendar throws
		// ClassCastException; only a weak reference to it is kept.
		mUpdateListener = new WeakReference<UpdateCalendar>((UpdateCalendar) context);
		setClickable(true);
		setOnClickListener(this);
		setFocusableInTouchMode(true);
		mState = state;
	}

	public void setState(boolean state) {
		this.mState = state;
	}

	public Calendar getDate() {
		Calendar calDate = Calendar.getInstance();
		// clear() resets every field, including the time of day, so only year, month and day carry
		// meaning in the returned Calendar.
		calDate.clear();
		calDate.set(Calendar.YEAR, iDateYear);
		calDate.set(Calendar.MONTH, iDateMonth);
		calDate.set(Calendar.DAY_OF_MONTH, iDateDay);
		return calDate;
	}


	public void setData(int iYear, int iMonth, int iDay, Boolean bToday, int iActiveMonth) {
		this.iDateYear = iYear;
		this.iDateMonth = iMonth;
		this.iDateDay = iDay;
		sDate = Integer.toString(this.iDateDay);
		// Only the month number is compared, not the year.
		bIsActiveMonth = iDateMonth == iActiveMonth;
		this.bToday = bToday;
	}

	public void setIsToday(boolean isToday) {
		this.bToday = isToday;
	}

	public boolean getIsActiveMonth() {
		return this.bIsActiveMonth;
	}

	public int getDayOfMonth() {
		return this.iDateDay;
	}


	/**
	 * The offset from 2500 gives, for example, index 2501 one position after today and 2499 one
	 * before. The active month passed on is today's month, so cells in other months are drawn
	 * dimmed.
	 */
	public void setIndex(int position) {
		this.index = position;
		this.setTag(this.index);
		// Index 2500 stands for today
		position = index - 2500;

		Date nowaday = new Date();

		Date d = LangUtils.dateByAddingTimeDay(nowaday, position);

		Calendar cal = Calendar.getInstance();

		cal.setTime(nowaday);
		int iNowMonth = cal.get(Calendar.MONTH);

		cal.setTime(d);

		// Today is flagged only at offset 0.
		this.setData(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), (position == 0), iNowMonth);

	}

	public int getIndex() {
		return this.index;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		rect.set(0, 0, getWidth(), getHeight());
		// The drawing rect is inset by 1 px on each side; the circle and the text are placed
		// relative to it.
		rect.inset(1, 1);
		boolean bFocused = IsViewFocused();
		drawDayView(canvas, bFocused);
		drawDayNumber(canvas);
	}

	public boolean IsViewFocused() {
		return isFocused() || bTouchedDown;
	}

	private void drawDayView(Canvas canvas, boolean bFocused) {

		pt.setAntiAlias(true);
		// The circle is drawn only for a selected cell in the active month while mState is false.
		// Because the rect is inset evenly from the origin, half its width and height is its
		// centre.
		if (bSelected && bIsActiveMonth) {
			pt.setColor(getResources().getColor(R.color.day_selected));
			int radius = ViewUtils.rp(16);
			if (!mState) {
				canvas.drawCircle((rect.right - rect.left) / 2f, (rect.bottom - rect.top) / 2f, radius, pt);
			}

		}
		if (bIsActiveMonth && (bSelected || bFocused)) {
		} else {
			pt.setColor(getResources().getColor(R.color.transparent));
			canvas.drawPaint(pt);
		}
	}

	/**
	 * Colour is chosen in order of priority. Selection overrides everything, making the text bold
	 * in alpha_white. Next, a cell outside the active month is dimmed when mState is false.
	 * Otherwise today is green, or the header colour under mState, and other days are black, or
	 * the header colour under mState.
	 */
	public void drawDayNumber(Canvas canvas) {

		pt.setTypeface(null);
		pt.setAntiAlias(true);
		pt.setShader(null);
		pt.setFakeBoldText(false);
		pt.setTextSize(getResources().getDimension(R.dimen.text_size_big));
		pt.setColor(getContext().getResources().getColor(com.teltelix.kiwi.R.color.calendar_header_color));
		pt.setTypeface(ViewUtils.getLightTypeface());

		if (!bIsActiveMonth && !mState) {
			pt.setColor(getContext().getResources().getColor(R.color.unPresentMonth_FontColor));
		} else {

			if (mState) {
				pt.setColor(getContext().getResources().getColor(R.color.calendar_header_color));

			} else {
				pt.setColor(getContext().getResources().getColor(R.color.black));
			}


			if (bToday) {
				if (mState) {
					pt.setColor(getResources().getColor(R.color.calendar_header_color));
				} else {
					pt.setColor(getResources().getColor(R.color.green));
				}

			}
		}

		if (bSelected) {
			pt.setFakeBoldText(true);

			pt.setColor(getResources().getColor(R.color.alpha_white));

		}

		// Centres the text horizontally with a 2 px shift left; for a 100 px wide view (rect left
		// 1, width 98) and text 20 px wide, x is 1+49-10-2 = 38.
		int iPosX = (int) (rect.left + rect.width() / 2 - pt.measureText(sDate) / 2 - 2);
		// Baseline: for rect height 78, text height 30 and font bottom 7, y is 78-24-7+2 = 49.
		int iPosY = (int) (rect.height() - (rect.height() - getTextHeight()) / 2 - pt.getFontMetrics().bottom + 2);

		canvas.drawText(sDate, iPosX, iPosY, pt);

	}

	private int getTextHeight() {
		// ascent is negative, so negating it and adding descent gives the full text height.
		return (int) (-pt.ascent() + pt.descent());
	}

	public int getColorBkg(boolean bHoliday, boolean bToday) {
		return bToday ? getContext().getResources().getColor(R.color.isToday_BgColor)
				: getContext().getResources().getColor(R.color.Calendar_DayBgColor);
	}

	public void setSelected(boolean bEnable) {
		// Redraws only when the flag actually changes; postInvalidate may be called off the UI
		// thread.
		if (this.bSelected != bEnable) {
			this.bSelected = bEnable;
			postInvalidate();
		}
	}

	public void setColorWhite(boolean bEnable) {
		this.isWhite = true;
	}

	public boolean getSelected() {
		return this.bSelected;
	}

	public int getSelectedDay() {
		return this.iDateMonth;
	}

	public void setItemClick(OnItemClick itemClick) {
		this.itemClick = itemClick;
	}

	public void doItemClick() {
		// Does nothing if no listener has been set.
		if (itemClick != null) {
			itemClick.OnClick(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN returns true, which keeps the following events of the gesture coming to
		// this view.
		boolean bHandled = false;
		int action = event.getAction();
		LogUtils.d("MotionEvent...onTouchEvent...DateWidgetDayCell action is " + action);
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				bHandled = true;
				DownX = event.getX();
				NowX = DownX;
				DownY = event.getY();
				NowY = DownY;
				break;
			case MotionEvent.ACTION_CANCEL:
				bHandled = false;
				break;
			case MotionEvent.ACTION_MOVE:
				NowX = event.getX();
				NowY = event.getY();
				bTouchedDown = false;
				bHandled = false;
				break;
			case MotionEvent.ACTION_UP:
				bHandled = false;
				NowX = event.getX();
				NowY = event.getY();
				// The horizontal test runs first: dx 50 with dy -60 requests the previous month
				// and does not hide the calendar. An upward swipe counts only when the horizontal
				// move stays within 40 px.
				boolean isMove = false;
				// Horizontal swipes change month, an upward swipe hides the calendar
				if ((NowX - DownX) > 40) {
					isMove = true;
					mUpdateListener.get().updatePreMonth();

				} else if ((NowX - DownX) < -40) {
					isMove = true;
					mUpdateListener.get().updateNextMonth();

				} else if ((NowY - DownY) < -40) {

					isMove = true;
					mUpdateListener.get().hideMainCalendar();
				}

				if (isMove) {
					bTouchedDown = false;
				} else {
					// Under mState any cell forwards the tap; otherwise only cells in the active
					// month do, and they redraw afterwards.
					if (mState) {
						LogUtils.d("wwwwwwwwwwwwww click return");
						doItemClick();
						bHandled = true;
					} else {
						if (this.bIsActiveMonth) {
							doItemClick();
							invalidate();
						}
					}
					bTouchedDown = true;
				}
				break;
		}
		// In this state every event but ACTION_DOWN is reported as unhandled so the parent keeps
		// receiving the gesture, even after a click was delivered.
		if (mState && action != MotionEvent.ACTION_DOWN) bHandled = false;
		return bHandled;
	}

	@Override
	public void onClick(View v) {
		
	}


	public interface OnItemClick {
		public void OnClick(DateWidgetDayCell view);
	}

	public static void startAlphaAnimIn(final View view) {
		// Fades the given view from half to full opacity; the method is static and takes any view.
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
		animation.setDuration(ANIM_ALPHA_DURATION);
		animation.startNow();
		view.startAnimation(animation);
	}

	/**
	 * Builds an upper-cased weekday name, the month name and the day, and appends the year only
	 * when the cell's year differs from the current year. The zero-based month indexes the
	 * DayStyle month-name array directly.
	 */
	public String formatDate() {
		Calendar calCalendar = getDate();
		int iMonth = calCalendar.get(Calendar.MONTH);
		int iDay = calCalendar.get(Calendar.DAY_OF_MONTH);
		int iDayOfWeek = calCalendar.get(Calendar.DAY_OF_WEEK);
		int iYear = calCalendar.get(Calendar.YEAR);

		Calendar current = Calendar.getInstance();
		int year = current.get(Calendar.YEAR);

		String title;
		if (iYear != year) {
			title = DayStyle.getWeekDayName(iDayOfWeek).toUpperCase() + ", " + DayStyle.getMonthNames()[iMonth] + " " + iDay
					+ " " + iYear;
		} else {
			title = DayStyle.getWeekDayName(iDayOfWeek).toUpperCase() + ", " + DayStyle.getMonthNames()[iMonth] + " " + iDay;
		}

		return title;
	}

}
