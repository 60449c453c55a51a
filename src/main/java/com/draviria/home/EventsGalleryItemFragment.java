/*
 * Shows one page of an events gallery: the weather for the page, its list of events, and two
 * banners that invite the user to link a Facebook or Google account. The view is built once in
 * onCreate, so setListItem and setNotifyDataChange must be called before onCreateView for the list
 * and weather to be filled. Four preference keys decide which banners may appear. When both may
 * appear, a weakly-referenced handler swaps them every 15 seconds. Close buttons and onFinish
 * write those keys, and onFinish also starts an account sync through setAccount.
 */
package com.draviria.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draviria.adapter.EventsGalleryAdapter2;
import com.draviria.adapter.EventsListAdapter;
import com.draviria.adapter.ListItem;
import com.draviria.event.KiwiEvent;
import com.draviria.login.ThirdLoginManager;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiSessionManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.SysUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.view.PlendarBuilder;
import com.draviria.view.interfac.NotifyDataChange;
import com.draviria.weather.KiwiWeather;
import com.teltelix.kiwi.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class EventsGalleryItemFragment extends Fragment implements EventsGalleryAdapter2.UpdateEventsGalleryItemFragment {

	private TextView degree; 
	private ImageView weatherImg;
	private ListView eventList;
	private FrameLayout bind_fb;
	private FrameLayout bind_google;
	/**
	 * Inflated once in onCreate and returned from every onCreateView call, so it is detached from
	 * any earlier parent before it is returned.
	 */
	private View mMainView;
	private ImageView empty;
	
	
	/**
	 * Supplies both the weather and the list adapter; while it is null, onCreateView leaves the
	 * list and the weather views untouched.
	 */
	private ListItem mListItem;
	/**
	 * Told to refresh after a banner is closed or a binding finishes.
	 */
	private NotifyDataChange mNodity;
	
	
	/**
	 * Message code for the banner swap; it is removed before each first post so that two swap
	 * cycles never run at once.
	 */
	private static final int CHANGE_FACEBOOK_GOOGLE = 0x1234;
	/**
	 * Set to null when a banner is closed or the fragment is destroyed, and that ends the swap
	 * cycle for this fragment.
	 */
	private MyInnerHandler mHandler = new MyInnerHandler(this);
	
	/**
	 * Indexed directly by KiwiWeather.getType(), so the type must lie in 0 to 12 for its icon to
	 * be found.
	 */
	public int[] wea_ids = new int[]{
	    		  R.drawable.ic_weather_small_0, 
	    		  R.drawable.ic_weather_small_1, 
	    		  R.drawable.ic_weather_small_2, 
	    		  R.drawable.ic_weather_small_3, 
	    		  R.drawable.ic_weather_small_4, 
	    		  R.drawable.ic_weather_small_5, 
	    		  R.drawable.ic_weather_small_6, 
	    		  R.drawable.ic_weather_small_7, 
	    		  R.drawable.ic_weather_small_8, 
	    		  R.drawable.ic_weather_small_9, 
	    		  R.drawable.ic_weather_small_10, 
	    		  R.drawable.ic_weather_small_11, 
	    		  R.drawable.ic_weather_small_12
	    		};
	
	public EventsGalleryItemFragment(){
		
		
	}
	
	
	public void setListItem(ListItem li){
		this.mListItem = li;
		
	}
	
	public void setmGalleryh(int mGalleryh){
		
	}
	
	public void setNotifyDataChange(NotifyDataChange nodity){
		this.mNodity = nodity;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null parent is passed so the view is not attached here; the Fragment framework
		// attaches whatever onCreateView returns.
		mMainView = View.inflate(getActivity(), R.layout.event_gallery_item, null);
		degree = (TextView)mMainView.findViewById(R.id.weather_degree);
		weatherImg = (ImageView)mMainView.findViewById(R.id.weather_img);
		bind_fb = (FrameLayout)mMainView.findViewById(R.id.bind_facebook);
		bind_google = (FrameLayout)mMainView.findViewById(R.id.bind_google);
		eventList = (ListView)mMainView.findViewById(R.id.event_list);
		empty = (ImageView)mMainView.findViewById(R.id.empty);
		
		
		// Each banner spans the screen width less rp(62), and its height keeps the aspect ratio of
		// the Facebook drawable. For example, a 900-pixel width and a 600x200 drawable give
		// 900*200/600 = 300. The multiply comes before the divide so that integer division does
		// not lose precision.
		ViewGroup.LayoutParams f_params = bind_fb.getLayoutParams();
		
		int h = getActivity().getResources().getDrawable(com.teltelix.kiwi.R.drawable.ic_bind_facebook).getIntrinsicHeight();
		int w = getActivity().getResources().getDrawable(com.teltelix.kiwi.R.drawable.ic_bind_facebook).getIntrinsicWidth();
		f_params.width = SysUtils.WIDTH - ViewUtils.rp(62);
		int height = (SysUtils.WIDTH - ViewUtils.rp(62))*h/w;
		f_params.height = height;
		
		// The Google banner takes the same height as the Facebook banner, so swapping the two does
		// not shift the layout.
		ViewGroup.LayoutParams g_params = bind_google.getLayoutParams();
		
		g_params.width = SysUtils.WIDTH - ViewUtils.rp(62);
		g_params.height = height;
		degree.setTypeface(ViewUtils.getLightTypeface());
	
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//fb绑定按钮存在时，google必然不可见
		if (LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind_always")) 
				&& LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind"))) {
			
			bind_fb.setVisibility(View.VISIBLE);
			
		} else {
			
			bind_fb.setVisibility(View.GONE);
			
		}
		
		//google按钮存在时，fb必然不可见
		if (LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind_always")) && LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind"))) {
			bind_google.setVisibility(View.VISIBLE);
			
		} else {
			
			bind_google.setVisibility(View.GONE);
			
		}
		
		// When both banners are allowed, Facebook shows first and the first swap is due 15000 ms
		// later; after that the handler keeps re-posting itself.
		if (bind_fb.getVisibility() == View.VISIBLE && bind_google.getVisibility() == View.VISIBLE) {
			
			bind_fb.setVisibility(View.VISIBLE);
			bind_google.setVisibility(View.GONE);
			Message msg = new Message();
			mHandler.removeMessages(CHANGE_FACEBOOK_GOOGLE);
			msg.what = CHANGE_FACEBOOK_GOOGLE;
			/* fb、google动态显示，目前是每隔十五秒钟变换一次 */
			mHandler.sendMessageDelayed(msg, 15000);
			
		}
		
		// Runs on every onCreateView call and replaces the listeners that were set on the reused
		// views.
		initListener();
		
		if(mListItem != null){
			
			KiwiWeather kiwiWeather_item = mListItem.getWeather();
			if (kiwiWeather_item != null) {
				
				degree.setText(kiwiWeather_item.getTempDes());
				weatherImg.setImageResource(wea_ids[kiwiWeather_item.getType()]);
				
			}
			// The empty image shows in place of the list whenever the adapter has no rows.
			eventList.setEmptyView(empty);
			eventList.setAdapter(mListItem.getAdapter());
			eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (mListItem != null) {
						// The row position indexes the same adapter that fills the list. The
						// tapped event goes to ViewEventActivity as a Serializable under the
						// "event" key.
						KiwiEvent item = mListItem.getAdapter()
								.getItem(position);
						Bundle bundle = new Bundle();
						
						bundle.putSerializable("event", item);
						JumpCenter.Jump2Activity(getActivity(),
								ViewEventActivity.class, -1, bundle);
						
					}
				}
	
			});
			
		}
		
		// Android refuses to add a view that already has a parent, so the reused view is detached
		// before it is handed back.
		ViewGroup parent = (ViewGroup) mMainView.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}
		return mMainView;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending swap so that the handler does not fire after the fragment is gone.
		if (mHandler != null) {
			
			mHandler.removeMessages(CHANGE_FACEBOOK_GOOGLE);
			mHandler = null;
			
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d("EventsgalleryItemFragment...onActivityResult %s",requestCode);
		// Only request code 17 with RESULT_OK and non-null data reaches the OAuth check, using the
		// "account_result_key" extra.
		if(requestCode == 17){
			if(resultCode == Activity.RESULT_OK){
				if(data!=null){
					String key = data.getStringExtra("account_result_key");
					ThirdLoginManager.getManager().checkOaut(key);
					
				}
			}
			
		}
	}
	
	
	/**
	 * Static, and holds the fragment only weakly, so queued swap messages do not keep the fragment
	 * alive.
	 */
	static class  MyInnerHandler extends Handler {
		WeakReference<EventsGalleryItemFragment> mFrag;

		MyInnerHandler(EventsGalleryItemFragment aFragment) {
			mFrag = new WeakReference<EventsGalleryItemFragment>(aFragment);
		}
		
		@Override
		public void handleMessage(Message message) {
			EventsGalleryItemFragment theFrag = mFrag.get();
			switch (message.what) {
			case CHANGE_FACEBOOK_GOOGLE:
				// While all four keys are still empty, the handler swaps the banners and posts the
				// next swap. Once any key is set, it hides each banner whose own keys are set and
				// posts nothing more, which ends the cycle.
				if (LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind_always")) && LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind")) && LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind_always")) 
						&& LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind"))) {
					// A swap happens only when exactly one banner is visible; in any other state
					// the visibility stays as it is, but the next swap is still posted.
					if (theFrag.bind_fb.getVisibility() == View.VISIBLE && theFrag.bind_google.getVisibility() == View.GONE) {
						
						theFrag.bind_fb.setVisibility(View.GONE);
						theFrag.bind_google.setVisibility(View.VISIBLE);
						
					} else if(theFrag.bind_fb.getVisibility() == View.GONE && theFrag.bind_google.getVisibility() == View.VISIBLE) {
						
						theFrag.bind_fb.setVisibility(View.VISIBLE);
						theFrag.bind_google.setVisibility(View.GONE);
						
					}
					
					Message msg = new Message();
					msg.what = CHANGE_FACEBOOK_GOOGLE;
					/* fb、google动态显示，目前是每隔十五秒钟变换一次 */
					theFrag.mHandler.sendMessageDelayed(msg, 15000);
					
				} else {
					
					if (!LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind_always")) || !LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind"))) {
						
						theFrag.bind_fb.setVisibility(View.GONE);
						
					}
					
					if (!LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind_always")) || !LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind"))) {
						
						theFrag.bind_google.setVisibility(View.GONE);
						
					}
				}
				
				break;

			default:
				break;
			}
			
		}
		
	}
	
	/**
	 * A tap on either banner opens the binding flow only when the session mode is online;
	 * otherwise it shows the network warning. When sessionManager is null, a tap does nothing
	 * after the analytics log.
	 */
	public void initListener() {
		
		bind_fb.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebUtils.logFlurryEvent("connect_FB_click");
				if (KiwiManager.sessionManager != null) {
					
					if (KiwiManager.sessionManager.getMode() == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline) {
						
						if (getActivity() instanceof HomeActivity) {
							
							((HomeActivity)getActivity()).bindFacebook();
							
						}
						
					} else {
						
						showMegForNetworkDialog();
						
					}
					
				}
				
			}
			
		});
		
		
		
		bind_google.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebUtils.logFlurryEvent("connect_google_click");
				if (KiwiManager.sessionManager != null) {
					
					if (KiwiManager.sessionManager.getMode() == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline) {
						
						if (getActivity() instanceof HomeActivity) {
							
							((HomeActivity)getActivity()).getBindGoogleHelper().showGoogleAccountDialog();
							
						}
						
					} else {
						
						showMegForNetworkDialog();
						
					}
					
				}
				
			}
			
		});
		
		
		
		// Hides the close button's direct parent and saves "close_fb_bind_always" so that Facebook
		// stays hidden in later views. It shows the Google banner if its keys allow, then stops
		// the swap cycle by removing the pending message and dropping the handler.
		bind_fb.findViewById(R.id.bind_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				if (parent != null) {
					
				    if(mNodity != null){
				    	mNodity.notifyDataChanged();
				    }
						
					IOUtils.savePreferenceValue("close_fb_bind_always", "close");
					
					parent.setVisibility(View.GONE);
					
					if (LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind_always")) && LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind")))  {
						
						bind_google.setVisibility(View.VISIBLE);
						
					}
					
					if (mHandler != null) {
						
						mHandler.removeMessages(CHANGE_FACEBOOK_GOOGLE);
						mHandler = null;
						
					}
				}
				
			}
			
		});
		
		
		
		// Mirrors the Facebook close button: it saves "close_google_bind_always" and brings the
		// Facebook banner back if its keys allow.
		bind_google.findViewById(R.id.bind_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View parent = (View) v.getParent();
				if (parent != null) {
					
					if(mNodity != null){
						mNodity.notifyDataChanged();
					}
					
					IOUtils.savePreferenceValue("close_google_bind_always", "close");
					
					parent.setVisibility(View.GONE);
					
					if (LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind_always")) && LangUtils.isEmpty(IOUtils.getPreferenceValue("close_fb_bind")))  {
						
						bind_fb.setVisibility(View.VISIBLE);
						
					}
					
					if (mHandler != null) {
						
						mHandler.removeMessages(CHANGE_FACEBOOK_GOOGLE);
						mHandler = null;
						
					}
				}
				
			}
			
		});
		
	}

	/**
	 * Notifies the adapter and then sets it on the list again, so the list rebuilds from
	 * mListItem's current data.
	 */
	@Override
	public void updateEventsGalleryItemFragment() {
		
		if(mListItem != null){
			eventList.setEmptyView(empty);
			EventsListAdapter adapter = mListItem.getAdapter();
			if(adapter != null){
				adapter.notifyDataSetChanged();
				eventList.setAdapter(mListItem.getAdapter());
			}
			
		}
		
	}
	
	/**
	 * Expects "ret" to hold the target name and "value" to hold an Integer connection id. The sync
	 * starts at once, while the banner changes go through ViewUtils.runInHandlerThread.
	 */
	public void onFinish(HashMap<String, Object> dict) {
		
		if (dict !=null) {
			final String target = (String)dict.get("ret");
			 int conn_id = (Integer) dict.get("value");
			
			setAccount(conn_id, target);
			ViewUtils.runInHandlerThread(new Runnable() {
				
				@Override
				public void run() {
					/* 添加关闭社交网站的绑定 */
					if (!LangUtils.isEmpty(target)) {
						
						if (target.equals("facebook")) {
							
							WebUtils.logFlurryEvent("connect_FB_finish");
							
							bind_fb.setVisibility(View.GONE);
							IOUtils.savePreferenceValue("close_fb_bind", "close");
							
							// Only "close_google_bind" is checked here, not
							// "close_google_bind_always".
							if (LangUtils.isEmpty(IOUtils.getPreferenceValue("close_google_bind"))) {
								
								bind_google.setVisibility(View.VISIBLE);
								
							}
							
						}
						else if (target.equals("google")) {
							
							// A finished Google binding hides only the Google banner; the Facebook
							// banner is left as it is.
							WebUtils.logFlurryEvent("connect_google_finish");
							
							bind_google.setVisibility(View.GONE);
							IOUtils.savePreferenceValue("close_google_bind", "close");
							
						}
						
						mNodity.notifyDataChanged();
					}
					
				}
			});
		}
	}

	/**
	 * Syncs with the given target and connection id; only if that succeeds does it start a general
	 * sync, whose result is ignored.
	 */
	public void setAccount(int conn_id, String target) {
		
		KiwiManager.settingManager.syncDataWithTarget(target, conn_id, new KiwiManager.KiwiSyncListener(){

			@Override
			public void onFinish(boolean result, String msg) {
				if(result){
					KiwiManager.settingManager.syncDataWithCallback(new KiwiManager.KiwiSyncListener()
					{

						@Override
						public void onFinish(boolean result, String msg) {
						
							
						}
						
						
					});
				}
			}
			
		});
		
	}
	
	
	/**
	 * Warns that the network is needed; because the dialog cannot be cancelled, only its single
	 * button dismisses it.
	 */
	public void showMegForNetworkDialog(){
		
		PlendarBuilder builder = new PlendarBuilder(getActivity());
		
		builder.setMessage(getString(R.string.warning_for_network));
		builder.setPositiveButton(getString(R.string.ok_for_network_warning), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		AlertDialog dlg = builder.create(); 
		dlg.setCancelable(false);
		dlg.show();
		
	}
}
