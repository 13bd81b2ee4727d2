/*
 * Builds the discount home tab. On inflation it fetches recommended coupons from
 * "coupon/index_recommend" and shows them in a two-column grid whose cells open each item's "uri".
 * It also binds four category entries to coupon searches and registers a receiver for city
 * changes, which onDetachedFromWindow unregisters. Each time the tab is selected it sets a
 * dashboard action bar and, after 2000 ms, calls couponBox.loadCoupons(false). A city change calls
 * couponBox.loadCoupons(true) instead.
 */
package cn.dordator.lbs.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import java.util.List;
import java.util.Map;

public class DiscountHomepageFrame extends GJTabFrame {

	// 热点优惠VIEW
	RecommendCouponBox couponBox;

	public DiscountHomepageFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiscountHomepageFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_main_discount_homepage;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		// couponBox is set only here, and both onFrameSelected and cityChangedReceiver dereference
		// it, so inflation must happen before the frame is selected or a city broadcast arrives.
		couponBox = Q.cast(query.find(R.id.coupon_box).getView());

		Q.ajax(query, URLs.apiUrl("coupon/index_recommend"), null,
				new Q.SimpleAjaxCallback() {
					@Override
					public void onHandleSuccess(String url, Result result) {
						final List<Map<String, Object>> items = result
								.getMapList();
						// An empty list hides the whole recommendation container rather than
						// showing an empty grid.
						if (items.size() == 0) {
							(query.find(R.id.recommend_container)).gone();
						} else {
							(query.find(R.id.recommend_container)).visible();
							GridView gv = query.find(R.id.recommend)
									.getGridView();

							int padding = 10;
							// The usable width is in dip: the screen width in pixels converted to
							// dip, minus 10 on each side. For example, 1080 px at density 3 gives
							// 360 dip, leaving 340 dip for the two columns and their 10 dip gap.
							float leftRightWidth = AQUtility.pixel2dip(getContext(),
											AppContext.displayMetrics.widthPixels)
									- 2 * padding;

							int colSpace = padding;
							int rowSpace = padding;
							float cellHeight = 70;
							int colNum = 2;

							float cellWidth = UIHelper.computeGridItemWidth(
									leftRightWidth, colNum, colSpace, false);

							// 配置gridView
							UIHelper.configureGridViewSpacing(getContext(),
									gv, leftRightWidth, colNum, items.size(),
									colSpace, rowSpace, cellWidth, cellHeight);
							// The adapter and the click listener share the same final items list,
							// so a clicked position indexes the map that cell was built from.
							gv.setAdapter(new RecommendAdapter(getContext(),
									items));
							gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									Q.openUri(getContext(), Uri.parse(Utils
											.toSafeString(items.get(position)
													.get("uri"))));

								}
							});
						}
					}
				});

		bindCategoryClicks();

		// Only LOCATION_CITY_CHANGED is acted on by cityChangedReceiver, and onDetachedFromWindow
		// unregisters it.
		Q.registerReceiver(
				activity,
				Cast.LOCATION_CITY_CHANGED,
				"location_city_changed",
				cityChangedReceiver);
	}

	/**
	 * All four entries open the same "coupon_search" page and differ only in the query: sort=1,
	 * sort=2, sort=4, or ordering by distance ascending.
	 */
	private void bindCategoryClicks() {
		query.find(R.id.canyin).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.openPage(activity, "coupon_search", "sort=1");
			}
		});

		query.find(R.id.xiuxian).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.openPage(activity, "coupon_search", "sort=2");
			}
		});

		query.find(R.id.bianmin).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.openPage(activity, "coupon_search", "sort=4");
			}
		});

		query.find(R.id.zhoubian).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Q.openPage(activity, "coupon_search",
						"orderby=distance ASC");
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// This releases the receiver that onViewInflated registered on the same activity.
		Q.unregisterReceiver(activity, cityChangedReceiver);
		super.onDetachedFromWindow();
	}

	@Override
	public void onFrameSelected() {
		super.onFrameSelected();

		// The shared activity action bar is reconfigured on every selection because MoreFrame
		// switches it to Empty and hides btn_city. This restores the dashboard type and shows
		// btn_city again.
		activity.q_().setType(ActionBar.Type.Dashboard);
		Q.query(activity).find(R.id.btn_city).visible();
		activity.setTitle("");
		activity.addItemWithIcon(R.layout.ui_actionbar_search);
		// The first coupon load is deferred by 2000 ms instead of running during selection.
		activity.postDelayed2(new Runnable() {
			@Override
			public void run() {
				couponBox.loadCoupons(false);
			}
		}, 2000);
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		// Returns true and takes no action on the home click.
		return true;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Whatever the item or position, this opens the search page with type=coupon and the
		// coupon hint text. Only one item is added in onFrameSelected.
		Bundle params = new Bundle();
		params.putString("hintText", activity
				.getText(R.string.txt_hint_text_coupon).toString());
		Q.openPage(activity, "search", "type=coupon", params);
		return true;
	}

	/**
	 * The receiver is created with the instance, so it already exists when onViewInflated
	 * registers it.
	 */
	BroadcastReceiver cityChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Uri uri = intent.getData();
				if (uri != null) {
					// A null intent or a null uri is ignored, and codes other than
					// LOCATION_CITY_CHANGED fall through without action.
					switch (Q.parseAction(uri)) {
					case Cast.LOCATION_CITY_CHANGED:
						// On a city change, loadCoupons is called with true, unlike the delayed
						// call with false made on selection.
						couponBox.loadCoupons(true);
						break;
					}
				}
			}
		}
	};
}
