/*
 * Acts as the app's Application object. onCreate sets up the push, update and HTTP libraries,
 * chooses storage directories, resolves a device identifier, runs pending hotfixes and records the
 * cache directories; the static helpers then depend on the single instance it stores. Settings
 * live in the AppConfig properties reached through getConfigValue and setConfigValue, and the
 * city, push-tag, user and mode checks are all derived from them. A file cache stores entries as
 * GZIP files named "<expiry millis>-<key>.zdata" in lsCacheDir. cacheExpiries is its in-memory
 * index: initStorageDirs rebuilds it from the directory, and the put, get and clear methods keep
 * it in step with the files.
 */
package cn.dordator.lbs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.WindowManager;

import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.bean.Version;
import cn.dordator.lbs.common.CryptUtils;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.PlatformCompat;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StreamUtils;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UpdatedOfflineData;
import cn.dordator.lbs.hotfix.Hotfix;
import cn.dordator.lbs.ui.MainActivity;
import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.gson.Gson;
import com.baidu.bus.offline.QueryEngine;
import com.baidu.bus.offline.QueryEngineImpl;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import greendroid.a.c;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;

// LS终端app.
public class AppContext extends c {
	/**
	 * 应用名称，中文名称
	 */
	public static String appName;
	/**
	 * 应用名称，英文名称
	 */
	public static String appNameEn;
	// 应用名称和硬件信息
	public static String imei;
	public static String deviceId;
	public static String androidId;
	// 状态标记
	public static boolean sdcardMounted;
	/**
	 * Filled in place by updateDisplayMetrics, so readers see the values from the most recent
	 * call, including the one near the end of onCreate.
	 */
	public static DisplayMetrics displayMetrics = new DisplayMetrics();
	// 辅助工具相关
	public static AppContext instance;
	public static String packageName;
	public static String schema;
	public static QueryEngine queryEngine = new QueryEngineImpl();
	/**
	 * Stays null until startWorkerThread has run and its looper thread has created the handler.
	 */
	public static Handler workHandler = null;
	public static Handler mainHandler = new Handler();
	/**
	 * Index of the file cache. It maps each key to its expiry in epoch milliseconds, which is the
	 * same number that prefixes the entry's file name, so a key's file is found by rebuilding that
	 * name.
	 */
	public static Map<String, Long> cacheExpiries = new HashMap<String, Long>();
	/**
	 * Set by initStorageDirs to external storage when it is mounted and to the internal cache
	 * directory otherwise.
	 */
	public static File lsCacheDir;
	public static File externalDataDir;
	public static File tempDir;
	/**
	 * Time of the last clearExpiredCache run. putCacheStream triggers another run once 12 hours
	 * have passed since it, and the first window counts from class load.
	 */
	private static long lastCleanTime = System.currentTimeMillis();

	// 静态资源
	public static final String LOG_TAG = "LSAPP-SYSTEM";
	public static CustomPushNotificationBuilder pushNotificationBuilder;
	public final static int PAGE_SIZE = 20;
	public final static int ONE_HOUR_MS = 3600000;
	/**
	 * Both executors are created in onCreate and are null before it runs.
	 */
	public static ExecutorService fixedThreadPool;
	public static ExecutorService singleThreadExecutor;
	// 网络连接类型
	public final static int NET_WIFI = 1;
	/**
	 * Together with NET_WIFI these are the values getNetworkType returns; 0 means no active
	 * network or a non-Wi-Fi one without extra info.
	 */
	public final static int NET_CMWAP = 2;
	public final static int NET_CMNET = 3;
	public final static int NET_OTHER = 4;

	// 广播值
	public static final String ACTION_SERVICE = "cn.dordator.cmd.service";
	public static final String ACTION_CAST = "cn.dordator.cmd.cast";

	/**
	 * Stores itself in the static instance on construction, so every static helper that reads
	 * instance works only once the platform has created the application object.
	 */
	public AppContext() {
		instance = this;
	}

	/**
	 * Returns the MainActivity class to the superclass hook.
	 */
	@Override
	public Class<?> a() {
		return MainActivity.class;
	}

	/**
	 * Thread running the worker looper; startWorkerThread replaces it once it has died.
	 */
	private Thread workerThread = null;
	// 缓存信息
	public static List<File> cacheDirs;
	/**
	 * Hashtable is synchronized and rejects null keys and values, so putInMemory with a null
	 * throws NullPointerException.
	 */
	private Hashtable<String, Object> memoryCache = new Hashtable<String, Object>();
	Gson jsonMapper = new Gson();

