/*
 * Runs a long-lived Android service that receives command intents, maps each action name to a
 * handler, and keeps a Baidu map location feed alive for nearby-coupon pushes. Alarms set at
 * startup fire the support refresh and the hot-area check back into onStartCommand. A hot-area
 * check asks for a location update and sets a pending flag. The next fix in onLocationChanged then
 * runs onRunCheckHotarea on another thread. That method compares two recent fixes against a
 * daily-cached hot-area list and may post one notification. The recent-location list is shared
 * between the location callback and the worker thread, so it is guarded by the service's monitor.
 */
package cn.dordator.lbs.service.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import app.json.c;

import cn.dordator.Application;
import cn.dordator.Configuration;
import cn.dordator.db.Setting;
import cn.dordator.http.HttpException;
import cn.dordator.http.JSONMessage;
import cn.dordator.http.Response;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.data.SortManager;
import cn.dordator.service.AndroidService;
import cn.dordator.service.CommonService;
import cn.dordator.task.Callback;
import cn.dordator.task.common.NotificationPullTask;
import cn.dordator.util.GeoUtils;
import cn.dordator.util.Q;
import cn.dordator.util.ResourceUtils;
import cn.dordator.util.StreamUtils;
import cn.dordator.util.StringUtils;
import cn.dordator.util.Utils;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKGeneralListener;
import com.baidu.mapapi.MKLocationManager;
import com.google.inject.Inject;
import com.mobclick.android.UmengUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.service.RoboService;

public class DaemonService extends RoboService implements LocationListener {
	/**
	 * Each command's array index is its key in onStartCommand's switch, so the order here must
	 * match the case numbers. Index 0 is blank so that indexOf results of 0 and -1 (unknown) both
	 * fall outside the accepted range.
	 */
	private static String[] commandNames = new String[] { "", "STARTUP",
			"CHECK_HOTAREA", "CHECK_AUTH", "UPDATE_BASEPARAMS",
			"UPDATE_SUPPORT", "UPDATE_LOCATION", "NOTIFY_NETWORK_CHANGED",
			"DO_ACTIVE_DEVICE", "DO_MAKE_LAUNCHER_ICON", "DO_STOP_LOCATING",
			"DO_START_LOCATING", "SPM" };

	@Inject
	private AndroidService androidService;
	@Inject
	BMapManager bMapMan;

	private Api api;

	@Inject
	private CommonService commonService;
	private AlarmManager alarmManager;
	private PendingIntent supportPendingIntent;
	private PendingIntent hotareaPendingIntent;

	boolean mapAvailable = true;
	/**
	 * Whether GPS or network providers should stay enabled after the next fix; onLocationChanged
	 * disables both when this is false.
	 */
	private boolean locating = false;
	/**
	 * Re-entry guard for onCmdCheckHotarea; every exit path of that method resets it.
	 */
	private boolean checkingHotarea = false;
	/**
	 * Set just before a location refresh and cleared by the next fix, which turns that fix into
	 * one hot-area evaluation.
	 */
	private boolean pendingHotareaCheck = false;
	/**
	 * Holds at most 20 fixes, oldest first, each stamped with the system time when it arrived.
	 */
	private LinkedList<Location> recentLocations = new LinkedList<Location>();
	private @Inject
	NotificationPullTask noti;

