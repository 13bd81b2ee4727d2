/*
 * Shows a paged list of shops whose API endpoint is picked from the path of the intent's data URI:
 * search, a list by ids, or favorites. onCreate puts in a shop_search URI when none is given and
 * stores the endpoint in requestUrl, which getApiUrl hands to the pager base class. Filter bar
 * changes, new VIEW or SEARCH intents, address changes and a cancelled search all reload through
 * onUriChange. onUriChange stores the URI on the intent and triggers a refresh, while extraParams
 * carries the keyword and location between these paths. A tapped shop opens its detail page, and
 * while scrolling the address bar is shown only at the top of the list.
 */
package cn.dordator.lbs.ui.shop;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;
import cn.dordator.lbs.widget.LsAbstractFilterBar;
import cn.dordator.lbs.widget.LsAddressBar;
import cn.dordator.lbs.widget.list.ShopListAdapter;

import com.baidu.mapapi.GeoPoint;

import greendroid.widget.ActionBarItem;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * 店铺列表
 * 
 */
public class ShopListActivity extends LsAPIPagerListActivity implements
		AbsListView.OnScrollListener, LsAbstractFilterBar.OnUriChangeListener,
		LsAddressBar.OnAddressChangedListener {

	/**
	 * Request codes for Q.openForResult; onActivityResult uses them to tell a return from the
	 * search page apart from a return from a favorites detail page.
	 */
	public static final int REQUEST_SEARCH = 1;
	public static final int REQUEST_REFRESH = 2;
	/**
	 * Static join-point descriptor for onHandleItemClicked, built once in the static initializer
	 * and passed to TrackUIEvent with a per-call join point.
	 */
	private static JoinPoint.StaticPart itemClickedJoinPoint = null;
	LsAbstractFilterBar filterBar;
	LsAddressBar addressBar;
	String requestUrl;

	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("ShopListActivity.java",
				ShopListActivity.class);
		itemClickedJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleItemClicked",
						"cn.dordator.lbs.ui.shop.ShopListActivity",
						"java.util.Map", "item", "", "void"), 108);
	}

	@Override
	public int getLayoutResId() {
		// Build.VERSION.SDK is the API level as a string; levels above 9 get activity_shoplist, so
		// 10 picks that layout and 9 or lower picks activity_shoplistlow.
		int sysVersion = Integer.parseInt(Build.VERSION.SDK);
		Log.i("sdkversion", "sysVersion" + sysVersion);
		return sysVersion > 9 ? R.layout.activity_shoplist
				: R.layout.activity_shoplistlow;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The lookups rely on the layout holding address_bar and filter_bar being in place once
		// super.onCreate returns.
		addressBar = Q.cast(aQuery.find(R.id.address_bar).getView());
		pullToRefreshList.setOnScrollListener(this);
		addressBar.setOnAddressChangedListener(this);
		Uri uri = getIntent().getData();
		// A missing URI is replaced by a shop_search URI and written back to the intent, so
		// getDefaultTitle, onUriChange and later reads of getIntent().getData() all see it.
		if (uri == null) {
			Log.i("shop", "uri == null");
			uri = Q.buildUri("shop_search", "");
			getIntent().setData(uri);
		}

		filterBar = Q.cast(aQuery.find(R.id.filter_bar).getView());

		// Only the search path wires up the filter bar and adds the Search action item; the other
		// two hide the bar and zero the list margins. If the path matches none of the three,
		// requestUrl stays null and getApiUrl returns null.
		if ("/shop_search".equals(uri.getPath())) {
			filterBar.applyUri(getIntent().getData());
			filterBar.setOnUriChangeListener(this);

			this.requestUrl = URLs.apiUrl("shop/search");
			Log.i("shop", "shop_search-api" + this.requestUrl);
			this.addActionBarItem(ActionBarItem.Type.Search);
		} else if ("/shop_list".equals(uri.getPath())) {
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0, 0, 0, 0);
			this.requestUrl = URLs.apiUrl("shop/list_by_ids");
			Log.i("shop", "shop_list-api" + this.requestUrl);
		} else if ("/shop_favorites".equals(uri.getPath())) {
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0, 0, 0, 0);
			this.requestUrl = URLs.apiUrl("shop/get_favorites");
			Log.i("shop", "shop_favorites-api" + this.requestUrl);
		}

	}

	@Override
	public String getDefaultTitle() {
		// The title depends only on the path: favorites gets its own title, and every other path,
		// or no URI at all, gets the nearby-shops title.
		Uri uri = this.getIntent().getData();
		if (uri != null && "/shop_favorites".equals(uri.getPath())) {
			return "收藏的店铺";
		} else {
			return "周边店铺";
		}

	}

	@Override
	public BaseAdapter createAdapter() {
		return new ShopListAdapter(this.getContext2(), this.items);
	}

	@Override
	public String getApiUrl() {
		return this.requestUrl;
	}

	/**
	 * 处理店铺列表点击跳转到店铺详情
	 * 
	 * @param item
	 */
	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		JoinPoint joinPoint = Factory.makeJP(itemClickedJoinPoint, this, this, item);
		TrackUIEvent.aspectOf().traceHandle(itemClickedJoinPoint, joinPoint);
		Log.i("shop", "onHandleItemClicked");
		// The item's "id" must be a Number; for example a Long 42 becomes the page query "id=42".
		int id = ((Number) item.get("id")).intValue();
		Log.i("shop", "id" + id);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", Q.cast(item));
		// Only the favorites list opens the detail page for a result (REQUEST_REFRESH), so that a
		// RESULT_OK return reloads the list in onActivityResult.
		if (URLs.matchesApi(requestUrl, "shop/get_favorites")) {
			Q.openForResult(REQUEST_REFRESH, this, "shop", "id=" + id, bundle);
		} else {
			Q.openPage(this, "shop", "id=" + id, bundle);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while a filter dialog is open; otherwise the normal key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.filterBar.isDialogShown()) {
			// 优先关闭筛选条
			this.filterBar.setDialogMode(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUriChange(LsAbstractFilterBar filterBar, Uri uri) {
		Log.i("shop", "onUriChange");
		Intent intent = getIntent();
		if (intent != null) {
			this.filterBar.setDialogMode(0);
			intent.setData(uri);
			try
			{
				this.pullToRefreshList.setRefreshing();//执行刷新操作
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			refreshListener.onRefresh(pullToRefreshList);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i("shop", "onNewIntent");
		// 设置URI
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			getIntent().setData(intent.getData());
			onUriChange(filterBar, intent.getData());
			// 处理搜索
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			extraParams.put("keyword", query);
			onUriChange(filterBar, this.getIntent().getData());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// The address bar is visible only while the first visible row is 0; the visibility checks
		// avoid setting it again on every scroll callback.
		if (firstVisibleItem == 0 && addressBar.getVisibility() == View.GONE) {
			addressBar.setVisibility(View.VISIBLE);
		} else if (firstVisibleItem != 0
				&& addressBar.getVisibility() == View.VISIBLE) {
			addressBar.setVisibility(View.GONE);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onAddressChanged(GeoPoint geopoint, String address) {
		// Uses the location code stored in config rather than the geopoint argument; an empty or
		// missing code leaves the list unchanged.
		String code = AppContext.getConfigValue("app.data.last_location_code");
		if (TextUtils.isEmpty(code) == false) {
			extraParams.put("location", code);
			this.onUriChange(filterBar, this.getIntent().getData());
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		Log.i("shop", "onHandleActionBarItemClick**");
		// 在此处理ActionBar按钮点击事件
		if (getIntent().getData() != null) {
			Bundle bundle = new Bundle();
			bundle.putString("hintText", getText(R.string.txt_hint_text_shop).toString());
			String query = extraParams.get("keyword");
			if (!TextUtils.isEmpty(query)) {
				bundle.putString("initText", extraParams.get("keyword"));
			}
			Q.openForResult(REQUEST_SEARCH, this, "search", "type=shop", bundle);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling search while a keyword is active drops the keyword and reloads the unfiltered
		// list; with no keyword, control falls through.
		if (requestCode == REQUEST_SEARCH && resultCode == RESULT_CANCELED) {// 处理搜索返回
			if (!TextUtils.isEmpty(extraParams.get("keyword"))) {
				extraParams.remove("keyword");
				onUriChange(filterBar, getIntent().getData());
				return;
			}
		} 
		
		// A favorites detail page returning RESULT_OK reloads the list; any other result goes to
		// the superclass.
		if (requestCode == REQUEST_REFRESH && resultCode == RESULT_OK) {
			//刷新
			this.pullToRefreshList.setRefreshing();
			refreshListener.onRefresh(pullToRefreshList);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
