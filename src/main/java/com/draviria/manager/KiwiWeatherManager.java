/*
 * Keeps a per-day cache of weather records fetched from the server and keeps it filled. The
 * listener registered in init starts a repeating fetch when the woeid changes. On a location
 * update it asks the server for the woeid at those coordinates and passes it to setWoeid. setWoeid
 * stores the woeid, sends it to the server, clears the cache and fetches again. Each fetch asks
 * for records from ten days before to ten days after the start of today, and the loading flag
 * drops a fetch that would overlap one in flight.
 */
package com.draviria.manager;

import com.draviria.location.LocationCoordinate2D;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.weather.KiwiLocation;
import com.draviria.weather.KiwiWeather;
import com.draviria.web.UrlRequest;
import com.teltelix.kiwi.R;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiWeatherManager {
	public static final String kNotificationWeatherDataChanged = "kNotificationWeatherDataChanged"; //data changed 
	public static final String kNotificationWeatherLocationInvalid = // location woeid invalid
			"kNotificationWeatherLocationInvalid"; 

	public static final String kInterfaceGetWeatherData = "weather/json_get_days_weather_info";
	public static final String kInterfaceGetWoeidByGeo = "weather/json_get_woeid_by_latlng";
	public static final String kInterfaceGetWoeidByKey = "weather/json_get_geos_info";
	public static final String kInterfaceSetWoeid = "user/json_web_edit_weather_setting";
	
	/**
	 * Two hours: 60 * 60 * 2 * 1000 = 7,200,000 ms.
	 */
	public static final int dUpdateInterval = 60 * 60 * 2 * 1000; // millisecond
	/**
	 * Ten days, 864,000,000 ms, subtracted from the start of today to get the first requested day;
	 * the product still fits in an int.
	 */
	public static final int dDataTimingAdvance = 10 * 24 * 60 * 60 * 1000;
	public static final int dDataTimingAfter = 10 * 24 * 60 * 60 * 1000;
	
	
	/**
	 * Keyed by the Date each record reports, so a lookup needs a Date with exactly the same
	 * millisecond value.
	 */
	private HashMap<Date, KiwiWeather> weatherCache;
	/**
	 * Set when a weather fetch starts and cleared in both request callbacks.
	 */
	private boolean loading;
	/**
	 * Null whenever no schedule is active, which is how scheduleTimer and cancelTimer tell whether
	 * one exists.
	 */
	private Timer timer;

	
	// init 
	public KiwiWeatherManager () {
		init(); 
	}
	
	/**
	 * The cache is created only if missing, but every call registers another notify listener with
	 * KiwiManager.
	 */
	public void init() {
		if (weatherCache == null) {
			weatherCache = new HashMap<Date, KiwiWeather>();
		}
		KiwiManager.addNotifyListener(new KiwiManager.KiwiDataNotifyListener() {
			@Override
			public void notify(KiwiManager.KiwiDataNotifyType notifyType, Object... params) {
				// scheduleTimer does nothing if a timer already runs, so repeated woeid changes do
				// not stack schedules.
				if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWoeidChanged) {
					scheduleTimer();
				}
				else if (notifyType == KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeLocation 
						&& params != null && params.length > 0) {
					// The first parameter must be a LocationCoordinate2D, or the cast throws
					// ClassCastException.
					LocationCoordinate2D geo = (LocationCoordinate2D) params[0];
					setWoeidWithGeo(geo);
				}
			}
		});
	}

	// get cached weather data by date
	public KiwiWeather getWeatherDataAtDate(Date date) {
		// A null date gives null without touching the map.
		return date != null ? weatherCache.get(date) : null;
	}
	
	/***
	 * release object;
	 * 		clear all cached data
	 */
	public void destroy() {
		// cancelTimer nulls the timer, so a later woeid change notification starts a fresh
		// schedule.
		cancelTimer();
		weatherCache.clear();
	}
	
	/***
	 * sync weather data;
	 * on time callback
	 * @param listener
	 */
	public void syncDataWithCallback(final KiwiManager.KiwiSyncListener listener) {
		// Outside online mode the listener still gets true, with the network error text as
		// message; in both branches no data is requested here.
		if (KiwiManager.sessionManager.getMode() != KiwiSessionManager.KiwiSessionMode.KiwiSessionModeOnline) {
			if (listener != null) {
				listener.onFinish(true, KiwiManager.getApplicationContext().getString(R.string.network_error));
			}
			return;
		}
		
		if (listener != null) {
			listener.onFinish(true, null);
		}
	}
	
	/***
	 * query woeid
	 * @return
	 */
	public String woeid() {
		String w = KiwiManager.settingManager.getWoeid();
		return w;
	}
	
	/***
	 * set woeid;
	 * sync woeid with remote
	 * 		whether sync succeeds is not checked;
	 * clear weather data
	 * @param woeid
	 */
	public void setWoeid(String woeid) {
		// An empty or unchanged woeid is ignored, so the same location reported again causes no
		// remote update and no refetch.
		if (!LangUtils.isEmpty(woeid) && !woeid.equals(this.woeid())) {
			KiwiManager.settingManager.setWoeid(woeid);
			
			// syncWoeid reads the stored value, so the setting must be written first.
			this.syncWoeid();
			// The cache is cleared because its entries belong to the previous location, and
			// filled again for the new one; the timer would do it only at its next run.
			this.clearWeatherData();
			// If a fetch is already in flight this returns at once and the cache stays empty until
			// the next fetch.
			this.updateWeatherDataWithCallback(null);
		}
	}
	
	/***
	 * start timer for weather data query;
	 */
	private void scheduleTimer() {
		if (timer == null) {
			timer = new Timer();
			// A delay of 0 runs the first fetch at once, then every dUpdateInterval.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					updateWeatherDataWithCallback(null);
				}
			}, 0, dUpdateInterval);
		}
	}
	
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			// A cancelled Timer cannot be scheduled again, so the field is nulled to let
			// scheduleTimer build a new one.
			timer = null;
		}
	}
	
	/***
	 * update weather data;
			not callback if already updating
	 */
	public void updateWeatherDataWithCallback(final KiwiManager.KiwiSyncListener listener) {
		// An overlapping call returns without ever calling its listener.
		if (loading)
			return;
		loading = true;
		
		String woeid = woeid();
		// Both bounds are sent as whole seconds: the span of 864,000,000 ms becomes 864,000 s on
		// each side, so end minus start is 1,728,000.
		Date today = LangUtils.cc_dateByMovingToBeginningOfDay(new Date());
		Date begin = LangUtils.dateByAddingTimeInterval(today, -dDataTimingAdvance);
		Date end = LangUtils.dateByAddingTimeInterval(today, dDataTimingAfter);

		// invoke interface
		UrlRequest request = new UrlRequest( WebUtils.createURL(kInterfaceGetWeatherData) );
		request.setRequestMethod("POST");
		request.addPostParam("start", String.valueOf(begin.getTime()/1000) );
		request.addPostParam("end", String.valueOf(end.getTime() / 1000) );
		if (LangUtils.isNotEmpty(woeid)) 
			request.addPostParam("woeid", woeid);
		LogUtils.d("get weather data params: start(%s) end(%s) woeid(%s)", begin, end, woeid);
		
		request.setDelegate( new UrlRequest.RequestDelegate() {
			@Override
			public void requestFailed(@CheckForNull UrlRequest failRequest,
					int statusCode) {
				// Cleared first so the next fetch can start whatever the outcome.
				loading = false;
				if (listener != null) {
					listener.onFinish(false, KiwiManager.getApplicationContext().getString(R.string.network_error));
				}
			}
			
			@Override
			public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
				loading = false;
				String content = LangUtils.utf8String(finishedRequest.getData(), "");
				JSONObject dict = WebUtils.parseJsonObject(content);
				
				// A res of 0 means the woeid was accepted; a missing res reads as -1 and counts as
				// failure.
				int woeidAvailid = WebUtils.getJsonInt(dict, "res", -1);
				boolean succ = (woeidAvailid == 0);
				
				// Without an items array the listener is never called and no notification is sent.
				JSONArray array = WebUtils.getJsonArray(dict, "items");
				if (array != null) {
					ArrayList<KiwiWeather> list = new ArrayList<KiwiWeather>(array.length());
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = WebUtils.getJsonObject(array, i);
						if (item != null) {
							KiwiWeather weather = new KiwiWeather(item);
							list.add(weather);
						}
					}
					
					// update weather cache
					KiwiWeatherManager.this.updateWeatherData(list);
					
					// On a rejected woeid the listener gets false and no data change notification
					// is sent.
					if (!succ) {
						if (listener != null) {
							listener.onFinish(false, "woeid invalid");
						}
						
						return ;
					}
					
					// notification 
					KiwiManager.notifyDataChanged(KiwiManager.KiwiDataNotifyType.KiwiDataNotifyTypeWeather);
					
					if (listener != null) {
						listener.onFinish(true, null);
					}
				}
			}
		});

		request.start();
	}
	
	
	/***
	 * query woeid with key
	 * @param key
	 * @param listener
	 */
	public void getLocationListWithKey(String key, final KiwiManager.RetrieveListener listener ) {
		UrlRequest request = new UrlRequest( WebUtils.createURL(kInterfaceGetWoeidByKey) );
		request.setRequestMethod("POST");
		// The search text is sent as gkey; the response lists matches under geos.
		request.addPostParam("gkey", key);

		request.setDelegate( new UrlRequest.RequestDelegate() {
			@Override
			public void requestFailed(@CheckForNull UrlRequest failRequest,
					int statusCode) {
				KiwiManager.fireRetrieveListener(listener, false, null);
			}
			
			@Override
			public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(), "");
				JSONObject dict = WebUtils.parseJsonObject(content);
				
				JSONArray array = WebUtils.getJsonArray(dict, "geos");
				
				if (array != null) {
					ArrayList<KiwiLocation> list = new ArrayList<KiwiLocation>(array.length());
					for (int i = 0; i < array.length(); i++) {
						// Each match is itself an array: a numeric first element is the woeid and
						// a string one is the description, and a string second element sets the
						// description. For example, [123, "Town"] gives woeid "123" and
						// description "Town", while ["Town"] has no woeid and is dropped below.
						JSONArray place = WebUtils.getJsonArray(array, i);
						if (place == null)
							continue;
						KiwiLocation location = new KiwiLocation();
						
						if (place.length() > 0) {
							Object first = place.opt(0);
							if (first != null) {
								if (first instanceof String) {
									location.setDesc(LangUtils.parseString(first));
								}
								else if (first instanceof Integer || first instanceof Long) {
									location.setWoeid(LangUtils.parseString(first));
								}
							}
						}
						
						if (place.length() > 1) {
							Object second = place.opt(1);
							if (second instanceof String) {
								location.setDesc(LangUtils.parseString(second));
							}
						}
						
						if (LangUtils.isNotEmpty(location.getDesc()) && LangUtils.isNotEmpty(location.getWoeid())) {
							list.add(location);
						}						
					}
										
					// Succeeds even when no match had both fields, handing over an empty list.
					KiwiManager.fireRetrieveListener(listener, true, list);
				}
				else {
					// A response without a geos array is reported as a failure with no list.
					KiwiManager.fireRetrieveListener(listener, false, null);
				}
			}
		});
		request.start();
	}
	
	/***
	 * set woeid with geo;
	 * @param geo
	 */
	public void setWoeidWithGeo(LocationCoordinate2D geo) {
		UrlRequest request = new UrlRequest( WebUtils.createURL(kInterfaceGetWoeidByGeo) );
		request.setRequestMethod("POST");
		// geo must not be null; coordinates go as decimal strings.
		request.addPostParam("lat", String.valueOf(geo.getLatitude()) );
		request.addPostParam("lng", String.valueOf(geo.getLongitude()) );

		request.setDelegate( new UrlRequest.RequestDelegate() {
			@Override
			public void requestFailed(@CheckForNull UrlRequest failRequest,
					int statusCode) {
				// The stored woeid stays as it was; the failure is only logged.
				LogUtils.w(KiwiManager.getApplicationContext().getString(R.string.network_error));
			}
			
			@Override
			public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
				String content = LangUtils.utf8String(finishedRequest.getData(), "");
				JSONObject dict = WebUtils.parseJsonObject(content);
				
				// The server's "woeid" is read as an int with 0 as the default, then turned into a
				// string, 0 becoming empty; setWoeid ignores it when it is empty or equal to the stored woeid.
				int geoWoeid = WebUtils.getJsonInt(dict, "woeid", 0);
				KiwiWeatherManager.this.setWoeid( geoWoeid != 0 ? LangUtils.parseString( Integer.valueOf(geoWoeid), "") : "" );
			}
		});
		request.start();		
	}

	
	/**
	 * A null or empty list changes nothing, and records without a date are skipped.
	 */
	private void updateWeatherData(ArrayList<KiwiWeather> dataList) {
		if (LangUtils.isNotEmpty(dataList)) {
			for (KiwiWeather weather : dataList) {
				if ( weather.getDate() != null )
					weatherCache.put(weather.getDate(), weather);
			}
		}
	}
	
	/**
	 * Sends the stored woeid to the server; the reply is ignored and a failure is only logged.
	 */
	private void syncWoeid() {
		if (!LangUtils.isEmpty(woeid())) {
			UrlRequest request = new UrlRequest( WebUtils.createURL(kInterfaceSetWoeid) );
			request.setRequestMethod("POST");
			request.addPostParam("woeid", woeid());

			request.setDelegate( new UrlRequest.RequestDelegate() {
				@Override
				public void requestFailed(@CheckForNull UrlRequest failRequest,
						int statusCode) {
					LogUtils.w(KiwiManager.getApplicationContext().getString(R.string.network_error));
				}
				
				@Override
				public void requestFinished(@CheckForNull UrlRequest finishedRequest) {
				}
			});
			request.start();
		}
	}
	
	/**
	 * Called by setWoeid before refetching, so entries from the old location are not mixed with
	 * new ones.
	 */
	private void clearWeatherData() {
		weatherCache.clear();
	}
	

}
