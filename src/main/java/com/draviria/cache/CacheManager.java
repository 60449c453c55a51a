package com.draviria.cache;

import android.content.Context;

import com.draviria.utils.IOUtils;

import java.io.File;

/**
 * File cache for downloaded bytes (UrlRequest's cacheable requests). Each key, the request URL,
 * is stored in one file under the app's cache folder, named by the md5 of the key.
 */
public class CacheManager {

	private static CacheManager manager;

	private final File cacheDir;

	private CacheManager(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	/**
	 * Uses the folder dirName inside the app's cache directory, creating it if needed.
	 */
	public static synchronized void initCache(String dirName, Context context) {
		File dir = new File(context.getCacheDir(), dirName);
		dir.mkdirs();
		manager = new CacheManager(dir);
	}

	/**
	 * Null until initCache has run.
	 */
	public static CacheManager getManager() {
		return manager;
	}

	/**
	 * The file for the key. With mustExist true, null is returned unless a non-empty file is
	 * already cached for it.
	 */
	public File cachedFile(String urlKey, boolean mustExist) {
		// One key always maps to the same file name, so a later save for the same URL overwrites
		// the earlier file.
		File file = new File(cacheDir, IOUtils.md5(urlKey));
		// A zero-length file counts as missing, so a file left empty by a failed write is never
		// served as a cached copy.
		if (mustExist && (!file.isFile() || file.length() <= 0)) {
			return null;
		}
		return file;
	}

	public void saveBytesWithKey(String urlKey, byte[] data) {
		// Null data writes nothing and leaves any earlier file for the key in place.
		if (data != null) {
			IOUtils.writeBytesToFile(cachedFile(urlKey, false), data);
		}
	}
}
