/*
 * Hosts a Cordova web view that loads either the bundled asset index page or, when a "pkg" extra
 * is given, an index.html from a directory that PackageManager prepares for that package. If the
 * resolved directory is empty, it retries a few times and then finishes. onCreate overlays a
 * loading layout that is removed about 4.5 seconds later, copies the API client's cookies into the
 * WebView cookie store, and registers a receiver. That receiver runs a callback parked by
 * runAfterLogin once a login-success broadcast arrives. Exiting goes through endActivity, which
 * may ask for confirmation using text from the spinner plugin; onDestroy unregisters the receiver
 * and unmounts the package.
 */
package cn.dordator.lbs.apps;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import jp.fenrotra.phonegap.plugin.wizSpinner.WizSpinnerPlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.jdeferred.DoneCallback;
import org.jdeferred.impl.DeferredObject;

public class CordovaAppActivity extends CordovaActivity {

	public UMSocialService socialService;
	private String packageName;
	private String startPath;
	/**
	 * Counts the retries allowed after an empty path; the post-decrement check passes for 5, 4, 3,
	 * 2 and 1, giving five retries (six attempts in all) before finish() is called.
	 */
	private int retryCount = 5;
	RelativeLayout loadingLayout;
	/**
	 * Only a broadcast whose data parses to the login-success action runs the parked callback; any
	 * other broadcast leaves it waiting.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getData() != null
					&& Cast.LOGIN_SUCCESS == Q
							.parseAction(intent.getData())) {
				if (pendingCallback != null) {
					pendingCallback.onInvoke();
				}
				// Cleared after running so that a later login broadcast does not invoke the same
				// action again.
				pendingCallback = null;
			}
		}
	};
	private DoneCallback<String> urlCallback = new DoneCallback<String>() {
		@Override
		public void onDone(String url) {
			Log.i("CordovD", "url==sdddfile://" + url + startPath);
			if (TextUtils.isEmpty(url)) {
				Log.i("CordovD", "wwwRoot===" + url + startPath);
				// Passing this same callback back in shares retryCount across every attempt.
				if (retryCount-- > 0){
					bindPackageCallback(this);
				}
				else
					finish();
			} else {
				Log.i("CordovD", "urlSSSfile://" + url + startPath);
				CordovaAppActivity.this.loadUrl("file://" + url + "/index.html" + startPath);

			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the loading layout is added to root and before any URL is loaded.
		super.init();
		boolean hasSplashScreenConfig = true;
		loadingLayout = (RelativeLayout) View.inflate(this,
				R.layout.v_loadingnew, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		loadingLayout.setLayoutParams(params);
		root.addView(loadingLayout);
		try {
			WebViewDatabase.getInstance(CordovaAppActivity.this).clearHttpAuthUsernamePassword();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Defaults apply only when the caller set neither a background colour nor a splash screen;
		// the reflective write sets CordovaActivity's backgroundColor field to white, and the
		// white colour is also put into the intent extras.
		hasSplashScreenConfig = !(getIntent()
				.hasExtra("backgroundcolor") || getIntent().hasExtra(
				"splashscreen"));
		if (hasSplashScreenConfig) {
			Q.setField(CordovaActivity.class, CordovaAppActivity.this,
					"backgroundColor", Color.WHITE);
			getIntent().putExtra("backgroundcolor", Color.WHITE);
		}

		packageName = getIntent().getStringExtra("pkg");
		startPath = getIntent().getStringExtra("path");
		Log.i("CordovD", "pkg==" + packageName);
		Log.i("CordovD", "path==" + startPath);
		// Normalised to an empty string so it can be appended to every URL without producing
		// "null".
		if (TextUtils.isEmpty(startPath)) {
			startPath = "";
		}

		if (hasSplashScreenConfig) {
			UIHelper.applyDefaultStyle((Context) this);
		}

		syncCookies();
		Q.registerReceiver(this, Cast.LOGIN_SUCCESS, "login_success", finishReceiver);
		// Without a package, the asset page loads at once; otherwise loading waits for the
		// asynchronous package preparation.
		if (TextUtils.isEmpty(packageName)) {
			loadIndexPage();
		} else {
			bindPackageCallback(urlCallback);
		}
		// Hide the loading view after a fixed delay
		Q.runInBackground(new Runnable() {

			@Override
			public void run() {

				try {
					// An interruption is swallowed, so the loading view is removed early in that
					// case; the removal is posted to the UI thread because views may only be
					// changed there.
					Thread.sleep(4500);
				} catch (InterruptedException e) {

				}

				Q.runOnUiThread(CordovaAppActivity.this, new Runnable() {

					@Override
					public void run() {
						CordovaAppActivity.this.removeLoadingView();
					}
				});
			}
		});
	}

	public void removeLoadingView() {
		// Nulling the field makes repeated calls do nothing.
		if (null != loadingLayout) {
			root.removeView(loadingLayout);
			loadingLayout = null;
		}
	}

	public void loadIndexPage() {
		loadUrl("file:///android_asset/www/index.html" + startPath);
	}

	private void bindPackageCallback(DoneCallback<String> callback) {
		// 将完成事件的处理器注册到包管理器上
		final DeferredObject<String, Integer, Integer> onComplete = new DeferredObject<String, Integer, Integer>() {
		};
		// Each call builds a fresh deferred, and the callback fires when prepareObb resolves it
		// with a path string.
		onComplete.done(callback);
		PackageManager.getInstance().prepareObb(packageName, onComplete);
	}

	public static void syncCookies() {
		Log.i("CordovD", "syncSession");
		String[] bus = { "news", "api", "wap", "newshop", "m", "my", "food","house" };
		String cookies = ApiClient.getCookie();
		// Each semicolon-separated piece of the cookie string is stored against one fixed host,
		// with an explicit domain attribute appended.
		if (!TextUtils.isEmpty(cookies)) {
			Log.i("CordovD", "isEmpty(cookies)");
			String[] values = cookies.split(";");
			String url="portal.example";
			for (String value : values) {
				Log.i("CordovD", "url="+url);
				Log.i("CordovD", "values="+value+"; domain="
						+ url);
				CookieManager
						.getInstance()
						.setCookie(
								url,
								value + "; domain="
										+ url);
			}
		}
	}

	/**
	 * Holds a single action; a second runAfterLogin call made before login replaces the first.
	 */
	private Utils.VoidCallback pendingCallback;


