/*
 * Exercises the remaining screens under Robolectric, mostly entered from the main screen's tabs
 * through Start.launch. It then checks rules that lie beneath them: recent search keywords kept
 * per type, and the pinyin filter of a selector. Tests move from screen to screen with
 * TrafficTest's helpers, using await to wait for asynchronous server replies. Results are read
 * from shadows: started intents, toasts, dialogs and broadcasts. The app config outlives each
 * test, so keepSettings and restoreSettings wrap every one. The nested Media provider answers
 * media store queries from a static list that the picker tests fill.
 */
package cn.dordator.lbs;

import static cn.dordator.lbs.ShopsTest.text;
import static cn.dordator.lbs.TrafficTest.await;
import static cn.dordator.lbs.TrafficTest.click;
import static cn.dordator.lbs.TrafficTest.listView;
import static cn.dordator.lbs.TrafficTest.next;
import static cn.dordator.lbs.TrafficTest.pick;
import static cn.dordator.lbs.TrafficTest.rows;
import static cn.dordator.lbs.TrafficTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.android.component.ImageViewerActivity;
import cn.dordator.lbs.bean.BaiduCity;
import cn.dordator.lbs.bean.Recent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.City;
import cn.dordator.lbs.ui.AboutActivity;
import cn.dordator.lbs.ui.DoubleLineListActivity;
import cn.dordator.lbs.ui.GalleryActivity;
import cn.dordator.lbs.ui.HelpActivity;
import cn.dordator.lbs.ui.Lv1FilterableSelectorActivity;
import cn.dordator.lbs.ui.MapRoutingActivity;
import cn.dordator.lbs.ui.SearchActivity;
import cn.dordator.lbs.ui.TreeActivity;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.news.ImagePickerActivity;
import cn.dordator.lbs.widget.LsPreferenceButton;

import com.baidu.mapapi.MapView;
import com.baidu.mapapi.RouteOverlay;
import com.baidu.mapapi.TransitOverlay;

