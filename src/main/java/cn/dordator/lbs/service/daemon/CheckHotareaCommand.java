/*
 * Decides when to look for nearby hot areas and notifies the user about the closest one that still
 * has unexpired coupons. onRunCommand checks initialization, config and the time of day, then
 * either moves the wake-up alarm or asks for one location fix. onLocationChanged stops the updates
 * and queues onRunCheckHotarea. That check applies the rate limits, needs two stored locations at
 * least 5 minutes apart, loads the cached hot-area list and posts one notification. The config
 * keys app.data.last_pushat, app.data.hotarea_day_limit and app.data.hotarea_log carry its state
 * from one run to the next.
 */
package cn.dordator.lbs.service.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.GeoUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.service.LocationStorage;
import cn.dordator.lbs.service.ServiceCommand;

import com.androidquery.callback.AjaxCallback;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckHotareaCommand extends ServiceCommand implements
		LocationListener {

	/**
	 * Both scheduleAlarm and cancelAlarm use this one PendingIntent, so cancel matches whatever
	 * alarm was set before.
	 */
	private static PendingIntent alarmIntent = PendingIntent.getService(AppContext.instance,
			0, Q.buildServiceIntent("daemon", "check_hotarea", "", null),
			PendingIntent.FLAG_CANCEL_CURRENT);

	/**
	 * Stops a second onRunCommand from starting while one is running; every exit after it is set
	 * to true sets it back to false.
	 */
	private boolean running = false;

	private LocationStorage locationStorage = LocationStorage.getInstance();

	public CheckHotareaCommand(Context context) {
		super(context);
	}

	@Override
	public final boolean runInBackground() {
		return false;
	}

	@Override
	public void onRunCommand(String action, Bundle data) {
		if (running) {
			return;
		}
		if (!AppContext.isInitialized()) {
			// 未初始化时停止整个流程
			cancelAlarm();
			return;
		}
		running = true;
		String popMessageMode = AppContext.getConfigValue("app.conf.pop_message_mode");
		String couponAroundConf = AppContext.getConfigValue("app.conf.coupon_around");
		if ("pmm_disabled".equals(popMessageMode) || "disabled".equals(couponAroundConf)) {
			// 如果配置中不让APP使用通知消息，停止整个流程
			cancelAlarm();
			running = false;
			return;
		}
		Date now = DateUtils.now();
		// Packs the clock into an HHMM integer, e.g. 12:45 gives "1245" and then 1245, so the
		// comparisons below work as time-of-day comparisons.
		int nowTime = Integer.parseInt(String.format("%02d%02d", now.getHours(), now.getMinutes()));
		String todayTimeline = String.format("%04d-%02d-%02d ", now.getYear() + 1900, now.getMonth() + 1, now.getDate());
		Date wakeAt = null;
		// Outside the active windows the alarm is moved: before 10:30 to 10:30 today, from 12:31
		// to 16:59 to 17:00, and after 19:00 to 10:30 tomorrow. Between 10:30 and 12:30 and
		// between 17:00 and 19:00, ends included, wakeAt stays null and a location check runs.
		if (nowTime < 1030) {
			try {
				wakeAt = Format.FMT_DATE_FULL_MINUTE.parse(todayTimeline + "10:30");
			} catch (ParseException e) {}
		} else if (nowTime > 1230 && nowTime < 1700) {
			try {
				wakeAt = Format.FMT_DATE_FULL_MINUTE.parse(todayTimeline + "17:00");
			} catch (ParseException e) {}
		} else if (nowTime > 1900) {
			try {
				wakeAt = Format.FMT_DATE_FULL_MINUTE.parse(todayTimeline + "10:30");
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.setTime(wakeAt);
				tomorrow.add(Calendar.DATE, 1);
				wakeAt = tomorrow.getTime();
			} catch (ParseException e) {}
		}
		// scheduleAlarm keeps the 5-minute repeat but starts it at wakeAt. If parsing failed,
		// wakeAt is null and the location check runs instead.
		if (wakeAt != null) {
			scheduleAlarm(wakeAt.getTime());
			running = false;
			return;
		}
		if (AppContext.isLocationEnabled()) {
			MKLocationManager locationManager = locationStorage.getMapManager().getLocationManager();
			// Removing the listener first keeps it from being registered twice when an earlier
			// request never delivered a fix.
			locationManager.removeUpdates(this);
			locationManager.requestLocationUpdates(this);
			locationStorage.setCurrentLocation(null);
		}
		running = false;
	}

	public void onRunCheckHotarea() {

		// 距上次推送不足30分钟则不推送
		long lastPushAt = 0;
		try {
			lastPushAt = Long.parseLong(AppContext.getConfigValue("app.data.last_pushat"));
		} catch (Exception e) {}
		// lastPushAt stays 0 when the value is missing or not a number, so the first push is never
		// blocked here.
		if (System.currentTimeMillis() - lastPushAt < 30 * 60 * 1000) {
			return;
		}
		
		// 开始提示的话，当天不能超过3次提示
		String dayLimit = AppContext.getConfigValue("app.data.hotarea_day_limit");
		// The stored value has the form "yyyy-MM-dd:count". The default date never equals today,
		// so the count starts at 1. If today's stored count is 3, it becomes 4, which is over the
		// limit, and the method returns.
		dayLimit = TextUtils.isEmpty(dayLimit) ? "1972-01-01:0" : dayLimit;
		String[] dayLimitPart = dayLimit.split(":");
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String today = dateFormat.format(DateUtils.now());
		today = today.substring(0, 10);
		int dayLimitInt = 1;
		if (today.equals(dayLimitPart[0])) {
			dayLimitInt = Integer.parseInt(dayLimitPart[1]) + 1;
			if (dayLimitInt > 3) {
				return;
			}
		}
		// If parsing fails this stays 0, and the before-midnight cutoff in the loop below never
		// triggers.
		long todayZeroTime = 0;
		try {
			todayZeroTime = dateFormat.parse(today + " 00:00").getTime();
		} catch (Exception e) {}

		// 从最近的位置往前，找一个与当前位置相差至少5分钟的位置点
		LinkedList<Location> locations;
		// Copies the list while holding its monitor, so the scan below works on a snapshot.
		synchronized (locationStorage.getLocations()) {
			locations = new LinkedList<Location>(locationStorage.getLocations());
		}
		if (locations.size() < 2) {
			return;
		}
		final Location currentLocation = locations.getLast();
		if (System.currentTimeMillis() - currentLocation.getTime() > 25 * 60 * 1000) {
			return;
		}
		Location previousLocation = null;
		Location tmpLocation;
		// Walks back from the second-to-last point and keeps the first one at least 5 minutes
		// older than the current point. For example, with the current point at 10:46, a point at
		// 10:43 is skipped and one at 10:40 is chosen. Reaching any point from before today's
		// midnight ends the whole check.
		for (int i = locations.size() - 2; i >= 0; i--) {
			tmpLocation = locations.get(i);
			if (tmpLocation.getTime() < todayZeroTime) {
				// 位置点早于今天零点，则不提醒
				return;
			}
			if (currentLocation.getTime() - tmpLocation.getTime() >= 5 * 60 * 1000) {
				previousLocation = tmpLocation;
				break;
			}
		}
		if (previousLocation == null || currentLocation == null) {
			return;
		}

		// 获取并存储热区信息，当天不会重复获取
		File file = AppContext.getCacheFile("hotarea");
		boolean fetchHotareas = true;
		// The fetch is skipped only when the cache file was modified earlier on the same calendar
		// day. A failed fetch is therefore retried on the next run.
		if (file != null && file.exists()) {
			Date lastModifyTime = DateUtils.dateFromMillis(file.lastModified());
			Date currentTime = DateUtils.now();
			if (currentTime.getTime() > lastModifyTime.getTime() &&
				currentTime.getYear() == lastModifyTime.getYear() &&
				currentTime.getMonth() == lastModifyTime.getMonth() &&
				currentTime.getDate() == lastModifyTime.getDate()) {
				fetchHotareas = false;
			}
		}
		if (fetchHotareas) {
			AjaxCallback<String> ajaxCallback = new AjaxCallback<String>();
			ajaxCallback.url(URLs.apiUrl("inner/hotareas")).type(String.class);
			ApiClient.prepareCallback(ajaxCallback, null);
			Q.query(context).sync(ajaxCallback);
			String ret = ajaxCallback.getResult();
			// Only an HTTP 200 body is cached, kept for 3 days. Other statuses leave any older
			// cache in place.
			if (ajaxCallback.getStatus().getCode() == HttpURLConnection.HTTP_OK) {
				AppContext.putCacheString("hotarea", ret, 3 * 24 * 3600);
			}
		}
		Map<String, Object> hotareas = AppContext.getCacheObject("hotarea", Map.class);
		// The cached response must hold a numeric "status", where 0 or less means success, and a
		// "message" list of hot areas.
		if (hotareas == null || ((Number) hotareas.get("status")).intValue() > 0) {
			return;
		}
		List<Map<String, Object>> hotareaList = (List<Map<String, Object>>)hotareas.get("message");
		if (hotareaList == null || hotareaList.size() <= 0) {
			return;
		}

		// 筛选出两个位置点都在范围内的热区
		List<Map<String, Object>> currentHotareaList = filterNearbyCoupons(currentLocation, hotareaList);
		List<Map<String, Object>> previoushotareaList = filterNearbyCoupons(previousLocation, hotareaList);
		// Both lists hold the same map objects from hotareaList, so retainAll keeps only the hot
		// areas that contain both points.
		currentHotareaList.retainAll(previoushotareaList);
		
		Map<String, Object> hotareaLog = StringUtils.fromJson(AppContext.getConfigValue("app.data.hotarea_log"), Map.class);
		
		// 清理3天前提示过的热点
		Set<String> hotareaKeys = new HashSet<String>();
		// The log maps a hot-area id string to its push time in milliseconds. Entries 3 days old
		// or more are removed, and the pruned log is saved even if no notification follows.
		for (String key : hotareaLog.keySet()) {
			Number pushAt = (Number)hotareaLog.get(key);
			if (Math.abs(System.currentTimeMillis() - pushAt.longValue()) >= 3 * 24 * 3600 * 1000) {
				hotareaKeys.add(key);
			}
		}
		for (String key : hotareaKeys) {
			hotareaLog.remove(key);
		}
		AppContext.setConfigValue("app.data.hotarea_log", StringUtils.toJson(hotareaLog));
		
		// 找出当前列表中早已提示过的热区
		Set<Map<String, Object>> notifiedHotareas = new HashSet<Map<String, Object>>();
		for (Map<String, Object> hotarea : currentHotareaList) {
			String key = "" + ((Number)(hotarea.get("id"))).intValue();
			if (hotareaLog.keySet().contains(key)) {
				notifiedHotareas.add(hotarea);
			}
		}
		
		// 最多推送一个热区
		currentHotareaList.removeAll(notifiedHotareas);
		if (currentHotareaList.size() <= 0) {
			return;
		}
		if (currentHotareaList.size() >= 2) {
			// 按与当前位置的距离排序
			Collections.sort(currentHotareaList, new Comparator<Map<String, Object>>() {
				private final Location hotareaLocation = new Location(
					LocationManager.NETWORK_PROVIDER);
				public int compare(Map<String, Object> hotarea1, Map<String, Object> hotarea2) {
					// Coordinates are stored as integer millionths of a degree, e.g. 31230000
					// becomes 31.23.
					this.hotareaLocation.setLatitude(((Number) hotarea1.get("lat")).intValue() / 1e6);
					this.hotareaLocation.setLongitude(((Number) hotarea1.get("lng")).intValue() / 1e6);
					long distance1 = GeoUtils.distance(currentLocation, this.hotareaLocation);
					this.hotareaLocation.setLatitude(((Number) hotarea2.get("lat")).intValue() / 1e6);
					this.hotareaLocation.setLongitude(((Number) hotarea2.get("lng")).intValue() / 1e6);
					long distance2 = GeoUtils.distance(currentLocation, this.hotareaLocation);
					return (int)(distance1 - distance2);
				}
			});
		}
		Map<String, Object> hotarea = currentHotareaList.get(0);
		List<Integer> couponIdList = filterUnexpiredIds((List<Map<String, Object>>)hotarea.get("coupons"));
		if ((couponIdList.size()) <= 0) {
			return;
		}
		int hotareaId = ((Number)hotarea.get("id")).intValue();
		// Two id=0 entries come before the real ids, e.g. coupon ids 5 and 8 give
		// "id=0&id=0&id=5&id=8".
		Uri couponListUri = Q.buildUri(
				"coupon_list",
				"_title=" + hotarea.get("name") + "周边优惠券&orderby=distance ASC&id=0&id=0&id=" + StringUtils.join(couponIdList, "&id=") + "&spm=hotarea:open_" + hotareaId);
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("uri", couponListUri);
		intent.setComponent(Q.componentName(".AppStart"));
		// Epoch seconds serve as both the notification id and the request code, so a later
		// notification does not replace an earlier one.
		UIHelper.showNotification((int) (System.currentTimeMillis() / 1000), PendingIntent.getActivity(AppContext.instance,
				(int) (System.currentTimeMillis() / 1000), intent, 0),
				"乐享生活优惠券", "您的位置周边(" + hotarea.get("name") + ")有" + couponIdList.size() + "张免费优惠券，点击查看");
		// Records the push in the per-area log, the last-push time and today's counter, then
		// reports the notify event through the spm service.
		hotareaLog.put("" + hotareaId, System.currentTimeMillis());
		AppContext.setConfigValue("app.data.last_pushat", "" + System.currentTimeMillis());
		AppContext.setConfigValue("app.data.hotarea_log", StringUtils.toJson(hotareaLog));
		AppContext.setConfigValue("app.data.hotarea_day_limit", today + ":" + dayLimitInt);
		Q.startService(context, "daemon", "spm", "spm=hotarea:notify_" + hotareaId);
	}

	/**
	 * Keeps hot areas that have unexpired coupons and whose centre is within the radius once half
	 * the fix accuracy is subtracted from the distance. For example, a distance of 520 and an
	 * accuracy of 100 give 470, which is under a radius of 500, so the area is kept.
	 */
	private static List<Map<String, Object>> filterNearbyCoupons(Location location, List<Map<String, Object>> hotareaList) {
		List<Map<String, Object>> nearbyHotareas = new ArrayList<Map<String, Object>>();
		Location currentLocation = new Location(LocationManager.NETWORK_PROVIDER);
		for (Map<String, Object> hotarea : hotareaList) {
			List<Integer> couponIdList = filterUnexpiredIds((List<Map<String, Object>>)hotarea.get("coupons"));
			if ((couponIdList.size()) <= 0) {
				continue;
			}
			currentLocation.setLatitude(((Number)hotarea.get("lat")).intValue() / 1e6);
			currentLocation.setLongitude(((Number)hotarea.get("lng")).intValue() / 1e6);
			if (GeoUtils.distance(location, currentLocation) - (int)(location.getAccuracy() / 2) < ((Number)hotarea.get("radius")).intValue()) {
				nearbyHotareas.add(hotarea);
			}
		}
		return nearbyHotareas;
	}

	private static List<Integer> filterUnexpiredIds(List<Map<String, Object>> couponList) {
		List<Integer> couponIdList = new ArrayList<Integer>();
		long currentTime = System.currentTimeMillis();
		for (Map<String, Object> coupon : couponList) {
			int couponId = ((Number)coupon.get("id")).intValue();
			// "expire" is in seconds, so it is multiplied by 1000 before comparing with
			// milliseconds.
			if ((currentTime < ((Number)coupon.get("expire")).longValue() * 1000)) {
				couponIdList.add(couponId);
			}
		}
		return couponIdList;
	}

	/**
	 * The first check runs 5 seconds from now and then repeats every 5 minutes.
	 */
	public static void scheduleCheck() {
		scheduleAlarm(System.currentTimeMillis() + 5000);
	}

	private static void scheduleAlarm(long checkAt) {
		// 此方法为wakeup方法，能在后台休眠时唤醒
		AlarmManager alarmManager = (AlarmManager) (AppContext.instance.getSystemService(Context.ALARM_SERVICE));
		// Cancelling first makes sure only one repeating alarm is active.
		alarmManager.cancel(alarmIntent);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, checkAt, 5 * 60 * 1000, alarmIntent);
	}

	public static void cancelAlarm() {
		AlarmManager alarmManager = (AlarmManager) (AppContext.instance.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(alarmIntent);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Queues the check by method name with no delay. Removing the listener means each run uses
		// one fix.
		Q.runDelayed(this, "onRunCheckHotarea", 0);
		locationStorage.getMapManager().getLocationManager().removeUpdates(this);
	}

}
