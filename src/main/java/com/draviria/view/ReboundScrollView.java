/*
 * A ScrollView that, when dragged past its top or bottom, moves its first child by a fraction of
 * the finger travel and springs it back on release, while a header background moves at half that
 * rate to give depth. Positions recorded in onLayout are the rest positions. onTouchEvent shifts
 * the views with layout() and sets mShutSelfScroll so the ScrollView does not scroll while
 * stretched, and boundBack animates them back and clears the flags. dispatchTouchEvent stops
 * forwarding events and springs back when the finger leaves the view or drags too far down. The
 * top views must be set through the setters before the first layout, since onLayout reads them
 * whenever a content view exists.
 */
package com.draviria.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.teltelix.kiwi.R;

public class ReboundScrollView extends ScrollView {
	private static final String TAG = "ReboundScrollView";

	// 内容视图（第一个子视图）
	private View mContentView;

	// 顶部View
	private View mTopView;

	// 顶部背景
	private View mTopViewBkg;
	// 顶部内容
	private View mTopViewContent;

	// 顶部内容(背景固定)
	private View mTopViewContentFixed;

	// 移动因子, 是一个百分比, 比如手指移动了100px, 那么View就只移动40px↘
	// 控件滚动的距离 = MOVE_FACTOR *手指滑动距离
	private static final float MOVE_FACTOR = 0.4f;

	// 移动因子,背景应该比内容移动慢一点，看起来才有视觉差
	private static final float MOVE_FACTOR_BKG = 0.2f;

	// 松开手指后, 界面回到正常位置需要的动画时间
	private static final int ANIM_TIME = 300;
	private static final int ANIM_TIME_BKG = 300;
	private static final int ANIM_TIME_CONTENT = 300;

	// 手指按下时的Y值, 用于在移动时计算移动距离
	// 如果按下时不能上拉和下拉, 会在手指移动时更新为当前手指Y值
	private float startY;
	/**
	 * Y of the current gesture's down event, used for the downward drag limit in
	 * dispatchTouchEvent.
	 */
	private float startOriginalY = 0;

	// 用于记录正常的布局位置
	private Rect originalRect = new Rect();

	// 用于记录正常的布局位置(背景)
	private Rect originalRectBkg = new Rect();

	// 用于记录正常的布局位置(内容)
	private Rect originalRectContent = new Rect();

	// 用于记录正常的布局位置(内容固定)
	private Rect originalRectContentFixed = new Rect();

	// 手指按下的时候是否可以下拉
	private boolean canPullDown = false;

	// 手指按下的时候是否可以上拉
	private boolean canPullUp = false;

	// 在手指滑动的时候, 记录的y值, 用于计算每次move的距离
	private float lastY;

	// 在手指滑动的时候如果允许下拉或上拉, 记录isMoved为true, 当手指松开, 会执行回弹动画
	private boolean isMoved = false;
	/**
	 * Set only when the background was moved, so boundBack animates it only then; pulling up
	 * leaves it in place.
	 */
	private boolean isMovedBkg = false;

	// 为true时拦截自身滚动，不交给ScrollView处理
	private boolean mShutSelfScroll = false;

	public ReboundScrollView(Context context) {
		super(context);
	}

	public ReboundScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTopView(View view) {
		mTopView = view;
	}

	public void setTopViewBkg(View view) {
		mTopViewBkg = view;
	}

	public void setTopViewContent(View view) {
		mTopViewContent = view;
	}

	public void setTopViewContentFixed(View view) {
		mTopViewContentFixed = view;
	}

