/*
 * Shows the user's membership cards as a pull-to-refresh list built on BaseListActivity. onCreate
 * sets the title and the pull-to-refresh list layout. loadData sends the base request parameters
 * to the card/userList endpoint with the base class's callback. createListView wraps the layout's
 * listview so that UserCardListAdapter draws each row. getEntityClass names ShopCard, the same
 * type the list is parameterized with.
 */
package cn.dordator.lbs.ui.user;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.ShopCard;
import cn.dordator.lbs.ui.base.BaseListActivity;
import cn.dordator.lbs.widget.list.UserCardListAdapter;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class UserCardActivity extends BaseListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的会员卡");
		setContentLayout(R.layout.widget_listview_pulltorefresh);
	}

	@Override
	protected void loadData() {
		Map<String, Object> params = getRequestParams();
		Q.ajax(aQuery, URLs.apiUrl("card/userList"), params,
				createCallback());
	}

	@Override
	protected PulltoRefreshList<?> createListView() {
		PulltoRefreshList<ShopCard> l = new PulltoRefreshList<ShopCard>(this,
				(PullToRefreshListView) aQuery.find(R.id.listview).getView(),
				dataChangeListener) {

			// Tapping a card does nothing.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}

			@Override
			protected BaseAdapter createAdapter(List<ShopCard> data) {
				return new UserCardListAdapter(data, activity);
			}

		};
		// The divider and selector are both transparent, so the list itself draws no separator
		// lines and no press highlight around the cards.
		l.getListView().setDivider(
				getResources().getDrawable(android.R.color.transparent));
		l.getListView().setSelector(android.R.color.transparent);
		return l;
	}

	@Override
	protected Class<?> getEntityClass() {
		return ShopCard.class;
	}
}
