/*
 * Shows a looping animated scene with rotating tip text while the app waits for its first sync, or
 * forwards at once to HomeActivity when IOUtils.checkLogined() is true. onCreate starts a
 * three-step cycle on mHandler, each message swapping the GIF and scheduling the next after eight
 * seconds. When KiwiManager sends a launch notice, notify cancels the cycle, releases the GIF and
 * opens HomeActivity. The handler and notify share drawableGif: once it is null, the cycle stops
 * rescheduling itself.
 */
package com.draviria.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifDrawable;
import com.draviria.base.BaseActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.teltelix.kiwi.R;

public class LoadingAnimActivity extends BaseActivity implements KiwiManager.KiwiDataNotifyListener{

	private TextView textView;
	private int text_num = 0;
	/**
	 * Tip strings shown in turn; text_num indexes into this array and wraps to 0 after the last
	 * entry.
	 */
	private int[] texts={R.string.text1,R.string.text2,R.string.text3,R.string.text4,R.string.text5,R.string.text6,R.string.text7,R.string.text8};
	/**
	 * Delay in milliseconds between scene changes, so the full three-scene cycle takes 24 seconds.
	 */
	private final int duration = 8000;
	private ImageView img = null;
	private GifDrawable drawableGif=null;
	private LinearLayout l;
	// cycles the scenes and the tip texts while the first sync runs
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null GIF means exit() has run, so returning here without scheduling a message ends
			// the cycle.
			if (drawableGif == null) {
				return;
			}
			
			switch (msg.what) {
			case 1:
				if (drawableGif != null) {
					drawableGif.setGifImage(getResources(), R.drawable.scene02);
				}
				// Advance to the next tip, wrapping with eight entries: text_num 7 becomes 8,
				// which resets to 0.
				text_num++;
				if (text_num >= texts.length) {
					text_num =0;
				}
				textView.setText(texts[text_num]);
				
				// mHandler is set to null in onDestroy, so this check stops a late message from
				// scheduling another after the activity is gone.
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(2, duration);
				}
				break;
			case 2:
				if (drawableGif != null) {
					drawableGif.setGifImage(getResources(), R.drawable.scene03);
				}
				text_num++;
				if (text_num >= texts.length) {
					text_num =0;
				}
				textView.setText(texts[text_num]);
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(3, duration);
				}
				break;
			case 3:
				if (drawableGif != null) {
					drawableGif.setGifImage(getResources(), R.drawable.scene01);//change background
				}
				text_num++;
				if (text_num >= texts.length) {
					text_num =0;
				}
				textView.setText(texts[text_num]);
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(1, duration);
				}
				break;
			default:
				break;
			}
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(IOUtils.checkLogined()){
			Bundle bundle = new Bundle();
			bundle.putBoolean("from_loading", true);
			Intent intent = new Intent();
			intent.setClass(this, HomeActivity.class);
			// Passes any saved state on to HomeActivity as extras.
			if (savedInstanceState != null) {
				intent.putExtras(savedInstanceState);
			}
			
			startActivity(intent);
			finish();
		}else{

			// Records under the logged-in email that this loading screen has been shown.
			if(KiwiManager.sessionManager.isLogin())
				IOUtils.savePreferenceValue(KiwiManager.sessionManager.getSelfUser().getLoginEmail(), "loaded");
			setContentView(R.layout.loading_anim);
			TextView prepareView = (TextView) findViewById(R.id.prepare_calendar);
			prepareView.setTypeface(ViewUtils.getMediumTypeface());
			l = (LinearLayout) findViewById(R.id.gifview_show);
			// sw and sh must be read before setDrawable, which sizes the image view from them.
			sw = getResources().getDrawable(R.drawable.scene01).getIntrinsicWidth();
			sh = getResources().getDrawable(R.drawable.scene01).getIntrinsicHeight();
			
			// Any value other than -1 is taken as a finished sync, so the animation is skipped and
			// HomeActivity opens.
			if(KiwiManager.syncManager.syncSuccess() !=-1 ){
				Bundle bundle = new Bundle();
				bundle.putBoolean("from_loading", true);
				Intent intent = new Intent();
				intent.setClass(this, HomeActivity.class);
				if (savedInstanceState != null) {
					intent.putExtras(savedInstanceState);
				}
				
				startActivity(intent);
				finish();
			}
			// Registered here and removed in onDestroy, so a launch notice reaches this screen
			// only while it exists.
			KiwiManager.addNotifyListener(this);
			setDrawable(R.drawable.scene01);
			textView = (TextView) findViewById(R.id.text);
			textView.setTypeface(ViewUtils.getLightTypeface());
			textView.setText(texts[text_num]);
			// Starts the cycle: message 1 shows scene02, 2 shows scene03 and 3 returns to scene01.
			mHandler.sendEmptyMessageDelayed(1, duration);
			
		}
	
	}
	private int sw;
	private int sh;
	/**
	 * Frees the previous GIF, then puts a new looping one behind a fresh ImageView at twice
	 * scene01's intrinsic size, replacing every child of the container.
	 */
	private void setDrawable(int resourceid){
		destroyDrawable();
		drawableGif = new GifDrawable();
		drawableGif.setGifImage(getResources(), resourceid);
		drawableGif.setLoopAnimation();
		img = new ImageView(this);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(sw*2, sh*2);
		img.setLayoutParams(p);
		img.setBackgroundDrawable(drawableGif);
		l.removeAllViews();
		l.addView(img);
	}
	
	private void destroyDrawable(){
		if (drawableGif != null) {
			drawableGif.destroy();
			
		}
		drawableGif = null;
		
	}

	private void exit() {
		destroyDrawable();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		KiwiManager.removeNotifyListener(this);
		mHandler = null;
	}
	@Override
	public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
		LogUtils.d("KiwiDataNotifyType ... loading %s", notifyType);
		switch (notifyType) {
		case KiwiDataNotifyTypeLaunch:
			// Pending scene messages are removed first so none swaps the GIF while the screen
			// closes.
			mHandler.removeMessages(1);
			mHandler.removeMessages(2);
			mHandler.removeMessages(3);
			ViewUtils.runInHandlerThread(new Runnable() {
				@Override
				public void run() {
					exit();
					final Bundle bundle = new Bundle();
					bundle.putBoolean("from_loading", true);
					JumpCenter.Jump2HomeActivity(LoadingAnimActivity.this, -1, bundle);
					finish();
				}
			});
			
			break;
		default:
			break;
		}
	}
	
	
}
