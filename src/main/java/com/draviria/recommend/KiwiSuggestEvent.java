/*
 * A recommended event that extends the base event with why it was suggested: recommendation type,
 * friend count, weight and a reason object. parseDataFromJsonDictionary runs the base parse, then
 * reads the four keys; the "rreason" object goes to the Facebook parser when it holds a non-empty
 * "fbeid", otherwise to the native parser. Both parsers append contacts to the shared friends
 * list. The three description methods read that list together with rtype, acount and the inherited
 * categoryID, so they should run only after parsing.
 */
package com.draviria.recommend;

import com.draviria.contact.KiwiContact;
import com.draviria.event.KiwiEvent;
import com.draviria.event.KiwiEventCategory;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.teltelix.kiwi.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * Event information
 * 
 */

public class KiwiSuggestEvent extends KiwiEvent {

	private static final long serialVersionUID = -8557565392027963424L;

	/**
	 * JSON keys read by parseDataFromJsonDictionary; the weight arrives under the short key "w".
	 */
	public static final String kSuggestEventRType = "rtype";
	public static final String kSuggestEventAcount = "acount";
	public static final String kSuggestEventWeight = "w";
	public static final String kSuggestEventRReason = "rreason";

	/**
	 * Type codes compared against rtype. A freshly built object starts as eRecommendTypeCate, and
	 * an "rtype" value that cannot be parsed also becomes 0, the same code.
	 */
	public static final int eRecommendTypeCate = 0;
	public static final int eRecommendTypeInterest = 1;
	public static final int eRecommendTypeFriendsInterest = 2;
	public static final int eRecommendTypeShare = 3;
	public static final int eRecommendTypeFB = 4;
	public static final int eRecommendTypeFriendsLike = 5;
	public static final int eRecommendTypeFriendsAttended = 6;
	public static final int eRecommendTypeFBFriends = 7;
	public static final int eRecommendTypeFBFriendsCreate = 8;
	public static final int eRecommendTypeFBInvited = 9;

	public static final int eRecommendTypeFBInterest = 10;
	public static final int eRecommendTypeKWFB = 11;

	public static final int eRecommendTypeFBFriendMaybeAttend = 13;
	public static final int eRecommendTypeFBFriendAttend = 14;

	public static final int eRecommendTypePromotion = 15;

    public static final int eRecommendTypeMovie = 24;
	public static final int eRecommendTypeConcert = 25;

    public static final int eRecommendTypeGMIC = 901;
	private int rtype = eRecommendTypeCate;

	/**
	 * Total count of people behind the suggestion; the "more people" text shows it minus the two
	 * friends named.
	 */
	private int acount;
	private int weight;

	/**
	 * Filled by the two reason parsers, which only append and never clear, so a second parse adds
	 * the contacts again.
	 */
	private ArrayList<KiwiContact> friends = new ArrayList<KiwiContact>();
	private JSONObject rReason;

	/**
	 * Read from the "fbeid" entry of rReason; a non-empty value selects Facebook parsing.
	 */
	private String fbeid;
	private int likeCount;
	private boolean like;

	/**
	 * @return the rtype
	 */
	public int getRtype() {
		return rtype;
	}

	/**
	 * @param rtype
	 *            the rtype to set
	 */
	public void setRtype(int rtype) {
		this.rtype = rtype;
	}

	public boolean isLike() {
		return like;
	}

