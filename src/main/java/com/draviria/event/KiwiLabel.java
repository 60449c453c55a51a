/*
 * Holds a label's display settings and sync metadata, and converts them to and from two key-value
 * forms that share the same key names: a HashMap, which stores last_modified as epoch
 * milliseconds, and a JSONObject, which stores it as whole seconds. Reading either form sets only
 * the fields whose keys it holds and ignores unknown keys. copy() round-trips the object through
 * the map form. The static factories return null when the input is null or empty, or when the
 * parsed label fails isValidCalendar.
 */
package com.draviria.event;

import com.draviria.utils.LabelColor;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.WebUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class KiwiLabel implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A value of zero or less counts as not stored: both serializers omit it and isValidCalendar
	 * does not count it.
	 */
	protected long ID;			//_ID
	private String syncID;
	private boolean dirty;
	protected boolean deleted;
	protected String name;
	private int colorIndex;
	private int color;
	private int source;
	protected String key;
	protected boolean isDefault;
	private boolean shared;
	protected boolean visible = true;
	
	protected String etag;
	private String ctag;
	private Date lastModified;
	
	public long getID() {
		return ID;
	}
	
	public String getSyncID() {
		return syncID;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	
	public boolean isDeleted() {
		return deleted;
	}
	
	public String getName() {
		return name;
	}
	
	
	public int getColorIndex() {
		return colorIndex;
	}
	
	/**
	 * Computed from colorIndex through LabelColor.labelColor on every call; the color field is not
	 * read here.
	 */
	public int getColor() {
		return LabelColor.labelColor(getColorIndex());
	}
	
	public int getSource() {
		return source;
	}
	
	public String getKey() {
		return key;
	}
	
	public boolean isDefault() {
		return isDefault;
	}
	
	public boolean isShared() {
		return shared;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public String getCtag() {
		return ctag;
	}
	
	public String getEtag() {
		return etag;
	}
	
	public Date getLastModified() {
		return lastModified;
	}
	
	public void setID(long iD) {
		ID = iD;
	}
	
	public void setSyncID(String syncID) {
		this.syncID = syncID;
	}
	
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
	
	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public void setSource(int source) {
		this.source = source;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}
	
	public void setShared(boolean shared) {
		this.shared = shared;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public void setCtag(String ctag) {
		this.ctag = ctag;
	}
	
	public void setEtag(String etag) {
		this.etag = etag;
	}
	
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * Needs a non-empty key or a positive ID; for example, no key with ID 0 is invalid, and both
	 * factory methods then return null.
	 */
	public boolean isValidCalendar() {
		
		return LangUtils.isNotEmpty(key) || ID > 0;
	}
	
	
	/**
	 * Null or empty strings and a non-positive ID are left out, while every boolean and int is
	 * always written; colorIndex goes under "color" and source under "flag". These key names must
	 * match both parse methods, or copy() and stored data lose fields.
	 */
	public HashMap<String, Object> propertiesDictionary()
	{
		HashMap<String, Object> dict = new HashMap<String, Object>();
		
		if (ID > 0)
			dict.put("_ID", ID);
		
		if (LangUtils.isNotEmpty(syncID))
			dict.put("sync_id", syncID);
		
		dict.put("dirty", dirty);
		dict.put("deleted", deleted);
		
		if (LangUtils.isNotEmpty(name))
			dict.put("name", name);
		
		dict.put("color", colorIndex);
		dict.put("flag", source);
		
		if (LangUtils.isNotEmpty(key))
			dict.put("key", key);
		
		dict.put("is_default", isDefault);
		dict.put("is_shared", shared);
		dict.put("show", visible);
		
		if (LangUtils.isNotEmpty(etag))
			dict.put("etag", etag);
		
		if (LangUtils.isNotEmpty(ctag))
			dict.put("ctag", ctag);
		
		if (lastModified != null)
			dict.put("last_modified", lastModified.getTime());
		
		return dict;
	}
	
	
	/**
	 * Returns at once on null or empty input. Null values are skipped and absent keys are not
	 * touched, so parsing into a label that already has data merges into it. Unknown keys are
	 * ignored.
	 */
	public void parseDataFromPropertiesDictionary(HashMap<String, Object> dict)
	{
		if (dict == null || dict.size() == 0) {
			return;
		}
		
		Set<Map.Entry<String, Object>> set = dict.entrySet();
		
		for (Map.Entry<String, Object> s : set) {
			
			String key = s.getKey();
			Object value = s.getValue();
			
			if (value != null) {
				
				if (key.equals("_ID")) {
					setID(LangUtils.parseLong(value, 0));
				}
				else if (key.equals("sync_id")) {
					setSyncID(LangUtils.parseString(value));
				}
				else if (key.equals("dirty")) {
					setDirty(LangUtils.parseBoolean(value));
				}
				else if (key.equals("deleted")) {
					setDeleted(LangUtils.parseBoolean(value));
				}
				else if (key.equals("name")) {
					setName(LangUtils.parseString(value));
				}
				else if (key.equals("color")) {
					setColorIndex(LangUtils.parseInt(value, 0));
				}
				else if (key.equals("flag")) {
					setSource(LangUtils.parseInt(value, 0));
				}
				else if (key.equals("key")) {
					setKey(LangUtils.parseString(value));
				}
				else if (key.equals("is_default")) {
					setDefault(LangUtils.parseBoolean(value));
				}
				else if (key.equals("is_shared")) {
					setShared(LangUtils.parseBoolean(value));
				}
				else if (key.equals("show")) {
					setVisible(LangUtils.parseBoolean(value));
				}
				else if (key.equals("etag")) {
					// Unlike the JSON parser, etag and ctag are parsed here with an explicit
					// default of "".
					setEtag(LangUtils.parseString(value, ""));
				}
				else if (key.equals("ctag")) {
					setCtag(LangUtils.parseString(value, ""));
				}
				else if (key.equals("last_modified")) {
					
					// The map form holds milliseconds, so the value is used as is; a value that
					// parses to 0 gives the epoch date rather than null.
					setLastModified(new Date(LangUtils.parseLong(value, 0)));
				}
			}
		}
		
	}
	
	
	/**
	 * Same key table as the map parser, but values are not null-checked before parsing, and the
	 * whole object is logged at debug level first.
	 */
	public void parseDataFromJsonDictionary(JSONObject dict)
	{
		if (dict == null || dict.length() == 0) {
			return;
		}
		
		LogUtils.d("label dict %s", dict);
		
		Iterator<?> iterator = dict.keys();
		
		while (iterator.hasNext()) {
			
			String key = (String) iterator.next();
			Object value = WebUtils.getJsonValue(dict, key);
			
			if (key.equals("_ID")) {
				setID(LangUtils.parseLong(value, 0));
			}
			else if (key.equals("sync_id")) {
				setSyncID(LangUtils.parseString(value));
			}
			else if (key.equals("dirty")) {
				setDirty(LangUtils.parseBoolean(value));
			}
			else if (key.equals("deleted")) {
				setDeleted(LangUtils.parseBoolean(value));
			}
			else if (key.equals("name")) {
				setName(LangUtils.parseString(value));
			}
			else if (key.equals("color")) {
				setColorIndex(LangUtils.parseInt(value, 0));
			}
			else if (key.equals("flag")) {
				setSource(LangUtils.parseInt(value, 0));
			}
			else if (key.equals("key")) {
				setKey(LangUtils.parseString(value));
			}
			else if (key.equals("is_default")) {
				setDefault(LangUtils.parseBoolean(value));
			}
			else if (key.equals("is_shared")) {
				setShared(LangUtils.parseBoolean(value));
			}
			else if (key.equals("show")) {
				setVisible(LangUtils.parseBoolean(value));
			}
			else if (key.equals("etag")) {
				setEtag(LangUtils.parseString(value));
			}
			else if (key.equals("ctag")) {
				setCtag(LangUtils.parseString(value));
			}
			else if (key.equals("last_modified")) {
				
				// JSON stores seconds
				long tt = LangUtils.parseLong(value, 0) * 1000;
				// Seconds become milliseconds, for example 90 becomes 90000; zero or a negative
				// result clears lastModified instead of setting the epoch.
				setLastModified(tt > 0 ? new Date(tt) : null);
				
			}
		}
	}
	
	/**
	 * Only fields written by propertiesDictionary carry over; the color field set by setColor is
	 * not among them.
	 */
	public KiwiLabel copy() {
		
		KiwiLabel calendar = new KiwiLabel();
		calendar.parseDataFromPropertiesDictionary(propertiesDictionary());
		return calendar;
	}
	
	/**
	 * Returns null for a null or empty map, or when the parsed label has neither a key nor a
	 * positive ID.
	 */
	public static KiwiLabel calendarFromPropertiesDictionary(HashMap<String, Object> dict) {
		
		if (dict == null || dict.size() == 0) return null;
		
		KiwiLabel calendar = new KiwiLabel();
		calendar.parseDataFromPropertiesDictionary(dict);
		if (!calendar.isValidCalendar()) calendar = null;
		return calendar;
	}
	
	
	/**
	 * Mirrors propertiesDictionary except that last_modified is integer seconds, so sub-second
	 * parts are dropped (1999 ms becomes 1). Any exception while filling the object makes the
	 * whole result null.
	 */
	public JSONObject jsonDictionary()
	{
		JSONObject dict = null;
		try {
			dict = new JSONObject();
			
			if (ID > 0)
				dict.put("_ID", ID);
			
			if (LangUtils.isNotEmpty(syncID))
				dict.put("sync_id", syncID);
			
			dict.put("dirty", dirty);
			dict.put("deleted", deleted);
			
			if (LangUtils.isNotEmpty(name))
				dict.put("name", name);
			
			dict.put("color", colorIndex);
			dict.put("flag", source);
			
			if (LangUtils.isNotEmpty(key))
				dict.put("key", key);
			
			dict.put("is_default", isDefault);
			dict.put("is_shared", shared);
			dict.put("show", visible);
			
			if (LangUtils.isNotEmpty(etag))
				dict.put("etag", etag);
			
			if (LangUtils.isNotEmpty(ctag))
				dict.put("ctag", ctag);
			
			if (lastModified != null)
				dict.put("last_modified", lastModified.getTime() / 1000);
			
		} catch (Exception e) {
			dict = null;
		}
		
		
		return dict;
	}

	@Override
	public String toString() {
		
		// Appends the map form to the default Object description so that every stored field
		// appears in logs.
		return LangUtils.format(super.toString() + "----%s", propertiesDictionary());
	}
	
	
	/**
	 * JSON counterpart of calendarFromPropertiesDictionary, with the same null and validity rules.
	 */
	public static KiwiLabel calendarFromJsonDictionary(JSONObject dict) {
		
		if (dict == null || dict.length() == 0) return null;
		
		KiwiLabel calendar = new KiwiLabel();
		calendar.parseDataFromJsonDictionary(dict);
		if (!calendar.isValidCalendar()) calendar = null;
		return calendar;
	}


	
}
