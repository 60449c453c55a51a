/*
 * A RelativeLayout panel whose height the user drags between minHeight and maxHeight (minHeight
 * plus expandHeight), both read from dimension resources in the constructor. Interception uses the
 * same steep-move test as the drawer, and onTouchEvent resizes the panel by the drag offset from
 * the touch-down point. On release the sign of the speed picks a direction, and a per-call Timer
 * grows or shrinks the height every BACK_DELAY ms until it reaches a bound. At that bound isExpand
 * is flipped and the RecommendSlideListener is told. Every height change goes through
 * updateLayoutHeight, which clamps the value and pushes the params to the parent.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

import java.util.Timer;
import java.util.TimerTask;

public class KiwiRecommendDrawerLayout extends RelativeLayout {

	/**
	 * onSlideStart receives !isExpand at the first move of a drag; onSlideFinish receives the new
	 * state from setExpand.
	 */
	public static interface RecommendSlideListener {
		public void onSlideStart(boolean isExpand);

		public void onSlideFinish(boolean isExpand);
	}

	/**
	 * Serves as both the timer period in ms and the multiplier for the step size in
	 * slideToEndAnimation.
	 */
	private static final int BACK_DELAY = 50;
	private static Timer globalTimer;
	private boolean isExpand = false;
	private int layoutHeight = 0;
	private float currentY = 0;
	private float originalY = 0;
	private int originalHeight = 0;
	private int minHeight = 0;
	private int expandHeight = 0;
	private int maxHeight = 0;
	private boolean isSliding = false;
	private long currentTime = 0;
	private float speed = 1;
	private float lastSpeed = 1;
	private float ACC = 0.05f;
	private RecommendSlideListener mSlideListener = null;
	private float downX = 0;
	private float downY = 0;

	public KiwiRecommendDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		minHeight = context.getResources().getDimensionPixelSize(
				R.dimen.recommend_title_layout_height);
		expandHeight = context.getResources().getDimensionPixelSize(
				R.dimen.recommend_list_height);
		maxHeight = expandHeight + minHeight;
		LogUtils.d("zzzzz originalHeight=%s, maxHeight=%s", originalHeight,
				maxHeight);
	}

	public int getExpandHeight() {
		return expandHeight;
	}

	/**
	 * maxHeight is recomputed so it stays minHeight + expandHeight.
	 */
	public void setExpandHeight(int expandHeight) {
		this.expandHeight = expandHeight;
		this.maxHeight = minHeight + expandHeight;
	}

	public boolean isExpand() {
		return isExpand;
	}

	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
		RecommendSlideListener l = getRecommendSlideListener();
		if (l != null) {
			l.onSlideFinish(isExpand);
		}
	}

	public int getLayoutHeight() {
		return layoutHeight;
	}

	/**
	 * The stored value is not clamped, but the applied one is: with bounds 100 and 500, setting 50
	 * stores 50 and lays out at 100.
	 */
	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
		updateLayoutHeight(layoutHeight);
	}

	public RecommendSlideListener getRecommendSlideListener() {
		return mSlideListener;
	}

	public void setRecommendSlideListener(RecommendSlideListener l) {
		this.mSlideListener = l;
	}

	/**
	 * LayoutParams resolves to RelativeLayout.LayoutParams here, so the parent must supply that
	 * type or the cast throws.
	 */
	private void updateLayoutHeight(int height) {
		if (height < minHeight) {
			height = minHeight;
		}
		if (height > maxHeight) {
			height = maxHeight;
		}

		LayoutParams param = (LayoutParams) getLayoutParams();
		param.height = height;
		ViewGroup p = (ViewGroup) getParent();
		if (p != null) {
			p.updateViewLayout(this, param);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			return false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();

			originalY = currentY = ev.getRawY();
			originalHeight = getHeight();
			currentTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			LogUtils.d("zzzz onInterceptTouchEvent move");
			float mx = ev.getX();
			float my = ev.getY();
			// Same slope test as the drawer: |dy/dx| of at least 2 takes the gesture, and a zero
			// dx with a nonzero dy counts as vertical.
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
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			originalY = currentY = event.getRawY();
			originalHeight = getHeight();
			currentTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			float currentTop = event.getRawY();
			long moveTime = System.currentTimeMillis();
			lastSpeed = speed;

			speed = (currentTop - currentY) / (float) (moveTime - currentTime);
			if (!isSliding) {
				isSliding = true;
				RecommendSlideListener l = getRecommendSlideListener();
				if (l != null) {
					l.onSlideStart(!isExpand);
				}
			}

			currentY = currentTop;
			currentTime = moveTime;
			float offY = currentTop - originalY;
			LogUtils.d("zzzzz originalHeight = %s, currentY = %s, offY=%s",
					originalHeight, currentY, offY);
			// An upward drag makes offY negative and grows the panel: originalHeight 200 and offY
			// -60 give 260, before clamping.
			updateLayoutHeight(originalHeight - (int) offY);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			isSliding = false;
			// The faster of the last two move speeds is used, so a final slow event does not
			// decide the direction.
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
			int disY = getHeight();
			float dis = isExpand() ? disY - minHeight : maxHeight - disY;
			// checkDirection returns speed < 0 and only logs dis, so an upward fling grows the
			// panel toward maxHeight.
			boolean toTop = checkDirection(dis);
			slideToEndAnimation(toTop);
			break;
		default:
			break;
		}
		return true;
	}

	private boolean checkDirection(float dis) {
		boolean isExpand = isExpand();
		LogUtils.d("lllllllll  dis %s isExpand %s speed %s ", dis, isExpand,
				speed);
		return speed < 0;
	}

	public void slideToEndAnimation(boolean toTop) {

		final int disY = getHeight();
		boolean isBack = (toTop && isExpand()) || (!toTop && !isEnabled());
		float dy = (toTop ? maxHeight - disY : disY - minHeight) / 20;
		if (isBack) {
			speed = dy > ViewUtils.rp(3) ? dy : ViewUtils.rp(3);
		} else {
			speed = ViewUtils.rp(3);
		}
		// This value replaces the speed set above. maxHeight * BACK_DELAY is integer arithmetic,
		// so maxHeight 610 gives 30500 / 1000 = 30, and each tick then moves 30 * 50 = 1500 px.
		speed = (maxHeight * BACK_DELAY) / 1000;
		LogUtils.w("lllllllllll   speed %s", speed);
		// Each call creates its own Timer, separate from globalTimer; only the tick that reaches a
		// bound cancels it.
		final Timer t = new Timer();
		t.schedule(new TimerTask() {

			@Override
			public void run() {
				// The tick hands its layout work to ViewUtils.post instead of changing the view on
				// the timer thread.
				ViewUtils.post(new Runnable() {
					@Override
					public void run() {
						int disY = getHeight();
						disY = toTop ? (int) (disY + speed * BACK_DELAY)
								: (int) (disY - speed * BACK_DELAY);
						// The height is pinned to the bound, and setExpand runs only if the state
						// actually differs, so the listener hears one finish per change.
						if ((toTop && disY >= maxHeight)
								|| (!toTop && disY <= minHeight)) {
							disY = toTop ? maxHeight : minHeight;
							if (toTop && disY >= maxHeight && !isExpand()) {
								setExpand(true);
							}
							if (!toTop && disY <= minHeight && isExpand()) {
								setExpand(false);
							}
							t.cancel();
						}
						updateLayoutHeight(disY);
					}
				});
			}
		}, 0, BACK_DELAY);
	}

	/**
	 * The shared timer is lazily created, and again after cacelTask.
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
	 * This does not stop the per-animation timers created in slideToEndAnimation.
	 */
	public static void cacelTask() {
		if (globalTimer != null) {
			globalTimer.cancel();
			globalTimer = null;
		}
	}
}
