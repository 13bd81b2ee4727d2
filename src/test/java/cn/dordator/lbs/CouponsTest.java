/*
 * Drives the app's coupon and discount screens end to end under Robolectric. Each test opens a
 * screen with Start.launch or Q.openPage, builds the started activity with next(), and polls the
 * main looper with waitFor until server answers have filled the views. It then asserts on texts,
 * intents, toasts and dialogs. The static helpers keep no state of their own: they read
 * Robolectric's shadows of the application, the main looper and the latest dialog or toast, so
 * each one sees what the last step left there. login must follow the action that raised the login
 * dialog, and next() must follow an action that started an activity.
 */
package cn.dordator.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.service.DaemonService;
import cn.dordator.lbs.ui.DoubleLineListActivity;
import cn.dordator.lbs.ui.MainActivity;
import cn.dordator.lbs.ui.coupon.CouponActivity;
import cn.dordator.lbs.ui.coupon.CouponDownloadActivity;
import cn.dordator.lbs.ui.coupon.CouponListActivity;
import cn.dordator.lbs.ui.coupon.SpecialCouponActivity;
import cn.dordator.lbs.ui.discount.DiscountActivity;
import cn.dordator.lbs.widget.LsSharePopWindow2;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import greendroid.widget.PagedView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Coupons as the app opens them, against the replacement server: lists and favourites, detail,
 * SMS download, brand coupons; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest extends WithServer {

	/** The app keeps its settings where the first test's application put them: start logged out. */
	@Before
	public void loggedOut() {
		// Without this, a user logged in by an earlier test would skip the login dialog that
		// login() expects to find and fill.
		AppContext.logout();
	}

	@Test
	public void discountTabOpensCouponSearchOfTheTypeAndItsDetail() throws Exception {
		MainActivity main = (MainActivity) Start.launch(null);
		// Idling after the tab switch lets the tab's views be laid out and wired before
		// R.id.canyin is clicked.
		main.selectTab(1);
		idle();
		main.findViewById(R.id.canyin).performClick();
		CouponListActivity list = (CouponListActivity) next();
		// The title carries the number of rows the server returned, so waiting for "(4)" also
		// waits for the list to load; the intent's URI then shows the page and sort the click
		// asked for.
		waitForTitle(list, "优惠券列表(4)");
		assertEquals("lsapp://cn.dordator.lbs/coupon_search?sort=1", list.getIntent().getData().toString());

		// a row opens the coupon's detail: shops, other coupons of the shop, latest comments
		click(list, "麦辣鸡腿堡套餐立减5元");
		// next() builds the detail from the intent the row click started, so it goes through its
		// whole setup as a fresh CouponActivity.
		final CouponActivity detail = (CouponActivity) next();
		// The other coupons of the shop come from a server answer, so this poll waits until that
		// part of the detail has been filled before its texts are read.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(detail).contains("早餐满10减3");
			}
		});
		List<String> shown = texts(detail);
		// Passing shown.toString() as the message prints every collected text if the check fails.
		assertTrue(shown.toString(), shown.containsAll(List.of("麦当劳(鼓楼店)", "肯德基(天鹅湖店)", "限时: 全天")));
		// sharing fetches the picture, then offers the share popup
		detail.findViewById(R.id.btn_share).performClick();
		// The popup is shown only after the picture fetch answers on the looper, hence a poll
		// instead of a direct check.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() instanceof LsSharePopWindow2;
			}
		});
		// the other coupon opens as a coupon (not as a shop), in the same screen
		click(detail, "早餐满10减3");
		// getNextStartedActivity takes the queued intent without building its activity, so only
		// the URI and the "data" extra the detail put there are checked.
		Intent other = shadowOf(detail).getNextStartedActivity();
		assertEquals("lsapp://cn.dordator.lbs/coupon?id=4", other.getData().toString());
		assertEquals("早餐满10减3", ((Map<?, ?>) other.getSerializableExtra("data")).get("name"));
	}

	@Test
	public void favouritesNeedLoginAndAnExpiredOneIsDropped() throws Exception {
		MainActivity main = (MainActivity) Start.launch(null);
		main.selectTab(3);
		idle();
		// Opening favourites while logged out raises the login dialog; the favourites screen
		// starts only once the login succeeds, which is why next() comes after login.
		main.findViewById(R.id.collected_coupon_container).performClick();
		login(main, "xiaoming", "123456");
		CouponListActivity favorites = (CouponListActivity) next();
		waitForTitle(favorites, "收藏的优惠券(2)");

		// A "[已过期]" prefix marks an expired coupon; tapping its row asks whether to keep it.
		click(favorites, "[已过期] 丝域养发馆");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("此优惠券已过期，是否继续收藏", shadowOf(ask).getTitle().toString());
		// Declining drops the favourite: the count falls from 2 to 1 and id 7 leaves the user's
		// favourite list.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForTitle(favorites, "收藏的优惠券(1)");
		assertFalse(AppContext.getCurrentUser().favCouponsList.contains(7));
	}

	@Test
	public void favouriteFromTheDetailRunsAfterLogin() throws Exception {
		Activity main = Start.launch(null);
		CouponActivity detail = openHotpotCoupon(main);
		// Logged out, the press raises the login dialog; after login the pending favourite runs,
		// which the button's label then shows.
		detail.findViewById(R.id.btn_favorite).performClick();
		login(detail, "xiaoming", "123456");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "已收藏".equals(text(detail, R.id.btn_favorite));
			}
		});
		// Coupon 2 is the one openHotpotCoupon opened.
		assertTrue(AppContext.getCurrentUser().favCouponsList.contains(2));
		// A second press removes the favourite again, and the label goes back to "收藏".
		detail.findViewById(R.id.btn_favorite).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "收藏".equals(text(detail, R.id.btn_favorite));
			}
		});
		// Finishing lets the shadow report the result code the detail set.
		detail.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	@Test
	public void commentFromTheCouponIsFiledUnderTheCoupon() throws Exception {
		Activity main = Start.launch(null);
		CouponActivity detail = openHotpotCoupon(main);
		// Posting needs login too; after login the comment screen is started and next() builds it.
		detail.findViewById(R.id.btn_post).performClick();
		login(detail, "xiaoming", "123456");
		Activity post = next();
		((EditText) post.findViewById(R.id.content)).setText("锅底券很划算");
		((android.widget.RatingBar) post.findViewById(R.id.rating)).setRating(5);
		((cn.dordator.lbs.app.PostCommentActivity) post).doPost(null);
		// The post screen finishes once the comment has been sent and answered.
		waitFor(post::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(post).getResultCode());
		// in the coupon's comments (not in those of shop 2, whose id is the coupon's)
		Q.openPage(main, "comment_list", "type=COUPON&id=2");
		final Activity comments = next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(comments).contains("锅底券很划算");
			}
		});
	}

	@Test
	public void smsDownloadChecksThePhoneAndKeepsIt() throws Exception {
		// openDownload(1) goes from a fresh start through coupon 1's detail to its download
		// screen.
		final CouponDownloadActivity download = openDownload(1);
		assertEquals("【老乡鸡】午市套餐8折券", text(download, R.id.sms));
		// Five digits fail the phone check at once, so the toast can be read without waiting.
		phone(download, "12345");
		download.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

		// A valid eleven-digit number is sent; success shows notice_success with the number echoed
		// in txt_phone.
		phone(download, "13912345678");
		download.findViewById(R.id.btn_submit).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.findViewById(R.id.notice_success).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("发送手机号: 13912345678", text(download, R.id.txt_phone));
		// button1 inside the success notice closes the screen with RESULT_OK.
		download.findViewById(R.id.notice_success).findViewById(android.R.id.button1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(download).getResultCode());
		// the number is there next time
		assertEquals("13912345678", ((EditText) openDownload(2).findViewById(R.id.phone).findViewById(android.R.id.text2))
				.getText().toString());
	}

	@Test
	public void exchangeCouponNeedsLoginThenConfirmsTheCoins() throws Exception {
		Activity main = Start.launch(null);
		Q.openPage(main, "coupon", "id=5");
		final CouponActivity detail = (CouponActivity) next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(detail).contains("兑换: 需50万家币");
			}
		});
		// Logged out, the button starts nothing (the next started activity is null) and the login
		// dialog shows instead.
		detail.findViewById(R.id.btn_download).performClick();
		assertNull(shadowOf(detail).getNextStartedActivity());
		login(detail, "lili", "abc123");
		// Once logged in, the same button opens the download screen.
		detail.findViewById(R.id.btn_download).performClick();
		final CouponDownloadActivity download = (CouponDownloadActivity) next();
		phone(download, "13800000002");
		download.findViewById(R.id.btn_submit).performClick();
		// For a coupon paid in coins, a valid number first brings a confirm dialog naming the cost
		// of 50.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载此优惠券需消费50枚万家币，是否确认兑换？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return download.isFinishing();
			}
		});
		// lili has 10 coins: the server refuses and the screen closes with its message
		assertEquals("万家币不足, 需要50枚", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void brandCouponFromTheRecommendBoxPagesAndListsItsShops() throws Exception {
		Activity main = Start.launch(null);
		// as RecommendCouponBox opens a 麦当劳 coupon: an empty list and the id
		android.os.Bundle extras = new android.os.Bundle();
		// The empty list under "data" leaves the screen nothing to show, so the single page that
		// appears must have come from fetching id 3.
		extras.putSerializable("data", new ArrayList<Object>());
		Q.openPage(main, "special_coupon", "_title=麦当劳优惠券&id=3", extras);
		final SpecialCouponActivity special = (SpecialCouponActivity) next();
		// The paged view holds one child per coupon shown.
		final PagedView pages = (PagedView) special.findViewById(R.id.paged_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pages.getChildCount() == 1;
			}
		});
		assertEquals("麦辣鸡腿堡套餐立减5元", text(pages.getChildAt(0), R.id.title));
		// button1 opens the shops the coupon applies to, in a DoubleLineListActivity.
		special.findViewById(android.R.id.button1).performClick();
		final DoubleLineListActivity shops = (DoubleLineListActivity) next();
		assertEquals("适用商家", title(shops));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return texts(shops).containsAll(List.of("麦当劳(鼓楼店)", "肯德基(天鹅湖店)"));
			}
		});

		// the brand's list pages through all its coupons from the tapped one
		Q.openPage(main, "coupon_special", "name=mcd&_title=麦当劳优惠券");
		Activity list = next();
		waitForTitle(list, "麦当劳优惠券(2)");
		// Tapping the second row opens the slides on all of the list's coupons at page 1
		// (zero-based): as the last of two pages, only its left arrow shows.
		click(list, "早餐满10减3");
		SpecialCouponActivity slides = (SpecialCouponActivity) next();
		PagedView pager = (PagedView) slides.findViewById(R.id.paged_view);
		assertEquals(2, pager.getChildCount());
		assertEquals(1, pager.getCurrentPage());
		assertEquals(View.VISIBLE, pager.getChildAt(1).findViewById(R.id.ico_left).getVisibility());
		assertEquals(View.INVISIBLE, pager.getChildAt(1).findViewById(R.id.ico_right).getVisibility());
	}

	@Test
	public void brandCouponLinkWithoutAListFetchesTheCoupon() throws Exception {
		Activity main = Start.launch(null);
		// as a web page or a push links to it: the id alone
		Q.openPage(main, "special_coupon", "id=3");
		final SpecialCouponActivity special = (SpecialCouponActivity) next();
		final PagedView pages = (PagedView) special.findViewById(R.id.paged_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pages.getChildCount() == 1;
			}
		});
		assertEquals("麦辣鸡腿堡套餐立减5元", text(pages.getChildAt(0), R.id.title));
	}

	// ---- rules ----

	@Test
	public void discountsListByDiscountMarketOrBrand() throws Exception {
		Activity main = Start.launch(null);
		// An empty query gives the default mode, one row per discount.
		Q.openPage(main, "discount_search", "");
		final Activity list = next();
		waitForTitle(list, "周边折扣资讯(4)");
		assertTrue(rows(list).containsAll(List.of("春装全场5折起", "5折起", "会员日菜品8.8折")));

		View bar = list.findViewById(R.id.filter_bar);
		// button5 switches the filter bar to markets: the URI gains _mode=market and rows show
		// markets with their count of valid discounts.
		bar.findViewById(R.id.button5).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains("百盛购物中心");
			}
		});
		assertTrue(list.getIntent().getData().toString().contains("_mode=market"));
		assertTrue(rows(list).containsAll(List.of("万达广场", "共 2 条有效折扣")));
		// button6 switches to brands, with rows for brand types and brand names.
		bar.findViewById(R.id.button6).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains("品牌类型: 数码家电");
			}
		});
		assertTrue(rows(list).containsAll(List.of("优衣库", "真维斯", "苏宁电器")));
	}

	@Test
	public void brandOrMarketRowOpensItsDiscountsUnderTheSameFilters() throws Exception {
		Activity main = Start.launch(null);
		// The screen starts in brand mode with sort=1.
		Q.openPage(main, "discount_search", "_mode=brand&sort=1");
		final Activity brands = next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(brands).contains("真维斯");
			}
		});
		// A brand row opens that brand's discounts, with brand_id and _brand in the new screen's
		// URI.
		click(brands, "真维斯");
		Activity brand = next();
		waitForTitle(brand, "周边折扣资讯(1)");
		assertTrue(rows(brand).contains("牛仔裤第二件半价"));
		assertEquals("3", brand.getIntent().getData().getQueryParameter("brand_id"));
		assertEquals("真维斯", brand.getIntent().getData().getQueryParameter("_brand"));

		// The same filter bar on the brands screen switches it to markets; a market row opens
		// discounts with _market set.
		brands.findViewById(R.id.filter_bar).findViewById(R.id.button5).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(brands).contains("万达广场");
			}
		});
		click(brands, "万达广场");
		Activity market = next();
		waitForTitle(market, "周边折扣资讯(1)"); // of its two, one is of the category
		assertTrue(rows(market).contains("牛仔裤第二件半价"));
		assertEquals("万达广场", market.getIntent().getData().getQueryParameter("_market"));
	}

	@Test
	public void discountDetailVotesCallsMapsAndOpensTheShop() throws Exception {
		Activity main = Start.launch(null);
		// the shop's only discount opens from its page; a list of the shop's discounts holds it too
		Q.openPage(main, "shop", "id=1");
		final Activity shop = next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The shop's discount button gets a tag once the shop's data has loaded, so the
				// click waits for it.
				return shop.findViewById(R.id.btn_discount).getTag() != null;
			}
		});
		shop.findViewById(R.id.btn_discount).performClick();
		final DiscountActivity detail = (DiscountActivity) next();
		// The list of shop 1's discounts holds one row, the same discount the detail shows.
		Q.openPage(main, "discount_list", "shop_id=1");
		Activity list = next();
		waitForTitle(list, "周边折扣资讯(1)");
		assertTrue(rows(list).contains("会员日菜品8.8折"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The vote buttons show their counts; "超值" goes from 15 to 16 when pressed.
				return "超值(15)".equals(text(detail, R.id.btn_discount_3));
			}
		});
		assertTrue(texts(detail).containsAll(List.of("老乡鸡(三孝口店)", "折扣/会员日", "每周三会员日")));

		detail.findViewById(R.id.btn_discount_3).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "超值(16)".equals(text(detail, R.id.btn_discount_3));
			}
		});
		// one vote a voter
		detail.findViewById(R.id.btn_discount_1).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "您已经投过票了".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The refused second vote leaves "不值" at 0.
		assertEquals("不值(0)", text(detail, R.id.btn_discount_1));

		detail.findViewById(R.id.btn_phone).performClick();
		// The phone button starts a tel: intent carrying the shop's number.
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals("tel:0551-62000001", dial.getData().toString());
		detail.findViewById(R.id.btn_address).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		// The address button opens the app's /map page with loc as "lat,lng" to six decimals.
		assertEquals("/map", map.getData().getPath());
		assertEquals("31.866000,117.277500", map.getData().getQueryParameter("loc"));
		// The first item from q_() opens shop 1 through the view c() returns.
		detail.q_().getItem(0).c().performClick();
		assertEquals("lsapp://cn.dordator.lbs/shop?id=1", shadowOf(detail).getNextStartedActivity().getData().toString());
	}

	// ---- rules ----

	@Test
	public void couponFiltersAndIdsGoToTheServer() throws Exception {
		Activity main = Start.launch(null);
		// the daemon the start asked for puts the base parameters' coupon types in memory
		final DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent next; (next = shadowOf(AppContext.instance).getNextStartedService()) != null;) {
					daemon.onStartCommand(next, 0, 1);
				}
				return AppContext.hasInMemory("app.data._base_coupon_type");
			}
		});
		Q.openPage(main, "coupon_search", "sort=1");
		final CouponListActivity search = (CouponListActivity) next();
		waitForTitle(search, "优惠券列表(4)");
		View bar = search.findViewById(R.id.filter_bar);
		// button2 shows the current coupon type, "餐饮美食" for sort=1.
		assertEquals("餐饮美食", text(bar, android.R.id.button2));
		((android.widget.Spinner) bar.findViewById(R.id.spinner2)).setSelection(2);
		waitForTitle(search, "优惠券列表(2)");
		assertEquals("2", search.getIntent().getData().getQueryParameter("sort"));
		assertEquals("休闲娱乐", text(bar, android.R.id.button2));

		// a shop's coupons, several ids (a hot area) and one id reach the server; expired ones stay out
		Q.openPage(main, "shop", "id=4");
		final Activity shop = next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shop.findViewById(R.id.btn_coupon).getTag() != null;
			}
		});
		// Shop 4's coupon button opens a list of its two coupons.
		shop.findViewById(R.id.btn_coupon).performClick();
		waitForTitle(next(), "优惠券列表(2)");
		Q.openPage(main, "coupon_list", "id=3&id=4&id=7&orderby=distance ASC");
		Activity byIds = next();
		waitForTitle(byIds, "优惠券列表(2)");
		// A list opened by ids has no filter bar.
		assertEquals(View.GONE, byIds.findViewById(R.id.filter_bar).getVisibility());
		Q.openPage(main, "coupon_list", "id=4");
		waitForTitle(next(), "优惠券列表(1)");
	}

	// ---- helpers ----

	/** Coupon 2, once its text has come. */
	static CouponActivity openHotpotCoupon(Activity main) throws Exception {
		Q.openPage(main, "coupon", "id=2");
		final CouponActivity detail = (CouponActivity) next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The poll waits for the coupon's own text, so callers get a filled detail.
				return texts(detail).contains("火锅锅底免费");
			}
		});
		return detail;
	}

	/**
	 * Starts the app afresh on each call, then waits for the favourite label, the absence of the
	 * placeholder "暂无介绍" and more than 8 texts before pressing download, so the detail has loaded.
	 */
	static CouponDownloadActivity openDownload(int id) throws Exception {
		Activity main = Start.launch(null);
		Q.openPage(main, "coupon", "id=" + id);
		final CouponActivity detail = (CouponActivity) next();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(detail, R.id.btn_favorite) != null && !texts(detail).contains("暂无介绍") && texts(detail).size() > 8;
			}
		});
		detail.findViewById(R.id.btn_download).performClick();
		return (CouponDownloadActivity) next();
	}

	static void phone(Activity activity, String number) {
		((EditText) activity.findViewById(R.id.phone).findViewById(android.R.id.text2)).setText(number);
	}

	/** Logs in through the login dialog the gate showed. */
	static void login(Activity activity, String name, String password) throws Exception {
		// Idling first lets the dialog the gate posted be shown before getLatestAlertDialog reads
		// it.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText(name);
		((EditText) dialog.findViewById(android.R.id.text2)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppContext.isLoggedIn();
			}
		});
		// This last idle runs what the login set off, such as a pending action, before the caller
		// goes on.
		idle();
	}

	/** Taps the list row or the view that shows the text. */
	static void click(Activity activity, String text) throws Exception {
		// Rows are built from the adapter, so rows scrolled off screen are found too; the first
		// row holding the text is clicked with its position and id. With no list or no match, the
		// window's views are searched for a TextView with exactly that text, and the nearest
		// clickable view at or above it is clicked.
		ListView lv = listView(activity);
		for (int i = 0; lv != null && i < lv.getCount(); i++) {
			if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		View view = find(activity.getWindow().getDecorView(), text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		idle();
	}

	/** The texts of every row of the screen's list, shown or not. */
	static List<String> rows(Activity activity) {
		List<String> texts = new ArrayList<String>();
		ListView lv = listView(activity);
		// Every row is built from the adapter whether or not it is on screen.
		for (int i = 0; i < lv.getCount(); i++) {
			texts.addAll(texts(lv.getAdapter().getView(i, null, lv)));
		}
		return texts;
	}

	static ListView listView(Activity activity) {
		View list = activity.findViewById(R.id.simple_list);
		// simple_list may be a PullToRefreshListView wrapping the real ListView, which is
		// unwrapped; if the id is absent the result is null, which click treats as no list.
		return list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) list;
	}

	static View find(View view, String text) {
		// Depth-first in child order with exact text equality; the first match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		Start.collectTexts(view, texts);
		return texts;
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		View view = parent.findViewById(id);
		// Null for a missing id or a view that is not a TextView, which the polls read as "not
		// loaded yet".
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	static String title(Activity activity) {
		return text(activity, R.id.gd_action_bar_title);
	}

	static void idle() {
		// idle runs the tasks due now and does not move the looper's clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity last started, as Android would. */
	static Activity next() throws Exception {
		// Idling first runs the startActivity the last action posted; the intent is resolved
		// through the package manager to its manifest class and built through create, start and
		// resume.
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static void waitForTitle(final Activity activity, final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return title.equals(title(activity));
			}
		});
	}

	/** Runs the main looper until the condition holds (the server's answers arrive on it). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 10 s of wall time; each round moves the looper clock 100 ms so delayed
		// tasks run, then sleeps 20 ms so background threads can post their answers.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
