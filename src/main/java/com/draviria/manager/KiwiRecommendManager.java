/*
 * Keeps a cache of recommendation data per day and offers static helpers that call the
 * recommendation web API. Each cache entry is a KiwiRecommendDayUnit keyed by the start-of-day
 * milliseconds of its day. The `day` field selects which entry the instance methods read, and
 * updateToLocation sets it, so that call must come first. The constructor also deletes stored
 * preference entries for the previous ten days on a background thread. Every static fetch builds a
 * parameter map and goes through startRequestRecommendAPI, which checks login and parses JSON;
 * each callback then reads the boolean "ret" and the "value" object from the response map.
 */
package com.draviria.manager;

import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.event.KiwiEventSerial;
import com.draviria.event.KiwiLabel;
import com.draviria.location.LocationCoordinate2D;
import com.draviria.manager.KiwiManager.KiwiDataNotifyType;
import com.draviria.manager.KiwiManager.KiwiResultListener;
import com.draviria.manager.KiwiManager.RetrieveListener;
import com.draviria.manager.KiwiSessionManager.KiwiSessionStatus;
import com.draviria.recommend.KiwiRecommendDayUnit;
import com.draviria.recommend.KiwiRecommendItem;
import com.draviria.recommend.KiwiRecommendItem.KiwiRecommendCinemaItem;
import com.draviria.recommend.KiwiRecommendItem.KiwiRecommendConcertItem;
import com.draviria.recommend.KiwiRecommendItem.KiwiRecommendFriendItem;
import com.draviria.recommend.KiwiRecommendItem.KiwiRecommendItemLikable;
import com.draviria.recommend.KiwiRecommendItem.KiwiRecommendMovieItem;
import com.draviria.recommend.KiwiSuggestEvent;
import com.draviria.utils.IOUtils;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is the day cache plus the selected `day`; the static members keep no state and
 * work on objects passed in.
 */
public class KiwiRecommendManager {
	/** MapKey: 当日开始时间的毫秒值; MapValue: KiwiRecommendDayUnit */
	private HashMap<Long, KiwiRecommendDayUnit> dateMap = new HashMap<Long, KiwiRecommendDayUnit>(
			MAX_CACHE_COUNT);
	/**
	 * Start of the currently selected day, null until updateToLocation runs;
	 * loadMoreItemsOnCompleted, updateLikeForLocatCache, itemAtIndex and indexOfItem call
	 * day.getTime() without a null check.
	 */
	private Date day;

	/**
	 * Limit enforced by checkDateMapSize, which evicts one day before a new day is added; it is
	 * also the HashMap's initial capacity.
	 */
	private static final int MAX_CACHE_COUNT = 8;

	/**
	 * Prefix of preference keys; the full key is this prefix followed by the day's start-of-day
	 * milliseconds.
	 */
	private static final String RECOMMEND_DATE_KEY = "recommend_date_save";

	public KiwiRecommendManager() {
		super();
		// Every new instance starts its own cleanup thread.
		clearOldData();
	}