	/**
	 * 根据 XML 生成视图工作完成.该函数在生成视图的最后调用，在所有子视图添加完之后.
	 */
	@Override
	protected void onFinishInflate() {
		// Without children mContentView stays null and every touch method falls back to plain
		// ScrollView behaviour.
		if (getChildCount() > 0) {
			mContentView = getChildAt(0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// 一旦布局变化,表明子控件基本构造完成,记住控件的原始位置
		if (mContentView != null) {
			// 获得子View 的Left Top Right Bottom		
			originalRect.set(mContentView.getLeft(), mContentView.getTop(),
					mContentView.getRight(), mContentView.getBottom());

			originalRectBkg.set(mTopViewBkg.getLeft(), mTopViewBkg.getTop(),
					mTopViewBkg.getRight(), mTopViewBkg.getBottom());

			originalRectContent.set(mTopViewContent.getLeft(),
					mTopViewContent.getTop(), mTopViewContent.getRight(),
					mTopViewContent.getBottom());

			originalRectContentFixed.set(mTopViewContentFixed.getLeft(),
					mTopViewContentFixed.getTop(),
					mTopViewContentFixed.getRight(),
					mTopViewContentFixed.getBottom());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = true;
		if (mContentView == null) {
			result = super.dispatchTouchEvent(ev);
		} else {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				startOriginalY = ev.getY();
			}

			// 手指移出控件范围，或下滑超过顶部背景高度的一半时，不再分发事件，并回弹
			boolean isTouchOutOfScrollView = (ev.getY() >= getHeight())
					|| (ev.getY() <= 0)
					|| (ev.getY()
							- startOriginalY >= (((int) getResources()
							.getDimension(R.dimen.view_event_top_background_h) + (int) getResources()
							.getDimension(R.dimen.view_event_top_background_margin)) * 1 / 2));
			if (isTouchOutOfScrollView) {
				// Events past the limit are swallowed with result true, and ACTION_UP there never
				// reaches onTouchEvent, so the spring back happens here.
				if (isMoved) {
					boundBack();
				}
			} else {
				try {
					// An IllegalArgumentException from the ScrollView's handling is printed and
					// the event is reported as unhandled.
					result = super.dispatchTouchEvent(ev);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					result = false;
				}

			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mContentView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// 判断是否可以上拉或者下拉
				canPullDown = isCanPullDown();
				canPullUp = isCanPullUp();
				// 记录按下时的Y坐标
				startY = ev.getY();
				lastY = startY;
				startOriginalY = startY;

				break;

			case MotionEvent.ACTION_MOVE:
				// 如果不能下拉也不能上拉, 重置初始值
				if (!canPullDown && !canPullUp) {
					// Moving the start point with the finger makes deltaY measure only from where
					// an edge was reached.
					startY = ev.getY();
					lastY = startY;
					canPullDown = isCanPullDown();
					canPullUp = isCanPullUp();
					// 重置后跳过后面代码,进行下一次滑动准备
					break;
				}

				// 准备移动view
				float nowY = ev.getY();
				// deltaY是当前总的移动值,正值代表下滑,负值代表上拉
				int deltaY = (int) (nowY - startY);
				// 每次窗口移动的量
				int moveY = (int) (nowY - lastY);
				// 备份当前Y,便于后面计算moveY
				lastY = nowY;

				// 如果在前面判断可以下拉, 那么只允许下拉和往上恢复
				boolean bPullDownFromTop = canPullDown && deltaY > 0;
				// 如果在前面判断可以上拉, 那么只允许向上拉和向下恢复
				boolean bPullUpFromBottom = canPullUp && deltaY < 0;

				// 判断可以移动
				boolean shouldMove = bPullDownFromTop || bPullUpFromBottom
						|| (canPullUp && canPullDown);

				// 对实际滑动距离做缩小, 造成用力拉的感觉
				if (shouldMove) {
					// A deltaY of 100 moves the content 40px and the background 20px; the casts
					// truncate toward zero.
					int offset = (int) (deltaY * MOVE_FACTOR);
					int offsetBkg = (int) (deltaY * MOVE_FACTOR_BKG);
					mContentView.layout(originalRect.left, originalRect.top
							+ offset, originalRect.right, originalRect.bottom
							+ offset);

					// 向上拉的时候背景不动
					if (!bPullUpFromBottom) {
						mTopViewBkg.layout(originalRectBkg.left,
								originalRectBkg.top + offsetBkg,
								originalRectBkg.right, originalRectBkg.bottom
										+ offsetBkg);
						isMovedBkg = true;
					}
					// While stretched, the ScrollView's own onTouchEvent is skipped so it does not
					// scroll at the same time.
					mShutSelfScroll = true;
					// 记录移动了view
					isMoved = true;
				} else {
					mShutSelfScroll = false;
				}
				break;

			case MotionEvent.ACTION_UP:

				boundBack();

				break;

			default:
				break;
			}
		}

		return mShutSelfScroll ? true : super.onTouchEvent(ev);
	}

	// 回弹
	private void boundBack() {
		if (isMoved) {
			// Deltas are relative to the position set by layout just below, so a content view with
			// rest top 0 stretched to top 40 slides from +40 back to 0.
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					mContentView.getTop(), originalRect.top);
			anim.setDuration(ANIM_TIME_CONTENT);
			mContentView.startAnimation(anim);

			// 设置回到正常的布局位置
			mContentView.layout(originalRect.left, originalRect.top,
					originalRect.right, originalRect.bottom);
			if (isMovedBkg) {
				// The background moves only downward, so its offset is taken as a positive
				// distance animated back to 0.
				TranslateAnimation animBkg = new TranslateAnimation(0, 0,
						Math.abs(originalRectBkg.top - mTopViewBkg.getTop()),
						0);
				animBkg.setDuration(ANIM_TIME_BKG);
				mTopViewBkg.startAnimation(animBkg);

				// 设置回到正常的布局位置
				mTopViewBkg.layout(originalRectBkg.left, originalRectBkg.top,
						originalRectBkg.right, originalRectBkg.bottom);
			}



			// 将标志位设回false
			canPullDown = false;
			canPullUp = false;
			isMoved = false;
			isMovedBkg = false;

			mShutSelfScroll = false;
		}
	}

	// 判断是否滚动到顶部
	private boolean isCanPullDown() {
		// True at scroll 0, or when the content ends above the viewport bottom, so content shorter
		// than the view can be pulled both ways.
		return (getScrollY() == 0 || mContentView.getHeight() < getHeight()
				+ getScrollY());
	}

	// 判断是否滚动到底部
	private boolean isCanPullUp() {
		// At the bottom when the content height is no more than the viewport bottom: content 1500,
		// view 800, scroll 700 gives 1500 <= 1500, so it is true.
		return (mContentView.getHeight() <= getHeight() + getScrollY());
	}
}
