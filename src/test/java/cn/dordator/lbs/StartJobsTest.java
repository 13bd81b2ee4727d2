/*
 * Robolectric tests that run AppStart and the app's start-up jobs against the test server from
 * WithServer, then check what they leave behind: started intents, databases, copied files, config
 * values and records on the server. Each test starts AppStart through start and the launcher
 * intent, or Start.launch when later screens must open too. Started services are handed to a
 * DaemonService by hand so their commands run. The upgrade test calls applyHotfixes directly with
 * a from and a to Version.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.TextView;

import cn.dordator.lbs.bean.Version;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.UpdatedOfflineData;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Category;
import cn.dordator.lbs.entity.Message;
import cn.dordator.lbs.service.DaemonService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * What AppStart does besides opening the main screen (deep links, bundled data, the per-version
 * reset), the upgrade migrations, the weekly offline-data update and the activity tracing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends WithServer {

	/**
	 * Running fresh both before and after each test keeps config values, files and messages from
	 * one test out of the next.
	 */
	@Before
	@After
	public void fresh() {
		DaemonTest.fresh();
	}

	/** Runs AppStart with the intent until it finishes; returns it. */
	static Activity start(Intent intent) throws Exception {
		Activity start = Robolectric.buildActivity(AppStart.class, intent).setup().get();
		// Each round moves the looper's clock 500 ms and also sleeps 100 ms of real time, because
		// AppStart needs both to advance; 100 rounds allow about 50 s of looper time.
		for (int i = 0; i < 100 && !start.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		// Fails here instead of handing back an AppStart that never finished.
		assertTrue(start.isFinishing());
		return start;
	}

	static Intent launcher() {
		// The same launch intent a launcher tap sends for the app's own package.
		return AppContext.instance.getPackageManager().getLaunchIntentForPackage(AppContext.packageName);
	}

	@Test
	public void deepLinkReportsItsSpmRemembersTheHotareaOpenAndMarksTheMessageRead() throws Exception {
		MessageManager.getInstance().insert(new Message(5, 1, "热区", "", "", 1370422800));
		// The message's database id goes into the intent's "id" extra, and the test later expects
		// that message's status to be 2.
		long id = MessageManager.getInstance().findMessage(5, 1).getId();
		Intent intent = launcher();
		// With ids 3 and 4 and spm hotarea:open_121, the asserts below expect the remembered key
		// to end in the last id (hotarea_download_4) and its value to swap open for download
		// (hotarea:download_121).
		intent.putExtra("uri", Uri.parse("lsapp://cn.dordator.lbs/coupon_list?id=3&id=4&spm=hotarea:open_121"));
		intent.putExtra("id", id);
		start(intent);
		List<String> started = new ArrayList<String>();
		for (Intent next; (next = shadowOf(AppContext.instance).getNextStartedActivity()) != null;) {
			started.add(next.getDataString());
		}
		assertTrue(started.contains("lsapp://cn.dordator.lbs/main"));
		assertTrue(started.contains("lsapp://cn.dordator.lbs/coupon_list?id=3&id=4&spm=hotarea:open_121"));
		Object[] open = AppContext.getFromMemory("app.tmp.hotarea_download_4");
		assertEquals("hotarea:download_121", open[1]);
		assertEquals(2, MessageManager.getInstance().findMessage(5, 1).getStatus());

		Intent spm = shadowOf(AppContext.instance).getNextStartedService();
		// The start also starts other services, so this skips ahead to the /daemon/spm command.
		while (!"/daemon/spm".equals(spm.getData().getPath())) {
			spm = shadowOf(AppContext.instance).getNextStartedService();
		}
		// A separate DaemonService runs the command, then the loop polls for up to 50 rounds until
		// the stats record reaches the server.
		Robolectric.buildService(DaemonService.class).create().get().onStartCommand(spm, 0, 1);
		for (int i = 0; i < 50 && server.LbsServer.find("stats", "spm", "hotarea:open_121") == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertEquals(AppContext.imei, server.LbsServer.find("stats", "spm", "hotarea:open_121").get("device"));
	}

	@Test
	public void bundledDataIsInstalledOnceAndResetWhenTheVersionChanges() throws Exception {
		Activity first = start(launcher());
		assertTrue(AppContext.instance.getDatabasePath("train.db").exists());
		assertTrue(AppContext.instance.getDatabasePath("bus.db").exists());
		assertTrue(AppContext.instance.getDatabasePath("recent.db").exists());
		// Uses the first bundled city, whose copied directory must hold as many files as the asset
		// directory.
		String city = AppContext.instance.getAssets().list("offline")[0];
		File offline = new File(AppContext.instance.getFilesDir(), "offline/" + city);
		assertEquals(AppContext.instance.getAssets().list("offline/" + city).length, offline.list().length);
		assertEquals("2.6.0", AppContext.getConfigValue("app.data.icon_version"));
		List<String> shortcuts = new ArrayList<String>();
		for (Intent broadcast : shadowOf(first).getBroadcastIntents()) {
			if (broadcast.getAction().startsWith("com.android.launcher.action.")) {
				// substring(28) removes the 28 characters of "com.android.launcher.action.",
				// leaving names such as INSTALL_SHORTCUT.
				shortcuts.add(broadcast.getAction().substring(28) + " "
						+ ((Intent) broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getShortClassName());
			}
		}
		// The AppStart and SplashActivity shortcuts are removed before the AppStart shortcut is
		// added again.
		assertEquals("[UNINSTALL_SHORTCUT .AppStart, UNINSTALL_SHORTCUT .app.SplashActivity, INSTALL_SHORTCUT .AppStart]",
				shortcuts.toString());

		// the same version keeps what is there; another one replaces it
		File mine = new File(offline, "mine");
		assertTrue(mine.createNewFile());
		// A bare ACTION_VIEW intent with no uri extra is enough to rerun AppStart's per-version
		// check.
		Intent view = new Intent(Intent.ACTION_VIEW);
		start(view);
		assertTrue(mine.exists());
		// A stored 2.5.0 differs from the current 2.6.0, so the next start recopies the offline
		// data, which removes the extra file but keeps the databases.
		AppContext.setConfigValue("app.data.icon_version", "2.5.0");
		start(view);
		assertFalse(mine.exists());
		assertEquals(AppContext.instance.getAssets().list("offline/" + city).length, offline.list().length);
		assertTrue(AppContext.instance.getDatabasePath("train.db").exists());
	}

	@Test
	public void migrationsApplyByTheVersionUpgradedFrom() throws Exception {
		// Upgrading from 2.2.5 should turn disable_image "enabled" into show_image "disabled" and
		// flip pop_message_default, while leaving files in place.
		AppContext.setConfigValue("app.conf.disable_image", "enabled");
		AppContext.setConfigValue("app.conf.pop_message_default", "disabled");
		File kept = new File(AppContext.instance.getFilesDir(), "kept");
		assertTrue(kept.createNewFile());
		upgradeFrom("2.2.5");
		assertEquals("disabled", AppContext.getConfigValue("app.conf.show_image"));
		assertEquals("enabled", AppContext.getConfigValue("app.conf.pop_message_default"));
		assertEquals("2.6.0", AppContext.getConfigValue("app.data.version"));
		assertTrue(kept.exists());

		AppContext.setConfigValue("app.conf.show_image", "enabled");
		// Coming from 2.3.0, the show_image migration does not apply again, so the value just set
		// stays as it is.
		upgradeFrom("2.3.0");
		assertEquals("enabled", AppContext.getConfigValue("app.conf.show_image"));

		AppContext.setConfigValue("app.data.city", "南京市");
		// Only an upgrade from 2.1.0 deletes files, resets the city to 合肥市 and empties the hotarea
		// log to {}.
		upgradeFrom("2.1.0");
		assertFalse(kept.exists());
		assertEquals("合肥市", AppContext.getConfigValue("app.data.city"));
		assertEquals("{}", AppContext.getConfigValue("app.data.hotarea_log"));
	}

	static void upgradeFrom(String version) {
		// The target version is always 2.6.0, the same version that the other tests expect to be
		// current.
		Q.invokeMethod(AppContext.class, AppContext.instance, "applyHotfixes", new Class[] { Version.class, Version.class },
				new Object[] { new Version(version), new Version("2.6.0") });
	}

	@Test
	public void offlineDataIsFetchedAtTheStartOnceAWeek() throws Exception {
		// as the application's start does, a first time: the server's coupon sub-categories
		UpdatedOfflineData.updateIfStale(AppContext.instance);
		String versionKey = "updated_offline_data_categories_coupon_sub_json_version";
		File data = null;
		// The fetch runs in the background, so this polls for up to 5 s until the data file
		// exists.
		for (int i = 0; i < 50 && (data == null || !data.isFile()); i++) {
			Thread.sleep(100);
			data = new UpdatedOfflineData(AppContext.instance, UpdatedOfflineData.COUPON_SUB_JSON_PATH).resolveDataFile();
		}
		assertEquals("2", AppContext.getConfigValue(versionKey));
		assertTrue(new String(java.nio.file.Files.readAllBytes(data.toPath()), "UTF-8").contains("KTV"));

		assertTrue(data.delete());
		// With the version reset to 0 but the last update still recent, updateIfStale should fetch
		// nothing within a second.
		AppContext.setConfigValue(versionKey, "0");
		UpdatedOfflineData.updateIfStale(AppContext.instance);
		Thread.sleep(1000);
		assertFalse(data.exists());
		// Setting the last update 8 days back (8 × 86400 s) makes it older than a week, so the
		// data is fetched again.
		AppContext.setConfigValue("updated_offline_data_last_update", "" + (System.currentTimeMillis() / 1000 - 8 * 86400));
		UpdatedOfflineData.updateIfStale(AppContext.instance);
		for (int i = 0; i < 50 && !data.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(data.exists());
	}

	@Test
	public void couponSubCategoriesComeFromTheBundledDataBeforeTheFirstFetch() throws Exception {
		// the fetch that the application's start may have begun has ended, and none has landed
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AppContext.fixedThreadPool;
		// Waits until the pool is idle, so that a fetch begun at start-up cannot land during the
		// checks.
		ShopsTest.await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		AppContext.removeConfig("updated_offline_data_categories_coupon_sub_json_version");
		// Clearing the static cache makes getSubCategories load again; with the version key gone,
		// it reads the bundled data: 6 entries, and 201 is KTV under parent 2.
		Q.setField(Category.class, null, "subCategories", null);
		SparseArray<Category> subs = Category.getSubCategories(AppContext.instance);
		assertEquals(6, subs.size());
		assertEquals("KTV", subs.get(201).getName());
		assertEquals(2, subs.get(201).getParentId());
	}

	@Test
	public void screensAreTrackedSoTheAppCanCloseThemAllAndTheAddressBarShowsTheFix() throws Exception {
		Activity list = Start.launch("lsapp://cn.dordator.lbs/shop_list");
		// The launch leaves at least two activities tracked, and each creation is logged under its
		// short class name.
		assertTrue(AppManager.getInstance().getActivityCount() >= 2);
		assertTrue(ShadowLog.getLogsForTag("LSAPP-ACTIVITY-EVENT").toString().contains("Create: .ui.shop.ShopListActivity"));

		list.findViewById(R.id.address_bar).performClick();
		DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
		// The click starts daemon commands, which one DaemonService runs in order; the idle,
		// sleep, idle sequence below lets a background result reach the view.
		for (Intent next; (next = shadowOf(AppContext.instance).getNextStartedService()) != null;) {
			daemon.onStartCommand(next, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// The address shows the resolved city with its refresh hint, and a location code is saved.
		assertEquals("合肥市 (点击刷新)", ((TextView) list.findViewById(R.id.txt_address)).getText().toString());
		assertNotNull(AppContext.getConfigValue("app.data.last_location_code"));

		// Confirming logout finishes every tracked activity, so the count drops to zero.
		UIHelper.showLogoutConfirm(list);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
		assertEquals(0, AppManager.getInstance().getActivityCount());
	}
}
