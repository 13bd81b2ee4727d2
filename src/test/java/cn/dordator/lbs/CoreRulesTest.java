/*
 * Checks the core rules beneath the screens, each test on its own: the config store and its
 * conf_changed broadcast, the expiring cache, message box paging and read counts, API URL building
 * and rewriting through the lbs.server system property, and relative date labels.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.common.DateUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.db.MessageManager;
import cn.dordator.lbs.entity.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the core carries for the jobs: the config store and its change broadcast, the file
 * cache with expiry, message box paging and counts, URLs and the server setting, relative dates.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest extends WithServer {

	@Test
	public void configChangesOfSettingsAreBroadcastWithOldAndNewValue() {
		final List<Intent> received = new ArrayList<Intent>();
		// Listens for config changes under the action code 513, which the broadcast carries back
		// in its data URI.
		Q.registerReceiver(AppContext.instance, 513, "conf_changed", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		});
		AppContext.setConfigValue("app.conf.show_image", "disabled");
		AppContext.setConfigValue("app.data.city", "北京市");
		// Delivers the queued broadcasts before they are counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("disabled", AppContext.getConfigValue("app.conf.show_image"));
		assertEquals("北京市", AppContext.getConfigValue("app.data.city"));
		// Only the app.conf.show_image change is broadcast; the app.data.city change sends none.
		assertEquals(1, received.size());
		assertEquals(513, Q.parseAction(received.get(0).getData()));
		assertEquals("app.conf.show_image", received.get(0).getStringExtra("key"));
		// "enabled" is the value show_image had before the change.
		assertEquals("enabled", received.get(0).getStringExtra("old"));
		assertEquals("disabled", received.get(0).getStringExtra("new"));

		AppContext.setConfigValue("app.data.user_uid", "7");
		AppContext.setConfigValue("app.data.user_username", "amy");
		// The trailing * removes every key with the prefix, which ends the login that the uid key
		// stood for.
		AppContext.removeConfig("app.data.user_*");
		assertNull(AppContext.getConfigValue("app.data.user_username"));
		assertFalse(AppContext.isLoggedIn());
	}

	@Test
	public void cachedValuesExpire() {
		AppContext.putCacheString("slider", "[1,2]", 60);
		// Objects are cached too and are read back by their class.
		AppContext.putCache("hotarea", new int[] { 3, 4 }, 60);
		// A lifetime of 0 means the entry is expired at once.
		AppContext.putCacheString("old", "gone", 0);

		assertEquals("[1,2]", AppContext.getCacheString("slider"));
		assertEquals(4, AppContext.getCacheObject("hotarea", int[].class)[1]);
		assertNull(AppContext.getCacheString("old"));
	}

	@Test
	public void messageBoxPagesWithoutSkippingAndCountsReadState() {
		MessageManager messages = MessageManager.getInstance();
		// 25 messages for user 9 with times 1000001 to 1000025, so their order is fixed.
		for (int i = 1; i <= 25; i++) {
			Message message = new Message(i, 1, "通知" + i, "内容", "lsapp://cn.dordator.lbs/main", 1000000 + i);
			message.setUserId(9);
			messages.insert(message);
		}
		Integer[] users = new Integer[] { 0, 9 };
		// Long.MAX_VALUE as the starting id gives the newest page: 20 of 25, 通知25 first.
		ListResponse first = messages.queryMessagePage(users, Long.MAX_VALUE, 20);
		List<Message> firstPage = first.getEntities(Message.class);
		// The next page starts from the first page's last id, so the remaining 5 come back from
		// 通知5 down, none skipped or repeated, and hasMore is false.
		ListResponse second = messages.queryMessagePage(users, first.getLastId(), 20);
		List<Message> secondPage = second.getEntities(Message.class);

		assertEquals(20, firstPage.size());
		assertTrue(first.getHasMore());
		assertEquals("通知25", firstPage.get(0).getTitle());
		assertEquals(5, secondPage.size());
		assertFalse(second.getHasMore());
		assertEquals("通知5", secondPage.get(0).getTitle());

		// Status 2 counts as read: 24 unread and 1 read remain.
		messages.updateStatus(firstPage.get(0).getId(), 2);
		assertEquals(24, messages.countUnread(users));
		assertEquals(1, messages.countRead(users));
	}

	@Test
	public void apiUrlsGoThroughTheServerSetting() {
		assertEquals("http://api.shopguide.example/coupon/detail.json", URLs.apiUrl("coupon/detail"));
		// clearProperty returns the old setting so the finally block can restore it; with no
		// setting, rewrite leaves a URL unchanged.
		String setting = System.clearProperty("lbs.server");
		assertEquals("http://cb.baidu.com/ecom?di=1", URLs.rewrite("http://cb.baidu.com/ecom?di=1"));
		System.setProperty("lbs.server", "http://127.0.0.1:40123");
		try {
			assertEquals("http://127.0.0.1:40123/api.shopguide.example/coupon/detail.json",
					URLs.rewrite(URLs.apiUrl("coupon/detail")));
			// The scheme and port are dropped and the host becomes the first path segment under
			// the server.
			assertEquals("http://127.0.0.1:40123/trip8080.example/x?y=1",
					URLs.rewrite("https://trip8080.example:8080/x?y=1"));
			// A URL already on the server is not rewritten a second time.
			assertEquals("http://127.0.0.1:40123/a.example/x", URLs.rewrite("http://127.0.0.1:40123/a.example/x"));
		} finally {
			System.setProperty("lbs.server", setting);
		}
	}

	@Test
	public void relativeDatesCountLocalDays() {
		// Midnight at the start of today; the hour offsets below count back from it.
		long midnight = DateUtils.today().getTime();
		long hour = 3600000;
		assertEquals("昨天", StringUtils.formatRelativeDate(new Date(midnight - hour)));
		assertEquals("前天", StringUtils.formatRelativeDate(new Date(midnight - 25 * hour)));
		// 97 hours before midnight lies on the fifth local day back, 4 days and 1 hour earlier, so
		// the label is 5天前.
		assertEquals("5天前", StringUtils.formatRelativeDate(new Date(midnight - 97 * hour)));
	}
}