	public void setLike(boolean like) {
		this.like = like;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public String getFbeid() {
		return fbeid;
	}

	public void setFbeid(String fbeid) {
		this.fbeid = fbeid;
	}

	/**
	 * @return the acount
	 */
	public int getAcount() {
		return acount;
	}

	/**
	 * @param acount
	 *            the acount to set
	 */
	public void setAcount(int acount) {
		this.acount = acount;
	}

	/**
	 * @return the weight
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @param weight
	 *            the weight to set
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * @return the friends
	 */
	public ArrayList<KiwiContact> getFriends() {
		return friends;
	}

	/**
	 * @param friends
	 *            the friends to set
	 */
	public void setFriends(ArrayList<KiwiContact> friends) {
		// Replaces the list reference; later parsing appends to the list passed in here.
		this.friends = friends;
	}

	/**
	 * @return the rReason
	 */
	public JSONObject getrReason() {
		return rReason;
	}

	/**
	 * @param rReason
	 *            the rReason to set
	 */
	public void setrReason(JSONObject rReason) {
		this.rReason = rReason;
	}

	@Override
	public void parseDataFromJsonDictionary(JSONObject dict) {
		// The base fields, including categoryID used by the description methods, are parsed first.
		super.parseDataFromJsonDictionary(dict);
		String[] keys = { kSuggestEventRType, kSuggestEventAcount, kSuggestEventWeight, kSuggestEventRReason };

		for (String key : keys) {
			Object value = WebUtils.getJsonValue(dict, key);
			// A missing key leaves that field's current value untouched.
			if (value == null) {
				continue;
			}
			if (key.equals(kSuggestEventRType)) {
				// parseInt falls back to 0, so a non-numeric "rtype" yields eRecommendTypeCate.
				rtype = LangUtils.parseInt(value, 0);
			} else if (key.equals(kSuggestEventAcount)) {
				acount = LangUtils.parseInt(value, 0);
			} else if (key.equals(kSuggestEventWeight)) {
				weight = LangUtils.parseInt(value, 0);
			} else if (key.equals(kSuggestEventRReason)) {
				// The value is cast without a check, so "rreason" must be a JSON object here.
				rReason = (JSONObject) value;
                fbeid = WebUtils.getJsonString(rReason,"fbeid");
                // A non-empty "fbeid" marks a Facebook-sourced reason; anything else is parsed as
                // a native friend list.
                if(LangUtils.isNotEmpty(fbeid)){
                    parseFacebookEventRecommendReason(rReason);

                }else{
				    parseKiwiEventRecommendReason(rReason);
                }

			}
		}
	}

	/**
	 * Maps rtype to the verb phrase that follows the friends' names. Types with no case (Cate,
	 * Interest, FB, Promotion, Movie and others) give "", which callers replace with the generic
	 * reason.
	 */
	public String recommendReasonDescriptionBodyInternal() {
		String description = "";
		switch (rtype) {
		case eRecommendTypeShare:
			description = "shared this event with you";
			break;
		case eRecommendTypeFriendsAttended:
		case eRecommendTypeKWFB:
		case eRecommendTypeFBFriends:
		case eRecommendTypeFBFriendAttend:
			description = ViewUtils.getString(R.string.suggest_going);
			break;
		case eRecommendTypeFriendsInterest:
		case eRecommendTypeFBFriendMaybeAttend:
			// The verb agrees with the list size: one friend gives "is interested", two or more
			// give "are interested".
			if (friends.size() > 1) {
				description = "are interested in this event";
			} else {
				description = "is interested in this event";
			}
			break;
		case eRecommendTypeFriendsLike:
			description = ViewUtils.getString(R.string.suggest_like);
			break;
		case eRecommendTypeFBFriendsCreate:
		case eRecommendTypeFBInterest:
			description = "created this event";
			break;
		case eRecommendTypeFBInvited:
			description = "shared this event with you";
			break;
		default:
			break;
		}
		return description;
	}

	/**
	 * Picks reason text without names: the movie string for category-type movie events, the
	 * generic string when no friends were parsed, otherwise the type's verb phrase with the
	 * generic string as fallback.
	 */
	public String recommendReasonDescriptionBody() {
		String description = "";
		if(rtype == KiwiSuggestEvent.eRecommendTypeCate && categoryID ==KiwiEventCategory.EventCategory.eCategoryMovie){
			description = ViewUtils.getString(R.string.suggest_reason_movie);
		}else if(friends.size() == 0){
			description = ViewUtils.getString(R.string.suggest_reason_event);
		}else{
			description = recommendReasonDescriptionBodyInternal();
			if(LangUtils.isEmpty(description)){
				description = ViewUtils.getString(R.string.suggest_reason_event);
			}
		}
		return description;
	}
	/**
	 * Builds the full sentence "<people> <body>". For example, one friend named Ann with rtype 3
	 * gives "Ann shared this event with you".
	 */
	public String recommendReasonDescription() {
		String description = "";
        if(rtype == KiwiSuggestEvent.eRecommendTypeCate && categoryID ==KiwiEventCategory.EventCategory.eCategoryMovie){
            description = ViewUtils.getString(R.string.suggest_reason_movie);
        }else if(friends.size() == 0){
            description = ViewUtils.getString(R.string.suggest_reason_event);
		}else{
			String body = recommendReasonDescriptionBodyInternal();


			KiwiContact friend1 = LangUtils.getFirstObj(friends);
			KiwiContact friend2 = null;
			// A second friend exists only from size 2 up; the name templates below use it.
			if (friends != null && friends.size() > 1) {
				friend2 = friends.get(1);
			}
			String people = null;
			int size = friends.size();
			// The people phrase depends on list size: one name alone, or the first two names in
			// the two-, three- or more-people template.
			if (size == 0) {
				people = ViewUtils.getString(R.string.suggest_reason_one_people);
			} else if(size == 1){
				people =friend1.getName();
			} else if (size == 2) {
				people = LangUtils.format(ViewUtils.getString(R.string.suggest_reason_two_people), friend1.getName() , friend2.getName());
			} else if (size == 3) {
				people = LangUtils.format(ViewUtils.getString(R.string.suggest_reason_three_people), friend1.getName() , friend2.getName());
			} else {
				// The remainder comes from acount, not the list size: acount 7 with four parsed
				// friends gives the two names plus 5.
				people = LangUtils.format(ViewUtils.getString(R.string.suggest_reason_more_people), friend1.getName() , friend2.getName(), acount-2);
			}
			// If either part is empty, such as a type with no verb phrase, the whole sentence
			// falls back to the generic reason.
			if (!LangUtils.isEmpty(body) && !LangUtils.isEmpty(people)) {
				description = LangUtils.format("%s %s", people, body);
			} else {
				description = ViewUtils.getString(R.string.suggest_reason_event);
			}
		}
		return description;
	}

    /**
     * A non-empty "like_name" becomes one pseudo-contact built from the page name and
     * "page_picture", added only when the picture is also non-empty. Otherwise "fb_user_list" is
     * read as [facebook id, name] pairs.
     */
    public void parseFacebookEventRecommendReason(JSONObject rreason){
        if (rreason != null && rreason.length() > 0) {
            String event_name = WebUtils.getJsonString(rreason,"like_name", "");
            if(LangUtils.isNotEmpty(event_name)){
               String image_url = WebUtils.getJsonString(rreason,"page_picture","");
               if(LangUtils.isNotEmpty(image_url) && LangUtils.isNotEmpty(event_name)){
                   KiwiContact friend = new KiwiContact();
                   friend.setName(event_name);
                   friend.setAvatar(image_url);
                   friends.add(friend);
               }

            }else{
           JSONArray fs = WebUtils.getJsonArray(rreason,"fb_user_list");
            // The type of the last element decides the format; only nested-array entries are
            // handled here.
            Object obj = WebUtils.getArrayObject(fs, fs.length() - 1);
            if (obj instanceof JSONArray) {
                for (int i = 0; i < fs.length(); i++) {
                    JSONArray f = WebUtils.getJsonArray(fs, i);
                    // Entries with fewer than two items are logged and skipped.
                    if (f.length() < 2) {
                        LogUtils.w("suggest friend type wrong");
                        continue;
                    }
                    KiwiContact friend = new KiwiContact();
                    String  facebook_id = WebUtils.getJsonString(f, 0, "");
                    // A non-numeric id gives puid 0, while the avatar URL still uses the raw id
                    // string.
                    friend.setPuid(LangUtils.parseLong(facebook_id, 0L));
                    friend.setName(WebUtils.getJsonString(f, 1, ""));
                    friend.setAvatar(LangUtils.format("http://graph.facebook.com/%s/picture?type=small", facebook_id));
                    friend.setFacebookFriend(true);
                    friends.add(friend);
                }
            }
            }
        }

    }
	/**
	 * "friends" is either an array of [puid, name, avatar] arrays (entries with fewer than three
	 * items are skipped) or an array of contact objects passed to contactFromJsonDictionary.
	 */
	public void parseKiwiEventRecommendReason(JSONObject rreason) {
		if (rreason != null && rreason.length() > 0) {
			JSONArray fs = WebUtils.getJsonArray(rreason, "friends");
			// The last element's type picks the parsing path for every element of the array.
			Object obj = WebUtils.getArrayObject(fs, fs.length() - 1);
			if (obj instanceof JSONArray) {
				for (int i = 0; i < fs.length(); i++) {
					JSONArray f = WebUtils.getJsonArray(fs, i);
					if (f.length() < 3) {
						LogUtils.w("suggest friend type wrong");
						continue;
					}
					KiwiContact friend = new KiwiContact();
					friend.setPuid(WebUtils.getJsonInt(f, 0, 0));
					friend.setName(WebUtils.getJsonString(f, 1, ""));
					friend.setAvatar(WebUtils.getJsonString(f, 2, ""));
					friends.add(friend);
				}
			} else if (obj instanceof JSONObject) {
				for (int i = 0; i < fs.length(); i++) {
					JSONObject f = WebUtils.getJsonObject(fs, i);
					KiwiContact friend = KiwiContact.contactFromJsonDictionary(f);
					friends.add(friend);
				}
			}
		}
	}


}
