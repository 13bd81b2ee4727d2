/*
 * Shows a pull-to-refresh list of "mcd" special coupons loaded from coupon/list_by_special_name. A
 * receiver registered on inflation and unregistered on detach listens for city changes and starts
 * a refresh 325 ms later. Every loaded page gets an "_expire" text before it joins the list, and
 * the SimpleAdapter binds it with "name" and "logo". Tapping a row opens the "special_coupon"
 * pager with the row's index, the whole loaded list and a fixed title.
 */
package cn.dordator.lbs.ui.coupon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.base.BaseListFrame;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class SpecialCouponListFrame extends BaseListFrame {

	public SpecialCouponListFrame(Context context) {
		super(context);
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		// LOCATION_CITY_CHANGED here must match the case in locationReceiver, or a city change
		// will not trigger a reload.
		Q.registerReceiver(activity, Cast.LOCATION_CITY_CHANGED, "location_city_changed", locationReceiver);
	}

	BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a data URI are dropped before the action is parsed.
			if (intent != null && intent.getData() != null) {
				// Only URIs with LOCATION_CITY_CHANGED cause a reload. Any other code is ignored.
				switch (Q.parseAction(intent.getData())) {
				case Cast.LOCATION_CITY_CHANGED:
					// Reload the list shortly after the city has changed
					pullList.getListView().postDelayed(new Runnable() {

						@Override
						public void run() {
							pullList.getRefreshView().setRefreshing();
						}
					}, 325);
					break;
				}
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters before the base detach, so the receiver stops as soon as the frame leaves
		// the window.
		Q.unregisterReceiver(activity, locationReceiver);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDataChanged() {
		Map<String, Object> params = getListParameters();
		// Adds the fixed special name to the base paging parameters before each request.
		params.put("name", "mcd");
		Q.ajax(query,
				URLs.apiUrl("coupon/list_by_special_name"),
				params, createCallback());
	}

	@Override
	protected PulltoRefreshList<?> createListView() {
		return new PulltoRefreshList<Map<String, Object>>(activity,
				((PullToRefreshListView) query.find(R.id.listview).getView()), dataChangeListener) {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id2) {
				List<Map<String, Object>> data = getItems();
				// position counts the list's pull-to-refresh header.
				Map<String, Object> item = data.get(position - getListView().getHeaderViewsCount());
				long couponId = Utils.toLong(item.get("id"));
				// Identity scan over data. Because item was taken from data, idx equals position
				// minus the header count.
				int idx = 0;
				for (Map<String, Object> p : data) {
					if (p == item) {
						break;
					}
					idx++;
				}
				Bundle bundle = new Bundle();
				bundle.putInt("idx", idx);
				// The whole loaded list is passed, so the pager can swipe across every coupon, not
				// only the tapped one.
				bundle.putSerializable("data", Q.toSerializable(data));
				bundle.putString("title", "麦当劳优惠券");
				Q.openPage(activity,
						"special_coupon", "id=" + couponId,
						bundle);
			}

			@Override
			public void loadData(List<Map<String, Object>> moreItems, boolean hasMore) {
				// Adds "_expire" to each map of every page before it joins the list, because
				// SimpleAdapter binds views by key.
				for (Map<String, Object> item : moreItems) {
					item.put(
							"_expire",
							String.format("有效期: %s至%s", item.get("fromdate"),
									item.get("todate")));
				}
				// The base call runs after decoration, so the adapter only ever sees maps that
				// have "_expire".
				super.loadData(moreItems, hasMore);
			}

			@Override
			protected BaseAdapter createAdapter(List<Map<String, Object>> data) {
				// Uses the same keys and views as SpecialCouponListActivity's adapter.
				return new SimpleAdapter(SpecialCouponListFrame.this.getContext(), data,
						R.layout.item_special_coupon, new String[] { "name",
								"_expire", "logo" }, new int[] { R.id.name,
								R.id.expire, android.R.id.icon });
			}

		};
	}

	@Override
	protected Class<?> getEntityClass() {
		// Items are kept as raw maps rather than a bean type.
		return Map.class;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_listview_pulltorefresh_messagecontainer;
	}

}
