/*
 * Shows a paged, pull-to-refresh list of coupons for the special named by the intent's data URI,
 * using one loader (id 1) on coupon/list_by_special_name. loadList restarts that loader with the
 * current page. onLoadFinished resets the adapter on the first page, appends the items, and
 * advances page while it is below max_page. It also titles the screen with the server title and
 * total. A pull, the refresh action or a city broadcast sets page back to 1 and reloads. Tapping
 * an item opens special_coupon with the whole item list and the item's position.
 */
package cn.dordator.lbs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dordator.OnNeedMoreListener;
import cn.dordator.http.JSONMessage;
import cn.dordator.inject.DordatorInjector;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.CommonTask;
import cn.dordator.lbs.R;
import cn.dordator.lbs.loaders.SimpleListApiLoader;
import cn.dordator.lbs.section.SpecialCouponList;
import cn.dordator.section.InfoScreen;
import cn.dordator.section.LoadingScreen;
import cn.dordator.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.simple_pull_refresh_list)
public class CouponSpecialListActivity extends BaseActivity
	implements LoaderManager.LoaderCallbacks<JSONMessage>, AdapterView.OnItemClickListener,
		OnNeedMoreListener, PullToRefreshBase.OnRefreshListener {
	
	@InjectView(R.id.pull_list)
	private PullToRefreshListView listView;
	
	@InjectSection(R.id.info)
	protected InfoScreen info;
	
	@InjectSection(R.id.loading)
	protected LoadingScreen loading;
	
	private SpecialCouponList adapter;
	private Uri dataUri;
	/**
	 * The title from the last response, passed as the "title" extra to the detail screen.
	 */
	private String title = "";
	
	/**
	 * Next page to request; onRefresh sets it back to 1 and onLoadFinished adds one while it is
	 * below max_page.
	 */
	private int page = 1;
	
	@Override
	protected final boolean shouldShowExitDialog() {
		// True when hosted in a parent activity, in which case no back home action is set.
		return getParent() != null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final CouponSpecialListActivity activity = this;
		
		adapter = new SpecialCouponList(this, listView.getRefreshableView());
		adapter.setMoreListener(this);
		adapter.setOnItemClickListener(this);
		
		listView.setOnRefreshListener(this);
		
		// The intent's data URI is given to every loader request.
		dataUri = getIntent().getData();
		
		if (!shouldShowExitDialog()) {
			
			actionBar.setHomeAction(new ActionBar.a_2(R.drawable.action_bar_back) {
				
				@Override
				public final void a() {
					activity.finish();
				}
			});
			
		} else {
			
			actionBar.a();
		}
		
		actionBar.a(new ActionBar.a_2(R.drawable.gd_action_bar_refresh) {
			
			@Override
			public final void a() {
				activity.onRefresh(activity.listView);
			}
		});
		
		setTitle("优惠券");
		
		// With the loading screen shown, loadList skips the pull-to-refresh spinner for this first
		// load.
		loading.show();
		
		loadList();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.dordator.intent.LOCATION_CITY_COMPLETE");
		registerReceiver(cityReceiver, filter);
	}
	
	private void loadList() {
		
		// Shows the spinner only for a first page that the loading screen is not already covering.
		if (page == 1 && !loading.isShown()) {
			listView.setRefreshing();
		}
		
		// restartLoader makes onCreateLoader run again, so the current page is used.
		getSupportLoaderManager().restartLoader(1, null, this);
	}
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		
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
		
		Map<String, Object> coupon = adapter.getItem(position);
		
		if (coupon != null) {
			
			// pos is the list position minus header views; with one header, position 3 is sent as
			// 2.
			position = position - ((ListView)listView.getRefreshableView()).getHeaderViewsCount();
		
			Uri couponUri =
				Utils.appUriBuilder("special_coupon")
					.appendQueryParameter("id", coupon.get("id").toString())
				.build();

			Intent intent = new Intent(Intent.ACTION_VIEW, couponUri);
			
			// The cast lets the list go in as a Serializable extra, so getItems must return an
			// ArrayList.
			intent.putExtra("data", (ArrayList<Map<String, Object>>)adapter.getItems());
			intent.putExtra("pos", position);
			intent.putExtra("title", title);
			
			startActivity(intent);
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
				loader = DordatorInjector.getInstance(this, SimpleListApiLoader.class);
				loader.setPage(page);
				loader.setUri(dataUri);
				loader.enableLocation();
				loader.setPath("coupon/list_by_special_name");
				break;
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<JSONMessage> loader,
			JSONMessage message) {

		listView.onRefreshComplete();
		
		// Holds page as it was requested, before the increment below, so the reset and empty
		// checks see the first page.
		int firstPage = page;
		
		if (null == message) {
			return;
		}
		
		if (message.getStatus() > 0) {
			
			loading.hide();
			info.showText((String)message.getMessage());
			
		} else {
			
			if (firstPage <= 1) {
				adapter.reset();
			}
			
			List<Map<String,Object>> coupons = null;
			
			boolean hasMore = false;
			
			if (loader.getId() == 1) {
				
				Map<String, Object> data = (Map<String,Object>)message.getMessage();
				
				int maxPage = ((Number)data.get("max_page")).intValue();
				
				if (page < maxPage) {
					page++;
					hasMore = true;
				}
				
				coupons = (List<Map<String,Object>>)data.get("data");
				title = (String)data.get("title");
				
				// A total above 0 gives a title such as "Name(12)"; a total of 0 shows only the
				// title.
				int total = ((Number)data.get("total")).intValue();
				
				if (total > 0) {
					setTitle(title + "(" + data.get("total") + ")");
				} else {
					setTitle(title);
				}
				
			} else {
				
				coupons = (List<Map<String,Object>>)message.getMessage();
			}
			
			if (coupons != null && coupons.size() > 0) {
				
				adapter.addItems(coupons, hasMore);
				info.hide();
				
			} else {
				
				// An empty first page shows the empty-state text; an empty later page just hides
				// the info screen.
				if (firstPage <= 1) {
					info.showText("暂无优惠券");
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
	protected void onResume() {

		// Asks for a location update on every resume; the resulting city broadcast is handled by
		// cityReceiver.
		CommonTask.updateLocation();
		
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(cityReceiver);
		super.onDestroy();
	}
	
	private BroadcastReceiver cityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("cn.dordator.intent.LOCATION_CITY_COMPLETE".equals(action)) {
				
				// Every city-complete broadcast reloads from page 1, whether or not the city
				// changed.
				onRefresh(listView);
			}
		}
	};
}