import greendroid.a.b_2;
import greendroid.widget.PagedView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The other screens as the app opens them (search, city, about, help, gallery, image viewer and
 * picker, map route, network warning, URI dispatch, small lists), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WithServer {
	/**
	 * The config as it stood when the test began, written back after the test.
	 */
	private Properties settings;

	/** The settings file outlives the test (AppConfig keeps the first application): each test puts it back. */
	@Before
	public void keepSettings() {
		settings = AppContext.getConfig();
	}

	@After
	public void restoreSettings() {
		// Every key present now is removed before the captured set is saved, so keys a test added
		// do not carry into the next test.
		AppContext.removeConfig(AppContext.getConfig().keySet().toArray(new String[0]));
		AppContext.saveConfig(settings);
	}

	@Test
	public void searchKeepsRecentKeywordsPerTypeAndOpensTheListOfItsType() throws Exception {
		// With no link, Start.launch opens the main screen, whose first action bar entry opens
		// search.
		Activity main = Start.launch(null);
		((b_2) main).q_().getItem(0).c().performClick(); // 搜索
		Activity search = next(main);
		assertEquals("搜索商家、地址", ((TextView) search.findViewById(android.R.id.text1)).getHint().toString());
		assertEquals("取消", text(search, android.R.id.button1));
		// The shop type's recent keywords are awaited empty, so the later recent-keyword check
		// sees only what this test saves.
		click(search, android.R.id.button2); // clears the recent shop keywords
		await(() -> Recent.queryKeywords("", "shop").isEmpty());
		type(search, "  ");
		click(search, android.R.id.button1); // a blank keyword only closes the screen
		assertTrue(search.isFinishing());
		assertNull(shadowOf(search).getNextStartedActivity());

		// The first search screen has finished, so a new instance is built with the same intent.
		// Once text is typed, button1 reads as search and starts the shop list with ACTION_SEARCH
		// and the keyword as the query.
		Activity again = restart(search);
		type(again, "肯德基");
		assertEquals("搜索", text(again, android.R.id.button1));
		click(again, android.R.id.button1);
		Activity list = next(again);
		assertEquals(Intent.ACTION_SEARCH, list.getIntent().getAction());
		assertEquals("肯德基", list.getIntent().getStringExtra(SearchManager.QUERY));
		// The server returns exactly one matching shop.
		await(() -> ShopsTest.names(list).equals(Arrays.asList("肯德基(天鹅湖店)")));

		Activity third = restart(search);
		// The keyword searched above is now listed among the shop type's recent keywords.
		await(() -> rows(third, "text1").equals(Arrays.asList("肯德基")));
		pick(third, 0); // a recent keyword searches again
		assertEquals("肯德基", shadowOf(third).getNextStartedActivity().getStringExtra(SearchManager.QUERY));

		// A coupon-type search screen must not list the shop keyword, and its search starts the
		// coupon list rather than the shop list.
		Q.openPage(main, "search", "type=coupon");
		Activity coupon = next(main);
		// Advances the main looper by 200 ms so that work posted with a delay in that window has
		// run before the rows are read.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertFalse(rows(coupon, "text1").contains("肯德基"));
		type(coupon, "火锅");
		click(coupon, android.R.id.button1);
		assertEquals("cn.dordator.lbs.ui.coupon.CouponListActivity",
				shadowOf(coupon).getNextStartedActivity().getComponent().getClassName());
	}

	private static Activity restart(Activity screen) {
		// Builds and runs a fresh activity of the same class with the original intent, since a
		// finished activity cannot be driven again.
		return Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup().get();
	}

	@Test
	public void cityIsLocatedOrPickedFromEveryCityOfTheList() throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		main.selectTab(4);
		click(main, R.id.pref_city_switcher);
		Activity cities = next(main);
		Start.runServices();
		// The located city is awaited in the header after Start.runServices() has run.
		await(() -> "合肥市".equals(text(cities, R.id.gps_city)));

		ListView list = listView(cities);
		// The list has a header, so rows come from the wrapped adapter. Each row holds an index
		// letter and five city slots, and only the visible slots count as shown.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> shown = new ArrayList<String>();
		List<String> letters = new ArrayList<String>();
		TextView haerbin = null;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			letters.add(((TextView) row.findViewById(R.id.index)).getText().toString());
			for (int id : new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 }) {
				TextView slot = (TextView) row.findViewById(id);
				if (slot.getVisibility() == View.VISIBLE) {
					shown.add(slot.getText().toString());
					// Keeps the slot showing 哈尔滨市 for the click below.
					haerbin = "哈尔滨市".equals(slot.getText().toString()) ? slot : haerbin;
				}
			}
		}
		List<String> all = new ArrayList<String>();
		for (City city : BaiduCity.getAll()) {
			all.add(city.getName());
		}
		// containsAll together with equal sizes means every city from BaiduCity.getAll() is shown
		// exactly once. Six H cities fill one row of five and spill into a second row whose index
		// is blank, which is why an empty letter follows H.
		assertTrue(shown.containsAll(all) && shown.size() == all.size()); // six cities under H
		assertEquals(Arrays.asList("B", "G", "H", "", "N", "S"), letters);

		haerbin.performClick();
		// Picking a city saves it under app.data.city, closes the picker and broadcasts a
		// city-changed link. The city is percent-encoded in that link, so it is decoded before the
		// comparison.
		assertEquals("哈尔滨市", AppContext.getConfigValue("app.data.city"));
		assertTrue(cities.isFinishing());
		List<Intent> casts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("lsapp://cn.dordator.lbs/location_city_changed?city=哈尔滨市",
				Uri.decode(casts.get(casts.size() - 1).getDataString()));
	}

	@Test
	public void cityPickedFromTheMoreTabReachesTheShopAndDiscountTabs() throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		View banner = main.findViewById(R.id.dingcan_container);
		// The online-ordering banner shows for the default city, and the discount tab shows its
		// coupon box with a first row once loaded.
		assertEquals(View.VISIBLE, banner.getVisibility()); // 合肥市 orders online
		main.selectTab(1);
		View coupons = main.findViewById(R.id.coupon_box);
		await(() -> coupons.getVisibility() == View.VISIBLE && ((View) coupons.findViewById(R.id.row1)).getVisibility() == View.VISIBLE);
		main.selectTab(4);
		click(main, R.id.pref_city_switcher);
		Activity cities = next(main);
		ListView list = listView(cities);
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Scans every row and slot, clicking the slot for 南京市.
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			for (int id : new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4, R.id.text5 }) {
				TextView slot = (TextView) row.findViewById(id);
				if ("南京市".equals(slot.getText().toString())) {
					slot.performClick();
				}
			}
		}
		assertEquals("南京市", AppContext.getConfigValue("app.data.city"));
		// Idling the main looper delivers the city change to the main screen before the banner is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		await(() -> coupons.getVisibility() == View.GONE); // no coupons are recommended in 南京
	}

	@Test
	public void aboutTogglesTheTestGroupsAndAppInfoComesFromTheServer() throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		main.selectTab(4);
		click(main, R.id.pref_about);
		AboutActivity about = (AboutActivity) next(main);
		assertEquals("版本号: 2.6.0", text(about, R.id.version));
		// Four taps on the description join the dev group and add the dev push tag.
		tap(about, 4);
		assertEquals("恭喜你, 成功加入内测组", ShadowToast.getTextOfLatestToast());
		assertTrue(AppContext.isDevMode() && AppContext.getPushTags(0).contains("dev"));
		// The pause before each burst splits the taps into groups of 1, 3, 2 and 3. That sequence
		// activates test-device mode and adds the testing tag.
		for (int burst : new int[] { 1, 3, 2, 3 }) {
			Thread.sleep(350);
			tap(about, burst);
		}
		assertEquals("已激活测试设备", ShadowToast.getTextOfLatestToast());
		assertTrue(AppContext.isTestingMode() && AppContext.getPushTags(0).contains("testing"));
		Thread.sleep(350);
		// After another pause, four more taps leave the dev group and drop its tag.
		tap(about, 4);
		assertEquals("已退出内测组, 谢谢支持", ShadowToast.getTextOfLatestToast());
		assertFalse(AppContext.isDevMode() || AppContext.getPushTags(0).contains("dev"));

		click(main, R.id.pref_app_recommend);
		Activity info = next(main);
		// App info comes from the server: name, version, and a description with a newline and a
		// tab inside; the download button opens the address given for the app.
		await(() -> "城市生活".equals(text(info, R.id.name)));
		assertEquals("软件版本：2.6.0", text(info, R.id.version));
		assertEquals("吃喝玩乐优惠一手掌握。\n\t支持优惠券、折扣、会员卡。",
				((TextView) info.findViewById(android.R.id.text2)).getText().toString());
		click(info, R.id.download);
		assertEquals("http://m.portal.example/lbs.channel.Android_Market.apk",
				shadowOf(info).getNextStartedActivity().getDataString());
	}

	@Test
	public void versionCheckFromTheMoreTabSaysWhetherTheServerHasANewerOne() throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		main.selectTab(4);
		click(main, R.id.pref_version_upgrade);
		await(() -> "已安装最新版".equals(ShadowToast.getTextOfLatestToast()));
		// With no newer entry in app_versions, the check reports the app as up to date and stores
		// "0" under app.conf.version.new.
		assertEquals("0", AppContext.getConfigValue("app.conf.version.new"));

		// a version above the app's versionCode (26) comes out
		server.LbsServer.list("app_versions").add(server.LbsServer.map("version_code", 27, "version", "2.7.0",
				"update_log", "新增订餐", "path", "http://m.portal.example/lbs-2.7.0.apk"));
		// With the added row, the next check stores "1" and shows a dialog titled with the new
		// version name; its positive button opens that row's path.
		click(main, R.id.pref_version_upgrade);
		await(() -> "1".equals(AppContext.getConfigValue("app.conf.version.new")));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("发现新版本 2.7.0", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download start is read from the application's shadow rather than from an activity's.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://m.portal.example/lbs-2.7.0.apk",
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void feedbackFromTheMoreTabRefusesAnEmptyTextAndListsWhatTheServerKept() throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		main.selectTab(4);
		click(main, R.id.pref_suggest_feedback);
		// In the feedback form, child 0 is the text field, child 1 the send button and child 2 the
		// list of sent texts.
		ViewGroup form = (ViewGroup) ((ViewGroup) next(main).findViewById(android.R.id.content)).getChildAt(0);
		form.getChildAt(1).performClick();
		// Sending with no text only toasts a prompt.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		ListView sent = (ListView) form.getChildAt(2);
		List<String> texts = Arrays.asList("希望增加夜宵商家", "优惠券到期前能提醒");
		for (String text : texts) {
			((EditText) form.getChildAt(0)).setText(text);
			form.getChildAt(1).performClick();
			// Each send must grow the list by one and put the new text last: after the first text
			// the count is 1, after the second it is 2.
			await(() -> sent.getCount() == texts.indexOf(text) + 1 && text.equals(sent.getItemAtPosition(sent.getCount() - 1)));
		}
		assertEquals(2, server.LbsServer.list("feedback").size());
		// opened again, the screen lists what the server keeps
		click(main, R.id.pref_suggest_feedback);
		// Opened a second time, the screen lists both texts the server kept, in the order they
		// were sent.
		ListView again = (ListView) ((ViewGroup) ((ViewGroup) next(main).findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
		await(() -> again.getCount() == 2 && texts.get(1).equals(again.getItemAtPosition(1)));
	}

	private static void tap(Activity about, int times) {
		// Each click on the description counts as one tap; callers pause between calls to keep
		// bursts apart.
		for (int i = 0; i < times; i++) {
			about.findViewById(R.id.desc).performClick();
		}
	}

	@Test
	public void helpPagesFromTheMoreTabCloseOnTheLastPage() throws Exception {
		FrameActivity main = (FrameActivity) Start.launch(null);
		main.selectTab(4);
		click(main, R.id.pref_software_help);
		HelpActivity help = (HelpActivity) next(main);
		PagedView pages = (PagedView) help.findViewById(R.id.paged_view);
		// There are three help pages. A click on the first page leaves the screen open, while a
		// click on the last page finishes it.
		assertEquals(3, pages.getChildCount());
		pages.getChildAt(0).performClick();
		assertFalse(help.isFinishing());
		pages.getChildAt(2).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void shopGalleryShowsCaptionsOfThePageAndStartsAtTheTappedPicture() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		// The show_image setting is turned on before the shop's name has loaded.
		AppContext.setConfigValue("app.conf.show_image", "enabled");
		await(() -> text(shop, R.id.name).length() > 0);
		click(shop, android.R.id.icon1);
		await(() -> shadowOf(shop).peekNextStartedActivity() != null);
		GalleryActivity gallery = (GalleryActivity) next(shop);
		// The shop gallery starts on the first of 2 pictures with its caption, and page index 1
		// shows the second picture's caption and date.
		await(() -> "1/2".equals(text(gallery, R.id.textviewpage)));
		assertEquals("大堂", text(gallery, R.id.textview));
		((PagedView) gallery.findViewById(R.id.paged_view)).b(1);
		assertEquals("2/2 包间 2013-05-02", text(gallery, R.id.textviewpage) + " " + text(gallery, R.id.textview)
				+ " " + text(gallery, R.id.textview1));

		ViewGroup comments = (ViewGroup) shop.findViewById(R.id.comments);
		for (int i = 0; i < comments.getChildCount(); i++) {
			View pictures = comments.getChildAt(i).findViewById(R.id.pictures);
			// Only comments whose picture strip is visible are clicked, each at position 1, the
			// second picture.
			if (pictures != null && pictures.getVisibility() == View.VISIBLE) {
				((AdapterView<?>) pictures).performItemClick(null, 1, 1); // the second picture
			}
		}
		GalleryActivity comment = (GalleryActivity) next(shop);
		// The comment gallery opens at page index 1, shown as 2/2, with the caption line hidden.
		assertEquals(1, ((PagedView) comment.findViewById(R.id.paged_view)).getCurrentPage());
		assertEquals("2/2", text(comment, R.id.textviewpage));
		assertEquals(View.INVISIBLE, comment.findViewById(R.id.textview).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the file for real
	public void imageViewerZoomsAndSavesAndClosesOnAFileItCannotRead() throws Exception {
		// A 1200 by 1600 image is fitted to the screen narrower than 1200 pixels, and zooming in
		// must widen the displayed bitmap.
		File png = picture("big.png", 1200, 1600);
		ImageViewerActivity viewer = viewer(png);
		await(() -> ((android.widget.ImageView) viewer.findViewById(R.id.image_view)).getDrawable() != null);
		android.widget.ZoomControls zoom = (android.widget.ZoomControls) viewer.findViewById(R.id.zoom_controls);
		int fit = bitmapWidth(viewer);
		assertTrue(fit < 1200);
		((ViewGroup) zoom).getChildAt(1).performClick(); // zoom in
		assertTrue(bitmapWidth(viewer) > fit);
		click(viewer, R.id.save);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片保存成功("));

		File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.png");
		// An empty file cannot be decoded, so the viewer shows a failure toast and finishes.
		new FileOutputStream(broken).close();
		ImageViewerActivity failed = viewer(broken);
		await(failed::isFinishing);
		assertEquals("加载图片失败", ShadowToast.getTextOfLatestToast());
	}

	private static ImageViewerActivity viewer(File file) {
		// The source extra says the target is a file path, and the target extra carries the
		// absolute path to load.
		Intent intent = new Intent().putExtra("intent_image_source", ImageViewerActivity.IMAGE_SOURCE.FILE_PATH)
				.putExtra("intent_image_target", file.getAbsolutePath());
		return Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
	}

	private static int bitmapWidth(Activity viewer) {
		// Returns the width of the bitmap the viewer currently displays; zooming changes it, so it
		// serves as the scale measure.
		return ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) viewer
				.findViewById(R.id.image_view)).getDrawable()).getBitmap().getWidth();
	}

	private static File picture(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		// Writes an all-black RGB PNG with the JVM's ImageIO, since the test runs on the host JVM,
		// into the app's cache directory.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB),
				"png", file);
		return file;
	}

	/** The media store: the pictures the test puts there. */
	public static class Media extends ContentProvider {
		/**
		 * Each entry is {_id, bucket_id, bucket_display_name, _data}. The list is static, so it
		 * keeps entries across tests in the same class loader, and each picker test appends to it.
		 */
		static final List<Object[]> images = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// Thumbnail queries get an empty cursor with the requested columns, so no thumbnail is
			// ever found.
			if (uri.getPath().contains("thumbnails")) {
				return cursor;
			}
			for (Object[] image : images) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// Maps each projected column name to its slot in the entry; a column outside
					// the four names gives index -1 and throws.
					row[i] = image[Arrays.asList("_id", "bucket_id", "bucket_display_name", "_data").indexOf(projection[i])];
				}
				// Any non-null selection is treated as a match of the _data path against args[0];
				// a null selection returns every image.
				if (selection == null || args[0].equals(String.valueOf(image[3]))) {
					cursor.addRow(row);
				}
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void picturesPickedFromTheAlbumsGoBackToTheCaller() throws Exception {
		// Registers Media under the media store authority so the picker's queries reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		// Two pictures in bucket 1 and one in bucket 2 give two album rows.
		Media.images.add(new Object[] { 11L, "1", "Camera", picture("a.png", 40, 40).getPath() });
		Media.images.add(new Object[] { 12L, "1", "Camera", picture("b.png", 40, 40).getPath() });
		Media.images.add(new Object[] { 21L, "2", "微信", picture("c.png", 40, 40).getPath() });
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		caller.startActivityForResult(new Intent().setComponent(Q.componentName(".ui.news.ImagePickerActivity"))
				.putExtra("max_picker", 2), 770);
		ImagePickerActivity picker = (ImagePickerActivity) next(caller);
		ListView buckets = (ListView) picker.findViewById(android.R.id.list);
		await(() -> buckets.getCount() == 2);
		ViewGroup camera = (ViewGroup) picker.findViewById(R.id.btn_photo).getParent();
		assertEquals(3, camera.getChildCount()); // the camera button and the album's pictures

		buckets.performItemClick(null, 1, 1); // 微信(1)
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid1);
		assertEquals(View.VISIBLE, grid.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Picks the second bucket's picture (id 21) first, goes back home, then taps both bucket 1
		// pictures. The second of those (id 12) would exceed max_picker 2, so only 21 and 11 are
		// returned, in the order picked.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		picker.onHandleActionBarHomeClick();
		camera.getChildAt(1).findViewById(android.R.id.icon).performClick();
		camera.getChildAt(2).findViewById(android.R.id.icon).performClick(); // over the limit
		assertEquals(2, ((ViewGroup) picker.findViewById(R.id.selected_img_container)).getChildCount());
		click(picker, R.id.btn_submit);
		// The caller's record shows the picker was started for a result with request code 770.
		assertEquals(770, shadowOf(caller).getNextStartedActivityForResult().requestCode);
		assertArrayEquals(new long[] { 21, 11 }, shadowOf(picker).getResultIntent().getLongArrayExtra("media_id"));

		// Without max_picker the picker takes a single picture and returns at once: here the
		// second bucket 1 picture, id 12, as a single long extra.
		ImagePickerActivity single = (ImagePickerActivity) Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
		await(() -> ((ViewGroup) single.findViewById(R.id.btn_photo).getParent()).getChildCount() == 3);
		((ViewGroup) single.findViewById(R.id.btn_photo).getParent()).getChildAt(2).findViewById(android.R.id.icon)
				.performClick(); // one picture goes back at once
		assertEquals(12L, shadowOf(single).getResultIntent().getExtras().get("media_id"));
	}

	@Test
	public void aPhotoCancelledAfterThePickerWasRecreatedIsRemoved() throws Exception {
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ActivityController<ImagePickerActivity> picker = Robolectric.buildActivity(ImagePickerActivity.class).setup();
		// The photo button starts a chooser whose wrapped intent names the output file; the test
		// creates that file as a camera would.
		picker.get().findViewById(R.id.btn_photo).performClick();
		Intent camera = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
		Uri output = ((Intent) camera.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File photo = new File(output.getPath());
		photo.getParentFile().mkdirs();
		assertTrue(photo.createNewFile());
		// the screen turns while the camera is in front
		picker.recreate();
		// The cancel reaches only the recreated instance, yet the file the first instance prepared
		// must be deleted, so the output location has to survive recreation.
		shadowOf(picker.get()).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertFalse(photo.exists());
	}

	@Test
	public void routeOnTheMapByEachWayOfTravel() throws Exception {
		// Each pair holds a travel method and the title the route map shows for it.
		String[][] ways = { { "walking", "步行路线" }, { "driving", "驾驶路线" }, { "transit", "乘车路线" } };
		for (String[] way : ways) {
			Bundle bundle = new Bundle();
			// Coordinates are integer microdegrees, as the centre check reads back with
			// getLatitudeE6.
			bundle.putInt("start_lat", 31866000);
			bundle.putInt("start_lng", 117277500);
			bundle.putInt("end_lat", 31820000);
			bundle.putInt("end_lng", 117230000);
			bundle.putString("method", way[0]);
			Intent intent = new Intent(Intent.ACTION_VIEW, Q.buildUri("map_routing", "")).putExtras(bundle);
			MapRoutingActivity map = Robolectric.buildActivity(MapRoutingActivity.class, intent).setup().get();
			MapView view = (MapView) map.findViewById(R.id.bmaps);
			await(() -> !view.getOverlays().isEmpty());
			// instanceof binds tighter than ==, so these two lines assert that transit draws a
			// TransitOverlay and the other methods draw a RouteOverlay.
			assertTrue(view.getOverlays().get(0) instanceof TransitOverlay == "transit".equals(way[0]));
			assertTrue(view.getOverlays().get(0) instanceof RouteOverlay != "transit".equals(way[0]));
			assertEquals(way[1], text(map, R.id.gd_action_bar_title));
			assertEquals(31866000, view.getController().center.getLatitudeE6());
		}
	}

	@Test
	public void routeMapOpenedWithoutCoordinatesShowsAndSaysSoOnATap() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Q.buildUri("map_routing", ""));
		// Without coordinates the route map keeps the plain map title, and its action bar item 0
		// reports that the location is unknown.
		MapRoutingActivity map = Robolectric.buildActivity(MapRoutingActivity.class, intent).setup().get();
		assertEquals("查看地图", text(map, R.id.gd_action_bar_title));
		map.onHandleActionBarItemClick(null, 0);
		assertEquals("无法获取当前位置", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void requestsThatFailedOfflineAreSentAgainFromTheNetworkWarning() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The live network info and server address are kept so both can be restored mid-test,
		// before the resend.
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		String server = System.getProperty("lbs.server");
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no network and the server set to local port 9, the app info request fails, is
		// queued, and the network warning opens.
		System.setProperty("lbs.server", "http://127.0.0.1:9");
		Activity info = Robolectric.buildActivity(cn.dordator.lbs.ui.AppInfoActivity.class).setup().get();
		await(() -> shadowOf(info).peekNextStartedActivity() != null);
		Activity warning = next(info);
		assertEquals("/warning_network", warning.getIntent().getData().getPath());
		assertEquals(1, Q.requestQueue.size());

		// button1 opens Wi-Fi settings. Once network and server are back, button3 closes the
		// warning and resends the queued request, which fills the info screen and empties the
		// queue.
		click(warning, android.R.id.button1);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(warning).getNextStartedActivity().getAction());
		shadowOf(cm).setActiveNetworkInfo(online);
		System.setProperty("lbs.server", server);
		click(warning, android.R.id.button3);
		assertTrue(warning.isFinishing());
		await(() -> "城市生活".equals(text(info, R.id.name)));
		assertTrue(Q.requestQueue.isEmpty());
	}

	@Test
	public void uriLinkIsDispatchedToThePageItNames() throws Exception {
		// The outer link's uri parameter carries an encoded inner link, and the page that inner
		// link names opens with the inner link as its data.
		Activity page = Start.launch("lsapp://cn.dordator.lbs/uri?uri="
				+ Uri.encode("lsapp://cn.dordator.lbs/search?type=coupon"));
		assertTrue(page instanceof SearchActivity);
		assertEquals("coupon", page.getIntent().getData().getQueryParameter("type"));
	}

	@Test
	public void treeAndTwoLineListsOpenTheirRows() throws Exception {
		LinkedList<Map<String, Object>> rows = new LinkedList<Map<String, Object>>();
		// Each row's title and text1 are its route name. The third row loses its uri and gets a
		// cmp component string, so opening it starts an activity by component instead of by link.
		for (String route : new String[] { "main", "search", "city_selector" }) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("title", route);
			row.put("text1", route);
			row.put("uri", Q.buildUri(route, ""));
			rows.add(row);
		}
		rows.get(2).remove("uri");
		rows.get(2).put("cmp", "cn.dordator.lbs/.ui.CitySelectorActivity");
		Intent intent = new Intent().putExtra("data", rows);

		Activity tree = Robolectric.buildActivity(TreeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		ListView list = listView(tree);
		// Adapter positions 1 and 3 are expected to report border types 1 and 2.
		assertEquals(1, ((LsPreferenceButton) list.getAdapter().getView(1, null, list)).getBorderType());
		assertEquals(2, ((LsPreferenceButton) list.getAdapter().getView(3, null, list)).getBorderType());
		// Picking the search row starts an intent with that row's link.
		pick(tree, 1);
		assertEquals("/search", shadowOf(tree).getNextStartedActivity().getData().getPath());

		Activity twoLine = Robolectric.buildActivity(DoubleLineListActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(Arrays.asList("main", "search", "city_selector"), rows(twoLine, "text1"));
		// The two-line list shows the rows in order: row 0 starts its link, and row 2, which has
		// only cmp, starts CitySelectorActivity by component.
		pick(twoLine, 0);
		assertEquals("/main", shadowOf(twoLine).getNextStartedActivity().getData().getPath());
		pick(twoLine, 2);
		assertEquals("cn.dordator.lbs.ui.CitySelectorActivity",
				shadowOf(twoLine).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- rules ----

	@Test
	public void recentKeywordsAreNewestFirstOncePerNameAndKeptPerType() throws Exception {
		// The app is launched before Recent is used, and both types are cleared so only this
		// test's keywords count.
		Start.launch(null);
		Recent.deleteKeywordsByType("shop");
		Recent.deleteKeywordsByType("coupon");
		// Saves 火锅, 烧烤, 火车站 and then 火锅 again. Newest first with one row per name gives 火锅, 火车站,
		// 烧烤, and the prefix 火 keeps only 火锅 and 火车站.
		for (String name : new String[] { "火锅", "烧烤", "火车站", "火锅" }) {
			Thread.sleep(1000); // stored in seconds
			Recent.saveKeywordWithoutExtras(name, "shop");
		}
		// The coupon-type 火锅 is kept apart from the shop type and survives the shop type's
		// deletion.
		Recent.saveKeywordWithoutExtras("火锅", "coupon");
		assertEquals(Arrays.asList("火锅", "火车站", "烧烤"), names(Recent.queryKeywords("", "shop")));
		assertEquals(Arrays.asList("火锅", "火车站"), names(Recent.queryKeywords("火", "shop")));
		Recent.deleteKeywordsByType("shop");
		assertTrue(Recent.queryKeywords("", "shop").isEmpty());
		assertEquals(Arrays.asList("火锅"), names(Recent.queryKeywords("", "coupon")));
	}

	/**
	 * Collects each keyword row's name field in the order the rows were returned.
	 */
	private static List<String> names(List<Map<String, Object>> rows) {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> row : rows) {
			names.add((String) row.get("name"));
		}
		return names;
	}

	@Test
	public void filterPickerMatchesTypedLettersInThePinyinOrItsInitials() throws Exception {
		LinkedList<Map<String, Object>> data = new LinkedList<Map<String, Object>>();
		// Each entry has a display name, a full pinyin code and an initials code.
		for (String[] p : new String[][] { { "皖: 安徽", "ANHUI WAN", "AH W" }, { "苏: 江苏", "JIANGSU SU", "JS S" } }) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("name", p[0]);
			item.put("pycode", p[1]);
			item.put("jpcode", p[2]);
			data.add(item);
		}
		Activity picker = Robolectric.buildActivity(Lv1FilterableSelectorActivity.class,
				new Intent().putExtra("data", data)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
		assertEquals(2, rows(picker, "name").size());
		// su1 keeps letters only, upper-cased to SU, which occurs in the second entry's pinyin
		// JIANGSU SU. js then matches its initials JS S, and empty text shows both entries again.
		type(picker, "su1");
		assertEquals("SU", text(picker, android.R.id.text1)); // letters only, upper case
		assertEquals(Arrays.asList("苏: 江苏"), rows(picker, "name"));
		type(picker, "js");
		assertEquals(Arrays.asList("苏: 江苏"), rows(picker, "name"));
		type(picker, "");
		assertEquals(2, rows(picker, "name").size());
		// Picking a row ends the screen with RESULT_OK and that row's map as the data extra.
		pick(picker, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("皖: 安徽", ((Map<?, ?>) shadowOf(picker).getResultIntent().getSerializableExtra("data")).get("name"));
	}
}
