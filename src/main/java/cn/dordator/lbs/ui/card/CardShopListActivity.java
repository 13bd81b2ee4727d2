/*
 * Lists shops that offer membership cards, in one of three modes chosen by the path of the
 * intent's data Uri. An intent without a Uri defaults to the search mode. Search mode uses the
 * filter bar and a search action. The id-list and favorites modes hide the filter bar. Filter
 * changes, new intents, address changes and returning from search all end in onUriChange, which
 * stores the Uri on the intent and starts a refresh. Tapping a row opens CardShopActivity with a
 * ShopCard built from that row.
 */
package cn.dordator.lbs.ui.card;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.ShopCard;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;
import cn.dordator.lbs.widget.CardShopListFilterBar;
import cn.dordator.lbs.widget.LsAbstractFilterBar;
import cn.dordator.lbs.widget.LsAbstractFilterBar.OnUriChangeListener;
import cn.dordator.lbs.widget.LsAddressBar;
import cn.dordator.lbs.widget.LsAddressBar.OnAddressChangedListener;
import cn.dordator.lbs.widget.list.CardShopListAdapter;

import com.baidu.mapapi.GeoPoint;

import greendroid.widget.ActionBarItem;

import java.util.Map;

public class CardShopListActivity extends LsAPIPagerListActivity implements
	OnScrollListener, OnUriChangeListener, OnAddressChangedListener {
	CardShopListFilterBar filterBar;
	LsAddressBar addressBar;

	/**
	 * Request codes that onActivityResult compares against.
	 */
	public static final int REQUEST_CODE_SEARCH = 1;
	public static final int REQUEST_CODE_REFRESH = 2;

	/**
	 * The endpoint that getApiUrl returns. It stays null if the Uri path matches none of the three
	 * modes.
	 */
	String listUrl;

	@Override
	public int getLayoutResId() {
		return R.layout.activity_cardshop_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addressBar = Q.cast(aQuery.find(
				R.id.address_bar).getView());

		pullToRefreshList.setOnScrollListener(this);
		addressBar.setOnAddressChangedListener(this);

		Uri uri = getIntent().getData();

		// Stores the default Uri on the intent, because later code reads the Uri back from
		// getIntent().getData().
		if (uri == null) {
			uri = Q.buildUri("cardshop_search", "");
			getIntent().setData(uri);
		}

		filterBar = Q.cast(aQuery
				.find(R.id.filter_bar).getView());

		// request url
		if (("/cardshop_search").equals(uri.getPath())) {
			filterBar.applyUri(getIntent().getData());
			filterBar.setOnUriChangeListener(this);
			listUrl = URLs.apiUrl("shop/search");
			extraParams.put("is_card", "2");
			addActionBarItem(ActionBarItem.Type.Search);
		} else if (("/cardshop_list").equals(uri.getPath())) {
			// Without the filter bar the list's margins are set to zero.
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0f, 0f, 0f, 0f);
			listUrl = URLs.apiUrl("shop/list_by_ids");
		} else if (("/cardshop_favorites").equals(uri.getPath())) {
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0f, 0f, 0f, 0f);
			listUrl = URLs.apiUrl("shop/get_favorites");
		}
		// is_card is set to "2" for every mode, not only in the search branch.
		extraParams.put("is_card", "2");
	}
	
	@Override
	public String getDefaultTitle() {
		return "会员卡商家";
	}

	@Override
	public BaseAdapter createAdapter() {
		return new CardShopListAdapter(getContext2(), items);
	}

	@Override
	public String getApiUrl() {
		return listUrl;
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		ShopCard shopCard = new ShopCard();
		// The row must hold a numeric id; any other type throws a ClassCastException, and a
		// missing id throws a NullPointerException.
		shopCard.setShopId(((Number) item.get("id")).intValue());
		shopCard.setName(String.valueOf(item.get("name")));
		shopCard.setDiscount(Utils.toFloat(item.get("discount")));
		shopCard.setIsCardNumber(Utils.toBoolean(item.get("_is_card_number")));
		
		Q.startActivity(getContext2(),
				".ui.card.CardShopActivity", shopCard);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back first closes an open filter dialog and is consumed; otherwise it is handled as
		// usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && filterBar.isDialogShown()) {
			filterBar.setDialogMode(0);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	public void onUriChange(LsAbstractFilterBar filterBar, Uri uri) {
		Intent data = getIntent();
		if (data == null) {
			return;
		}

		// Closes any filter dialog before reloading, so the list is not left behind the dialog.
		this.filterBar.setDialogMode(0);

		data.setData(uri);

		// Errors from setRefreshing are ignored so the onRefresh call below still runs.
		try {
			pullToRefreshList.setRefreshing();
		} catch (Exception ignored) {
		}
		refreshListener.onRefresh(pullToRefreshList);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			getIntent().setData(intent.getData());
			onUriChange(filterBar, intent.getData());
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			// The keyword is stored in extraParams while the current Uri is kept, so the search
			// combines with the active filters.
			extraParams.put("keyword", query);
			onUriChange(filterBar, getIntent().getData());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
		int visibleItemCount, int totalItemCount) {
		// The address bar is visible only while the first row is at the top; the visibility checks
		// skip calls that would change nothing.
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
	public void onAddressChanged(GeoPoint geoPoint, String address) {

		// The geoPoint and address arguments are not used. The list reloads only when a last
		// location code is stored in config, and that code becomes the location param.
		String lastLocation = AppContext
			.getConfigValue("app.data.last_location_code");

		if (!TextUtils.isEmpty(lastLocation)) {
			extraParams.put("location", lastLocation);
			onUriChange(filterBar, getIntent().getData());
		}
	}

	// Handle the actionbar menu item click
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		if (getIntent().getData() != null) {
			Bundle bundle = new Bundle();
			bundle.putString("hintText",
				getText(R.string.txt_hint_text_shop).toString());
			// An active keyword is passed as initText so the search screen opens with it filled
			// in.
			if (!TextUtils.isEmpty(extraParams.get("keyword"))) {
				bundle.putString("initText", extraParams.get("keyword"));
			}
			Q.openForResult(REQUEST_CODE_SEARCH, this,
				"search", "type=cardshop", bundle);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling search while a keyword is active clears it and reloads the full list. A
		// refresh result of RESULT_OK reloads the list. Other results go to super.
		if (requestCode == REQUEST_CODE_SEARCH
			&& resultCode == RESULT_CANCELED) {
			if (!TextUtils.isEmpty(extraParams.get("keyword"))) {
				extraParams.remove("keyword");
				onUriChange(filterBar, getIntent().getData());
				return;
			}
		} else if (requestCode == REQUEST_CODE_REFRESH
			&& resultCode == RESULT_OK) {
			pullToRefreshList.setRefreshing();
			refreshListener.onRefresh(pullToRefreshList);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
