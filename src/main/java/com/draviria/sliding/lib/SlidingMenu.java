package com.draviria.sliding.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A menu that lies behind the activity's content; showing it slides the content aside so that only
 * behindOffset pixels of the content stay visible.
 */
public class SlidingMenu extends RelativeLayout {

	/** Mode: the menu is on the left side. */
	private static final int LEFT = 0;
	/** Touch mode: a drag opens the menu only when it starts near the menu's edge. */
	private static final int TOUCHMODE_MARGIN = 0;
	/** Touch mode: a drag anywhere opens the menu. */
	private static final int TOUCHMODE_FULLSCREEN = 1;
	/** Width of the edge in which a drag may start in TOUCHMODE_MARGIN, in dp. */
	private static final int MARGIN_DP = 48;
	/**
	 * Animation duration in milliseconds.
	 */
	private static final int ANIM_TIME = 250;

	private final FrameLayout mMenuFrame;
	private final FrameLayout mContentFrame;
	/**
	 * Fades from transparent to translucent black towards the content's edge.
	 */
	private final GradientDrawable mShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[] { 0x00000000, 0x55000000 });

	private int mMode = LEFT;
	private int mTouchMode = TOUCHMODE_MARGIN;
	private float mBehindScrollScale = 0.33f;
	private boolean mFadeEnabled = true;
	private float mFadeDegree = 0.33f;
	private int mShadowWidth = 0;
	private int mBehindOffset = 0;
	private boolean mSlidingEnabled = true;

	private boolean mMenuShowing = false;
	/** Current distance the content is slid aside, always >= 0. */
	private int mOffset = 0;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private float mDownX, mDownY;
	private int mDownOffset;
	private boolean mMayDrag, mDragging;

	private OnOpenedListener mOpenedListener;
	private OnClosedListener mClosedListener;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	public SlidingMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMenuFrame = new FrameLayout(context);
		// Hidden until applyOffset moves the content aside.
		mMenuFrame.setVisibility(View.INVISIBLE);
		addView(mMenuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mContentFrame = new FrameLayout(context);
		// Added after the menu so the content draws on top of it.
		addView(mContentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		mMode = mode;
		updateMenuFrame();
		// Re-applied so the translations use the new mode's direction.
		applyOffset(mOffset);
	}

	public int getMode() {
		return mMode;
	}

	public void setTouchModeAbove(int mode) {
		mTouchMode = mode;
	}

	/** How far the menu moves with the content, 0 keeps it still, 1 moves it as fast as the content. */
	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	/** How much the menu fades while covered, from 0 (not at all) to 1 (fully). */
	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** Width of the shadow drawn along the content's edge next to the menu. */
	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	/** Width of the content that stays visible while the menu is shown. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		// The margin on the menu's far side keeps the menu within the area the content uncovers.
		updateMenuFrame();
	}

	/** Enables or disables opening and closing the menu by dragging. */
	public void setSlidingEnabled(boolean enabled) {
		mSlidingEnabled = enabled;
	}

	public void setMenu(View menu) {
		mMenuFrame.removeAllViews();
		mMenuFrame.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Moves the activity's whole window content (the decor view's child) above the menu and puts this
	 * layout in its place. Only the window style (0) is used.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		// The decor's first child is the window content. It must be removed before being re-added,
		// since a view has only one parent.
		View content = decor.getChildAt(0);
		decor.removeView(content);
		if (content.getBackground() == null) {
			TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
			// Opaque, so that the menu does not show through the content.
			content.setBackgroundDrawable(a.getDrawable(0));
			a.recycle();
		}
		mContentFrame.addView(content);
		// Index 0 puts this layout in the content's old place.
		decor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showMenu() {
		showMenu(true);
	}

	private void showMenu(boolean animate) {
		slideTo(true, animate);
	}

	public void showContent(boolean animate) {
		slideTo(false, animate);
	}

	private int openOffset() {
		// Before layout the width is 0, so the screen width is used instead. Example: 1080 wide
		// with behindOffset 200 gives 880. The result is clamped to 0 if behindOffset exceeds the
		// width.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - mBehindOffset);
	}

	/** Slides to the open or closed state; the listener is told once the state has changed. */
	private void slideTo(final boolean open, boolean animate) {
		if (mAnimator != null) {
			// A cancelled animation sets its own flag, so it neither applies its stale target nor
			// notifies.
			mAnimator.cancel();
			mAnimator = null;
		}
		// Computed before mMenuShowing changes, so listeners fire only on a real change of state.
		final boolean changed = open != mMenuShowing;
		// The state flips now, before the animation runs, so a toggle during an animation reverses
		// it.
		mMenuShowing = open;
		int target = open ? openOffset() : 0;
		if (!animate || target == mOffset) {
			applyOffset(target);
			if (changed) {
				notifyState();
			}
			return;
		}
		mAnimator = ValueAnimator.ofInt(mOffset, target);
		mAnimator.setDuration(ANIM_TIME);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean mCancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				mCancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mCancelled) {
					mAnimator = null;
					// The target is recomputed because the width may have changed while animating.
					applyOffset(open ? openOffset() : 0);
					if (changed) {
						notifyState();
					}
				}
			}
		});
		mAnimator.start();
	}

	private void notifyState() {
		if (mMenuShowing && mOpenedListener != null) {
			mOpenedListener.onOpened();
		} else if (!mMenuShowing && mClosedListener != null) {
			mClosedListener.onClosed();
		}
	}

	/** Moves the content by offset, the menu by its scroll scale, and fades the menu while covered. */
	private void applyOffset(int offset) {
		mOffset = offset;
		int sign = mMode == LEFT ? 1 : -1;
		mContentFrame.setTranslationX(sign * offset);
		int open = openOffset();
		// Fraction open, from 0 to 1. The check on open avoids dividing by zero.
		float percent = open == 0 ? 0 : Math.min(1f, (float) offset / open);
		// The menu lags behind the content. Closed, with open 880 and scale 0.33, it sits about
		// 290 px off; fully open it is at 0.
		mMenuFrame.setTranslationX(-sign * (open - offset) * mBehindScrollScale);
		// Alpha goes from 1 - degree when closed (0.67 by default) to 1 when fully open.
		mMenuFrame.setAlpha(mFadeEnabled ? 1f - mFadeDegree * (1f - percent) : 1f);
		mMenuFrame.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	private void updateMenuFrame() {
		LayoutParams lp = (LayoutParams) mMenuFrame.getLayoutParams();
		lp.leftMargin = mMode == LEFT ? 0 : mBehindOffset;
		lp.rightMargin = mMode == LEFT ? mBehindOffset : 0;
		mMenuFrame.setLayoutParams(lp);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Animations and drags set the offset themselves, so they are left alone here.
		if (mAnimator == null && !mDragging) {
			applyOffset(mMenuShowing ? openOffset() : 0);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowWidth > 0 && mOffset > 0) {
			// The content's edge on the menu's side, after its translation.
			int edge = (int) mContentFrame.getTranslationX() + (mMode == LEFT ? 0 : getWidth());
			mShadow.setOrientation(mMode == LEFT ? GradientDrawable.Orientation.LEFT_RIGHT
					: GradientDrawable.Orientation.RIGHT_LEFT);
			mShadow.setBounds(mMode == LEFT ? edge - mShadowWidth : edge, 0,
					mMode == LEFT ? edge : edge + mShadowWidth, getHeight());
			mShadow.draw(canvas);
		}
	}

	/** Distance of x from the content's edge on the menu's side. */
	private float fromEdge(float x) {
		float edge = mContentFrame.getTranslationX() + (mMode == LEFT ? 0 : getWidth());
		return mMode == LEFT ? x - edge : edge - x;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mSlidingEnabled) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownOffset = mOffset;
			mDragging = false;
			if (mMenuShowing) {
				// A touch on the visible strip of content closes the menu.
				mMayDrag = fromEdge(mDownX) >= 0;
				return mMayDrag;
			}
			float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
			mMayDrag = mTouchMode == TOUCHMODE_FULLSCREEN
					|| (mTouchMode == TOUCHMODE_MARGIN && fromEdge(mDownX) <= margin);
			// The down event is not intercepted when closed, so the content still gets taps.
			// Interception waits for a horizontal move.
			return false;
		case MotionEvent.ACTION_MOVE:
			// Positive in the direction that opens the menu.
			float dx = (ev.getX() - mDownX) * (mMode == LEFT ? 1 : -1);
			// The move must pass the slop in the opening direction and be more horizontal than
			// vertical.
			if (mMayDrag && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				if (mAnimator != null) {
					mAnimator.cancel();
					mAnimator = null;
				}
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Without a possible drag the events are left for other views.
		if (!mMayDrag) {
			return false;
		}
		float dx = (ev.getX() - mDownX) * (mMode == LEFT ? 1 : -1);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Uses the absolute value because closing an open menu gives a negative dx.
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// Relative to the offset at touch down, clamped to 0..openOffset.
				applyOffset((int) Math.max(0, Math.min(openOffset(), mDownOffset + dx)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMayDrag = false;
			if (mDragging) {
				mDragging = false;
				// Settles open if released past halfway. With open 880, a release at 500 opens the
				// menu.
				slideTo(mOffset > openOffset() / 2, true);
			} else if (mMenuShowing) {
				// A tap on the content strip while the menu is showing closes it.
				showContent(true);
			}
			return true;
		default:
			return true;
		}
	}
}
