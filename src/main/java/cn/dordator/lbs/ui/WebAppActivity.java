/*
 * Hosts a web page inside a WebView and lets the page drive native screens through a small URI
 * protocol. Page navigations reach handleUri through webEventListener, which routes each URI by
 * scheme to page actions, broadcasts, intents or external viewers. Page actions go through
 * ActivityBridge.bridgeCall, which reflectively calls the matching public onHandleAction* method
 * on the UI thread with the decoded query map. Results go back to the page as javascript: URLs
 * built by callJsFunction, and evaluateJs can also read a value back through the bridge. The
 * loading and reload overlays, with a 10-second timeout, show page-load state, and login results
 * come back through onActivityResult by request code.
 */
package cn.dordator.lbs.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.CommentEditor;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.LsWebView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.update.download.ApkDownloader;

import greendroid.widget.ActionBarItem;
import greendroid.widget.d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class WebAppActivity extends BaseActivity {
	/**
	 * Posted by showNoNetwork with a 10-second delay; if the loading overlay is still visible when
	 * it fires, the load is treated as stalled and the reload screen is shown instead.
	 */
	Runnable loadingTimeout = new Runnable() {
		@Override
		public void run() {
			if (aQuery.find(R.id.screen_loading).getView().getVisibility() == View.VISIBLE) {
				startWorkerThread();
			}
		}
	};

	/**
	 * Receives navigations, page-finished and error events from the LsWebView; returning true for
	 * an empty URL or from handleUri tells the view the URI was handled here.
	 */
	LsWebView.EventListener webEventListener = new LsWebView.EventListener() {
		@Override
		public boolean onHandleProcessContentUri(WebView sender, String url) {
			boolean b = false;
			if (TextUtils.isEmpty(url)) {
				b = true;
			} else {
				Uri uri = Uri.parse(url);
				b = handleUri(uri);
			}
			return b;
		}

		@Override
		public void onHandlePageLoad(WebView sender, String url) {
			if (!url.equals(reloadUrl)) {
				// An error reported by onHandleError since the last finished page means the
				// finished page is the error page, so the reload screen is shown; the code is then
				// reset so the next good load hides the overlays.
				if (lastErrorCode != 0) {
					startWorkerThread();
					lastErrorCode = 0;
				} else {
					isNetworkConnected();
				}
			}
		}

		// Last error code reported by the WebView; 0 means no error since the last finished page.
		int lastErrorCode = 0;

		@Override
		public void onHandleError(WebView sender, int errorCode, String desc, String failingUrl) {
			lastErrorCode = errorCode;
		}
	};

	private String shopName = "";

	/**
	 * Reports comment-editor events to the page function stored in commentCallback; for example a
	 * successful post calls cb('success',{"target_id":..,"reply_to":..,"text":..}), and a failure
	 * adds "fail_msg" and passes 'fail'.
	 */
	CommentEditor.EventListener commentListener = new CommentEditor.EventListener() {
		@Override
		public void onResultReceived(CommentEditor sender, Result result) {
			if (result.isSuccess()) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("target_id", sender.getTargetId());
				params.put("reply_to", sender.getCommentId());
				params.put("text", sender.getText());
				callJsFunction(commentCallback, "'success',"
						+ StringUtils.toJson(params));
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("target_id", sender.getTargetId());
				params.put("reply_to", sender.getCommentId());
				params.put("text", sender.getText());
				params.put("fail_msg", result.getMessageString());
				callJsFunction(commentCallback,
						"'fail'," + StringUtils.toJson(params));
			}
		}

		@Override
		public void onDismissed(CommentEditor sender, boolean submitted) {
			// Dismiss events are only sent when the page supplied a callback; 'submit' carries the
			// same fields as a result, while 'dismiss' passes null.
			if (!TextUtils.isEmpty(commentCallback)) {
				if (submitted) {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("target_id", sender.getTargetId());
					params.put("reply_to", sender.getCommentId());
					params.put("text", sender.getText());
					callJsFunction(commentCallback, "'submit',"
							+ StringUtils.toJson(params));
				} else {
					callJsFunction(commentCallback, "'dismiss',null");
				}
			}
		}
	};

	class ActivityBridge {
		private String bridgeResult;
		/**
		 * A fair lock guards the single result slot shared by the JavaScript thread, which writes
		 * it, and the UI thread, which reads it.
		 */
		private ReentrantLock resultLock = new ReentrantLock(true);

		/**
		 * Called by the page script that evaluateJs injects; if the lock can't be taken within 500
		 * ms the value is dropped, so the reader then sees null.
		 */
		@JavascriptInterface
		public void saveBridgeRet(String value) {
			try {
				if (resultLock.tryLock(500, TimeUnit.MILLISECONDS)) {
					bridgeResult = value;
					resultLock.unlock();
				}
			} catch (InterruptedException e) {
				// On interruption the value is still stored, without holding the lock.
				Utils.reportError(AQUtility.getContext(), e);
				bridgeResult = value;
			}
		}

		/**
		 * Returns the stored value once and clears the slot, so a stale result is never read by a
		 * later evaluateJs call.
		 */
		public String takeBridgeResult() {
			resultLock.lock();
			String retval = bridgeResult;
			bridgeResult = null;

			// Releases every hold this thread has, so the lock is always fully free for the next
			// writer even if it was entered more than once.
			while (resultLock.getHoldCount() > 0) {
				resultLock.unlock();
			}

			return retval;
		}

		/**
		 * Entry point for page actions, called from JavaScript or from handleUri for lsapp-action
		 * URIs; a null or empty string, or one whose action part is empty, does nothing.
		 */
		@JavascriptInterface
		public void bridgeCall(String uri) {
			if (TextUtils.isEmpty(uri)) {
				uri = "";
			}
			int index = uri.indexOf('?');
			String query = "";
			String action = uri;
			// Splits at the first '?': "alert?title=A" gives action "alert" and query "title=A",
			// while "close?" gives action "close" and an empty query.
			if (index >= 0) {
				action = uri.substring(0, index);
				if (index + 1 < uri.length()) {
					query = uri.substring(index + 1);
				} else {
					query = "";
				}
			}
			if (TextUtils.isEmpty(action)) {
				return;
			}

			// The resulting name must match a public method of this class taking one Map; the call
			// runs on the UI thread because the handlers touch views.
			final String methodName = "onHandleAction"
					+ StringUtils.toCamelCase(action, true);
			final Map<String, String> params = StringUtils
					.parseQueryDecoded(query, true);
			// dispatches to the matching onHandleAction* method on the UI thread
			Q.runOnUiThread(WebAppActivity.this, new Runnable() {
				@Override
				public void run() {
					Q.invokeMethod(WebAppActivity.this.getClass(),
							WebAppActivity.this, methodName,
							new Class<?>[] { Map.class },
							new Object[] { params });

				}
			});
		}

	}

	/**
	 * Set by the page's enableNavbarBack action; when true the action-bar home button behaves like
	 * the back key, so the page's on_back_pressed hook gets a chance to handle it.
	 */
	boolean navbarBackEnabled = false;

	/**
	 * Steps run in order: the refresh item is added before other items are set up, the bridge is
	 * registered before the first load, and cookies are synced before loadUrl so the first request
	 * carries the session.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		refreshItem = (d) addActionBarItem(
				ActionBarItem.Type.Refresh);
		setContentLayout(R.layout.activity_webapp);

		// A missing extras bundle is replaced by an empty one so the lookups below fall back to
		// their defaults.
		Bundle extra = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
		// Defaults to -1 when no "action_Id" extra is given; the share dialog only opens when this
		// is not -1.
		actionId = Double.parseDouble(extra.getString("action_Id", "-1"));
		shopName = extra.getString("shop_Name");

		// The reload view is bound to onHandleReloadClicked by its name through reflection, so
		// renaming that public method breaks the click silently.
		aQuery.find(R.id.screen_reload)
				.clicked(this, "onHandleReloadClicked");

		commentEditor = new CommentEditor(this);
		commentEditor.setEventListener(commentListener);

		webView = (LsWebView) aQuery.find(R.id.webview)
				.getView();
		webView.setEventListener(webEventListener);
		webView.getSettings().setAppCacheEnabled(true);
		// The name "ActivityBridge" is the global the injected scripts in evaluateJs call, so the
		// two must stay the same.
		webView.addJavascriptInterface(bridge = new ActivityBridge(),
				"ActivityBridge");

		syncCookies();
		loadUrl(getIntent().getDataString());
	}

	
	@Override
	protected View createContentView() {
		return webView;
	}

	/**
	 * Empty URIs are ignored; when no network is reported the reload screen is shown instead of
	 * loading, otherwise the loading overlay and its timeout start and the rewritten URL is
	 * loaded.
	 */
	private void loadUrl(String actionUri) {
		if (!TextUtils.isEmpty(actionUri)) {
			if (!AppContext.isNetworkAvailable()) {
				startWorkerThread();
			} else {
				showNoNetwork();

				// currentUrl keeps the last requested URI, which the page's reloadPage action with
				// type "2" reloads.
				currentUrl = actionUri;
				reloadUrl = null;
				if (actionUri.equals(reloadUrl)) {
					webView.reload();
				} else {
					webView.loadUrl(URLs.rewrite(actionUri));
				}
			}
		}
	}

	/**
	 * While the page has set a right navbar button, any action-bar item click calls the page's
	 * stored callback with {"text": item title}; otherwise the click reloads the page.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (rightNavItem != null && rightNavParams != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("text", Utils.toSafeString(item.b()));
			callJsFunction(rightNavParams.get("callback"),
					StringUtils.toJson(params));
			return true;
		} else {
			onHandleReloadClicked(null);
			return true;
		}
	}

	/**
	 * Falls back to the base behaviour unless the page enabled back navigation.
	 */
	@Override
	public boolean onHandleActionBarHomeClick() {
		if (navbarBackEnabled) {
			onBackPressed();
			return true;
		} else {
			return super.onHandleActionBarHomeClick();
		}

	}

	@Override
	protected void onDestroy() {
		// The pending timeout is removed before teardown so it can't touch views after destroy;
		// the WebView is released after super and the field cleared.
		aQuery.find(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeout);
		super.onDestroy();
		webView.release();
		webView = null;
	}

	/**
	 * Shows the loading overlay, hides the reload screen and restarts the 10-second stall timeout.
	 */
	private void showNoNetwork() {
		refreshItem.a(true);
		// Removing first means repeated calls restart the 10 seconds instead of queuing several
		// timeouts.
		aQuery.find(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeout);
		aQuery.find(R.id.screen_loading)
				.visible();
		aQuery.find(R.id.screen_reload)
				.gone();
		
		aQuery.find(R.id.screen_loading).getView()
				.postDelayed(loadingTimeout, 10000);
	}

	/**
	 * Hides both overlays and cancels the stall timeout; used once a page finishes or the page
	 * asks to hide loading.
	 */
	private void isNetworkConnected() {
		refreshItem.a(false);
		aQuery.find(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeout);
		aQuery.find(R.id.screen_loading)
				.gone();
		aQuery.find(R.id.screen_reload)
				.gone();
	}

	/**
	 * Shows the reload screen in place of the loading overlay and cancels the timeout; used for no
	 * network, load errors and stalls.
	 */
	private void startWorkerThread() {
		refreshItem.a(false);
		aQuery.find(R.id.screen_loading).getView()
				.removeCallbacks(loadingTimeout);
		aQuery.find(R.id.screen_reload)
				.visible();
		aQuery.find(R.id.screen_loading)
				.gone();
	}

	/**
	 * Routes a URI by scheme and always returns true, so URIs with no matching scheme are
	 * swallowed rather than loaded in the WebView; a null URI also counts as handled.
	 */
	private boolean handleUri(final Uri uri) {
		if (uri == null) {
			return true;
		}

		// "lsapp-action:name?query" is rebuilt as "name?query" and dispatched like a bridge call.
		if ("lsapp-action".equals(uri.getScheme())) {
			String arr[] = StringUtils.splitUriPathAndQuery(uri.toString());
			bridge.bridgeCall(arr[0] + "?" + arr[1]);
		} else if ("lsapp-event".equals(uri.getScheme())) {
			// "lsapp-event" URIs are sent as a broadcast with the path as event name and the query
			// as data.
			String arr[] = StringUtils.splitUriPathAndQuery(uri.toString());
			String eventName = arr[0];
			String eventData = arr[1];
			Q.sendBroadcast(this, eventName, eventData);
		} else if ("javascript".equals(uri.getScheme())) {
			// javascript: URIs run in the current page.
			webView.loadUrl(uri.toString());
		} else if ("intent".equals(uri.getScheme())) {
			try {
				// intent: URIs are parsed into an Intent; any failure, such as a malformed URI or
				// no matching activity, is reported and ignored.
				Intent intent = Intent.parseUri(uri.toString(),
						Intent.URI_INTENT_SCHEME);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				// Clearing the component and selector and adding CATEGORY_BROWSABLE leaves the
				// system to resolve the intent from its action, data and categories rather than a
				// named class.
				intent.setComponent(null);
				intent.setSelector(null);
				startActivity(intent);
			} catch (Exception e) {
				Utils.reportError(AQUtility.getContext(), e);
			}
		} else if (getString(R.string.app_schema).equals(uri.getScheme())
				&& "cn.dordator.news".equals(uri.getHost())) {
			// App-scheme URIs for host cn.dordator.news are opened by Q.openUri.
			Q.openUri(this, uri);
		} else if (getString(R.string.app_schema).equals(uri.getScheme())
				&& "cn.dordator.lbs".equals(uri.getHost())) {
			// App-scheme URIs for host cn.dordator.lbs restart the other app's AppStart in a fresh
			// task with the URI as the "uri" extra.
			Intent it = new Intent();
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.putExtra("uri", uri);
			it.setComponent(new ComponentName("cn.dordator.lbs",
					"cn.dordator.lbs.AppStart"));
			try {
				startActivity(it);
			} catch (Exception e) {
				// If that app can't be started, a dialog offers to download and install it.
				AlertDialog.Builder dlg = UIHelper.createAlertDialogBuilder(this);
				dlg.setTitle("此功能需要安装掌上万家");
				dlg.setMessage("主要功能：\n·同城消费商家、随时随地查地址、看点评\n"
						+ "·随时随地畅享海量本地优惠券\n" + "·加入会员卡商家会员，享专属折扣\n"
						+ "·查公交、火车、长途，便民出行查询\n" + "·吃喝玩乐购，尽在“掌”握");
				dlg.setPositiveButton("安装", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApkDownloader.startDownload(AppContext.instance, "",
								"掌上万家",
								"http://m.portal.example/lbs.channel.Android_Market.apk",
								null);
					}
				});
				dlg.setNegativeButton("取消", null);
				aQuery.show(dlg.create());
			}
		} else if ("http".equals(uri.getScheme())
				|| "https".equals(uri.getScheme())
				|| "ftp".equals(uri.getScheme())) {
			// Web and FTP links open in an external viewer by default.
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// http or https links on a trusted host whose path contains ".app" are sent to
			// WebAppActivity instead, so they open in another instance of this screen.
			if (("http".equals(uri.getScheme()) || "https".equals(uri
					.getScheme()))
					&& isTrustedHost(uri.getHost())
					&& uri.getPath().contains(".app")) {
				it.setComponent(Q.componentName(".ui.WebAppActivity"));
			}
			startActivity(it);
		}
		return true;
	}

	/**
	 * Accepts portal.example, any subdomain of it, or the host that URLs.rewrite maps the portal
	 * to; "m.portal.example" passes, but "xportal.example" fails because the suffix needs the
	 * leading dot, and a null host fails.
	 */
	private boolean isTrustedHost(String host) {
		String rewritten = Uri.parse(URLs.rewrite("http://portal.example")).getHost();
		return host != null && (host.equals("portal.example")
				|| host.endsWith(".portal.example") || host.equals(rewritten));
	}

	/**
	 * Checks the page currently shown in the WebView, not the URI of the request; a page with no
	 * URL fails.
	 */
	private boolean isTrustedPage() {
		String url = webView.getUrl();
		return url != null && isTrustedHost(Uri.parse(url).getHost());
	}

	/**
	 * Share values kept across the several passes of onHandleActionShowShareDialog.
	 */
	private String shareText;
	private String shareTitle;
	private String shareClazz;
	private String shareClazzId;

	/**
	 * Checked in order: a pending social-service result goes to super, image picks go to the
	 * comment editor, and any other cancelled result leaves the screen through onBackPressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (super.socialService != null) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (requestCode == CommentEditor.PICK_IMAGE_REQUEST_CODE) {
			if (resultCode == RESULT_OK)
				commentEditor.setImageId(data.getLongExtra("media_id", 0));
		} else if (resultCode != RESULT_OK) {
			onBackPressed();
		} else {
			// After a successful login or profile screen, cookies are synced first so the reload
			// carries the new session; 1285 reloads the intent URI, 1286 reloads reloadUrl and
			// 1288 answers a pending requireUserInfo call.
			syncCookies();
			if (requestCode == 1285 && resultCode == RESULT_OK) {
				loadUrl(getIntent().getDataString());
			} else if (requestCode == 1286 && resultCode == RESULT_OK) {
				loadUrl(reloadUrl);
			} else if (requestCode == 1288 && resultCode == RESULT_OK) {
				if (!TextUtils.isEmpty(userInfoCallback)) {
					callJsFunction(userInfoCallback, null);
					// Cleared so the callback fires only once for each request.
					userInfoCallback = null;
				}
			}
		}
	}

	/**
	 * Reloads the last reload target, or the URI the activity was started with when there is none.
	 */
	public void onHandleReloadClicked(View v) {
		String url = reloadUrl;
		loadUrl(TextUtils.isEmpty(url) ? getIntent().getDataString() : url);
	}

	/**
	 * Sets the screen title from "text" and hides the loading and reload overlays.
	 */
	public void onHandleActionResetTitle(Map<String, String> params) {
		setTitle(params.get("text"));
		isNetworkConnected();
	}

	String currentUrl;
	String reloadUrl;

	/**
	 * need_refresh "0" shows the default login dialog; "1" logs in and then reloads reloadUrl
	 * (request 1286); "2", empty or any other value logs in and then reloads the starting URI
	 * (request 1285).
	 */
	public void onHandleActionShowLoginDialog(Map<String, String> params) {
		String reopen = params.get("need_refresh");
		if (TextUtils.isEmpty(reopen)) {
			reopen = "2";
		}

		if ("0".equals(reopen)) {
			UIHelper.showLoginDialogDefault(this);
		} else if ("1".equals(reopen)) {
			UIHelper.goToLogin(this, 1286);
		} else if ("2".equals(reopen)) {
			UIHelper.goToLogin(this, 1285);
		} else {
			UIHelper.goToLogin(this, 1285);
		}
	}

	/**
	 * reload_type "1" reloads reloadUrl and "2" reloads currentUrl, each after 500 ms; empty or
	 * any other value does nothing.
	 */
	public void onHandleActionReloadPage(Map<String, String> params) {
		String reopen = params.get("reload_type");
		if (TextUtils.isEmpty(reopen)) {
			reopen = "0";
		}

		if ("1".equals(reopen)) {
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUrl(reloadUrl);
				}
			}, 500);
		} else if ("2".equals(reopen)) {
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadUrl(currentUrl);
				}
			}, 500);
		}
	}

	/**
	 * Page function waiting for the ProfileActivity result with request code 1288.
	 */
	String userInfoCallback;

	/**
	 * Runs after login; the login state taken before the call decides whether cookies need
	 * syncing, since only a fresh login changes them.
	 */
	public void onHandleActionRequireUserInfo(
			final Map<String, String> params) {
		final boolean called = AppContext.isLoggedIn();
		startLoginFor(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				if (!called) {
					syncCookies();
				}
				if (params.containsKey("callback")) {
					userInfoCallback = Utils.toSafeString(params
							.get("callback"));
				}
				ArrayList<String> keys = new ArrayList<String>();
				if (params.containsKey("fields")) {
					// A comma list such as "mobile, avatar" becomes the keys
					// "app.data.user_mobile" and "app.data.user_avatar".
					String[] arr = params.get("fields").split(",");
					for (String field : arr) {
						keys.add("app.data.user_" + field.trim());
					}
				}
				Intent it = new Intent();
				it.putExtra("prompt", params.get("prompt"));
				it.putStringArrayListExtra("fields", keys);
				it.putExtra("quietly", params.get("quietly"));
				// The result comes back in onActivityResult with code 1288, which then calls
				// userInfoCallback without arguments.
				Q.startActivityForResult(getActivity(), it,
						".ui.user.ProfileActivity",
						1288);
			}
		}, true);
	}

	/**
	 * Runs in several passes on the same map, which it changes: first a short link is fetched,
	 * then the optional image is downloaded, then an image URI is found and the popup opened;
	 * text, title, clazz and clazz_id must all be non-empty or it returns silently.
	 */
	public void onHandleActionShowShareDialog(
			final Map<String, String> params) {
		if (params == null) {
			return;
		}
		shareText = params.get("text");
		shareTitle = params.get("title");
		shareClazz = params.get("clazz");
		shareClazzId = params.get("clazz_id");
		if (TextUtils.isEmpty(shareText) || TextUtils.isEmpty(shareTitle)
				|| TextUtils.isEmpty(shareClazz)
				|| TextUtils.isEmpty(shareClazzId)) {
			return;
		}

		// "_short_link" is added by the background pass below; its presence marks that the link
		// has already been fetched.
		if (params.containsKey("_short_link")) {
			String url = Q.getValue(params,
					"_short_link", String.class);
			if (TextUtils.isEmpty(url)) {
				return;
			}
			shareText += url;

			Uri imageUri = null;

			// The "image" value is a path on the portal, so it is prefixed with the portal root.
			String image = TextUtils.isEmpty(params.get("image")) ? null : "http://portal.example" + params.get("image");
			if (!TextUtils.isEmpty(image)) {
				int screenWidthInDip = (int) AQUtility.pixel2dip(this,
						AppContext.displayMetrics.widthPixels);
				File imgFile = AQUtility.getCacheFile(AQUtility.getCacheDir(this), image);
				// "_image_downloaded" stops a second download; if the file is still absent after
				// one attempt, the launcher icon is used instead.
				if (params.get("_image_downloaded") == null && (imgFile == null || !imgFile.exists())) {
					AlertDialog ad = UIHelper.createProgressDialog(this,
							"正在载入数据, 请稍候...");
					aQuery.progress(ad).download(
							image, imgFile,
							new AjaxCallback<File>() {
								@Override
								public void callback(String url, File object,
										AjaxStatus status) {
									onImageDownloaded(url,
											object, status);
								}

								public void onImageDownloaded(String url,
										File object, AjaxStatus status) {
									super.callback(url, object, status);
									// Marks the download as done, then re-enters this method to
									// continue with the cached file.
									params.put("_image_downloaded", "1");
									onHandleActionShowShareDialog(params);
								}
							});
					return;
				} else if (imgFile.exists()) {
					// The MediaStore title is derived from the image URL, so the same image is
					// found again rather than inserted twice.
					String md5 = cn.dordator.lbs.common.CryptUtils
							.md5Short(image);
					String imageTitle = "cn.dordator.lbs.share_pic_" + md5;
					Cursor mediaQuery = MediaStore.Images.Media.query(
							getContentResolver(),
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { BaseColumns._ID },
							MediaColumns.TITLE + "=?", new String[] { imageTitle }, null);
					int id = 0;
					if (mediaQuery != null) {
						if (mediaQuery.moveToNext()) {
							id = mediaQuery.getInt(0);
						}
						mediaQuery.close();
					}
					// An existing entry is reused by building its content URI from the row id;
					// otherwise the cached file is inserted into the gallery.
					if (id > 0) {
						imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
								.buildUpon().appendPath(id + "").build();
					} else {
						try {
							String url1 = MediaStore.Images.Media.insertImage(
									getContentResolver(),
									imgFile.getAbsolutePath(), imageTitle, "");
							if (!TextUtils.isEmpty(url1)) {
								imageUri = Uri.parse(url1);
							}
						} catch (Exception e) {
							Utils.reportError(AQUtility.getContext(), e);
						}
					}
				}
			}

			// The fallback icon's title combines the package name and the resource id, so the icon
			// is saved to the gallery only once.
			String packageName = getResources().getResourcePackageName(
					R.drawable.ic_launcher);
			String icTitle = packageName + ".drawable."
					+ R.drawable.ic_launcher;
			// Reached when no image was given or it couldn't be turned into a URI; the launcher
			// icon is looked up or written to a private PNG file and inserted.
			if (imageUri == null) {
				Cursor mediaQuery = MediaStore.Images.Media.query(
						getContentResolver(),
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] { BaseColumns._ID },
						MediaColumns.TITLE + "=?", new String[] { icTitle }, null);
				int id = 0;
				if (mediaQuery != null) {
					if (mediaQuery.moveToNext()) {
						id = mediaQuery.getInt(0);
					}
					mediaQuery.close();
				}
				if (id > 0) {
					imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
							.buildUpon().appendPath(id + "").build();
				} else {
					Bitmap icon = BitmapFactory.decodeResource(getResources(),
							R.drawable.ic_launcher);
					FileOutputStream out = null;
					try {
						// 图标文件不存在,保存之
						out = openFileOutput(icTitle,
								Context.MODE_PRIVATE);
						icon.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
						out.close();
						File icFile = getFileStreamPath(icTitle);
						String url1 = MediaStore.Images.Media.insertImage(
								getContentResolver(),
								icFile.getAbsolutePath(), icTitle, "");
						if (!TextUtils.isEmpty(url1)) {
							imageUri = Uri.parse(url1);
						}
					} catch (FileNotFoundException e) {
						Utils.reportError(AQUtility.getContext(), e);
					} catch (IOException e) {
						Utils.reportError(AQUtility.getContext(), e);
					}
				}
			}

			// The app suffix is appended and the popup shown only when the activity was started
			// with an action id; clazz_id must parse as an int.
			if (actionId != -1 && !TextUtils.isEmpty(shareClazz)) {
				shareText += "【掌上万家客户端】";
				UIHelper.showSharePopup(this, shareTitle, shareText, url,
						imageUri, shareClazz, Integer.parseInt(shareClazzId), webView);
			}
		} else {
			// First pass: the link is shortened off the UI thread behind a progress dialog, with
			// the portal root used when "url" is empty.
			AlertDialog ad = UIHelper.showProgressDialog(
					getContext2(), "正在载入数据, 请稍候...");
			final AQuery aq = Q
					.query(getContext2()).progress(ad);
			Q.runInBackground(new Runnable() {
				@Override
				public void run() {
					// The method is re-entered on the UI thread with "_short_link" set, which
					// moves it to the second pass.
					String shortLink = ApiClient.shortenUrl(
							TextUtils.isEmpty(params.get("url")) ? "http://portal.example" :
								params.get("url"), true, false);
					params.put("_short_link", shortLink);
					final Map<String, String> finalParams = params;
					Q.runOnUiThread(null, new Runnable() {
						@Override
						public void run() {
							aq.dismiss();
							onHandleActionShowShareDialog(finalParams);
						}
					});
				}
			});
		}
	}

	public void onHandleActionHideNavbar(Map<String, String> params) {
		q_().setVisibility(View.GONE);
	}

	/**
	 * Only "enable" equal to "1" turns back handling on; anything else turns it off.
	 */
	public void onHandleActionEnableNavbarBack(Map<String, String> params) {
		if ("1".equals(params.get("enable"))) {
			navbarBackEnabled = true;
		} else {
			navbarBackEnabled = false;
		}
	}

	public void onHandleActionShowNavbar(Map<String, String> params) {
		q_().setVisibility(View.VISIBLE);
	}

	/**
	 * Dismisses any dialog shown through aQuery, then offers a download of the newer client.
	 */
	public void onHandleActionShowUpdateAlert(Map<String, String> params) {
		aQuery.dismiss();
		AlertDialog.Builder dlg = UIHelper.createAlertDialogBuilder(this);
		dlg.setTitle("升级提示");
		dlg.setMessage("您的客户端版本不支持该操作, 请升级至最新版本");
		dlg.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApkDownloader.startDownload(AppContext.instance, "",
						"安徽资讯最新版本",
						"http://m.portal.example/news.channel.Android_Market.apk",
						null);
			}
		});
		dlg.setNegativeButton("取消", null);
		aQuery.show(dlg.create());
	}

	/**
	 * "params" holds a nested query string with ok_text/ok_url, cancel_text/cancel_url and
	 * mid_text/mid_url; each URL is passed to handleUri, so buttons can trigger actions, events or
	 * links.
	 */
	public void onHandleActionAlert(Map<String, String> params) {
		aQuery.dismiss();
		AlertDialog.Builder dlg = UIHelper.createAlertDialogBuilder(this);
		dlg.setTitle(params.get("title"));
		dlg.setMessage(params.get("text"));
		String okText = "";
		String okUrl = "";
		// Cancel and middle buttons are added only when their text is given; the positive button
		// is always shown.
		if (!TextUtils.isEmpty(params.get("params"))) {

			Map<String, String> extra = StringUtils.parseQueryDecoded(
					(params.get("params")), true);
			okText = extra.get("ok_text");
			okUrl = extra.get("ok_url");
			final String cancel_text = extra.get("cancel_text");
			final String cancel_url = extra.get("cancel_url");
			final String mid_text = extra.get("mid_text");
			final String mid_url = extra.get("mid_url");
			if (!TextUtils.isEmpty(cancel_text)) {
				dlg.setNegativeButton(cancel_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!TextUtils.isEmpty(cancel_url)) {
									handleUri(Uri.parse(cancel_url));
								}

							}
						});
			}
			if (!TextUtils.isEmpty(mid_text)) {
				dlg.setNeutralButton(mid_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (!TextUtils.isEmpty(mid_url)) {
									handleUri(Uri.parse(mid_url));
								}
							}
						});
			}
		}

		final String fOkUrl = okUrl;
		// The positive button keeps a default label when ok_text is missing.
		okText = TextUtils.isEmpty(okText) ? "确定" : okText;
		dlg.setPositiveButton(okText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!TextUtils.isEmpty(fOkUrl)) {
					handleUri(Uri.parse(fOkUrl));
				}
			}
		});
		aQuery.show(dlg.create());
	}

	/**
	 * Replaces any dialog shown through aQuery with a progress dialog that the user can cancel by
	 * back or by tapping outside.
	 */
	public void onHandleActionShowProgress(Map<String, String> params) {
		aQuery.dismiss();
		ProgressDialog dp = UIHelper.createProgressDialog(this,
				params.get("text"));
		dp.setCancelable(true);
		dp.setCanceledOnTouchOutside(true);
		aQuery.show(dp);
	}

	public void onHandleActionHideProgress(Map<String, String> params) {
		aQuery.dismiss();
	}

	/**
	 * Shows the loading overlay and starts its 10-second timeout.
	 */
	public void onHandleActionShowLoading(Map<String, String> params) {
		showNoNetwork();
	}

	public void onHandleActionToast(final Map<String, String> params) {
		UIHelper.showShortToast(this, params.get("text"));
	}

	CommentEditor commentEditor;

	/**
	 * Page function that receives commentListener events for the editor currently open.
	 */
	String commentCallback;

	/**
	 * Opens the comment editor after login; a missing, non-numeric or zero target_id leaves it
	 * closed, with the parse error reported.
	 */
	public void onHandleActionShowCommentEditor(
			final Map<String, String> params) {
		runAfterLogin(new Utils.VoidCallback() {
			@Override
			public void onInvoke() {
				String targetId = params.get("target_id");
				String replyTo = params.get("reply_to");
				String usePic = params.get("use_pic");
				String api = params.get("api");
				String callback = params.get("callback");
				Long tid = null;
				try {
					tid = Long.parseLong(targetId);
				} catch (Exception e) {
					Utils.reportError(AQUtility.getContext(), e);
				}
				if (tid != null && tid.intValue() != 0) {
					commentEditor.setTargetId(tid.intValue());
					Long rid = null;
					try {
						rid = Long.parseLong(replyTo);
					} catch (Exception e) {
						Utils.reportError(AQUtility.getContext(), e);
					}
					// A reply_to that is missing, unparsable or not positive posts a top-level
					// comment (id 0).
					if (rid != null && rid.intValue() > 0) {
						commentEditor.setCommentId(rid.intValue());
					} else {
						commentEditor.setCommentId(0);
					}
					// The API path defaults to "comment/post"; use_pic "1" shows the editor's
					// extra button.
					if (!TextUtils.isEmpty(api)) {
						commentEditor.setUrlPath(api);
					} else {
						commentEditor.setUrlPath("comment/post");
					}
					if ("1".equals(usePic)) {
						commentEditor.setButtonVisible(true);
					} else {
						commentEditor.setButtonVisible(false);
					}
					commentCallback = callback;
					aQuery.dismiss();
					aQuery.show(commentEditor);
				}
			}
		});
	}

	public void onHandleActionShowNavbarLoading(Map<String, String> params) {
		refreshItem.a(true);
	}

	/**
	 * Hides the loading and reload overlays and cancels the timeout.
	 */
	public void onHandleActionHideLoading(Map<String, String> params) {
		isNetworkConnected();
	}

	public void onHandleActionClose(Map<String, String> params) {
		finish();
	}

	/**
	 * Only pages on a trusted host may start an APK download, and both "title" and "url" are
	 * required.
	 */
	public void onHandleActionInstallApp(Map<String, String> params) {
		if (!isTrustedPage()) {
			return;
		}
		String relName = params.get("title");
		if (!TextUtils.isEmpty(relName)) {
			String url = params.get("url");
			if (!TextUtils.isEmpty(url)) {
				ApkDownloader.startDownload(AppContext.instance, "",
						relName, url, null);
			}
		}
	}

	/**
	 * Trusted pages only; the user fields are read from app config and sent to the callback as one
	 * JSON object.
	 */
	public void onHandleActionGetUserInfo(Map<String, String> params) {
		if (!isTrustedPage()) {
			return;
		}
		String callback = params.get("callback");
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("is_login", AppContext.isLoggedIn());
		info.put("uid", AppContext.getConfigValue("app.data.user_uid"));
		info.put("realname",
				AppContext.getConfigValue("app.data.user_realname"));
		info.put("mobile", AppContext.getConfigValue("app.data.user_mobile"));
		info.put("username",
				AppContext.getConfigValue("app.data.user_username"));
		info.put("nickname",
				AppContext.getConfigValue("app.data._user_nickname"));
		info.put("avatar", AppContext.getConfigValue("app.data.user_avatar"));
		info.put("address", AppContext.getConfigValue("app.data.user_address"));
		if (!TextUtils.isEmpty(callback)) {
			callJsFunction(callback, StringUtils.toJson(info));
		}
	}

	/**
	 * Sends the city name as JSON to the page callback.
	 */
	public void onHandleActionGetCity(Map<String, String> params) {
		String callback = params.get("callback");
		if (!TextUtils.isEmpty(callback)) {
			callJsFunction(callback,
					StringUtils.toJson(AppContext.getCityName(true)));
		}
	}

	/**
	 * Right navbar button set by the page and the params it came with; params' "callback" is
	 * called when an action-bar item is clicked.
	 */
	ActionBarItem rightNavItem;
	Map<String, String> rightNavParams;

	/**
	 * The refresh item is removed first; a second call retitles the existing button instead of
	 * adding another.
	 */
	public void onHandleActionSetNavbarRightButton(Map<String, String> params) {
		q_().removeItem(refreshItem);
		if (rightNavItem == null) {
			rightNavItem = addItem2(params.get("text"));
		} else {
			setItemTitle(rightNavItem, params.get("text"));
		}
		rightNavParams = params;
	}

	/**
	 * Removes the first action-bar item and forgets the page button; with refresh "1" the refresh
	 * item is added back, and any exception from that is ignored.
	 */
	public void onHandleActionClearNavbarRightButton(Map<String, String> params) {
		q_().removeItem(0);
		if (rightNavItem != null) {
			rightNavItem = null;
			rightNavParams = null;
		}
		if ("1".equals(params.get("refresh"))) {
			try {
				q_().addItem(refreshItem);
			} catch (Exception e) {
			}
		}
	}

	d refreshItem;
	
	ActivityBridge bridge;
	LsWebView webView;
	/**
	 * Parsed from the "action_Id" extra; -1 means none was given.
	 */
	double actionId;


	/**
	 * With waitForResult, the script's value is passed to ActivityBridge.saveBridgeRet and read
	 * back after a fixed 200 ms wait on the calling thread; if the page hasn't stored it by then,
	 * null is returned.
	 */
	private String evaluateJs(String js, boolean waitForResult) {
		String retval = null;
		if (waitForResult) {
			webView.loadUrl("javascript:ActivityBridge.saveBridgeRet(" + js
					+ ")");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Utils.reportError(AQUtility.getContext(), e);
			}
			retval = bridge.takeBridgeResult();
		} else {
			webView.loadUrl("javascript:" + js);
		}
		return retval;
	}

	/**
	 * A null or empty callback does nothing; null params become an empty argument list.
	 */
	private void callJsFunction(String callback, String params) {
		if (TextUtils.isEmpty(params)) {
			params = "";
		}
		if (callback == null || callback.length() == 0) {
			return;
		}
		// For callback "cb" and params "{\"a\":1}" this runs
		// ((typeof(cb)!='undefined'||0)&&cb({"a":1})), so a missing function is skipped without a
		// script error.
		evaluateJs(
				"((typeof(" + callback + ")!='undefined'||0)&&" + callback
						+ "(" + params + "))", false);
	}

	/**
	 * The page may handle back itself by defining on_back_pressed; only a result of exactly "1"
	 * stops the default back action.
	 */
	@Override
	public void onBackPressed() {
		String result = evaluateJs(
				"((typeof(on_back_pressed)!='undefined'||0)&&on_back_pressed())+''",
				true);
		if (!"1".equals(result)) {
			super.onBackPressed();
		}
	}
	
	/**
	 * Copies the API client's cookies into the WebView cookie store for the portal.
	 */
	public static void syncCookies() {
		String cookie = ApiClient.getCookie();
		if (!TextUtils.isEmpty(cookie)) {
			// Each ';'-separated part is set on its own; "a=1; b=2" gives "a=1; path=/;
			// domain=.portal.example" and " b=2; path=/; domain=.portal.example", with the leading
			// space kept.
			String[] arr = cookie.split(";");
			for (String item : arr) {
				CookieManager
						.getInstance()
						.setCookie(
								URLs.rewrite("http://portal.example"),
								item
										+ "; path=/; domain=."
										+ "portal.example");
			}
		}
	}

}
