/*
 * Holds one linked account (type, email, connection id, plus an optional name and integer id) and
 * converts it to and from JSON. Only three keys round-trip: "email", "type" and "cid". The name
 * and integer id never pass through JSON.
 */
package com.draviria.setting;

import com.draviria.utils.LangUtils;
import com.draviria.utils.WebUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class KiwiConnection {
	
	private String connectionType;
	private String email;
	// facebook: xxx
	// google: xxx
	private String conid;
	
	//Google Friends Name
	private String name;
	
	/**
	 * Not part of the JSON form; set only by the five-argument constructor or its setter.
	 */
	private int conIntId;
	
	

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getConid() {
		return conid;
	}

	public void setConid(String conid) {
		this.conid = conid;
	}

	public int getConIntId() {
		return conIntId;
	}

	public void setConIntId(int conIntId) {
		this.conIntId = conIntId;
	}

	/**
	 * Adds a "google:" prefix when it is missing: "12345" becomes "google:12345". The check is
	 * contains, not startsWith, so any conid with "google:" anywhere is kept as is.
	 */
	public KiwiConnection(String connectionType, String name, String email,
			int conIntId, String conid) {
		super();
		this.connectionType = connectionType;
		this.name = name;
		this.email = email;
		this.conIntId = conIntId;
		this.conid = conid;
		if(!conid.contains("google:"))
			this.conid = "google:"+conid;
	}
	
	
	/**
	 * Only email, type and cid are filled; name and conIntId keep their defaults.
	 */
	public KiwiConnection(JSONObject j){
		
		this.parseJson(j);
		
	}
	
	/**
	 * The conid is stored exactly as given, with no prefix added.
	 */
	public KiwiConnection(String connectionType, String email, String conid) {
		super();
		this.connectionType = connectionType;
		this.email = email;
		this.conid = conid;
	}
	
   @Override
	public String toString() {
		
		String connectionInfo = LangUtils.format("%s----{ email: %s " +
												   "connectionType: %s " +
												   "conid: %s}"
												   ,super.toString(), this.email, this.connectionType, this.conid);
		
		return connectionInfo;
	}
    
    /**
     * Returns null when a put throws, so callers must handle null.
     */
    public JSONObject jsonDict() {
        JSONObject dict = new JSONObject();
        try {
            dict.put("email", this.email);
            dict.put("type", this.connectionType);
            dict.put("cid", this.conid);
        } catch (JSONException ex) {
            ex.printStackTrace();
        	dict = null;
        }
        
        return dict;
    }
    
    
    public void parseJson(JSONObject j){
    	this.email = WebUtils.getJsonString(j,"email");
    	this.connectionType = WebUtils.getJsonString(j,"type");
    	this.conid = WebUtils.getJsonString(j,"cid");
    }


}
