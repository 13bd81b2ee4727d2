/*
 * Shows discounts from a paged API and can regroup the same results by market or brand, one list
 * at a time. onCreate picks the endpoint from the intent's Uri path, and the filter bar or address
 * bar rewrites the request and starts a refresh. Each API response does two things: the discount
 * rows are decorated in onDataLoaded, and the "markets" and "brands" lists are formatted and
 * copied into their own backing lists. The response's "_mode" query parameter then chooses which
 * of the three adapters the list shows. currentAdapter records that choice, and item clicks and
 * the "more" button depend on it.
 */
package cn.dordator.lbs.ui.discount;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.ViewBinders;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;
import cn.dordator.lbs.widget.LsAbstractFilterBar;
import cn.dordator.lbs.widget.LsAddressBar;

import com.baidu.mapapi.GeoPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscountListActivity extends LsAPIPagerListActivity implements
		AbsListView.OnScrollListener, LsAbstractFilterBar.OnUriChangeListener,
		LsAddressBar.OnAddressChangedListener {
	LsAddressBar addressBar;
	LsAbstractFilterBar filterBar;
	SimpleAdapter marketAdapter;
	SimpleAdapter brandAdapter;
	SimpleAdapter discountAdapter;
	/**
	 * The adapter the list is showing. It is compared by identity against the other three to
	 * decide click handling and "more" button visibility.
	 */
	SimpleAdapter currentAdapter;
	/**
	 * Backing lists held by marketAdapter and brandAdapter. They are cleared and refilled in place
	 * so those adapters keep seeing the same list objects.
	 */
	List<Map<String, Object>> marketList = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> brandList = new ArrayList<Map<String, Object>>();;
	String listUrl;

	/**
	 * Message codes that onHandleMessage routes into marketList and brandList.
	 */
	public final static int marketMessageWhat = 1025;
	public final static int brandMessageWhat = 1026;
	protected Drawable pinIcon;
	protected Drawable starIcon;
	protected Drawable fullStarIcon;
	protected CharacterStyle pinSpan;

	@Override
	public BaseAdapter createAdapter() {
		// All three adapters are built here, and the discount adapter is the one handed back as
		// the first list adapter.
		return startWorkerThread();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.activity_discountlist;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addressBar = Q.cast(aQuery.find(R.id.address_bar).getView());
		// 设置listView滚动监听
		pullToRefreshList.setOnScrollListener(this);
		addressBar.setOnAddressChangedListener(this);

		Uri uri = getIntent().getData();
		// With no Uri, a default search Uri is written back into the intent, because
		// onHandleItemClicked and onHandleAPICallback later read query parameters from
		// getIntent().getData().
		if (uri == null) {
			uri = Q.buildUri("discount_search", "");
			getIntent().setData(uri);
		}

		// Must run before any rows are decorated, because onDataLoaded and formatMarkets use the
		// icons and pinSpan it creates.
		this.initJoinPoints();
		filterBar = Q.cast(aQuery.find(R.id.filter_bar).getView());
		// 显示搜索面板
		if ("/discount_search".equals(uri.getPath())) {
			filterBar.applyUri(getIntent().getData());
			filterBar.setOnUriChangeListener(this);
			this.listUrl = URLs.apiUrl("discount/search");
		} else if ("/discount_list".equals(uri.getPath())) {
			// The id-based list has no filter bar, so the bar is hidden and the list's margins are
			// set to zero.
			Q.query(filterBar).gone();
			Q.query(pullToRefreshList).margin(0, 0, 0, 0);
			this.listUrl = URLs.apiUrl("discount/list_by_ids");
		}
	}

	@Override
	public void onHandleMessage(Message msg) {
		switch (msg.what) {
		case marketMessageWhat:
			if (msg.obj != null && msg.obj instanceof List) {
				marketList.clear();
				marketList.addAll((List<Map<String, Object>>) msg.obj);
			}
			break;
		case brandMessageWhat:
			if (msg.obj != null && msg.obj instanceof List) {
				brandList.clear();
				brandList.addAll((List<Map<String, Object>>) msg.obj);
			}
			break;
		default:
			super.onHandleMessage(msg);
		}

		// Runs after every message. While market or brand rows are shown, the "more" button stays
		// hidden, since those lists are replaced whole from each response.
		if (currentAdapter != discountAdapter) {
			moreButton.setContentShown(false);
		}
	}

	@Override
	public String getDefaultTitle() {
		return "周边折扣资讯";
	}

	public SimpleAdapter startWorkerThread() {
		// Discount rows bind the derived keys "_name", "_distance" and "_recommend" built in
		// onDataLoaded. "strenth" goes to the icon view that setViewValue styles.
		discountAdapter = new SimpleAdapter(this, items,
				R.layout.item_discount, new String[] { "title", "expire",
						"_name", "_distance", "_recommend", "strenth" },
				new int[] { android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4,
						R.id.text5, android.R.id.icon });
		marketAdapter = new SimpleAdapter(this, marketList,
				R.layout.item_market, new String[] { "name", "address", "logo",
						"_summary", "_distance" }, new int[] { android.R.id.text1,
						android.R.id.text2, android.R.id.icon, R.id.text3, R.id.text4 });

		brandAdapter = new SimpleAdapter(this, brandList, R.layout.item_brand,
				new String[] { "name", "_type", "logo", "_summary" },
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon, R.id.text3 });
		marketAdapter.setViewBinder(ViewBinders.viewBinder);
		brandAdapter.setViewBinder(ViewBinders.viewBinder);
		// The discount adapter binds through this activity so setViewValue can restyle its icon
		// view. Market and brand rows use the shared binder instead.
		discountAdapter.setViewBinder(this);
		this.currentAdapter = discountAdapter;
		return this.currentAdapter;
	}

	@Override
	public String getApiUrl() {
		return listUrl;
	}

	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		// Every clicked row must carry a numeric "id".
		int id = ((Number) item.get("id")).intValue();
		// A market or brand row's id is the market's or brand's: it opens the discount search that
		// keeps the filters and adds that id, with the name for the label.
		if (currentAdapter != discountAdapter) {
			String key = currentAdapter == marketAdapter ? "market" : "brand";
			Map<String, String> params = StringUtils.parseQuery(getIntent().getData().getQuery());
			// An empty "_mode" makes the opened page fall into the discount branch of
			// onHandleAPICallback, because it is neither "market" nor "brand".
			params.put("_mode", "");
			params.put(key + "_id", id + "");
			params.put("_" + key, (String) item.get("name"));
			Q.openPage(this, "discount_search", StringUtils.buildQuery(params, false));
			return;
		}
		// A discount row passes its whole map as "data" along with its id in the query.
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", Q.toSerializable(item));
		Q.openPage(this, "discount", "id=" + id, bundle);
	}

	private void initJoinPoints() {

		pinIcon = getResources().getDrawable(R.drawable.pin);
		starIcon = getResources().getDrawable(R.drawable.ico_star_05);
		fullStarIcon = getResources().getDrawable(R.drawable.ico_star_06);
		// Stars are scaled to 45% and the pin to 40% of their intrinsic size. For example, a 40-px
		// star gets bounds of (int)(40*.45) = 18 px.
		starIcon.setBounds(0, 0, (int) (starIcon.getIntrinsicWidth() * .45),
				(int) (starIcon.getIntrinsicHeight() * .45));
		fullStarIcon.setBounds(0, 0,
				(int) (fullStarIcon.getIntrinsicWidth() * .45),
				(int) (fullStarIcon.getIntrinsicHeight() * .45));
		pinIcon.setBounds(0, 0, (int) (pinIcon.getIntrinsicWidth() * .4),
				(int) (pinIcon.getIntrinsicHeight() * .4));
		// A single span instance is shared by every distance string that formatMarkets and
		// onDataLoaded build.
		pinSpan = new ImageSpan(pinIcon, DynamicDrawableSpan.ALIGN_BASELINE);
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> list) {
		for (Map<String, Object> item : list) {
			// Rows missing "type" or "name" are skipped whole and get no derived keys at all.
			if (TextUtils.isEmpty((String) item.get("type"))
					|| TextUtils.isEmpty((String) item.get("name")))
				continue;
			item.put("_name", Html.fromHtml(String.format(
					"<font color=\"#ff6600\">[%s]</font>%s", item.get("type"),
					item.get("name"))));
			// "recommend" must be numeric. Each of the five dots becomes a star image: recommend 3
			// gives three full and two empty stars, 0 or less gives all empty, and more than 5
			// gives all full. The trailing space stays as text.
			int recommend = ((Number) item.get("recommend")).intValue();
			SpannableString _recommend = new SpannableString("..... ");
			for (int i = 0; i < 5; i++) {
				if (i < recommend) {
					_recommend.setSpan(new ImageSpan(fullStarIcon,
							DynamicDrawableSpan.ALIGN_BASELINE), i, i + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					_recommend.setSpan(new ImageSpan(starIcon,
							DynamicDrawableSpan.ALIGN_BASELINE), i, i + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			item.put("_recommend", _recommend);
			// Distance is shown only when its string form is non-empty. The leading "." is a
			// placeholder character that pinSpan covers with the pin image.
			if (!TextUtils.isEmpty(Utils.convertOrDefault(
					item.get("distance"), ""))) {
				SpannableString _distance = new SpannableString(
						"." + item.get("distance"));
				_distance.setSpan(pinSpan, 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.put("_distance", _distance);
			}
		}
	}

	/**
	 * Must match the whole text: a digit or '>' followed by at least one more character. "12"
	 * matches, while a lone "8" does not.
	 */
	String levelPattern = "[0-9>].+";

	/**
	 * Brands missing "type" or "name" are skipped. A missing "count" is shown as 0.
	 */
	public void formatBrands(List<Map<String, Object>> listBrands) {
		for (Map<String, Object> item : listBrands) {
			if (TextUtils.isEmpty((String) item.get("type"))
					|| TextUtils.isEmpty((String) item.get("name")))
				continue;
			item.put(
					"_summary",
					Html.fromHtml(String.format(
							"共 <font color=\"#ff6600\">%s</font> 条有效折扣",
							Utils.convertOrDefault(item.get("count"),
									Integer.valueOf(0)))));

			item.put("_type",
					String.format("品牌类型: %s", item.get("type")));
		}
	}

	/**
	 * Unlike brands, markets are never skipped. They get a summary for every row and a
	 * pin-prefixed distance when one is present.
	 */
	public void formatMarkets(List<Map<String, Object>> listMarkets) {
		for (Map<String, Object> item : listMarkets) {
			item.put(
					"_summary",
					Html.fromHtml(String.format(
							"共 <font color=\"#ff6600\">%s</font> 条有效折扣",
							Utils.convertOrDefault(item.get("count"),
									Integer.valueOf(0)))));
			if (!TextUtils.isEmpty(Utils.convertOrDefault(
					item.get("distance"), ""))) {
				SpannableString _distance = new SpannableString(
						"." + item.get("distance"));
				_distance.setSpan(pinSpan, 0, 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.put("_distance", _distance);
			}
		}
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Only the TextView in the icon slot is restyled: matching text gets size 20 and
		// bg_discount_2, anything else size 16 and bg_discount_1. The text itself is still bound
		// by the superclass.
		if (view.getId() == android.R.id.icon && view instanceof TextView) {
			if (textRepresentation.matches(levelPattern)) {
				((TextView) view).setTextSize(20f);
				view.setBackgroundResource(R.drawable.bg_discount_2);
			} else {
				((TextView) view).setTextSize(16f);
				view.setBackgroundResource(R.drawable.bg_discount_1);
			}
		}
		return super.setViewValue(view, data, textRepresentation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back first closes an open filter dialog and only leaves the screen when no dialog is
		// showing.
		if (keyCode == KeyEvent.KEYCODE_BACK && filterBar.isDialogShown()) {
			filterBar.setDialogMode(0);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onUriChange(LsAbstractFilterBar bar, Uri uri) {
		Intent intent = getIntent();
		if (intent != null) {
			// The new Uri replaces the intent data, so the refresh and the later "_mode" and query
			// lookups all read the changed filters.
			intent.setData(uri);
			pullToRefreshList.setRefreshing();
			refreshListener.onRefresh(pullToRefreshList);
		}
	}

	@Override
	public void onHandleAPICallback(String url, Result result) {
		// The superclass handles the response first. The market and brand lists are then handed to
		// onHandleMessage directly, not posted, so they are filled before the adapter choice
		// below.
		super.onHandleAPICallback(url, result);
		if (result.isSuccess()) {

			List<Map<String, Object>> markets = (List<Map<String, Object>>) result
					.getMap().get("markets");
			formatMarkets(markets);
			onHandleMessage(Message.obtain(uiHandler, marketMessageWhat,
					markets));
			List<Map<String, Object>> brands = (List<Map<String, Object>>) result
					.getMap().get("brands");
			formatBrands(brands);
			onHandleMessage(Message.obtain(uiHandler, brandMessageWhat, brands));
			String group_by = getIntent().getData().getQueryParameter(
					"_mode");

			// An adapter is swapped only when the mode differs from what is shown. Discount mode
			// re-enables "more" while pages remain: with max_page 3 and page 1 it is shown.
			if ("market".equals(group_by) && marketAdapter != currentAdapter) {
				currentAdapter = marketAdapter;
				pullToRefreshList.setAdapter(marketAdapter);
				moreButton.setContentShown(false);
			} else if ("brand".equals(group_by) && brandAdapter != currentAdapter) {
				currentAdapter = brandAdapter;
				pullToRefreshList.setAdapter(brandAdapter);
				moreButton.setContentShown(false);
			} else if (!"market".equals(group_by) && !"brand".equals(group_by)
					&& discountAdapter != currentAdapter) {
				currentAdapter = discountAdapter;
				pullToRefreshList.setAdapter(discountAdapter);
				moreButton.setContentShown(((Result.CommonPager) pager).max_page > page);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// 当滚动条在第一条时显示隐藏地址栏
		if (firstVisibleItem <= listView.getHeaderViewsCount() && addressBar.getVisibility() == View.GONE) {
			addressBar.setVisibility(View.VISIBLE);
		} else if (firstVisibleItem > listView.getHeaderViewsCount()
				&& addressBar.getVisibility() == View.VISIBLE) {
			addressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onAddressChanged(GeoPoint locPoint, String address) {
		// When no location code is stored, any "location" already in extraParams is left as it was
		// before the refresh.
		String location_code = AppContext
				.getConfigValue("app.data.last_location_code");
		if (!TextUtils.isEmpty(location_code))
			extraParams.put("location", location_code);
		pullToRefreshList.setRefreshing();
		refreshListener.onRefresh(pullToRefreshList);
	}
}
