/*
 * Paged coupon list whose API endpoint is picked by the path of the intent's data URI:
 * /coupon_search with a filter bar and a search action, /coupon_list, or /coupon_favorites. Each
 * loaded row map is given derived display keys (_shop, _expire, _distance, ico) that the
 * SimpleAdapter binds. setViewValue turns is_valid into the enabled state of the row layout.
 * Filter changes, new intents, address changes and results from search or detail screens update
 * the intent URI or extraParams and then call refreshListener to reload. Tapping an expired coupon
 * offers to drop it from favorites. The drop callback updates the stored user's favorite count and
 * reloads.
 */
package cn.dordator.lbs.ui.coupon;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;
import cn.dordator.lbs.widget.LsAbstractFilterBar;
import cn.dordator.lbs.widget.LsAddressBar;

import com.androidquery.AQuery;
import com.baidu.mapapi.GeoPoint;

import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Map;

public class CouponListActivity extends LsAPIPagerListActivity implements
		AbsListView.OnScrollListener, LsAbstractFilterBar.OnUriChangeListener,
		LsAddressBar.OnAddressChangedListener {
	/**
	 * Request codes that onActivityResult matches against.
	 */
	public static final int REQUEST_SEARCH = 1;
	public static final int REQUEST_DETAIL = 2;

	/**
	 * Built in initJoinPoints from onCreate, before any rows are loaded.
	 */
	protected Drawable pinDrawable;

	protected CharacterStyle imageSpan;

	protected CharacterStyle expiredSpan;

	LsAbstractFilterBar filterBar;
	LsAddressBar addressBar;

	/**
	 * Stays null when the URI path matches none of the three known paths.
	 */
	String requestUrl;

	@Override
	public BaseAdapter createAdapter() {
		// Builds the adapter on the calling thread; no worker thread is started.
		return startWorkerThread();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_couponlist;
	}

	@Override
	protected void onCreate(Bundle state) {

		super.onCreate(state);
		addressBar = Q.cast(aQuery
				.find(R.id.address_bar).getView());
		pullToRefreshList.setOnScrollListener(this);
		addressBar.setOnAddressChangedListener(this);

		Uri dataUri = getIntent().getData();
		// With no data URI the screen runs as a coupon search. The URI is written back so later
		// getIntent().getData() calls see it.
		if (dataUri == null) {
			dataUri = Q.buildUri("coupon_search", "");
			getIntent().setData(dataUri);
		}
		initJoinPoints();
		filterBar = Q.cast(aQuery
				.find(R.id.filter_bar).getView());

		// The list-by-ids and favorites modes hide the filter bar and clear the list margins. Only
		// search mode listens to filter changes and gets a search action item.
		if ("/coupon_search".equals(dataUri.getPath())) {
			this.filterBar.applyUri(getIntent().getData());
			filterBar.setOnUriChangeListener(this);
			requestUrl = URLs.apiUrl("coupon/search");
			addActionBarItem(ActionBarItem.Type.Search);
		} else if ("/coupon_list".equals(dataUri.getPath())) {
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0, 0, 0, 0);
			requestUrl = URLs.apiUrl("coupon/list_by_ids");
		} else if ("/coupon_favorites".equals(dataUri.getPath())) {
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0, 0, 0, 0);
			requestUrl = URLs.apiUrl("coupon/get_favorites");
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// ACTION_VIEW replaces the URI and reloads. ACTION_SEARCH keeps the URI, stores the query
		// as the "keyword" extra parameter and reloads.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			getIntent().setData(intent.getData());
			onUriChange(filterBar, intent.getData());
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			this.extraParams.put("keyword", query);
			onUriChange(filterBar, getIntent().getData());
		}
	}

	@Override
	public String getDefaultTitle() {
		Uri uri = getIntent().getData();
		if (uri != null && "/coupon_favorites".equals(uri.getPath())) {
			return "收藏的优惠券";
		}
		return "优惠券列表";
	}

	public SimpleAdapter startWorkerThread() {
		// Keys and view ids match by position: _shop to text1, name to text2, _expire to text3,
		// _distance to text4, ico to icon, and is_valid to layout1.
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.item_coupon, new String[]{"_shop", "name", "_expire",
						"_distance", "ico", "is_valid"}, new int[]{
						android.R.id.text1, android.R.id.text2, R.id.text3,
						R.id.text4, android.R.id.icon, R.id.layout1});
		return adapter;
	}

	@Override
	public String getApiUrl() {
		return requestUrl;
	}

	/**
	 * Set to the coupon id only after the user confirms deletion. Each item click resets it to 0.
	 */
	private int pendingDropId;

	public void onHandleDropCallback(String url, Result ret) {
		if (!ret.isSuccess()) {
			UIHelper.showShortToast(this, ret.getMessageString());
		} else {
			if (AppContext.isLoggedIn()) {
				// The stored user's favorites are touched only after a confirmed deletion. The
				// list reloads after any successful reply.
				if (pendingDropId > 0) {
					User user = AppContext.getCurrentUser();
					user.favCouponsList.remove(pendingDropId);
					user.amountFavCoupons = user.favCouponsList.size();
					AppContext.setUser(user);
				}
			}
			pullToRefreshList.setRefreshing();
			refreshListener.onRefresh(pullToRefreshList);
		}
	}

	@Override
	public void onHandleItemClicked(final Map<String, Object> item) {
		final int couponId = ((Number) item.get("id")).intValue();
		// onDataLoaded always fills is_valid, with true as the default, so this unboxing sees a
		// value for loaded rows.
		boolean valid = (Boolean) item.get("is_valid");
		pendingDropId = 0;

		if (!valid) {
			UIHelper.createAlertDialogBuilder(this).setTitle("此优惠券已过期，是否继续收藏")
					.setPositiveButton("保留", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setNegativeButton("删除", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							pendingDropId = couponId;
							AQuery callback = Q.query(getContext2())
									.progress(UIHelper.createProgressDialog(
											getContext2(), "请稍后..."));
							Q.ajax(callback,
									URLs.apiUrl("coupon/drop_favorite"), "id="
											+ couponId, getContext2(),
									"onHandleDropCallback");
							dialog.dismiss();
						}
					}).show();

		} else {
			Bundle ent = new Bundle();
			ent.putSerializable("data", Q.toSerializable(item));
			// Only the favorites mode opens the detail for a result. RESULT_OK coming back
			// triggers a reload in onActivityResult.
			if (URLs.apiUrl("coupon/get_favorites").equals(requestUrl)) {
				Q.openForResult(REQUEST_DETAIL, this, "coupon", "id="
								+ couponId, ent);
			} else
				Q.openPage(this, "coupon", "id="
								+ couponId, ent);
		}
	}

	private void initJoinPoints() {
		this.pinDrawable = getResources().getDrawable(R.drawable.pin);
		// The pin is scaled to 40% of its natural size; for example, a 50x60 drawable gets bounds
		// 20x24.
		pinDrawable.setBounds(0, 0, (int) (pinDrawable.getIntrinsicWidth() * .4),
				(int) (pinDrawable.getIntrinsicHeight() * .4));
		this.imageSpan = new ImageSpan(pinDrawable, ImageSpan.ALIGN_BASELINE);
		this.expiredSpan = new ForegroundColorSpan(0xFFFF6600);
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> result) {
		for (Map<String, Object> ent : result) {
			Number cLimit = (Number) ent.get("climit");

			// A missing climit counts as 0 and a missing is_valid counts as valid.
			if (cLimit == null)
				cLimit = 0;

			Boolean isValid = (Boolean) ent.get("is_valid");
			if (isValid == null)
				isValid = true;

			SpannableString shop;
			if (!isValid) {
				// The prefix "[已过期] " is six characters. The span 0 to 5 colors "[已过期]" and leaves
				// out the trailing space. Expired rows get no "ico" entry.
				shop = new SpannableString("[已过期] " + ent.get("shop"));
				shop.setSpan(this.expiredSpan, 0, 5,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				if (cLimit.intValue() > 0) {
					shop = new SpannableString((String) ent.get("shop"));
					// climit 1, 2 and 3 select distinct icons. Any other positive value, like 0,
					// shows a transparent icon.
					switch (cLimit.intValue()) {
					case 1:
						ent.put("ico", R.drawable.ico_coupon_tlimit);
						break;
					case 2:
						ent.put("ico", R.drawable.ico_coupon_alimit);
						break;
					case 3:
						ent.put("ico", R.drawable.ico_coupon_exchange);
						break;
					default:
						ent.put("ico", android.R.color.transparent);
					}
				} else {
					ent.put("ico", android.R.color.transparent);
					shop = new SpannableString((String) ent.get("shop"));
				}
			}

			ent.put("is_valid", isValid);
			ent.put("_shop", shop);
			ent.put("_expire", String.format("有效期: %s至%s", ent.get("fromdate"),
					ent.get("todate")));
			if (!TextUtils.isEmpty(Utils.convertOrDefault(ent.get("distance"),
					""))) {
				// A "." is put in front and then replaced on screen by the pin image, so "1.2km"
				// shows as a pin followed by 1.2km. Rows with an empty distance get no _distance
				// key.
				SpannableString distance = new SpannableString("."
						+ ent.get("distance"));
				distance.setSpan(imageSpan, 0, 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ent.put("_distance", distance);
			}
		}
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Returning true marks the layout as bound here. Every other view goes to the parent
		// class's binding.
		if (view.getId() == R.id.layout1 && data instanceof Boolean) {
			if (((Boolean) data).booleanValue())
				view.setEnabled(true);
			else
				view.setEnabled(false);
		} else {
			return super.setViewValue(view, data, textRepresentation);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open filter-bar dialog instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && filterBar.isDialogShown()) {
			filterBar.setDialogMode(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUriChange(LsAbstractFilterBar filterView, Uri uri) {
		Intent intent = getIntent();
		if (intent != null) {
			intent.setData(uri);
			// A failure to show the refreshing state is only printed, and the reload still runs.
			try {
				pullToRefreshList.setRefreshing();
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshListener.onRefresh(pullToRefreshList);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		// The address bar is shown while the list is at or above its header rows and hidden once
		// it scrolls past them. The visibility checks keep it from being set again on every scroll
		// event.
		if (firstVisibleItem <= listView.getHeaderViewsCount() && addressBar.getVisibility() == View.GONE) {
			addressBar.setVisibility(View.VISIBLE);
		} else if (firstVisibleItem > listView.getHeaderViewsCount()
				&& addressBar.getVisibility() == View.VISIBLE) {
			addressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onAddressChanged(GeoPoint geo, String address) {
		// The last saved location code is sent as the "location" parameter when it is not empty.
		// Errors from the reload are ignored.
		String locationCode = AppContext
				.getConfigValue("app.data.last_location_code");
		if (!TextUtils.isEmpty(locationCode)) {
			this.extraParams.put("location", locationCode);
		}
		try {
			pullToRefreshList.setRefreshing();
			refreshListener.onRefresh(pullToRefreshList);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Opens the coupon search screen with the current keyword as its initial text. The click
		// is reported as handled either way.
		if (getIntent().getData() != null) {
			Bundle ent = new Bundle();
			ent.putString("hintText",
					getText(R.string.txt_hint_text_coupon).toString());
			if (!TextUtils.isEmpty(this.extraParams.get("keyword")))
				ent.putString("initText", this.extraParams.get("keyword"));
			Q.openForResult(REQUEST_SEARCH, this, "search",
					"type=coupon", ent);
			return true;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelling the search clears an active keyword and reloads. With no keyword the result
		// goes to the parent class.
		if (requestCode == REQUEST_SEARCH && resultCode == RESULT_CANCELED) {
			if (!TextUtils.isEmpty(this.extraParams.get("keyword"))) {
				extraParams.remove("keyword");
				onUriChange(filterBar, getIntent().getData());
				return;
			}
		} else if (requestCode == REQUEST_DETAIL && resultCode == RESULT_OK) {
			pullToRefreshList.setRefreshing();
			refreshListener.onRefresh(pullToRefreshList);
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
