/*
 * Lists the current user's gifts, either those available or those already exchanged, chosen by an
 * int extra. loadData sends that type to exchange/user_exchange and sets a different empty-list
 * message for each type. Tapping a row opens the gift detail screen for that gift.
 */
package cn.dordator.lbs.ui.exchange;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Gift;
import cn.dordator.lbs.entity.base.Identifiable;
import cn.dordator.lbs.ui.base.BaseListActivity;
import cn.dordator.lbs.widget.list.UserGiftListAdapter;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class UserExchangeActivity extends BaseListActivity {
	public static int TYPE_AVAILABLE = 1;
	public static int TYPE_EXCHANGED = 2;
	/**
	 * Held as a long and compared with the int constants by widening; it is also sent as the
	 * "type" request parameter.
	 */
	private long type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any value other than TYPE_AVAILABLE, including a missing extra, is titled and messaged
		// as the exchanged list.
		type = getIntExtra2();
		if (TYPE_AVAILABLE == type)
			setTitle("兑换商城-可兑换");
		else
			setTitle("兑换商城-已兑换");

		setContentLayout(R.layout.widget_listview_pulltorefresh);
	}

	@Override
	protected void loadData() {
		// Starts from the base class's parameters, which carry any paging values, then adds the
		// list type.
		Map<String, Object> params = getRequestParams();
		params.put("type", type);
		Q.ListAjaxCallback callback = createCallback();
		if (TYPE_AVAILABLE == type) {
			callback.setEmptyMessage("您的万家币数量不足，暂无可兑换的商品。对店铺进行优质点评可获万家币奖励噢！");
		} else {
			callback.setEmptyMessage("您尚未兑换过商品！");
		}
		Q.ajax(aQuery,
				URLs.apiUrl("exchange/user_exchange"), params,
				callback);

	}

	@Override
	protected PulltoRefreshList<?> createListView() {
		return new PulltoRefreshList<Gift>(this,
				(PullToRefreshListView) aQuery.find(R.id.listview).getView(),
				dataChangeListener) {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Subtracts one to skip the list's leading header row, so tapped position 1 maps
				// to item index 0.
				Q.startActivity(activity,
						".ui.exchange.GiftActivity",
						(Identifiable) getItems().get(position - 1));
			}

			@Override
			protected BaseAdapter createAdapter(List<Gift> list) {
				return new UserGiftListAdapter(list, activity);
			}
		};
	}

	@Override
	protected Class<?> getEntityClass() {
		return Gift.class;
	}

}
