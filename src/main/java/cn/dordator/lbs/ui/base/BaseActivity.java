/*
 * Base activity that the app's screens build on: it picks the theme and title, runs work on a
 * private looper thread, and re-colours views when the theme changes. onCreate installs a
 * LayoutInflaterFactory before any layout is inflated, so each view that uses a theme attribute is
 * recorded, and onApplyThemeResource hands the new theme to that factory to restyle them.
 * postToWorker and postInvoke start one daemon looper thread on demand; onPause and onDestroy quit
 * it. requireLogin keeps a callback until the LOGIN_SUCCESS broadcast arrives, and
 * onContentChanged wraps the action bar listener so the home button finishes the activity unless a
 * subclass handles it.
 */
package cn.dordator.lbs.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.AppManager;
import cn.dordator.lbs.AppUncaughtExceptionHandler;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.widget.GJTabBar;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import greendroid.a.b_2;
import greendroid.widget.ActionBar;
import greendroid.widget.c;
import greendroid.widget.e;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BaseActivity extends b_2{
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Created in onCreate before super.onCreate, so every view inflated for this activity passes
	 * through it; cleared in onDestroy.
	 */
	private LayoutInflaterFactory skinFactory;
	protected String title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The night theme must be set before any view is inflated. setTheme here can trigger
		// onApplyThemeResource while skinFactory is still null, which is why that override checks
		// for null.
		if (AppContext.isNightMode())
			setTheme(R.style.AppTheme_Night);
		skinFactory = new LayoutInflaterFactory();
		// The factory is set before super.onCreate so layouts inflated from then on pass through
		// it. An inflater accepts setFactory only once.
		LayoutInflater.from(BaseActivity.this).setFactory(skinFactory);
		super.onCreate(savedInstanceState);
		uiHandler = new Handler(new HandlerCallback(this));

		if (!TextUtils.isEmpty(getIntent().getStringExtra("title"))) {
			title = getIntent().getStringExtra("title");
		} else {
			if (getIntent().getData()!=null&&!TextUtils.isEmpty(getIntent().getData().getQueryParameter("_title"))) {
				title = getIntent().getData().getQueryParameter("_title");
			}else{
				title=getDefaultTitle();
			}
		}
		setTitle(title);

		query = Q.newQuery(this);

		if (w == ActionBar.b_2.Normal) {
			AppManager.getInstance();
			if (AppManager.getActivityCount() > Integer.MAX_VALUE)
				setHomeIconRes(R.drawable.gd_action_bar_home);
			else
				setHomeIconRes(R.drawable.action_bar_back);
		}

		// onCreate already runs on the UI thread, so runOnUiThread runs this Runnable at once
		// instead of posting it.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppContext.isNightMode();
				BaseActivity.ensureUiReady();
			}
		});

		//登录成功回调
		Q.registerReceiver(this, Cast.LOGIN_SUCCESS, "login_success", loginReceiver);
	}
	/**
	 * Holds at most one deferred action, so a second requireLogin before login succeeds replaces
	 * the first.
	 */
	private Utils.VoidCallback pendingCallback;
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only the code registered in onCreate (LOGIN_SUCCESS) counts.
			if (intent != null && intent.getData() != null && Cast.LOGIN_SUCCESS == Q.parseCode(intent.getData())) {
				if (pendingCallback != null)
					pendingCallback.call();
				// Cleared after running so a later login broadcast does not repeat the same
				// action.
				pendingCallback = null;
			}
		}
	};
	
	/**
	 * When already logged in the callback runs synchronously on the caller's thread. Otherwise it
	 * waits for the login broadcast handled by loginReceiver.
	 */
	public final void requireLogin(final Utils.VoidCallback callback) {
		if (!AppContext.isLogin()) {
			pendingCallback = callback;
			UIHelper.showLogin(BaseActivity.this);
		} else {
			callback.call();
		}
	}

	protected Handler uiHandler;
	private Thread workerThread = null;
	protected Handler workerHandler;
	/**
	 * Reuses a live worker thread. If the thread has ended, its looper is quit and both references
	 * are dropped before a new one is made, so at most one worker thread per activity is tracked
	 * at a time.
	 */
	private void startWorkerThread() {
		if (workerHandler != null && workerThread != null) {
			if (workerThread.isAlive())
				return;
			else {
				try {workerHandler.getLooper().quit(); } catch (Exception e) { }
				workerHandler = null;
				workerThread = null;
			}
		}
		final CountDownLatch handlerReady = new CountDownLatch(1);
		workerThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				// setDefaultUncaughtExceptionHandler is static, so this sets the handler for every
				// thread in the process, not just this one.
				Thread.setDefaultUncaughtExceptionHandler(AppUncaughtExceptionHandler.getInstance());
				// Messages sent to the worker handler reach onHandleMessage on the worker thread,
				// while uiHandler's reach it on the UI thread.
				workerHandler = new Handler(new HandlerCallback(BaseActivity.this));
				handlerReady.countDown();
				Looper.loop();
			}
		};
		// Daemon, so the thread does not keep the JVM alive. Its looper still has to be quit to
		// end it.
		workerThread.setDaemon(true);
		workerThread.start();
		
		try {
			// workerHandler is assigned inside the new thread, and the callers dereference it
			// right after this returns; waiting on the latch makes sure that assignment has happened.
			handlerReady.await();
		} catch (InterruptedException e) { }
	}
	/**
	 * 当前Activity关联的查询对象
	 */
	public AQuery query;
	/**
	 * 获取Extra值，若无法取到则抛出异常
	 */
	protected final <E> E getExtra(Class<E> cs) {
		// The extra's key is the class's fully qualified name. cast throws ClassCastException when
		// the stored value has another type, and returns null for a stored null.
		String ks = cs.getName();
		if (!hasExtra(ks))
			throw new RuntimeException("need extra: " + ks);
		
		Object v = getIntent().getExtras().get(ks);
		return cs.cast(v);
	}
	/**
	 * 是否有这个Extra值
	 */
	public final boolean hasExtra(String ks) {
		return (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(ks));
	}
	/**
	 * 延时执行Runnable
	 */
	public final void postDelayed(final Runnable r, final long ms) {
		uiHandler.postDelayed(r, ms);
	}
	/**
	 * 把Runnable放到Worker线程中去执行
	 */
	public final void postToWorker(final Runnable r) {
		// The worker thread is created lazily on first use, so activities that never post work
		// start no thread.
		Q.prepareWorker();
		startWorkerThread();
		workerHandler.post(r);
	}
	/**
	 * 异步调用某个对象的方法
	 */
	public final void postInvoke(final Object target, final String methodName) {
		Q.prepareWorker();
		startWorkerThread();
		
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				// Looks the method up by name with no parameters and calls it on the worker
				// thread.
				Q.invokeMethod(target.getClass(), target, methodName, new Class[] {}, new Object[] {});
			}
		});
	}
	/**
	 * Hook for subclasses; it receives messages from both uiHandler and workerHandler.
	 */
	public void onHandleMessage(final Message msg) {
	}
	static class HandlerCallback implements Handler.Callback {
		/**
		 * A weak reference lets messages still queued after the activity is gone avoid keeping it
		 * reachable.
		 */
		private WeakReference<BaseActivity> activityRef;

		HandlerCallback(BaseActivity activity) {
			activityRef = new WeakReference<BaseActivity>(activity);
		}

		@Override
		public boolean handleMessage(Message msg) {
			BaseActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.onHandleMessage(msg);
				return true;
			}
			// Returning false lets the Handler fall back to its own handleMessage when the
			// activity is gone or finishing.
			return false;
		}
	}
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate.
		Q.unregisterReceiver(this, loginReceiver);
		
		// The isAlive check skips a looper whose thread has already ended.
		if (workerHandler != null && workerHandler.getLooper() != null && workerHandler.getLooper().getThread().isAlive()) {
			try { workerHandler.getLooper().quit(); } catch (Exception e) { }
		}
		
		skinFactory.clearSkinItems();
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		// Quitting on every pause means, once the thread has exited, the next postToWorker finds
		// it dead and starts a new one.
		if (workerHandler != null && workerHandler.getLooper() != null && workerHandler.getLooper().getThread().isAlive()) {
			try { workerHandler.getLooper().quit(); } catch (Exception e) { }
		}
		
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * Listener that was installed before ours; positions we don't handle are forwarded to it.
	 */
	private ActionBar.a_2 originalActionBarListener;
	private ActionBar.a_2 actionBarListener = new ActionBar.a_2() {
		@Override
		public final void a(int position) {
			AppManager.getInstance();
			// position -1 is the home button
			if (AppManager.getActivityCount() <= Integer.MAX_VALUE && position == -1) {
				if (!onHandleActionBarHomeClick())
					finish();
			} else if (originalActionBarListener != null)
				originalActionBarListener.a(position);
		}
	};
	
	@Override
	public void onContentChanged() {
		super.onContentChanged();

		// Reads the listener currently stored in the ActionBar field. When it is already ours, it
		// is not saved, so repeated setContentView calls never make actionBarListener forward to
		// itself.
		ActionBar.a_2 currentListener = (ActionBar.a_2)Q.getField(ActionBar.class, c(), "mOnActionBarListener");
		if (currentListener != actionBarListener)
			originalActionBarListener = currentListener;
		c().setOnActionBarListener(actionBarListener);
	}
	
	public final void clearActionBarItems() {
		// Removes index 0 repeatedly, which clears the bar only when it holds at most 20 items.
		final int maxActionItems = 20;
		for (int i = 0; i < maxActionItems; ++i)
			c().removeItem(0);
	}
	private void setHomeIconRes(final int resId) {
		// Both the button image and the stored mHomeDrawable field are replaced, so the field
		// stays in step with what is shown.
		ImageButton mHomeButton = (ImageButton)Q.getField(ActionBar.class, c(), "mHomeButton");
		greendroid.b.a.a_2 d = new greendroid.b.a.a_2(this, resId);
		
		mHomeButton.setImageDrawable(d);
		Q.setField(ActionBar.class, c(), "mHomeDrawable", d);
	}
	public final void setHomeIcon(final Drawable drawable) {
		ImageButton mHomeButton = (ImageButton)Q.getField(ActionBar.class, c(), "mHomeButton");
		greendroid.b.a.a_2 d = new greendroid.b.a.a_2(this, drawable);
		
		mHomeButton.setImageDrawable(d);
		Q.setField(ActionBar.class, c(), "mHomeDrawable", d);
	}
	/**
	 * 添加按钮到顶部工具条
	 */
	public final greendroid.widget.b_2 addActionBarItem(final String text) {
		// The same text serves as the item's label and as the input for its generated icon.
		greendroid.widget.b_2 actionBarItem = c().newActionBarItem(e.class)
				.a(createActionBarIcon(text))
				.a(text);
		a(actionBarItem);
		
		return actionBarItem;
	}
	/**
	 * 添加自定义的按钮工具条
	 */
	public final greendroid.widget.b_2 addCustomActionBarItem() {
		c actionBarItem = (c)c().newActionBarItem(c.class);
		actionBarItem.h();
		a(actionBarItem);

		return actionBarItem;
	}
	/**
	 * 设置顶部工具条按钮的标题
	 */
	public final void setActionBarItemTitle(greendroid.widget.b_2 actionBarItem, int textId) {
		String text = getResources().getString(textId);
		actionBarItem
				.a(createActionBarIcon(text))
				.a(text);
	}
	
	private greendroid.b.a.a_2 createActionBarIcon(final String text) {
		return new greendroid.b.a.a_2(this, UIHelper.getActionBarIcon(this, text));
	}
	public final Context getContext() {
		return this;
	}
	public final Activity asActivity() {
		return this;
	}
	/**
	 * Home按钮点击事件过滤
	 */
	public boolean onHandleActionBarHomeClick() {
		return false;
	}
	
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
        super.onApplyThemeResource(theme, resId, first);
        // Null while setTheme runs in onCreate before the factory exists; later theme changes
        // restyle every recorded view.
        if (skinFactory != null)
        	skinFactory.applySkin(theme);
    }

	public String getDefaultTitle() {
		return "";
	}

	/**
	 * 空的钩子方法，在UI线程启动后调用
	 */
	public static void ensureUiReady() {
	}
	static class SkinItem {
		WeakReference<View> viewRef;
		String attributeName;
		int attributeResId;
	}
	static class LayoutInflaterFactory implements LayoutInflater.Factory  {
		/**
		 * Each entry pairs a weakly held view with an attribute name and an index into
		 * R.styleable.AppTheme.
		 */
		private List<SkinItem> skinItems = new LinkedList<SkinItem>();
		
		public final void clearSkinItems() {
			skinItems.clear();
		}
		/**
		 * For each recorded view, reads the attribute at its stored index from the new theme and
		 * applies it. Views already collected are removed after the loop, and any failure on one
		 * item is ignored so the rest still get restyled.
		 */
		public final void applySkin(Resources.Theme theme) {
			final TypedArray resources = theme.obtainStyledAttributes(R.styleable.AppTheme);
			List<SkinItem> removeItems = new LinkedList<SkinItem>();
			for (SkinItem item : skinItems) {
				View view = item.viewRef.get();
				if (view == null) {
					removeItems.add(item);
					continue;
				}
				try {
					if (item.attributeName.equals("textColor")) {
						((TextView)view).setTextColor(resources.getColorStateList(item.attributeResId));
					}
					else if (item.attributeName.equals("background")) {
						view.setBackgroundDrawable(resources.getDrawable(item.attributeResId));
					}
					else if (item.attributeName.equals("cacheColorHint") && view instanceof ListView) {
						ListView listView = (ListView)view;
						// If setting the hint throws, the adapter is re-set and the call is
						// retried once; if that also fails the hint falls back to 0.
						boolean ok = false;
						try {listView.setCacheColorHint(resources.getColor(item.attributeResId, 0)); ok = true; } catch (Exception e) { }
						if (!ok) {
							listView.setAdapter(listView.getAdapter());
							try {listView.setCacheColorHint(resources.getColor(item.attributeResId, 0)); ok = true; } catch (Exception e) { }
						}
						if (!ok)
							listView.setCacheColorHint(0);
					} else if (item.attributeName.equals("divider") && view instanceof GJTabBar) {
						((GJTabBar)view).setDividerDrawable(resources.getResourceId(item.attributeResId, 0));
					}
				} catch (Exception e) { }
			}
			skinItems.removeAll(removeItems);
			resources.recycle();
		}
		@Override
	    public View onCreateView(String name, Context context, AttributeSet attrs) {
	        View view = null;
	        
	        String prefix = null;
	        // Names with a dot are fully qualified; prefix stays null and createView uses the name
	        // as it is.
	        if (name.lastIndexOf('.') == -1) {
	        	prefix = viewPackagePrefixes.get(name);
	        	if (TextUtils.isEmpty(prefix)) {
	        		try {//android.view
	        			// Probes android.view, then android.widget, then android.webkit;
	        			// "TextView" fails the first and resolves to "android.widget.".
	        			Class.forName("android.view." + name);
	        			prefix = "android.view.";
	        		} catch (ClassNotFoundException e) {
	        			try {//android.widget
	        				Class.forName("android.widget." + name);
	        				prefix = "android.widget.";
	        			} catch (ClassNotFoundException ex) {
	        				try {//android.webkit
	        					Class.forName("android.webkit." + name);
	        					prefix = "android.webkit.";
	        				} catch (ClassNotFoundException e1) {
	        				}
	        			}
	        		}
	        		// Only hits are cached, so a name found in none of the three packages is
	        		// probed again on every inflation.
	        		if (!TextUtils.isEmpty(prefix))
	        			viewPackagePrefixes.put(name, prefix);
	        	}
	        }

	        try {
	        	view = LayoutInflater.from(context).createView(name, prefix, attrs);
	        	if (view instanceof PullToRefreshListView) {
	        		SkinItem skinItem = new SkinItem();
	    	        skinItem.attributeName = "cacheColorHint";
	    	        // Arrays.binarySearch turns the attribute id into its index in
	    	        // R.styleable.AppTheme, which only works because that array is sorted in
	    	        // ascending order; applySkin reads by that index.
	    	        skinItem.attributeResId = Arrays.binarySearch(R.styleable.AppTheme, R.attr.lsMainBackground);
	    	        // The hint is recorded on the inner list, not on the wrapper, because that is
	    	        // the view whose cache colour shows.
	    	        skinItem.viewRef = new WeakReference<View>(((PullToRefreshListView)view).getRefreshableView());
	    	        
	    	        ((ListView)((PullToRefreshListView)view).getRefreshableView()).setCacheColorHint(AppContext.getMainBackgroundColor(context));
	    	        skinItems.add(skinItem);
	        	} else if (view instanceof ListView) {
	        		SkinItem skinItem = new SkinItem();
	    	        skinItem.attributeName = "cacheColorHint";
	    	        skinItem.attributeResId = Arrays.binarySearch(R.styleable.AppTheme, R.attr.lsMainBackground);
	    	        skinItem.viewRef = new WeakReference<View>(view);
	    	        
	    	        ((ListView)view).setCacheColorHint(AppContext.getMainBackgroundColor(context));
	    	        skinItems.add(skinItem);
	        	}
				int attributeCount = attrs.getAttributeCount();
		        for (int i= 0; i < attributeCount; i++) {
		            String attributeName = attrs.getAttributeName(i);
		            String attributeValue = attrs.getAttributeValue(i);
		            // A value starting with "?" refers to a theme attribute by number. "?100"
		            // parses to 100, while a value that does not parse becomes 0 and is skipped.
		            if (!TextUtils.isEmpty(attributeValue) && attributeValue.startsWith("?")) {
		                int resId;
		    			try {
		    				resId = Integer.parseInt(attributeValue.substring(1));
		    			} catch (Exception e) {
		    				resId = 0;
		    			}
		    			if (resId > 0) {
		    				//检测是否属于属性
		    				int[] resources = R.styleable.AppTheme;
			    	        // Only attributes listed in R.styleable.AppTheme are tracked, since
			    	        // applySkin can read only those from the theme.
			    	        for (int j = 0, size = resources.length; j < size; j++) {
			    	            if (resources[j] == resId) {
			    	            	SkinItem skinItem = new SkinItem();
			    	    	        skinItem.attributeName = attributeName;
			    	    	        skinItem.attributeResId = Arrays.binarySearch(R.styleable.AppTheme, resId);
			    	    	        skinItem.viewRef = new WeakReference<View>(view);
			    	    	        skinItems.add(skinItem);
			    	    	        
			    	    	        break;
			    	            }
			    	        }
		    			}
		            }
		        }
	        } catch (Exception ex) { }
	        
	        return view;
	    }
	    /**
	     * Static, so the prefix cache is shared by the factories of all activities.
	     */
	    static Map<String, String> viewPackagePrefixes = new HashMap<String, String>();
	}
}