	private void endActivityNow() {
		// Reaches CordovaActivity's own endActivity, bypassing the confirmation override below.
		super.endActivity();
	}

	/*** 拦截退出 */
	@Override
	public void endActivity() {
		// The activity exits directly unless the spinner plugin is registered and has
		// back-preventing text set.
		CordovaPlugin plugin = appView.pluginManager.getPlugin("WizSpinnerPlugin");
		if (plugin == null || !(plugin instanceof WizSpinnerPlugin)) {
			super.endActivity();
			return;
		}

		WizSpinnerPlugin spinner = (WizSpinnerPlugin) appView.pluginManager
				.getPlugin("WizSpinnerPlugin");
		if (TextUtils.isEmpty(spinner.getBackPreventingText())) {
			super.endActivity();
			return;
		}

		final WizSpinnerPlugin pluginObj = spinner;
		AlertDialog.Builder builder = UIHelper.createAlertDialogBuilder((Context) CordovaAppActivity.this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(spinner.getBackPreventingTitle());
		builder.setMessage(spinner.getBackPreventingText());
		// The negative button clears the preventing text and then exits; the neutral button only
		// dismisses the dialog, so the activity stays open.
		builder.setNegativeButton(spinner.getBackPreventingNegative(),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pluginObj.clearPreventingText();
						endActivityNow();
					}
				});
		builder.setNeutralButton(spinner.getBackPreventingNeutral(),
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// No dialog is shown while the activity is already finishing.
		if (isFinishing()) {
			return;
		}

		try {
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful result with data hides the page element whose id is "comment_" followed by
		// the returned order id.
		if (resultCode == RESULT_OK && data != null) {
			String orderId = data.getStringExtra("order_Id");
			this.appView.loadUrl("javascript:document.getElementById('comment_"
					+ orderId + "').style.display='none'");
		}
		if (socialService != null) {
			UMSsoHandler handler = socialService.getConfig().getSsoHandler(
					requestCode);
			if (handler != null) {
				handler.authorizeCallBack(requestCode, resultCode, data);
			}
			// The social service handle serves a single result and is then dropped.
			socialService = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void runAfterLogin(Utils.VoidCallback callback) {
		// When logged in, the callback runs immediately; otherwise it is parked and the login
		// dialog is shown, and finishReceiver runs it after login succeeds.
		if (!AppContext.isLoggedIn()) {
			pendingCallback = callback;
			UIHelper.showLoginDialogDefault((Context) this);
		} else {
			if (callback != null)
				callback.onInvoke();
		}
	}

	@Override
	public void onDestroy() {
		Q.unregisterReceiver(this, finishReceiver);
		// Unmounts only when a package was requested, matching the prepareObb call made during
		// onCreate.
		if (!TextUtils.isEmpty(packageName)) {
			PackageManager.getInstance().unmountObb(packageName, null);
		}
		super.onDestroy();
	}
}
