/*
 * Adds a sliding side menu to BaseActivity. onCreate attaches a SlidingMenu that holds a LeftView,
 * and the title-bar hooks toggle that menu instead of going back when it sits on their side. The
 * open and close callbacks keep two state flags, and closing also hides the news-feed badge and
 * calls markNewsFeed.
 */
package com.draviria.base;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.draviria.sliding.lib.SlidingMenu;
import com.draviria.view.LeftView;

public abstract class SlidingMenuActivity extends BaseActivity implements SlidingMenu.OnOpenedListener, SlidingMenu.OnClosedListener{
	
	private SlidingMenu mSlidMenu = null;
	private LeftView mLeftView;
	private boolean isOpened = false, isClosed = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidMenu = new SlidingMenu(this);
		mSlidMenu.setMode(0);
		mSlidMenu.setTouchModeAbove(0);
		mSlidMenu.setBehindScrollScale(0.0f);
		mSlidMenu.setFadeEnabled(true);
		mSlidMenu.setFadeDegree(0.0f);
		mSlidMenu.setShadowWidth(50);
		mSlidMenu.setSlidingEnabled(true);
		mSlidMenu.setOnClosedListener(this);
		DisplayMetrics localDisplay = this.getResources().getDisplayMetrics();
		int width = localDisplay.widthPixels;
		// The content keeps a fifth of the screen width visible while the menu is open; a
		// 1080-pixel screen leaves 216 pixels.
		mSlidMenu.setBehindOffset(width/5);
		
		mLeftView = new LeftView(this);
		mSlidMenu.setMenu(mLeftView.getView());
		mSlidMenu.setOnOpenedListener(this);
		setSlidingMenu(mLeftView);
		
		mSlidMenu.attachToActivity(this, 0);
	}
	
	
	

	public void initUI() {
	}

	protected void setMenuTitle(String menuTitle) {
	}

	@Override
	protected void onRightClick(View v) {
		// mode 1: menu on the right side
		if (mSlidMenu.getMode() == 1) {
			mSlidMenu.toggle(true);
		} else {
			super.onRightClick(v);
		}
	}

	@Override
	public void onOpened() {
		isOpened = true;
		isClosed = false;
	}
	
	@Override
	public void onClosed() {
		// Both state flags are updated together so they always agree.
		isOpened = false;
		isClosed = true;
		setNewsFeedNotiCircleVisible(false);
		mLeftView.markNewsFeed();
	}

	public boolean isOpened() {
		return isOpened;
	}

	public boolean isClosed() {
		return isClosed;
	}

	@Override
	protected boolean onLeftClick(View v) {
		// Returning true tells BaseActivity that the tap was handled, so onBackPressed is not
		// called while the menu is on the left.
		boolean returnValue = true;
		// mode 0: menu on the left side
		if (mSlidMenu.getMode() == 0) {
			mSlidMenu.toggle(true);
			if (!mLeftView.newsFeedIsOpen) {
				mLeftView.openNewsFeed();
			}
		} else {
			returnValue = super.onLeftClick(v);
		}
		return returnValue;
	}

	protected void setMenuSide(int side) {
		mSlidMenu.setMode(side);
	}

	/**
	 * With canShow set, the title button on the menu's side is shown and the other one is hidden.
	 * Without it, sliding is turned off and showContent is called to bring the content view back.
	 */
	protected void setMenuCanShow(boolean canShow) {
		if (canShow) {
			if (mSlidMenu.getMode() == 0) {
				this.getLeftButton().setVisibility(View.VISIBLE);
				this.getRightButton().setVisibility(View.GONE);
			} else {
				this.getRightButton().setVisibility(View.VISIBLE);
				this.getLeftButton().setVisibility(View.GONE);
			}
		}
		mSlidMenu.setSlidingEnabled(canShow);
		if (!canShow) {
			mSlidMenu.showContent(false);
		}
	}

	protected void openMenu() {
		mSlidMenu.showMenu();
	}
	
	/**
	 * onCreate already passes its own LeftView here. Replacing it changes the view that onClosed
	 * and onLeftClick use, not the menu view already attached.
	 */
	public void setSlidingMenu(LeftView leftView) {
		this.mLeftView = leftView;
	}
	
	public LeftView getSlidingMenu() {
		return this.mLeftView;
	}
}
