/*
 * Base screen for the app's activities, extended from b_2. It handles startup, login gating and
 * background work, and reapplies theme colours to views. onCreate installs a LayoutInflater
 * factory that records views whose XML attributes point at AppTheme attributes. It also resolves
 * the title, may show a network dialog, and registers a login receiver. When the theme is applied
 * again, onApplyThemeResource replays the recorded attributes onto the live views. Two Handlers
 * send messages through a weakly held callback to onHandleMessage: uiHandler on the main thread
 * and workerHandler on a background looper thread that is started on demand. A single pending
 * callback, stored by runAfterLogin or startLoginFor, runs once when a LOGIN_SUCCESS broadcast
 * arrives.
 */
package cn.dordator.lbs.ui.base.aj;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppManager;
import cn.dordator.lbs.AppUncaughtExceptionHandler;
import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackActivityEvent;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.widget.GJTabBar;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import greendroid.a.b_2;
import greendroid.b.a.a_2;
import greendroid.widget.ActionBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Subclasses customise this screen by overriding getDefaultTitle, onHandleMessage,
 * onNightModeChanged and onHandleActionBarHomeClick; each default here does nothing or returns an
 * empty or false value.
 */
public class BaseActivity extends b_2{

	public static final int CODE_1286 = 1286;
	public static final int CODE_1287 = 1287;
	public static final int CODE_1288 = 1288;
	public static final int CODE_1289 = 1289;
	public static final int CODE_1296 = 1296;
	public static final int CODE_2 = 2;
	public static final int CODE_MAX_INT = Integer.MAX_VALUE;
	public static final int CODE_1 = 1;
	public static final int CODE_770 = 770;
	public static final int CODE_1281 = 1281;
	public static final int CODE_1282 = 1282;
	public static final int CODE_1283 = 1283;
	public static final int CODE_1284 = 1284;
	public static final int CODE_1285 = 1285;

