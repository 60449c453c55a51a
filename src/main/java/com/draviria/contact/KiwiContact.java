/*
 * Models one event participant or contact and converts it to and from three formats. Two of these,
 * a HashMap and a JSON object, share one key set ("name", "addr", "status", "is_creator", and so
 * on). The third is a Google attendee JSON object ("displayName", "email", "responseStatus",
 * "self"). The static factories return null for null or empty input; otherwise they build a
 * contact and hand the input to the matching parse method. Enum fields travel as ordinals, and
 * Google response strings map by array position onto the same ordinals. The static list helpers
 * compare contacts by name, address and avatar, while equals compares type and address.
 */
package com.draviria.contact;

import com.draviria.google.calendar.GoogleUtils;
import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KiwiContact implements Serializable {
	
	private static final long serialVersionUID = -71312261242135551L;

	/**
	 * Position j matches ordinal j of KiwiContactAttendStatus, so "needsAction" is Unknown,
	 * "declined" is No, "tentative" is Maybe and "accepted" is Yes; reordering either side changes
	 * the mapping in both directions.
	 */
	private static final String[] GOOGLE_STATUS_STRING = {"needsAction", "declined", "tentative", "accepted"};
	
	/**
	 * Serialized as its ordinal under "type", so inserting or reordering constants changes the
	 * meaning of stored values.
	 */
	public static enum KiwiContactType {
		KiwiContactTypeUnknow,
		KiwiContactTypeEmail,
		KiwiContactTypeFBID,
		KiwiContactTypePhone,
		KiwiContactTypeGoogle,
	}
	
	/**
	 * Serialized as its ordinal under "status" and aligned with GOOGLE_STATUS_STRING, so its order
	 * must not change independently of that array.
	 */
	public static enum KiwiContactAttendStatus {
		KiwiContactAttendStatusUnknown,
		KiwiContactAttendStatusNo,
		KiwiContactAttendStatusMaybe,
		KiwiContactAttendStatusYes,
	}

	private boolean isCreator;
	private String name;
	private String avatar;
	private long puid;
	
	// flag
	private boolean isFacebookFriend;
	
	private KiwiContactType type = KiwiContactType.KiwiContactTypeUnknow;
	private String address;
	private KiwiContactAttendStatus attendStatus = KiwiContactAttendStatus.KiwiContactAttendStatusUnknown;
	
	private boolean isOrganizer;
	private boolean isSelf;
	private boolean isInvitee;
	private boolean needNotify;
	private String message;
	
	private boolean primary;	// Primary mail address flag (of multi-e-mail accounts)
	
	private String comment;
	private int additionalGuests = 0;
	private boolean isResource;
	private boolean isOptional;
	/**
	 * Only reachable through its getter and setter; none of the converters read or write it.
	 */
	private int offset;
	
	/**
	 * Filled only through setRelatedContacts; no parse method sets it, so it stays null until a
	 * caller assigns a list.
	 */
	private ArrayList<KiwiContact> relatedContacts;
	
	public boolean isCreator() {
		return isCreator;
	}
	public void setCreator(boolean isCreator) {
		this.isCreator = isCreator;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public long getPuid() {
		return puid;
	}
	public void setPuid(long puid) {
		this.puid = puid;
	}
	public boolean isFacebookFriend() {
		return isFacebookFriend;
	}
	public void setFacebookFriend(boolean isFacebookFriend) {
		this.isFacebookFriend = isFacebookFriend;
	}
	public KiwiContactType getType() {
		return type;
	}
	public void setType(KiwiContactType type) {
		this.type = type;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public KiwiContactAttendStatus getAttendStatus() {
		return attendStatus;
	}
	public void setAttendStatus(KiwiContactAttendStatus attendStatus) {
		this.attendStatus = attendStatus;
	}
	public boolean isOrganizer() {
		return isOrganizer;
	}
	public void setOrganizer(boolean isOrganizer) {
		this.isOrganizer = isOrganizer;
	}
	public boolean isSelf() {
		return isSelf;
	}
	public void setSelf(boolean isSelf) {
		this.isSelf = isSelf;
	}
	public boolean isInvitee() {
		return isInvitee;
	}
	public void setInvitee(boolean isInvitee) {
		this.isInvitee = isInvitee;
	}
	public boolean isNeedNotify() {
		return needNotify;
	}
	public void setNeedNotify(boolean needNotify) {
		this.needNotify = needNotify;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	public boolean isPrimary() {
		return primary;
	}
	
	public void setPrimary(boolean primary) {
		this.primary = primary;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public boolean isResource() {
		return isResource;
	}
	
	public void setResource(boolean resource) {
		isResource = resource;
	}
	
	public boolean isOptional() {
		return isOptional;
	}
	
	public void setOptional(boolean optional) {
		isOptional = optional;
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public int getAdditionalGuests() {
		return additionalGuests;
	}
	
	public void setAdditionalGuests(int additionalGuests) {
		this.additionalGuests = additionalGuests;
	}
	public ArrayList<KiwiContact> getRelatedContacts() {
		return relatedContacts;
	}
	/**
	 * The map must be non-null and non-empty; otherwise no contact is created and null comes back.
	 */
	public static KiwiContact contactFromPropertiesDictionary(HashMap<String, Object> dict) {
		KiwiContact contact = null;
		if (dict != null && dict.size() != 0) {
			contact = new KiwiContact();
			contact.parseDataFromPropertiesDictionary(dict);
		}
		
		return contact;
	}
	
	/**
	 * Same null and empty guard as the map factory; this guard is what keeps
	 * parseDataFromJsonDictionary from getting a null argument.
	 */
	public static KiwiContact contactFromJsonDictionary(JSONObject json) {
		KiwiContact contact = null;
		if (json != null && json.length() != 0) {
			contact = new KiwiContact();
			contact.parseDataFromJsonDictionary(json);
		}
		
		return contact;
	}
	
	/**
	 * Produces a contact whose type is always KiwiContactTypeGoogle, because the Google parser
	 * sets it at the end.
	 */
	public static KiwiContact contactFromGoogleJson(JSONObject json) {
		KiwiContact contact = null;
		if (json != null && json.length() != 0) {
			contact = new KiwiContact();
			contact.parseDataFromGoogleJsonDictionary(json);
		}
		
		return contact;
	}

	/**
	 * 由对象生成Hashmap的通用方法
	 */
	public HashMap<String, Object> propertiesDictionary() {
		// The "is_creator" key carries isOrganizer, not isCreator. comment, additionalGuests,
		// isResource, isOptional, offset and isCreator are not written, so they do not survive a
		// round trip through this map.
		HashMap<String, Object> dict = new HashMap<String, Object>();
		LangUtils.addKeyValueIntoDict(dict, "name", name);
		LangUtils.addKeyValueIntoDict(dict, "avatar", avatar);
		LangUtils.addKeyValueIntoDict(dict, "puid", puid);
		LangUtils.addKeyValueIntoDict(dict, "is_fb_f", isFacebookFriend);
		// Type and status are stored as ordinals; for example a Phone contact writes 3 and the
		// parsers map 3 back through values().
		LangUtils.addKeyValueIntoDict(dict, "type", type.ordinal());
		LangUtils.addKeyValueIntoDict(dict, "addr", address);
		LangUtils.addKeyValueIntoDict(dict, "status", attendStatus.ordinal());
		LangUtils.addKeyValueIntoDict(dict, "is_creator", isOrganizer);
		LangUtils.addKeyValueIntoDict(dict, "is_myself", isSelf);
		LangUtils.addKeyValueIntoDict(dict, "by_myself", isInvitee);
		LangUtils.addKeyValueIntoDict(dict, "need_notify", needNotify);
		LangUtils.addKeyValueIntoDict(dict, "message", message);
		LangUtils.addKeyValueIntoDict(dict, "email_primary", primary);
		
		return dict;
	}
	
	/**
	 * 由对象生成Json对象的通用方法
	 */
	public JSONObject propertiesJsonDictionary() {
		// Uses exactly the keys of propertiesDictionary so that parseDataFromJsonDictionary reads
		// the result back.
		JSONObject dict = new JSONObject();
		LangUtils.addKeyValueIntoJson(dict, "name", name);
		LangUtils.addKeyValueIntoJson(dict, "avatar", avatar);
		LangUtils.addKeyValueIntoJson(dict, "puid", puid);
		LangUtils.addKeyValueIntoJson(dict, "is_fb_f", isFacebookFriend);
		LangUtils.addKeyValueIntoJson(dict, "type", type.ordinal());
		LangUtils.addKeyValueIntoJson(dict, "addr", address);
		LangUtils.addKeyValueIntoJson(dict, "status", attendStatus.ordinal());
		LangUtils.addKeyValueIntoJson(dict, "is_creator", isOrganizer);
		LangUtils.addKeyValueIntoJson(dict, "is_myself", isSelf);
		LangUtils.addKeyValueIntoJson(dict, "by_myself", isInvitee);
		LangUtils.addKeyValueIntoJson(dict, "need_notify", needNotify);
		LangUtils.addKeyValueIntoJson(dict, "message", message);
		LangUtils.addKeyValueIntoJson(dict, "email_primary", primary);
		
		return dict;
	}
	
	public JSONObject propertiesGoogleJsonDictionary() {
		JSONObject dict = new JSONObject();
		LangUtils.addKeyValueIntoJson(dict, "displayName", name);
		LangUtils.addKeyValueIntoJson(dict, "email", address);
		LangUtils.addKeyValueIntoJson(dict, "self", isSelf);
		// Turns the status ordinal into Google's string through the shared array, e.g.
		// KiwiContactAttendStatusMaybe (2) becomes "tentative".
		LangUtils.addKeyValueIntoJson(dict, "responseStatus", LangUtils.getEnumObj(GOOGLE_STATUS_STRING, attendStatus.ordinal()));
		return dict;
	}
	
	public JSONObject propertiesGoogleCreatorDictionary() {
		JSONObject dict = new JSONObject();
		LangUtils.addKeyValueIntoJson(dict, "displayName", name);
		LangUtils.addKeyValueIntoJson(dict, "email", address);
		// "self" is written only when true, so a non-self creator object has just name and email.
		if (isSelf) {
			LangUtils.addKeyValueIntoJson(dict, "self", isSelf);
		}
		return dict;
	}

	/**
	 * 由hashmap生成实体对象
	 * @param dict
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict) {
		// Each entry is dispatched by its value type: String values can only set name, avatar,
		// address or message, and any other value can only set the numeric and boolean fields. A
		// key whose value has the other type is ignored, e.g. "puid" given as the String "42"
		// leaves puid unchanged.
		Set<Map.Entry<String,Object>> entry = dict.entrySet();
		for (Iterator<Map.Entry<String,Object>> i = entry.iterator(); i.hasNext(); ) {
			Map.Entry<String,Object> e = i.next();
			String key = e.getKey();
			Object value = e.getValue();
			if (value instanceof String) {
				if (key.equals("name")) {
					this.setName(LangUtils.parseString(value));
				} else if (key.equals("avatar")) {
					this.setAvatar(LangUtils.parseString(value));
				} else if (key.equals("addr")) {// get address
					this.setAddress(LangUtils.parseString(value));
				} else if (key.equals("message")) {// invitation message
					this.setMessage(LangUtils.parseString(value));
				}
			} else {
				if (key.equals("puid")) {
					this.setPuid(LangUtils.parseInt(value, 0));
				} else if (key.equals("is_fb_f")) {
					this.setFacebookFriend(LangUtils.parseBoolean(value));
				} else if (key.equals("type")) {//获取联系人类型，比如FB好友，电子邮件好友，电话好友
					this.setType(LangUtils.getEnumObj(KiwiContactType.values(), LangUtils.parseInt(value, 0)));
				} else if (key.equals("status")) {
					this.setAttendStatus(LangUtils.getEnumObj(KiwiContactAttendStatus.values(), LangUtils.parseInt(value, 0)));
				} else if (key.equals("is_creator")) {// 参与者是否为召集人
					this.setOrganizer(LangUtils.parseBoolean(value));
				} else if (key.equals("is_myself")) {// 当前参与者是否本人
					this.setSelf(LangUtils.parseBoolean(value));
				} else if (key.equals("by_myself")) {
					this.setInvitee(LangUtils.parseBoolean(value));
				} else if (key.equals("need_notify")) {
					this.setNeedNotify(LangUtils.parseBoolean(value));
				} else if (key.equals("email_primary")) {
					this.setPrimary(LangUtils.parseBoolean(value));
				}
			}
		}
	}
	
	/** 
	 * Google同步时，受邀参与者内容Json的解析 
	 * @param dict 
	 */
	public void parseDataFromGoogleJsonDictionary(JSONObject dict) {
		// An empty or null object leaves the contact untouched, including its type.
		if (dict == null || dict.length() <= 0) {
			return;
		}
		Iterator<String> i = dict.keys();
		while (i.hasNext()) {
			String key = i.next();
			Object value = WebUtils.getJsonValue(dict, key);
			// Entries with an empty key or a null value are skipped.
			if (LangUtils.isEmpty(key) || value == null) {
				continue;
			}
			if (value instanceof String) {
				if (key.equals("displayName")) {
					this.setName(LangUtils.parseString(value));
				} else if (key.equals("id")) {
					// The Google attendee "id" is stored in the avatar field.
					this.setAvatar(LangUtils.parseString(value));
				} else if (key.equals("email")) {
					this.setAddress(LangUtils.parseString(value));
				} else if (key.equals("comment")) {
					this.setComment(LangUtils.parseString(value));
				}  else if (key.equals("responseStatus")) {
					//解析并设置GoogleString对应的服务器状态码
					int index = 0;
					for (int j = 0; j < GOOGLE_STATUS_STRING.length; j++) {
						String vv = GOOGLE_STATUS_STRING[j];
						if (LangUtils.isNotEmpty(vv) && vv.equals(value)) {
							index = j;
							break;
						}
					}
					this.setAttendStatus(LangUtils.getEnumObj(KiwiContactAttendStatus.values(), index));
				}
			} else {
				if (key.equals("self")) {
					this.setSelf(LangUtils.parseBoolean(value));
				} else if (key.equals("organizer")) {
					this.setOrganizer(LangUtils.parseBoolean(value));
				} else if (key.equals("resource")) {
					this.setResource(LangUtils.parseBoolean(value));
				} else if (key.equals("optional")) {
					this.setOptional(LangUtils.parseBoolean(value));
				} else if (key.equals("additionalGuests")) {
					this.setAdditionalGuests(LangUtils.parseInt(value, 0));
				}
			}
		}
		
		//当前对象是否是本人解析
		if (!dict.has("self") && LangUtils.isNotEmpty(address)) {
			this.setSelf(GoogleUtils.isSelf(address, null));
		}
		//设置其他参数值
		if (LangUtils.isEmpty(name)) {
			this.setName(WebUtils.getNicknameFromEmail(address));
		}
		// Set after parsing, so the type is Google whatever the input contained.
		type = KiwiContactType.KiwiContactTypeGoogle;
		
	}

	/**
	 * 从个人信息或本地好友列表取头像
	 */
	public void setAvatarFromKiwi() {
		// Only acts when no avatar is set yet and an address exists, so an avatar already present
		// is never replaced.
		if (LangUtils.isEmpty(avatar) && LangUtils.isNotEmpty(address)) {
			if (isSelf) {
				//从个人信息获取头像
				if (KiwiManager.sessionManager.getSelfUser() != null) {
					avatar = KiwiManager.sessionManager.getSelfUser().getHeaderPicUrl();
				}
			} else {
				//从本地好友列表获取头像
				ArrayList<KiwiContact> contacts = KiwiManager.contactManager.getContactByEmailForAvatar(address);
				if (LangUtils.isNotEmpty(contacts)) {
					// The loop does not stop at the first exact address match, so when several
					// contacts share the address the avatar of the last one is kept.
					for(KiwiContact c : contacts ){
						LogUtils.d("ccccccccccccc self address %s add %s   avatar %s size %s",address,c.getAddress(),c.getAvatar(),contacts.size());
                        if(address.equals(c.getAddress())){
                        	avatar = c.getAvatar();
                        }
					}
				}
			}
		}
	}
	
	/**
	 * Json转换对象
	 * @param dict
	 */
	public void parseDataFromJsonDictionary(JSONObject dict) {
		
		// Unlike the Google parser this has no null guard, so callers must pass a non-null object,
		// as contactFromJsonDictionary does. Dispatch by value type and the key set are the same
		// as in parseDataFromPropertiesDictionary.
		Iterator<String> i = dict.keys();
		while (i.hasNext()) {
			String key = i.next();
			Object value = WebUtils.getJsonValue(dict, key);
			if (LangUtils.isEmpty(key) || value == null) {
				continue;
			}
			if (value instanceof String) {
				if (key.equals("name")) {
					this.setName(LangUtils.parseString(value));
				} else if (key.equals("avatar")) {
					this.setAvatar(LangUtils.parseString(value));
				} else if (key.equals("addr")) {
					this.setAddress(LangUtils.parseString(value));
				} else if (key.equals("message")) {
					this.setMessage(LangUtils.parseString(value));
				}
			} else {
				if (key.equals("puid")) {
					this.setPuid(LangUtils.parseInt(value, 0));
				} else if (key.equals("is_fb_f")) {
					this.setFacebookFriend(LangUtils.parseBoolean(value));
				} else if (key.equals("type")) {
					this.setType(LangUtils.getEnumObj(KiwiContactType.values(), LangUtils.parseInt(value, 0)));
				} else if (key.equals("status")) {
					this.setAttendStatus(LangUtils.getEnumObj(KiwiContactAttendStatus.values(), LangUtils.parseInt(value, 0)));
				} else if (key.equals("is_creator")) {
					this.setOrganizer(LangUtils.parseBoolean(value));
				} else if (key.equals("is_myself")) {
					this.setSelf(LangUtils.parseBoolean(value));
				} else if (key.equals("by_myself")) {
					this.setInvitee(LangUtils.parseBoolean(value));
				} else if (key.equals("need_notify")) {
					this.setNeedNotify(LangUtils.parseBoolean(value));
				} else if (key.equals("email_primary")) {
					this.setPrimary(LangUtils.parseBoolean(value));
				}
			}
		}
	}
	
	public void setRelatedContacts(ArrayList<KiwiContact> relatedContacts) {
		this.relatedContacts = relatedContacts;
	}
	
	/**
	 * Returns the same list as getRelatedContacts.
	 */
	public ArrayList<KiwiContact> relatedContacts() {
		return this.relatedContacts;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof KiwiContact == false) {
			return false;
		}
     // Two contacts are equal when they have the same type and equal non-null addresses; names and
     // avatars are ignored. A contact with a null address equals only itself.
     return getType() == ((KiwiContact)o).getType() && getAddress() != null && getAddress().equals(((KiwiContact)o).getAddress());
	}
	
	@Override
	public String toString() {
		// Appends the map form, so the output shows only the fields propertiesDictionary writes.
		return super.toString() + "-----" + propertiesDictionary();
	}
	
	/**
	 * 获取指定List中是否包含指定的KiwiContact对象。
	 * @param original 源List
	 * @param dst 需要查找的KiwiContact对象。
	 * @return 包含则返回该对象存在的Position值，否则返回-1
	 */
	public static int checkIsExisted(List<KiwiContact> original, KiwiContact dst) {
		int i;
		KiwiContact kc;
		int existedPos = -1;
		// Returns the first index where name, address and avatar all match through
		// GoogleUtils.isSame; equals and type play no part here.
		for (i = 0; i < original.size(); i++) {
			kc = original.get(i);
			if (GoogleUtils.isSame(kc.getName(), dst.getName())
			&& GoogleUtils.isSame(kc.getAddress(), dst.getAddress())
			&& GoogleUtils.isSame(kc.getAvatar(), dst.getAvatar())) {
				existedPos = i;
				break;
			}
		}
		return existedPos;
	}
	
	/**
	 * 从原始数据original和修改后的数据dst对比，是否存在变更。
	 * @param original 原始数据
	 * @param dst 修改后数据
	 * @return 存在变更返回true，否则返回false
	 */
	public static boolean checkListIsChanged(List<KiwiContact> original, List<KiwiContact> dst) {
		// Both lists null means unchanged; exactly one null, or different sizes, means changed.
		// Equal-sized lists are changed when some element of either list has no match in the
		// other.
		boolean bChanged = false;
		if (original == null) {
			if(dst != null) {
				bChanged = true;
			}
		} else if (dst == null) {
			bChanged = true;
		} else if (original.size() != dst.size()) {
			bChanged = true;
		} else {
			//大小一样，再进一步进行数据比较
			for (KiwiContact kcOriginal : original) {
				if (checkIsExisted(dst, kcOriginal) < 0) {
					bChanged = true;
					break;
				}
			}
			if(!bChanged) {
				for (KiwiContact kcDst : dst) {
					if (checkIsExisted(original, kcDst) < 0) {
						bChanged = true;
						break;
					}
				}
			}
		}
		
		return bChanged;
	}
}