	/**
	 * cacheDirs is assigned last, so isInitialized reports true only after every earlier step has
	 * finished. lsCacheDir, used in that list, is set earlier in the method by initStorageDirs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AQUtility.setContext(this);
		Thread.setDefaultUncaughtExceptionHandler(AppUncaughtExceptionHandler.getInstance());

		appName = getString(R.string.app_name);
		appNameEn = getString(R.string.app_name_en);
		packageName = getString(R.string.app_package);
		schema = getString(R.string.app_schema);
		externalDataDir = new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ packageName);
		tempDir = new File(getFilesDir(), "temp/aquery");
		fixedThreadPool = Executors.newFixedThreadPool(3);
		singleThreadExecutor = Executors.newSingleThreadExecutor();
		try {
			// Wipes the temp directory left by a previous run and recreates it empty; a failed
			// delete is only logged, and mkdirs still runs.
			FileUtils.deleteDirectory(tempDir);
		} catch (IOException e) {

			e.printStackTrace();
		}
		tempDir.mkdirs();

		MobclickAgent.setDebugMode(false);
		JPushInterface.setDebugMode(false);
		AQUtility.setDebug(false);

		pushNotificationBuilder = new CustomPushNotificationBuilder(this);
		pushNotificationBuilder.statusBarDrawable = R.drawable.statusbar_logo;
		JPushInterface.init(this);// 极光推送注册
		if (JPushInterface.isPushStopped(this)) {
			JPushInterface.resumePush(this);
		}
		JPushInterface.setDefaultPushNotificationBuilder(pushNotificationBuilder);
		UmengUpdateAgent.setUpdateListener(new AppUpdateListener(this));
		// Push notifications are silenced from 22:30 to 7:30 (start hour and minute, then end hour
		// and minute).
		JPushInterface.setSilenceTime(this, 22, 30, 7, 30);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			initStorageDirs(true);
		} else {
			initStorageDirs(false);
		}
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// imei goes through the fallback chain in resolveImei, while deviceId is the raw telephony
		// value, or an empty string when there is no telephony service.
		imei = resolveImei();
		if (telephonyManager != null) {
			deviceId = telephonyManager.getDeviceId();
		} else {
			deviceId = "";
		}
		// 数据版本信息
		String dataVersion = getConfigValue("app.data.version");
		// An unset data version counts as 1.0.0, so any app version above that runs applyHotfixes.
		if (TextUtils.isEmpty(dataVersion)) {
			dataVersion = "1.0.0";
		}
		Version localDataVersion = new Version(dataVersion);
		// Characters other than digits and dots are removed before parsing, e.g. a versionName of
		// 2.3.1-beta becomes 2.3.1.
		Version appVersion = new Version(this.getPackageInfo2().versionName
				.replaceAll("[^.0-9]", ""));

		// 已发布但未应用的hotfix
		if (localDataVersion.compareVersions(appVersion) < 0) {
			// Runs only when the stored data version is below the app version, i.e. after an
			// upgrade.
			this.applyHotfixes(localDataVersion, appVersion);
		}
		updateDisplayMetrics();
		UpdatedOfflineData.updateIfStale(this);
		AbstractAjaxCallback.setAgent(ApiClient.getUserAgent());
		cacheDirs = new ArrayList<File>();
		// getCacheSize measures these directories and clearCacheDirs deletes them.
		cacheDirs.add(AppContext.instance.getCacheDir());
		cacheDirs.add(tempDir);
		cacheDirs.add(new File(AppContext.instance.getCacheDir().getParent(),"app_webview"));
		cacheDirs.add(new File(lsCacheDir, "lscache"));
		cacheDirs.add(new File(externalDataDir, "lscache"));
		cacheDirs.add(new File(lsCacheDir, "aquery"));
		cacheDirs.add(new File(externalDataDir, "aquery"));
	}

	/**
	 * Resolves the attribute against the context's current theme, following references, and
	 * returns the raw data word, which for a colour attribute is the packed ARGB value. An
	 * attribute that does not resolve leaves data at 0.
	 */
	public static int resolveThemeAttr(Context context, int attrId) {
		TypedValue typedvalueattr = new TypedValue();
		context.getTheme().resolveAttribute(attrId, typedvalueattr, true);
		return typedvalueattr.data;
	}

