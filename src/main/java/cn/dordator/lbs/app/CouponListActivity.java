/*
 * Shows a paged, pull-to-refresh coupon list in one of four modes: search, plain list, favorites
 * or a shop's list. ACTION_SEARCH selects search mode; a view URI's first path segment picks the
 * mode by its index in pathNames. onNewIntent waits for SortManager, with reloadTask polling every
 * three seconds. It then sets mode, uri and the title and starts loading through the search bar or
 * loadList. loadList restarts the loader whose id matches the mode, and search and shop share id
 * 1. onCreateLoader builds a SimpleListApiLoader for that path, and onLoadFinished fills
 * CouponList, advancing page only for loader 1. A city change reruns the search, and an expired
 * favorite can be kept or dropped from a dialog.
 */
package cn.dordator.lbs.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.dordator.Application;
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
import cn.dordator.lbs.section.CouponList;
import cn.dordator.lbs.widget.AbstractSearchBar;
import cn.dordator.lbs.widget.CouponSearchBar;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.task.TaskCallback;
import cn.dordator.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * The activity is its own dialog, loader, item, more, search and refresh listener, so these
 * callbacks share mode, uri and page.
 */
@ContentView(R.layout.coupon_list)
public class CouponListActivity extends BaseActivity
	implements android.content.DialogInterface.OnClickListener,
		LoaderManager.LoaderCallbacks<JSONMessage>,
		AdapterView.OnItemClickListener,
		OnNeedMoreListener,
		AbstractSearchBar.OnSearchListener,
		PullToRefreshBase.OnRefreshListener {

	@InjectView(R.id.search)
	protected CouponSearchBar searchBar;
	
	@InjectView(R.id.pull_list)
	private PullToRefreshListView listView;
	
	@InjectSection(R.id.info)
	protected InfoScreen info;
	
	@InjectSection(R.id.loading)
	protected LoadingScreen loading;
	
	@InjectUri(optional = true, value = "_title")
	private String title;
	
	/**
	 * onNewIntent calls injectWithoutViews after setIntent and before it reads title, query and
	 * appData.
	 */
	@InjectExtra(optional = true, value = "query")
	private String query;
	
	@InjectExtra(optional = true, value = "app_data")
	private Bundle appData;
	
	private CouponList couponList;
	private Uri uri;
	
	/**
	 * Set from the intent. A path missing from pathNames gives -1, and mode is 0 before any intent
	 * is handled; neither matches a switch case, so nothing is loaded.
	 */
	private int mode;
	/**
	 * Counts the intents handled after sort data is ready; inside a parent only the first one is
	 * acted on.
	 */
	private int openCount;
	/**
	 * Written before dialog 516 is shown and read by onClick when the user picks delete.
	 */
	private int expiredCouponId;
	
	/**
	 * The index of a name is the mode, e.g. "coupon_favorites" is 3; the empty first entry keeps
	 * the real names starting at 1.
	 */
	private static String[] pathNames =
		new String[] {"", "coupon_search", "coupon_list", "coupon_favorites", "coupon_for_shop"};
	
	/**
	 * Next page to ask loader 1 for; refresh sets it back to 1 and onLoadFinished adds one while
	 * it is below max_page.
	 */
	private int page = 1;
	
	/**
	 * Keeps the image header from being added again when search intents repeat.
	 */
	private boolean headerAdded;
	
	/**
	 * The city when the activity was built, compared with each city broadcast and replaced when it
	 * changes.
	 */
	protected String city = (String)Configuration.get("location.city");
	
	@Override
	protected final boolean shouldShowExitDialog() {
		// True when hosted in a parent activity; this also picks the home action and the
		// first-intent-only rule in onNewIntent.
		return getParent() != null;
	}
	
	@Override
	protected final void initHandler() {
		handler = new Handler();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		final CouponListActivity activity = this;
		
		actionBar.a(new ActionBar.a_2(R.drawable.gd_action_bar_search) {
			
			@Override
			public final void a() {
				activity.searchBar.openSearch();
			}
		});
		
		couponList = new CouponList(this, listView.getRefreshableView());
		couponList.setMoreListener(this);
		couponList.setOnItemClickListener(this);
		
		listView.setOnRefreshListener(this);
		searchBar.setOnSearchListener(this);
		searchBar.setVisibility(View.GONE);
		
		onNewIntent(getIntent());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.dordator.intent.LOCATION_CITY_COMPLETE");
		registerReceiver(cityReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {	
		
		unregisterReceiver(cityReceiver);
		// Drops any pending reloadTask so it cannot call onNewIntent after the activity is
		// destroyed.
		handler.removeCallbacks(reloadTask);
		
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		setIntent(intent);
		
		// Until sort data is loaded nothing else runs; reloadTask calls onNewIntent again with the
		// intent saved by setIntent above.
		if (!SortManager.isLoaded()) {
			
			loading.showLoading("正在加载店铺分类数据");
			
			// Removing before posting keeps at most one reloadTask waiting.
			handler.removeCallbacks(reloadTask);
			handler.postDelayed(reloadTask, 3000);
			
			return;
		}
		
		openCount++;
		
		CommonTask.updateLocation();
		
		// openCount is raised before this check, so inside a parent the second intent makes it 2
		// and returns here.
		if (shouldShowExitDialog() && openCount > 1) {
			
			//嵌在父界面中时只处理第一次的Intent
			return;
		}

		DordatorInjector.injectWithoutViews(this, this);
		
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			
			mode = 1;
			
			if (appData != null) {
				// A search may carry a filter URI in the app_data bundle; case 1 applies it to the
				// search bar.
				uri = (Uri)appData.getParcelable("uri");
			}
			
			if (!TextUtils.isEmpty(query)) {
				
				searchBar.setKeyword(query);
				
				new SearchRecentSuggestions(this, 
						getString(R.string.val_shop_suggestion_authority),
						SearchRecentSuggestions.DATABASE_MODE_QUERIES)
					.saveRecentQuery(query, null);
			}
			
		} else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			
			uri = getIntent().getData();
			// The first path segment picks the mode, e.g. a URI whose first segment is
			// "coupon_list" gives index 2.
			String pathName = uri.getPathSegments().get(0);
			
			mode = Arrays.asList(pathNames).indexOf(pathName);
		}
		
		loading.show();
		
		/* 1 - 优惠券搜索
		 * 2 - 优惠券列表
		 * 3 - 优惠券收藏
		 * 4 - 店铺的优惠券列表
		 */
		
		switch (mode) {
			
			case 1:
				if (uri != null) {
					searchBar.applyUri(uri);
				}
				
				// With a keyword the bar takes it; without one, an image header is added once, and
				// tapping it opens coupon_special with name "mcd".
				if (!TextUtils.isEmpty(query)) {
					
					searchBar.setKeyword(query);
					
				} else if (!headerAdded) {
					
					ImageView image = new ImageView(this);
					
					image.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							startActivity(new Intent(Intent.ACTION_VIEW, 
								Utils.appUriBuilder("coupon_special")
									.appendQueryParameter("name", "mcd").build()));							
						}
					});
					
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					// Full width and 55 dp high, converted to pixels.
					image.setLayoutParams(
							new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
									Application.dpToPx(55.0F)));
					
					InputStream ins = null;
					
					try {
						
						ins = this.getAssets().open("p_maidanglao.png");
						Drawable drawable = Drawable.createFromStream(ins, "p_maidanglao");
						
						image.setImageDrawable(drawable);
						
						((ListView)couponList.getListView()).addHeaderView(image, null, false);
						// Set only after the asset loads, so a failed open is tried again on the
						// next search intent.
						headerAdded = true;
						
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Runs on success and failure alike; closeQuietly also accepts the null
						// left when open throws.
						IOUtils.closeQuietly(ins);
					}
				}
				
				searchBar.setVisibility(View.VISIBLE);
				searchBar.search();
				
				break;
				
			case 2:
			case 4:
				
				// Modes 2 and 4 use the "_title" URI value if present, otherwise a fixed default
				// title.
				if (TextUtils.isEmpty(title)) {
					setTitle("优惠券列表");
				} else {
					setTitle(title);
				}
			
				searchBar.setVisibility(View.GONE);
				
				loadList();
				
				break;
			
			case 3:
				setTitle("优惠券收藏");
				searchBar.setVisibility(View.GONE);
				loadList();
				break;
		}
		
		if (!shouldShowExitDialog()) {
			
			final CouponListActivity activity = this;
			
			actionBar.setHomeAction(new ActionBar.a_2(R.drawable.action_bar_back) {
				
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
	 * Polls for sort data; while it is missing, each run starts the base-params update service and
	 * checks again 3000 ms later.
	 */
	private Runnable reloadTask = new Runnable() {
		
		@Override
		public void run() {
			 if (SortManager.isLoaded()) {
				 onNewIntent(getIntent());
			 } else {
				 startService(new Intent("cn.dordator.lbs.service.DAEMON_UPDATE_BASEPARAMS"));
				 handler.removeCallbacks(reloadTask);
				 handler.postDelayed(reloadTask, 3000);
			 }
		}
	};
	
	private void loadList() {
		
		// Shows the pull-to-refresh spinner only for a first page that the loading screen is not
		// already covering.
		if (page == 1 && !loading.isShown()) {
			listView.setRefreshing();
		}
		
		// Loader ids are 1 for search and shop lists, 2 for the plain list and 3 for favorites;
		// restartLoader makes onCreateLoader pick up the current page and uri.
		switch (mode) {
			case 1:
			case 4:
				getSupportLoaderManager().restartLoader(1, null, this);
				break;
			case 2:
				getSupportLoaderManager().restartLoader(2, null, this);
				break;
			case 3:
				getSupportLoaderManager().restartLoader(3, null, this);
				break;
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		
		// Swaps an earlier error or empty message for the loading screen while the reload runs.
		if (info.isShown()) {
			info.hide();
			loading.show();
		}
		
		page = 1;
		
		loadList();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		
		Map<String, Object> coupon = couponList.getItem(position);
		
		if (coupon != null) {
			
			// In favorites, an item whose is_valid is false opens dialog 516; a missing is_valid
			// is treated as valid.
			if (mode == 3) {
				
				Boolean valid = (Boolean)coupon.get("is_valid");
				
				if (valid != null && !valid) {
					
					expiredCouponId = ((Number)coupon.get("id")).intValue();
					
					showDialog(516);
					
					return;
				}
			}
			
			// Builds the app "coupon" URI with the item's id, e.g. id=42.
			Uri couponUri =
				Utils.appUriBuilder("coupon")
					.appendQueryParameter("id", coupon.get("id").toString())
					.build();

			startActivity(new Intent(Intent.ACTION_VIEW, couponUri));
		}
	}
	
	@Override
	public void onMore(View view) {
		loadList();
	}
	
	@Override
	public Loader<JSONMessage> onCreateLoader(int id, Bundle args) {
		
		SimpleListApiLoader loader = null;
		
		switch(id) {
			case 1:
				// Only loader 1 gets a page; loaders 2 and 3 get none here, and onLoadFinished
				// never advances page for them.
				loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
				loader.setUri(uri);
				loader.setPage(page);
				loader.enableLocation();
				loader.setPath("coupon/search");
				break;
			case 2:
				loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
				loader.setUri(uri);
				loader.enableLocation();
				loader.setPath("coupon/list_by_ids");
				break;
			case 3:
				loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
				loader.setUri(uri);
				loader.enableLocation();
				loader.setPath("coupon/get_favorites");
				break;
		}
		
		// Returns null for any id other than 1 to 3.
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<JSONMessage> loader,
			JSONMessage message) {

		// Stops the refresh spinner before the null check, so it also stops when there is no
		// message.
		listView.onRefreshComplete();
		
		// page before the increment below: with page 1 and max_page 3, page becomes 2 but
		// firstPage stays 1, so the list is reset.
		int firstPage = page;
		
		if (null == message) {
			return;
		}
		
		// A status above 0 is an error whose message text is shown in the info screen.
		if (message.getStatus() > 0) {
			
			loading.hide();
			info.showText((String)message.getMessage());
			
		} else {
			
			if (firstPage <= 1) {
				couponList.reset();
			}
			
			List<Map<String,Object>> coupons = null;
			
			boolean hasMore = false;
			
			// Loader 1 returns a map with max_page, data and total; the other loaders return the
			// list directly.
			if (loader.getId() == 1) {
				
				Map<String, Object> data = (Map<String,Object>)message.getMessage();
				
				int maxPage = ((Number)data.get("max_page")).intValue();
				
				if (page < maxPage) {
					page++;
					hasMore = true;
				}
				
				coupons = (List<Map<String,Object>>)data.get("data");
				
				setTitle(searchBar.buildPathLabel() + "(" + data.get("total") + ")");
				
			} else {
				
				coupons = (List<Map<String,Object>>)message.getMessage();
			}
			
			if (coupons != null && coupons.size() > 0) {
				couponList.addItems(coupons, hasMore);
				info.hide();
				
			} else {
				
				// The empty text for a first page depends on mode: search and favorites get their
				// own text, and the other modes just hide the info screen.
				if (firstPage <= 1 && mode == 1) {
					info.showText("暂无结果，请扩大检索范围");
				} else if (firstPage <= 1 && mode == 3) {
					info.showText("尚未收藏任何优惠券");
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
		
		// The new search URI replaces uri, and onRefresh resets page and reloads.
		this.uri = uri;
		
		onRefresh(listView);
		
		if (mode == 1) {
			setTitle(searchBar.buildPathLabel());
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		switch(id) {
		
			case 516:
				// Both buttons go to this activity's onClick, which only acts on the negative
				// (delete) button.
				return (new AlertDialog.Builder(this))
					.setTitle("此优惠券已过期，是否继续收藏")
					.setPositiveButton("保留", this)
					.setNegativeButton("删除", this)
					.create();

			default:
				return super.onCreateDialog(id);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = false;
		
		switch (keyCode) {
		
			case KeyEvent.KEYCODE_BACK:
				
				// Back first closes open filter pages and runs the search; otherwise it falls
				// through to the default handling.
				if (searchBar.isFilterShown()) {
					searchBar.search();
					searchBar.hideFilterPages();
					result = true;
					break;
				}
				
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		
		return result;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				
				// Removes expiredCouponId from favorites; the callback refreshes the list when the
				// task reports back.
				new CommonTask.DropFavoriteCouponTask(new TaskCallback() {
					
					@Override
					public boolean shouldProcess(JSONMessage message) {
						onRefresh(listView);
						return false;
					}
				}).execute(expiredCouponId);
				
				break;
		}
	}

	private BroadcastReceiver cityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("cn.dordator.intent.LOCATION_CITY_COMPLETE".equals(action)) {
				
				String newCity = (String)Configuration.get("location.city");
				
				//城市发生了变化，重新检索
				if (!TextUtils.isEmpty(newCity) && !newCity.equals(city)) {
					
					info.hide();
					loading.show();
					
					searchBar.applyCity(newCity);
					searchBar.search();
					
					setTitle(searchBar.buildPathLabel());
					
					city = newCity;
				}
			}
		}
	};
}
