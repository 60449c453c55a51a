package com.draviria.base;

import com.draviria.utils.LogUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class PalendarConfig {

	/**
	 * set true for development env
	 */
	public final static boolean DEV_BUILD = false;

	public static int offlineCount = 0;

	public final static int KIWI_GUIDE_VERSION = 1;
	/**
	 * api version
	 */
	public final static int KIWI_API_VERSION = 1;
	/**
	 * database version
	 */
	public final static int KIWI_DB_VERSION = 1;

	/**
	 * Log
	 */
	public final static int MIN_LOG_LEVEL = 4;
	/**
	 * Line numbers in logs follow the development flag.
	 */
	public final static boolean LOG_LINE_NUMBER = DEV_BUILD;

	/**
	 * web
	 */
	public static String DEFAULT_HOST = System.getProperty("kiwi.host", "http://app-host.example/");
	/**
	 * "user:password" for the backend's Basic authentication, from the setting kiwi.basic.auth;
	 * null when none is set, and then no Authorization header is sent.
	 */
	public static String BASIC_AUTH = System.getProperty("kiwi.basic.auth");
	/**
	 * Stays null if the host string cannot be parsed, so users must handle null.
	 */
	public static URL DEFAULT_WEB_URL = null;

	static {
		try {
			DEFAULT_WEB_URL = new URL(DEFAULT_HOST);
		} catch (MalformedURLException e) {
			LogUtils.e(e, "falied to generate default url %s", DEFAULT_HOST);
		}
	}
}