	/**
	 * The lifecycle join points that the tracking aspect (TrackActivityEvent) is woven into.
	 */
	private static final Factory joinPointFactory = new Factory("BaseActivity.java", BaseActivity.class);
	/**
	 * Each StaticPart is built once per class and reused; the matching lifecycle method wraps it
	 * with Factory.makeJP and hands it to TrackActivityEvent before doing anything else.
	 */
	private static final JoinPoint.StaticPart onCreateJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onCreate", "cn.dordator.lbs.ui.base.aj.BaseActivity", "android.os.Bundle", "savedInstanceState", "", "void"), 105);
	private static final JoinPoint.StaticPart onDestroyJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onDestroy", "cn.dordator.lbs.ui.base.aj.BaseActivity", "", "", "", "void"), 591);
	private static final JoinPoint.StaticPart onPauseJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onPause", "cn.dordator.lbs.ui.base.aj.BaseActivity", "", "", "", "void"), 608);
	private static final JoinPoint.StaticPart onResumeJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("4", "onResume", "cn.dordator.lbs.ui.base.aj.BaseActivity", "", "", "", "void"), 637);

	/**
	 * Static and shared by all instances. It maps a bare tag name to the package prefix that
	 * onCreateView found for it. Only non-empty prefixes are stored, so a name that resolves to no
	 * package is looked up again on every inflation.
	 */
	static Map<String, String> classPrefixCache = new HashMap<String, String>();

	protected String title;
	protected Handler uiHandler;
	/**
	 * Volatile because the worker thread assigns it while startWorkerThread polls it from the
	 * calling thread.
	 */
	protected volatile Handler workerHandler;
	/**
	 * Created only once per instance. onCreate can run a second time, and calling setFactory again
	 * on the same inflater throws IllegalStateException, so the null check skips the second
	 * install.
	 */
	protected LayoutInflaterFactory skinFactory;

	public UMSocialService socialService;
	public AQuery aQuery;
	/**
	 * Kept so that onResume can replay onCreate with the same bundle after the network dialog
	 * closes.
	 */
	private Bundle savedState;
	/**
	 * A single slot. A later runAfterLogin or startLoginFor call replaces an earlier callback that
	 * has not yet run.
	 */
	private Utils.VoidCallback pendingCallback;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TrackActivityEvent.aspectOf().traceOnCreate(Factory.makeJP(onCreateJoinPoint, this, this, savedInstanceState));
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		if (skinFactory == null) {
			skinFactory = new LayoutInflaterFactory();
			LayoutInflater.from(this).setFactory(skinFactory);
		}
		// With no connection, the dialog appears before the title or theme is set up. onResume
		// dismisses it once a network is available.
		if(!isNetworkConnected()){
			showNoNetwork();
		}

		if (AppContext.isNightMode()) {
			setTheme(R.style.AppTheme_Night);
		}

		// Built on the main thread, so uiHandler runs its messages there. HandlerCallback passes
		// them on to onHandleMessage.
		uiHandler = new Handler(new HandlerCallback(this));
		if(!TextUtils.isEmpty(getIntent().getStringExtra("title"))){
			title = getIntent().getStringExtra("title");	
		}else{
			if(null!=getIntent().getData() && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("_title"))){
				title = getIntent().getData().getQueryParameter("_title");
			}else{
				title = this.getDefaultTitle();
			}			
		}
		setTitle(title);

		aQuery = Q.query(this);

		// Only when w() reports ActionBar.Type.Normal is the home image replaced. It is the back
		// drawable unless the activity count exceeds CODE_MAX_INT.
		if(this.w() == ActionBar.Type.Normal){
			if (AppManager.getInstance().getActivityCount() > BaseActivity.CODE_MAX_INT) {
				this.setHomeIcon(R.drawable.gd_action_bar_home);				
			}else{
				this.setHomeIcon(R.drawable.action_bar_back);
			}
		}
		
		// onCreate runs on the main thread, so runOnUiThread runs this at once. Subclasses
		// therefore get an initial onNightModeChanged call during super.onCreate, before their own
		// onCreate code continues.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onNightModeChanged(AppContext.isNightMode());
			}
		});
		
		// The action code LOGIN_SUCCESS must match the one loginReceiver checks, or pending
		// callbacks never run.
		Q.registerReceiver(this, Cast.LOGIN_SUCCESS,
				"login_success", loginReceiver);

	}

	/**
	 * dialog and window are shared by showNetDialog, uiHandlerHolder, onResume and onDestroy.
	 * looperThread belongs to startWorkerThread.
	 */
	private Dialog dialog = null;
	private Window window = null ;
	private Thread looperThread= null;

	private void showNoNetwork() {
		Log.i("unConnected","unConnected");
		this.showNetDialog();

    }

	/**
	 * The dialog takes the full screen width and 80% of the height; for a 1080x1920 display that
	 * is 1080x1536. Tapping its root view starts a check that reports progress through
	 * uiHandlerHolder.
	 */
	protected void  showNetDialog(){
		dialog = new Dialog(this, R.style.Dialog_Fullscreen);
		dialog.show();

		window = dialog.getWindow();

		//设置窗口高度和宽度
		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
		WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
		p.width = d.getWidth();    //宽度设置为屏幕宽度
		p.height= (int) (d.getHeight()*0.8); //高度设置为屏幕的0.8
		window.setAttributes(p);

		//窗口居中显示
		window.setGravity(Gravity.CENTER);

		//设置显示内容
		window.setContentView(R.layout.netdialog);

		//设置点击事件
		final RelativeLayout relativeLayout = (RelativeLayout) window.findViewById(R.id.netdia);
		relativeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each tap starts a new thread so that the 2-second wait stays off the main
				// thread. It sends message 1, sleeps, then sends 2 if connected or 3 if not.
				new Thread(new Runnable() {
					@Override
					public void run() {

						try{
							uiHandlerHolder.sendEmptyMessage(1);

							Thread.sleep(2000);

							if(isNetworkConnected()==true){
								uiHandlerHolder.sendEmptyMessage(2);
							}

							else {

								uiHandlerHolder.sendEmptyMessage(3);
							}
				}catch (InterruptedException e){
					e.printStackTrace();
				}
					}
				}).start();

			}
		});
	}

	/**
	 * Created in a field initializer with no looper argument, so it uses the looper of the thread
	 * that constructs the activity. Code 1 shows progress, code 2 calls onResume to re-check the
	 * network, and code 3 restores the retry hint. Case 3 uses the tv, tv1 and pro views cached by
	 * an earlier case 1.
	 */
	public Handler uiHandlerHolder = new Handler() {

		private ProgressBar pro;
		private TextView tv;
		private TextView tv1;

		@Override
		public void handleMessage(Message msg) {
		 switch (msg.what){
		 	case 1 :
				if(window!=null){
					tv = (TextView) window.findViewById(R.id.textView1);
					tv1 = (TextView) window.findViewById(R.id.textView2);
					pro = (ProgressBar)window. findViewById(R.id.pro);
					tv1.setVisibility(View.GONE);
					tv.setText("刷新中...");
					pro.setVisibility(View.VISIBLE);
				}
			 break;
			case 2 :
				onResume();
				break;
			case 3 :
				tv.setVisibility(View.VISIBLE);
				tv1.setVisibility(View.VISIBLE);
				tv.setText("建议点击屏幕重新加载！");

				pro.setVisibility(View.GONE);
				break;
		}
		super.handleMessage(msg);
		}
	};

	/**
	 * Returns true only when an active network exists and reports itself connected. With no active
	 * network, getActiveNetworkInfo returns null and the result is false.
	 */
	private  boolean isNetworkConnected() {
		Context ctx = this;
		//获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Ignores intents with no data Uri. The action is read from the Uri with Q.parseAction. Only
	 * LOGIN_SUCCESS runs the pending callback, and it then clears the slot whether or not a
	 * callback was set.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

		    Uri uri = intent.getData();
			if (uri == null)
				return;

			if (Q.parseAction(uri) == Cast.LOGIN_SUCCESS) {
				if (pendingCallback != null)
					pendingCallback.onInvoke();
				pendingCallback = null;
			}
		}
	};

	/**
	 * 需要先登录后执行的操作
	 * 
	 * @param callback
	 */
	public void runAfterLogin(Utils.VoidCallback callback) {
		// When the user is already logged in, the callback runs at once, and a null callback is
		// skipped. Otherwise the callback is stored and the login dialog is shown; loginReceiver
		// runs it later.
		if (!AppContext.isLoggedIn()) {
			pendingCallback = callback;
			UIHelper.showLoginDialogDefault((Context) this);
		} else if (null != callback)
			callback.onInvoke();
	}

	/**
	 * Reuses a live worker thread. If the thread has died but the handler is still set, it quits
	 * the old looper and clears both fields before starting a new thread.
	 */
	private void startWorkerThread() {
		if (workerHandler != null && looperThread != null) {
			if (looperThread.isAlive())
				return;
			try {
				workerHandler.getLooper().quit();
			} catch (Exception ex) {

			}
			workerHandler = null;
			looperThread = null;
		}
		looperThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// setDefaultUncaughtExceptionHandler is static, so this sets the default handler
				// for every thread in the process, not just this one.
				Thread.setDefaultUncaughtExceptionHandler(AppUncaughtExceptionHandler.getInstance());
				workerHandler = new Handler(new HandlerCallback(BaseActivity.this));
				Looper.loop();
			}
		};
		// As a daemon thread, it does not keep the process's VM from exiting.
		looperThread.setDaemon(true);
		looperThread.start();

		try {
			// workerHandler is assigned on the new thread; callers read it right after this.
			while (workerHandler == null)
				Thread.sleep(5);
		} catch (InterruptedException e) {
		} // 确保workerThread已经正常启动
	}

	/**
	 * A missing parameter finishes the activity through showFatalError and returns null. The
	 * intent must carry data, because both paths read getIntent().getData().
	 */
	protected String getRequiredQueryParam(String name) {
		String queryParam = getQueryParam(name);
		if (queryParam == null) {
			showFatalError("parameter " + name + " is not found in uri:" + getIntent().getData().toString());
			return null;
		}
		return queryParam;
	}

	protected void finishWithError(Exception ex) {
		showFatalError(ex.getMessage());
	}

	/**
	 * finish() does not stop the calling method, so the extra getters below still return their
	 * fallback value (null, 0 or "") after a fatal error.
	 */
	protected void showFatalError(String message) {
		Log.e("FATAL ERROR", message);
		finish();
	}

	protected void logError(String message) {
		Log.e("ERROR", message);
	}

	/**
	 * A missing key or a non-String value finishes the activity and returns null. For example, an
	 * Integer 5 stored under the name is reported as an invalid type.
	 */
	protected String getRequiredExtraString(String name) {
		String stringExtra = null;
		if (!hasExtra(name)) {
			showFatalError("need extra: " + name);
		} else {
			Object object = getIntent().getExtras().get(name);
			if (object instanceof String) {
				stringExtra = String.valueOf(object);
			} else {
				showFatalError("extra " + name + " is not a valid object type: " + object);
			}
		}
		return stringExtra;
	}

	/**
	 * Uses the key "java.lang.String", the class name, so it pairs with callers that put the extra
	 * under that name.
	 */
	protected String getStringExtra2() {
		return getRequiredExtraString(String.class.getName());
	}

	protected String getStringExtraOrEmpty() {
		return getOptionalStringExtra(String.class.getName());
	}

	/**
	 * Unlike getRequiredExtraString, returns "" when the key is missing or its value is not a
	 * String.
	 */
	protected String getOptionalStringExtra(String name) {
		String stringExtra = "";
		if (!hasExtra(name)) {
		} else {
			Object object = getIntent().getExtras().get(name);
			if (object instanceof String) {
				stringExtra = String.valueOf(object);
			}
		}
		return stringExtra;
	}

	protected String getQueryParam(String name) {
		return getIntent().getData().getQueryParameter(name);
	}

	/**
	 * The value is converted with Utils.toLong. Zero or a negative result counts as invalid: for
	 * example, -1 finishes the activity and returns 0.
	 */
	protected long getRequiredLongExtra(String name) {
		long longExtra = 0;
		if (!hasExtra(name)) {
			showFatalError("need extra: " + name);
		} else {
			long value = Utils.toLong(getIntent().getExtras().get(name));
			if (0 >= value) {
				showFatalError("extra " + name + " is not a valid id value");
			} else {
				longExtra = value;
			}
		}
		return longExtra;
	}

	protected long getLongExtra() {
		return getRequiredLongExtra(Long.class.getName());
	}

	/**
	 * Key is "java.lang.Integer". Unlike the long variant, any converted value, including 0 or a
	 * negative one, is accepted.
	 */
	protected int getIntExtra2() {
		String intName = Integer.class.getName();
		int intExtra = 0;
		if (!hasExtra(intName)) {
			showFatalError("need extra: " + intName);
		} else {
			intExtra = Utils.toInt(getIntent().getExtras().get(intName));
		}
		return intExtra;
	}

	/**
	 * Returns an empty list, never null, when the key is missing or getStringArrayList yields
	 * null.
	 */
	protected ArrayList<String> getStringArrayListExtra(String name) {
		ArrayList<String> stringArrayListExtra = new ArrayList<String>();
		if (!hasExtra(name)) {
		} else {

			ArrayList<String> stringArrayList = getIntent().getExtras().getStringArrayList(name);
			if (stringArrayList != null)
				stringArrayListExtra = stringArrayList;
		}

		return stringArrayListExtra;
	}

	/**
	 * Class.cast throws ClassCastException on a type mismatch, and nothing here catches it. A
	 * stored null passes the cast and is returned as null.
	 */
	protected <E> E getExtraByType(Class<E> cls) {
		String typeName = cls.getName();
		E eExtra = null;
		if (!hasExtra(typeName)) {
			showFatalError("need extra: " + typeName);
		} else {
			eExtra = cls.cast(getIntent().getExtras().get(typeName));
		}
		return eExtra;
	}

	/**
	 * A null value or a failed cast each finish the activity and return null; the cast failure is
	 * caught here.
	 */
	protected <T> T getExtra(String name, Class<T> cls) {
		T extra = null;
		if (!hasExtra(name)) {
			showFatalError("need extra: " + name);
		} else {
			Object object = getIntent().getExtras().get(name);
			try {
				if (object == null) {
					showFatalError("extra is null");
				} else {
					extra = cls.cast(object);
				}
			} catch (Exception e) {
				showFatalError("extra " + name + " is not a valid object type: " + cls.getName());
			}
		}
		return extra;
	}

	protected boolean getBooleanExtra2(String name) {
		if (!hasExtra(name)) {
			return false;
		}
		return Utils.toBoolean(getIntent().getExtras().get(name));
	}

	/**
	 * Null-safe: the result is false when there is no intent, no extras bundle or no such key.
	 */
	private boolean hasExtra(String name) {
		return getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(name);
	}

	// 延迟操作
	public void postDelayed2(Runnable r, long delay) {
		// uiHandler is created in onCreate, so this works only after onCreate has run.
		uiHandler.postDelayed(r, delay);
	}

	/**
	 * Runnables run one after another on the single worker looper, in the order they were posted.
	 * Calls from other threads only log a warning.
	 */
	public void runOnBackThread(Runnable r) {
		if (!Q.isMainThread(Thread.currentThread()))
			Log.w("THREAD", "Q.runOnBackThread should run on UI Thread");
		startWorkerThread();
		if (workerHandler != null)
			workerHandler.post(r);
	}

	public void runMethodOnBackThread(final Object target, final String methodName) {
		if (!Q.isMainThread(Thread.currentThread()))
			Log.w("THREAD", "Q.runOnBackThread should run on UI Thread");
		startWorkerThread();
		// The named method is looked up on the target's runtime class with no parameters and
		// called through Q.invokeMethod on the worker thread.
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				Q.invokeMethod(target.getClass(), target, methodName, new Class[0], new Object[0]);
			}
		});
	}

	// 子类需要修改的函数
	public void onHandleMessage(Message msg) {

	}

	/**
	 * The weak reference stops queued messages from keeping a destroyed activity alive. If the
	 * activity is gone or finishing, the callback returns false and the Handler falls back to its
	 * own handleMessage. Because both handlers use it, onHandleMessage can run on the main thread
	 * or the worker thread.
	 */
	private static class HandlerCallback implements Handler.Callback {

		WeakReference<BaseActivity> activityRef;

		HandlerCallback(BaseActivity context) {
			activityRef = new WeakReference<BaseActivity>(context);
		}

		@Override
		public boolean handleMessage(Message msg) {
			BaseActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return false;

			activity.onHandleMessage(msg);
			return true;
		}
	};

	/**
	 * The result goes to the SSO handler registered for this requestCode. socialService is then
	 * cleared, so a subclass must set it again before each authorisation.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 友盟回调
		if (socialService != null) {
			UMSsoHandler ssoHandler = socialService.getConfig()
					.getSsoHandler(requestCode);
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);

			}
			socialService = null;
		}
	}
	
	@Override
	protected void onDestroy()
	{
		TrackActivityEvent.aspectOf().traceOnDestroy(Factory.makeJP(onDestroyJoinPoint, this, this));
		// Teardown order: unregister the login receiver, stop the worker looper, drop skin items,
		// close the dialog, and only then call super.onDestroy.
		Q.unregisterReceiver(this, loginReceiver);
		if (workerHandler != null && workerHandler.getLooper() != null
				&& workerHandler.getLooper().getThread().isAlive()) {
			try {
				workerHandler.getLooper().quit();
			} catch (Exception e) {
			}
		}
		if(skinFactory!=null)
			skinFactory.clearSkinItems();
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		TrackActivityEvent.aspectOf().traceOnPause(Factory.makeJP(onPauseJoinPoint, this, this));
		// The worker looper is quit on every pause. Looper.quit drops messages not yet handled,
		// and the next runOnBackThread call starts a fresh thread.
		if (workerHandler != null && workerHandler.getLooper() != null
				&& workerHandler.getLooper().getThread().isAlive()) {
			try {
				workerHandler.getLooper().quit();
			} catch (Exception e) {
			}
		}
		super.onPause();
	}

	/**
	 * forceOpenLoginActivity is sent as the "quietly" extra. When the user is already logged in,
	 * the callback is invoked directly, so it must be non-null.
	 */
	public void startLoginFor(Utils.VoidCallback callback, boolean forceOpenLoginActivity) {
		if (!AppContext.isLoggedIn()) {
			pendingCallback = callback;
			Intent intent = new Intent();
			intent.putExtra("quietly", forceOpenLoginActivity);
			Q.startActivity(
					getContext2(),
					intent,
					".ui.LoginActivity");
		} else
			callback.onInvoke();
	}

	@Override
	protected void onResume() {
		TrackActivityEvent.aspectOf().traceOnResume(Factory.makeJP(onResumeJoinPoint, this, this));
		// Once a connection is back and the dialog is showing, it is dismissed and onCreate is
		// replayed with the saved bundle to rebuild the screen. All of this happens before
		// super.onResume.
		if(this.isNetworkConnected()==true && dialog!=null && dialog.isShowing()){
			Log.i("Diald","dialog.dismiss();");
			dialog.dismiss();
			onCreate(savedState);
		}
		super.onResume();
	}

	private ActionBar.OnActionBarListener actionBarListener;

	/**
	 * Reads the listener already stored in the "mOnActionBarListener" field of q_() through
	 * reflection, then installs actionBarCallback. Clicks that are not the home button are
	 * forwarded to the saved listener.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		actionBarListener = (ActionBar.OnActionBarListener) Q
				.getField(ActionBar.class, q_(),
						"mOnActionBarListener");

		q_().setOnActionBarListener(
				actionBarCallback);
	}

	/**
	 * Removes item 0 twenty times, which clears up to twenty items.
	 */
	public void clearActionBarItems() {
		for (int i = 0; i < 20; i++) {
			q_().removeItem(0);
		}
	}

	/**
	 * Sets the new image on the "mHomeButton" view and stores the same a_2 instance in
	 * "mHomeDrawable", reaching both fields through Q.getField and Q.setField.
	 */
	public void setHomeIcon(int resId) {
		ImageButton view = (ImageButton) Q.getField(
				ActionBar.class, q_(),
				"mHomeButton");
		 a_2 drawable = new a_2(
				getContext2(), resId);
		view.setImageDrawable(drawable);
		Q.setField(ActionBar.class, q_(),
				"mHomeDrawable", drawable);
	}

	public void setHomeIcon(Drawable drawable) {
		ImageButton view = (ImageButton) Q.getField(
				ActionBar.class, q_(),
				"mHomeButton");
		 a_2 homeDrawable = new a_2(
				getContext2(), drawable);
		view.setImageDrawable(homeDrawable);
		Q.setField(ActionBar.class, q_(),
				"mHomeDrawable", homeDrawable);
	}

	/**
	 * 添加一个ActionBar item
	 * 
	 * @param resource
	 */
	public greendroid.widget.ActionBarItem addItem3(
			int resource) {
		// Resolves the string resource, then follows the same path as addItem2.
		return addItem2(getContext2().getResources().getString(
				resource));
	}

	/**
	 * 添加一个带String的ActionBar item
	 * 
	 * @param item
	 */
	public greendroid.widget.ActionBarItem addItem2(
			String item) {
		// The text is drawn into an image by buildHomeDrawable and is also used as the content
		// description.
		greendroid.widget.ActionBarItem actionBarItem = q_()
				.newActionBarItem(greendroid.widget.e.class)
				.setDrawable(buildHomeDrawable(item)).setContentDescription(item);
		a(actionBarItem);
		return actionBarItem;
	}

	/**
	 * 添加一个ActionBar item
	 * 
	 * @param resource
	 */
	public greendroid.widget.ActionBarItem addItemWithIcon(
			int resource) {
		greendroid.widget.ActionBarItem item = q_()
				.newActionBarItem(greendroid.widget.b_2.class);
		((greendroid.widget.b_2) item).d(
				resource);
		a(item);
		return item;
	}

	public greendroid.widget.ActionBarItem addItemWithId(
			int resource) {
		greendroid.widget.ActionBarItem item = q_()
				.newActionBarItem(greendroid.widget.e.class).setDrawable(
						resource);
		a(item);
		return item;
	}

	public void setItemTitle(
			greendroid.widget.ActionBarItem item,
			String title) {
		item.setDrawable(buildHomeDrawable(title)).setContentDescription(title);
	}

	public void setItemTitle(
			greendroid.widget.ActionBarItem item,
			int resource) {
		setItemTitle(item, getResources().getString(
				resource));
	}

	/**
	 * Despite its name, this is used for text items: it wraps UIHelper.getTextIconDrawable's image
	 * of the text in a_2.
	 */
	private a_2 buildHomeDrawable(String item) {
		a_2 drawable = new a_2(
				getContext2(), UIHelper
						.getTextIconDrawable(getContext2(), item));
		return drawable;
	}

	/**
	 * Position -1 is treated as the home button. For example, position 0 goes to the saved
	 * listener. Position -1 calls onHandleActionBarHomeClick and finishes the activity if that
	 * returns false, unless the count check sends it to the saved listener instead.
	 */
	private ActionBar.OnActionBarListener actionBarCallback = new ActionBar.OnActionBarListener() {
		@Override
		public void a(int position) {
			if (AppManager.getInstance().getActivityCount() > BaseActivity.CODE_MAX_INT || position != -1) {
				if (actionBarListener != null) {
					actionBarListener
							.a(position);
				}
				return;
			}
			boolean _handled = onHandleActionBarHomeClick();
			if (!_handled)
				finish();
		}
	};

	public Context getContext2() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}

	/**
	 * 处理ActionBar的Home按钮点击，返回true时不关闭当前页面
	 */
	public boolean onHandleActionBarHomeClick() {
		return false;
	}

	/**
	 * 获取默认的页面Title
	 */
	public String getDefaultTitle() {
		return "";
	}

	/**
	 * 获取当前的ContentView
	 */
	protected View createContentView() {
		return null;
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		// Skin items are reapplied from the new theme after super. first is false only on a later
		// application, and then subclasses are told whether resid is the night style.
		super.onApplyThemeResource(theme, resid, first);
		if (skinFactory != null)
			skinFactory.applySkin(theme);
		if(!first)
			onNightModeChanged(resid==R.style.AppTheme_Night);
	}
	
	public  void onNightModeChanged(boolean nightMode)
	{
		
	}

	/**
	 * attrResId is an index into R.styleable.AppTheme, found by binarySearch, not a resource id.
	 * applySkin uses it to read from the TypedArray.
	 */
	static class SkinItem {
		String attrName;
		int attrResId;
		WeakReference<View> viewRef;
	}

	/**
	 * Installed on the activity's inflater, so it creates each inflated view itself and records
	 * the theme-dependent attributes that applySkin later reapplies.
	 */
	static class LayoutInflaterFactory implements LayoutInflater.Factory {

		List<SkinItem> skinItems = new LinkedList<SkinItem>();

		public void clearSkinItems() {
			skinItems.clear();
		}

		/**
		 * Styles each live view according to its attribute name: textColor, background,
		 * cacheColorHint (ListView only) or divider (GJTabBar only). Dead references are removed
		 * after the loop rather than during it, which avoids ConcurrentModificationException.
		 */
		public void applySkin(Resources.Theme theme) {
			TypedArray ta = theme.obtainStyledAttributes(R.styleable.AppTheme);
			List<SkinItem> removeList = new LinkedList<SkinItem>();
			for (SkinItem item : skinItems) {
				View view = item.viewRef.get();
				if (view == null) {
					removeList.add(item);
					continue;
				}
				try {
					if (item.attrName.equals("textColor")) {
						((TextView) view).setTextColor(ta.getColorStateList(item.attrResId));
					} else if (item.attrName.equals("background")) {
						view.setBackgroundDrawable(ta.getDrawable(item.attrResId));
					} else if (item.attrName.equals("cacheColorHint")) {
						if (view instanceof ListView) {
							ListView list = (ListView) view;
							try {
								list.setCacheColorHint(ta.getColor(item.attrResId, Color.TRANSPARENT));
							} catch (Exception ex) {
								// 设置失败时重新设置Adapter后再试一次
								list.setAdapter(list.getAdapter());								
								try
								{
									list.setCacheColorHint(ta.getColor(item.attrResId, Color.TRANSPARENT));
								}catch(Exception ex2) {
									list.setCacheColorHint(Color.TRANSPARENT);
								}
							}
						}
					} else if (item.attrName.equals("divider")) {
						if (view instanceof GJTabBar) {
							((GJTabBar) view).setDividerDrawable(ta.getResourceId(item.attrResId, 0));
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			skinItems.removeAll(removeList); // 清理无用
			ta.recycle();
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			View view = null;
			String classPrefix = null;
			if (name.lastIndexOf('.') == -1) {
				// 预设Class Prefix
				classPrefix = classPrefixCache.get(name);
				if (TextUtils.isEmpty(classPrefix)) {
					try {
						Class.forName("android.view." + name);
						classPrefix = "android.view.";
					} catch (ClassNotFoundException ex) {
						try {
							Class.forName("android.widget." + name);
							classPrefix = "android.widget.";
						} catch (ClassNotFoundException ex2) {
							try {
								Class.forName("android.webkit." + name);
								classPrefix = "android.webkit.";
							} catch (ClassNotFoundException ex3) {
							}
						}
					}

					if (!TextUtils.isEmpty(classPrefix)) {
						classPrefixCache.put(name, classPrefix);
					}
				}
			}

			try {
				view = LayoutInflater.from(context).createView(name, classPrefix, attrs);
				// Checked before the ListView case. For a pull-to-refresh view, the inner list is
				// the one recorded and coloured.
				if (view instanceof PullToRefreshListView) {
					SkinItem skinItem = new SkinItem();
					skinItem.attrName = "cacheColorHint";
					skinItem.attrResId = Arrays.binarySearch(R.styleable.AppTheme, R.attr.lsMainBackground);
					skinItem.viewRef = new WeakReference<View>(((PullToRefreshListView) view).getRefreshableView());
					((PullToRefreshListView) view).getRefreshableView().setCacheColorHint
					(AppContext.resolveThemeAttr(context, R.attr.lsMainBackground));
					skinItems.add(skinItem);
				}
				else if (view instanceof ListView) {
					SkinItem skinItem = new SkinItem();
					skinItem.attrName = "cacheColorHint";
					skinItem.attrResId = Arrays.binarySearch(R.styleable.AppTheme, R.attr.lsMainBackground);
					skinItem.viewRef = new WeakReference<View>(view);
					((ListView) view).setCacheColorHint(AppContext.resolveThemeAttr(context, R.attr.lsMainBackground));
					skinItems.add(skinItem);
				}
				
				// Each attribute value of the form "?" plus a decimal number is parsed. For
				// example, "?123" is recorded only if 123 appears in R.styleable.AppTheme; other
				// values and parse failures are skipped.
				int attrCount = attrs.getAttributeCount();
				for (int i = 0; i < attrCount; ++i) {
					String attrName = attrs.getAttributeName(i);
					String attrValue = attrs.getAttributeValue(i);

					if (TextUtils.isEmpty(attrValue))
						continue;

					if (attrValue.startsWith("?")) {
						int attrResId = 0;
						try {
							attrResId = Integer.parseInt(attrValue.substring(1));
						} catch (Exception ex) {
						}

						if (attrResId > 0) {
							for (int resId : R.styleable.AppTheme) {
								if (resId == attrResId) {
									SkinItem skinItem = new SkinItem();
									skinItem.attrName = attrName;
									skinItem.attrResId = Arrays.binarySearch(R.styleable.AppTheme, attrResId);
									skinItem.viewRef = new WeakReference<View>(view);
									skinItems.add(skinItem);
									break;
								}
							}
						}

					}
				}
			} catch (Exception ex) {
				// On failure the view may be null. When a Factory returns null, LayoutInflater
				// creates the view by its default path, so that view is not tracked for skinning.
				ex.printStackTrace();
			}
			return view;
		}
	}

}
