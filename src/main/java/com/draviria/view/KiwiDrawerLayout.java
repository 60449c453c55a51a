/*
 * A RelativeLayout drawer that the user drags vertically, with its offset kept between expandTop
 * (lower bound) and 0 (upper bound). onInterceptTouchEvent records the touch-down point and takes
 * over the gesture once a move is steep enough. onTouchEvent then scrolls the content on each
 * move, tracks the speed per event, and on release picks a direction from the sign of that speed.
 * slideToEndAnimation commits the end position as a top margin, plays a translate animation from
 * the dragged spot back to it, and when that ends sets isExpand and notifies the
 * SlidingEventListener.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.draviria.utils.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

public class KiwiDrawerLayout extends RelativeLayout {

	/**
	 * startSliding is called once per drag, at its first handled move, with !isExpand;
	 * onSlidingFinish is called from setExpand with the new state.
	 */
	public static interface SlidingEventListener {
		public void startSliding(boolean isExpand);

		public void onSlidingFinish(boolean isExpand);
	}

	/**
	 * Shared by every instance through the static schedule methods; it is created on first use and
	 * dropped by cacelTask.
	 */
	private static Timer globalTimer;

	private static final int BACK_TIME = 50;
	private static final int BACK_DELAY = 10;

	/**
	 * Static, so each release in any instance overwrites it with the value for that release's
	 * speed bracket.
	 */
	private static float ACC = 0.05f;

	public KiwiDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KiwiDrawerLayout(Context context) {
		super(context);
	}

	private SlidingEventListener mSlidingListener;

	public SlidingEventListener getSlidingListener() {
		return mSlidingListener;
	}

	public void setSlidingListener(SlidingEventListener mSlidingListener) {
		this.mSlidingListener = mSlidingListener;
	}

	private boolean isExpand = false;

	/**
	 * originalTop and originalY hold the view top and raw Y at touch-down; currentY and
	 * currentTime hold the last event's raw Y and time, which the next move uses to compute speed.
	 */
	private float originalTop = 0;
	private float currentY = 0;
	private float originalY = 0;

	private double currentTime = 0;
	private float speed = 1;
	private float lastSpeed = 1;
	private float expandTop = 0;

	public float getExpandTop() {
		return expandTop;
	}

	/**
	 * updateLayout clamps to expandTop in both branches, so with hideCalendar the top margin
	 * always becomes (int) expandTop, whatever its sign.
	 */
	public void setExpandTop(float expandTop, boolean hideCalendar) {
		this.expandTop = expandTop;
		if (hideCalendar) {
			updateLayout(expandTop);
		}
	}

	public boolean isExpand() {
		return isExpand;
	}

	/**
	 * The listener is notified even when the state does not change.
	 */
	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
		SlidingEventListener l = getSlidingListener();
		if (l != null) {
			l.onSlidingFinish(isExpand);
		}
	}

	protected String TAG = "KiwiDrawer";
	private boolean isSliding = false;
	private float downX = 0;
	private float downY = 0;
	long tt = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = super.onInterceptTouchEvent(ev);
		final int action = ev.getActionMasked();
		int edgeFlg = ev.getEdgeFlags();

		Log.d(TAG, "onInterceptTouchEvent kiwidrawerlayout result = " + ret
				+ " action =" + action);
		// An edge touch-down is never intercepted, so children keep that gesture.
		if (action == MotionEvent.ACTION_DOWN && edgeFlg != 0) {
			return false;
		}

		// touches on the pager area are left to the pager
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof LinearLayout) {
				LinearLayout layout = (LinearLayout) getChildAt(i);
				for (int j = 0; j < layout.getChildCount(); j++) {
					if (layout.getChildAt(j) instanceof LinearLayout) {
						LinearLayout layout2 = (LinearLayout) layout
								.getChildAt(j);
						for (int k = 0; k < layout2.getChildCount(); k++) {
							if (layout2.getChildAt(k) instanceof ViewPager) {
								View view = layout2.getChildAt(k);
								// The scan goes only two LinearLayout levels deep. The pager
								// bounds are shifted down by ViewUtils.rp(110) and the touch Y by
								// expandTop before the hit test.
								Rect rect = new Rect(view.getLeft(),
										view.getTop() + ViewUtils.rp(110),
										view.getRight(), view.getBottom()
												+ ViewUtils.rp(110));
								if (rect.contains((int) ev.getX(),
										(int) (ev.getY() + expandTop))) {
									return false;
								}
							}
						}
					}
				}
			}
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:

			downX = ev.getX();
			downY = ev.getY();
			// If the gesture is later intercepted, the intercepted move never reaches
			// onTouchEvent, so the first speed there is measured from these down values.
			originalY = currentY = ev.getRawY();
			originalTop = getTop();
			currentTime = System.currentTimeMillis();
			Log.d(TAG, "onInterceptTouchEvent down action currentY = "
					+ currentY);
			break;
		case MotionEvent.ACTION_MOVE:
			float mx = ev.getX();
			float my = ev.getY();
			// Float division: dx 10 and dy 25 give k = 2.5 and the move is intercepted, while dy
			// 15 gives 1.5 and it is not. dx 0 gives infinity (intercepted); dx and dy both 0 give
			// NaN, which fails the test.
			float k = (my - downY) / (mx - downX);
			// intercept mostly vertical moves
			if (Math.abs(k) >= 2.0f) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			originalY = currentY = event.getRawY();
			Log.d(TAG, "oooooooooooooooooo  onTouchEvent" + originalY);
			originalTop = getTop();
			currentTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			float currentTop = event.getRawY();
			long moveTime = System.currentTimeMillis();

			lastSpeed = speed;
			// Speed is in pixels per millisecond. Two moves in the same millisecond divide by
			// zero, giving an infinite or NaN speed.
			speed = (currentTop - currentY)
					/ (float) (moveTime - currentTime);

			if (!isSliding) {
				isSliding = true;
				SlidingEventListener l = getSlidingListener();
				if (l != null) {
					l.startSliding(!isExpand);
				}
			}
			currentY = currentTop;
			currentTime = moveTime;
			// The offset is measured from the down point, so each scroll sets an absolute position
			// rather than adding to the last one.
			float disY = currentTop - originalY;
			scroll(disY);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "onTouchEvent   CU uuuu");
			isSliding = false;
			float upY = event.getRawY();

			// The faster of the last two moves wins, so one slow final event cannot hide a fling:
			// lastSpeed -1.2 and speed -0.3 give -1.2.
			speed = Math.abs(lastSpeed) > Math.abs(speed) ? lastSpeed : speed;

			if (Math.abs(speed) > 10) {
				ACC = 0.1f;
			} else if (Math.abs(speed) > 5) {
				ACC = 0.08f;
			} else if (Math.abs(speed) > 3) {
				ACC = 0.02f;
			} else {
				ACC = 0.01f;
			}

			float dis = 0;
			dis = upY - originalY;
			Log.w(TAG, "uuuuuuuuuuuup  latestTop = " + latestTop + " getTOp "
					+ getTop() + "  speed " + speed + "  rp(1)  " + ViewUtils.rp(1));
			// Worked case: not expanded, expandTop -300, latestTop -120, speed -0.8. isBack is
			// true, so dis is -120. checkDirection returns true, the margin becomes -300, a 200 ms
			// animation runs, and setExpand(false) follows.
			boolean isBack = (isExpand && speed > 0)
					|| (!isExpand && speed < 0);

			if (isBack) {
				if (isExpand) {
					dis = -latestTop;
				} else {
					dis = latestTop;
				}
			} else {
				if (isExpand()) {
					dis = latestTop - expandTop;
				} else {
					dis = -expandTop - latestTop;
				}
			}

			boolean toTop = checkDirection(dis);
			slideToEndAnimation(toTop, dis);
			break;
		default:
			break;
		}
		return true;
	}

	private float latestTop = 0;

	/**
	 * When expanded, only offsets at or below 0 pass; when not expanded, offsets are floored at
	 * expandTop. latestTop keeps the clamped value for the release math.
	 */
	private void scroll(float disY) {
		if (isExpand && disY >= 0) {
			disY = 0;
		}
		if (!isExpand && disY <= expandTop) {
			disY = expandTop;
		}

		Log.d(TAG, "scroll lllll layout top = " + disY);
		latestTop = disY;
		// A positive scrollY moves content up, so the sign is flipped to make a negative offset
		// lift the content.
		scrollTo(0, -(int) disY);
	}

	/**
	 * The position is committed as a top margin and any drag scroll is reset, so the two offsets
	 * never add up. getLayoutParams must be a MarginLayoutParams, or the cast throws.
	 */
	private void updateLayout(float top) {
		if (top >= 0) {
			top = 0;
		}
		if (top <= expandTop) {
			top = expandTop;
		}
		Log.d(TAG, "update layout top = " + top);

		MarginLayoutParams param = (MarginLayoutParams) getLayoutParams();
		param.topMargin = (int) top;
		if (getScrollY() != 0) {
			scrollTo(0, 0);
		}
		ViewGroup p = (ViewGroup) getParent();
		if (p != null) {
			// With no parent, the params object is changed but no relayout is requested.
			p.updateViewLayout(this, param);
		}
	}

	/**
	 * The result depends only on the sign of speed: an upward finger move (negative speed) means
	 * toTop.
	 */
	private boolean checkDirection(float top) {
		boolean isExpand = isExpand();

		return speed < 0;
	}

	/**
	 * The view jumps to its final margin at once, and the translate animation starts it at the
	 * dragged offset and moves it back to zero. Duration is 500 ms scaled by |dis / expandTop|. If
	 * expandTop is 0, a nonzero dis gives Long.MAX_VALUE and a zero dis gives 0.
	 */
	private void slideToEndAnimation(final boolean toTop, final float dis) {
		Log.d(TAG, "slideToEndAnimation toTop %s  expandTop= %s" + toTop
				+ " dis = " + dis + " top " + expandTop);
		updateLayout(toTop ? expandTop : 0);
		Animation animation = new TranslateAnimation(0, 0, toTop ? dis : -dis,
				0);
		long dura = (long) Math.abs(500 * dis / expandTop);
		animation.setDuration(Math.abs(dura));
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// isExpand changes only when the animation ends, so a drag started mid-animation
				// still sees the old state.
				setExpand(!toTop);
			}
		});
		startAnimation(animation);
	}

	/**
	 * Tasks run on the timer's background thread, not the UI thread.
	 */
	public static void schedule(TimerTask task, final long delay) {
		if (globalTimer == null) {
			globalTimer = new Timer("kiwi");
		}
		globalTimer.schedule(task, delay);
	}

	public static void schedule(TimerTask task, long delay, long period) {
		if (globalTimer == null) {
			globalTimer = new Timer("kiwi");
		}
		globalTimer.schedule(task, delay, period);
	}

	/**
	 * After cancel the shared timer cannot be reused, so the reference is dropped and a later
	 * schedule call creates a new timer.
	 */
	public static void cacelTask() {
		if (globalTimer != null) {
			globalTimer.cancel();
			globalTimer = null;
		}
	}
}
