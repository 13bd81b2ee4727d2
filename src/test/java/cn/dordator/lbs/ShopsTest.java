/*
 * Drives the app's shop screens end to end in Robolectric against the server data: each test
 * launches a screen through Start, clicks views as a user would, then uses await to run the main
 * looper while requests answer on other threads, and finally checks list rows, view texts, started
 * intents or the records the server stored. The helpers chain together: follow builds whichever
 * activity the last click started, rows reads the Map items of the pull-to-refresh list and names
 * maps them to their "name" values, and pick taps one cascade level and idles so the next level
 * fills. Tests share the server's records, so order-sensitive counts depend on each test leaving
 * the data as it found it.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.LoginDialog;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.base.ParallelCascadeListActivity;
import cn.dordator.lbs.ui.shop.ShopAreaActivity;
import cn.dordator.lbs.ui.shop.ShopListActivity;
import cn.dordator.lbs.widget.LsSharePopWindow2;
import cn.dordator.lbs.widget.LsShopFilterBar;
import cn.dordator.lbs.widget.ParallelCascadeList;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import greendroid.a.b_2;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shop jobs as the app opens them, against the replacement server, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopsTest extends WithServer {

	@Before
	public void loggedOut() {
		// Clears both the remembered user and the HTTP cookie, so a session left by an earlier
		// test cannot let a login-gated action skip its login dialog.
		AppContext.logout();
		ApiClient.clearCookie();
	}

	@Test
	public void mainMenuCategoryListsItsShopsAndTheFilterNarrowsThem() throws Exception {
		// Grid position 0 of the main menu is the first category; the click starts a shop search
		// rather than opening a screen directly.
		Activity main = Start.launch(null);
		((AdapterView<?>) main.findViewById(R.id.main_menu).findViewById(R.id.grid)).performItemClick(null, 0, 0);
		Activity list = follow(main);
		assertEquals("/shop_search", list.getIntent().getData().getPath());
		// Rows arrive asynchronously, so the count is awaited before the order is compared.
		await(() -> names(list).size() == 4);
		// nearest first from the city's centre
		assertEquals(Arrays.asList("肯德基(天鹅湖店)", "小肥羊火锅(科大店)", "老乡鸡(三孝口店)", "麦当劳(鼓楼店)"), names(list));

		// first filter button: a district narrows the list, all areas lists every shop again
		ParallelCascadeList areas = (ParallelCascadeList) list.findViewById(R.id.pg1);
		// Opening the first filter button shows the area cascade; pick then taps level 0
		// (districts) and level 1 (its areas), which narrows the list from 4 shops to 3.
		list.findViewById(android.R.id.button1).performClick();
		pick(areas, 0, 1);
		pick(areas, 1, 0);
		await(() -> names(list).size() == 3);
		list.findViewById(android.R.id.button1).performClick();
		// Row 0 of the district level is the all-areas entry; the filter writes its choice back
		// into the activity's intent URI, which is what the next assertion reads.
		assertEquals("全部区域", pick(areas, 0, 0));
		pick(areas, 1, 0);
		assertEquals("全部区域", list.getIntent().getData().getQueryParameter("area"));
		await(() -> names(list).size() == 4);

		// third filter button: member-card shops
		list.findViewById(android.R.id.button3).performClick();
		// Row 2 of the third cascade sets is_card to "2" while the sort parameter stays "1", and
		// the button then shows the picked label.
		pick((ParallelCascadeList) list.findViewById(R.id.pg3), 0, 2);
		assertEquals("2", list.getIntent().getData().getQueryParameter("is_card"));
		assertEquals("1", list.getIntent().getData().getQueryParameter("sort"));
		await(() -> names(list).equals(Arrays.asList("老乡鸡(三孝口店)")));
		assertEquals("会员卡商家", ((TextView) list.findViewById(android.R.id.button3)).getText().toString());

		// a row opens the shop with the row's data at once; sharing right away goes on with it
		listView(list).performItemClick(null, listView(list).getHeaderViewsCount(), 0);
		Activity shop = follow(list);
		assertEquals("老乡鸡(三孝口店)", text(shop, R.id.name));
		shop.findViewById(R.id.btn_share).performClick();
		// The share popup appears only after the click is processed, so it is awaited; targetUrl
		// is a private field read through Q.getField.
		await(() -> shadowOf(shop.getApplication()).getLatestPopupWindow() != null);
		assertEquals("http://portal.example/newshop/show/1",
				Q.getField(LsSharePopWindow2.class, shadowOf(shop.getApplication()).getLatestPopupWindow(), "targetUrl"));
	}

	@Test
	public void searchPagesOnAndPullToRefreshStartsAgain() throws Exception {
		Activity list = Start.launch("lsapp://cn.dordator.lbs/shop_search");
		await(() -> names(list).size() == 5);
		// The title carries the server's total of 9 while only the first page of 5 rows is loaded.
		assertEquals("周边店铺(9)", title(list));
		((LsAPIPagerListActivity) list).onHandleMoreClicked();
		// Asking for more appends the second page, 5 + 4 = 9 rows.
		await(() -> names(list).size() == 9);

		// a pull as the list's view reports it when released
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.simple_list);
		// The private mOnRefreshListener is fetched and called directly, as the view does on
		// release; the list restarts from its first page of 5 rows.
		Q.<PullToRefreshBase.OnRefreshListener<ListView>>cast(Q.getField(PullToRefreshBase.class, pull, "mOnRefreshListener"))
				.onRefresh(pull);
		await(() -> names(list).size() == 5);

		// the search screen hands a keyword on as Android's search action
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "火锅")
				.setComponent(Q.componentName(".ui.shop.ShopListActivity"));
		// setup runs create, start and resume, so the ACTION_SEARCH intent with its query extra is
		// handled as on a device.
		Activity found = Robolectric.buildActivity(ShopListActivity.class, search).setup().get();
		await(() -> names(found).equals(Arrays.asList("小肥羊火锅(科大店)")));
	}

	@Test
	public void favouritesAndShopsByIdsAreListed() throws Exception {
		// Favourites belong to a user, so xiaoming logs in before the favourites screen is
		// launched.
		login(Start.launch(null));
		Activity favorites = Start.launch("lsapp://cn.dordator.lbs/shop_favorites");
		await(() -> names(favorites).size() == 2);
		assertTrue(title(favorites).startsWith("收藏的店铺"));
		assertEquals(View.GONE, favorites.findViewById(R.id.filter_bar).getVisibility());

		Activity byIds = Start.launch("lsapp://cn.dordator.lbs/shop_list?id=5&id=3");
		// The expected order follows the ids as given in the query (5 then 3), not ascending ids.
		await(() -> names(byIds).equals(Arrays.asList("钱柜KTV(城隍庙店)", "肯德基(天鹅湖店)")));
		Activity one = Start.launch("lsapp://cn.dordator.lbs/shop_list?id=4");
		await(() -> names(one).equals(Arrays.asList("麦当劳(鼓楼店)")));
	}

	@Test
	public void shopDetailShowsPriceCardsCouponsDiscountsCommentsAndOpensItsPages() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		// The name text stays empty until the detail request answers, so its length marks the
		// load.
		await(() -> text(shop, R.id.name).length() > 0);
		assertEquals("老乡鸡(三孝口店)", text(shop, R.id.name));
		assertEquals("人均: 25元", text(shop, R.id.price));
		assertEquals("持会员卡享8.8折, 酒水除外", text(shop, R.id.btn_card));
		// The discount and coupon buttons hold their lsapp links as view tags; the coupon click
		// below starts exactly that link.
		assertEquals("lsapp://cn.dordator.lbs/discount?id=3", shop.findViewById(R.id.btn_discount).getTag().toString());
		assertEquals("lsapp://cn.dordator.lbs/coupon?id=1", shop.findViewById(R.id.btn_coupon).getTag().toString());
		assertEquals(2, ((android.view.ViewGroup) shop.findViewById(R.id.comments)).getChildCount());
		assertEquals(View.VISIBLE, shop.findViewById(R.id.reltitle).getVisibility());
		assertEquals("9折", text(shop, R.id.dingcan_discount));

		shop.findViewById(R.id.btn_coupon).performClick();
		assertEquals("lsapp://cn.dordator.lbs/coupon?id=1", shadowOf(shop).getNextStartedActivity().getDataString());
		shop.findViewById(R.id.btn_map).performClick();
		assertEquals("/map", shadowOf(shop).getNextStartedActivity().getData().getPath());
		shop.findViewById(R.id.btn_phone).performClick();
		// The phone button opens a dialog listing the shop's numbers, two for this shop.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

		shop.findViewById(android.R.id.icon1).performClick();
		// The gallery starts asynchronously; peekNextStartedActivity leaves the intent in place so
		// getNextStartedActivity can take it on the next line.
		await(() -> shadowOf(shop).peekNextStartedActivity() != null);
		Intent gallery = shadowOf(shop).getNextStartedActivity();
		assertEquals("/gallery", gallery.getData().getPath());
		assertEquals(2, gallery.getStringArrayExtra("images").length);

		// Ordering requires a logged-in user, and the started intent names the web-app package and
		// its route for this shop.
		login(shop);
		shop.findViewById(R.id.dingcan_diancan).performClick();
		Intent dingcan = shadowOf(shop).getNextStartedActivity();
		assertEquals("dingcan", dingcan.getStringExtra("pkg"));
		assertEquals("#/dingcan/homepage/1", dingcan.getStringExtra("path"));
	}

	@Test
	public void detailHidesThePriceOfAShopWithoutOneAndTheStripWithoutActions() throws Exception {
		// Shop 7 has no price and no actions, so the price line, the title strip and the ordering
		// container are all hidden.
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=7");
		await(() -> text(shop, R.id.name).length() > 0);
		assertEquals(View.GONE, shop.findViewById(R.id.price).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.reltitle).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.dingcan_container).getVisibility());
	}

	@Test
	public void favouriteAsksForLoginFirstThenToggles() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=2");
		await(() -> text(shop, R.id.name).length() > 0);
		shop.findViewById(R.id.btn_favorite).performClick();
		// Idling lets the click's posted work run so the login dialog is showing before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The label is still unchanged here: nothing is favourited before login.
		assertEquals("收藏", text(shop, R.id.btn_favorite));
		((EditText) dialog.findViewById(android.R.id.text1)).setText("xiaoming");
		((EditText) dialog.findViewById(android.R.id.text2)).setText("123456");
		// The positive button logs in and then completes the pending favourite, which the server
		// records in the user's fav_shops.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "已收藏".equals(text(shop, R.id.btn_favorite)));
		assertTrue(favourites().contains(2L));

		// A second click while logged in removes the favourite again, with no dialog.
		shop.findViewById(R.id.btn_favorite).performClick();
		await(() -> "收藏".equals(text(shop, R.id.btn_favorite)));
		assertFalse(favourites().contains(2L));
	}

	@Test
	public void commentListsOfAShopAndOfACoupon() throws Exception {
		Activity comments = Start.launch("lsapp://cn.dordator.lbs/comment_list?id=1");
		await(() -> rows(comments).size() == 2);
		assertEquals("评论列表(2)", title(comments));
		assertEquals("lili", rows(comments).get(0).get("nickname"));
		// The _price value is a display string built from the comment's price, not a raw server
		// field.
		assertEquals("人均: 22元", rows(comments).get(0).get("_price"));
		// a row with a picture opens it in the gallery
		listView(comments).performItemClick(null, 1 + listView(comments).getHeaderViewsCount(), 0);
		// The second data row has a picture, so the click starts the gallery with that picture's
		// address.
		Intent gallery = shadowOf(comments).getNextStartedActivity();
		assertEquals("http://img.portal.example/comment/1.jpg", gallery.getStringArrayExtra("images")[0]);

		// type=COUPON switches the list from a shop's comments to a coupon's comments for the same
		// id.
		Activity couponComments = Start.launch("lsapp://cn.dordator.lbs/comment_list?type=COUPON&id=1");
		await(() -> rows(couponComments).size() == 1);
		assertEquals("用券很方便, 省了不少。", rows(couponComments).get(0).get("content"));
	}

	@Test
	public void commentListEditAsksForLoginThenOpensTheForm() throws Exception {
		Activity comments = Start.launch("lsapp://cn.dordator.lbs/comment_list?id=2");
		((b_2) comments).q_().getItem(0).c().performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing starts before login; the edit action first shows the login dialog.
		assertEquals(null, shadowOf(comments).peekNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText("lili");
		((EditText) dialog.findViewById(android.R.id.text2)).setText("abc123");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The form opens only after the login request succeeds, so its start is awaited.
		await(() -> shadowOf(comments).peekNextStartedActivity() != null);
		Activity post = follow(comments);
		assertEquals("cn.dordator.lbs.app.PostCommentActivity", post.getClass().getName());
		// the list's link names no price, so the form asks for none
		assertEquals(View.GONE, ((View) post.findViewById(R.id.price).getParent()).getVisibility());
		((cn.dordator.lbs.app.PostCommentActivity) post).doPost(null);
		// doPost checks fields in order: empty content is refused first.
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.content)).setText("好吃");
		((cn.dordator.lbs.app.PostCommentActivity) post).doPost(null);
		// With content but no rating the toast asks for the overall score and the form stays open.
		assertEquals("综合评分", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
	}

	@Test
	public void postCommentFromTheShopWithRatingTextPriceAndPhoto() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=2");
		await(() -> text(shop, R.id.name).length() > 0);
		login(shop);
		shop.findViewById(R.id.btn_post).performClick();
		Activity post = follow(shop);
		assertEquals("发表评论", title(post));
		// Opened from a shop, the form shows the price field, unlike the one opened from the
		// comment list.
		assertEquals(View.VISIBLE, ((View) post.findViewById(R.id.price).getParent()).getVisibility());

		((EditText) post.findViewById(R.id.content)).setText("锅底很香");
		((EditText) post.findViewById(R.id.price)).setText("66");
		((RatingBar) post.findViewById(R.id.rating)).setRating(4);
		// Setting the rating updates the score label at once, 4 stars giving its own wording.
		assertEquals("较好", text(post, R.id.score));
		((cn.dordator.lbs.app.PostCommentActivity) post).doImage(null);
		// Item 1 of the image-source dialog starts a capture activity; receiveResult feeds back a
		// 600x300 bitmap in the "data" extra, as a camera returns a thumbnail.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888));
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK, photo);
		assertEquals(View.VISIBLE, post.findViewById(R.id.picture).getVisibility());

		((cn.dordator.lbs.app.PostCommentActivity) post).doPost(null);
		// The post is sent asynchronously; the form finishes with RESULT_OK only after the server
		// accepts it.
		await(post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		Map<String, Object> comment = server.LbsServer.find("comments", "content", "锅底很香");
		assertEquals(4L, comment.get("grade"));
		// Read through Number so the check does not depend on which numeric type the server
		// stored.
		assertEquals(66L, ((Number) comment.get("price")).longValue());
		assertEquals(1, ((List<?>) comment.get("pictures")).size());
	}

	@Test
	public void bugReportRefusesAMissingTypeOrContentThenSends() throws Exception {
		Activity report = Start.launch("lsapp://cn.dordator.lbs/shop_bug_report?id=3");
		report.findViewById(R.id.btn_submit).performClick();
		// The category is checked before the content, so the first empty submit names the missing
		// category.
		assertEquals("请选择类别", ShadowToast.getTextOfLatestToast());
		report.findViewById(android.R.id.button1).performClick();
		// Item 1 of the category dialog becomes the button's text and the report's title field.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals("地图位置有误", text(report, android.R.id.button1));
		report.findViewById(R.id.btn_submit).performClick();
		assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
		assertFalse(report.isFinishing());

		((EditText) report.findViewById(android.R.id.text1)).setText("店已搬到隔壁");
		report.findViewById(R.id.btn_submit).performClick();
		// Submission finishes the screen only after the server answers, then the success toast is
		// shown.
		await(report::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("地图位置有误", server.LbsServer.find("bug_reports", "shop_id", 3).get("title"));
	}

	@Test
	public void bugReportSendsAnAmpersandInItsContentWhole() throws Exception {
		Activity report = Start.launch("lsapp://cn.dordator.lbs/shop_bug_report?id=5");
		report.findViewById(android.R.id.button1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		((EditText) report.findViewById(android.R.id.text1)).setText("营业时间改了&电话也换了");
		report.findViewById(R.id.btn_submit).performClick();
		await(report::isFinishing);
		// The stored content must hold the text whole; if the ampersand were sent unescaped in a
		// form body, it would split the value into two fields.
		assertEquals("营业时间改了&电话也换了", server.LbsServer.find("bug_reports", "shop_id", 5).get("content"));
	}

	@Test
	public void newShopFromTheMoreTabAsksForLoginThenPostsAShopThatASearchLists() throws Exception {
		// The finally block runs AccountFlow.fresh even when an assertion fails, so the added shop
		// never leaks into other tests.
		try {
			FrameActivity main = (FrameActivity) Start.launch(null);
			// back from another tab, the tab still hears the login
			main.selectTab(4);
			main.selectTab(0);
			main.selectTab(4);
			main.findViewById(R.id.pref_shop_create).performClick();
			// Logging in outside the dialog must still let the tab go on to start the create
			// screen.
			AccountFlow.login("xiaoming", "123456");
			await(() -> shadowOf(main).peekNextStartedActivity() != null);
			Activity create = follow(main);
			assertEquals("新增商家", title(create));
			create.findViewById(R.id.btn_submit).performClick();
			// An empty form is refused with the name as the first missing field.
			assertEquals("请填写商家名称", ShadowToast.getTextOfLatestToast());
			((EditText) create.findViewById(R.id.name)).setText("H&M(万达店)");
			((EditText) create.findViewById(R.id.address)).setText("包河区紫云路8号");
			((EditText) create.findViewById(R.id.phone)).setText("0551-63000008");
			create.findViewById(R.id.btn_submit).performClick();
			await(create::isFinishing);
			assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

			Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "H&M")
					.setComponent(Q.componentName(".ui.shop.ShopListActivity"));
			Activity found = Robolectric.buildActivity(ShopListActivity.class, search).setup().get();
			// The new shop's name contains an ampersand too; the search by keyword finds exactly
			// it with the address that was entered.
			await(() -> names(found).equals(Arrays.asList("H&M(万达店)")));
			assertEquals("包河区紫云路8号", rows(found).get(0).get("address"));
		} finally {
			AccountFlow.fresh(); // the other tests count the server's shops
		}
	}

	@Test
	public void areaAndCategoryPickersOpenTheirShops() throws Exception {
		Activity main = Start.launch(null);
		// The pickers read CityAreaTree and ShopTypeTree, which loadBaseParams fills from the
		// server before the screen is built.
		loadBaseParams();
		// The TO_LIST click action makes picking a leaf start the shop list instead of returning a
		// result.
		Intent intent = new Intent().setClass(main, ShopAreaActivity.class)
				.putExtra(ParallelCascadeListActivity.CLICK_ACTION_KEY, ParallelCascadeListActivity.CLICK_ACTION.TO_LIST);
		Activity areas = Robolectric.buildActivity(ShopAreaActivity.class, intent).setup().get();
		ParallelCascadeList cascade = (ParallelCascadeList) areas.findViewById(R.id.parallel_cascade_list);
		assertEquals("蜀山区", pick(cascade, 0, 1));
		assertEquals("三孝口", pick(cascade, 1, 1));
		Activity list = follow(areas);
		// Picking the second district and its second area puts circle=11 into the started list's
		// query.
		assertEquals("11", list.getIntent().getData().getQueryParameter("circle"));
		await(() -> names(list).equals(Arrays.asList("小肥羊火锅(科大店)", "老乡鸡(三孝口店)")));

		((AdapterView<?>) main.findViewById(R.id.main_menu).findViewById(R.id.grid)).performItemClick(null, 3, 3);
		Activity categories = follow(main);
		cascade = (ParallelCascadeList) categories.findViewById(R.id.parallel_cascade_list);
		pick(cascade, 0, 1);
		pick(cascade, 1, 0);
		// The category picker's leaf opens a shop search with only the sort parameter.
		assertEquals("lsapp://cn.dordator.lbs/shop_search?sort=1", shadowOf(categories).getNextStartedActivity().getDataString());
	}

	@Test
	public void actionsDialogListsTheShopsActionsAndOpensOne() throws Exception {
		Activity shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		await(() -> shop.findViewById(R.id.reltitle).getVisibility() == View.VISIBLE);
		shop.findViewById(R.id.action).performClick();
		Activity dialog = follow(shop);
		ListView actions = (ListView) dialog.findViewById(R.id.listview);
		// Shop 1 has one action; choosing it opens its page in WebAppActivity with the page
		// address as data.
		assertEquals(1, actions.getCount());
		actions.performItemClick(null, 0, 0);
		Intent page = shadowOf(dialog).getNextStartedActivity();
		assertEquals("cn.dordator.lbs.ui.WebAppActivity", page.getComponent().getClassName());
		assertEquals("http://portal.example/newshop/action/1.html", page.getDataString());
	}

	@Test
	public void spinnerFilterBarTurnsItsChoicesIntoQueryParams() throws Exception {
		Activity list = Start.launch("lsapp://cn.dordator.lbs/shop_search");
		loadBaseParams();
		LsShopFilterBar bar = new LsShopFilterBar(list);
		bar.setLayoutParams(new android.widget.LinearLayout.LayoutParams(-1, -2));
		// In a URI query, '+' decodes to a space, so orderby reads as "price ASC"; applyUri sets
		// the button labels from area, circle and sort.
		bar.applyUri(android.net.Uri.parse("lsapp://cn.dordator.lbs/shop_search?sort=101&area=蜀山区&circle=11&orderby=price+ASC&is_card=1"));
		assertEquals("三孝口", ((TextView) bar.findViewById(android.R.id.button1)).getText().toString());
		assertEquals("中餐", ((TextView) bar.findViewById(android.R.id.button2)).getText().toString());
		((android.widget.RadioGroup) bar.findViewById(R.id.rg_type)).check(R.id.radio2);
		// The radio change is handled through the main looper, so the clock is advanced before the
		// order is chosen.
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		// Order position 4 turns the sort into descending price.
		bar.onHandleOrderSelected(null, null, 4, 4);
		android.net.Uri uri = bar.buildUri();
		assertEquals("101", uri.getQueryParameter("sort"));
		assertEquals("11", uri.getQueryParameter("circle"));
		assertEquals("price DESC", uri.getQueryParameter("orderby"));
		// After radio2 is checked, has_coupon is 1 and is_card is present but empty.
		assertEquals("1", uri.getQueryParameter("has_coupon"));
		assertEquals("", uri.getQueryParameter("is_card"));
	}

	// ---- helpers ----

	/** Opens the activity that the screen started last, as Android resolves it. */
	static Activity follow(Activity from) throws Exception {
		// getNextStartedActivity removes the intent from the queue, so a second follow on the same
		// screen needs a second start.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		// resolveActivity maps an implicit lsapp URI to its activity through the manifest, so the
		// class is found by name and loaded with the same intent.
		String name = from.getPackageManager().resolveActivity(next, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup().get();
	}

	/** Logs xiaoming in through the app's login dialog. */
	static void login(Activity activity) throws Exception {
		// The dialog is built with an empty account name and login is called directly with
		// credentials; the request answers asynchronously, hence the await.
		new LoginDialog(activity, "").login("xiaoming", "123456", null);
		await(AppContext::isLoggedIn);
	}

	/** The areas and categories from the server, as the daemon's base-parameter update applies them. */
	static void loadBaseParams() throws Exception {
		// Fetches shop/prepare_params synchronously through URLs.rewrite, then parses it with
		// Result into a map.
		Map<String, Object> params = Result.parse(IOUtils.toString(new URL(URLs.rewrite(URLs.apiUrl("shop/prepare_params"))),
				"UTF-8")).getMap();
		for (String key : new String[] { "distance", "hot_area", "hot_sort" }) {
			// Each value is kept in memory under the "app.data._base_" prefix plus its key.
			AppContext.putInMemory("app.data._base_" + key, params.get(key));
		}
		CityAreaTree.setData(Q.<List<Map<String, Object>>>cast(params.get("districts")));
		ShopTypeTree.setTree(Q.<List<Map<String, Object>>>cast(params.get("sort_tree")));
	}

	/** Taps the row of the cascade's level and returns its name. */
	static String pick(ParallelCascadeList cascade, int level, int row) {
		ListView listView = (ListView) cascade.getChildAt(level);
		// The row index doubles as the item id; idling afterwards lets the click fill the next
		// level before it is read.
		listView.performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		// The returned name comes from the adapter item, so callers can assert which row was
		// tapped.
		return ((cn.dordator.lbs.entity.base.Nameable<?>) listView.getItemAtPosition(row)).getName();
	}

	static ListView listView(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.simple_list)).getRefreshableView();
	}

	/** The items of the screen's list. */
	static List<Map<String, Object>> rows(Activity activity) {
		ListView listView = listView(activity);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Items that are not Maps, such as header or footer rows, are skipped, so indexes refer to
		// data rows only.
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.getItemAtPosition(i) instanceof Map) {
				rows.add(Q.<Map<String, Object>>cast(listView.getItemAtPosition(i)));
			}
		}
		return rows;
	}

	static List<String> names(Activity activity) {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> row : rows(activity)) {
			// String.valueOf turns a missing name into "null" instead of throwing.
			names.add(String.valueOf(row.get("name")));
		}
		return names;
	}

	static String title(Activity activity) {
		return text(activity, R.id.gd_action_bar_title);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static List<Long> favourites() {
		List<Long> ids = new ArrayList<Long>();
		// fav_shops is read from the server's stored user with uid 1, the account the tests log in
		// as.
		for (Object id : (List<Object>) server.LbsServer.find("users", "uid", 1).get("fav_shops")) {
			ids.add(((Number) id).longValue());
		}
		return ids;
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	static void await(Callable<Boolean> done) throws Exception {
		// The deadline is ten seconds of real time; each pass sleeps 20 ms so other threads can
		// answer, then advances the looper clock by 50 ms, running posted and delayed tasks.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
	}
}

