/*
 * Shows the current user's avatar and coin balance, two count tiles and a paged gift list loaded
 * from the exchange index API. Each tile runs a login check and then opens UserExchangeActivity,
 * passing its type under the Integer class-name key. The first page of each response fills both
 * tile counts. Two broadcast receivers registered in onCreate keep the screen current: one
 * re-reads the user info, the other refreshes the list after an exchange. Both are unregistered in
 * onDestroy.
 */
package cn.dordator.lbs.ui.exchange;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.data.ListResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Gift;
import cn.dordator.lbs.ui.base.BaseListActivity;
import cn.dordator.lbs.widget.BorderGridLayout;
import cn.dordator.lbs.widget.list.GiftIndexListAdapter;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class ExchangeActivity extends BaseListActivity {
	private BorderGridLayout gridLayout;
	private View canExchangeView;
	private View exchangedView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("我的兑换");
		setContentLayout(R.layout.activity_exchange);
		refreshUserInfo();

		gridLayout = Q.cast(aQuery.find(R.id.user_exchange_info).getView());
		// Anything the layout holds is removed, so the two tiles added below are the grid's only
		// children.
		gridLayout.removeAllViews();

		// "--" stays as the count until the first page of data arrives in onDataLoaded.
		canExchangeView = createInfoView(R.drawable.icon_canexchange, "--", "可兑换", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runAfterLogin(new Utils.VoidCallback() {
					@Override
					public void onInvoke() {
						Intent intent = new Intent();
						intent.putExtra(Integer.class.getName(), UserExchangeActivity.TYPE_AVAILABLE);
						Q.startActivity(getContext2(), intent, ".ui.exchange.UserExchangeActivity");
					}
				});
			}
		});
		gridLayout.addView(canExchangeView);
		exchangedView = createInfoView(R.drawable.icon_exchanged, "--", "已兑换", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runAfterLogin(new Utils.VoidCallback() {
					@Override
					public void onInvoke() {
						Intent intent = new Intent();
						intent.putExtra(Integer.class.getName(), UserExchangeActivity.TYPE_EXCHANGED);
						Q.startActivity(getContext2(), intent, ".ui.exchange.UserExchangeActivity");
					}
				});
			}
		});
		gridLayout.addView(exchangedView);

		userInfoReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshUserInfo();
			}
		};
		Q.registerReceiver(this, -1, "user_info_updated", userInfoReceiver);

		exchangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The refresh is posted to the list view and runs 325 ms after the broadcast, not
				// inside onReceive.
				pullList.getListView().postDelayed(new Runnable() {
					@Override
					public void run() {
						pullList.getRefreshView().setRefreshing();
					}
				}, 325);
			}
		};
		Q.registerReceiver(this, -1, "user_exchange_exchanged", exchangedReceiver);
	}

	private BroadcastReceiver exchangedReceiver;
	@Override
	public void onDestroy() {
		// Both receivers registered in onCreate are unregistered here, before the superclass
		// teardown.
		Q.unregisterReceiver(this, exchangedReceiver);
		Q.unregisterReceiver(this, userInfoReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver userInfoReceiver;

	private void refreshUserInfo() {
		UIHelper.loadImageWithNinePatch(aQuery.find(R.id.avatar), AppContext.getCurrentUser().avatar, 54, 54, -2, true);
		// %d needs "fortune" to be an integer type. The balance is drawn in a fixed color through
		// an HTML font tag.
		aQuery.find(R.id.money).text(
				Html.fromHtml(String.format("%s, 您拥有万家币:  <font color='%s'>%d</font>", AppContext.getCurrentUser().username, "#A93737", AppContext.getCurrentUser().fortune)));
	}

	private View createInfoView(int iconResId, String count, String description, View.OnClickListener listener) {
		LayoutInflater inflater = (LayoutInflater) getContext2().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated against the grid for layout params but not attached, because the caller adds
		// it. A null listener leaves the tile non-clickable.
		View view = inflater.inflate(R.layout.item_exchange_info, gridLayout, false);

		Q.query(view).find(R.id.icon).getImageView().setImageResource(iconResId);
		Q.query(view).find(R.id.count).text(count);
		Q.query(view).find(R.id.description).text(description);
		if (listener == null)
			view.setClickable(false);
		else
			view.setOnClickListener(listener);
		return view;
	}

	@Override
	protected void loadData() {
		Q.ajax(aQuery, URLs.apiUrl("exchange/index"), getRequestParams(), createCallback());
	}

	@Override
	protected void onDataLoaded(ListResponse response) {
		super.onDataLoaded(response);
		// Tile counts are read only from page 1. Later pages leave them alone, and the response
		// message must contain both count keys.
		if (1 == response.getPage()) {
			Q.query(canExchangeView).find(R.id.count).text(response.getMessage().get("count_can_exchange").getAsString());
			Q.query(exchangedView).find(R.id.count).text(response.getMessage().get("count_exchanged").getAsString());
		}
	}

	@Override
	protected PulltoRefreshList<?> createListView() {

		PulltoRefreshList<Gift> pullToRefreshList = new PulltoRefreshList<Gift>(this, (PullToRefreshListView) aQuery.find(R.id.listview).getView(),
				dataChangeListener) {

			@Override
			protected BaseAdapter createAdapter(List<Gift> data) {
				return new GiftIndexListAdapter(data, this.activity);
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		};
		// Item clicks do nothing, and a transparent selector hides the press highlight.
		pullToRefreshList.getListView().setSelector(android.R.color.transparent);
		return pullToRefreshList;
	}

	@Override
	protected Class<?> getEntityClass() {
		return Gift.class;
	}

}
