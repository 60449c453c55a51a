/*
 * Builds the side menu panel by inflating a layout that holds the user header, a collapsible news
 * feed list, a labels row, and settings and feedback entries, and keeps references to those child
 * views. LeftView itself lays out nothing; callers place the panel returned by getView. Each
 * constructor runs init to wire views and listeners, then initData to fill in the name, email,
 * news feed and photo from KiwiManager. The open state of the feed section lives in
 * newsFeedIsOpen, and openNewsFeed and onClick change it together with the arrow rotation, the
 * list visibility and the section's layout weight. The context is held in a static field shared by
 * all instances and must be an Activity, and for updateNewsFeed a SlidingMenuActivity.
 */
package com.draviria.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.adapter.NewsFeedAdapter;
import com.draviria.base.BaseActivity;
import com.draviria.base.SlidingMenuActivity;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiLabel;
import com.draviria.home.SettingCalendarActivity;
import com.draviria.home.label.ManageLabelsActivity;
import com.draviria.home.setting.SettingsActivity;
import com.draviria.home.setting.UserinfoEditActivity;
import com.draviria.manageevent.ViewEventActivity;
import com.draviria.manager.KiwiManager;
import com.draviria.newsfeed.KiwiNewsFeed;
import com.draviria.pic.PalendarPicHandler;
import com.draviria.user.KiwiEmail;
import com.draviria.utils.JumpCenter;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.view.refresh.PullToRefreshBase;
import com.draviria.view.refresh.PullToRefreshListView;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("NewApi")
public class LeftView extends View implements View.OnClickListener {

    /**
     * Static, so each new LeftView overwrites it and mGetContext returns the context of the most
     * recently constructed panel.
     */
    private static Context mContext;
    private View mView;
    private View mUserinfo;
    private RingView mPhoto;
    private TextView mUser_name;
    private TextView mUser_email;
    private LinearLayout mNewsFeed_layout;
    private PullToRefreshListView mNewsFeed_listView;
    private ImageView mNewsfeed_arrow;
    private RelativeLayout mNewsFeed_title;
    private RelativeLayout mLabel_title;
    private TextView mSetting;
    private TextView mFeedback;
    private TextView mNewsFeed_text;
    private TextView mLabel_text;

    private ArrayList<KiwiLabel> mKiwiLabelList;
    private NewsFeedAdapter mNewsFeedAdapter;

    /**
     * True while the news feed section is expanded; the arrow is rotated 90 degrees when open and
     * 0 degrees when closed.
     */
    public boolean newsFeedIsOpen = false;
    private LinearLayout mNew_list_layout;
    /**
     * Hidden on a pull-up refresh and whenever updateNewsFeed receives a non-empty list.
     */
    private ProgressBar mProgressBar;
    
    /**
     * Border width read from the setting_photo_circle_w dimension and passed through ViewUtils.rp
     * wherever it is used.
     */
    private int c_w;
    private int circle_w;
    /**
     * Inner radius of the photo ring, computed once in init from the width of the placeholder
     * drawable.
     */
    private int radius;

    public LeftView(Context context) {
        super(context);
        mContext = context;
        init();
        initData();
    }

