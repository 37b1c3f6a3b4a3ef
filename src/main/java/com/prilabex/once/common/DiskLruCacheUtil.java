/*
 * Opens DiskLruCache instances by directory name and turns strings into file-safe keys. Opened
 * caches live in a static map keyed by directory path and guarded by synchronized. Every instance
 * of this class and every thread therefore share one cache per directory.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import libcore.io.DiskLruCache;

/**
 * 磁盘缓存工具：按名称打开缓存目录（同一目录只打开一次，各页面共用），并把url等转为缓存key
 */
public class DiskLruCacheUtil {

	/**
	 * 20 * 1024 * 1024 = 20971520 bytes per cache directory.
	 */
	private static final long MAX_SIZE = 20 * 1024 * 1024;
	private static final Map<String, DiskLruCache> caches = new HashMap<>();

	/**
	 * 打开缓存目录 uniqueName（如"strings"、"bitmap"），打开失败返回null
	 */
	public DiskLruCache getDiskLruCache(Context context, String uniqueName) {
		synchronized (caches) {
			File dir = getDiskCacheDir(context, uniqueName);
			// The key is the full path. If external storage is not mounted, the same name maps to
			// the internal directory and opens a second cache there.
			DiskLruCache cache = caches.get(dir.getPath());
			if (cache != null) {
				return cache;
			}
			try {
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The version is the app's versionCode, so DiskLruCache discards old entries after
				// an update, and valueCount 1 keeps one value per key. A failed open is not
				// stored, so the next call retries.
				cache = DiskLruCache.open(dir, getAppVersion(context), 1, MAX_SIZE);
				caches.put(dir.getPath(), cache);
				return cache;
			} catch (Exception e) {
				Log.e("DiskLruCacheUtil", "open " + uniqueName + ": " + e);
				return null;
			}
		}
	}

	/**
	 * 缓存目录：有外部存储时用外部缓存目录，否则用内部缓存目录
	 */
	private File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	private int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// Falls back to version 1 if the package lookup fails.
			return 1;
		}
	}

	/**
	 * 把字符串（如图片url）转为MD5十六进制key
	 */
	public String hashKeyForDisk(String key) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(key.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff keeps each byte unsigned, so -1 prints as ff; the 16 MD5 bytes give a
				// 32-character key.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// The fallback key is the decimal hashCode, which may start with a minus sign.
			return String.valueOf(key.hashCode());
		}
	}
}
