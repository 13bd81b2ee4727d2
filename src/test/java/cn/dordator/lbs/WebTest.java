package cn.dordator.lbs;

import static cn.dordator.lbs.ShopsTest.await;
import static cn.dordator.lbs.ShopsTest.follow;
import static cn.dordator.lbs.ShopsTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static server.LbsServer.list;
import static server.LbsServer.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.Toast;

import cn.dordator.lbs.apps.CordovaAppActivity;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.CommentEditor;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.LoginActivity;
import cn.dordator.lbs.ui.WebAppActivity;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.LsSharePopWindow2;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.BaseShareContent;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The web jobs as the app opens them, against the replacement server: a web module page with its
 * bridge, the Cordova web app with its plugin, web-app packages, sharing and the comment editor; then
 * the bridge's dispatch rules. Robolectric's WebView loads no page and runs no script, so a test
 * fetches the page the WebView was given and follows its links as the page would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTest extends WithServer {

	@Before
	public void loggedOut() {
		AppContext.logout();
		ApiClient.clearCookie();
	}

	@Test
	public void shopActionPageLoadsWithTheUsersCookiesAndItsBridgeActionsWork() throws Exception {
		// from the shop's list of actions, which opens the page without extras
		WebAppActivity web = openActionPage(false);
		WebView view = (WebView) web.findViewById(R.id.webview);
		assertEquals(URLs.rewrite("http://portal.example/newshop/action/1.html"), shadowOf(view).getLastLoadedUrl());
		bridge(web, links(fetch(shadowOf(view).getLastLoadedUrl())).get("show_login_dialog"));
		ShadowActivity.IntentForResult login = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("/login", 1285), Arrays.asList(login.intent.getData().getPath(), login.requestCode));
		// the screen that declares the route shows the login dialog; logged in, it answers RESULT_OK
		assertEquals(LoginActivity.class.getName(), web.getPackageManager().resolveActivity(login.intent, 0).activityInfo.name);
		Activity screen = Robolectric.buildActivity(LoginActivity.class, new Intent(login.intent)).setup().get();
		// an empty password's message closes the dialog; the screen shows it again with the account kept
		AccountFlow.login("xiaoming", "");
		AccountFlow.idle();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertEquals("xiaoming", ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AccountFlow.login("xiaoming", "123456");
		await(screen::isFinishing);
		shadowOf(web).receiveResult(login.intent, shadowOf(screen).getResultCode(), null);
		// loaded again, now with the session the login left
		String page = fetch(shadowOf(view).getLastLoadedUrl());
		assertTrue(page, page.contains("欢迎, xiaoming"));
		Map<String, String> links = links(page);
		// the page's pictures come through the app's disk cache, a placeholder when one can't be had
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertEquals("image/jpeg", client.shouldInterceptRequest(view, "http://img.portal.example/shop/1.jpg").getMimeType());
		assertEquals("image/png", client.shouldInterceptRequest(view, "http://nowhere.example/1.jpg").getMimeType());

		bridge(web, links.get("reset_title"));
		assertEquals("订餐满100减20", title(web));
		bridge(web, links.get("get_user_info"));
		assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().matches("javascript:.*on_user\\(\\{.*\"username\":\"xiaoming\".*"));
		bridge(web, links.get("close"));
		assertTrue(web.isFinishing());
	}

	@Test
	public void bridgeDispatchesWhatThePageAsksByItsScheme() throws Exception {
		Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/newshop/action/1.html"))
				.setComponent(Q.componentName(".ui.WebAppActivity"));
		WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, page).setup().get();
		// lsapp-action:name_in_snake_case?query calls onHandleActionNameInSnakeCase with the decoded query
		bridge(web, "lsapp-action:reset_title?text=%E6%B4%BB%E5%8A%A8%20%26%20%E4%BC%98%E6%83%A0");
		assertEquals("活动 & 优惠", title(web));
		// the same call through the page's JavaScript interface
		Object js = shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("ActivityBridge");
		Method call = js.getClass().getMethod("bridgeCall", String.class);
		call.setAccessible(true);
		call.invoke(js, "reset_title?text=%E8%AF%84%E8%AE%BA");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("评论", title(web));
		// an unknown action, or none, changes nothing
		bridge(web, "lsapp-action:no_such_action?text=x");
		call.invoke(js, "?text=x");
		assertEquals("评论", title(web));
		assertFalse(web.isFinishing());

		// an alert's own query gives its buttons; a button's app link opens through AppStart
		bridge(web, "lsapp-action:alert?title=%E6%8F%90%E7%A4%BA&text=%E5%8E%BB%E7%9C%8B%E7%9C%8B%E5%95%86%E5%AE%B6&params="
				+ URLEncoder.encode("ok_text=去看看&ok_url=" + URLEncoder.encode("lsapp://cn.dordator.lbs/shop?id=2", "UTF-8"), "UTF-8"));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("去看看", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(web).getNextStartedActivity();
		assertEquals(Q.componentName(".AppStart"), start.getComponent());
		assertEquals("lsapp://cn.dordator.lbs/shop?id=2", String.valueOf(start.getParcelableExtra("uri")));

		// a portal page ending in .app opens in another web page, any other web link in the browser
		bridge(web, "http://portal.example/news/5.app");
		assertEquals(Q.componentName(".ui.WebAppActivity"), shadowOf(web).getNextStartedActivity().getComponent());
		bridge(web, "http://www.example.com/a.app");
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Arrays.asList(Intent.ACTION_VIEW, null), Arrays.asList(browser.getAction(), browser.getComponent()));

		// lsapp-event:name?data is broadcast under its name
		List<Uri> heard = new ArrayList<Uri>();
		Q.registerReceiver(web, 7, "comment_posted", new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getData());
			}
		});
		bridge(web, "lsapp-event:comment_posted?id=3");
		assertEquals(Arrays.asList("3", 7), Arrays.asList(heard.get(0).getQueryParameter("id"), Q.parseAction(heard.get(0))));
	}

	@Test
	public void userInfoAskedWhileLoggedOutLogsInFirstThenOpensTheProfile() throws Exception {
		WebAppActivity web = openActionPage(false);
		bridge(web, "lsapp-action:require_user_info?fields=username,phone");
		Intent login = shadowOf(web).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(web.getPackageManager().resolveActivity(login, 0).activityInfo.name).asSubclass(Activity.class),
				login).setup().get();
		AccountFlow.login("xiaoming", "123456");
		await(screen::isFinishing);
		ShadowActivity.IntentForResult profile = shadowOf(web).getNextStartedActivityForResult();
		assertEquals(Arrays.asList("cn.dordator.lbs.ui.user.ProfileActivity", 1288),
				Arrays.asList(profile.intent.getComponent().getClassName(), profile.requestCode));
		assertEquals(Arrays.asList("app.data.user_username", "app.data.user_phone"), profile.intent.getStringArrayListExtra("fields"));
	}

	@Test
	public void toastActionShowsThePagesTextShortly() throws Exception {
		WebAppActivity web = openActionPage(false);
		bridge(web, "lsapp-action:toast?text=%E6%8A%A5%E5%90%8D%E6%88%90%E5%8A%9F");
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the media store decodes the shared picture
	public void pageAndShopSharesGoThroughThePopupAndAreLogged() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		UMSocialService.postCode = 200;
		int logs = list("share_logs").size();
		WebAppActivity web = openActionPage(true);
		bridge(web, links(fetch(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl())).get("show_share_dialog"));
		// the short link comes from the server and the page's picture is downloaded first
		await(() -> shadowOf(web.getApplication()).getLatestPopupWindow() != null);
		tap(shadowOf(web.getApplication()).getLatestPopupWindow(), "新浪微博");
		await(() -> list("share_logs").size() == logs + 1);
		assertEquals(map("uid", 1L, "platform", "sina", "clazz", "action", "id", 1L), pick(list("share_logs").get(logs)));
		BaseShareContent shared = ((BaseActivity) web).socialService.shareMedia;
		assertTrue(shared.content, shared.content.startsWith("老乡鸡(三孝口店): 订餐满100减20 http://portal.example/s/"));
		assertNotNull(shared.image);

		// the shop itself, from its page
		shop.findViewById(R.id.btn_share).performClick();
		await(() -> shadowOf(web.getApplication()).getLatestPopupWindow() instanceof LsSharePopWindow2);
		tap(shadowOf(web.getApplication()).getLatestPopupWindow(), "微信");
		await(() -> list("share_logs").size() == logs + 2);
		assertEquals(map("uid", 1L, "platform", "weixin", "clazz", "shop", "id", 1L), pick(list("share_logs").get(logs + 1)));
	}

	@After
	public void sharesCancelAgain() {
		UMSocialService.postCode = 40000;
	}

	@Test
	public void commentEditorFromThePagePostsWithThePickedPhoto() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		int comments = list("page_comments").size();
		WebAppActivity web = openActionPage(true);
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		bridge(web, links(fetch(url)).get("show_comment_editor"));
		CommentEditor editor = (CommentEditor) ShadowDialog.getLatestDialog();
		assertTrue(editor.isShowing());
		editor.findViewById(android.R.id.button3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent picker = shadowOf(web).getNextStartedActivityForResult().intent;
		assertEquals(Q.componentName(".ui.news.ImagePickerActivity"), picker.getComponent());
		assertEquals(1, picker.getIntExtra("max_picker", 0));

		// the picker hands back a photo of the media store
		Uri photo = Uri.parse(MediaStore.Images.Media.insertImage(web.getContentResolver(),
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), "photo", ""));
		shadowOf(web).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("media_id", ContentUris.parseId(photo)));
		((EditText) editor.findViewById(R.id.editor)).setText("环境不错, 下次再来");
		editor.findViewById(android.R.id.button2).performClick();
		await(() -> list("page_comments").size() == comments + 1);
		Map<String, Object> posted = list("page_comments").get(comments);
		assertEquals(Arrays.asList(1L, 1L, "环境不错, 下次再来"), Arrays.asList(posted.get("nid"), posted.get("uid"), posted.get("text")));
		assertTrue(String.valueOf(posted.get("pic")).endsWith(".jpg"));
		// the page hears of it through its callback, and lists it when loaded again
		await(() -> shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("javascript:")
				&& shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().contains("on_comment('success'"));
		assertTrue(fetch(url).contains("<li>xiaoming: 环境不错, 下次再来</li>"));
	}

	@Test
	public void commentEditorClosesItsProgressWhenThePickedPhotoIsGone() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		WebAppActivity web = openActionPage(true);
		String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
		bridge(web, links(fetch(url)).get("show_comment_editor"));
		CommentEditor editor = (CommentEditor) ShadowDialog.getLatestDialog();
		editor.findViewById(android.R.id.button3).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent picker = shadowOf(web).getNextStartedActivityForResult().intent;
		// a photo no longer in the media store
		shadowOf(web).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("media_id", 99L));
		((EditText) editor.findViewById(R.id.editor)).setText("环境不错, 下次再来");
		editor.findViewById(android.R.id.button2).performClick();
		android.app.Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress != editor && progress.isShowing());
		await(() -> !progress.isShowing());
	}

	@Test
	public void dingcanWebAppFromTheShopPageLoadsItsPackageAndThePluginDoesItsJobs() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		UMSocialService.postCode = 200;
		int logs = list("share_logs").size();
		shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		ShopsTest.login(shop);
		shop.findViewById(R.id.dingcan_diancan).performClick();
		CordovaAppActivity app = (CordovaAppActivity) follow(shop);
		String url = loaded(app);
		assertTrue(url, url.startsWith("file://") && url.endsWith("/index.html#/dingcan/homepage/1"));
		String page = FileUtils.readFileToString(new File(url.substring(7, url.indexOf('#'))), "UTF-8");
		assertTrue(page.contains("订餐订座 1.0"));

		// the page's links call the plugin with its order, as cordova.exec does
		String order = page.replaceAll("(?s).*var order = (\\{.*?\\});.*", "$1");
		exec(app, "shareOrder", order);
		await(() -> shadowOf(app.getApplication()).getLatestPopupWindow() != null);
		tap(shadowOf(app.getApplication()).getLatestPopupWindow(), "微信");
		await(() -> list("share_logs").size() == logs + 1);
		assertEquals(map("uid", 1L, "platform", "weixin", "clazz", "dingcan", "id", 12L), pick(list("share_logs").get(logs)));
		assertEquals("hi，我在老乡鸡(三孝口店)预定了06月08日 18:30的大厅座位，蜀山区长江西路1号。 不见不散噢！http://shop.example/newshop/show/1【示例手机客户端】",
				app.socialService == null ? null : app.socialService.shareMedia.content);

		exec(app, "goCouponDetail", "{id: " + new JSONObject(order).getString("coupon_id") + "}");
		assertEquals("lsapp://cn.dordator.lbs/coupon?id=1", shadowOf(app).getNextStartedActivityForResult().intent.getDataString());
		exec(app, "setComment", order);
		Intent form = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(Arrays.asList("老乡鸡(三孝口店)", "1", "12"), Arrays.asList(form.getData().getQueryParameter("name"),
				form.getData().getQueryParameter("id"), form.getData().getQueryParameter("orderId")));
		// the posted comment hides the order's comment button
		Activity post = Robolectric.buildActivity(cn.dordator.lbs.app.PostCommentActivity.class, new Intent(form)).setup().get();
		((EditText) post.findViewById(R.id.content)).setText("上菜很快");
		((RatingBar) post.findViewById(R.id.rating)).setRating(4);
		((cn.dordator.lbs.app.PostCommentActivity) post).doPost(null);
		await(post::isFinishing);
		shadowOf(app).receiveResult(form, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		assertEquals("javascript:document.getElementById('comment_12').style.display='none'", loaded(app));
		assertTrue(page.contains("<a id=\"comment_12\""));

		exec(app, "showFullScreenLoading", "");
		assertNotNull(app.findViewById(R.id.loading));
		exec(app, "hideFullScreenLoading", "");
		shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS);
		assertEquals(null, app.findViewById(R.id.loading));

		// leaving asks first when the page set a prompt
		exec(app, "setBackPreventingText", "{text: '订单尚未提交, 确定退出吗?'}");
		exec(app, "exitApp", "");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("订单尚未提交, 确定退出吗?", shadowOf(prompt).getMessage().toString());
		assertEquals("退出", shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}

	@Test
	public void pluginSharesAnOrderWhoseTimeHasNoDateWithoutThePictureTheMediaStoreRefused() throws Exception {
		Robolectric.setupContentProvider(RefusingMediaProvider.class, "media");
		UMSocialService.postCode = 200;
		CordovaAppActivity app = openWebModule("#/orders/my-orders").get();
		loaded(app);
		exec(app, "shareOrder", "{shop_id: '1', shop_name: '老乡鸡(三孝口店)', dinner_time: '18:30',"
				+ " shop_address: '蜀山区长江西路1号', isAdv: 'false', order_id: '12', room: '大厅'}");
		await(() -> shadowOf(app.getApplication()).getLatestPopupWindow() != null);
		tap(shadowOf(app.getApplication()).getLatestPopupWindow(), "微信");
		// the time alone leaves the date out of the text
		assertEquals("hi，我在老乡鸡(三孝口店)预定了蜀山区长江西路1号。 不见不散噢！http://shop.example/newshop/show/1【示例手机客户端】",
				app.socialService == null ? null : app.socialService.shareMedia.content);
	}

	@Test
	public void fullScreenLoadingIsRemovedThreeSecondsLaterWhenThePageDoesNotHideIt() throws Exception {
		CordovaAppActivity app = openWebModule("#/orders/my-orders").get();
		loaded(app);
		exec(app, "showFullScreenLoading", "");
		assertNotNull(app.findViewById(R.id.loading));
		shadowOf(Looper.getMainLooper()).idleFor(3200, TimeUnit.MILLISECONDS);
		assertEquals(null, app.findViewById(R.id.loading));
	}

	@Test
	public void pluginLoginAnswersThePageWhenTheUserHasLoggedIn() throws Exception {
		CordovaAppActivity app = openWebModule("#/orders/my-orders").get();
		loaded(app);
		CallbackContext callback = new CallbackContext("WizSpinnerPlugin1", view(app));
		view(app).pluginManager.getPlugin("WizSpinnerPlugin").execute("showLogin", new JSONArray(), callback);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(callback.isFinished());
		// the activity's own wait for a login, whose receiver is now registered
		boolean[] ran = new boolean[1];
		app.runAfterLogin(() -> ran[0] = true);
		ShopsTest.login(app);
		assertTrue(callback.isFinished());
		assertTrue(ran[0]);
	}

	@Test
	public void aPluginGetsTheResultOfTheScreenItStarted() throws Exception {
		CordovaAppActivity app = openWebModule("#/orders/my-orders").get();
		loaded(app);
		int[] result = new int[1];
		CordovaPlugin picker = new CordovaPlugin() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent intent) {
				result[0] = resultCode;
			}
		};
		app.startActivityForResult(picker, new Intent(Intent.ACTION_PICK), 7);
		shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
		assertEquals(Activity.RESULT_OK, result[0]);
	}

	@Test
	public void webAppPackageIsUpdatedFromTheServerAndUsedTheNextTime() throws Exception {
		int checks = list("webapp_upgrades").size();
		ActivityController<CordovaAppActivity> first = openWebModule("#/orders/my-orders");
		assertTrue(loaded(first.get()).endsWith("/index.html#/orders/my-orders"));
		// the update is checked in the background and waits beside the package until it is opened again
		await(() -> new File(AppContext.externalDataDir, "apps/dingcan.obb.new").exists()
				&& !new File(AppContext.externalDataDir, "apps/dingcan.obb.temp").exists());
		assertEquals(checks + 1, list("webapp_upgrades").size());
		// asked with the hash of the package on the device (its meta is written first), so a patch comes
		assertEquals("diff", list("webapp_upgrades").get(checks).get("type"));
		first.pause().stop().destroy();
		String next = loaded(openWebModule("#/orders/my-orders").get());
		assertTrue(FileUtils.readFileToString(new File(next.substring(7, next.indexOf('#'))), "UTF-8").contains("订餐订座 1.1"));
	}

	// ---- helpers ----

	/** Opens the web module as Q.openWebModule does (the my tab's orders, the shop page's ordering). */
	static ActivityController<CordovaAppActivity> openWebModule(String path) throws Exception {
		Q.openWebModule(RuntimeEnvironment.getApplication(), "dingcan", path);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity(CordovaAppActivity.class, intent).setup();
	}

	/** The URL the Cordova app loaded last, once it has one; the page then reports it finished. */
	static String loaded(CordovaAppActivity app) throws Exception {
		await(() -> shadowOf(view(app)).getLastLoadedUrl() != null);
		shadowOf(view(app)).performSuccessfulPageLoadClientCallbacks();
		return shadowOf(view(app)).getLastLoadedUrl();
	}

	/** The Cordova app's web view (CordovaActivity gives it id 100). */
	static CordovaWebView view(CordovaAppActivity app) {
		return (CordovaWebView) app.findViewById(100);
	}

	/** A call of the page's script: cordova.exec(ok, fail, "WizSpinnerPlugin", action, [arg]). */
	static void exec(CordovaAppActivity app, String action, String arg) throws Exception {
		view(app).pluginManager.exec("WizSpinnerPlugin", action, "WizSpinnerPlugin" + action,
				arg.isEmpty() ? "[]" : new JSONArray().put(new JSONObject(arg)).toString());
		shadowOf(Looper.getMainLooper()).idle();
	}


	static Activity shop;

	/**
	 * Opens shop 1 and its action: logged in, from the title strip (the page gets the action's id
	 * and shop); logged out, from the list of actions (no extras).
	 */
	static WebAppActivity openActionPage(boolean loggedIn) throws Exception {
		shop = Start.launch("lsapp://cn.dordator.lbs/shop?id=1");
		await(() -> ((ViewGroup) shop.findViewById(R.id.vp)).getChildCount() > 0);
		if (loggedIn) {
			ShopsTest.login(shop);
			((ViewGroup) shop.findViewById(R.id.vp)).getChildAt(0).performClick();
			return (WebAppActivity) follow(shop);
		}
		shop.findViewById(R.id.action).performClick();
		Activity actions = follow(shop);
		((ListView) actions.findViewById(R.id.listview)).performItemClick(null, 0, 0);
		return (WebAppActivity) follow(actions);
	}

	/** The page at the URL, fetched with the cookies the app gave the WebView for it. */
	static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String cookie = CookieManager.getInstance().getCookie(url);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		return IOUtils.toString(c.getInputStream(), "UTF-8");
	}

	/** The page's bridge links by action (or event) name. */
	static Map<String, String> links(String page) {
		Map<String, String> links = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("lsapp-(?:action|event):([a-z_]+)[^\"']*").matcher(page);
		while (m.find()) {
			links.put(m.group(1), m.group());
		}
		return links;
	}

	/** Taps the share popup's item with the label. */
	static void tap(PopupWindow popup, String label) {
		popup.getContentView().findViewWithTag(label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fields uid, platform, clazz and id of a share log. */
	static Map<String, Object> pick(Map<String, Object> log) {
		return map("uid", log.get("uid"), "platform", log.get("platform"), "clazz", log.get("clazz"), "id", log.get("id"));
	}

	/** A media store that takes no image, as without the storage permission. */
	public static class RefusingMediaProvider extends MediaProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}
	}

	/**
	 * Android's media store as far as the app uses it (Robolectric has none): images inserted with
	 * their file, found by _id or title, opened by URI.
	 */
	public static class MediaProvider extends ContentProvider {
		final List<Object[]> rows = new ArrayList<Object[]>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			final File file = new File(getContext().getCacheDir(), "media/" + (rows.size() + 1) + ".jpg");
			String title = values.containsKey(MediaStore.MediaColumns.TITLE) ? MediaStore.MediaColumns.TITLE
					: MediaStore.MediaColumns.DISPLAY_NAME;
			rows.add(new Object[] { (long) rows.size() + 1, file.getPath(), values.getAsString(title) });
			Uri inserted = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
			// the file behind the URI (Robolectric's ParcelFileDescriptor fails on Java 17)
			ShadowContentResolver resolver = Shadow.extract(getContext().getContentResolver());
			resolver.registerOutputStreamSupplier(inserted, () -> open(file, true));
			resolver.registerInputStreamSupplier(inserted, () -> open(file, false));
			return inserted;
		}

		@SuppressWarnings("unchecked")
		static <T> T open(File file, boolean write) {
			try {
				return (T) (write ? FileUtils.openOutputStream(file) : FileUtils.openInputStream(file));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			int column = selection == null ? -1 : selection.startsWith(BaseColumns._ID) ? 0 : 2;
			for (Object[] row : rows) {
				if (column < 0 || String.valueOf(row[column]).equals(args[0])) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						values[i] = projection[i].equals(BaseColumns._ID) ? row[0] : projection[i].equals(MediaStore.MediaColumns.DATA) ? row[1] : row[2];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 1;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public boolean onCreate() {
			return true;
		}
	}

	/** The page navigates to the URL: the WebView asks its client, as the page's link or script would. */
	static void bridge(WebAppActivity web, String url) {
		WebView view = (WebView) web.findViewById(R.id.webview);
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
