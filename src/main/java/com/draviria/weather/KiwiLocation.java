/*
 * Holds a location's display text and its woeid string as a mutable pair; the no-argument
 * constructor leaves both fields null.
 */
package com.draviria.weather;

public class KiwiLocation {
	private String desc;
	private String woeid;
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getWoeid() {
		return woeid;
	}
	public void setWoeid(String woeid) {
		this.woeid = woeid;
	}
	
	public KiwiLocation()
	{
		
	}
	
	public KiwiLocation(String desc,String woeid)
	{
		this.desc = desc;
		this.woeid = woeid;
	}
}
