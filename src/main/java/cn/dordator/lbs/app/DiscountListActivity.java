/*
 * Lists discounts for a search or a view URI, with market and brand lists that can replace the
 * discount list according to the "_mode" parameter. onCreate wires the adapters, the search bar
 * and pull-to-refresh, then runs onNewIntent on the launching intent. onNewIntent polls every 3
 * seconds through daemonCheckTask until SortManager has loaded, then picks listType from the
 * intent and either starts the search bar or restarts a loader. onRefresh, onMore, onSearch and
 * the location receiver all reload through setupActionBar, sharing page and dataUri.
 * onLoadFinished appends each page to discountAdapter and refills the market and brand lists.
 */
package cn.dordator.lbs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.dordator.Configuration;
import cn.dordator.OnNeedMoreListener;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.DordatorInjector;
import cn.dordator.inject.InjectSection;
import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.R;
import cn.dordator.lbs.data.SortManager;
import cn.dordator.lbs.loaders.SimpleListApiLoader;
import cn.dordator.lbs.section.BrandList;
import cn.dordator.lbs.section.DiscountList;
import cn.dordator.lbs.section.MarketList;
import cn.dordator.lbs.widget.AbstractSearchBar;
import cn.dordator.lbs.widget.DiscountSearchBar;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.discount_list)
public class DiscountListActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<JSONMessage>, AdapterView.OnItemClickListener,
		OnNeedMoreListener, AbstractSearchBar.OnSearchListener,
		PullToRefreshBase.OnRefreshListener {

	@InjectUri(value = "_title", optional = true)
	private String pageTitle;
	@InjectExtra(value = "query", optional = true)
	private String searchQuery;
	@InjectSection(R.id.loading)
	protected LoadingScreen loading;
	@InjectSection(R.id.info)
	protected InfoScreen info;
	@InjectSection(R.id.list_brands)
	protected BrandList listBrand;
	@InjectSection(R.id.list_markets)
	protected MarketList listMarket;
	@InjectView(R.id.search)
	protected DiscountSearchBar searchBar;

	@InjectView(R.id.list_data)
	private PullToRefreshListView listView;
	@InjectExtra(value = "app_data", optional = true)
	private Bundle appData;
	/**
	 * A non-null parent means the activity is embedded in another screen. This result decides the
	 * exit dialog, the option buttons, the home action and whether later intents are ignored.
	 */
	@Override
	protected final boolean shouldShowExitDialog() {
		return getParent() != null;
	}

	private DiscountList discountAdapter;
	private int listType;
	/**
	 * Mirrors the "_mode" switch in onSearch: 5 shows discounts, 6 markets, 7 brands.
	 */
	private int currentMode = 5;// 5,6,7
	/**
	 * The next page to request: reset to 1 by onRefresh and advanced in onLoadFinished while pages
	 * remain.
	 */
	private int page = 1;

	@Override
	protected final void initHandler() {
		// daemonCheckTask posts to this handler, and onDestroy removes it from here.
		handler = new Handler();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The configuration flag is set before the toast, so later creations skip the notice while
		// image loading stays disabled.
		if (Utils.Pref.getBoolean(this, Utils.Pref.PREF_NAME, "disable_image", false)
				&& !Configuration.get("app.data.image_disable_notice", false)) {
			Configuration.put("app.data.image_disable_notice", true);
			Toast.makeText(this,
					"已开启屏蔽网络图片功能，如需关闭，请在设置中心修改",
					Toast.LENGTH_LONG).show();
		}
		final DiscountListActivity activity = this;
		actionBar.a(new ActionBar.a_2(
				R.drawable.gd_action_bar_search) {
			@Override
			public final void a() {
				activity.searchBar.openSearch();
			}

		});
		// The adapter is built on the inner list of the pull-to-refresh view, which onItemClick
		// recognises as R.id.list_data.
		discountAdapter = new DiscountList(this, this.listView.getRefreshableView());
		discountAdapter.setMoreListener(this);
		discountAdapter.setOnItemClickListener(this);
		listMarket.setOnItemClickListener(this);
		listBrand.setOnItemClickListener(this);

		listView.setOnRefreshListener(this);
		searchBar.setOnSearchListener(this);
		// The search bar stays hidden until onNewIntent chooses search mode.
		searchBar.setVisibility(View.GONE);
		if (!shouldShowExitDialog()) {
			searchBar.hideOptionButtons();
		}
		// Android does not pass the launching intent to onNewIntent, so it is processed here by
		// hand.
		onNewIntent(getIntent());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.dordator.intent.LOCATION_CITY_COMPLETE");
		registerReceiver(locationReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		// Removes any pending poll so that daemonCheckTask cannot run after the activity is gone.
		handler.removeCallbacks(daemonCheckTask);
		unregisterReceiver(locationReceiver);
		super.onDestroy();
	}

	/**
	 * A path's index here becomes listType: "discount_search" gives 1, "discount_list" 2 and
	 * "discount_for_shop" 3. An unknown path gives -1, which falls to the default branch and
	 * starts no loader.
	 */
	private static String[] modePaths = { "", "discount_search",
			"discount_list", "discount_for_shop", };
	/**
	 * Counts only intents handled after SortManager loaded, since intents that arrive while
	 * waiting return earlier.
	 */
	private int intentCount;
	private Uri dataUri;

	/**
	 * removeCallbacks before each postDelayed keeps at most one poll pending. Once sort data is
	 * loaded, the current intent is processed again.
	 */
	private Runnable daemonCheckTask = new Runnable() {
		@Override
		public void run() {
			if (SortManager.isLoaded()) {
				onNewIntent(getIntent());
			} else {
				startService(new Intent(
						"cn.dordator.lbs.service.DAEMON_UPDATE_BASEPARAMS"));
				handler.removeCallbacks(daemonCheckTask);
				handler.postDelayed(daemonCheckTask, 3000);
			}
		}
	};
	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so that getIntent, used below and by daemonCheckTask, sees the
		// latest one.
		setIntent(intent);
		// 启动定位服务
		CommonTask.updateLocation();
		if (!SortManager.isLoaded()) {
			loading.showLoading("正在加载店铺分类数据");
			handler.removeCallbacks(daemonCheckTask);
			handler.postDelayed(daemonCheckTask, 3000);
			return;
		}
		// 嵌在父界面中时只处理第一次
		intentCount++;
		if (shouldShowExitDialog() && intentCount > 1)
			return;
		DordatorInjector.injectWithoutViews(this, this);
		// A search action always means listType 1. The URI comes from the "uri" parcelable in
		// app_data, and a non-empty query is saved as a recent suggestion.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			listType = 1;
			if(this.appData!=null){
				dataUri = appData.getParcelable("uri");
			}
			if (!TextUtils.isEmpty(this.searchQuery)) {
				this.searchBar.setKeyword(this.searchQuery);
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this,
						getString(R.string.val_shop_suggestion_authority),
						SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.saveRecentQuery(this.searchQuery, null);
			}
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			this.dataUri = getIntent().getData();
			// The first path segment picks the mode, for example a ".../discount_list?..." URI
			// gives listType 2.
			String typeName = this.dataUri.getPathSegments().get(0);
			listType = Arrays.asList(modePaths).indexOf(typeName);
		}
		loading.show();
		// Search mode hands over to the search bar. Types 2 and 3 set the title and start the
		// loader directly through setupActionBar.
		switch (listType) {
		case 1:// search
			if(this.dataUri!=null){
				this.searchBar.applyUri(this.dataUri);
			}
			if (!TextUtils.isEmpty(this.searchQuery))
				this.searchBar.setKeyword(this.searchQuery);
			searchBar.setVisibility(View.VISIBLE);
			searchBar.search();
			break;
		case 2:
		case 3:
			if (TextUtils.isEmpty(pageTitle)) {
				setTitle("折扣列表");
			} else {
				setTitle(pageTitle);
			}
			this.searchBar.setVisibility(View.GONE);
			setupActionBar();
			break;

		default:
			break;
		}
		// Standalone screens get a back home action that finishes the activity.
		if (!shouldShowExitDialog()) {
			final DiscountListActivity activity = this;
			actionBar.setHomeAction(new ActionBar.a_2(
					R.drawable.action_bar_back) {

				@Override
				public final void a() {
					activity.finish();
				}
			});
		} else {
			actionBar.a();
		}

	}

	/**
	 * The city is captured when the activity is built and updated on every non-empty location
	 * result. The receiver reloads only when both the old
	 * and new city are non-empty and differ.
	 */
	protected String city = (String) Configuration.get("location.city");
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.dordator.intent.LOCATION_CITY_COMPLETE".equals(intent
					.getAction())) {
				String newCity = (String) Configuration.get("location.city");
				if (!TextUtils.isEmpty(newCity) && !TextUtils.isEmpty(city)
						&& !newCity.equals(city)) {
					// The title is rebuilt without the total, and onLoadFinished adds the count
					// again when loader 1 returns.
					setTitle(searchBar.buildPathLabel());
					DiscountListActivity.this.onRefresh(listView);
					info.hide();
					loading.show();
				}
				if (!TextUtils.isEmpty(newCity))
					city = newCity;
			}
		}

	};


	/**
	 * The refresh indicator shows only for a first-page load while the full loading screen is not
	 * up. Types 1 and 3 use loader 1 (the search path) and type 2 uses loader 2. restartLoader
	 * drops the old loader so that the current page and dataUri apply.
	 */
	private void setupActionBar() {
		if (page == 1 && !loading.isShown())
			listView.setRefreshing();
		switch (listType) {
		case 1:
			getSupportLoaderManager().restartLoader(1, null, this);// list
			break;
		case 2:
			getSupportLoaderManager().restartLoader(2, null, this);// list
			break;
		case 3:
			getSupportLoaderManager().restartLoader(1, null, this);// list
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// An error or empty message on screen is swapped for the loading screen while the list
		// reloads.
		if (info.isShown()) {
			info.hide();
			loading.show();
		}
		// Starting again from page 1 makes onLoadFinished reset the adapter instead of appending.
		page = 1;
		setupActionBar();
	}

	/**
	 * 点击进入详情
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The inner list of the pull-to-refresh view is matched by object and mapped to
		// R.id.list_data. The market and brand lists are matched by their own ids.
		switch (parent.equals(listView.getRefreshableView()) ? R.id.list_data : parent
				.getId()) {
		case R.id.list_data:
			Map<String, Object> item = this.discountAdapter.getItem(position);
			if (item != null) {
				Uri uri =  Utils
						.appUriBuilder("discount").appendQueryParameter("id",
								item.get("id").toString()).build();
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			break;
		case R.id.list_markets:
			item = this.listMarket.getItem(position);
			// Builds a URI that switches back to mode 5, carries the market name for display and
			// the search bar's current parameters, then adds market_id. It is opened as a new VIEW
			// intent.
			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("_mode", "5");
			uriBuilder.appendQueryParameter("_market", (String) item.get("name"));// 显示值
			this.searchBar.buildUri(uriBuilder);
			uriBuilder.appendQueryParameter("market_id", item.get("id")
					.toString());
			Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
			intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(intent);
			break;
		case R.id.list_brands:
			item = this.listBrand.getItem(position);
			uriBuilder = new Uri.Builder();
			uriBuilder.appendQueryParameter("_mode", "5");
			uriBuilder.appendQueryParameter("_brand", (String) item.get("name"));// 显示值
			this.searchBar.buildUri(uriBuilder);
			uriBuilder.appendQueryParameter("brand_id", item.get("id")
					.toString());
			Intent brandIntent = new Intent(Intent.ACTION_VIEW,
					uriBuilder.build());
			brandIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			startActivity(brandIntent);
			break;
		}
	}

	@Override
	public void onMore(View more) {
		setupActionBar();
	}

	@Override
	public Loader<JSONMessage> onCreateLoader(int id, Bundle args) {
		// Only loader 1 is paged. Loader 2 fetches by ids in one request, and any other id returns
		// null.
		SimpleListApiLoader loader = null;
		switch (id) {
		case 1:
			loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
			loader.setUri(this.dataUri);
			loader.setPage(page);
			loader.enableLocation();
			loader.setPath("discount/search");
			break;
		case 2:
			loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
			loader.setUri(this.dataUri);
			loader.enableLocation();
			loader.setPath("discount/list_by_ids");
			break;
		}
		return loader;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public void onLoadFinished(Loader<JSONMessage> loader, JSONMessage message) {
		listView.onRefreshComplete();
		// Kept before page is advanced, so the empty-result check below refers to the page that
		// was actually requested.
		int formerPage = page;
		if (message == null)
			return;
		// A positive status means failure, and the payload is shown as error text.
		if (message.getStatus() > 0) {
			loading.hide();
			info.showText((String) message.getMessage());
			return;
		}
		if (page <= 1) {
			discountAdapter.reset();
		}
		List<Map<String, Object>> data = null;
		boolean hasMore = false;
		if (loader.getId() == 1) {
			Map<String, ?> messageData = (Map<String, ?>) message.getMessage();
			// For example, page 1 with max_page 3 sets hasMore and moves page to 2. At page 3
			// nothing changes and hasMore stays false.
			int maxPage = ((Number) messageData.get("max_page")).intValue();
			if (page < maxPage) {
				hasMore = true;
				page += 1;
			}
			data = (List<Map<String, Object>>) messageData.get("data");
			listBrand.reset();
			listBrand.addItems(
					(List<Map<String, Object>>) messageData.get("brands"),
					false);
			listMarket.reset();
			listMarket.addItems(
					(List<Map<String, Object>>) messageData.get("markets"),
					false);
			this.setTitle(searchBar.buildPathLabel() + "("
					+ messageData.get("total") + ")");
		} else {
			// Loader 2 returns the list itself, with no paging, brands or markets.
			data = (List<Map<String, Object>>) message.getMessage();
		}
		if (data != null && data.size() > 0) {
			discountAdapter.addItems(data, hasMore);
			info.hide();
		} else if (formerPage <= 1 && listType == 1) {
			info.showText("暂无结果，请扩大检索范围");
		} else {
			info.hide();
		}
		loading.hide();
	}

	@Override
	public void onLoaderReset(Loader<JSONMessage> loader) {

	}

	@Override
	public void onSearch(Uri uri) {
		// A positive "_mode" different from the current one switches the visible list, and values
		// other than 5, 6 or 7 fall back to the discount list.
		String strMode = uri.getQueryParameter("_mode");
		if (!TextUtils.isEmpty(strMode)) {
			int mode = Integer.valueOf(strMode);
			if (mode > 0 && mode != this.currentMode) {
				this.currentMode = mode;
				this.discountAdapter.hide();
				this.listMarket.hide();
				this.listBrand.hide();
				switch (currentMode) {
				case 5:
					this.discountAdapter.show();
					break;
				case 6:
					this.listMarket.show();
					break;
				case 7:
					this.listBrand.show();
					break;
				default:
					currentMode = 5;
					this.discountAdapter.show();
					break;
				}
			}
		}
        // Reloads when a loading or info screen is up, or when the URI differs once every
        // "?_mode=N" or "&_mode=N" is removed. A change of only _mode=5 to _mode=6 just switches
        // the visible list without a reload.
        if ((loading.isShown()||info.isShown()||!(this.dataUri.toString().replaceAll("[?&]_mode=\\d+",  "").equals(uri.toString().replaceAll("[?&]_mode=\\d+",  ""))))){
        	this.dataUri = uri;
        	this.onRefresh(listView);
        	if(listType == 1)
        		this.setTitle(this.searchBar.buildPathLabel());
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// With filter pages open, back applies the filters by searching, closes the pages and
			// consumes the key.
			boolean isShown = searchBar.isFilterShown();
			if (isShown) {
				searchBar.search();
				searchBar.hideFilterPages();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
