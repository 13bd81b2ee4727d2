/*
 * Drives the discount search bar. Type, sort and strength dropdowns are filled from Configuration
 * on the first lsapp discount_search URI, and spOrder from a fixed label table. applyUri turns
 * query parameters into selections plus the brand, market and mode fields, and buildUri writes the
 * same parameters back, so a URI produced here can be fed to applyUri again. Three option buttons
 * set the mode and search at once, while btn_filter, btn_submit and btn_clear open, submit and
 * reset the filter page.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import cn.dordator.Configuration;
import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.SimpleDropdownFilter;
import cn.dordator.lbs.section.SimpleDropdownFilter2;
import cn.dordator.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class DiscountSearchBar extends AbstractSearchBar {
	/**
	 * Order clauses sent as orderby[]. The spOrder id indexes this array, and applyUri maps a
	 * clause back to its index.
	 */
	private static String[] sortOrders = { "", "distance ASC",
			"recommend DESC", "discount DESC" };

	/**
	 * spOrder labels. onFinishInflate assigns label n the id n so that each label lines up with
	 * its clause in sortOrders.
	 */
	private static String[] sortLabels = { "默认排序", "距离最近", "推荐指数最高", "折扣力度最大" };

	public DiscountSearchBar(Context context) {
		super(context);
	}

	public DiscountSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@InjectView(R.id.btn_filter)
	private Button btnFilter;
	@InjectView(R.id.btn_submit)
	private Button btnSubmit;
	@InjectView(R.id.btn_clear)
	private Button btnClear;
	@InjectView(android.R.id.button1)
	private Button btnOption1;
	@InjectView(android.R.id.button2)
	private Button btnOption2;
	@InjectView(android.R.id.button3)
	private Button btnOption3;
	@InjectView(R.id.filter_pages)
	private View filterPages;

	@InjectView(R.id.pg_filter_selector)
	private View pgFilterSelector;

	@InjectSection(R.id.sp_order)
	protected SimpleDropdownFilter2 spOrder;
	@InjectSection(R.id.sp_sort)
	protected SimpleDropdownFilter spSort;
	@InjectSection(R.id.sp_strenth)
	protected SimpleDropdownFilter2 spStrenth;
	@InjectSection(R.id.sp_type)
	protected SimpleDropdownFilter spType;

	// 折扣模式
	private int mode = 5;

	@Override
	protected void onFinishInflate() {
		layoutId = R.layout.discount_search_bar;
		super.onFinishInflate();

		// Only spSort and spType report selections to the base handler. spOrder and spStrenth are
		// read only when buildUri runs.
		spSort.setOnItemSelectedListener(this);
		spType.setOnItemSelectedListener(this);

		btnFilter.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		btnClear.setOnClickListener(this);

		btnOption1.setOnClickListener(this);
		btnOption2.setOnClickListener(this);
		btnOption3.setOnClickListener(this);

		List<Map<String, Object>> sList = new LinkedList<Map<String, Object>>();
		int i = 0;
		for (String k : DiscountSearchBar.sortLabels) {
			Map<String, Object> k_v = new HashMap<String, Object>();
			k_v.put("id", i++);
			k_v.put("title", k);
			sList.add(k_v);
		}
		spOrder.addItems(sList);
	}

	/**
	 * Set only from brand_id/_brand and market_id/_market in applyUri and never reset in this
	 * class. They therefore carry into every later buildUri and buildPathLabel until another URI
	 * overrides them; 0 means absent.
	 */
	private int brandId;
	private String brandName;
	private int marketId;
	private String marketName;

	@SuppressWarnings("unchecked")
	@Override
	public final void applyUri(Uri uri) {
		if (!"lsapp".equals(uri.getScheme())
				|| !"cn.dordator.lbs".equals(uri.getAuthority())
				|| !"discount_search".equals(uri.getPathSegments().get(0))) {
			return;
		}
		super.applyUri(uri);

		// Dropdown data is loaded only while the lists are empty, so repeated URIs do not add
		// duplicate entries.
		if (spType.getItems().size() == 0) {
			spType.addItems((List<Map<String, Object>>) Configuration
					.get("app.data.discount_type"));
		}

		if (spSort.getItems().size() == 0) {
			spSort.addItems((List<Map<String, Object>>) Configuration
					.get("app.data.discount_sort"));
		}

		if (spStrenth.getItems().size() == 0) {
			spStrenth.addItems((List<Map<String, Object>>) Configuration
					.get("app.data.discount"));
		}

		String type = uri.getQueryParameter("type");
		// 默认选择
		if (!TextUtils.isEmpty(type)) {
			int tid = Integer.parseInt(type);
			spType.selectById(tid);
		}
		String sort = uri.getQueryParameter("sort");
		if (!TextUtils.isEmpty(sort)) {
			int tid = Integer.parseInt(sort);
			spSort.selectById(tid);
		}
		String discountNum = uri.getQueryParameter("discount_num");
		if (!TextUtils.isEmpty(discountNum)) {
			int id = Integer.parseInt(discountNum);
			spStrenth.selectById(id);
		}
		// The order parameter is a clause, not an id. Its position in sortOrders becomes the
		// spOrder position, so "discount DESC" selects position 3.
		String orderby = uri.getQueryParameter("orderby[]");
		if (!TextUtils.isEmpty(orderby)) {
			int order = Arrays.asList(sortOrders).indexOf(orderby);
			spOrder.setSelection2(order);
		}

		// The local brandId shadows the field, so the field is written through this.brandId;
		// marketId below works the same way.
		String brandId = uri.getQueryParameter("brand_id");
		if (!TextUtils.isEmpty(brandId)) {
			this.brandId = Integer.parseInt(brandId);
			brandName = uri.getQueryParameter("_brand");
		}

		String marketId = uri.getQueryParameter("market_id");
		if (!TextUtils.isEmpty(marketId)) {
			this.marketId = Integer.parseInt(marketId);
			marketName = uri.getQueryParameter("_market");
		}

		String modeParam = uri.getQueryParameter("_mode");
		if (!TextUtils.isEmpty(modeParam)) {
			mode = Integer.parseInt(modeParam);
		}
	}

	public final void hideOptionButtons() {
		btnOption1.setVisibility(View.GONE);
		btnOption2.setVisibility(View.GONE);
		btnOption3.setVisibility(View.GONE);
	}

	private boolean filterShown = false;

	public final boolean isFilterShown() {
		return filterShown;
	}

	public final void hideFilterPages() {
		filterShown = false;
		filterPages.setAnimation(AnimationUtils.loadAnimation(getContext(),
				android.R.anim.fade_out));
		filterPages.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// Closes the filter selector if it is open and remembers it so that btn_clear can reopen
		// it.
		View selectorToClose = null;
		if (pgFilterSelector.getVisibility() == View.VISIBLE) {
			selectorToClose = pgFilterSelector;
			selectorToClose.setVisibility(View.GONE);
		}
		filterPages.setVisibility(View.GONE);

		switch (v.getId()) {
		case android.R.id.button1:
		case android.R.id.button2:
		case android.R.id.button3:
			filterPages.setAnimation(AnimationUtils.loadAnimation(
					getContext(), android.R.anim.fade_out));
			filterPages.setVisibility(View.GONE);
			// mode is 5 plus the button's id offset from button1, so button1 gives 5. The search
			// then runs with the new mode.
			mode = v.getId() - android.R.id.button1 + 5;
			search();
			break;
		case R.id.btn_filter:
			filterPages.setAnimation(AnimationUtils.loadAnimation(
					getContext(), android.R.anim.fade_in));
			filterPages.setVisibility(View.VISIBLE);
			pgFilterSelector.setVisibility(View.VISIBLE);
			filterShown = true;
			break;
		case R.id.btn_submit:
			filterPages.setAnimation(AnimationUtils.loadAnimation(
					getContext(), android.R.anim.fade_out));
			filterPages.setVisibility(View.GONE);
			search();
			hideFilterPages();
			break;

		// Clear keeps the panel open. When the filter page was showing, it restores mode 5 and
		// position 0 of strength and order; type and sort are left unchanged.
		case R.id.btn_clear:
			filterPages.setVisibility(View.VISIBLE);
			if (selectorToClose != null) {
				selectorToClose.setVisibility(View.VISIBLE);
			}

			if (pgFilterSelector.getVisibility() == View.VISIBLE) {
				mode = 5;
				spStrenth.setSelection2(0);
				spOrder.setSelection2(0);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	/**
	 * Writes each selection above 0, then the carried brand and market ids with their names; _mode
	 * is appended on every call.
	 */
	@Override
	public final void buildUri(Uri.Builder builder) {
		super.buildUri(builder);
		builder.appendPath("discount_search");

		if (spType.getSelectedId() > 0) {
			builder.appendQueryParameter("type", "" + spType.getSelectedId());
		}

		if (spSort.getSelectedId() > 0) {
			builder.appendQueryParameter("sort", "" + spSort.getSelectedId());
		}

		if (spStrenth.getSelectedId() > 0) {
			builder.appendQueryParameter("discount_num",
					"" + spStrenth.getSelectedId());
		}

		if (spOrder.getSelectedId() > 0) {
			builder.appendQueryParameter("orderby[]",
					sortOrders[spOrder.getSelectedId()]);
		}

		if (brandId > 0) {
			builder.appendQueryParameter("brand_id", "" + brandId);
			builder.appendQueryParameter("_brand", brandName);
		}

		if (marketId > 0) {
			builder.appendQueryParameter("market_id", "" + marketId);
			builder.appendQueryParameter("_market", marketName);
		}
		builder.appendQueryParameter("_mode", "" + mode);

	}

	/**
	 * Joins market, type, brand, sort and strength in that order, skipping any that are unset, and
	 * drops the leading slash. With none set it returns the default discount label.
	 */
	public final String buildPathLabel() {
		String pl = "";
		if (marketId > 0) {
			pl += "/" + marketName;
		}
		if (spType.getSelectedId() > 0) {
			pl += "/" + spType.getSelectedTitle();
		}
		if (brandId > 0) {
			pl += "/" + brandName;
		}
		if (spSort.getSelectedId() > 0) {
			pl += "/" + spSort.getSelectedTitle();
		}
		if (spStrenth.getSelectedId() > 0) {
			pl += "/" + spStrenth.getSelectedTitle();
		}

		return pl.length() > 0 ? pl.substring(1) : "找折扣";
	}

	/**
	 * Opens the app's search screen with type discount and passes the discount hint text as the
	 * hintText extra.
	 */
	@Override
	protected final Intent createIntent() {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Utils.appUriBuilder("search")
						.appendQueryParameter("type", "discount").build());
		intent.putExtra("hintText", getContext()
				.getText(R.string.txt_hint_text_discount).toString());
		return intent;
	}
}
