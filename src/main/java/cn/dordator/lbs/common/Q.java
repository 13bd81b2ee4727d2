package cn.dordator.lbs.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.dordator.lbs.ApiClient;
import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.apps.PackageManager;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.androidquery.AQuery;
import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * The app's central helper. One purpose, one name: callers that used another name for the same
 * purpose (listed in brackets) are pointed here, and CommonHelper, the same helper under another
 * name, is Q. A member that only screens outside the build call comes with those screens, under
 * the name given here.
 * <ul>
 * <li>query(Context|Activity|View): an AQuery (aq, aquery, with, withView, withContext, forView,
 * of, queryView, queryActivity, queryContext, queryFor, forActivity, createQuery, newQuery, wrap, getAQuery ...);
 * a child view: query(view).find(id) (queryChild, find(view, id)); imageUrl(url[, dpSize])
 * (sizedImageUrl, buildImageUrl)</li>
 * <li>cast(Object) (unwrap, unwrapView, castTo, fromSerializable, findView); toSerializable(Map or List); getValue(Map, key, Class) (get);
 * collectValues(List, getter, Class) (extractProperty); mergeByKey(items, more, key) (syncList)</li>
 * <li>ajax(aq, url[, params][, handler, "onSuccess"[, "onFailure"]]) and ajax(aq, url, params,
 * callback): every API request (ajaxPost, ajaxWith*, request*, post, callApi*); params is a query
 * string or a Map and makes the request a POST; the success method takes (String url, Result),
 * the failure method (String url, AjaxStatus); requestQueue: a screen's requests that failed
 * offline, sent again by the network warning. Callbacks: SimpleAjaxCallback (CustomAjaxCallback), AjaxSuccess,
 * DefaultAjaxCallback (successes only, errors as a toast), ListAjaxCallback (a page into a PulltoRefreshList)</li>
 * <li>buildUri(route, query) (buildRouteUri, buildUrl, pageOf, pageNamed); openPage(context,
 * route, query[, extras]) (open, openRoute, openScreen, openModule, launch, start, startPage,
 * openActivity, openPageWithBundle, openRouteWithExtras); openForResult(requestCode, activity,
 * route, query[, extras]) (launchForResult, startForResult, openPageForResult,
 * openScreenForResult, openModuleForResult); openUri(context, uri[, extras]) (openUriWithExtras,
 * openUrl); componentName(".ui.X") (getComponent, component, componentOf, componentFor, toComponent);
 * startActivity(context, ".ui.X"[, entity]) and startActivity(context, intent, ".ui.X")
 * (openActivityByName, startActivityWithData, startEntityActivity, startWithExtra,
 * openRouteWithEntity, openRouteWithIntent), the entity under its class name as getExtraByType
 * reads it (openActivity with a class name); startActivityForResult(activity, [intent,] ".ui.X", requestCode)
 * (openRouteForResult, startForResult with a class name); openWebModule; openCordovaApp</li>
 * <li>sendBroadcast(context, name[, query[, extras]]); registerReceiver(context, code, name,
 * receiver) (registerBroadcast, registerBroadcastReceiver); unregisterReceiver(context, receiver)
 * (unregisterBroadcast);
 * parseAction(uri) gives the code the receiver was registered with (parseBroadcastCode, broadcastTypeOf, parseCode,
 * getCode, getActionCode, getActionId, uriCode, getUriCode, getResultCode, matchUri)</li>
 * <li>buildServiceIntent(service, command, query, extras) (serviceIntent, commandIntent,
 * createServiceIntent); startService(context, service, command[, query[, extras]])
 * (startServiceWithQuery, sendServiceCommand, startCommand, sendCommand)</li>
 * <li>execute(runnable) runs in order on the serial worker (executeAsync(runnable, true));
 * runInBackground(runnable) on the pool
 * (runAsync, executeAsync); runOnUiThread(activity or null, runnable) (runOnMainThread,
 * postToUiThread, post); invokeLater(activity, target, method name) on the UI thread; runDelayed(runnable or target and method name, ms) (executeDelayed); isMainThread(thread)
 * (isOnUiThread); getHandler(); startTimer(target, method name, ms) / stopTimer(thread) (stopThread)</li>
 * <li>invokeMethod (invoke), getField (getFieldValue), setField (setFieldValue) by reflection</li>
 * </ul>
 */
public class Q {
	/**
	 * In-memory objects dropped when memory runs low.
	 */
	public static final Map<String, Object> cache = new Hashtable<String, Object>();

