/*
 * Filter bar for discount listings that keeps the current filters as query parameters and turns
 * widget events into changes of those parameters. applyUri parses an incoming Uri into
 * queryParams, moves the two inherited spinners, the discount spinner and the order spinner to
 * match, and then labels the buttons from the chosen titles. The spinner and mode-button handlers
 * write into queryParams, and several of them call onHandleSubmitClicked straight away. buildUri
 * then merges queryParams over the stored Uri. queryParams is assigned only in applyUri, so
 * applyUri has to run before any handler or buildUri.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LsDiscountFilterBar extends LsAbstractFilterBar {

	/**
	 * Display labels for the order spinner; position i here pairs with position i in sortValues.
	 */
	public static final String[] sortLabels = new String[] { "默认排序",
			"距离最近", "推荐指数最高", "折扣力度最大" };
	/**
	 * orderby values sent in the query; index 0 is the empty string, so the default choice sends
	 * an empty orderby.
	 */
	public static final String[] sortValues = new String[] { "",
			"distance ASC", "recommend DESC", "discount DESC" };

	
	protected LsSpinner discountSpinner;
	protected LsSpinner orderSpinner;
	protected Uri uri;
	protected Map<String, String> queryParams;
	boolean active = true;
 
	public LsDiscountFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	public LsDiscountFilterBar(Context context) {
		super(context);
	}

	@Override
	protected int getDialogLayoutId() {
		return R.layout.filters_discount;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		// 初始化视图
		setButtonTexts("不限类别", "不限类型", "筛选排序");
		setSpinnerMask(0x03);

		query.find(R.id.button4).clicked(this, "onHandleAllCouponsModeClicked");
		query.find(R.id.button5).clicked(this, "onHandleMarketModeClicked");
		query.find(R.id.button6).clicked(this, "onHandleBrandModeClicked");
		// AQuery binds both extra spinners to the handlers below by method name, so renaming those
		// methods silently breaks the binding.
		discountSpinner = Q.cast(query.find(R.id.sp_distance)
				.itemSelected(this, "onHandleStrenthSelected").getView());
		orderSpinner = Q.cast(query.find(R.id.sp_order).itemSelected(this,
				"onHandleOrderSelected").getView());
		
		// Type, sort and discount choices come from data held in AppContext memory; when a key is
		// absent, that spinner keeps whatever data it already had.
		if (AppContext.hasInMemory("app.data._base_discount_type"))
			spinner1.setData(AppContext
					.getFromMemory("app.data._base_discount_type"));
		if (AppContext.hasInMemory("app.data._base_discount_sort"))
			spinner2.setData(AppContext
					.getFromMemory("app.data._base_discount_sort"));
		if (AppContext.hasInMemory("app.data._base_discount"))
			discountSpinner.setData(AppContext
					.getFromMemory("app.data._base_discount"));
		// onHandleOrderSelected uses orderSpinner IDs directly as indexes into sortValues, so this
		// data has to give IDs 0 to 3 in label order.
		orderSpinner.setData(Utils.buildTitleMaps(0, sortLabels));
	}

	@Override
	public void onHandleSpinner1ItemSelected(AdapterView<?> parent, View v,
			int pos, long id) {
		super.onHandleSpinner1ItemSelected(parent, v, pos, id);
		queryParams.put("type", spinner1.getSelectedID() + "");
		// The first selection event of this spinner only records the type; every later one submits
		// the filter at once.
		if (spinner1.getFireCount() != 1)
			onHandleSubmitClicked();
	}

	public void onHandleStrenthSelected(AdapterView<?> parent, View v,
			int pos, long id) {
		discountSpinner.onHandleItemSelected(parent, v, pos, id);
		// Only records the discount level; nothing is submitted until another action calls
		// onHandleSubmitClicked.
		queryParams.put("discount_num", discountSpinner.getSelectedID() + "");
	}

	public void onHandleOrderSelected(AdapterView<?> parent, View v, int pos,
			long id) {
		orderSpinner.onHandleItemSelected(parent, v, pos, id);
		// The selected ID indexes sortValues, e.g. ID 2 stores orderby "recommend DESC".
		queryParams.put("orderby", LsDiscountFilterBar.sortValues[orderSpinner
				.getSelectedID()]);
	}

	/**
	 * Each mode button sets _mode (empty, market or brand) and resets brand_id and market_id to
	 * "0", so an earlier market or brand choice does not carry over; it then submits right away.
	 */
	public void onHandleAllCouponsModeClicked() {
		queryParams.put("_mode", "");
		queryParams.put("brand_id", "0");
		queryParams.put("market_id", "0");
		onHandleSubmitClicked();
	}

	public void onHandleMarketModeClicked() {
		queryParams.put("_mode", "market");
		queryParams.put("brand_id", "0");
		queryParams.put("market_id", "0");
		onHandleSubmitClicked();
	}

	public void onHandleBrandModeClicked() {
		queryParams.put("_mode", "brand");
		queryParams.put("brand_id", "0");
		queryParams.put("market_id", "0");
		onHandleSubmitClicked();
	}

	@Override
	public void onHandleSpinner2ItemSelected(AdapterView<?> parent, View v,
			int pos, long id) {
		super.onHandleSpinner2ItemSelected(parent, v, pos, id);
		queryParams.put("sort", spinner2.getSelectedID() + "");
		// Same first-event rule as spinner1: the first event only records sort, and later ones
		// submit.
		if (spinner2.getFireCount() != 1)
			onHandleSubmitClicked();
	}

	
	
	@Override
	public void applyUri(Uri u) {
		uri = u;
		// queryParams is rebuilt from scratch here, dropping any edits made since the last
		// applyUri.
		queryParams = StringUtils.parseQuery(uri.getQuery());
		// A missing key resets the spinner to ID 0; a non-numeric value makes Integer.parseInt
		// throw NumberFormatException.
		if (queryParams.containsKey("type"))
			spinner1.setSelectedID(Integer.parseInt(queryParams.get("type")));
		else
			spinner1.setSelectedID(0);

		String spinner1Title = spinner1.getSelectedTitle();

		if (queryParams.containsKey("sort"))
			spinner2.setSelectedID(Integer.parseInt(queryParams.get("sort")));
		else
			spinner2.setSelectedID(0);

		String spinner2Title = spinner2.getSelectedTitle();

		if (queryParams.containsKey("discount_num"))
			discountSpinner.setSelectedID(Integer.parseInt(queryParams
					.get("discount_num")));
		else
			discountSpinner.setSelectedID(0);
		if (queryParams.containsKey("orderby")) {
			// Query values may carry '+' for spaces, so "distance+ASC" becomes "distance ASC" and
			// selects index 1; a value not in sortValues gives indexOf -1.
			orderSpinner.setSelectedID(Arrays.asList(sortValues).indexOf(
					queryParams.get("orderby").replace('+', ' ')));
		} else {
			orderSpinner.setSelectedID(0);
		}
		// The first two button texts are the titles read after selection, so they follow the Uri
		// rather than the fixed defaults.
		setButtonTexts(spinner1Title, spinner2Title, "筛选排序");
	}

	

	@Override
	public Uri buildUri() {
		// Starts from the stored Uri with its query emptied, then re-adds parameters. Original
		// keys absent from queryParams keep their original values, and every queryParams entry is
		// appended after them, so queryParams wins on any shared key. E.g. original ?city=5 with
		// queryParams {type=3} gives ?city=5&type=3.
		Uri.Builder builder = uri.buildUpon().query("");
		Map<String, String> uriParams = StringUtils
				.parseQuery(uri.getQuery());
		for (String key : uriParams.keySet()) {
			if (!queryParams.keySet().contains(key))
				builder.appendQueryParameter(key, uriParams.get(key));
		}
		for (String key : queryParams.keySet()) {
			builder.appendQueryParameter(key, queryParams.get(key));
		}
		return builder.build();
	}

	@Override
	public void onHandleClearClicked() {
		// Clearing acts only when dialogMode is 4. It resets mode, market, brand, discount and
		// order to their defaults, moves both extra spinners back to ID 0, and does not submit.
		switch (dialogMode) {
		default:
			break;
		case 4:
			queryParams.put("_mode", "");
			queryParams.put("market_id", "0");
			queryParams.put("brand_id", "0");
			queryParams.put("discount_num", "0");
			queryParams.put("orderby", "");
			orderSpinner.setSelectedID(0);
			discountSpinner.setSelectedID(0);
			break;
		}
	}

}
