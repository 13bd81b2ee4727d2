/*
 * Lists shops in one of three modes taken from the intent: search (ACTION_SEARCH, or a VIEW URI
 * whose first path segment is "shop_search"), list by ids ("shop_list") and favorites
 * ("shop_favorites"). onNewIntent fixes the mode. setupActionBar then restarts the loader whose id
 * equals the mode, onCreateLoader builds a SimpleListApiLoader for the matching server path, and
 * onLoadFinished fills ShopList. Pull-to-refresh, onSearch and onMore all go back through
 * setupActionBar. They share the page counter, which only search results advance. Until
 * SortManager reports loaded, intent handling waits on reloadTask, which retries every 3 seconds.
 */
package cn.dordator.lbs.app;

import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import app.json.JsonObject;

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
import cn.dordator.lbs.section.ShopList;
import cn.dordator.lbs.widget.AbstractSearchBar;
import cn.dordator.lbs.widget.ShopSearchBar;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.util.GeoUtils;
import cn.dordator.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;
import roboguice.inject.InjectView;

@ContentView(R.layout.shop_list)
public class ShopListActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<JSONMessage>, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener, OnNeedMoreListener,
		AbstractSearchBar.OnSearchListener, PullToRefreshBase.OnRefreshListener {
	/**
	 * A type's position in this array becomes the mode: 1 search, 2 list by ids, 3 favorites. An
	 * unknown segment gives -1, and no mode branch matches it.
	 */
	private static String[] sectionNames = new String[] { "", "shop_search",
			"shop_list", "shop_favorites", };

	@InjectView(R.id.search)
	protected ShopSearchBar searchBar;

	@InjectExtra(value = "app_data", optional = true)
	private Bundle appData;

	@InjectExtra(value = "query", optional = true)
	private String query;

	@InjectUri(value = "_title", optional = true)
	private String uriTitle;
	
	@InjectView(R.id.location)
	private TextView locationView;


	@InjectView(R.id.pull_list)
	private PullToRefreshListView listView;

	@InjectSection(R.id.loading)
	protected LoadingScreen loading;

	@InjectSection(R.id.info)
	protected InfoScreen info;

	private ShopList shopList;

	/**
	 * Holds 1, 2 or 3 as set in onNewIntent; these equal the loader ids below.
	 */
	private int mode;

	/**
	 * Next search page to request; onRefresh resets it to 1, and onLoadFinished raises it while it
	 * is below max_page.
	 */
	private int page = 1;

	/**
	 * Counts intents handled after sort data has loaded; in exit-dialog mode only the first one is
	 * processed.
	 */
	private int newIntentCount;

	private Uri dataUri;

	@InjectResource(R.drawable.current_position)
	private Drawable positionIcon;

	/**
	 * reloadTask replays the current intent once sort data is loaded. Until then it starts the
	 * base-params daemon service and reposts itself after 3000 ms, so it keeps polling.
	 */
	public ShopListActivity() {
		Configuration.get("location.city");
		final ShopListActivity activity = this;
		reloadTask = new Runnable() {
			@Override
			public void run() {
				if (SortManager.isLoaded()) {
					activity.onNewIntent(activity.getIntent());
				} else {
					startService(new Intent(
							"cn.dordator.lbs.service.DAEMON_UPDATE_BASEPARAMS"));
					// Removing before posting keeps at most one pending reloadTask on the handler.
					handler.removeCallbacks(reloadTask);
					handler.postDelayed(reloadTask, 3000);
				}
			}
		};
	}

	@Override
	protected final void initHandler() {
		this.handler = new Handler();
	}

	private Runnable reloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CommonTask.updateLocation();

		// One-time notice: if images are disabled in preferences and the notice flag is unset, the
		// flag is stored first, so the toast appears only once.
		if (Utils.Pref.getBoolean(this, Utils.Pref.preferencesName, "disable_image", false)
				&& !Configuration.get("app.data.image_disable_notice",
						Boolean.valueOf(false))) {
			Configuration.put("app.data.image_disable_notice",
					Boolean.valueOf(true));
			Toast.makeText(this, "已开启屏蔽网络图片功能，如需关闭，请在设置中心修改",
					Toast.LENGTH_LONG).show();
		}

		// actionBar
		actionBar.a(new ActionBar.a_2(R.drawable.gd_action_bar_search) {
			@Override
			public final void a() {
				searchBar.openSearch();
			}
		});
		// ShopList wraps the plain ListView inside the pull-to-refresh view, while refresh events
		// stay on listView.
		shopList = new ShopList(this, listView.getRefreshableView());
		this.shopList.setMoreListener(this);
		this.shopList.setOnItemClickListener(this);
		this.listView.setOnRefreshListener(this);
		this.listView.setOnScrollListener(this);
		this.searchBar.setOnSearchListener(this);
		// Hidden until onNewIntent enters search mode.
		this.searchBar.setVisibility(View.GONE);
		// The launch intent goes through the same path as later intents.
		this.onNewIntent(getIntent());
	}



	@Override
	protected void onResume() {
		super.onResume();

		final String address = (String) Configuration.get("location.address");
		final JsonObject locationJson = (JsonObject) Configuration
				.get("location.location");

		final Location location = GeoUtils.toLocation(locationJson);

		// Falls back from the stored address to coordinates such as "31.83, 117.23 ±30", and then
		// to a no-location text. A latitude of zero or below counts as no location.
		String locationString = address;
		if (TextUtils.isEmpty(address)) {
			if (location != null && location.getLatitude() > 0) {
				locationString = String.format("%.2f, %.2f ±%.0f",
						location.getLatitude(), location.getLongitude(),
						location.getAccuracy());
			} else {
				locationString = "无位置信息";
			}
		}

		// The leading "." is a placeholder character that the ImageSpan over index 0 to 1 replaces
		// with the icon. The icon is scaled to 75%, so 40x40 becomes 30x30.
		final SpannableString spString = new SpannableString(". "
				+ locationString);
		positionIcon.setBounds(0, 0, (int) (positionIcon.getIntrinsicWidth() * 0.75),
				(int) (positionIcon.getIntrinsicHeight() * 0.75));
		spString.setSpan(new ImageSpan(positionIcon, ImageSpan.ALIGN_BOTTOM),
				0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		

		this.locationView.setText(spString);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent lets reloadTask, which replays getIntent(), pick up this latest intent.
		setIntent(intent);
		// Without sort data nothing else runs; the loading text is shown and reloadTask is
		// scheduled, which re-enters here later.
		if (!SortManager.isLoaded()) {
			this.loading.showLoading("正在加载店铺分类数据");
			this.handler.removeCallbacks(reloadTask);
			this.handler.postDelayed(reloadTask, 3000);
			return;
		} else {
			newIntentCount++;
			if (shouldShowExitDialog() && newIntentCount > 1) {
				return;
			}
		}

		// Injection runs again for this intent, so appData, query and uriTitle can follow the new
		// intent before they are read below.
		DordatorInjector.injectWithoutViews(this, this);

		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			mode = 1;

			if (appData != null) {
				// A "uri" in the search's app data becomes the filter URI handed to the search bar
				// and loader.
				dataUri = (Uri) appData.getParcelable("uri");
			}

			if (!TextUtils.isEmpty(query)) {
				searchBar.setKeyword(query);
				// save search
				String authority = this.getString(R.string.val_shop_suggestion_authority);
				// A non-empty query is saved to recent search suggestions under the authority
				// named in resources.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
						this, authority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
				suggestions.saveRecentQuery(query, null);
			}
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			dataUri = getIntent().getData();
			// A VIEW intent must carry data with at least one path segment; that segment selects
			// the mode.
			final String type = dataUri.getPathSegments().get(0);
			mode = Arrays.asList(sectionNames).indexOf(type);
		}

		loading.show();
		switch (mode) {
		case 1:
			// Search mode starts loading through searchBar.search() rather than setupActionBar.
			if (dataUri != null) {
				this.searchBar.applyUri(dataUri);
			}

			if (!TextUtils.isEmpty(query)) {
				this.searchBar.setKeyword(query);
			}
			this.searchBar.setVisibility(View.VISIBLE);
			searchBar.search();
			this.locationView.setVisibility(View.VISIBLE);
			break;
		case 2:
			if (TextUtils.isEmpty(uriTitle)) {
				this.setTitle("店铺列表");
			} else {
				this.setTitle(uriTitle);
			}
			this.searchBar.setVisibility(View.GONE);
			this.locationView.setVisibility(View.GONE);
			setupActionBar();
			break;
		case 3:
			this.setTitle("店铺收藏");
			this.searchBar.setVisibility(View.GONE);
			this.locationView.setVisibility(View.GONE);
			setupActionBar();
			break;
		}


		// Same home-action rule as in ShopList2Activity: a back icon that finishes, unless
		// shouldShowExitDialog holds.
		if (!shouldShowExitDialog()) {
			final ShopListActivity activity = this;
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
	 * Starts a load for the current mode. The spinner is set only for page 1 while the loading
	 * screen is not covering the list. restartLoader drops any previous loader with that id, so
	 * onCreateLoader runs again with the current dataUri and page.
	 */
	private void setupActionBar() {
		if (page == 1 && !loading.isShown()) {
			this.listView.setRefreshing();
		}

		switch (mode) {
		case 1:
			getSupportLoaderManager().restartLoader(LOADER_LIST, null, this);
			break;
		case 2:
			getSupportLoaderManager().restartLoader(LOADER_LIST_BY_IDS, null,
					this);
			break;
		case 3:
			getSupportLoaderManager().restartLoader(LOADER_FAVORITES, null,
					this);
			break;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		// An info message is swapped for the loading screen, and the search restarts from page 1.
		if (info.isShown()) {
			info.hide();
			loading.show();
		}
		this.page = 1;
		setupActionBar();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> item = shopList.getItem(position);
		if (item != null) {
			Uri uri = Utils.appUriBuilder("shop")
					.appendQueryParameter("id", item.get("id").toString())
					.build();
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/**
	 * Loader ids equal the mode numbers, so setupActionBar maps mode to loader one to one.
	 */
	private static final int LOADER_LIST_BY_IDS = 2;
	private static final int LOADER_LIST = 1;
	private static final int LOADER_FAVORITES = 3;

	/**
	 * Loads the next page; page was already advanced in onLoadFinished when more pages existed.
	 */
	@Override
	public void onMore(View view) {
		setupActionBar();
	}

	@Override
	public Loader<JSONMessage> onCreateLoader(int id, Bundle args) {
		// An unknown id returns null.
		SimpleListApiLoader loader = null;
		switch (id) {
		case LOADER_LIST:
			loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
			loader.setUri(this.dataUri);
			// Only the search loader gets a page number; the other two paths fetch their whole
			// list at once.
			loader.setPage(this.page);
			loader.enableLocation();
			loader.setPath("shop/search");
			break;
		case LOADER_LIST_BY_IDS:
			loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
			loader.setUri(this.dataUri);
			loader.enableLocation();
			loader.setPath("shop/list_by_ids");
			break;
		case LOADER_FAVORITES:
			loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
			loader.setUri(this.dataUri);
			loader.enableLocation();
			loader.setPath("shop/get_favorites");
			break;
		}

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<JSONMessage> loader, JSONMessage message) {
		// The pull indicator is stopped first, so it ends even when the message is null.
		this.listView.onRefreshComplete();

		// Captured before page++ below, so the reset and empty checks use the page just loaded.
		// Example: page 1 arrives with max_page 3, so page becomes 2, requestedPage stays 1, the
		// list is reset and hasMore is true.
		final int requestedPage = this.page;
		if (message == null)
			return;

		// A positive status is an error, and its message holds the text to show.
		if (message.getStatus() > 0) {
			loading.hide();
			info.showText((String) message.getMessage());
		} else {
			// A first page replaces the list contents; later pages are appended.
			if (requestedPage <= 1) {
				this.shopList.reset();
			}
			List<Map<String, Object>> items = null;
			boolean hasMore = false;

			// Search replies wrap the rows in a map with max_page, data and total; the other two
			// paths return a bare list.
			if (loader.getId() == LOADER_LIST) {
				Map<String, Object> holder = (Map<String, Object>) message
						.getMessage();
				final int maxPage = ((Number) holder.get("max_page"))
						.intValue();
				if (this.page < maxPage) {
					this.page++;
					hasMore = true;
				}
				items = (List<Map<String, Object>>) holder.get("data");
				// Title is the search summary followed by the total in brackets, such as "…(42)".
				setTitle(this.searchBar.buildSummary() + "("
						+ holder.get("total") + ")");
			} else {
				items = (List<Map<String, Object>>) message.getMessage();
			}
			if (items != null && items.size() > 0) {
				this.shopList.addItems(items, hasMore);
				info.hide();
			} else {
				// An empty first page shows a hint in search or favorites mode; any other empty
				// result just hides the info screen.
				if (requestedPage <= 1 && mode == 1) {
					info.showText("暂无结果，请扩大检索范围");
				} else if (requestedPage <= 1 && mode == 3) {
					info.showText("尚未收藏任何店铺");
				} else {
					info.hide();
				}
			}
			loading.hide();
		}
	}

	@Override
	public void onLoaderReset(Loader<JSONMessage> loader) {
	}

	@Override
	public void onSearch(Uri uri) {
		// The new filter URI is used once onRefresh resets to page 1 and reloads.
		this.dataUri = uri;
		this.onRefresh(listView);
		if (this.mode == 1)
			this.setTitle(searchBar.buildSummary());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back with the search panel open runs the search and closes the panel instead of
			// leaving the screen.
			if (this.searchBar.isPanelOpen()) {
				searchBar.search();
				searchBar.hidePanel();
				handled = true;
			}
			break;
		}
		if(!handled)
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * Last first-visible index seen, so visibility is only changed when it moves.
	 */
	private int lastFirstVisible = -1;

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only in search mode, and only once rows exist, is the location bar shown, and then only
		// while the first row is at the top.
		if (mode == 1 && lastFirstVisible != firstVisibleItem
				&& totalItemCount > 0) {
			lastFirstVisible = firstVisibleItem;
			if(firstVisibleItem==0){
				this.locationView.setVisibility(View.VISIBLE);
			}else{
				this.locationView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