    public LeftView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
        initData();

    }

    public LeftView(Context context, AttributeSet attrs,
                    int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
        initData();
    }


    public void onResume(){
    }

    public void init() {
        // Inflated with no parent, so the panel is not a child of this View; getView hands it to
        // the caller to attach.
        mView = inflate(mContext, R.layout.p_left_view, null);
        mUserinfo = mView.findViewById(R.id.userinfo);
        mPhoto = (RingView) mView.findViewById(R.id.photo);
        mUser_name = (TextView) mView.findViewById(R.id.user_name);
        mUser_email = (TextView) mView.findViewById(R.id.user_email);
        mUserinfo.setOnClickListener(this);

        mUser_name.setTypeface(ViewUtils.getLightTypeface());
        mUser_email.setTypeface(ViewUtils.getLightTypeface());

        mPhoto.setImageByRes(R.drawable.ic_register_def_photo);
        mPhoto.needScaleBitmap(true);
        
        c_w = (int) getResources().getDimension(R.dimen.setting_photo_circle_w);
        circle_w = getResources().getDrawable(R.drawable.ic_register_def_photo).getIntrinsicWidth();
        
        // The ring border is removed from both sides of the placeholder width. With a width of 120
        // and an rp result of 6, radius is (120 − 12) / 2 = 54.
        radius = (circle_w - ViewUtils.rp(c_w) * 2) / 2;

        mNewsFeed_title = (RelativeLayout) mView.findViewById(R.id.nf_title);
        mNewsFeed_layout = (LinearLayout) mView
                .findViewById(R.id.newsFeed_layout);
        mNew_list_layout = (LinearLayout) mView
                .findViewById(R.id.new_list_layout);
        mNewsFeed_listView = (PullToRefreshListView) mView
                .findViewById(R.id.news_list);
        mNewsfeed_arrow = (ImageView) mView.findViewById(R.id.arrow_nf);
        mNewsFeedAdapter = new NewsFeedAdapter(mContext);

        mProgressBar = (ProgressBar) mView.findViewById(R.id.refresh_pro);

        ListView actualListView = mNewsFeed_listView.getRefreshableView();
        actualListView.setAdapter(mNewsFeedAdapter);

        actualListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        // When isVerifiedEmail returns a non-null value, the verification dialog
                        // is shown with that value and no event is opened.
                        if (KiwiManager.sessionManager != null && KiwiManager.sessionManager.isVerifiedEmail() != null){
                            ViewUtils.showVerifyEmailDialog(mContext, KiwiManager.sessionManager.isVerifiedEmail());
                        } else {
                            KiwiNewsFeed item = mNewsFeedAdapter.getItem(position);
                            if (item != null) {
                                String uid = item.getEventUID();
                                String rid = item.getEventRID();

                                // Share items skip the event lookup and go straight to the event
                                // screen; other items must still match a local event.
                                if (item
                                        .getActivity() != KiwiNewsFeed.NewsFeedActivity.NewsfeedActivityShare) {
                                    KiwiEvent event = KiwiManager.eventManager
                                            .eventWithUID(uid, rid);

                                    // The item is marked viewed before the null check, so a feed
                                    // entry for a cancelled event still counts as read.
                                    if (!item.isViewed()
                                            && KiwiManager.newsFeedManager != null) {
                                        KiwiManager.newsFeedManager
                                                .markViewedForNewsFeed(item);
                                    }

                                    if (event == null) {
                                        ViewUtils
                                                .showToast(
                                                        mContext.getString(R.string.event_cancelled),
                                                        Toast.LENGTH_SHORT);
                                        return;
                                    }
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("event_id", uid);
                                bundle.putString("recurrenceID", rid);
                                JumpCenter.Jump2Activity((Activity) mContext,
                                        ViewEventActivity.class, -1, bundle);
                            }
                        }
                    }
                });

        // Neither direction loads more items. Both only end the refresh animation, and a pull-up
        // also hides the progress bar.
        mNewsFeed_listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

            @Override
            public void onPullUpRefresh() {
                mProgressBar.setVisibility(View.INVISIBLE);
                mNewsFeed_listView.onRefreshComplete();
            }

            @Override
            public void onPullDownRefresh() {
                mNewsFeed_listView.onRefreshComplete();
            }
        });

        mNewsFeed_title.setOnClickListener(this);

        mLabel_title = (RelativeLayout) mView.findViewById(R.id.label_title);
        mLabel_title.setOnClickListener(this);
        mView.findViewById(R.id.manage_label).setOnClickListener(this);

        mSetting = (TextView) mView.findViewById(R.id.setting);
        mFeedback = (TextView) mView.findViewById(R.id.feedback);
        mSetting.setOnClickListener(this);
        mFeedback.setOnClickListener(this);

        mNewsFeed_text = (TextView) mView.findViewById(R.id.newsFeed);
        mLabel_text = (TextView) mView.findViewById(R.id.label);
        mNewsFeed_text.setTypeface(ViewUtils.getLightTypeface());
        mLabel_text.setTypeface(ViewUtils.getLightTypeface());
        mSetting.setTypeface(ViewUtils.getLightTypeface());
        mFeedback.setTypeface(ViewUtils.getLightTypeface());

    }

    /**
     * Must run after init, because these methods write to mUser_email, mUser_name, the adapter and
     * mPhoto.
     */
    public void initData() {
        updateUser();
        updateNewsFeed();
        loadPhoto();
    }

    /**
     * A null bitmap is ignored and the current photo stays. The border uses the same rp(c_w) value
     * that init subtracted when computing radius.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            mPhoto.setBorder(ViewUtils.rp(c_w));
            mPhoto.setRadius(radius);
            mPhoto.setImage(bitmap);
        }
    }

    public void updateUser() {
        ArrayList<KiwiEmail> emails = null;
        if (KiwiManager.sessionManager != null
                && KiwiManager.sessionManager.getSelfUser() != null) {
            emails = KiwiManager.sessionManager.getSelfUser().getEmails();
        }

        if (emails != null && emails.size() != 0) {

            // A single unverified address is shown as it is. Otherwise the address flagged primary
            // is shown: if several are flagged, the last one wins, and if none is flagged, the
            // text stays unchanged.
            if (emails.size() == 1 && !emails.get(0).verified) {
                mUser_email.setText(emails.get(0).emailAddress);
            } else {
                for (int i = 0; i < emails.size(); i++) {
                    KiwiEmail email = emails.get(i);
                    if (email.isPrimary) {
                        mUser_email.setText(email.emailAddress);
                    }
                }
            }
        }

        // set user name
        if (KiwiManager.sessionManager != null
                && KiwiManager.sessionManager.getSelfUser() != null) {
            mUser_name
                    .setText(KiwiManager.sessionManager.getSelfUser().getName());
        }

    }

    public void updateNewsFeed() {
        ArrayList<KiwiNewsFeed> list = null;
        if (KiwiManager.newsFeedManager != null) {
            list = KiwiManager.newsFeedManager.getLocalNewsFeeds();
        }

        // An empty or missing list only logs, and the adapter, progress bar and unread badge keep
        // their previous state.
        if (list == null || list.size() == 0) {
            LogUtils.e("updateNewsFeed...size is 0 or list is null", "");
            
        } else {
            int unread = 0;
            // Null entries are skipped. With five items of which two are unviewed, unread is 2 and
            // the badge is set to 2.
            for (int i = 0; i < list.size(); i++) {
                KiwiNewsFeed feed = list.get(i);
                if (feed != null) {
                    if (!feed.isViewed()) {
                        unread++;
                    }
                }
            }
           SlidingMenuActivity mContext = (SlidingMenuActivity) LeftView.mContext;
            // Both casts require the context to be a BaseActivity. A count of zero hides the badge
            // instead of showing 0.
            if (unread != 0) {
                ((BaseActivity) LeftView.mContext).setNewsFeedUnread(unread);
            
            } else {
                ((BaseActivity) LeftView.mContext)
                      .setNewsFeedNotiCircleVisible(false);
            }
            
            mNewsFeedAdapter.clear();
            mNewsFeedAdapter.setData(list);
            
            mProgressBar.setVisibility(View.GONE);
            mNewsFeed_listView.onRefreshComplete();
        }
    }

    public View getView() {
        return mView;
    }

    public static Context mGetContext() {
        return mContext;
    }

    /**
     * Left empty because the panel's views live in mView and are not children of this View.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
    
    /**
     * The callback's map must hold a Boolean under "ret" and, when that is true, a Bitmap under
     * "value". The bitmap is then passed to setBitmap through ViewUtils.runInHandlerThread.
     */
    public void loadPhoto() {
        if (KiwiManager.sessionManager != null
                && KiwiManager.sessionManager.getSelfUser() != null) {
            PalendarPicHandler
                    .loadPic(KiwiManager.sessionManager.getSelfUser()
                            .getHeaderPicUrl(),
                            new KiwiManager.RetrieveListener() {

                                @Override
                                public void onFinish(
                                        HashMap<String, Object> dict) {
                                    if (dict == null) {
                                        LogUtils.e("dict is null !");
                                        return;
                                    } 
                                    
                                    Boolean result = (Boolean) dict.get("ret");
                                    if (result) {
                                        final Bitmap bitmap = (Bitmap) dict.get("value");
                                        ViewUtils.runInHandlerThread(new Runnable() {
                                            public void run() {
                                                setBitmap(bitmap);
                                            }
                                        });
                                    }
                                    
                                }
                            });
            
        }
    }
    
    /**
     * When update is false the photo is left alone; otherwise the returned bytes are decoded and
     * shown, and setBitmap ignores a null result.
     */
    public void onAcvitityResult(boolean update, byte[] data) {
        if (update) {
            setBitmap(ViewUtils.Bytes2Bimap(data));
        } 
    }
    
    @Override
    public void onClick(View v) {
        // Read on every click. A change to weight on this object resizes the feed section on the
        // next layout pass, which the visibility change requests.
        LinearLayout.LayoutParams news_params = (LinearLayout.LayoutParams) mNewsFeed_layout
                .getLayoutParams();

        switch (v.getId()) {
        case R.id.userinfo:
            Bundle bundle = new Bundle();
            // Only a photo other than the placeholder resource is sent, as bytes under
            // "new_photo"; 8 is the request code passed to JumpCenter.
            if(mPhoto.getImageId() != R.drawable.ic_register_def_photo) {
                bundle.putByteArray("new_photo", ViewUtils.Bitmap2bytes(mPhoto.getImage()));
            }
            JumpCenter.Jump2Activity((Activity) mContext, UserinfoEditActivity.class, 8, bundle);
            break;

        case R.id.nf_title:
            openNewsFeed();
            break;

        // Opening the calendar settings also collapses the news feed section if it is open.
        case R.id.label_title:
            JumpCenter.Jump2Activity((Activity) mContext, SettingCalendarActivity.class, -1, null);
            if (newsFeedIsOpen) {
                mNew_list_layout.setVisibility(View.GONE);
                mNewsfeed_arrow.setRotation(0f);
                newsFeedIsOpen = false;
                news_params.weight = 0;
            }
            break;

        case R.id.manage_label:
            // Unlike openNewsFeed, this always leaves the section open. With no feed items, the
            // flag and arrow mark it open while the list stays hidden.
            newsFeedIsOpen = true;
            mNewsfeed_arrow.setRotation(90f);
            if (mNewsFeedAdapter.getCount() > 0) {
                mNew_list_layout.setVisibility(View.VISIBLE);
                news_params.weight = 1;
            }
            JumpCenter.Jump2Activity((Activity) mContext, ManageLabelsActivity.class, -1, null);
            break;
        case R.id.setting:
            // Opens the section only if it is closed, then opens settings with request code 19.
            if (!newsFeedIsOpen) {
                newsFeedIsOpen = true;
                mNewsfeed_arrow.setRotation(90f);
                if (mNewsFeedAdapter.getCount() > 0) {
                    mNew_list_layout.setVisibility(View.VISIBLE);
                    news_params.weight = 1;
                }
            }
            JumpCenter.Jump2Activity((Activity) mContext, SettingsActivity.class, 19, null);
            break;

        case R.id.feedback:
            ViewUtils.sendFeedback(mContext);
            break;
        }
    }

    public boolean getIsOpenNewsFeed() {
        return newsFeedIsOpen;
    }

    public void markNewsFeed() {
        // Marks every unviewed item the adapter currently holds. Nothing happens when there is no
        // news feed manager.
        for (int i = 0; i < mNewsFeedAdapter.getCount(); i++) {
            KiwiNewsFeed item = mNewsFeedAdapter.getItem(i);
            if (item != null) {
                if (!item.isViewed() && KiwiManager.newsFeedManager != null) {
                    KiwiManager.newsFeedManager.markViewedForNewsFeed(item);
                }
            }
        }
    }

    /**
     * Toggles the section. Opening with an empty adapter rotates the arrow and sets the flag but
     * keeps the list hidden at weight 0, so a later close resets the same fields.
     */
    public void openNewsFeed() {
        LinearLayout.LayoutParams news_params = (LinearLayout.LayoutParams) mNewsFeed_layout
                .getLayoutParams();
        if (newsFeedIsOpen) {
            mNewsfeed_arrow.setRotation(0f);
            mNew_list_layout.setVisibility(View.GONE);
            newsFeedIsOpen = false;

            news_params.weight = 0;
        } else {
            newsFeedIsOpen = true;
            mNewsfeed_arrow.setRotation(90f);
            if (mNewsFeedAdapter.getCount() > 0) {
                mNew_list_layout.setVisibility(View.VISIBLE);
                news_params.weight = 1;
            }
        }
    }

    /**
     * After this call the adapter and list references are null, so methods that use them, such as
     * updateNewsFeed, openNewsFeed or markNewsFeed, must not be called again.
     */
    public void onDestroy() {
        mNewsFeedAdapter = null;
        mNewsFeed_listView = null;
    }

}