	public static void updateDisplayMetrics() {
		((WindowManager) instance.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
	}

	/**
	 * The stored data version is set to the app version before any hotfix runs, so the upgrade
	 * check in onCreate will not call this again for the same version even if a hotfix fails.
	 * Hotfix classes are probed by number from Hotfix0 upward, which means numbering must be
	 * contiguous. The loop ends at the first missing or non-instantiable class, or at the first
	 * applicable hotfix whose apply returns false. A hotfix applies only when localDataVersion
	 * lies within its min and max versions, inclusive.
	 */
	private void applyHotfixes(Version localDataVersion, Version appVersion) {
		setConfigValue("app.data.version", appVersion.getVersion());
		for (int i = 0; i < 5000; ++i) {
			try {
				String classname = "cn.dordator.lbs.hotfix.Hotfix" + i;
				Class<?> cls = Class.forName(classname);
				Hotfix hotfix = (Hotfix) cls.newInstance();
				if (hotfix.getMinVersion().compareVersions(localDataVersion) <= 0
						&& hotfix.getMaxVersion()
								.compareVersions(localDataVersion) >= 0) {
					if (!hotfix.apply(localDataVersion, appVersion)) {
						break;
					}
				}
			} catch (ClassNotFoundException | InstantiationException
					| IllegalAccessException e) {
				break;
			}
		}
	}

	/**
	 * Tries sources in order: telephony device id, Wi-Fi MAC address, ANDROID_ID, then a random
	 * UUID without dashes. A candidate is rejected when it is empty after trimming and stripping
	 * leading zeros, so 000000000000000 falls through to the next source. The generated UUID is
	 * saved reversed under app.conf.phone and reversed back on later launches, so the same value
	 * comes back each time.
	 */
	public String resolveImei() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null) {
			Log.w(LOG_TAG, "No IMEI.");
		}
		String imei = "";
		try {
			// If tm is null this call throws; the catch leaves imei empty, so the MAC fallback is
			// tried.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			Log.w(LOG_TAG, "No IMEI.", e);
		}
		if (TextUtils.isEmpty(imei)) {
			imei = "";
		}
		imei = imei.trim();
		// 纠正非法的 IMEI
		if (TextUtils.isEmpty(imei.replaceFirst("^0+", ""))) {
			Log.w(LOG_TAG, "No IMEI.");

			// 如果没有 imei，用 mac 代替
			try {
				WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
				imei = wm.getConnectionInfo().getMacAddress();
			} catch (Exception e) {
				Log.i(LOG_TAG, "Could not read MAC, forget to include "
						+ "ACCESS_WIFI_STATE permission?", e);
			}
			if (TextUtils.isEmpty(imei)) {
				imei = "";
			}
			imei = imei.trim();
			if (TextUtils.isEmpty(imei.replaceFirst("^0+", ""))) {
				Log.w(LOG_TAG,
						"Failed to take mac as IMEI. Try to use Secure.ANDROID_ID instead.");
				imei = Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
				Log.w(LOG_TAG, "getDeviceId: Secure.ANDROID_ID: " + imei);
				if (TextUtils.isEmpty(imei)) {
					imei = "";
				}
				imei = imei.trim();
				if (TextUtils.isEmpty(imei.replaceFirst("^0+", ""))) {
					String phoneConfig = getConfigValue("app.conf.phone");
					if (TextUtils.isEmpty(phoneConfig)) {
						imei = UUID.randomUUID().toString()
								.replaceAll("-", "");
						setConfigValue("app.conf.phone",
								StringUtils.reverse(imei));
					} else {
						imei = StringUtils.reverse(phoneConfig);
					}
				}
			}
		}
		return imei;
	}

	/**
	 * 检测当前系统声音是否为正常模式
	 */
	public boolean isRingerSilent() {
		// Returns true only in RINGER_MODE_NORMAL; vibrate and silent both give false.
		AudioManager audioManager = (AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:
			return true;
		default:
			return false;
		}
	}

	public static String getCityName(boolean strip) {
		// Falls back from the saved city to the current city and then to a fixed default, so the
		// result is never empty. With strip the trailing 市 is removed; without it one is ensured,
		// e.g. 合肥 becomes 合肥市 and 合肥市 stays unchanged.
		String cityName = getCity(false);
		if (TextUtils.isEmpty(cityName)) {
			cityName = getCurrentCity(false);
		}
		if (TextUtils.isEmpty(cityName)) {
			cityName = "合肥市";
		}
		if (strip) {
			return cityName.replaceFirst("市$", "");
		} else {
			return cityName.replaceFirst("市?$", "市");
		}

	}

	public boolean isSilentMode() {
		// Returns isRingerSilent unchanged, so it too is true only in normal ringer mode.
		return isRingerSilent();
	}

	public static boolean isHefeiCity() {
		return isCity("合肥市");
	}

	public static boolean isNightMode() {
		// Any non-empty value turns night mode on; the value itself is not checked.
		return !TextUtils.isEmpty(getConfigValue("app.conf.night_mode"));
	}

	public static boolean isCity(String city) {
		// Compares against getCity(false), which is either empty or ends with 市, so the argument
		// must carry that suffix to match.
		return getCity(false).equals(city);
	}

	public static String getCurrentCity(boolean strip) {
		// Empty when unset; otherwise normalised the same way as getCity.
		String current_city = getConfigValue("app.data.current_city");
		if (TextUtils.isEmpty(current_city)) {
			return "";
		}
		if (strip) {
			return current_city.replaceFirst("市$", "");
		} else {
			return current_city.replaceFirst("市?$", "市");
		}
	}

	public static String getCity(boolean strip) {
		String city = getConfigValue("app.data.city");
		if (TextUtils.isEmpty(city)) {
			return "";
		}
		if (strip) {
			return city.replaceFirst("市$", "");
		} else {
			return city.replaceFirst("市?$", "市");
		}
	}

	public static void setCity(String city) {
		// Stores the name with the 市 suffix ensured; a null city throws.
		setConfigValue("app.data.city", city.replaceFirst("市?$", "市"));
	}

	public int getNetworkType() {
		// Non-Wi-Fi connections are classified by their extra info, compared case-insensitively.
		// No active network, or empty extra info, yields 0.
		int netType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return netType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = NET_WIFI;
		} else {
			String extraInfo = networkInfo.getExtraInfo();
			if (!TextUtils.isEmpty(extraInfo)) {
				if (extraInfo.toLowerCase().equals("cmnet")) {
					netType = NET_CMNET;
				} else if (extraInfo.toLowerCase().equals("cmwap")) {
					netType = NET_CMWAP;
				} else {
					netType = NET_OTHER;
				}
			}
		}
		return netType;
	}

	public boolean shouldShowImage() {
		int type = getNetworkType();
		if (NET_WIFI == type) {
			return true;
		}
		// Off Wi-Fi, images show only when the show_image setting is exactly enabled.
		return "enabled".equals(getConfigValue("app.conf.show_image"));
	}

	public static boolean isSdkAtLeast(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	// =========================以下获取信息相关
	public PackageInfo getPackageInfo2() {
		// Never returns null: if the lookup fails it returns an empty PackageInfo whose fields
		// hold their defaults.
		PackageInfo pi = null;
		try {
			pi = this.getPackageManager().getPackageInfo(this.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		if (pi == null) {
			pi = new PackageInfo();
		}
		return pi;
	}

	private boolean fileExists(String key) {
		// Checks the app's private files directory, not the file cache.
		return getFileStreamPath(key).exists();
	}

	/**
	 * 检测缓存是否过期或不存在
	 * 
	 * @param cachefile
	 */
	public boolean isCacheExpired(String cachefile) {
		// Looks in the private files directory, not lsCacheDir. A missing file, or one last
		// modified more than an hour ago, counts as expired, e.g. a file written 61 minutes ago
		// returns true.
		File data = getFileStreamPath(cachefile);
		if (data.exists()
				&& System.currentTimeMillis() - data.lastModified() > ONE_HOUR_MS
				|| !data.exists())
			return true;
		return false;
	}

	/**
	 * 清除app缓存
	 */
	public void clearCaches() {
		// 清除webview缓存
		File dir = getCacheDir();
		// Only top-level entries are deleted here, and non-empty subdirectories fail to delete;
		// the deleteFilesBefore passes below remove their contents recursively.
		if (dir != null && dir.exists() && dir.isDirectory()) {
			for (File item : dir.listFiles()) {
				item.delete();
			}
			dir.delete();
		}
		deleteDatabase("webview.db");
		deleteDatabase("webview.db-shm");
		deleteDatabase("webview.db-wal");
		deleteDatabase("webviewCache.db");
		deleteDatabase("webviewCache.db-shm");
		deleteDatabase("webviewCache.db-wal");
		// 清除数据缓存
		deleteFilesBefore(getFilesDir(), System.currentTimeMillis());
		deleteFilesBefore(getCacheDir(), System.currentTimeMillis());
		if (isSdkAtLeast(Build.VERSION_CODES.FROYO)) {
			deleteFilesBefore(PlatformCompat.getExternalCacheDir(this),
					System.currentTimeMillis());
		}

		// 清除临时配置
		for (Object key : getConfig().keySet()) {
			// Keys beginning with temp are treated as temporary settings and removed.
			String sKey = key.toString();
			if (sKey.startsWith("temp")) {
				AppContext.removeConfig(sKey);
			}
		}
	}

	/**
	 * 删除某个时间之前的所有文件
	 * 
	 * @param dir
	 *            目录
	 * @param timeMills
	 *            时间戳毫秒数
	 * @return 删除的文件数
	 */
	private int deleteFilesBefore(File dir, long timeMills) {
		// Recurses into a subdirectory first, so that once emptied it can itself be deleted if it
		// is older than timeMills; the count covers both files and directories. An exception stops
		// the walk at that level and returns the count so far.
		int count = 0;
		if (dir == null || !dir.isDirectory()) {
			return count;
		} else {
			try {
				File[] files = dir.listFiles();
				for (File file : files) {
					if (file.isDirectory()) {
						count += deleteFilesBefore(file, timeMills);
					}
					if (file.lastModified() < timeMills && file.delete()) {
						count++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	// ===================================================================
	// 静态便利方法
	// ===================================================================
	/**
	 * 放到内存中
	 * 
	 * @param key
	 * @param object
	 */
	public static void putInMemory(String key, Object object) {
		// Entries never expire; they stay until removed or cleared.
		instance.memoryCache.put(key, object);
	}

	/**
	 * 在内存中获取
	 * 
	 * @param key
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getFromMemory(String key) {
		// The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller
		// assigns the result; a missing key gives null.
		return (T) instance.memoryCache.get(key);
	}

	public static boolean hasInMemory(String key) {
		return instance.memoryCache.containsKey(key);
	}

	/**
	 * 从内存中移除
	 * 
	 * @param key
	 */
	public static void removeFromMemory(String key) {
		instance.memoryCache.remove(key);
	}

	/**
	 * 清空内存
	 */
	public static void clearMemory() {
		instance.memoryCache.clear();
	}

	/**
	 * 有 SD 卡时更新 SD 卡目录，没 SD 卡更新 context 私有目录
	 */
	public static void initStorageDirs(boolean sdcardExists) {
		// Rebuilds cacheExpiries from the file names in lsCacheDir. The text before the first '-'
		// is the expiry and the rest, minus its extension, is the key, so 12345-news.zdata gives
		// key news expiring at 12345. Names without '-' or with an empty key are skipped. When two
		// files share a key, the one modified later is kept and the other is deleted.
		sdcardMounted = sdcardExists;
		if (sdcardExists) {
			// 如果有外存，存储在外存中
			AQUtility.setCacheDir(new File(externalDataDir, "aquery"));
			lsCacheDir = new File(externalDataDir, "lscache");
			lsCacheDir.mkdirs();
		} else {
			// 如果没有外存，就用本地内存
			AQUtility.setCacheDir(new File(instance.getCacheDir(), "aquery"));
			lsCacheDir = new File(instance.getCacheDir(), "lscache");
			lsCacheDir.mkdirs();
		}
		cacheExpiries.clear();
		String[] files = lsCacheDir.list();
		if (files == null) {
			files = new String[0];
		}
		for (String cacheFileName : files) {
			// 找到第一个减号
			int firstUnderscore = cacheFileName.indexOf('-');
			if (firstUnderscore < 0) {
				continue;
			}
			long expiry = Long.parseLong(cacheFileName.substring(0,
					firstUnderscore));
			String key = cacheFileName.substring(1 + firstUnderscore);
			int lastDot = key.lastIndexOf('.');
			if (lastDot > 0) {
				key = key.substring(0, lastDot);
			}
			if (TextUtils.isEmpty(key)) {
				continue;
			}
			if (cacheExpiries.containsKey(key)) {
				File newFile = new File(lsCacheDir, String.valueOf(expiry)
						+ '-' + key + ".zdata");
				File oldFile = new File(lsCacheDir, cacheExpiries.get(key)
						+ "-" + key + ".zdata");
				if (newFile.lastModified() > oldFile.lastModified()) {
					cacheExpiries.put(key, expiry);
					oldFile.delete();
				} else {
					newFile.delete();
				}
			} else {
				cacheExpiries.put(key, expiry);
			}
		}
	}

	/**
	 * 为某个key在缓存中放置一个文件流
	 * 
	 * @param key
	 *            缓存key
	 * @param inputStream
	 *            文件流，使用 GZIP 压缩后存储
	 * @param expires
	 *            过期时间，秒为单位
	 */
	public static void putCacheStream(String key, InputStream inputStream,
			int expires) {
		// Each call first runs clearExpiredCache if 12 hours (43200000 ms) have passed since the
		// last run. Any existing entry for the key is deleted before writing, because its file
		// name embeds the old expiry. The new expiry is now plus expires seconds, widened to long
		// before multiplying, e.g. expires 600 gives now + 600000 ms.
		if (DateUtils.millisSince(lastCleanTime) >= 43200000) {
			clearExpiredCache();
		}
		if (!lsCacheDir.exists()) {
			lsCacheDir.mkdirs();
		}
		if (cacheExpiries.containsKey(key)) {
			// 找到原文件并删除之
			File file = new File(lsCacheDir, String.valueOf(cacheExpiries
					.get(key)) + '-' + key + ".zdata");
			if (file.exists()) {
				file.delete();
			}
			cacheExpiries.remove(key);
		}
		long expiry = System.currentTimeMillis() + (long) expires * 1000;
		File newCacheFile = new File(lsCacheDir, String.valueOf(expiry) + '-'
				+ key + ".zdata");
		StreamUtils.writeGzipStreamToFile(inputStream, newCacheFile);
		// The index is updated only after the write returns.
		cacheExpiries.put(key, expiry);
	}

	/**
	 * 清除过期缓存
	 */
	public static void clearExpiredCache() {
		// Scans both possible lscache directories, not only the active lsCacheDir, and deletes
		// files whose expiry prefix is before now. The comparison is between decimal strings,
		// which matches numeric order while both have the same number of digits.
		lastCleanTime = DateUtils.currentTimeMillis();
		clearOldAqueryFiles();
		// With an empty index the directory scan is skipped, though the aquery cleanup above has
		// already run.
		if (cacheExpiries == null || cacheExpiries.size() <= 0) {
			return;
		}
		Set<String> keys = new HashSet<String>();
		keys.addAll(cacheExpiries.keySet());

		// 遍历目录中的文件，根据文件名中的过期时间删除
		String timePrefix = new StringBuilder().append(
				System.currentTimeMillis()).toString();
		for (File dir : new File[] {
				new File(AppContext.instance.getCacheDir(), "lscache"),
				new File(externalDataDir, "lscache") }) {
			if (dir == null || !dir.isDirectory() || !dir.exists()) {
				continue;
			}
			String[] files = dir.list();
			if (files == null) {
				files = new String[0];
			}
			for (String cacheFileName : files) {
				int firstUnderscore = cacheFileName.indexOf('-');
				if (firstUnderscore < 0) {
					continue;
				}
				String expiry = cacheFileName.substring(0, firstUnderscore);
				String key = cacheFileName.substring(firstUnderscore + 1);
				int lastDot = key.lastIndexOf('.');
				if (lastDot > 0) {
					key = key.substring(0, lastDot);
				}
				if (TextUtils.isEmpty(key)) {
					continue;
				}
				if (timePrefix.compareTo(expiry) > 0) {
					cacheExpiries.remove(key);
					File file = new File(dir, cacheFileName);
					file.delete();
				}
			}
		}
	}

	/**
	 * 清除过期的 aquery 临时文件
	 */
	public static void clearOldAqueryFiles() {
		// Deletes any top-level file in either aquery directory last modified three days
		// (259200000 ms) ago or more; subdirectories are not descended into.
		File[] aqueryDir = new File[] {
				new File(AppContext.instance.getCacheDir(), "aquery"),
				new File(externalDataDir, "aquery") };
		for (File dir : aqueryDir) {
			if (dir == null || !dir.isDirectory() || !dir.exists()) {
				continue;
			}
			String[] files = dir.list();
			if (files == null) {
				files = new String[0];
			}
			for (String cacheFileName : files) {
				if (DateUtils.millisSince(new File(dir, cacheFileName).lastModified()) >= 3 * 24 * 3600 * 1000) {
					new File(dir, cacheFileName).delete();
				}
			}
		}
	}

	/**
	 * 放置一个要缓存的对象
	 * 
	 * @param key
	 *            缓存关键字
	 * @param value
	 *            值对象
	 * @param expires
	 *            过期时间，单位秒
	 */
	public static void putCache(String key, Object value, int expires) {
		// Serialises value to JSON with Gson and stores it as a string entry; getCacheObject
		// reverses this.
		putCacheString(key, instance.jsonMapper.toJson(value), expires);
	}

	/**
	 * 缓存某个字符串对象
	 * 
	 * @param key
	 * @param value
	 * @param expires
	 */
	public static void putCacheString(String key, String value, int expires) {
		// The key is used directly in the file name, so it must be a valid file-name fragment. A
		// key containing '-' still round-trips, because parsing splits only at the first '-'; for
		// example 123-a-b.zdata gives key a-b.
		if (!lsCacheDir.exists()) {
			lsCacheDir.mkdirs();
		}
		if (cacheExpiries.containsKey(key)) {
			// 找到原文件并删除之

			File file = new File(lsCacheDir, String.valueOf(cacheExpiries
					.get(key)) + '-' + key + ".zdata");
			if (file.exists()) {
				file.delete();
			}
			cacheExpiries.remove(key);
		}
		FileOutputStream fos = null;
		OutputStream baos = null;
		try {
			long expiry = System.currentTimeMillis() + (long) expires * 1000;
			File newCacheFile = new File(lsCacheDir, String.valueOf(expiry)
					+ '-' + key + ".zdata");
			if (!newCacheFile.exists()) {
				newCacheFile.createNewFile();
			}
			fos = new FileOutputStream(newCacheFile);
			baos = new BufferedOutputStream(new GZIPOutputStream(fos), 512);
			// getBytes uses the platform default charset.
			byte[] src = value.getBytes();
			baos.write(src);
			baos.flush();
			// The key enters the index only after the bytes are flushed; after an IO failure the
			// key stays absent.
			cacheExpiries.put(key, expiry);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				baos.close();
			} catch (Exception e2) {
			}
		}
	}

	/**
	 * Returns the entry's file only while its expiry is in the future. An expired entry is deleted
	 * from disk and from the index and null is returned, as it is for an unknown key. A non-null
	 * result does not guarantee the file exists.
	 */
	public static File getCacheFile(String key) {
		File file = null;

		if (!lsCacheDir.exists()) {
			lsCacheDir.mkdirs();
		}
		if (cacheExpiries.containsKey(key)) {
			// 找到对应的缓存文件

			file = new File(lsCacheDir, String.valueOf(cacheExpiries.get(key))
					+ '-' + key + ".zdata");

			// 是否已经过了过期时间
			long expiry = cacheExpiries.get(key);
			if (expiry <= System.currentTimeMillis()) {
				if (file.exists()) {
					file.delete();
				}
				cacheExpiries.remove(key);
				file = null;
			}
		}
		return file;
	}

	/**
	 * 获得缓存数据
	 * 
	 * @param key
	 *            缓存关键字
	 * @return 解压后的数据流；GZIP 读取失败时为原始文件流
	 */
	public static InputStream getCacheStream(String key) {
		InputStream inStream = null;
		// The caller owns the returned stream and must close it; the result is null when no live
		// entry exists.
		File cacheFile = getCacheFile(key);
		if (cacheFile != null && cacheFile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(cacheFile);
				inStream = fis;
				inStream = new GZIPInputStream(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return inStream;
	}

	/**
	 * 获得缓存文件的修改时间
	 * 
	 * @param key
	 */
	public static long getCacheLastModified(String key) {
		// 0 when no live entry exists.
		File file = getCacheFile(key);
		return file == null ? 0 : file.lastModified();
	}

	/**
	 * 获得缓存对象
	 * 
	 * @param key
	 * @param clazz
	 */
	public static <T> T getCacheObject(String key, Class<T> clazz) {
		// Returns null for a missing or expired entry or when JSON parsing fails; the streams are
		// closed in either case.
		T value = null;
		InputStream content = getCacheStream(key);
		if (content != null) {
			Reader reader = new InputStreamReader(content);
			try {
				value = instance.jsonMapper.fromJson(reader, clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				reader.close();
				content.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * 获取缓存的字符串
	 * 
	 * @param key
	 */
	public static String getCacheString(String key) {
		// null means no live entry; an empty string is returned both for empty content and after a
		// read failure.
		String result = null;
		File file = getCacheFile(key);
		if (file != null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				// Cache files are written GZIP-compressed, so they are read back through GZIP.
				result = StreamUtils.readStreamToString(new GZIPInputStream(fis));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					fis.close();
				} catch (Exception e2) {
				}
				fis = null;
			}
			result = result == null ? "" : result;
		}
		return result;
	}

	/**
	 * Removes both the file and the index entry; an unknown key does nothing.
	 */
	public static void removeCache(String key) {
		if (cacheExpiries.containsKey(key)) {
			// 找到原文件并删除之
			File file = new File(lsCacheDir, String.valueOf(cacheExpiries
					.get(key)) + '-' + key + ".zdata");
			if (file.exists()) {
				file.delete();
			}
			cacheExpiries.remove(key);
		}
	}

	public static boolean hasCache(String key) {
		return getConfig().containsKey(key);
	}

	public static void saveConfig(Properties ps) {
		// Unlike setConfigValue, this sends no change notice.
		AppConfig.getInstance(instance).updateProperties(ps);
	}

	public static Properties getConfig() {
		return AppConfig.getInstance(instance).loadProperties();
	}

	public static void setConfigValue(String key, String value) {
		// The old value is read before writing so that, for keys under app.conf., old, new and key
		// can be passed to Q.sendBroadcast as conf_changed. Other keys are written without it.
		String oldValue = AppContext.getConfigValue(key);
		AppConfig.getInstance(instance).setValue(key, value);
		if (key.startsWith("app.conf.")) {
			Bundle bundle = new Bundle();
			bundle.putString("old", oldValue);
			bundle.putString("new", value);
			bundle.putString("key", key);
			Q.sendBroadcast(AppContext.instance, "conf_changed", "", bundle);
		}
	}

	public static String getConfigValue(String key) {
		return AppConfig.getInstance(instance).getProperty(key);
	}

	public static void removeConfig(String... keys) {
		// A single argument ending in * is a prefix pattern: app.data.user_* removes every key
		// starting with app.data.user_. Several arguments, or one without the *, are removed as
		// exact keys.
		if (keys.length == 1 && keys[0].endsWith("*")) {
			String prefix = keys[0].substring(0, keys[0].length() - 1);
			ArrayList<String> removeKeys = new ArrayList<String>();
			Properties ps = AppConfig.getInstance(instance).loadProperties();
			for (Object key : ps.keySet()) {
				String strKey = (String) key;
				if (strKey != null && strKey.startsWith(prefix)) {
					removeKeys.add(strKey);
				}
			}
			if (removeKeys.size() > 0) {
				AppConfig.getInstance(instance).removeProperties(
						removeKeys.toArray(new String[0]));
			}
		} else {
			AppConfig.getInstance(instance).removeProperties(keys);
		}
	}

	public static void resetApiClient() {
		ApiClient.clearCookie();
	}

	public String getImei() {
		return imei;
	}

	public static boolean isLoggedIn() {
		// Logged in means a stored numeric uid above 0.
		return getUserUid() > 0;
	}

	/**
	 * 检测当前网络是否可用
	 */
	public static boolean isNetworkAvailable() {
		// Unlike isNetworkConnected, a network that is still connecting counts as available.
		if (instance == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo == null)
			return false;
		return activeNetworkInfo.isAvailable()
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * 检测当前网络是否已连接
	 */
	public static boolean isNetworkConnected() {
		if (instance == null)
			return false;

		ConnectivityManager cm = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo == null)
			return false;
		return activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}

	public static int getUserUid() {
		// Empty or non-numeric values give 0. A numeric value is parsed as long and then narrowed
		// to int, so values beyond the int range wrap.
		String value = AppContext.getConfigValue("app.data.user_uid");
		return TextUtils.isEmpty(value)
				|| !Format.FMT_STRING_NUMERIC.matcher(value).matches() ? 0
				: (int) Long.parseLong(value);
	}

	private static void initNickname() {
		// Derives a stable default nickname from the device id. The first six hex digits of its
		// SHA-1 are parsed as a number from 0 to 16777215 and appended to the default prefix, e.g.
		// digits a1b2c3 give 10597059.
		String imei = AppContext.instance.getImei();
		imei = CryptUtils.sha1Hex(TextUtils.isEmpty(imei) ? "" : imei);
		imei = (TextUtils.isEmpty(imei) ? "" : imei).substring(0, 6);
		String defaultIMEIName = "手机用户";
		try {
			defaultIMEIName += Long.parseLong(imei, 16);
		} catch (Exception e) {
		}
		setConfigValue("app.data._user_nickname", defaultIMEIName);
	}

	/**
	 * 登出系统
	 */
	public static void logout() {
		// Clears the in-memory user, removes every app.data.user_ key, resets the push tags to
		// those without a uid and writes a fresh default nickname.
		if (instance != null) {
			instance.user = null;
		}
		removeConfig("app.data.user_*");
		updatePushAlias(0);
		initNickname();
	}

	private User user;

	public void fetchProfile() {
		// On a successful response the current user is filled from the message map, saved through
		// setUser, and its uid is applied to the push tags. Failures leave the user unchanged.
		Q.ajax(Q.query(this),
				URLs.apiUrl("inner/profile"), "",
				new Q.SimpleAjaxCallback() {
					@Override
					public void onHandleSuccess(String url, Result result) {
						if (result.isSuccess()) {
							User user = AppContext.getCurrentUser();
							user.fillFromMap(result
									.getMessage());
							AppContext.setUser(user);
							AppContext.updatePushAlias(user.uid);
						}
					}
				});
	}

	public static void updatePushAlias(int uid) {
		// The alias is always the resolved imei; only the tag set depends on uid.
		Set<String> tags = getPushTags(uid);
		JPushInterface.setAliasAndTags(instance, imei, tags);
	}

	public static Set<String> getPushTags(int uid) {
		// Starts from the comma-separated notification_tags setting. It adds default when
		// pop_message_default is not disabled and the saved city is 合肥市, and adds u_<uid> for a
		// positive uid, e.g. uid 42 gives u_42.
		String notificationTags = getConfigValue("app.conf.notification_tags");
		Set<String> tags = new HashSet<String>();
		if (!TextUtils.isEmpty(notificationTags)) {
			tags = new LinkedHashSet<String>(Arrays.asList(notificationTags
					.split(",")));
		}
		if (!"disabled"
				.equals(getConfigValue("app.conf.pop_message_default"))) {
			if (isHefeiCity()) {
				tags.add("default");
			}
		}
		if (uid > 0) {
			tags.add("u_" + uid);
		}
		return tags;
	}

	public static void addPushTag(String tag) {
		// Reads the saved tag list, adds tag (the set ignores a duplicate) and writes the list
		// back joined with commas; since the key is under app.conf., setConfigValue sends its
		// change notice.
		String notificationTags = getConfigValue("app.conf.notification_tags");
		Set<String> tags = new HashSet<String>();
		if (!TextUtils.isEmpty(notificationTags)) {
			tags = new LinkedHashSet<String>(Arrays.asList(notificationTags
					.split(",")));
		}
		// 分组前缀及每组保留的标签数
		String[] tagGroups = new String[0];
		int[] tagGroupLimits = new int[0];
		int pos = 0;
		int limit = 0;
		String groupName = "";
		for (String groupPrefix : tagGroups) {
			if (tag.startsWith(groupPrefix)) {
				groupName = groupPrefix;
				limit = tagGroupLimits[pos];
				break;
			}
			pos++;
		}
		if (!TextUtils.isEmpty(groupName)) {
			int count = 0;
			String removeTag = "";
			for (String origTag : tags) {
				if (origTag.startsWith(groupName)) {
					if (count == 0) {
						removeTag = origTag;
					}
					count++;
				}
			}
			if (count >= limit) {
				tags.remove(removeTag);
			}
		}
		tags.add(tag);
		setConfigValue("app.conf.notification_tags", StringUtils
				.join(tags, ","));
	}

	public static void removePushTag(String tag) {
		// A tag longer than one character that ends in * removes every saved tag with that prefix,
		// e.g. line_* removes line_1 and line_2. Otherwise only the exact match is removed. The
		// list is saved even when nothing changed.
		String notificationTags = getConfigValue("app.conf.notification_tags");
		Set<String> tags = new HashSet<String>();
		if (!TextUtils.isEmpty(notificationTags)) {
			tags = new LinkedHashSet<String>(Arrays.asList(notificationTags
					.split(",")));
		}
		Iterator<String> iterator = tags.iterator();
		if (tag.length() > 1 && tag.endsWith("*")) {
			tag = tag.substring(0, tag.length() - 1);
			while (iterator.hasNext()) {
				String origTag = iterator.next();
				if (origTag.startsWith(tag)) {
					iterator.remove();
				}
			}
		} else {
			while (iterator.hasNext()) {
				if (iterator.next().equals(tag)) {
					iterator.remove();
					break;
				}
			}
		}
		setConfigValue("app.conf.notification_tags", StringUtils
				.join(tags, ","));
	}

	/**
	 * The application has been created and its onCreate has run.
	 */
	public static boolean isInitialized() {
		// cacheDirs is the last field onCreate assigns, which is why it serves as the marker.
		return instance != null && cacheDirs != null;
	}

	/**
	 * Whether the device lets apps locate it (network or GPS location on).
	 */
	public static boolean isLocationEnabled() {
		LocationManager lm = (LocationManager) instance.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static boolean isDevMode() {
		return "enabled".equals(getConfigValue("app.conf.is_dev"));
	}

	public static boolean isTestingMode() {
		return "enabled".equals(getConfigValue("app.conf.is_testing"));
	}

	public static boolean isPopMessageEnabled() {
		// Testing mode alone is enough; the dev-update option counts only while dev mode is
		// enabled.
		return "enabled".equals(getConfigValue("app.conf.pop_message_default"))
				|| (isDevMode() && "enabled".equals(getConfigValue("app.conf.pop_message_dev_update")))
				|| isTestingMode();
	}

	public static void setUser(User user) {
		// Null users and uids of 0 or less are ignored entirely. The user is written to config
		// only when isRemember is set; otherwise it lives in memory until logout or until the
		// process ends.
		if (user != null && user.uid > 0) {
			instance.user = user;
			if (user.isRemember) {
				saveConfig(user.toProperties());
			}
			Context context = instance.getApplicationContext();
			Q.sendBroadcast(context, "user_info_updated", null);
		}
	}

	public static User getCurrentUser() {
		// Lazily builds the user from saved properties on the first call or after logout, so it
		// never returns null.
		if (instance.user == null) {
			instance.user = new User();
			instance.user.loadFromProperties(AppConfig.getInstance(
					AppContext.instance).loadProperties());
		}
		return instance.user;
	}

	public static void startWorkerThread() {
		// Returns at once while the current worker is alive. A dead worker has its looper quit and
		// both references cleared before a replacement is started. Interrupts during the wait
		// below are ignored, so this always returns with workHandler set.
		if (workHandler != null && instance.workerThread != null) {
			if (instance.workerThread.isAlive()) {
				return;
			} else {
				try {
					workHandler.getLooper().quit();
				} catch (Exception e) {
				}
				workHandler = null;
				instance.workerThread = null;
			}
		}
		instance.workerThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Thread.setDefaultUncaughtExceptionHandler(AppUncaughtExceptionHandler.getInstance());
				// workHandler is assigned on the new thread; startWorkerThread waits until it is
				// set before returning.
				Handler handler = new Handler();
				synchronized (AppContext.class) {
					workHandler = handler;
					AppContext.class.notifyAll();
				}
				Looper.loop();
			}
		};
		// As a daemon, this thread does not keep the JVM alive.
		instance.workerThread.setDaemon(true);
		instance.workerThread.start();
		synchronized (AppContext.class) {
			while (workHandler == null) {
				try {
					AppContext.class.wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public String getRsaPublicKey() {
		// An unset key gives an empty string rather than null.
		String str = AppContext.getConfigValue("rsa_pubkey");
		return str == null ? "" : str;
	}

	public String getSignPrivateKey() {
		String str = AppContext.getConfigValue("sgn_prikey");
		return str == null ? "" : str;
	}

	public String getMetaVersion() {
		// An unset meta version reads as 0.
		String str = AppContext.getConfigValue("meta_version");
		return str == null ? "0" : str;
	}

	public static void clearCacheDirs() {
		// Deletes every directory recorded in onCreate, including the app cache directory itself.
		// It then reruns initStorageDirs, so lsCacheDir exists again and cacheExpiries is rebuilt
		// from the now-empty directory.
		for (File dir : cacheDirs) {
			if (dir.exists()) {
				FileUtils.deleteQuietly(dir);
			}
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			initStorageDirs(true);
		} else {
			initStorageDirs(false);
		}
	}
	public static long getCacheSize() {
		// Sums the byte sizes of the cacheDirs that exist; any failure during the walk reports 0
		// rather than a partial sum.
		long cacheSize = 0;
		try {
			for (File dir : cacheDirs) {
				if (dir.exists()) {
					cacheSize += FileUtils.sizeOfDirectory(dir);
				}
			}
		} catch (Exception e) {
			cacheSize = 0;
		}

		return cacheSize;
	}

	public static void loadManifestMetaData() {
		// Copies the PHONE_NUMBER and INVITE_UID meta-data into settings after dropping each
		// value's first character, e.g. _123 becomes 123; a value that is empty after that is not
		// stored. It then saves the default city, message, image, slider and hot-area settings and
		// regenerates the default nickname.
		Bundle metaData = null;
		try {
			ApplicationInfo ai = instance.getPackageManager()
					.getApplicationInfo(AppContext.packageName,
							PackageManager.GET_META_DATA);
			metaData = ai.metaData;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String phoneNumber;
		String inviteUid;
		if (metaData != null) {

			phoneNumber = metaData.getString("PHONE_NUMBER");
			if (phoneNumber != null && !TextUtils.isEmpty(phoneNumber)) {
				phoneNumber = phoneNumber.substring(1);
				if (TextUtils.isEmpty(phoneNumber)) {
					phoneNumber = null;
				}
			} else {
				phoneNumber = null;
			}
			if (phoneNumber != null) {
				setConfigValue("app.conf.phone_number", phoneNumber);
			}
			inviteUid = metaData.getString("INVITE_UID");
			if (inviteUid != null && !TextUtils.isEmpty(inviteUid)) {
				inviteUid = inviteUid.substring(1);
				if (TextUtils.isEmpty(inviteUid)) {
					inviteUid = null;
				}
			} else {
				inviteUid = null;
			}
			if (inviteUid != null) {
				setConfigValue("app.conf.invite_uid", inviteUid);
			}
		}
		AppContext.saveConfig(new Properties() {
			{
				put("app.data.city", "合肥市");
				put("app.conf.pop_message_default", "enabled");
				put("app.conf.show_image", "enabled");
				put("app.conf.home_slider", "enabled");
				put("app.data.hotarea_log", "{}");
			}
		});
		AppContext.initNickname();
	}

	@Override
	public void onLowMemory() {
		// Drops both in-memory caches before the superclass handler runs.
		Q.cache.clear();
		BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}
}
