/*
 * Holds the recommendation list for one day and one location, paging items from the recommend API
 * and caching the merged JSON in preferences. updateToLocation must run first: it sets the day,
 * the time range and the location, and clears state when they change. The load methods refuse to
 * run while day or location is null. A load either serves a fresh cached page or requests the next
 * page from the server, appending new events to the cached ones. generateList turns the events
 * into items and saves the cache, and it keeps paging until kLoadStep items or page 25 is reached;
 * isValid guards each step against a day or location that changed meanwhile.
 */
package com.draviria.recommend;

import com.draviria.event.KiwiEvent;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manager.KiwiManager;
import com.draviria.manager.KiwiRecommendManager;
import com.draviria.manager.KiwiSessionManager;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiRecommendDayUnit {
	
	/**
	 * Next page to request; it is set to the returned args page plus one, and paging stops at 25.
	 */
	private int pageIndex = 1;
	
	/**
	 * Items dropped because their event is deleted locally; reset on each generateList pass.
	 */
	private int countOfRemovedItems = 0;
	private int countOfLoadedItems = 0;
	/**
	 * Items whose suggested end time has already passed; also subtracted in allCount.
	 */
	private int countOfInvalidItems = 0;
	/**
	 * Total reported by the server in args num; it bounds paging and feeds allCount.
	 */
	private int maxNum = 0;
	/**
	 * Defaults to false. The first updateToLocation call always reaches clear, which sets it true,
	 * because isValid is false while day is null.
	 */
	private boolean canLoadMore ;
	/**
	 * Set while a server request is outstanding so that a second load call is rejected.
	 */
	private boolean loading;
	
	/**
	 * Page size sent as count, and the list size generateList tries to reach before it stops
	 * loading.
	 */
	public static final int kLoadStep = 10;
	public static final String kRecommendAPIFetchItems = "client/get_recommends";
	public static final String kRecommendAPIRecommendSummary = "client/get_recommends_preview";
	public static final String kRecommendAPIFetchMoviesOfCinema = "client/get_venue_movies";
	public static final String kRecommendAPIShowTime = "client/showtimes";
	public static final String kRecommendAPILikeMovie = "client/json_like_movie";
	public static final String kRecommendAPICancelLikeMovie = "client/json_cancel_like_movie";
	public static final String kRecommendAPILikeEvent = "client/json_like_event";
	public static final String kRecommendAPICancelLikeEvent = "client/json_cancel_like_event";
	public static final String kRecommendAPIItemsOfMapRect = "client/get_recommends_in_full_map";
	
	/**
	 * Cache key prefix. The full key is prefix + user id (0 when logged out) + day millis, so uid
	 * 7 and day 1000 give recommend_date_save71000.
	 */
	private static final String RECOMMEND_DATE_KEY = "recommend_date_save";
	/**
	 * JSON field holding the save time, checked against the 30 minute limit in getCachedJson.
	 */
	private static final String RECOMMEND_DATE_INDICATOR_KEY = "recommend_date_indicator_for_remove";
	private static final String RECOMMEND_LOCATION_LATITUDE_KEY = "recommend_location_LATITUDE";
	private static final String RECOMMEND_LOCATION_LONGTITUDE_KEY = "recommend_location_LONGTITUDE";
	
	/**
	 * True until the first load attempt; only that attempt may be served from the cached JSON.
	 */
	private boolean isFist;
	
	/**
	 * Midnight of the selected day; isValid compares against it and it is part of the cache key.
	 */
	private Date day;
	
	/**
	 * Exact date passed to updateToLocation, or now; used to detect a repeated call.
	 */
	private Date date;
	
	private LocationCoordinate2D location;
	
	/**
	 * startTime and endTime bound the request, running from date to the end of that day.
	 */
	private Date startTime;
	
	private Date endTime;
	
	private ArrayList<KiwiRecommendItem> dataList;
		
	public KiwiRecommendDayUnit(){
		LogUtils.d("rrrrrrrrrrrrrrr  init day unit init datalist");
		dataList = new ArrayList<KiwiRecommendItem>();
		isFist = true;
	}
	
	/**
	 * Returns early when both the location and the date match the last call. Otherwise it clears
	 * whenever the new values fail isValid, which compares them with day. A date that is not at
	 * midnight therefore always clears, and a null date is checked as the start of today.
	 */
	public void updateToLocation(final LocationCoordinate2D location, final Date inputDate){
		if(this.location != null && LangUtils.isSameLocation(this.location, location.getLatitude(), location.getLongitude()) && date != null && date.equals(inputDate)){
			LogUtils.d("rrrrrrrrr day unit same data, return;");
			return;
		}else if(!isValid(inputDate != null ? inputDate : LangUtils.cc_dateByMovingToBeginningOfDay(new Date()), location)){
			clear();
		}
		
		
		// An afternoon date shortens the range: 15:00 gives a startTime of 15:00, an endTime at
		// the end of that day and a day at its midnight.
		date = inputDate != null? inputDate: new Date();
		startTime = date;
		endTime = LangUtils.cc_dateByMovingToEndOfDay(startTime, false);
		day = LangUtils.cc_dateByMovingToBeginningOfDay(startTime);
		LogUtils.d("rrrrrrrrrrrrr  day = %s lc %s  date = %s",day, location, inputDate );
		this.location = location;
	}
	
	public Date getDay(){
		return day;
	}
	
	/**
	 * Resets paging and counters and removes the cached JSON. It runs before day is reassigned, so
	 * the entry for the old day is the one deleted.
	 */
	private void clear(){
		LogUtils.d("rrrrrrrrrrrrrr clear day unit");
		countOfLoadedItems = 0;
		countOfRemovedItems = 0;
		countOfInvalidItems = 0;
		maxNum = 0;
		isFist = true;
		canLoadMore = true;
		pageIndex = 1;
		loading = false;
		dataList.clear();
		if(day != null){
			clearCurrentJson();
		}
		
	}
	
	public ArrayList<KiwiRecommendItem> getDataList(){
		return dataList;
	}
	
	/**
	 * Returns the current list size, or 0 before updateToLocation has set a day.
	 */
	public int countOfCountOfLoadedItems(){
		if(day == null){
			LogUtils.d("rrrrrrrrrr countOfCountOfLoadedItems in unit day == null");
			return 0;
		}else{
			LogUtils.d("rrrrrrrrrr countOfCountOfLoadedItems int unit size %s isNull =  %s", dataList == null? 0:dataList.size(), dataList == null);
			return LangUtils.isNotEmpty(dataList)? dataList.size(): 0;
		}
	}
	
	/**
	 * Counts the items whose recommendItemType equals type; gives 0 for an empty list.
	 */
	public int friendCount(int type){
		int ret = 0;
		if(LangUtils.isEmpty(dataList)){
			return ret;
		}
		for(KiwiRecommendItem item: dataList){
			if(item.recommendItemType() == type){
				ret++;
			}
		}
		
		return ret;
	}
	
	/**
	 * Items still showable: the server total minus removed and expired items, so num 30 with 2
	 * removed and 3 expired gives 25. Returns 0 while the list is empty.
	 */
	public  int allCount(){
		
		LogUtils.d("rrrrrrrrrrr  maxNum %d  removedItems %d cached %d invalid %d", maxNum, countOfRemovedItems, countOfLoadedItems, countOfInvalidItems);
		
		int ret = 0;
		if(countOfCountOfLoadedItems() == 0){
			ret = 0;
		}else{
			LogUtils.d("rrrrrrrrrrr allCount value = %s", maxNum - countOfRemovedItems -countOfInvalidItems);
			return maxNum - countOfRemovedItems - countOfInvalidItems;
		}
		return ret;
	}
	
	/**
	 * Loads using the unit's own day and location. It fails when they are unset, reports success
	 * with a RecommendFinish notice in offline mode, and otherwise runs the load on a new thread.
	 */
	public void loadMoreItemsOnCompleted(final KiwiManager.KiwiResultListener l){
		if(location == null || day == null){
			if(l!=null)
				l.onFinish(false);
			return;
		}
		if(KiwiManager.sessionManager.getMode() == KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOffline){
			if(l != null){
				l.onFinish(true);
			}
			KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeRecommendFinish, day);
			return;
		}
		new  Thread(new Runnable() {
			@Override
			public void run() {
				loadMoreItemsOnCompleted(l, day, location);
			}
		}).start();
		
	}
	
	/**
	 * Runs only when logged in, a listener is given, more pages exist and no request is in flight;
	 * otherwise it reports failure.
	 */
	public void loadMoreItemsOnCompleted(final KiwiManager.KiwiResultListener l, Date inputDate, LocationCoordinate2D inputLocation){
		LogUtils.d("rrrrrrrrrrr  loadMoreItemsOnCompleted canLoadMore %s loading %s", canLoadMore, loading);
		
		if(KiwiManager.sessionManager.getStatus() == KiwiSessionManager.KiwiSessionStatus.KiwiSessionStatusLogin && l != null && canLoadMore && !loading){
			
			// Null arguments fall back to the unit's own day and location.
			final Date unitDate = inputDate == null? day: inputDate;
			final LocationCoordinate2D unitLocation = inputLocation == null? location: inputLocation;
			
			// A stale date or location removes that date's cache entry and returns without calling
			// the listener.
			if(!isValid(unitDate, unitLocation)){
				loading = false;
				LogUtils.d("rrrrrrrrrrrrrr data is invalid delete data dd %s lc %s",unitDate ,unitLocation);
				IOUtils.removePreferenceValue(RECOMMEND_DATE_KEY + ( KiwiManager.sessionManager!= null && KiwiManager.sessionManager.isLogin()? KiwiManager.sessionManager.getSelfUser().getUserId(): 0) + unitDate.getTime());
				return;
			}
			
			final JSONObject j = getCachedJson();
			LogUtils.d("rrrrrrrrrrr  l %d", j == null? 0: j.length());
			// The first call tries the cache. A fresh cache is turned into items, unless the list
			// is already filled, in which case success is reported at once.
			if(isFist){
				isFist = false;
				if(j != null && j.length() > 0){
					if(LangUtils.isNotEmpty(dataList)){
						if(l != null){
							l.onFinish(true);
						}
						return;
					}
					generateList(j, l, true, false, unitDate, unitLocation);
					return;
				}else if(pageIndex >=25){
					canLoadMore = false;
					l.onFinish(true);
					return;
				}
			}
			LogUtils.d("rrrrrrrrrrr  recommend request from server page %s", pageIndex);
			loading = true;
			// Times are sent as second stamps; geo is sent only for a valid location and uid only
			// when logged in.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("date", WebUtils.parseSecondStamp(day));
			params.put("begin", WebUtils.parseSecondStamp(startTime));
			params.put("end", WebUtils.parseSecondStamp(endTime));
			params.put("page", pageIndex);
			params.put("count", kLoadStep);
			if (location != null && location.locationIsValid()) {
				params.put("geo", location.parseLocationJsonString());
			}
			if(KiwiManager.sessionManager.isLogin()){
				params.put("uid", KiwiManager.sessionManager.getSelfUser().getUserId());
			}
			// Copies captured for the callback, so it validates and saves against the values this
			// request was made for.
			final Date requestDate = unitDate;
			final LocationCoordinate2D requestLocation = unitLocation;
			KiwiRecommendManager.startRequestRecommendAPI(KiwiRecommendDayUnit.kRecommendAPIFetchItems, params, new KiwiManager.RetrieveListener(){

				@Override
				public void onFinish(HashMap<String, Object> r) {
					boolean result = (Boolean)r.get("ret");
					
					// If the given arguments no longer match the unit, the cache entry for the
					// request's date is dropped and the response is ignored.
					if(!isValid(inputDate, inputLocation)){
						IOUtils.removePreferenceValue(RECOMMEND_DATE_KEY + ( KiwiManager.sessionManager!= null && KiwiManager.sessionManager.isLogin()? KiwiManager.sessionManager.getSelfUser().getUserId(): 0) + requestDate.getTime());
						return;
					}
					JSONObject responseDict = (JSONObject)r.get("value");
					// append the newly fetched events to the cached ones
					if(j != null && j.length() > 0){
						// Merging keeps every page in one cached JSON, so the saved cache and the
						// rebuilt list cover pages 1 to n, not just the newest page.
						JSONArray events = WebUtils.getJsonArray(responseDict, "events");
						JSONArray arr = WebUtils.getJsonArray(j, "events");
						if(arr != null && events != null && events.length() > 0){
							
							for(int i = 0; i < events.length(); i++){
								JSONObject e = WebUtils.getJsonObject(events, i);
								arr.put(e);
							}
						}
						
						try {
							// After this, responseDict carries the merged events.
							responseDict.put("events", arr);
						} catch (Exception e) {
						}
					}
					
					// needSave is true, so the merged result replaces the cache.
					generateList(responseDict, l, result, true, requestDate, requestLocation);
					
					
				}
				
				
			});
			
		}else{
			if(l!=null)
			l.onFinish(false);
		}
	}
	
	/**
	 * Finds the cached event whose event_id matches, stores the new like flag and count, and
	 * rewrites the cache under the current day and location. Only the first match is updated,
	 * because each branch returns.
	 */
	public void updateLikeForLocatCache(String eventId, int rtype, boolean like, int likeCount){
		if(LangUtils.isEmpty(eventId)){
			LogUtils.w("updateLikeForLocatCache eventId is empty");
			return;
		}
		boolean isFB = false;
		// rtypes of Facebook-sourced suggestions
		switch (rtype) {
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
			isFB = true;
			break;
		default:
			isFB = false;
			break;
		}
		
		JSONObject json = getCachedJson();
		
		LogUtils.d("111111111 json= null %s rtype %d", json == null, rtype);
		
		if(json != null){
			JSONArray eventsArray = WebUtils.getJsonArray(json, "events");
			for(int i = 0; i < eventsArray.length(); i ++){
				JSONObject event = WebUtils.getJsonObject(eventsArray, i);
				if(event != null){
					String eid = WebUtils.getJsonString(event, "event_id");
					String fbeid = WebUtils.getJsonString(event, "event_id");
					if((isFB && eventId.equals(fbeid)) || (!isFB && eventId.equals(eid))){
						try{
							event.put("islike", like?1:0);
							event.put("likeCount", likeCount);
							// Saving also refreshes the save time, which restarts the 30 minute
							// window.
							saveCacheJson(json, day, location);
							return;
						}catch(Exception e){
							LogUtils.w("updateLikeForLocatCache setLike falied");
							return;
						}
					}
				}
				
			}
			
		}
		
	}
	
	/**
	 * Stamps the JSON with the current time and the unit's own location, then stores it as a
	 * string. A stale date or location deletes the entry instead.
	 */
	private void saveCacheJson(JSONObject j, Date unitDate, LocationCoordinate2D unitLocation){
		if(!isValid(unitDate, unitLocation)){
			LogUtils.d("rrrrrrrrrrrrrr data is invalid delete data dd %s lc %s", unitDate ,unitLocation);
			IOUtils.removePreferenceValue(RECOMMEND_DATE_KEY + ( KiwiManager.sessionManager!= null && KiwiManager.sessionManager.isLogin()? KiwiManager.sessionManager.getSelfUser().getUserId(): 0) + unitDate.getTime());
			return;
		}
		
		try {
			j.put(RECOMMEND_DATE_INDICATOR_KEY, System.currentTimeMillis());
			if(location != null){
				j.put(RECOMMEND_LOCATION_LATITUDE_KEY, location.getLatitude());
				j.put(RECOMMEND_LOCATION_LONGTITUDE_KEY, location.getLongitude());
			}
		} catch (Exception e) {
		}
		IOUtils.savePreferenceValue(RECOMMEND_DATE_KEY + ( KiwiManager.sessionManager!= null && KiwiManager.sessionManager.isLogin()? KiwiManager.sessionManager.getSelfUser().getUserId(): 0) + unitDate.getTime(), j.toString());
	}
	
	private void clearCurrentJson(){
		String key =  RECOMMEND_DATE_KEY + ( KiwiManager.sessionManager!= null && KiwiManager.sessionManager.isLogin()? KiwiManager.sessionManager.getSelfUser().getUserId(): 0) + day.getTime();
		IOUtils.removePreferenceValue(key);
	}
	
	/**
	 * Returns the stored JSON only when it was saved within 30 minutes at the current location; an
	 * older entry, or one from another location, is deleted. An entry without a save time returns
	 * null but stays stored.
	 */
	private JSONObject getCachedJson(){
		String key =  RECOMMEND_DATE_KEY + ( KiwiManager.sessionManager!= null && KiwiManager.sessionManager.isLogin()? KiwiManager.sessionManager.getSelfUser().getUserId(): 0) + day.getTime();
		final String c = IOUtils.getPreferenceValue(key);
		JSONObject j = WebUtils.parseJsonObject(c);
		if(j == null){
			LogUtils.d("rrrrrrrrrrr getCachedJson json = null");
		}else{
			final long t = WebUtils.getJsonLong(j, RECOMMEND_DATE_INDICATOR_KEY, 0l);
			final double lati = WebUtils.getJsonDouble(j, RECOMMEND_LOCATION_LATITUDE_KEY, -360d);
			final double longti = WebUtils.getJsonDouble(j, RECOMMEND_LOCATION_LONGTITUDE_KEY, -360d);
			if(t > 0){
				// A save made 29 minutes ago gives 1,740,000 ms, which is under the 1,800,000
				// limit.
				long offToLastRecord = System.currentTimeMillis() - t;
				// cache is kept for 30 minutes at the same location
				if(offToLastRecord <= 1000 * 60 * 30 && LangUtils.isSameLocation(location, lati, longti)){
					LogUtils.d("rrrrrrrrrrr  offToLastRecord %d", offToLastRecord);
					return j;
				}else{
					LogUtils.d("rrrrrrrrrr remove cachedJson %s ",key);
					IOUtils.removePreferenceValue(key);
				}
			}
			j = null;
		}
		return j;
	}
	
	/**
	 * Builds dataList from the events array, skipping deleted and expired items, then updates
	 * paging from args.
	 */
	private void generateList(final JSONObject j,final KiwiManager.KiwiResultListener l, final boolean result, boolean needSave, Date unitDate, LocationCoordinate2D unitLocation){
		LogUtils.d("recommend json %s", j);
		// When the unit has changed, saveCacheJson fails the same check and deletes that date's
		// entry.
		if(!isValid(unitDate, unitLocation)){
			loading = false;
			saveCacheJson(j, unitDate, unitLocation);
			return;
		}
		if(result && j != null){
			JSONArray events = WebUtils.getJsonArray(j, "events");
			LogUtils.d("rrrrrrrrrrrrrr  events size %s", events == null ? 0 : events.length());
			if(events == null){
				LogUtils.d("rrrrrrrrrrrrrrrrrrr %d , countInvalid %s", allCount(), countOfInvalidItems);
				loading = false;
				if(l != null){
					l.onFinish(true);
				}
				return;
			}
			ArrayList<KiwiRecommendItem> list = new ArrayList<KiwiRecommendItem>();
			// Counts restart here because events holds every page merged so far, not only the new
			// one.
			countOfRemovedItems = 0;
			countOfInvalidItems = 0;
			for(int i = 0; i < events.length(); i++){
				JSONObject info = WebUtils.getJsonObject(events, i);
				if(info != null){
					int rType = WebUtils.getJsonInt(info, "rtype", 0);
					KiwiRecommendItem item = null;
					// rtype 24 and 25 map to movie and concert items; every other value becomes a
					// friend item.
					switch (rType) {
					case 24:
						item = new KiwiRecommendItem.KiwiRecommendMovieItem(info);
						break;
					case 25:
						item = new KiwiRecommendItem.KiwiRecommendConcertItem(info);
						break;
					default:
						item = new KiwiRecommendItem.KiwiRecommendFriendItem(info);
						break;
					}
					if(item != null){
						Date now = new Date();
						KiwiSuggestEvent suggest = item.suggestEvent();
						KiwiEvent event = KiwiManager.eventManager.eventWithUID(suggest.getUid2445(), suggest.getRecurrenceID());
						// An event deleted locally counts as removed, and one whose end has passed
						// counts as invalid; only the rest are shown.
						if(event != null && event.isDeleted()){
							countOfRemovedItems ++;
						}else if(suggest.getDtEnd() != null && now.after(suggest.getDtEnd())){
							countOfInvalidItems ++;
						}else{
							list.add(item);
						}
						
					}
				}
					
			}
			// The list is replaced rather than appended, because events already contains all
			// pages.
			dataList.clear();
			dataList.addAll(list);
			countOfLoadedItems = list.size();
			LogUtils.d("rrrrrrrrrrrrrrrrrrr countOfLoadedItems %d", countOfLoadedItems);
			JSONObject args = WebUtils.getJsonObject(j, "args");
			if(args != null){
				// With args page 2 and num 30, pageIndex becomes 3, and paging stops once loaded,
				// removed and invalid items add up to 30.
				pageIndex = WebUtils.getJsonInt(args, "page", 1) + 1;
				maxNum = WebUtils.getJsonInt(args, "num", 0);
				if(countOfLoadedItems + countOfRemovedItems + countOfInvalidItems >= maxNum){
					canLoadMore = false;
				}
			}
			loading = false;
			// Lists served from the cache pass needSave false, so only server responses are
			// written back.
			if(result && needSave){
				saveCacheJson(j, unitDate, unitLocation);
			}
			
			
			if(!isValid(unitDate, unitLocation)){
				return;
			}
			// Too few showable items starts another page load, so removed or expired entries do
			// not leave the list short. The chain ends when canLoadMore turns false or pageIndex
			// reaches 25.
			if(dataList.size() < kLoadStep && canLoadMore && isValid(unitDate, unitLocation)  && pageIndex < 25){
				loadMoreItemsOnCompleted(l);
				return;
			}
			// The RecommendFinish notice is sent only when a listener was supplied.
			if(l != null){
				KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeRecommendFinish, day);
				l.onFinish(true);
			}
		}else{
			// A failed response, or one with null JSON, still reports true to the listener.
			loading = false;
			if( l != null){
				l.onFinish(true);
			}
		}
		LogUtils.d("rrrrrrrrrrrrrrrrrrr %d , countInvalid %s", allCount(), countOfInvalidItems);
		
	}


	/**
	 * True only when day is set, the given date equals day and the given location matches the
	 * unit's current one; a null location is never valid.
	 */
	private boolean isValid(Date unitDate, LocationCoordinate2D unitLocation) {
		boolean isValid = false;
		if(day != null && unitLocation != null){
			isValid = day.equals(unitDate) && LangUtils.isSameLocation(location, unitLocation.getLatitude(), unitLocation.getLongitude());
			LogUtils.d("rrrrrrrrrrrrrr  isValid %s", isValid);
		}
		return isValid;
	}
	
}
