/*
 * Runs the daemon service, location updates, push receivers and storage receivers under
 * Robolectric. A new DaemonService is created before each test. run() checks that an intent
 * resolves to that service and calls onStartCommand directly, then deliver() advances the main
 * looper and feeds every service intent started meanwhile back through run, so chains of commands
 * complete. fresh() wipes the shared settings and the message table before and after each test,
 * and restoreZone undoes clockAt's change of the default time zone. Assertions read alarms,
 * notifications, toasts, the shared settings and the stats list the server keeps.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;
import cn.dordator.lbs.service.DaemonService;
import cn.dordator.lbs.service.LocationStorage;
import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The daemon, location and push as Android runs them: each command arrives as the service intent
 * the app builds (Q.buildServiceIntent, or the one an alarm or a notification holds) and commands
 * started on the way are delivered the same way; pushes arrive as JPush broadcasts. Against the
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class DaemonTest extends WithServer {

	/**
	 * Replaced by startService before each test; one test destroys it and builds another.
	 */
	DaemonService service;
	/**
	 * Captured when JUnit builds the instance for the test, so restoreZone can put the zone back
	 * after clockAt.
	 */
	TimeZone zone = TimeZone.getDefault();

	/** The settings of a first start and no messages (both live in one place for the whole test run). */
	static void fresh() {
		AppContext.removeConfig("*");
		// Manifest metadata is loaded again after the removal, so the values it provides are
		// present as on a first start.
		AppContext.loadManifestMetaData();
		MessageManager.getInstance().getWritableDatabase().execSQL("delete from message");
	}

	@Before
	public void startService() {
		fresh();
		// Only create() is run; commands reach the service through run, not through Robolectric.
		service = Robolectric.buildService(DaemonService.class).create().get();
		// Stored fixes are cleared so location checks start with no history.
		LocationStorage.getInstance().getLocations().clear();
	}

	@After
	public void restoreZone() {
		fresh();
		TimeZone.setDefault(zone);
		// The formatter keeps its own zone, so it is reset along with the default.
		Format.FMT_DATE_FULL_MINUTE.setTimeZone(zone);
	}

	void run(String command, String query, Bundle extras) throws Exception {
		// Q.buildServiceIntent gives the same "daemon" intent the app itself starts.
		run(Q.buildServiceIntent("daemon", command, query, extras));
	}

	/** Starts the daemon with the intent, then delivers every service intent started meanwhile. */
	void run(Intent intent) throws Exception {
		// Resolving through the package manager checks that the intent the app built reaches
		// DaemonService through the manifest, not only that onStartCommand accepts it.
		assertEquals(DaemonService.class.getName(),
				AppContext.instance.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		service.onStartCommand(intent, 0, 1);
		deliver();
	}

	void deliver() throws Exception {
		// Four rounds, each moving the looper 500 ms, sleeping 100 ms for background work, then
		// running every queued service intent; run calls deliver in turn, so nested commands are
		// drained recursively.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
			for (Intent next; (next = shadowOf(AppContext.instance).getNextStartedService()) != null;) {
				run(next);
			}
		}
	}

	void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Unlike CouponsTest's waitFor, each round here also delivers queued commands.
			deliver();
		}
	}

	static List<String> spms() {
		List<String> spms = new ArrayList<String>();
		// Iterating over a copy keeps entries appended during the loop from disturbing it.
		for (Map<String, Object> stat : new ArrayList<Map<String, Object>>(server.LbsServer.list("stats"))) {
			spms.add((String) stat.get("spm"));
		}
		return spms;
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) AppContext.instance.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** The notification shown with this "title: text" (notifications posted in one second share an id). */
	static Notification shown(String text) {
		for (Notification n : notifications()) {
			// Title and text are joined with ": " and must match exactly.
			if (text.equals(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT))) {
				return n;
			}
		}
		return null;
	}

	static List<ShadowAlarmManager.ScheduledAlarm> alarms(String command) {
		List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
				(AlarmManager) AppContext.instance.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// An alarm belongs to a command when its PendingIntent's saved intent has the path
			// "/daemon/<command>".
			if (shadowOf(alarm.operation).getSavedIntent().getData().getPath().equals("/daemon/" + command)) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** The local time of day becomes HH:mm (the zone is changed, the clock is not). */
	void clockAt(int hour, int minute) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Offset is the wanted minutes minus the current UTC minutes, wrapped into 0..1439: at UTC
		// 20:00 asking for 14:00 gives 840 - 1200 = -360, -360 % 1440 = -360, +1440 = 1080, so
		// GMT+18:00.
		int offset = ((hour * 60 + minute - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)) % 1440 + 1440) % 1440;
		TimeZone local = TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60));
		TimeZone.setDefault(local);
		Format.FMT_DATE_FULL_MINUTE.setTimeZone(local);
	}

	@Test
	public void startupLoadsBaseParametersAndTheSplashAdSchedulesTheChecksAndActivatesTheDeviceOnce() throws Exception {
		run("startup", null, null);
		// Moving the looper 12 s runs the delayed work the startup posted.
		shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.getCacheFile("base_params") != null && AppContext.hasCache("app.data.ad_890635");
			}
		});
		assertEquals(3, ((List<?>) AppContext.getFromMemory("app.data._base_supported_cities")).size());
		// the splash check at six tomorrow, then every 24 hours; the pulled notices every 30
		// minutes, the nearby coupons every 5
		ShadowAlarmManager.ScheduledAlarm splash = alarms("check_splash").get(0);
		assertEquals(24 * 3600 * 1000L, splash.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(splash.triggerAtTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(splash.triggerAtTime > System.currentTimeMillis());
		assertEquals(30 * 60 * 1000L, alarms("check_notification").get(0).interval);
		assertEquals(5 * 60 * 1000L, alarms("check_hotarea").get(0).interval);

		// activation is sent once: after the server took the device nothing more is sent
		run("active_device", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.hasCache("app.data.actived");
			}
		});
		assertNotNull(server.LbsServer.find("devices", "device", AppContext.imei));
		// With the server's devices cleared, a second activation sends nothing, since the cached
		// "actived" flag is set.
		server.LbsServer.list("devices").clear();
		run("active_device", null, null);
		assertTrue(server.LbsServer.list("devices").isEmpty());
	}

	@Test
	public void twoBaseParameterRunsAtOnceRebuildTheTreesOneAfterTheOther() throws Exception {
		Map<String, Object> params = ResourceUtils.readObjectFromRaw(service, R.raw.base_params, Map.class);
		List<Map<String, Object>> types = Q.cast(params.get("sort_tree"));
		// The count check shows the rebuilds did not interleave into double or lost top nodes.
		runTwiceAtOnce(types, ShopTypeTree::setTree);
		assertEquals(types.size(), ShopTypeTree.getChildCategories(0, false).size());
		List<Map<String, Object>> districts = Q.cast(params.get("districts"));
		runTwiceAtOnce(districts, CityAreaTree::setData);
		assertEquals(districts.size(), CityAreaTree.getDistrictList(true).size());
	}

	/** Runs the tree's rebuild on two threads; the first stops at its first node until the second has started. */
	private static void runTwiceAtOnce(List<Map<String, Object>> nodes, Consumer<List<Map<String, Object>>> rebuild)
			throws Exception {
		// The second thread rebuilds from its own plain copy of the nodes.
		Thread other = new Thread(() -> rebuild.accept(new ArrayList<Map<String, Object>>(nodes)));
		List<Map<String, Object>> tree = new ArrayList<Map<String, Object>>(nodes);
		// The first node's first get, made inside the calling thread's rebuild, starts the other
		// thread and yields until it is blocked, has ended, or 10 s pass; later gets see a started
		// thread and only read.
		tree.set(0, new HashMap<String, Object>(nodes.get(0)) {
			@Override
			public Object get(Object key) {
				if (other.getState() == Thread.State.NEW) {
					other.start();
					long end = System.currentTimeMillis() + 10000;
					while (other.isAlive() && other.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) {
						Thread.yield();
					}
				}
				return super.get(key);
			}
		});
		rebuild.accept(tree);
		other.join();
	}

	@Test
	public void authCheckKeepsTheStoredUserAndLogsOutWhenThePasswordChanged() throws Exception {
		AppContext.setConfigValue("app.data.user_uid", "1");
		AppContext.setConfigValue("app.data.user_username", "xiaoming");
		AppContext.setConfigValue("app.data.user_password", "123456");
		// With a remembered user stored, check_auth logs in with it; the fortune of 120 shows the
		// server's answer was taken.
		AppContext.setConfigValue("app.data.user_is_remember", "true");
		run("check_auth", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.getCurrentUser().fortune == 120;
			}
		});
		assertTrue(AppContext.isLoggedIn());

		// A changed stored password makes the check log out and show the toast.
		AppContext.setConfigValue("app.data.user_password", "654321");
		run("check_auth", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !AppContext.isLoggedIn();
			}
		});
		assertEquals("检测到登录账号变动，可能您在别处修改了密码，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nearbyCouponsArePushedInTheirTimeWindowsAtMostOnceInHalfAnHourAndThriceADay() throws Exception {
		// outside the windows the check sleeps until the next one
		clockAt(14, 0);
		// At 14:00 the next check is set for 17:00; at 20:00 it is set for 10:00 the next day,
		// more than 14 hours away, and nothing is shown.
		run("check_hotarea", null, null);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms("check_hotarea").get(0).triggerAtTime);
		assertEquals(17, at.get(Calendar.HOUR_OF_DAY));
		clockAt(20, 0);
		run("check_hotarea", null, null);
		at = Calendar.getInstance();
		at.setTimeInMillis(alarms("check_hotarea").get(0).triggerAtTime);
		assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.getTimeInMillis() - System.currentTimeMillis() > 14 * 3600 * 1000L);
		assertTrue(notifications().isEmpty());

		// inside: a fix six minutes old and the new one are both near 天鹅湖
		clockAt(11, 0);
		// The current fix is backdated six minutes and stored, so the check sees an older fix and
		// then a new one.
		Location before = LocationStorage.getInstance().getMapManager().getLocationManager().getLocationInfo();
		before.setTime(System.currentTimeMillis() - 6 * 60 * 1000);
		LocationStorage.getInstance().setCurrentLocation(before);
		run("check_hotarea", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spms().contains("hotarea:notify_121");
			}
		});
		Notification pushed = shown("乐享生活优惠券: 您的位置周边(天鹅湖)有1张免费优惠券，点击查看");
		Intent open = shadowOf(pushed.contentIntent).getSavedIntent();
		assertEquals(AppStart.class.getName(), open.getComponent().getClassName());
		Uri uri = open.getParcelableExtra("uri");
		assertEquals("coupon_list", uri.getLastPathSegment());
		// The opened link lists its ids as [0, 0, 3] and carries the open spm for area 121.
		assertEquals("[0, 0, 3]", uri.getQueryParameters("id").toString());
		assertEquals("hotarea:open_121", uri.getQueryParameter("spm"));

		// again within half an hour: nothing; after it, the area pushed already waits 3 days
		run("check_hotarea", null, null);
		// Resetting last_pushat lifts the half-hour limit, but the area already pushed still gets
		// nothing.
		AppContext.setConfigValue("app.data.last_pushat", "0");
		run("check_hotarea", null, null);
		AppContext.setConfigValue("app.data.hotarea_log", "{}");
		final String today = Format.FMT_DATE_FULL_MINUTE.format(new java.util.Date()).substring(0, 10);
		// With the log cleared, a daily count of 3 for today blocks the push, so the notify stat
		// stays at one.
		AppContext.setConfigValue("app.data.hotarea_day_limit", today + ":3");
		run("check_hotarea", null, null);
		Thread.sleep(500);
		deliver();
		assertEquals(1, Collections.frequency(spms(), "hotarea:notify_121"));
		// At a count of 2 a push is allowed and the count for today becomes 3.
		AppContext.setConfigValue("app.data.hotarea_day_limit", today + ":2");
		run("check_hotarea", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (today + ":3").equals(AppContext.getConfigValue("app.data.hotarea_day_limit"));
			}
		});
	}

	@Test
	public void pulledNoticeBecomesAMessageAndANotificationAtMostOnceInHalfAnHour() throws Exception {
		// The static lastCheckTime is reset by reflection so the first run here is not throttled
		// by an earlier one.
		Q.setField(cn.dordator.lbs.service.daemon.CheckNotificationCommand.class, null, "lastCheckTime", 0L);
		run("check_notification", null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spms().contains("notify:receive_1");
			}
		});
		Intent open = shadowOf(shown("周末美食优惠: 本周末10家餐厅优惠券上新").contentIntent).getSavedIntent();
		Message stored = MessageManager.getInstance().findMessage(1, 1);
		// The message is stored under (1, 1) with status 1, and the notification's intent carries
		// its id.
		assertEquals((long) stored.getId(), open.getLongExtra("id", 0));
		assertEquals("周末美食优惠", ((Uri) open.getParcelableExtra("uri")).getQueryParameter("_title"));
		assertEquals(1, stored.getStatus());

		// A second run within half an hour adds no receipt.
		run("check_notification", null, null);
		Thread.sleep(500);
		deliver();
		assertEquals(1, Collections.frequency(spms(), "notify:receive_1"));
	}

	/** The location_success broadcasts from now on, as the app's screens receive them. */
	static List<Intent> locationBroadcasts() {
		final List<Intent> received = new ArrayList<Intent>();
		Q.registerReceiver(AppContext.instance, 2, "location_success", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		return received;
	}

	@Test
	public void locationUpdateBroadcastsTheFixAndItsAddressAndKeepsThem() throws Exception {
		// The system property sets the address the location stack reports; it is cleared in
		// finally so no other test sees it.
		System.setProperty("lbs.location.address", "安徽省合肥市蜀山区长江西路");
		List<Intent> received = locationBroadcasts();
		try {
			LocationStorage.requestUpdate(AppContext.instance, "network", "geo_info");
			deliver();
		} finally {
			System.clearProperty("lbs.location.address");
		}
		// The fix is broadcast first, then its address in a second broadcast; the settings keep
		// the city, the address and the longitude, and one fix is stored.
		assertEquals("opt=locat&geo_info=1", received.get(0).getData().getQuery());
		assertEquals(31820600, received.get(0).getIntExtra("lat", 0));
		assertEquals("opt=geo_info", received.get(1).getData().getQuery());
		assertEquals("合肥市蜀山区长江西路", received.get(1).getStringExtra("address"));
		assertEquals("合肥市", AppContext.getConfigValue("app.data.current_city"));
		assertEquals("合肥市蜀山区长江西路", AppContext.getConfigValue("app.data.last_location_address"));
		assertEquals("117227200", AppContext.getConfigValue("app.data.last_location_lng"));
		assertEquals(1, LocationStorage.getInstance().getLocations().size());
	}

	@Test
	public void aDaemonStartedAgainAfterItsEndLocatesOnTheStartupCommand() throws Exception {
		List<Intent> received = locationBroadcasts();
		// onDestroy then a new service: the startup command still locates, with geo_info=0.
		service.onDestroy();
		service = Robolectric.buildService(DaemonService.class).create().get();
		run("location_startup", "", null);
		assertEquals("opt=locat&geo_info=0", received.get(0).getData().getQuery());
	}

	@Test
	public void pushesBecomeNotificationsUpdatesAndMessagesAndAnOpenedOneOpensItsLink() throws Exception {
		Context app = AppContext.instance;
		// A uchannel_msg push becomes a notification that opens AppStartB with the url and the
		// title appended as an encoded _title.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"uchannel_msg\",\"title\":\"新店\",\"url\":\"lsapp://cn.dordator.lbs/shop?id=1\"}", "老乡鸡开业");
		Intent open = shadowOf(shown("新店: 老乡鸡开业").contentIntent).getSavedIntent();
		assertEquals(AppStartB.class.getName(), open.getComponent().getClassName());
		assertEquals("lsapp://cn.dordator.lbs/shop?id=1&_title=%E6%96%B0%E5%BA%97", open.getParcelableExtra("uri").toString());

		// an update no newer than the installed 2.6.0 is not offered; a newer one downloads
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"update\",\"title\":\"旧版本\",\"version\":\"2.6.0\",\"url\":\"http://m.portal.example/a.apk\"}", "同版");
		assertNull(shown("旧版本: 同版"));
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "{\"type\":\"update\",\"title\":\"新版本\",\"version\":\"2.7.0\",\"url\":\"http://m.portal.example/lbs.apk\"}", "修复若干问题");
		Notification update = shown("新版本: 修复若干问题");
		// Tapping the update runs its saved service intent, which enqueues the download titled
		// with the app name, "V" and the version.
		run(shadowOf(update.contentIntent).getSavedIntent());
		Cursor download = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).query(new DownloadManager.Query());
		assertTrue(download.moveToFirst());
		assertEquals("http://m.portal.example/lbs.apk", download.getString(download.getColumnIndex(DownloadManager.COLUMN_URI)));
		assertEquals(app.getString(R.string.app_name) + "V2.7.0", download.getString(download.getColumnIndex(DownloadManager.COLUMN_TITLE)));

		// a notification JPush showed is kept as a message and its receipt reported
		String url = "lsapp://cn.dordator.lbs/shop?id=2&spm=notify:logopen_7";
		// A notification JPush showed itself is stored as message 7 and its receipt reported as
		// notify:logreceive_7.
		Intent received = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
		received.putExtra(JPushInterface.EXTRA_EXTRA, "{\"url\":\"" + url + "\"}");
		received.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "茶楼");
		received.putExtra(JPushInterface.EXTRA_ALERT, "新茶上市");
		app.sendBroadcast(received);
		deliver();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spms().contains("notify:logreceive_7");
			}
		});
		Message message = MessageManager.getInstance().findMessage(7, 1);
		assertEquals("茶楼", message.getTitle());

		// opening it starts AppStartB with the link and the message
		push(JPushInterface.ACTION_NOTIFICATION_OPENED, "{\"url\":\"" + url + "\",\"title\":\"茶楼\"}", null);
		Intent started = shadowOf(AppContext.instance).getNextStartedActivity();
		assertEquals(AppStartB.class.getName(), started.getComponent().getClassName());
		assertEquals(url + "&_title=%E8%8C%B6%E6%A5%BC", started.getParcelableExtra("uri").toString());
		assertEquals((long) message.getId(), started.getLongExtra("id", 0));
	}

	static void push(String action, String extra, String message) throws Exception {
		Intent intent = new Intent(action);
		intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
		intent.putExtra(JPushInterface.EXTRA_MESSAGE, message);
		AppContext.instance.sendBroadcast(intent);
		// Idling lets the receivers run before the caller checks their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The media broadcast carries the card's file: URI, so only receivers declaring that scheme get
	 * it. Robolectric registers manifest receivers by their actions alone; the receivers the
	 * package manager resolves for the intent get it here.
	 */
	static void storage(String action) throws Exception {
		Intent intent = new Intent(action, Uri.parse("file:///mnt/sdcard"));
		List<ResolveInfo> receivers = AppContext.instance.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Exactly one receiver must declare the scheme; it is instantiated by reflection and given
		// the intent directly.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(AppContext.instance, intent);
	}

	@Test
	public void bootStartsTheDaemonAndStorageChangesMoveTheCache() throws Exception {
		// The boot broadcast starts the daemon's startup command, and running it schedules the
		// splash check.
		AppContext.instance.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(AppContext.instance).getNextStartedService();
		assertEquals("/daemon/startup", started.getData().getPath());
		run(started);
		assertFalse(alarms("check_splash").isEmpty());

		// mounted (once or twice): the caches move to the card; unmounted: inside again
		AppContext.externalDataDir = new File(AppContext.instance.getFilesDir(), "card");
		storage(Intent.ACTION_MEDIA_MOUNTED);
		storage(Intent.ACTION_MEDIA_MOUNTED);
		assertTrue(AppContext.sdcardMounted);
		assertEquals(new File(AppContext.externalDataDir, "lscache"), AppContext.lsCacheDir);
		storage(Intent.ACTION_MEDIA_UNMOUNTED);
		assertFalse(AppContext.sdcardMounted);
		assertEquals(new File(AppContext.instance.getCacheDir(), "lscache"), AppContext.lsCacheDir);
	}
}
