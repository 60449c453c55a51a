/*
 * Keeps the session cookie in a static field and has the session manager save login info whenever
 * a non-empty cookie is set.
 */
package com.draviria.web;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;

public class PalendarCookie {
	private static String mCookie;
	
	public static void setCookie(String c) {
		mCookie = c;
		if(LangUtils.isNotEmpty(mCookie))
		    KiwiManager.sessionManager.saveLoginInfo();
		
	}
	
	public static String getCookie() {
		return mCookie;
	}
}
