package com.draviria.view.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a scrolling view between a header and a footer that lie just outside the visible area.
 * Pulling down at the top reveals the header, pulling up at the bottom reveals the footer; releasing
 * past the label's height starts a refresh, which lasts until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	private static final String TEXT_PULL = "Pull to refresh";
	private static final String TEXT_RELEASE = "Release to refresh";
	private static final String TEXT_REFRESHING = "Refreshing...";
	/** The labels move at half the finger's distance. */
	private static final float FRICTION = 2.0f;
	/**
	 * Height of the header and footer, and also the pull needed to refresh. Example: at density 2
	 * this is 96 px.
	 */
	private static final int LABEL_HEIGHT_DP = 48;

	private final T mRefreshableView;
	private final TextView mHeader;
	private final TextView mFooter;
	private final int mLabelHeight;
	private final int mTouchSlop;

	private boolean mRefreshing = false;
	private boolean mBeingDragged = false;
	private boolean mPullingDown;
	private float mInitialX, mInitialY;

	private OnRefreshListener mOnRefreshListener;

	public interface OnRefreshListener {
		void onPullDownRefresh();

		void onPullUpRefresh();
	}

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Moves shorter than the slop count as taps, not drags.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mLabelHeight = (int) (LABEL_HEIGHT_DP * getResources().getDisplayMetrics().density);

		mHeader = createLabel(context);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mLabelHeight));
		// Runs before any subclass constructor body, so createRefreshableView must not rely on
		// subclass fields.
		mRefreshableView = createRefreshableView(context, attrs);
		// Height 0 with weight 1 gives the wrapped view all the space between the labels.
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		mFooter = createLabel(context);
		addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, mLabelHeight));
		// Negative padding keeps both labels just outside the visible area.
		setPadding(0, -mLabelHeight, 0, -mLabelHeight);
	}

	private TextView createLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setText(TEXT_PULL);
		return label;
	}

	/** Creates the wrapped view; called from the constructor. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its first item at the top. */
	protected abstract boolean isReadyForPullDown();

	/** True when the wrapped view shows its last item at the bottom. */
	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/** Ends the refresh and hides the labels again. */
	public void onRefreshComplete() {
		// Also called when a drag is released short, to snap back to rest.
		mRefreshing = false;
		mHeader.setText(TEXT_PULL);
		mFooter.setText(TEXT_PULL);
		// Scroll 0 is the rest position, with both labels hidden.
		scrollTo(0, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// During a refresh every touch goes to the wrapped view, and the labels stay where
		// startRefresh put them.
		if (mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			checkDrag(ev);
			break;
		default:
			// An up or cancel ends any drag.
			mBeingDragged = false;
			break;
		}
		// Once this is true, the rest of the gesture comes to onTouchEvent.
		return mBeingDragged;
	}

	/** Starts a drag once the finger has moved vertically at an end the wrapped view has reached. */
	private void checkDrag(MotionEvent ev) {
		float dy = ev.getY() - mInitialY;
		// The move must pass the slop and be more vertical than horizontal, so sideways swipes
		// stay with the child.
		if (!mBeingDragged && Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(ev.getX() - mInitialX)) {
			if (dy > 0 && isReadyForPullDown()) {
				mPullingDown = true;
				mBeingDragged = true;
			} else if (dy < 0 && isReadyForPullUp()) {
				mPullingDown = false;
				mBeingDragged = true;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing) {
			return false;
		}
		switch (ev.getAction()) {
		// Reached when no child took the down event; returning true keeps the gesture here.
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			checkDrag(ev);
			if (mBeingDragged) {
				// Example: a 100 px pull down gives scroll -50. The clamp stops each direction
				// from passing the rest position.
				int scroll = Math.round((mInitialY - ev.getY()) / FRICTION);
				scroll = mPullingDown ? Math.min(0, scroll) : Math.max(0, scroll);
				// The label switches to the release text once the scroll reaches one label height.
				scrollTo(0, scroll);
				(mPullingDown ? mHeader : mFooter).setText(Math.abs(scroll) >= mLabelHeight ? TEXT_RELEASE : TEXT_PULL);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				// With no listener, even a full pull only snaps back.
				if (Math.abs(getScrollY()) >= mLabelHeight && mOnRefreshListener != null) {
					startRefresh();
				} else {
					onRefreshComplete();
				}
			}
			return true;
		default:
			return true;
		}
	}

	/** Keeps the pulled label shown and tells the listener which end was pulled. */
	private void startRefresh() {
		mRefreshing = true;
		(mPullingDown ? mHeader : mFooter).setText(TEXT_REFRESHING);
		// Scrolling by one label height keeps just the pulled label in view.
		scrollTo(0, mPullingDown ? -mLabelHeight : mLabelHeight);
		if (mPullingDown) {
			mOnRefreshListener.onPullDownRefresh();
		} else {
			mOnRefreshListener.onPullUpRefresh();
		}
	}
}
