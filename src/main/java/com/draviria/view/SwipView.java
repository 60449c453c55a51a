/*
 * Treats any touch that ends more than 5 pixels from its start on either axis as a swipe.
 * ACTION_DOWN records the start, ACTION_MOVE tracks the latest point and ACTION_UP compares the
 * two, showing a short toast before calling the listener given to setSwipListener.
 */
package com.draviria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

public class SwipView extends RelativeLayout {

	private String TAG = SwipView.class.getSimpleName();
	/**
	 * 是否处于拖拽状态
	 */
	private boolean OnSlip = false;

	private float DownX;
	private float DownY;
	private float NowX;
	private float NowY;

	boolean bTouchedDown;
	float dx;
	float dy;
	float oldx;
	float oldy;
	float x2;
	float y2;

	public interface SwipListener {
		public abstract void onSwipListener();
	}

	private SwipListener mListener;

	public SwipView(Context context) {
		super(context);
	}

	public SwipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			OnSlip = true;
			DownX = event.getX();
			DownY = event.getY();
			NowX = DownX;
			NowY = DownY;
			break;

		case MotionEvent.ACTION_MOVE:
			NowX = event.getX();
			NowY = event.getY();
			break;

		case MotionEvent.ACTION_UP:
			OnSlip = false;
			NowX = event.getX();
			NowY = event.getY();
			// Strictly greater than 5: a release exactly 5 pixels away on both axes is not a
			// swipe.
			if ((Math.abs(NowX - DownX) > 5) || (Math.abs(NowY - DownY) > 5)) {
				Toast.makeText(getContext(), "remove display",
						Toast.LENGTH_SHORT).show();
				// The listener is called only if one has been set.
				if (mListener != null) {
					mListener.onSwipListener();
				}

			}

			break;

		// A cancelled gesture ends without the swipe check.
		case MotionEvent.ACTION_CANCEL:
			OnSlip = false;
			break;
		}

		// Returning true for every action claims the gesture, so the later MOVE and UP events keep
		// arriving here.
		return true;
	}

	public void setSwipListener(SwipListener listener) {
		mListener = listener;
	}

}
