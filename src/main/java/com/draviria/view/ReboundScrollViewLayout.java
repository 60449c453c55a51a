package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Hosts a {@link ReboundScrollView} and watches one view inside it (the stay view): once scrolling
 * carries the stay view past the top of the scroll view, a pinned copy should be shown in its place,
 * and hidden again when the stay view comes back. The listener is told at each such change.
 */
public class ReboundScrollViewLayout extends FrameLayout {

	private View mStayView;
	private ReboundScrollView mScrollView;
	private StayViewListener mListener;
	private boolean mStayShown = false;

	public interface StayViewListener {
		void onStayViewShow();

		void onStayViewGone();
	}

	public ReboundScrollViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The stay view must lie inside the scroll view, and the listener must not be null.
	 */
	public void setStayView(View stay, ReboundScrollView scrollView, StayViewListener listener) {
		mStayView = stay;
		mScrollView = scrollView;
		mListener = listener;
		// Checked before each frame, which also catches the moves the rebound makes by relayout.
		mScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				checkStayView();
				// true lets the frame be drawn.
				return true;
			}
		});
		// Checked now as well, so the state matches the current scroll before the next frame.
		checkStayView();
	}

	/** Top of the stay view relative to the visible top of the scroll view. */
	private int stayViewTop() {
		int top = 0;
		View v = mStayView;
		// Sums the tops of the stay view and its parents up to the scroll view. Example: stay top
		// 120 in a child at 200, with scroll 350, gives -30, so the pinned copy shows.
		while (v != mScrollView) {
			top += v.getTop();
			ViewParent parent = v.getParent();
			if (!(parent instanceof View)) {
				break;
			}
			v = (View) parent;
		}
		return top - mScrollView.getScrollY();
	}

	private void checkStayView() {
		boolean shown = stayViewTop() < 0;
		// The listener hears only of changes, not of every frame.
		if (shown != mStayShown) {
			mStayShown = shown;
			if (shown) {
				mListener.onStayViewShow();
			} else {
				mListener.onStayViewGone();
			}
		}
	}
}