	/**
	 * Only onCmdCheckHotarea uses this instance; onRunCheckHotarea builds its own because it runs
	 * on a worker thread.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	@Override
	public void onCreate() {
		super.onCreate();
		api = (Api) Application.api;
		initBaiduMap();
		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Both alarm intents are built once here, so cancel and setRepeating elsewhere act on the
		// same PendingIntent objects.
		supportPendingIntent = PendingIntent.getService(getApplication(), 0,
				new Intent("cn.dordator.lbs.service.DAEMON_UPDATE_SUPPORT"),
				PendingIntent.FLAG_CANCEL_CURRENT);
		hotareaPendingIntent = PendingIntent.getService(getApplication(), 0,
				new Intent("cn.dordator.lbs.service.DAEMON_CHECK_HOTAREA"),
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Strips the package prefix, so "cn.dordator.lbs.service.DAEMON_CHECK_AUTH" becomes
		// "DAEMON_CHECK_AUTH", and then "CHECK_AUTH", which is key 3.
		String msg = intent == null || intent.getAction() == null ? null : intent.getAction().replace(
				"cn.dordator.lbs.service.", "");
		// A null intent, which a sticky restart delivers, or an action without the DAEMON_ prefix
		// is treated as STARTUP.
		if (TextUtils.isEmpty(msg) || !msg.startsWith("DAEMON_")) {
			msg = "DAEMON_STARTUP";
		}
		msg = msg.replace("DAEMON_", "");
		int commandKey = Arrays.asList(commandNames).indexOf(msg);
		if (commandKey > 0) {
			switch (commandKey) {
			case 1:
				onCmdStartUp();
				break;
			case 2:
				onCmdCheckHotarea();
				break;
			case 3:
				// Blocking network calls go off the caller's thread; the handler is named by a
				// string, so renaming the method requires renaming this string too.
				Q.invokeInThread(this, "onCmdCheckAuth");
				break;
			case 4:
				Q.invokeInThread(this, "onCmdUpdateBaseparams");
				break;
			case 5:
				Q.invokeInThread(this, "onCmdUpdateSupport");
				break;
			case 6:
				onCmdUpdateLocation();
				break;
			case 7:
				onCmdNotifyNetworkChanged();
				break;
			case 8:
				Q.invokeInThread(this, "onCmdDoActiveDevice");
				break;
			case 9:
				onCmdDoMakeLauncherIcon();
				break;
			case 10:
				onCmdDoStopLocating();
				break;
			case 11:
				onCmdDoStartLocating(intent);
				break;
			case 12:
				onCmdSpm(intent);
				break;
			default:
				break;
			}
		}
		// Sticky mode lets the system recreate the service after it is killed; the null intent it
		// then delivers re-runs STARTUP and re-arms the alarms.
		return START_STICKY;
	}

	/**
	 * 启动时运行一次的命令
	 */
	public void onCmdStartUp() {
		// Any pop_message preference other than mode_background stops the service, so no alarms or
		// location work continue.
		String pref = Utils.Pref.getString(this, Utils.Pref.preferencesName,
				"pop_message", "mode_background");
		if (!"mode_background".equals(pref)) {
			stopSelf();
		} else {
			// Cancelling first replaces any earlier schedule. The support refresh first fires 5 s
			// from now and then repeats every 30 minutes of elapsed time.
			alarmManager.cancel(supportPendingIntent);
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 5 * 1000L,
					30 * 60 * 1000L, supportPendingIntent);
			boolean iscouponAround = Utils.Pref.getBoolean(this,
					Utils.Pref.preferencesName,
					"coupon_around", true);
			alarmManager.cancel(hotareaPendingIntent);
			// The 5-minute hot-area alarm is armed only when the coupon_around preference, which
			// defaults to true, is on and the configured city equals the one fixed city name.
			if (iscouponAround
					&& "合肥市".equals(Configuration.get("location.city"))) {
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis() + 5 * 1000L, 5 * 60 * 1000L,
						hotareaPendingIntent);
			}
		}
	}

	/**
	 * Recovers after connectivity returns: it re-inits the map when an earlier init reported an
	 * error, and runs a hot-area check unless one is already running.
	 */
	public void onCmdNotifyNetworkChanged() {
		if (androidService.network.isAvailable()) {
			if (!mapAvailable) {
				initBaiduMap();
			}
			if (!checkingHotarea
					&& "合肥市".equals(Configuration.get("location.city"))) {
				onCmdCheckHotarea();
			}
		}
	}

	/**
	 * Runs on a worker thread. It re-validates the stored login and drops stale credentials; a
	 * stored uid with an empty username or password is cleared without a network call.
	 */
	public void onCmdCheckAuth() {
		if (!Configuration.containsKey("user.uid")) {
			return;
		}
		if (TextUtils.isEmpty((String) Configuration.get("user.username"))
				|| TextUtils.isEmpty((String) Configuration
						.get("user.password"))) {
			Configuration.remove("user.uid");
			Configuration.remove("user.username");
			Configuration.remove("user.password");
			return;
		}
		JSONMessage msg = api.login(
				Configuration.get("user.username", ""),
				Configuration.get("user.password", ""));
		if (msg.getStatus() != 0) {
			Setting.remove("user.uid");
			Setting.remove("user.password");
			// A Toast needs a thread with a looper, so it is posted to the main looper instead of
			// being shown from this worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(DaemonService.this, "检测到登录账号变动，可能您在别处修改了密码，请重新登录", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * 附近优惠券收集任务
	 */
	public void onCmdCheckHotarea() {

		if (checkingHotarea) {
			return;
		}
		// Leaving the supported city also cancels the repeating alarm, so checks stop until
		// STARTUP re-arms them.
		if (!"合肥市".equals(Configuration.get("location.city"))) {
			alarmManager.cancel(hotareaPendingIntent);
			return;
		}
		checkingHotarea = true;

		boolean iscouponAround = Utils.Pref.getBoolean(this,
				Utils.Pref.preferencesName,
				"coupon_around", true);
		if (!iscouponAround) {
			alarmManager.cancel(hotareaPendingIntent);
			checkingHotarea = false;
			return;
		}
		// 在设定的时间范围内重设警报
		Date nowTime = new Date(System.currentTimeMillis());
		// Builds HHmm as an integer, so 14:05 becomes 1405, which lets plain comparisons select
		// the time window.
		int nowMinutes = Integer.parseInt(String.format("%02d%02d",
				nowTime.getHours(), nowTime.getMinutes()));
		String nowDate = String.format("%04d-%02d-%02d ",
				nowTime.getYear() + 1900, nowTime.getMonth() + 1,
				nowTime.getDate());
		Date fixedTime = null;

		// Checks run only from 10:30 to 12:30 and from 17:00 to 19:00. For example, 09:15 (915)
		// re-arms at 10:30 today, 14:00 (1400) at 17:00, and 20:00 (2000) at 10:30 tomorrow.
		// Exactly 12:30 and times from 17:00 to 19:00 match no branch and run the check.
		if (nowMinutes < 1030) {
			try {
				fixedTime = dateFormat.parse(nowDate + "10:30");
			} catch (ParseException e) {
			}
		} else if (nowMinutes > 1230 && nowMinutes < 1700) {
			try {
				fixedTime = dateFormat.parse(nowDate + "17:00");
			} catch (ParseException e) {
			}
		} else if (nowMinutes > 1900) {
			try {
				fixedTime = dateFormat.parse(nowDate + "10:30");
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(fixedTime);
				calendar.add(Calendar.DAY_OF_MONTH, 1);
				fixedTime = calendar.getTime();
			} catch (ParseException e) {
			}
		}

		if (fixedTime != null) {
			alarmManager.cancel(hotareaPendingIntent);
			// Setting the first trigger at the window start means this call needs no further work;
			// the alarm brings the service back then.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					fixedTime.getTime(), 5 * 60 * 1000L, hotareaPendingIntent);
			checkingHotarea = false;
			return;
		}

		if (commonService == null || androidService == null) {
			checkingHotarea = false;
			return;
		}
		if (!androidService.network.isAvailable()) {
			checkingHotarea = false;
			return;
		}

		// The flag must be set before requesting a location, because the fix it causes is what
		// triggers onRunCheckHotarea.
		pendingHotareaCheck = true;
		onCmdUpdateLocation();
		checkingHotarea = false;
	}

	/**
	 * 基础参数更新任务
	 */
	public void onCmdUpdateBaseparams() {
		// Applies the cached parameters first, so configuration is filled even when the request
		// below fails or returns a non-zero status.
		saveBaseParams((c) Configuration.get("app.data.base_params"));
		JSONMessage result = api.prepareShopParams();
		if (result.getStatus() == 0) {
			try {
				saveBaseParams((c) result.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 载入页变更任务,通知更新任务
	 */
	public void onCmdUpdateSupport() {
		if (noti == null) {
			return;
		}
		// The pull result may carry splash data and a notification; each is handled only when its
		// key is present and non-null.
		JSONMessage r = noti.fetchPullData();
		if (r != null) {
			Map<?, ?> data = (Map<?, ?>) r.getMessage();
			if (data != null) {
				try {
					if (data.containsKey("splashs")
							&& data.get("splashs") != null) {
						commonService.saveSplashData((List<?>) data
								.get("splashs"));
					}
					if (data.containsKey("notification")
							&& data.get("notification") != null) {
						final Map<?, ?> notification = (Map<?, ?>) data
								.get("notification");
						commonService.showNotification(
								notification,
								NotificationPullTask.createPendingIntent(this,
										(String) notification.get("url"),
										new Callback() {
											@Override
											public Object call(Object[] args) {
												// An http URI opens a view intent. A URI with the
												// lsapp scheme and host cn.dordator.lbs goes through
												// SplashActivity with _title appended. Any other URI
												// yields a null PendingIntent.
												Uri uri = (Uri) args[0];
												PendingIntent pendingIntent = null;
												if (uri != null
														&& "http".equals(uri
																.getScheme())) {
													pendingIntent = PendingIntent.getActivity(
															DaemonService.this,
															0,
															new Intent(
																	Intent.ACTION_VIEW,
																	uri),
															PendingIntent.FLAG_CANCEL_CURRENT);
												} else if (uri != null
														&& "lsapp".equals(uri
																.getScheme())
														&& "cn.dordator.lbs"
																.equals(uri
																		.getHost())) {
													Uri.Builder builder = uri
															.buildUpon();
													Uri newUri = builder
															.appendQueryParameter(
																	"_title",
																	(String) notification
																			.get("title"))
															.build();
													final Intent intent = new Intent();
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
													intent.putExtra("uri",
															newUri);
													intent.setComponent(new ComponentName(
															"cn.dordator.lbs",
															"cn.dordator.lbs.app.SplashActivity"));
													// The request code is the current second, so
													// notifications made in different seconds get
													// distinct PendingIntents. One-shot means each can
													// be used only once.
													pendingIntent = PendingIntent
															.getActivity(
																	getApplication(),
																	(int) (System
																			.currentTimeMillis() / 1000),
																	intent,
																	PendingIntent.FLAG_ONE_SHOT);

													// A notification link tagged with an open event
													// reports a receive event through the SPM command;
													// for example, notify:open_12 is sent as
													// notify:receive_12.
													String spm = newUri
															.getQueryParameter("spm");
													if (!TextUtils.isEmpty(spm)
															&& spm.contains("notify:open_")) {
														final Intent intent2 = new Intent(
																"cn.dordator.lbs.service.DAEMON_SPM");
														intent2.putExtra(
																"spm",
																spm.replace(
																		"notify:open_",
																		"notify:receive_"));
														getApplication()
																.startService(
																		intent2);
													}
												}
												return pendingIntent;
											}
										}));
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 定位任务
	 */
	public void onCmdUpdateLocation() {
		// Non-locating mode asks only for the network provider, which still yields a fix to drive
		// the hot-area check.
		boolean wasLocating = locating;
		String[] params = wasLocating ? new String[] { "gps", "network" }
				: new String[] { "network" };
		Intent intent = new Intent();
		intent.putExtra("params", params);
		onCmdDoStartLocating(intent);
		// Re-registering and restarting the map manager prompts a fresh fix instead of waiting for
		// the next notify interval.
		bMapMan.getLocationManager().removeUpdates(this);

		bMapMan.stop();
		bMapMan.getLocationManager().requestLocationUpdates(this);
		bMapMan.start();

		// 恢复定位前的状态
		locating = wasLocating;
	}

	/**
	 * 应用桌面图标构造命令
	 */
	public void onCmdDoMakeLauncherIcon() {
		// A shortcut is made once per app version name, so an upgrade creates it again.
		if (!Application.packageInfo.versionName.equals(Configuration
				.get("app.data.icon_added"))) {
			// 创建应用程序快捷方式
			Utils.createShortcut(this, "掌上万家",
					cn.dordator.lbs.app.SplashActivity.class.getName());
			Configuration.saveSetting("app.data.icon_added",
					Application.packageInfo.versionName);
		}
	}

	/**
	 * 设备激活命令
	 */
	public void onCmdDoActiveDevice() {
		// Runs once per install. The activated flag is saved whatever the server answers, so a
		// failed call is not retried.
		if (!Configuration.containsKey("app.actived")) {
			JSONMessage apimsg = api.activateDevice(UmengUtils
					.getPhoneInfo(Application.context));
			if (Application.debug && apimsg.getMessage() != null) {
				apimsg.getMessage();
			}
			Configuration.saveSetting("app.actived", 1);
		}
	}

	/**
	 * 启动GPS定位命令（provider 0 为 GPS，1 为网络）
	 */
	public void onCmdDoStartLocating(Intent intent2) {
		bMapMan.getLocationManager().disableProvider(0);
		bMapMan.getLocationManager().disableProvider(1);
		locating = true;

		// Params form a flat list of flags and values, for example
		// {"gps","type","2","interval","30,10"}. An empty or missing list enables both providers.
		String[] params = intent2 == null ? null : intent2
				.getStringArrayExtra("params");
		if (params == null || params.length <= 0) {
			params = new String[] { "gps", "network" };
		}
		List<String> paramsList = Arrays.asList(params);
		if (paramsList.contains("gps")) {
			bMapMan.getLocationManager().enableProvider(0);
		}
		if (paramsList.contains("network")) {
			bMapMan.getLocationManager().enableProvider(1);
		}
		if (paramsList.contains("type")) {
			int index = paramsList.indexOf("type");
			int type = 2;
			// A trailing "type" with no value falls back to coordinate type 2; a value that is not
			// a number throws NumberFormatException.
			if (index + 1 < paramsList.size()) {
				type = Integer.parseInt(paramsList.get(index + 1));
			}
			bMapMan.getLocationManager().setLocationCoordinateType(type);
		}
		if (paramsList.contains("interval")) {
			int index = paramsList.indexOf("interval");
			// An interval value such as "30,10" is split into two integers; a value without a
			// comma would fail at times[1].
			String interval = index + 1 < paramsList.size() ? paramsList
					.get(index + 1) : "30,10";
			String[] times = interval.split(",");
			bMapMan.getLocationManager().setNotifyInternal(
					Integer.parseInt(times[0]), Integer.parseInt(times[1]));
		}
	}

	/**
	 * 停止GPS定位命令
	 */
	public void onCmdDoStopLocating() {
		locating = false;
		bMapMan.getLocationManager().disableProvider(0);
		bMapMan.getLocationManager().disableProvider(1);
	}

	/**
	 * 提交SPM统计
	 */
	public void onCmdSpm(Intent intent2) {
		// Reached only through onStartCommand case 12, where the intent is non-null. An empty spm
		// sends nothing.
		String spm = intent2.getStringExtra("spm");
		if (!TextUtils.isEmpty(spm)) {
			final String url = String.format(
					"http://api.%s/common/mobile/stats.json?device=%s&spm=%s",
					Configuration.get("api.domain"), Api.getDeviceId(), spm);
			Q.runInThread(new Runnable() {
				@Override
				public void run() {
					try {
						// The stats GET is best-effort; HttpException is swallowed and the
						// response is not read.
						api.getHttpClient().get(url);
					} catch (HttpException e) {
					}
				}
			});
		}
	}

	/**
	 * Decides whether to push a nearby-coupon notification. Pushes are spaced at least 30 minutes
	 * apart, with at most 3 per calendar day and at most one per hot area in 72 hours. Two
	 * separate recent fixes must both lie inside the same hot area.
	 */
	public void onRunCheckHotarea() {
		long lastNotified = (Long) Configuration.get("app.last_hotarea_pushat",
				0L);
		if (System.currentTimeMillis() - lastNotified < 30 * 60 * 1000L) {
			return;
		}
		// 是否达到每日推送限额
		String[] limit = ((String) Configuration.get(
				"app.hotarea_day_push_limit", "1972-01-01:0")).split(":");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String today = dateFormat.format(new Date()).substring(0, 10);
		int pushCount = 1;
		if (today.equals(limit[0])) {
			pushCount = Integer.parseInt(limit[1]) + 1;
			if (pushCount > 3) {
				return;
			}
		}
		long todayStart = 0;
		try {
			Date todayStartDate = dateFormat.parse(today + " 00:00");
			todayStart = todayStartDate.getTime();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// 间隔大于5分钟以上的连续两个位置分别计算出“附近热区”后取交集非空则推送
		Location beforeLast = null;
		// Copying under the lock lets the loop below run without blocking onLocationChanged, which
		// adds to the shared list.
		LinkedList<Location> recentLocations;
		synchronized (this) {
			recentLocations = new LinkedList<Location>(this.recentLocations);
		}
		if (recentLocations.size() < 2) {
			return;
		}
		final Location last = recentLocations.getLast();
		// The newest fix must be at most 1,500,000 ms (25 minutes) old.
		if (System.currentTimeMillis() - last.getTime() > 3 * 500 * 1000L) {
			return;
		}

		// Searches backwards for the first fix at least 5 minutes older than the last. For
		// example, with the last at 12:40, a 12:38 fix is skipped and a 12:33 fix is chosen.
		// Reaching a fix from before midnight aborts.
		for (int i = recentLocations.size() - 2; i >= 0; i--) {
			beforeLast = recentLocations.get(i);
			// 只使用今天的位置
			if (beforeLast.getTime() < todayStart) {
				return;
			}
			if (last.getTime() - beforeLast.getTime() >= 5 * 60 * 1000L) {
				break;
			}
			beforeLast = null;
		}
		if (beforeLast == null) {
			return;
		}

		// 热区数据本地读取
		boolean useRemoteData = true;
		// The cached list is reused only if it was modified earlier today; otherwise it is
		// downloaded again.
		File dest = getFileStreamPath("hotareas.json");
		if (dest.exists()) {
			Date lastModified = new Date(dest.lastModified());
			Date now = new Date(System.currentTimeMillis());
			if (now.getTime() > lastModified.getTime()
					&& now.getYear() == lastModified.getYear()
					&& now.getMonth() == lastModified.getMonth()
					&& now.getDate() == lastModified.getDate()) {
				useRemoteData = false;
			}
		}
		if (useRemoteData) {
			String url;
			try {
				url = api.buildUrl("inner/hotareas");
				Response res = api.getHttpClient().get(url);
				InputStream is = res.getStream();
				try {
					// Only a 200 response overwrites the cache, so after a failed download the
					// older file, if any, is read below.
					if (res.getHttpResponse().getStatusLine().getStatusCode() == 200) {
						FileOutputStream os = openFileOutput("hotareas.json",
								Context.MODE_PRIVATE);
						try {
							StreamUtils.copyStream(is, os);
							os.flush();
						} finally {
							os.close();
						}
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Map<String, Object> data = (Map<String, Object>) ResourceUtils
				.readFromFile(this, "hotareas.json", Map.class);
		// A positive status in the file means the server reported an error, so nothing is pushed.
		if (data == null || ((Number) data.get("status")).intValue() > 0) {
			return;
		}
		List<Map<String, Object>> hotareas = (List<Map<String, Object>>) data
				.get("message");
		if (hotareas == null || hotareas.size() <= 0) {
			return;
		}

		List<Map<String, Object>> near1 = findNearbyHotareas(last, hotareas);
		List<Map<String, Object>> near2 = findNearbyHotareas(beforeLast,
				hotareas);
		// Keeps only hot areas near both fixes; retainAll compares the parsed maps by equals.
		near1.retainAll(near2);

		// 排除摇过的热区
		Map<String, Number> shakes = Configuration.get("app.hotarea_log",
				new HashMap<String, Number>());
		// The log maps hot-area id strings to the time of their last push; entries at least 72
		// hours old are purged and the pruned log is saved at once.
		Set<String> toRemoveKeys = new HashSet<String>();
		for (String key : shakes.keySet()) {
			Number time = shakes.get(key);
			// 去除已经超过3天的过期HotareaLog
			if (Math.abs(System.currentTimeMillis() - time.longValue()) >= 72 * 60 * 60 * 1000L) {
				toRemoveKeys.add(key);
			}
		}
		for (String key : toRemoveKeys) {
			shakes.remove(key);
		}
		Configuration.saveSetting("app.hotarea_log", shakes);
		Set<Map<String, Object>> shakenHotareas = new HashSet<Map<String, Object>>();
		for (Map<String, Object> hotarea : near1) {
			if (shakes.keySet().contains(
					"" + ((Number) hotarea.get("id")).intValue())) {
				shakenHotareas.add(hotarea);
			}
		}
		near1.removeAll(shakenHotareas);
		if (near1.size() <= 0) {
			return;
		}

		// 按距离排序并选取最近的热区
		if (near1.size() >= 2) {
			// Orders by distance from the newest fix so that index 0 is the closest candidate;
			// coordinates are stored as integer microdegrees.
			Collections
					.sort(near1, new Comparator<Map<String, Object>>() {
						private Location origin;
						private Location scratch;
						{
							origin = last;
							scratch = new Location("network");
						}

						@Override
						public int compare(Map<String, Object> lhs,
								Map<String, Object> rhs) {
							scratch.setLatitude(((Number) lhs.get("lat"))
									.intValue() / 1E6);
							scratch.setLongitude(((Number) lhs.get("lng"))
									.intValue() / 1E6);
							long distance1 = GeoUtils.distance(origin, scratch);
							scratch.setLatitude(((Number) rhs.get("lat"))
									.intValue() / 1E6);
							scratch.setLongitude(((Number) rhs.get("lng"))
									.intValue() / 1E6);
							long distance2 = GeoUtils.distance(origin, scratch);
							return (int) (distance1 - distance2);
						}
					});
		}

		Map<String, Object> hotarea = near1.get(0);
		List<Integer> coupons = filterUnexpiredIds((List<Map<String, Object>>) hotarea
				.get("coupons"));
		int count = coupons.size();
		if (count > 0) {
			int hotareaId = ((Number) hotarea.get("id")).intValue();
			// The id list starts with two zero ids, followed by the live coupons. For example,
			// coupons [5, 9] produce "&id=0&id=0&id=5&id=9".
			Uri uri = Q.buildAppUri("coupon_list",
					"_title="
							+ hotarea.get("name")
							+ "周边优惠券&orderby=distance+ASC&id=0&id=0&id="
							+ StringUtils.join(coupons, "&id=") + "&spm="
							+ "hotarea:open_" + hotareaId);
			final Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("uri", uri);
			intent.setComponent(new ComponentName("cn.dordator.lbs",
					"cn.dordator.lbs.app.SplashActivity"));
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplication(), (int) (System.currentTimeMillis() / 1000),
					intent, PendingIntent.FLAG_ONE_SHOT);
			Map<String, String> notification = new HashMap<String, String>();
			notification.put("title", "掌上万家优惠券");
			notification.put("content", "您的位置周边(" + hotarea.get("name") + ")有"
					+ count + "张优惠券，点击查看");
			commonService.showNotification(notification, pendingIntent);

			// Records the push in the per-area log, the global last-push time, and today's count;
			// these drive the three checks at the top of this method.
			shakes.put(hotareaId + "", System.currentTimeMillis());
			Configuration.saveSetting("app.last_hotarea_pushat",
					System.currentTimeMillis());
			Configuration.saveSetting("app.hotarea_log", shakes);
			Configuration.saveSetting("app.hotarea_day_push_limit", today + ":"
					+ pushCount);

			// Reports the notify event through this service's own SPM command.
			final Intent intent2 = new Intent("cn.dordator.lbs.service.DAEMON_SPM");
			intent2.putExtra("spm", "hotarea:notify_" + hotareaId);
			getApplication().startService(intent2);
		}
	}

	/**
	 * 计算某一中心点附近的热区
	 */
	private static List<Map<String, Object>> findNearbyHotareas(Location center,
			List<Map<String, Object>> hotareas) {
		// A hot area counts as near when its centre distance minus half the fix accuracy is below
		// its radius. For example, 520 m with 100 m accuracy gives 470, which is inside a 500 m
		// radius. Areas with no unexpired coupons are skipped.
		List<Map<String, Object>> nearbyHotareas = new ArrayList<Map<String, Object>>();
		Location hotareaOrigin = new Location("network");
		for (Map<String, Object> hotarea : hotareas) {
			int count = filterUnexpiredIds(
					(List<Map<String, Object>>) hotarea.get("coupons")).size();
			if (count <= 0) {
				continue;
			}
			// Lat and lng are integer microdegrees, so 31820000 becomes 31.82 degrees.
			hotareaOrigin.setLatitude(((Number) hotarea.get("lat")).intValue()
					/ 1E6);
			hotareaOrigin
					.setLongitude(((Number) hotarea.get("lng")).intValue()
							/ 1E6);
			if (GeoUtils.distance(center, hotareaOrigin)
					- (int) (center.getAccuracy() / 2) < ((Number) hotarea
					.get("radius")).intValue()) {
				nearbyHotareas.add(hotarea);
			}
		}
		return nearbyHotareas;
	}

	private static List<Integer> filterUnexpiredIds(
			List<Map<String, Object>> coupons) {
		List<Integer> ids = new ArrayList<Integer>();
		long currentTime = System.currentTimeMillis();
		for (Map<String, Object> coupon : coupons) {
			int id = ((Number) coupon.get("id")).intValue();
			// Expiry values are in seconds, so they are scaled to milliseconds before comparing
			// with the clock.
			if (currentTime < ((Number) coupon.get("expire")).longValue() * 1000) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * 基础参数本地化
	 */
	private static void saveBaseParams(c basic) {
		// A null input leaves configuration untouched. Each list or map is converted into a fresh
		// container and stored under its app.data key.
		if (basic != null) {
			// supportedCities
			Configuration.put("app.data.supported_cities",
					Utils.convertTo(basic.get("supported_cities"),
							new ArrayList<Map<String, Object>>()));
			// cityAreas
			Configuration.put("app.data.city_areas", Utils.convertTo(
					basic.get("city_areas"), new HashMap<String, List<String>>()));
			Configuration.put("app.data.districts",
					Utils.convertTo(basic.get("districts"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.distance",
					Utils.convertTo(basic.get("distance"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.discount",
					Utils.convertTo(basic.get("discount"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.discount_type",
					Utils.convertTo(basic.get("discount_type"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.discount_sort",
					Utils.convertTo(basic.get("discount_sort"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.coupon_type",
					Utils.convertTo(basic.get("coupon_type"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.hot_sort",
					Utils.convertTo(basic.get("hot_sort"),
							new ArrayList<Map<String, Object>>()));
			Configuration.put("app.data.hot_area",
					Utils.convertTo(basic.get("hot_area"),
							new ArrayList<Map<String, Object>>()));
			// sort_tree
			SortManager.load(Utils.convertTo(basic.get("sort_tree"),
					new ArrayList<Map<String, Object>>()));
			// The districts2 list is filled from city_areas only for a known city other than the
			// fixed one; otherwise it is removed.
			if (!TextUtils.isEmpty((String) Configuration.get("location.city"))
					&& !"合肥市"
							.equals(Configuration.get("location.city"))) {
				Map<String, List<String>> cityAreas = (Map<String, List<String>>) Configuration
						.get("app.data.city_areas");
				if (cityAreas != null) {
					Configuration
							.put("app.data.districts2", Utils.convertTo(
									cityAreas.get(Configuration
											.get("location.city")),
									new ArrayList<String>()));
				} else {
					Configuration.remove("app.data.districts2");
				}
			} else {
				Configuration.remove("app.data.districts2");
			}
			// Persisting the raw object lets the next onCmdUpdateBaseparams apply it before its
			// network call.
			Configuration.saveSetting("app.data.base_params", basic);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* === 百度地图 begin === */

	private void initBaiduMap() {
		// Either listener callback reports a map error by clearing this flag, which
		// onCmdNotifyNetworkChanged later uses to re-init.
		mapAvailable = true;
		bMapMan.init(Configuration.get("app.bmap_key", ""),
				new MKGeneralListener() {
					@Override
					public void onGetNetworkState(int error) {
						mapAvailable = false;
					}

					@Override
					public void onGetPermissionState(int error) {
						mapAvailable = false;
					}
				});
		bMapMan.start();
		// Seeds the recent-location list with the last known fix so that a hot-area check can pair
		// it with the next one.
		Location lastLocation = bMapMan.getLocationManager().getLocationInfo();
		if (lastLocation != null) {
			recentLocations.add(lastLocation);
		}
		MKLocationManager locMan = bMapMan.getLocationManager();
		// Both providers start disabled; they are turned on only by a start-locating call,
		// including the one inside onCmdUpdateLocation.
		locMan.disableProvider(0);
		locMan.disableProvider(1);
		locMan.setLocationCoordinateType(2);
		locMan.setNotifyInternal(30, 10);
		locMan.removeUpdates(this);
		locMan.requestLocationUpdates(this);
	}

	@Override
	public void onDestroy() {
		// Cancels both repeating alarms so they do not restart the service after it is destroyed,
		// then releases the map manager.
		alarmManager.cancel(supportPendingIntent);
		alarmManager.cancel(hotareaPendingIntent);
		bMapMan.getLocationManager().removeUpdates(this);
		bMapMan.stop();
		bMapMan.destroy();
		super.onDestroy();
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		if (location != null) {
			// 强制使用当前系统时间
			location.setTime(System.currentTimeMillis());
			recentLocations.add(location);
			// Drops the oldest fixes until 20 remain.
			while (recentLocations.size() > 20) {
				recentLocations.poll();
			}

			// Outside a locating session, each fix disables both providers again, so a one-off
			// update yields a single fix.
			if (!locating) {
				onCmdDoStopLocating();
			}

			if (pendingHotareaCheck) {
				// Runs the evaluation once per request on another thread; clearing the flag stops
				// later fixes from repeating it.
				Q.invokeInThread(this, "onRunCheckHotarea");
				pendingHotareaCheck = false;
			}
		}
	}

	/* === 百度地图 end === */
}
