/*
 * Fetches the user's news feed from the server, replaces the locally stored feeds with it, and
 * lets the UI read stored feeds and mark one as viewed. A successful fetch calls the caller's
 * listener and then broadcasts a news-feed change through KiwiManager. Marking a feed viewed
 * updates the database, sends a remove request to the server and broadcasts the same change. The
 * database helper comes from KiwiManager, so these calls need it to have been created.
 */
package com.draviria.manager;

import com.draviria.newsfeed.KiwiNewsFeed;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiNewsFeedManager {
    public static final int ACT_EVENT_INVITE = 1;
    public static final int ACT_EVENT_SHARE = 2;
    public static final int ACT_CHANGE_ATTEND_STATUS = 3;
    public static final int ACT_EVENT_UPDATE = 4;
    public static final int ACT_FB_INVITE = 5;
    public static final int ACT_COMMENTS  = 11;
    public static final int ACT_REPLY_CMT = 12;

    public static final int CALENDAR_AND_EVENT = 1;
    public static final int COMMENT_AND_REPLY = 2;

    /**
     * Paths passed to WebUtils.createURL to build the fetch and remove endpoints.
     */
    public static final String kInterfaceGetNewsfeed = "ue/json_feeds";
    public static final String kInterfaceDeleteNewsfeed = "ue/json_remove_feeds";

    private String TAG="KiwiNewsFeedManager";

    public void retrieveNewsFeedFromServerWithCallback(final KiwiManager.KiwiSyncListener l) {

        UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceGetNewsfeed));
        r.setDelegate(new UrlRequest.RequestDelegate() {
            
            @Override
            public void requestFinished(UrlRequest finishedRequest) {
                // The body is decoded as UTF-8 and parsed as JSON. A res of 0 means success; a
                // missing res defaults to -1 and counts as failure.
                String content = LangUtils.utf8String(finishedRequest.getData(), "");

                JSONObject json = WebUtils.parseJsonObject(content);

                int res = WebUtils.getJsonInt(json, "res", -1);
                if (res == 0) {
                    JSONObject jo= WebUtils.getJsonObject(json, "counts");
                    int all =WebUtils.getJsonInt(jo, "all");
                    String all_unread = WebUtils.getJsonString(jo, "all_unread","");
                    JSONObject jo2 = WebUtils.getJsonObject(jo, "each");
                    jo2.keys();
                    
                    JSONArray array = WebUtils.getJsonArray(json, "feeds");
                    ArrayList<KiwiNewsFeed>feedsList=new ArrayList<KiwiNewsFeed>();
                    LogUtils.d(TAG,"all is "+all+" all_unread is "+all_unread+", array is "+array.toString());

                    // All stored feeds are deleted before the new ones are inserted, so the local
                    // copy follows the server list. The delete runs before the insert transaction
                    // and outside it.
                    KiwiManager.databaseHelper.deleteAllNewsfeeds();
                    KiwiManager.databaseHelper.beginTransaction();
                    for (int i = 0; i < array.length(); i++) {
                        // A feed that throws while parsing or inserting is printed and skipped,
                        // and the rest of the array is still stored. A null parse result is
                        // skipped without a log.
                        try {
                            JSONObject feed = WebUtils.getJsonObject(array, i);
                            KiwiNewsFeed newsfeed = KiwiNewsFeed.newsfeedFromJsonDictionary(feed);
                            if(newsfeed != null){
                                KiwiManager.databaseHelper.insertNewsfeed(newsfeed);
                                feedsList.add(newsfeed);
                            }
                        }
                        catch (Exception e) {e.printStackTrace();}
                    } 
                    KiwiManager.databaseHelper.endTransaction();
                    
                    // The listener hears of success before the broadcast is sent.
                    if (l != null) l.onFinish(true, null);
                    KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeNewsFeed);
                } else {
                    if (l != null) l.onFinish(false, null);
                }

            }

            @Override
            public void requestFailed(UrlRequest failRequest, int statusCode) {
                // On a failed request, the server's msg field, or an empty string, is passed on
                // with result false.
                String content = LangUtils.utf8String(failRequest.getData(), "");
                LogUtils.d("NewsFeed>content is %s ", content);
                JSONObject json = WebUtils.parseJsonObject(content);
                String msg = WebUtils.getJsonString(json, "msg", "");
                if (l != null) l.onFinish(false, msg);
            }
        });
        
        r.start();
    }

    /**
     * Outside online mode nothing is fetched, yet the listener still gets true, with the localized
     * network error text as its message. Online, a failed fetch is reported with a fixed message,
     * and the server's msg is not passed on.
     */
    public void syncDataWithCallback(final KiwiManager.KiwiSyncListener l) {
        if (KiwiManager.sessionManager.getMode() != KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline) {
            if (l != null) l.onFinish(true, KiwiManager.getApplicationContext().getString(R.string.network_error));
        }
        else {
            retrieveNewsFeedFromServerWithCallback(new KiwiManager.KiwiSyncListener() {

                @Override
                public void onFinish(boolean result, String msg) {
                    if(l!=null){
                        l.onFinish(result, result?"" : "retrieveNewsFeedFromServerWithCallback failed");
                    }
                }
            });
        }
    }

    /**
     * Keeps only feeds whose activity is supported. Returns null, not an empty list, when none
     * remain or when the database helper is absent.
     */
    public ArrayList<KiwiNewsFeed> getLocalNewsFeeds() {
        ArrayList<KiwiNewsFeed> feeds = null;

        if (KiwiManager.databaseHelper != null) {
            feeds = KiwiManager.databaseHelper.newsfeeds();
            ArrayList<KiwiNewsFeed> feedsFiltered = new ArrayList<KiwiNewsFeed>();
            if(feeds != null){
                for (KiwiNewsFeed feed : feeds) {
                    if (feed.isSupportedActivity()) {
                        feedsFiltered.add(feed);
                    }
                }
                if (LangUtils.isNotEmpty(feedsFiltered)) {
                    feeds = feedsFiltered;
                } else {
                    feeds = null;
                }
            }
        }
        return feeds;
    }

    /**
     * The viewed flag is saved locally first. The server request runs only for a feed with a
     * non-empty ID and sends that one ID as a JSON array in the fids field, so ID 42 becomes
     * ["42"]. The request has no delegate, so its outcome is not checked, and listeners are
     * notified either way.
     */
    public void markViewedForNewsFeed(KiwiNewsFeed newsfeed) {
        newsfeed.setViewed(true);
        KiwiManager.databaseHelper.updateNewsfeed(newsfeed);
        if (LangUtils.isNotEmpty(newsfeed.getID())) {    
            UrlRequest r = new UrlRequest(WebUtils.createURL(kInterfaceDeleteNewsfeed));
            r.setRequestMethod("POST");
            JSONArray array = new JSONArray();
            array.put(newsfeed.getID());
            r.addPostParam("fids", array.toString());
            r.start();
        }
        KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeNewsFeed);
    }
}
