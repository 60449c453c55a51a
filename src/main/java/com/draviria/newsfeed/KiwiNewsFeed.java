/*
 * Models one news-feed entry about an event: who acted, on which event, when, and how many people
 * were involved. It loads from either a stored properties map or a server JSON object and writes
 * itself back as a nested map. Both parsers read id, time, img, activity and viewed from the top
 * level. They then read user and event fields from a nested "value" object, keyed by the kNewsfeed
 * constants. The event id is split into UID and RID halves on its first underscore and rejoined by
 * getEventID. getNFTitle and the is* checks branch on the activity.
 */
package com.draviria.newsfeed;

import android.content.Context;

import com.draviria.database.KiwiDatabaseConfig;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class KiwiNewsFeed {
	// Newsfeed Value property
	public static final String kNewsfeedUID = "uid";
	/**
	 * These keys, together with uid above, name the entries of the nested "value" map; both
	 * parsers and propertiesDictionary use them, so renaming one breaks reading of data already
	 * stored under the old key.
	 */
	public static final String kNewsfeedUname = "uname";
	public static final String kNewsfeedUIDs = "uids";
	public static final String kNewsfeedUnames = "unames";
	public static final String kNewsfeedEventID = "eid";
	public static final String kNewsfeedEventTitle = "etitle";
	public static final String kNewsfeedTotal = "total";

	/**
	 * Declaration order matters: activities are stored and parsed by ordinal.
	 */
	public enum NewsFeedActivity {
		/**
		 * The NoneN placeholders fill unused codes so each named value keeps its number: Invite is
		 * 1, Comments is 11, ChangeAttendStatusNo is 15 and ACT_LIKE_EVENT is 25; deleting or
		 * inserting an entry shifts every later code.
		 */
		None0,
		/** <*nsf> invited you to <event> at <time> */
		NewsfeedActivityInvite,
		/** <*nsf> shared <event> */
		NewsfeedActivityShare,
		NewsfeedActivityChangeAttendStatusYes,
		NewsfeedActivityUpdate,
		NewsfeedActivityFBInvite,
		None6,
		None7,
		None8,
		None9,
		None10,
		/** <*nsf> commented on an event */
		NewsfeedActivityComments,
		/** <*nsf> replied your comment */
		NewsfeedActivityReplyComment,
		/** <*nsf> commented with a picture */
		NewsfeedActivityCommentWithPicture,
		NewsfeedActivityChangeAttendStatusMaybe,
		NewsfeedActivityChangeAttendStatusNo,
		None16,
		None17,
		None18,
		None19,
		None20,
		/**
		 * The ACT_ values have no case in getNFTitle, isSupportedActivity or isCommentNF, so they
		 * yield an empty title and false from each check.
		 */
		ACT_SHARE_LABEL_REQUEST,
		ACT_SHARE_LABEL_RESPONSE_YES,
		ACT_SHARE_LABEL_RESPONSE_NO,
		NONE24,
		ACT_LIKE_EVENT
	};

	private String ID;
	private String uid;
	private String uname;
	private ArrayList<Integer> uids;
	private ArrayList<String> unames;
	/**
	 * eventUID and eventRID are the two halves of the event id; eventRID is set to "" when the id
	 * has no underscore.
	 */
	private String eventUID;
	private String eventRID;
	private String eventTitle;
	private String time;
	/**
	 * Stays 0 when never set or when the stored value cannot be parsed as an int.
	 */
	private int total = 0;
	private NewsFeedActivity activity;
	private int img = 0;
	private boolean viewed;

	public int getImg() {
		return img;
	}

	public void setImg(int img) {
		this.img = img;
	}

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public ArrayList<Integer> getUids() {
		return uids;
	}

	public void setUids(ArrayList<Integer> uids) {
		this.uids = uids;
	}

	public ArrayList<String> getUnames() {
		return unames;
	}

	public void setUnames(ArrayList<String> unames) {
		this.unames = unames;
	}

	public String getEventUID() {
		return eventUID;
	}

	public void setEventUID(String eventUID) {
		this.eventUID = eventUID;
	}

	public String getEventRID() {
		return eventRID;
	}

	public void setEventRID(String eventRID) {
		this.eventRID = eventRID;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public void setEventTitle(String eventTitle) {
		this.eventTitle = eventTitle;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public NewsFeedActivity getActivity() {
		return activity;
	}

	public void setActivity(NewsFeedActivity activity) {
		this.activity = activity;
	}

	public boolean isViewed() {
		return viewed;
	}

	/**
	 * Rejoins the halves with an underscore only when RID is non-empty: UID "42" and RID "7" give
	 * "42_7", while UID "42" and RID "" give "42".
	 */
	public String getEventID() {
		if (LangUtils.isNotEmpty(getEventRID())) {
			return LangUtils.format("%s_%s", getEventUID(), getEventRID());
		} else {
			return getEventUID();
		}
	}

	/**
	 * Splits at the first underscore only: "42_7_3" gives UID "42" and RID "7_3", which getEventID
	 * turns back into the same string. "_7" gives UID "" and RID "7". An id that LangUtils.isEmpty
	 * rejects leaves both halves unchanged.
	 */
	public void setEventID(String eventID) {
		if (!LangUtils.isEmpty(eventID)) {
			int idx = eventID.indexOf("_");
			if (idx < 0) {
				setEventUID(eventID);
				setEventRID("");
			} else {
				setEventUID(eventID.substring(0, idx));
				setEventRID(eventID.substring(idx + 1));
			}
		}
	}

	public void setViewed(boolean viewed) {
		this.viewed = viewed;
	}

	public static KiwiNewsFeed newsfeedFromPropertiesDictionary(HashMap<String, Object> dict) {
		KiwiNewsFeed nf = new KiwiNewsFeed();
		nf.parseDataFromPropertiesDictionary(dict);
		return nf;
	}

	/**
	 * Keys with an empty name or a null value are skipped, and unknown keys are ignored, so only
	 * the fields present in the map are overwritten. Calling this on an existing instance
	 * therefore merges in the new values.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		Set<Map.Entry<String, Object>> entrys = dict.entrySet();
		for (Map.Entry<String, Object> entry : entrys) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (LangUtils.isEmpty(key) || value == null) {
				continue;
			}
			if ("id".equals(key)) {
				setID(String.valueOf(value));
				continue;
			}
			if ("time".equals(key)) {
				// time must already be a String; any other type makes this cast throw.
				setTime((String) value);
				continue;
			}
			if ("img".equals(key)) {
				setImg(LangUtils.parseInt(value, 0));
				continue;
			}
			if ("activity".equals(key)) {
				setActivity(LangUtils.getEnumObj(NewsFeedActivity.values(), value));
				continue;
			}
			if ("viewed".equals(key)) {
				setViewed(LangUtils.parseBoolean(value));
				continue;
			}
			if ("value".equals(key)) {
				// The nested entry is first converted by parseSqlMap; when that yields null the
				// entry is logged and skipped, leaving every nested field as it was.
				HashMap<String, Object> valueDict = KiwiDatabaseConfig.parseSqlMap(value);
				if (valueDict == null) {
					LogUtils.e("parseDataFromPropertiesDictionary in KiwiNeewsFeed %s", valueDict);
					continue;
				}
				Set<Map.Entry<String, Object>> set = valueDict.entrySet();
				for (Map.Entry<String, Object> s : set) {
					String k = s.getKey();
					Object v = s.getValue();
					if (LangUtils.isEmpty(k) || v == null) {
						continue;
					}
					if (kNewsfeedUID.equals(k)) {
						setUid(String.valueOf(v));
						continue;
					}
					if (kNewsfeedUname.equals(k)) {
						setUname(String.valueOf(v));
						continue;
					}
					if (kNewsfeedUIDs.equals(k)) {
						setUids((ArrayList) KiwiDatabaseConfig.parseSqlArray(v));
						continue;
					}
					if (kNewsfeedUnames.equals(k)) {
						setUnames((ArrayList) KiwiDatabaseConfig.parseSqlArray(v));
						continue;
					}
					if (kNewsfeedEventID.equals(k)) {
						// Goes through setEventID so the stored id is split into its UID and RID
						// halves.
						setEventID(String.valueOf(v));
						continue;
					}
					if (kNewsfeedEventTitle.equals(k)) {
						setEventTitle(String.valueOf(v));
						continue;
					}
					if (kNewsfeedTotal.equals(k)) {
						setTotal(LangUtils.parseInt(v, 0));
					}
				}
			}
		}
	}

	public static KiwiNewsFeed newsfeedFromJsonDictionary(JSONObject json) {
		KiwiNewsFeed nf = new KiwiNewsFeed();
		nf.parseDataFromJsonDictionary(json);
		return nf;
	}

	/**
	 * Mirrors the properties parser, with three differences: value must be a JSONObject, uids and
	 * unames must be JSONArrays, and the event title is HTML-decoded. Each value is fetched
	 * through WebUtils.getJsonValue, and null results are skipped like missing keys.
	 */
	public void parseDataFromJsonDictionary(JSONObject json) {
		Iterator<String> iterator = json.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Object value = WebUtils.getJsonValue(json, key);
			if (LangUtils.isEmpty(key) || value == null) {
				continue;
			}
			if ("id".equals(key)) {
				setID(String.valueOf(value));
				continue;
			}
			if ("time".equals(key)) {
				setTime((String) value);
				continue;
			}
			if ("img".equals(key)) {
				setImg(LangUtils.parseInt(value, 0));
				continue;
			}
			if ("activity".equals(key)) {
				setActivity(LangUtils.getEnumObj(NewsFeedActivity.values(), value));
				continue;
			}
			if ("viewed".equals(key)) {
				setViewed(LangUtils.parseBoolean(value));
				continue;
			}
			if ("value".equals(key)) {
				// A "value" entry of any type other than JSONObject makes this cast throw and
				// stops parsing of the remaining keys.
				JSONObject valueDict = (JSONObject) value;
				Iterator<String> valueIterator = valueDict.keys();
				while (valueIterator.hasNext()) {
					String k = valueIterator.next();
					Object v = WebUtils.getJsonValue(valueDict, k);
					if (LangUtils.isEmpty(k) || v == null) {
						continue;
					}
					if (kNewsfeedUID.equals(k)) {
						setUid(String.valueOf(v));
						continue;
					}
					if (kNewsfeedUname.equals(k)) {
						setUname(String.valueOf(v));
						continue;
					}
					if (kNewsfeedUIDs.equals(k)) {
						setUids((ArrayList) WebUtils.jsonToArrayString((JSONArray) v));
						continue;
					}
					if (kNewsfeedUnames.equals(k)) {
						setUnames((ArrayList) WebUtils.jsonToArrayString((JSONArray) v));
						continue;
					}
					if (kNewsfeedEventID.equals(k)) {
						setEventID(String.valueOf(v));
						continue;
					}
					if (kNewsfeedEventTitle.equals(k)) {
						String t = String.valueOf(v);
						// Only this parser HTML-decodes the title; the properties parser stores it
						// unchanged. An empty title is stored as "".
						setEventTitle(LangUtils.isEmpty(t) ? "" : WebUtils.decodeFromHtml(t));
						continue;
					}
					if (kNewsfeedTotal.equals(k)) {
						setTotal(LangUtils.parseInt(v, 0));
					}
				}
			}
		}
	}

	/**
	 * Builds the same two-level key layout the parsers read. Null fields are written as null
	 * entries, and the parsers skip null values, so a round trip leaves those fields at their
	 * defaults. The event id is written in joined form via getEventID.
	 */
	public HashMap<String, Object> propertiesDictionary() {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		HashMap<String, Object> value = new HashMap<String, Object>();
		value.put(kNewsfeedUID, getUid());
		value.put(kNewsfeedUname, getUname());
		value.put(kNewsfeedUIDs, getUids());
		value.put(kNewsfeedUnames, getUnames());
		value.put(kNewsfeedEventID, getEventID());
		value.put(kNewsfeedEventTitle, getEventTitle());
		value.put(kNewsfeedTotal, getTotal());
		dict.put("id", getID());
		dict.put("time", getTime());
		dict.put("img", getImg());
		// Activity is written as its ordinal, or null when unset; parsing reads it
		// back through getEnumObj with the same values() array.
		dict.put("activity", getActivity() == null ? null : getActivity().ordinal());
		dict.put("viewed", isViewed());
		dict.put("value", value);
		return dict;
	}

	/**
	 * Chooses a localized format string for the activity and fills it with uname, eventTitle and
	 * time. A null activity, or one without a case here, gives "". Resources are read through
	 * KiwiManager's application context.
	 */
	public String getNFTitle() {
		String s;
		if (activity == null) {
			s = "";
		} else {
			Context c = KiwiManager.getApplicationContext(); 
			switch (activity) {
			case NewsfeedActivityComments:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_comment), uname, eventTitle, time);
				break;
			case NewsfeedActivityCommentWithPicture:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_comment_picture), uname, eventTitle, time);
				break;
			case NewsfeedActivityInvite:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_invite), uname, eventTitle, time);
				break;
			case NewsfeedActivityChangeAttendStatusMaybe:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_maybe), uname, eventTitle, time);
				break;
			case NewsfeedActivityChangeAttendStatusNo:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_no), uname, eventTitle, time);
				break;
			case NewsfeedActivityChangeAttendStatusYes:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_yes), uname, eventTitle, time);
				break;
			case NewsfeedActivityShare:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_share), uname, eventTitle, time);
				break;
			case NewsfeedActivityFBInvite:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_fb_invite), uname, eventTitle, time);
				break;
			case NewsfeedActivityUpdate:
				// Update is the only case whose arguments come in a different order: the event
				// title first, then the user name.
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_update), eventTitle, uname, time);
				break;
			case NewsfeedActivityReplyComment:
				s = LangUtils.format(c.getString(R.string.newsfeed_toast_repley_comment), uname, eventTitle, time);
				break;
			default:
				s = "";
				break;
			}
		}
		return s;
	}

	/**
	 * Reports true only for Invite, Share, Update and the three attend-status activities. Comment
	 * and FBInvite activities, which getNFTitle does format, report false here.
	 */
	public boolean isSupportedActivity() {
		boolean b;
		if (activity == null) {
			b = false;
		} else {
			switch (activity) {
			case NewsfeedActivityInvite:
			case NewsfeedActivityChangeAttendStatusMaybe:
			case NewsfeedActivityChangeAttendStatusNo:
			case NewsfeedActivityChangeAttendStatusYes:
			case NewsfeedActivityShare:
			case NewsfeedActivityUpdate:
				b = true;
				break;

			default:
				b = false;
				break;
			}
		}
		return b;
	}

	/**
	 * Like the other checks, a feed item with no activity is reported as false.
	 */
	public boolean isCommentNF() {
		// The starting true is always replaced by the switch below, since every activity reaches
		// one of its branches.
		boolean cnf = true;
		if (activity == null) {
			return false;
		}
		switch (activity) {
		case NewsfeedActivityComments:
		case NewsfeedActivityReplyComment:
		case NewsfeedActivityCommentWithPicture:
			cnf=true;
			break;
		default:
			cnf = false;
			break;
		}
		return cnf;
	}

	@Override
	public String toString() {
		// Calls propertiesDictionary, so it shows the same fields that are stored.
		return super.toString()+"------"+this.propertiesDictionary();
	}
}