	// ===================================================================
	// AQuery
	// ===================================================================
	public static Query query(Context context) {
		return context instanceof Activity ? new Query((Activity) context) : new Query(context);
	}

	public static Query query(Activity activity) {
		return new Query(activity);
	}

	public static Query query(View view) {
		return new Query(view);
	}

	/**
	 * An AQuery with the few view operations the app adds. Each constructor resets the request
	 * options as AQuery's id() does: android-query 0.25.9 leaves its cache policy unset on a new
	 * query, and image(url) then fails; find(id) makes its child queries through the View
	 * constructor.
	 */
	public static class Query extends AQuery {
		public Query(Activity activity) {
			super(activity);
			reset();
		}

		public Query(View view) {
			super(view);
			reset();
		}

		public Query(Context context) {
			super(context);
			reset();
		}

		/**
		 * The views under the current one whose tag equals the given tag.
		 */
		public List<View> find(String tag) {
			List<View> views = new ArrayList<View>();
			collect(getView(), tag, views);
			return views;
		}

		private static void collect(View view, String tag, List<View> views) {
			if (view == null) {
				return;
			}
			if (tag.equals(view.getTag())) {
				views.add(view);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					collect(((ViewGroup) view).getChildAt(i), tag, views);
				}
			}
		}

		public Query removeFromSuperview() {
			View view = getView();
			if (view != null && view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			return this;
		}

		public boolean globalVisibleRect(Rect rect, Point globalOffset) {
			return getView() != null && getView().getGlobalVisibleRect(rect, globalOffset);
		}

		/**
		 * Dismisses the dialogs shown through show(Dialog) in the activity; those of other
		 * activities stay.
		 */
		public Query dismiss(Activity activity) {
			Map<Dialog, Void> dialogs = cast(getField(AbstractAQuery.class, null, "dialogs"));
			for (Dialog dialog : new ArrayList<Dialog>(dialogs.keySet())) {
				Context context = dialog.getContext();
				while (context != activity && context instanceof ContextWrapper) {
					context = ((ContextWrapper) context).getBaseContext();
				}
				if (context == activity) {
					dismiss(dialog);
				}
			}
			return this;
		}

		/**
		 * Images and requests are fetched through the server setting (URLs.rewrite); the cache
		 * keeps the URL the app named.
		 */
		@Override
		protected AQuery image(String url, boolean memCache, boolean fileCache, int targetWidth, int fallbackId,
				Bitmap preset, int animId, float ratio, int round, String networkUrl) {
			return super.image(url, memCache, fileCache, targetWidth, fallbackId, preset, animId, ratio, round,
					URLs.rewrite(networkUrl != null ? networkUrl : url));
		}

		@Override
		protected AQuery image(String url, ImageOptions options, String networkUrl) {
			return super.image(url, options, URLs.rewrite(networkUrl != null ? networkUrl : url));
		}

		@Override
		protected <K> AQuery invoke(AbstractAjaxCallback<?, K> callback) {
			callback.networkUrl(URLs.rewrite(callback.getUrl()));
			return super.invoke(callback);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T cast(Object object) {
		return (T) object;
	}

	/**
	 * A copy of a Map or List that a Bundle can carry: maps become HashMaps, lists ArrayLists, and
	 * texts that are not Strings (a Spanned from Html.fromHtml) Strings, at any depth; a Parcelable
	 * (a row's Uri or Bundle) stays as it is.
	 */
	public static Serializable toSerializable(Object object) {
		if (object instanceof Map) {
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
				map.put(entry.getKey(), entry.getValue() instanceof Parcelable ? entry.getValue() : toSerializable(entry.getValue()));
			}
			return map;
		} else if (object instanceof List) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) object) {
				list.add(item instanceof Parcelable ? item : toSerializable(item));
			}
			return list;
		} else if (object instanceof CharSequence) {
			return object.toString();
		}
		return (Serializable) object;
	}

	public static <T> T getValue(Map<String, ?> map, String key, Class<T> cls) {
		return map == null ? null : cls.cast(map.get(key));
	}

	/**
	 * Calls the named getter on each item, e.g. collectValues(messages, "getId", Long.class).
	 */
	public static <T> List<T> collectValues(List<?> items, String getter, Class<T> cls) {
		List<T> values = new ArrayList<T>();
		for (Object item : items) {
			values.add(cls.cast(invokeMethod(item.getClass(), item, getter, new Class[0], new Object[0])));
		}
		return values;
	}

	/**
	 * Adds each item of more to items; an item whose value under key equals that of an item
	 * already there takes its place (an item without a value under key is added).
	 */
	public static void mergeByKey(List<Map<String, Object>> items, List<Map<String, Object>> more, String key) {
		for (Map<String, Object> item : more) {
			int i = item.get(key) == null ? items.size() : 0;
			while (i < items.size() && !String.valueOf(items.get(i).get(key)).equals(String.valueOf(item.get(key)))) {
				i++;
			}
			if (i < items.size()) {
				items.set(i, item);
			} else {
				items.add(item);
			}
		}
	}

	// ===================================================================
	// 网络请求
	// ===================================================================
	public static void ajax(AQuery aq, String url) {
		ajax(aq, url, null, null, null, null);
	}

	public static void ajax(AQuery aq, String url, Object handler, String callback) {
		ajax(aq, url, null, handler, callback, null);
	}

	public static void ajax(AQuery aq, String url, Object handler, String callback, String failure) {
		ajax(aq, url, null, handler, callback, failure);
	}

	public static void ajax(AQuery aq, String url, Object params, Object handler, String callback) {
		ajax(aq, url, params, handler, callback, null);
	}

	/**
	 * Requests of a screen that failed while the device was offline, each {aq, url, params, handler,
	 * callback, status, failure}; the network warning (route warning_network), opened by the first
	 * of them, sends them again.
	 */
	public static final Queue<Object[]> requestQueue = new LinkedList<Object[]>();

	/**
	 * The handler's methods are found by name, public or not: callback(String url, Result result)
	 * gets every answer that parses; failure(String url, AjaxStatus status) gets the rest and may
	 * return false to let the default handling run: a screen's request that failed offline is
	 * queued for the network warning.
	 */
	public static void ajax(final AQuery aq, final String url, final Object params, final Object handler,
			final String callback, final String failure) {
		ajax(aq, url, params, new SimpleAjaxCallback() {
			@Override
			public void onHandleSuccess(String url, Result result) {
				if (handler != null && callback != null) {
					invokeMethod(handler.getClass(), handler, callback, new Class[] { String.class, Result.class },
							new Object[] { url, result });
				}
			}

			@Override
			public boolean onHandleFailure(String failedUrl, AjaxStatus status) {
				boolean handled = handler != null && failure != null
						&& !Boolean.FALSE.equals(invokeMethod(handler.getClass(), handler, failure,
								new Class[] { String.class, AjaxStatus.class }, new Object[] { failedUrl, status }));
				if (!handled && aq.getContext() instanceof Activity && !AppContext.isNetworkConnected()) {
					synchronized (requestQueue) {
						if (requestQueue.isEmpty()) {
							UIHelper.showNetworkWarning(aq.getContext());
						}
						requestQueue.offer(new Object[] { aq, url, params, handler, callback, status, failure });
					}
				}
				return handled;
			}
		});
	}

	/**
	 * The request goes through the server setting (URLs.rewrite) and carries the session cookies.
	 * An answer that parses as a Result goes to onHandleSuccess, whatever its status; a failed
	 * request or an unreadable answer goes to onHandleFailure.
	 */
	public static void ajax(AQuery aq, String url, Object params, final SimpleAjaxCallback callback) {
		Map<String, ?> paramMap = null;
		if (params instanceof Map) {
			paramMap = cast(params);
		} else if (params != null && !TextUtils.isEmpty(params.toString())) {
			paramMap = StringUtils.parseQuery(params.toString());
		}
		AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				ApiClient.saveCookies(status);
				Result result = null;
				if (json != null) {
					try {
						result = Result.parse(json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (result != null) {
					callback.onResult(url, result);
				} else {
					callback.onHandleFailure(url, status);
				}
			}
		};
		ajaxCallback.url(url).type(String.class);
		ApiClient.prepareCallback(ajaxCallback, paramMap);
		aq.ajax(ajaxCallback);
	}

	public static abstract class SimpleAjaxCallback {
		public abstract void onHandleSuccess(String url, Result result);

		/**
		 * Every answer that parses comes here first.
		 */
		protected void onResult(String url, Result result) {
			onHandleSuccess(url, result);
		}

		/**
		 * Returns whether the failure was handled.
		 */
		public boolean onHandleFailure(String url, AjaxStatus status) {
			return false;
		}
	}

	/**
	 * Only a successful result reaches onHandleSuccess; the message of any other result and a
	 * failed request are shown as a toast.
	 */
	public static abstract class DefaultAjaxCallback extends SimpleAjaxCallback {
		protected final Context context;

		public DefaultAjaxCallback(Context context) {
			this.context = context;
		}

		@Override
		protected void onResult(String url, Result result) {
			if (result.isSuccess()) {
				onHandleSuccess(url, result);
			} else {
				onHandleError(url, result);
			}
		}

		protected void onHandleError(String url, Result result) {
			result.showErrorToast(context);
		}

		@Override
		public boolean onHandleFailure(String url, AjaxStatus status) {
			UIHelper.showShortToast(context, "网络连接失败, 请稍后再试");
			return true;
		}
	}

	/**
	 * Loads one page of a list answer ({data, has_more, last_id, page}) into the list: a pull
	 * replaces the rows, "more" appends them. The message view shows the empty message when no
	 * row is left, or the error.
	 */
	public static class ListAjaxCallback extends DefaultAjaxCallback {
		private final PulltoRefreshList<?> list;
		private final TextView messageView;
		private final Class<?> entityClass;
		private ListResponse listResponse;
		private String emptyMessage = "暂无数据";

		public ListAjaxCallback(Context context, PulltoRefreshList<?> list, TextView messageView, Class<?> entityClass) {
			super(context);
			this.list = list;
			this.messageView = messageView;
			this.entityClass = entityClass;
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void onHandleSuccess(String url, Result result) {
			listResponse = new ListResponse(result.getRawResponse());
			((PulltoRefreshList) list).loadData(listResponse.getEntities(entityClass), listResponse.getHasMore());
			showMessage(list.getAdapter().getCount() == 0 ? emptyMessage : null);
		}

		@Override
		protected void onHandleError(String url, Result result) {
			list.getRefreshView().onRefreshComplete();
			showMessage(result.getMessageString());
		}

		@Override
		public boolean onHandleFailure(String url, AjaxStatus status) {
			list.getRefreshView().onRefreshComplete();
			return super.onHandleFailure(url, status);
		}

		private void showMessage(String message) {
			if (messageView != null) {
				messageView.setText(message);
				messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
			}
		}

		public ListResponse getListResponse() {
			return listResponse;
		}

		public void setListResponse(ListResponse listResponse) {
			this.listResponse = listResponse;
		}

		public void setEmptyMessage(String emptyMessage) {
			this.emptyMessage = emptyMessage;
		}
	}

	public interface AjaxSuccess {
		void onSuccess(String url, Result result);
	}

	/**
	 * The image on the web at its own size, or a sized copy: the size in dp becomes the pixels w
	 * and h. A local path is returned as it is.
	 */
	public static String imageUrl(String url) {
		return URLs.rewrite(url);
	}

	public static String imageUrl(String url, float[] dpSize) {
		if (url == null || !url.matches("(?is)https?://.*")) {
			return url;
		}
		float density = AppContext.displayMetrics.density > 0 ? AppContext.displayMetrics.density : 1;
		return URLs.rewrite(url + (url.contains("?") ? "&" : "?") + "w=" + (int) (dpSize[0] * density) + "&h="
				+ (int) (dpSize[1] * density));
	}

	// ===================================================================
	// 页面
	// ===================================================================
	/**
	 * schema://package/route?query, e.g. buildUri("main", "tab=coupon") gives
	 * lsapp://cn.dordator.lbs/main?tab=coupon. Query values are encoded.
	 */
	public static Uri buildUri(String route, String query) {
		return Uri.parse(AppContext.schema + "://" + AppContext.packageName + "/" + route
				+ (TextUtils.isEmpty(query) ? "" : "?" + StringUtils.encodeQuery(query)));
	}

	public static void openPage(Context context, String route, String query) {
		openPage(context, route, query, null);
	}

	public static void openPage(Context context, String route, String query, Bundle extras) {
		openUri(context, buildUri(route, query), extras);
	}

	public static void openForResult(int requestCode, Activity activity, String route, String query) {
		openForResult(requestCode, activity, route, query, null);
	}

	public static void openForResult(int requestCode, Activity activity, String route, String query,
			Bundle extras) {
		activity.startActivityForResult(uriIntent(activity, buildUri(route, query), extras), requestCode);
	}

	public static void openUri(Context context, Uri uri) {
		openUri(context, uri, null);
	}

	public static void openUri(Context context, Uri uri, Bundle extras) {
		context.startActivity(uriIntent(context, uri, extras));
	}

	/**
	 * An app URI opens the page that declares it; any other URI goes to whatever handles it.
	 */
	private static Intent uriIntent(Context context, Uri uri, Bundle extras) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (AppContext.schema != null && AppContext.schema.equals(uri.getScheme())) {
			intent.setPackage(context.getPackageName());
		}
		if (extras != null) {
			intent.putExtras(extras);
		}
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	/**
	 * ".ui.AboutActivity" names cn.dordator.lbs.ui.AboutActivity.
	 */
	public static ComponentName componentName(String relativeClassName) {
		String pkg = AppContext.instance.getPackageName();
		return new ComponentName(pkg, relativeClassName.startsWith(".") ? pkg + relativeClassName
				: relativeClassName);
	}

	public static void startActivityForResult(Activity activity, Intent intent, String relativeClassName,
			int requestCode) {
		activity.startActivityForResult(intent.setComponent(componentName(relativeClassName)), requestCode);
	}

	public static void startActivity(Context context, String relativeClassName) {
		startActivity(context, new Intent(), relativeClassName);
	}

	/**
	 * The entity goes in as an extra named by its class, as BaseActivity.getExtraByType reads it.
	 */
	public static void startActivity(Context context, String relativeClassName, Serializable entity) {
		Intent intent = new Intent();
		intent.putExtra(entity.getClass().getName(), entity);
		startActivity(context, intent, relativeClassName);
	}

	public static void startActivity(Context context, Intent intent, String relativeClassName) {
		intent.setComponent(componentName(relativeClassName));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public static void startActivityForResult(Activity activity, String relativeClassName, int requestCode) {
		activity.startActivityForResult(new Intent().setComponent(componentName(relativeClassName)), requestCode);
	}

	public static void openWebModule(Context context, String module, String path) {
		Intent intent = new Intent();
		intent.putExtra("pkg", module);
		intent.putExtra("path", path);
		startActivity(context, intent, ".apps.CordovaAppActivity");
	}

	/**
	 * A message's link to a card in the web module: the card id and zone go in its start path.
	 */
	public static void openCordovaApp(Context context, String cardId, String zone) {
		openWebModule(context, PackageManager.PKGS.DEFAULT_PACKAGE, "#/?card_id=" + cardId + "&zone=" + zone);
	}

	// ===================================================================
	// 广播：action cn.dordator.cmd.cast，数据 schema://package/name?query
	// ===================================================================
	private static final Map<BroadcastReceiver, List<BroadcastReceiver>> receivers = new Hashtable<BroadcastReceiver, List<BroadcastReceiver>>();

	public static void sendBroadcast(Context context, String name) {
		sendBroadcast(context, name, null, null);
	}

	public static void sendBroadcast(Context context, String name, String query) {
		sendBroadcast(context, name, query, null);
	}

	public static void sendBroadcast(Context context, String name, String query, Bundle extras) {
		Intent intent = new Intent(AppContext.ACTION_CAST, buildUri(name, query));
		intent.setPackage(context.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * The receiver gets the broadcasts named name; parseAction on their data gives code. One
	 * receiver may be registered for several names with several codes.
	 */
	public static void registerReceiver(Context context, final int code, String name,
			final BroadcastReceiver receiver) {
		IntentFilter filter = new IntentFilter(AppContext.ACTION_CAST);
		filter.addDataScheme(AppContext.schema);
		filter.addDataAuthority(AppContext.packageName, null);
		filter.addDataPath("/" + name, 0);
		BroadcastReceiver coded = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Intent copy = new Intent(intent);
				copy.setData(intent.getData().buildUpon().fragment(String.valueOf(code)).build());
				receiver.onReceive(context, copy);
			}
		};
		synchronized (receivers) {
			List<BroadcastReceiver> list = receivers.get(receiver);
			if (list == null) {
				receivers.put(receiver, list = new ArrayList<BroadcastReceiver>());
			}
			list.add(coded);
		}
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(coded, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(coded, filter);
		}
	}

	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		List<BroadcastReceiver> list = receivers.remove(receiver);
		if (list != null) {
			for (BroadcastReceiver coded : list) {
				try {
					context.unregisterReceiver(coded);
				} catch (IllegalArgumentException e) {
				}
			}
		}
	}

	/**
	 * The code a broadcast's receiver was registered with, or 0.
	 */
	public static int parseAction(Uri uri) {
		try {
			return Integer.parseInt(uri.getFragment());
		} catch (Exception e) {
			return 0;
		}
	}

	// ===================================================================
	// 服务命令：action cn.dordator.cmd.service，数据 schema://package/service/command?query
	// ===================================================================
	public static Intent buildServiceIntent(String service, String command, String query, Bundle extras) {
		Intent intent = new Intent(AppContext.ACTION_SERVICE, buildUri(service + "/" + command, query));
		intent.setPackage(AppContext.packageName);
		if (extras != null) {
			intent.putExtras(extras);
		}
		return intent;
	}

	public static void startService(Context context, String service, String command) {
		startService(context, service, command, null, null);
	}

	public static void startService(Context context, String service, String command, String query) {
		startService(context, service, command, query, null);
	}

	public static void startService(Context context, String service, String command, String query,
			Bundle extras) {
		context.startService(buildServiceIntent(service, command, query, extras));
	}

	// ===================================================================
	// 线程
	// ===================================================================
	public static Handler getHandler() {
		return AppContext.mainHandler;
	}

	/**
	 * Runs off the UI thread, in the order given.
	 */
	public static void execute(Runnable runnable) {
		AppContext.singleThreadExecutor.execute(runnable);
	}

	public static void runInBackground(Runnable runnable) {
		AppContext.fixedThreadPool.execute(runnable);
	}

	public static void runOnUiThread(Activity activity, Runnable runnable) {
		if (activity != null) {
			activity.runOnUiThread(runnable);
		} else if (isMainThread(Thread.currentThread())) {
			runnable.run();
		} else {
			getHandler().post(runnable);
		}
	}

	/**
	 * Calls the named no-argument method of target on the UI thread.
	 */
	public static void invokeLater(Activity activity, final Object target, final String methodName) {
		runOnUiThread(activity, new Runnable() {
			@Override
			public void run() {
				invokeMethod(target.getClass(), target, methodName, new Class[0], new Object[0]);
			}
		});
	}

	/**
	 * Runs after the delay on a thread of its own; interrupting the thread during the wait cancels
	 * the run.
	 */
	public static Thread runDelayed(final Runnable runnable, final long delayMillis) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayMillis);
				} catch (InterruptedException e) {
					return;
				}
				runnable.run();
			}
		};
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/**
	 * Calls the named no-argument method of target after the delay, as runDelayed(Runnable, long).
	 */
	public static Thread runDelayed(final Object target, final String methodName, long delayMillis) {
		return runDelayed(new Runnable() {
			@Override
			public void run() {
				invokeMethod(target.getClass(), target, methodName, new Class[0], new Object[0]);
			}
		}, delayMillis);
	}

	public static boolean isMainThread(Thread thread) {
		return thread == Looper.getMainLooper().getThread();
	}

	/**
	 * Calls the named method of target on the UI thread every interval until stopTimer.
	 */
	public static Thread startTimer(final Object target, final String methodName, final long intervalMillis) {
		Thread timer = new Thread() {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(intervalMillis);
					} catch (InterruptedException e) {
						return;
					}
					getHandler().post(new Runnable() {
						@Override
						public void run() {
							invokeMethod(target.getClass(), target, methodName, new Class[0], new Object[0]);
						}
					});
				}
			}
		};
		timer.setDaemon(true);
		timer.start();
		return timer;
	}

	public static void stopTimer(Thread timer) {
		if (timer != null) {
			timer.interrupt();
		}
	}

	// ===================================================================
	// 反射
	// ===================================================================
	/**
	 * A public method (inherited too) or one the class declares, whatever its access. Errors are
	 * printed and give null.
	 */
	public static Object invokeMethod(Class<?> cls, Object o, String methodName, Class<?>[] parameterTypes,
			Object[] args) {
		return cn.dordator.util.Q.invokeMethod(cls, o, methodName, parameterTypes, args);
	}

	public static Object getField(Class<?> cls, Object o, String fieldName) {
		try {
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(o);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void setField(Class<?> cls, Object o, String fieldName, Object value) {
		try {
			Field field = cls.getDeclaredField(fieldName);
			field.setAccessible(true);
			field.set(o, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ===================================================================
	// 桌面快捷方式
	// ===================================================================
	public static void addShortcut(Context context, int iconRes, ComponentName component) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, AppContext.appName);
		shortcut.putExtra("duplicate", false);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, iconRes));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent(component));
		context.sendBroadcast(shortcut);
	}

	public static void removeShortcut(Context context, ComponentName component) {
		Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, AppContext.appName);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent(component));
		context.sendBroadcast(shortcut);
	}

	private static Intent launcherIntent(ComponentName component) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(component);
		return intent;
	}
}
