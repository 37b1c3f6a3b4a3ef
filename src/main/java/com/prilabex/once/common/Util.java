/*
 * Static helpers for an Android app. A string key/value store sits on the user-plus database
 * table: saveInfoType writes each value as text, and getPlusInfo reads it back, so typed getters
 * parse it with str2int or str2boolean. A first-install flag lives in the default shared
 * preferences. A text cache lives in the external storage "once" folder, under file names made by
 * getCacheDecodeString. The rest covers network type detection, lenient number parsing, bitmap
 * subsampling, recursive deletion, date formatting and manifest metadata lookup. cacheFile creates
 * the folder that setIconCache writes into.
 */
package com.prilabex.once.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Util {
	/**
	 * 获取用户自定义数据二级表信息内容
	 * 
	 * @param ctx
	 * @param infoType
	 * @return
	 */
	private static String getPlusInfo(Context ctx, String infoType) {
		// Returns the detail of the first row for the type, or null when there is none. Because
		// saveInfoType deletes existing rows for a type before inserting, that row holds the
		// latest value written.
		String ret = null;
		List<UserPlusInfo> pluslist = DatabaseUtil.getUserPlus(ctx, infoType,
				null);
		if (null != pluslist && pluslist.size() > 0) {
			ret = pluslist.get(0).getInfoDetail();
		}
		return ret;
	}

	/**
	 * 保存用户自定义数据二级表信息
	 * 
	 * @param ctx
	 * @param infoType
	 * @param infoDetail
	 */
	public static void saveInfoType(Context ctx, String infoType,
			String infoDetail) {
		if (null != ctx) {
			String[] columns = { "infoType" };
			String[] values = { infoType };
			// Deleting every row of this type before inserting keeps one row per type; with a null
			// context nothing is written.
			DatabaseUtil.deleteUserPlus(ctx, columns, values);

			// 写数据库缓存
			UserPlusInfo plus = new UserPlusInfo();
			plus.setInfoType(infoType);
			plus.setInfoDetail(infoDetail);
			DatabaseUtil.saveUserPlus(ctx, plus);
		}
	}

	/**
	 * 获取授权信息
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getAccessToken(Context ctx) {
		return getPlusInfo(ctx, "accesstoken");
	}

	/**
	 * 保存授权信息
	 */
	public static void saveAccessToken(Context ctx, String accessToken) {
		if (null != ctx) {
			saveInfoType(ctx, "accesstoken", accessToken);
		}
	}

	public static boolean haveRegisted(Context ctx) {
		// str2boolean yields true only for the text "true" in any letter case, so a missing entry
		// reads as false.
		String ret = getPlusInfo(ctx, "registed");
		return str2boolean(ret);
	}

	/**
	 * 是否注册
	 * 
	 * @param have
	 */
	public static void registed(Context ctx, String have) {
		// The string is stored as given, so only "true" (any case) makes haveRegisted return true
		// later.
		saveInfoType(ctx, "registed", have);
	}

	public static boolean haveChatedWithQ(Context ctx) {
		String ret = getPlusInfo(ctx, "chated");
		return str2boolean(ret);
	}

	/**
	 * 是否已经聊天
	 * 
	 * @param have
	 */
	public static void chatedWithQ(Context ctx, String have) {
		saveInfoType(ctx, "chated", have);
	}

	public static int getUserId(Context ctx) {
		String ret = getPlusInfo(ctx, "userid");
		// Gives -1 when nothing is stored, but 0 when the stored text is not a valid int. For
		// example, "" gives -1 and "abc" gives 0.
		return isEmpty(ret) ? -1 : str2int(ret);
	}

	/**
	 * 保存用户ID信息
	 * 
	 * @param ctx
	 * @param userId
	 */
	public static void saveUserId(Context ctx, int userId) {
		saveInfoType(ctx, "userid", String.valueOf(userId));
	}

	public static String getDayString(Context ctx) {
		return getPlusInfo(ctx, "dayString");
	}

	public static void saveDayString(Context ctx, String dayString) {
		if (null != ctx) {
			saveInfoType(ctx, "dayString", dayString);
		}
	}

	/**
	 * 用户的网络连接属性
	 * 
	 * @param ctx
	 * @return
	 */
	public static int getNetWorkState(Context ctx) {
		String ret = getPlusInfo(ctx, "netWorkState");
		return isEmpty(ret) ? -1 : str2int(ret);
	}

	/**
	 * 用户的网络连接属性
	 * 
	 * @param ctx
	 * @param netWorkState
	 */
	public static void saveNetWorkState(Context ctx, int netWorkState) {
		saveInfoType(ctx, "netWorkState",
				String.valueOf(netWorkState));
	}

	// -----------------------------------------
	// 是否是第一次安装软件
	// ------------------------------------------
	public static boolean isFirstInstall(Context ctx) {
		// Defaults to true until installed() writes false.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
				"firstInstall", true);
	}

	// -----------------------------------------
	// 保存已经不是第一次安装软件
	// ------------------------------------------
	public static void installed(Context ctx) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		preferences.edit().putBoolean("firstInstall", false).apply();
	}

	// 读取缓存数据
	/**
	 * 读取图片或者数据缓存数据
	 * 
	 * @param path
	 * @return
	 */
	public static InputStream getIconCache(String path) {
		InputStream is = null;
		// If external storage is not mounted, getSdcardDataDir returns null and the path begins
		// with the literal text "null". The caller owns the returned stream and must close it.
		File cache = new File(getSdcardDataDir() + "/once/"
				+ getCacheDecodeString(path));
		if (!cache.exists() || !cache.isFile()) {
			return is;
		} else {
			try {
				is = new FileInputStream(cache);
			} catch (IOException e) {
				e.printStackTrace();
				is = null;
			}
		}
		return is;
	}

	/**
	 * 在sdcard中建立文件夹
	 */
	public static void cacheFile() {
		try {
			File cache = new File(getSdcardDataDir() + "/once");
			// mkdir creates only the last folder level and does nothing if the folder already
			// exists.
			cache.mkdir();
		} catch (Exception e) {
			if (null != e.getMessage()) {
				Log.e("cacheFile", e.getMessage());
			}
		}
	}

	public static void setIconCache(String s, String path) {
		// params[0] is the content and params[1] the cache key, matching the order of execute(s,
		// path). The write runs on a background thread and overwrites any earlier file, so an
		// immediate getIconCache may not see it yet. If the "once" folder is missing, the open
		// fails and the error is only logged.
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				FileOutputStream stream = null;
				try {
					File cache = new File(getSdcardDataDir() + "/once/"
							+ getCacheDecodeString(params[1]));

					stream = new FileOutputStream(cache);
					stream.write(params[0].getBytes("UTF-8"));
					stream.flush();
				} catch (IOException e) {
					if (null != e.getMessage()) {
						Log.e("setIconCache", e.getMessage());
					}
				} finally {
					if (stream != null)
						try {
							stream.close();
						} catch (Exception e) {
						}
				}
				return null;
			}
		};
		task.execute(s, path);
	}

	/**
	 * Returns null when storage is not mounted or the state query throws.
	 */
	private static String getSdcardDataDir() {
		String root = null;
		try {
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				root = null;
			} else {
				root = Environment.getExternalStorageDirectory().getPath();
			}
		} catch (Exception e) {
		}
		return root;
	}

	private static String getCacheDecodeString(String path) {
		String ret = null;
		if (null != path) {
			ret = path.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
		}
		return ret;
	}

	/**
	 * 检测网络类型 未连接返回700 移动网络返回701 wifi返回702
	 * 
	 * @param mContext
	 * @return
	 */
	public static int checkNetworkType(Context mContext) {
		int netType = 700;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfoActivity = connectivityManager
					.getActiveNetworkInfo();
			// 700 also stays for any active type other than wifi or mobile, and when the lookup
			// throws.
			if (mobNetInfoActivity == null || !mobNetInfoActivity.isAvailable()) {
				netType = 700;
			} else {
				int nType = mobNetInfoActivity.getType();
				if (nType == ConnectivityManager.TYPE_WIFI) {
					netType = 702;
				} else if (nType == ConnectivityManager.TYPE_MOBILE) {
					netType = 701;
				}
			}
		} catch (Exception e) {
		}
		return netType;
	}

	/**
	 * 字符串转整型
	 * 
	 * @param param
	 * @return
	 */
	public static int str2int(String param) {
		int ret = 0;
		try {
			// null, non-numeric or out-of-range text all give 0; for example "12a" gives 0, and so
			// does "2147483648".
			ret = Integer.parseInt(param);
		} catch (Exception err) {
		}
		return ret;
	}

	/**
	 * 字符串转浮点型
	 * 
	 * @param param
	 * @return
	 */
	public static float str2float(String param) {
		float ret = 0;
		try {
			// Float.parseFloat throws on null, and that is caught here, so null gives 0 like any
			// unparsable text.
			ret = Float.parseFloat(param);
		} catch (Exception err) {
		}
		return ret;
	}

	public static double str2double(String param) {
		double ret = 0;
		try {
			ret = Double.parseDouble(param);
		} catch (Exception err) {
		}
		return ret;
	}

	// 获得字符串转BOOL值
	public static boolean str2boolean(String param) {
		boolean ret = false;
		try {
			// parseBoolean never throws and is true only for "true" in any case; null, "1" and
			// "yes" give false.
			ret = Boolean.parseBoolean(param);
		} catch (Exception err) {
		}

		return ret;
	}

	/**
	 * 判断字符串是否为空
	 * 
	 * @param param
	 * @return
	 */
	public static boolean isEmpty(String param) {
		boolean ret = false;
		// Only null and "" count as empty; whitespace such as " " does not.
		if (null == param || "".equals(param)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * 判断对象是否为空
	 * 
	 * @param param
	 * @return
	 */
	public static boolean isEmpty(Object param) {
		boolean ret = false;
		// "".equals matches only an empty String, so any other non-null object is not empty.
		// Overload choice is made at compile time, so a String-typed argument uses the String
		// version.
		if (null == param || "".equals(param)) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Stands in as the upper bound when no minimum side length is given.
	 */
	private static final int IMG_MAX_WIDTH = 1024;

	/*
	 * 获取缩放图片数
	 */
	public static int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);

		int roundedSize;
		// At 8 or below, rounds up to a power of two (3 gives 4, 5 gives 8); above 8, rounds up to
		// a multiple of 8 (11 gives 16). Values of 1 or less give 1.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/*
	 * 获取初始缩放图片数
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;

		// -1 means no pixel limit. Otherwise this is the smallest factor that brings the pixel
		// count under the limit. For example, 4000x3000 with 1048576 gives sqrt(11.44) ≈ 3.38,
		// rounded up to 4.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? IMG_MAX_WIDTH
				: (int) Math.min(
						Math.floor(w / minSideLength),
						Math.floor(h
								/ minSideLength));

		// If the side-length bound and the pixel bound conflict, the larger factor (the pixel
		// bound) wins.
		if (upperBound < lowerBound) {
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/*
	 * 设置缩放图片
	 */
	public static Bitmap decodeFile(String filepath) {
		Bitmap bmp = null;
		try {
			// 先读取图片大小
			BitmapFactory.decodeFile(filepath);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decoding only fills outWidth and outHeight without
			// allocating pixels.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, opts);
			// Caps the decoded image at about 1048576 pixels; no side-length limit is applied.
			opts.inSampleSize = computeSampleSize(opts, -1, 1024 * 1024);
			opts.inJustDecodeBounds = false;
			bmp = BitmapFactory.decodeFile(filepath, opts);
		} catch (OutOfMemoryError err) {
			if (null != err.getMessage()) {
				Log.e("decodeFile err:", err.getMessage());
			}
		}
		// null when decoding fails or memory runs out.
		return bmp;
	}

	/**
	 * 获得当前存储路径
	 * 
	 * @return
	 */
	public static File getStorageDirectory() {
		try {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				return android.os.Environment.getExternalStorageDirectory();
			}
		} catch (Exception ex) {
			if (null != ex.getMessage()) {
				Log.e("getStorageDirectory", ex.getMessage());
			}
		}
		// Falls back to the internal data directory when external storage is not mounted or the
		// check throws.
		return Environment.getDataDirectory();
	}

	/**
	 * 删除文件
	 */
	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}

	/**
	 * 删除文件
	 */
	public static void deleteFile(File file) {
		// Depth-first: children go before their directory, because File.delete fails on a
		// non-empty directory. Failed deletes are ignored, and a missing file is a no-op.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File childFile[] = file.listFiles();
				if (childFile == null || childFile.length == 0) {
					file.delete();
				} else {
					for (File f : childFile) {
						deleteFile(f);
					}
					file.delete();
				}
			}
		}
	}

	/**
	 * 获得当前时间
	 * 
	 * @return
	 */
	public static String getCurrTime() {
		// The pattern yields 18 characters: an 8-digit date, an underscore and 9 digits of time
		// down to milliseconds, in the default time zone.
		return getCurrDate("yyyyMMdd_HHmmssSSS");
	}

	/**
	 * 获得当前日期格式化
	 * 
	 * @param fmt 格式
	 * @return
	 */
	public static String getCurrDate(String fmt) {
		String str = null;
		try {
			// An invalid pattern throws here, is logged, and leaves the result null.
			SimpleDateFormat format = new SimpleDateFormat(fmt);
			str = format.format(new Date());
		} catch (Exception ex) {
			if (null != ex.getMessage()) {
				Log.e("once", "getCurrDate:" + ex.getMessage());
			}
		}
		return str;
	}

	/**
	 * 获取版本号字符串
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getVersion(Context ctx) {
		String s = null;
		try {
			PackageManager manager = ctx.getPackageManager();
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			// null if the package lookup fails or no versionName is set.
			s = info.versionName;
		} catch (Exception err) {
		}
		return s;
	}

	/**
	 * 防止为空，返回“”
	 * 
	 * @param param
	 * @return
	 */
	public static String null2str(String param) {
		return isEmpty(param) ? "" : param;
	}

	/**
	 * The method attempts to retrieve a meta-data value with a specified name
	 * from the AndroidManifest.xml. If the meta-data value is null or missing,
	 * the supplied default value is returned.
	 * 
	 * @param context
	 *            The Context to retrieve meta-data
	 * @param name
	 *            The name of the desired meta-data property
	 * @param defaultValue
	 *            A default value to return if the property is null or missing
	 * @return The meta-data value or the supplied default
	 */
	public static String getMetaDataValue(Context context, String name,
			String defaultValue) {
		String value;
		try {
			// Any failure, including a missing name, is caught and turned into the default.
			value = getMetaDataValue(context, name);
		} catch (RuntimeException e) {
			value = null;
		}
		return (value == null) ? defaultValue : value;
	}

	/**
	 * The method retrieves a meta-data value with the specified name from the
	 * AndroidManifest.xml.
	 * 
	 * @param context
	 *            The Context to retrieve meta-data
	 * @param name
	 *            The name of the desired meta-data property
	 * @return The meta-data value
	 * @throws RuntimeException
	 *             if the AndroidManifest.xml file cannot be read or if the
	 *             meta-data value is not defined
	 */

	private static String getMetaDataValue(Context context, String name) {
		Object value = null;

		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
			}
		} catch (Exception e) {
			throw new RuntimeException(
					"Could not read the name in the manifest file.", e);
		}

		if (value == null) {
			throw new RuntimeException("The name '" + name
					+ "' is not defined in the manifest file's meta data.");
		}

		// Manifest values may be stored as Integer, Boolean or other types, so toString returns
		// their text form.
		return value.toString();
	}
}