	/**
	 * 清除今天之前10日的离线存储数据
	 */
	private void clearOldData() {
		// Removal runs on a separate thread, so the constructor returns before the preferences are
		// deleted.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Date today = LangUtils.cc_dateByMovingToBeginningOfDay(new Date());
				// i = 0 removes yesterday's key and i = 9 removes the key from ten days back;
				// older keys are left alone.
				for (int i = 0; i < 10; i++) {
					// Each step moves back 86,400,000 ms (one day) from today's start, computed in
					// long arithmetic.
					Date d = LangUtils.dateByAddingTimeInterval(today,
							-1000L * 60 * 60 * 24 * (1 + i));
					String key = RECOMMEND_DATE_KEY + d.getTime();
					IOUtils.removePreferenceValue(key);
				}
			}
		}).start();
	}

	/**
	 * Selects the given day, falling back to now, and refreshes that day's unit for the location;
	 * the unit is reused from the cache or created.
	 */
	public void updateToLocation(LocationCoordinate2D location, Date date) {
		LogUtils.d("rrrrrrrrrrrrr updateToLocation  day = %s lc %s  date = %s", day,
				location, date);

		if (date == null) {
			date = new Date();
		}

		// `day` changes before the lookup, so pending loadMoreItemsOnCompleted callbacks for the
		// previous day will see a mismatch and be dropped.
		day = LangUtils.cc_dateByMovingToBeginningOfDay(date);
		KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
		if (unit == null) {
			unit = new KiwiRecommendDayUnit();
		}
		// The unit receives the full date, not the truncated start of day.
		unit.updateToLocation(location, date);

		// Called even for a cached unit; checkDateMapSize evicts only when the key is new, so
		// re-putting an existing day never evicts.
		addListIntoMap(unit);
	}

	/**
	 * Requires `day` to be set; the listener fires only if the same day is still selected when the
	 * unit finishes loading.
	 */
	public void loadMoreItemsOnCompleted(final KiwiResultListener listener) {
		final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());

		if (unit != null) {
			unit.loadMoreItemsOnCompleted(new KiwiManager.KiwiResultListener() {
				@Override
				public void onFinish(boolean result) {
					// Date.equals compares milliseconds; if updateToLocation switched days
					// meanwhile, the listener is never called.
					if (day != null && day.equals(unit.getDay())) {
						if (listener != null) {
							listener.onFinish(result);
						}
					} else {
						LogUtils.w("rrrrrrrrr  day has invalid so don't send callback");
					}
				}
			});
		} else if (listener != null) {
			// No unit for the selected day reports false immediately.
			listener.onFinish(false);
		}
	}

	/**
	 * `day` is kept, so reads return null or 0 until updateToLocation adds a unit again.
	 */
	public void clearDataMap() {
		dateMap.clear();
	}

	/**
	 * Only the selected day's unit is updated; other cached days keep their old like state.
	 */
	public void updateLikeForLocatCache(String marker, int badgeRType,
			boolean likeStatus, int likeCount) {
		final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
		if (unit != null)
			unit.updateLikeForLocatCache(marker, badgeRType, likeStatus, likeCount);
	}

	/**
	 * Returns null when no day is selected or no unit is cached; otherwise returns whatever list
	 * the unit returns.
	 */
	public ArrayList<KiwiRecommendItem> getDataList() {
		ArrayList<KiwiRecommendItem> list = null;
		if (day == null) {
			LogUtils.w(" getDataList day is null");
		} else {
			final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
			if (unit != null) {
				list = unit.getDataList();
			}
		}
		return list;
	}

	/**
	 * Returns null when there is no unit, the list is empty, or index is not below the list size.
	 */
	public KiwiRecommendItem itemAtIndex(int index) {
		KiwiRecommendItem item = null;

		final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
		ArrayList<KiwiRecommendItem> list = unit == null ? null : unit.getDataList();
		if (LangUtils.isNotEmpty(list)) {
			if (list.size() > index)
				item = list.get(index);
		}

		return item;
	}

	/**
	 * Returns -1 when there is no data or the item is absent; indexOf compares with equals.
	 */
	public int indexOfItem(KiwiRecommendItem item) {
		int index = -1;
		final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
		ArrayList<KiwiRecommendItem> list = unit == null ? null : unit.getDataList();
		if (LangUtils.isNotEmpty(list)) {
			index = list.indexOf(item);
		}
		return index;
	}

	/**
	 * Size of the selected day's loaded list; 0 when no day, no unit, or an empty list.
	 */
	public int countOfCountOfLoadedItems() {
		int index = 0;
		if (day != null) {
			final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
			ArrayList<KiwiRecommendItem> list = unit == null ? null
					: unit.getDataList();
			if (LangUtils.isNotEmpty(list)) {
				index = list.size();
			}
		}
		return index;
	}

	/**
	 * Delegates to the unit's allCount; 0 when no day is selected or nothing is cached.
	 */
	public int allCount() {
		int i = 0;
		if (day == null) {
			LogUtils.d("rrrrrrrrrr countOfCountOfLoadedItems day == null");
		} else {
			final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
			if (unit != null)
				i = unit.allCount();
		}
		return i;
	}

	/**
	 * Delegates to the unit's friendCount with the given type; 0 when no day or no unit.
	 */
	public int typeCount(int type) {
		int i = 0;
		if (day == null) {
			LogUtils.d("rrrrrrrrrr friendCount day == null");
		} else {
			final KiwiRecommendDayUnit unit = dateMap.get(day.getTime());
			if (unit != null)
				i = unit.friendCount(type);
		}
		return i;
	}

	private void addListIntoMap(KiwiRecommendDayUnit unit) {
		// Eviction runs before the put, so the new key takes the freed slot and the map stays at
		// eight entries or fewer.
		checkDateMapSize();
		if (dateMap != null && unit != null && day != null) {
			dateMap.put(day.getTime(), unit);
			ArrayList<Long> sortKeys = new ArrayList<Long>(dateMap.keySet());
			Collections.sort(sortKeys);
		}
	}

	/**
	 * 保证内存中最多只有8日数据
	 */
	private void checkDateMapSize() {
		// Needs a non-null `day`. Example with days 1..8 cached: adding day 10 gives offFirst 9
		// days and offLast 2 days, so day 1 goes; adding day 0 gives 1 and 8, so day 8 goes.
		if (dateMap.size() >= MAX_CACHE_COUNT
				&& !dateMap.containsKey(day.getTime())) {
			// 已达上限, 移除离当前日期较远的一端的数据
			Set<Long> keys = dateMap.keySet();
			ArrayList<Long> sortKeys = new ArrayList<Long>(keys);
			Collections.sort(sortKeys);

			Long firstDate = LangUtils.getFirstObj(sortKeys);
			Long lastDate = LangUtils.getLastObj(sortKeys);

			// sortKeys has at least eight entries here, so the first and last keys exist.
			long offFirst = Math.abs(firstDate - day.getTime());
			long offLast = Math.abs(lastDate - day.getTime());

			// On a tie the earliest day is removed.
			if (offFirst >= offLast) {
				dateMap.remove(firstDate);
			} else {
				dateMap.remove(lastDate);
			}

		}

	}

	/**
	 * Relative API paths passed as `api` to startRequestRecommendAPI, which joins them with the
	 * parameters via WebUtils.compositeUrl.
	 */
	public static final String kRecommendAPIFetchItems = "client/get_recommends";
	public static final String kRecommendAPIFetchMoviesOfCinema = "client/get_venue_movies";
	public static final String kRecommendAPIItemsOfMapRect = "client/get_recommends_in_full_map";
	public static final String kRecommendAPIShowTime = "client/showtimes";
	public static final String kRecommendAPILikeMovie = "client/json_like_movie";
	public static final String kRecommendAPICancelLikeMovie = "client/json_cancel_like_movie";
	public static final String kRecommendAPIRecommendSummary = "client/get_recommends_preview";

	public static final String kRecommendAPILikeEvent = "client/json_like_event";
	public static final String kRecommendAPICancelLikeEvent = "client/json_cancel_like_event";

	/**
	 * Field names of the summary response; fetchRecommendSummaryForDate hands the whole dictionary
	 * to its listener without reading them.
	 */
	public static final String kRecommendSummaryKeySummary = "msg";
	public static final String kRecommendSummaryKeyEventsPoster = "posters";
	public static final String kRecommendSummaryKeyFriendLogo = "favatar";

	public static final String PPYRecommendItemLikeStatusDidChangeNotification = "RecommendItemLikeStatusDidChange";

	/**
	 * Shared request path: when not logged in it reports failure at once without network access;
	 * otherwise it sends one request and reports success only for a JSON body whose "res" is 0.
	 */
	public static void startRequestRecommendAPI(String api,
			HashMap<String, Object> params, final RetrieveListener listener) {

		if (KiwiManager.sessionManager.getStatus() != KiwiSessionStatus.KiwiSessionStatusLogin) {
			KiwiManager.fireRetrieveListener(listener, false, null);
		} else {
			// Both delegate branches hide the indicator, keeping show and hide paired for every
			// started request.
			KiwiManager.showNetworkActivityIndicator();
			String path = WebUtils.compositeUrl(api, params);
			UrlRequest r = new UrlRequest(WebUtils.createURL(path));
			r.setDelegate(new UrlRequest.RequestDelegate() {

				@Override
				public void requestFailed(UrlRequest failRequest, int statusCode) {
					KiwiManager.hideNetworkActivityIndicator();
					KiwiManager.fireRetrieveListener(listener, false, null);
				}

				@Override
				public void requestFinished(UrlRequest finishedRequest) {
					KiwiManager.hideNetworkActivityIndicator();
					// Body decoded as UTF-8, with an empty string as the fallback.
					String content = LangUtils.utf8String(finishedRequest.getData(), "");
					JSONObject dict = WebUtils.parseJsonObject(content);

					// A missing or unparsable "res" defaults to -1 and counts as failure.
					int res = WebUtils.getJsonInt(dict, "res", -1);
					if (res != 0) {
						KiwiManager.fireRetrieveListener(listener, false, null);
					} else {
						// On success the whole parsed dictionary is passed on as the value.
						KiwiManager.fireRetrieveListener(listener, true, dict);
					}
				}
			});
			r.start();
		}

	}

	/**
	 * Loads the movies showing at a cinema on a date and stores them on the cinema; fails at once
	 * when logged out, the listener is null or the cinema is null.
	 */
	public static void fetchMoviesOfCinema(final KiwiRecommendCinemaItem cinema,
			Date date, final RetrieveListener listener) {

		if (KiwiManager.sessionManager.getStatus() != KiwiSessionStatus.KiwiSessionStatusLogin
				|| listener == null || cinema == null) {
			KiwiManager.fireRetrieveListener(listener, false, null);
			return;
		}

		if (date == null)
			date = new Date();

		Date begin = LangUtils.cc_dateByMovingToBeginningOfDay(date);
		Date end = LangUtils.cc_dateByMovingToEndOfDay(date, false);

		// cinema.getCoordinate() must be non-null here.
		final String locationString = cinema.getCoordinate().parseLocationJsonString();

		final HashMap<String, Object> params = new HashMap<String, Object>();
		// For a date at 15:30: "date" is that day's 00:00 in ms, "begin" is 15:30 in ms and "end"
		// is the end of that day.
		params.put("date", begin.getTime());
		params.put("begin", date.getTime());
		params.put("end", end.getTime());
		// A missing or empty cinema name is sent as an empty string.
		params.put("venue", LangUtils.isNotEmpty(cinema.getName()) ? cinema.getName()
				: "");
		params.put("geo", locationString);
		KiwiRecommendManager.startRequestRecommendAPI(
				KiwiRecommendManager.kRecommendAPIFetchMoviesOfCinema, params,
				new RetrieveListener() {
					@Override
					public void onFinish(HashMap<String, Object> response) {
						// Unboxing a missing "ret" would throw, so the response map must always
						// carry it.
						boolean result = (Boolean) response.get("ret");
						if (result) {
							JSONObject responseDict = (JSONObject) response.get("value");
							if (responseDict != null) {
								JSONArray movies = WebUtils.getJsonArray(responseDict,
										"movies");
								JSONObject ret = WebUtils.getJsonObject(responseDict,
										"ret");
								// The movies array is accepted either at top level or inside a
								// nested "ret" object.
								if (movies == null && ret != null) {
									movies = WebUtils.getJsonArray(ret, "movies");
								}

								// An empty array is treated as failure, like a missing one.
								if (movies != null && movies.length() > 0) {
									ArrayList<KiwiRecommendMovieItem> fetchedItems = new ArrayList<KiwiRecommendMovieItem>();
									for (int i = 0; i < movies.length(); i++) {
										JSONObject info = WebUtils.getJsonObject(movies,
												i);
										KiwiRecommendMovieItem item = new KiwiRecommendMovieItem(
												info);
										// Each movie links back to the cinema, and the cinema's
										// movies list is replaced, so the passed object is
										// changed.
										item.preferedCinema = cinema;
										fetchedItems.add(item);
									}
									cinema.movies = fetchedItems;

									KiwiManager.fireRetrieveListener(listener, true,
											fetchedItems);
									return;
								}
							}
						}
						// Reached by every failure: request failed, no value, or no movies.
						KiwiManager.fireRetrieveListener(listener, false, null);
					}

				});

	}

	/**
	 * Loads recommendations inside a map rectangle; returns without calling the listener when
	 * logged out or when the listener is null.
	 */
	public static void fetchRecommendItemsFromNorthEast(
			LocationCoordinate2D northEast, LocationCoordinate2D southWest,
			Date date, final RetrieveListener listener) {

		if (KiwiManager.sessionManager.getStatus() != KiwiSessionStatus.KiwiSessionStatusLogin
				|| listener == null) {
			return;
		}

		if (date == null)
			date = new Date();

		Date begin = LangUtils.cc_dateByMovingToBeginningOfDay(date);
		Date end = LangUtils.cc_dateByMovingToEndOfDay(date, false);

		String northEastLocation = northEast.parseLocationJsonString();
		String southWestLocation = southWest.parseLocationJsonString();

		final HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("date", begin.getTime());
		params.put("begin", date.getTime());
		params.put("end", end.getTime());
		// geo2 carries the north-east corner and geo1 the south-west corner.
		params.put("geo2", northEastLocation);
		params.put("geo1", southWestLocation);
		KiwiRecommendManager.startRequestRecommendAPI(
				KiwiRecommendManager.kRecommendAPIItemsOfMapRect, params,
				new RetrieveListener() {
					@Override
					public void onFinish(HashMap<String, Object> response) {
						boolean result = (Boolean) response.get("ret");
						if (result) {
							JSONObject responseDict = (JSONObject) response.get("value");
							if (responseDict != null) {
								JSONArray addrs = WebUtils.getJsonArray(responseDict,
										"addrs");
								// An empty addrs array still reports success with an empty list.
								if (addrs != null) {
									ArrayList<KiwiRecommendItem> fetchedItems = new ArrayList<KiwiRecommendItem>();
									for (int i = 0; i < addrs.length(); i++) {
										JSONObject info = WebUtils.getJsonObject(addrs, i);

										// Null array entries are skipped.
										if (info != null) {
											int rType = WebUtils.getJsonInt(info, "rtype",
													0);
											// 24: 影院, 25: 演出
											switch (rType) {
											// rtype 24 builds a cinema item, 25 a concert item,
											// and any other value, including a missing one (0), a
											// friend item.
											case 24:
												KiwiRecommendCinemaItem item = new KiwiRecommendCinemaItem(
														info);
												fetchedItems.add(item);
												break;

											case 25:
												KiwiRecommendConcertItem concertItem = new KiwiRecommendConcertItem(
														info);
												fetchedItems.add(concertItem);
												break;

											default:
												KiwiRecommendFriendItem friendItem = new KiwiRecommendFriendItem(
														info);
												fetchedItems.add(friendItem);
												break;
											}
										}
									}

									KiwiManager.fireRetrieveListener(listener, true,
											fetchedItems);
									return;
								}
							}
						} else {
							// A failed request reports false with no value.
							KiwiManager.fireRetrieveListener(listener, false, null);
						}
					}

				});

	}

	/**
	 * Flips the like state on the item before the request and flips it back if the request fails.
	 */
	public static void changeLikeStatusOfRecommendItem(
			final KiwiRecommendItemLikable item, final KiwiResultListener listener) {
		item.setLike(!item.isLike());
		// Example: not liked with count 5 becomes liked with count 6; a failure later gives not
		// liked with 5 again.
		item.setLikeCount(item.getLikeCount() + (item.isLike() ? 1 : -1));
		if (item.isLike()) {
		}

		// Both endpoint pairs are chosen from the already toggled state: liked now means the like
		// endpoint, otherwise the cancel endpoint.
		final String sendLikeMovieAPI = item.isLike() ? kRecommendAPILikeMovie
				: kRecommendAPICancelLikeMovie;
		final String sendLikeEventAPI = item.isLike() ? kRecommendAPILikeEvent
				: kRecommendAPICancelLikeEvent;

		String api = null;
		HashMap<String, Object> params = null;
		if (item instanceof KiwiRecommendMovieItem) {
			api = sendLikeMovieAPI;
			KiwiRecommendMovieItem movie = (KiwiRecommendMovieItem) item;
			HashMap<String, Object> realParams = new HashMap<String, Object>();
			// Movies are identified to the server by movieID under "imdbid".
			realParams.put("imdbid", movie.movieID);
			params = realParams;
		} else if (item instanceof KiwiRecommendFriendItem) {
			api = sendLikeEventAPI;
			KiwiRecommendFriendItem friendItem = (KiwiRecommendFriendItem) item;
			HashMap<String, Object> realParams = new HashMap<String, Object>();

			// A friend item with an fbeid is sent as an external event (is_fb_event 1); otherwise
			// its item ID is sent with 0.
			if (LangUtils.isNotEmpty(friendItem.fbeid)) {
				realParams.put("event_id", friendItem.fbeid);
				realParams.put("is_fb_event", 1);
			} else {
				realParams.put("event_id", friendItem.getItemID());
				realParams.put("is_fb_event", 0);
			}

			params = realParams;

		} else {
			api = sendLikeEventAPI;
			// Any likable type that is neither a movie nor a friend item must be a
			// KiwiRecommendConcertItem, or this cast throws.
			KiwiRecommendConcertItem concertItem = (KiwiRecommendConcertItem) item;
			HashMap<String, Object> realParams = new HashMap<String, Object>();
			realParams.put("event_id", concertItem.getItemID());
			realParams.put("is_fb_event", 0);
			params = realParams;
		}

		KiwiRecommendManager.startRequestRecommendAPI(api, params,
				new RetrieveListener() {
					@Override
					public void onFinish(HashMap<String, Object> response) {
						boolean result = (Boolean) response.get("ret");
						JSONObject responseDict = (JSONObject) response.get("value");

						if (!result || responseDict == null) {
							// Undoes the optimistic toggle with the same flip-and-adjust step used
							// before the request.
							item.setLike(!item.isLike());
							item.setLikeCount(item.getLikeCount()
									+ (item.isLike() ? 1 : -1));

							if (listener != null)
								listener.onFinish(false);
						} else {
							if (listener != null) {
								listener.onFinish(true);

								KiwiManager
										.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeRecommendFinish);
							}
						}
					}

				});

	}

	/**
	 * Sends like or cancel based on the event's current like flag, which this method does not
	 * change before sending; on failure it inverts that flag.
	 */
	public static void changeLikeStatusOfRecommendEvent(
			final KiwiSuggestEvent event, final KiwiResultListener listener) {

		final String sendCancelLikeEventAPI = kRecommendAPICancelLikeEvent;
		final String sendLikeEventAPI = kRecommendAPILikeEvent;

		// Movie events of rtype 24 send only event_id, with no is_fb_event field.
		if (event.getRtype() == 24
				&& event.getCategoryID() == KiwiEventCategory.EventCategory.eCategoryMovie) {
			String movieTitle = event.getTitle();
			if (event.getTitle() != null && event.getTitle().length() > 8) {
				movieTitle = event.getTitle().substring(8);
			}

			HashMap<String, Object> realParams = new HashMap<String, Object>();

			realParams.put("event_id", event.eventID());
			KiwiRecommendManager.startRequestRecommendAPI(
					event.isLike() ? sendLikeEventAPI : sendCancelLikeEventAPI, realParams,
					new RetrieveListener() {
						@Override
						public void onFinish(HashMap<String, Object> response) {
							boolean result = (Boolean) response.get("ret");
							JSONObject responseDict = (JSONObject) response.get("value");

							if (!result || responseDict == null) {
								event.setLike(!event.isLike());

								if (listener != null)
									listener.onFinish(false);
							} else {
								if (listener != null) {
									listener.onFinish(true);

									KiwiManager
											.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeRecommendFinish);
								}
							}
						}

					});
		} else {

			// Other events send the fbeid with is_fb_event 1 when present, else eventID with 0.
			HashMap<String, Object> realParams = new HashMap<String, Object>();

			realParams.put(
					"event_id",
					LangUtils.isNotEmpty(event.getFbeid()) ? event.getFbeid() : event
							.eventID());
			realParams.put("is_fb_event", LangUtils.isNotEmpty(event.getFbeid()) ? 1
					: 0);

			KiwiRecommendManager.startRequestRecommendAPI(
					event.isLike() ? sendLikeEventAPI : sendCancelLikeEventAPI, realParams,
					new RetrieveListener() {
						@Override
						public void onFinish(HashMap<String, Object> response) {
							boolean result = (Boolean) response.get("ret");
							JSONObject responseDict = (JSONObject) response.get("value");

							if (!result || responseDict == null) {
								event.setLike(!event.isLike());

								if (listener != null)
									listener.onFinish(false);
							} else {
								if (listener != null) {
									listener.onFinish(true);

									KiwiManager
											.notifyDataChanged(KiwiDataNotifyType.KiwiDataNotifyTypeRecommendFinish);
								}
							}
						}

					});
		}

	}

	/**
	 * Loads cinemas showing a movie on a date; returns without calling the listener when logged
	 * out, when the listener is null, or when movieID is empty.
	 */
	public static void fetchCinemasOfMovie(final KiwiRecommendMovieItem movie,
			Date date, LocationCoordinate2D location,
			final RetrieveListener listener) {

		if (KiwiManager.sessionManager.getStatus() != KiwiSessionStatus.KiwiSessionStatusLogin
				|| listener == null) {
			return;
		}

		if (LangUtils.isEmpty(movie.movieID)) {
			return;
		}

		if (date == null)
			date = new Date();

		Date begin = LangUtils.cc_dateByMovingToBeginningOfDay(date);
		Date end = LangUtils.cc_dateByMovingToEndOfDay(date, false);

		final HashMap<String, Object> params = new HashMap<String, Object>();
		// The cluster ID is the item ID, not movieID.
		params.put("cluster_id", movie.getItemID());
		params.put("date", begin.getTime());
		params.put("begin", date.getTime());
		params.put("end", end.getTime());
		params.put("venue",
				movie.preferedCinema != null ? movie.preferedCinema.getName() : "");
		// "geo" is added only for a valid location; otherwise the server receives no position.
		if (location != null && location.locationIsValid())
			params.put("geo", location.parseLocationJsonString());

		KiwiRecommendManager.startRequestRecommendAPI(
				KiwiRecommendManager.kRecommendAPIShowTime, params, new RetrieveListener() {

					@Override
					public void onFinish(HashMap<String, Object> response) {
						boolean result = (Boolean) response.get("ret");
						JSONObject responseDict = (JSONObject) response.get("value");

						if (!result || responseDict == null) {
							KiwiManager.fireRetrieveListener(listener, false, null);
						} else {
							JSONArray webCinemas = WebUtils.getJsonArray(responseDict,
									"events");
							// A missing "events" array gives success with an empty list.
							if (webCinemas == null)
								webCinemas = new JSONArray();
							ArrayList<KiwiRecommendCinemaItem> resultItems = new ArrayList<KiwiRecommendCinemaItem>(
									webCinemas.length());
							for (int i = 0; i < webCinemas.length(); i++) {
								JSONObject info = WebUtils.getJsonObject(webCinemas, i);

								KiwiRecommendCinemaItem item = new KiwiRecommendCinemaItem(
										info);
								resultItems.add(item);

								// Each cinema's movies get the requested movie's like state, name,
								// coordinate, address and poster, so they show as the same movie.
								if (LangUtils.isNotEmpty(item.movies)) {
									for (KiwiRecommendMovieItem movieItem : item.movies) {
										movieItem.setLike(movie.isLike());
										movieItem.setName(movie.getName());
										movieItem.setCoordinate(movie.getCoordinate());
										movieItem.setAddress(movie.getAddress());
										movieItem.posterLink = movie.posterLink;
									}
								}

							}

							KiwiManager.fireRetrieveListener(listener, true, resultItems);
							return;
						}
					}

				});
	}

	/**
	 * 从服务器获取推荐项对应事件的详情
	 */
	public static void fetchEventDetailOfItem(final KiwiRecommendItem item,
			final RetrieveListener listener) {
		// item must be non-null; a null suggestEvent or a logged-out session reports failure.
		final KiwiSuggestEvent event = item.suggestEvent();
		if (KiwiManager.sessionManager.getStatus() != KiwiSessionStatus.KiwiSessionStatusLogin
				|| event == null) {
			KiwiManager.fireRetrieveListener(listener, false, null);
			return;
		}

		// 根据推荐类型选择用于从服务器获取详情的ID
		int rtype = event.getRtype();
		String eid;

		// Example: rtype 9 fetches by fbeid, while rtype 24 falls to the default and uses uid2445.
		switch (rtype) {
		case 4:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 14:
			eid = event.getFbeid();
			break;
		default:
			eid = event.getUid2445();
			break;
		}
		// The serial comes back as a direct return value, so the listener is called from within
		// this method rather than from a request callback.
		KiwiEventSerial eventSerial = KiwiManager.eventManager
				.fetchEventSerialFromServerWithUID(eid, rtype);
		if (eventSerial == null) {
			KiwiManager.fireRetrieveListener(listener, false, null);
		} else {
			// The occurrence is picked by uid2445 and recurrence ID even when the fbeid was the
			// fetch key.
			KiwiEvent instanceEvent = KiwiManager.eventManager.instanceWithUID(
					event.getUid2445(), event.getRecurrenceID(), eventSerial.getEvents());
			KiwiLabel defaultCalendar = KiwiManager.labelManager.defaultLabel();
			// The calendar ID is set before the properties are copied, so the suggest event takes
			// the default label's ID.
			instanceEvent.setCalendarID(defaultCalendar.getID());

			event.parseDataFromPropertiesDictionary(instanceEvent
					.propertiesDictionary());
			// The listener receives the same event object, now filled from the fetched instance.
			KiwiManager.fireRetrieveListener(listener, true, event);
		}

	}

	/**
	 * Fetches a summary for a date; returns without calling the listener when logged out or when
	 * the listener is null.
	 */
	public static void fetchRecommendSummaryForDate(Date date,
			LocationCoordinate2D location, final RetrieveListener listener) {
		if (KiwiManager.sessionManager.getStatus() != KiwiSessionStatus.KiwiSessionStatusLogin
				|| listener == null) {
			return;
		}

		if (date == null)
			date = new Date();

		Date begin = LangUtils.cc_dateByMovingToBeginningOfDay(date);
		Date end = LangUtils.cc_dateByMovingToEndOfDay(date, false);

		final HashMap<String, Object> params = new HashMap<String, Object>();
		// Times are converted with WebUtils.parseSecondStamp, unlike the other fetches, which send
		// raw getTime() milliseconds.
		params.put("date", WebUtils.parseSecondStamp(begin));
		params.put("begin", WebUtils.parseSecondStamp(date));
		params.put("end", WebUtils.parseSecondStamp(end));
		if (location != null && location.locationIsValid())
			params.put("geo", location.parseLocationJsonString());

		KiwiRecommendManager.startRequestRecommendAPI(
				KiwiRecommendManager.kRecommendAPIRecommendSummary, params,
				new RetrieveListener() {

					@Override
					public void onFinish(HashMap<String, Object> response) {
						boolean result = (Boolean) response.get("ret");
						JSONObject responseDict = (JSONObject) response.get("value");

						// The whole response dictionary is passed on; failure carries a null
						// value.
						if (result && responseDict != null) {
							KiwiManager.fireRetrieveListener(listener, true, responseDict);
						} else {
							KiwiManager.fireRetrieveListener(listener, false, null);
						}
					}

				});
	}

}
