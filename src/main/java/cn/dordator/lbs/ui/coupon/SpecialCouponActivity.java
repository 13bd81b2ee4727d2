/*
 * Shows special coupons as swipeable pages, each with a title, an image, a loading spinner and
 * arrow hints. The pages come from the launching intent's "data" list, starting at "idx". If that
 * list is empty and the launch URI carries an "id", one coupon is fetched from
 * coupon/detail_special and appended. The coupons list and currentPage are shared by the adapter,
 * the page listener and the shop button. The button turns the current coupon's "shops" into row
 * maps and opens DoubleLineListActivity.
 */
package cn.dordator.lbs.ui.coupon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import greendroid.widget.PagedView;
import greendroid.widget.f;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SpecialCouponActivity extends BaseActivity implements PagedView.OnPagedViewChangeListener {

	PagedView pagedView;
	/**
	 * Reads the coupons field on every call, so it also sees coupons appended later by
	 * onHandleAPICallback.
	 */
	f adapter = new f() {

		@Override
		public int getCount() {
			return coupons.size();
		}

		@Override
		public Object getItem(int position) {
			return coupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused as they are. The pager is passed as parent for layout
			// params, and attachToRoot is false so the inflater does not add the view itself.
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(getContext2());
				convertView = mInflater.inflate(
						R.layout.item_special_coupon_slide, pagedView, false);
			}
			// Any position past the list returns the view unbound.
			if (position < coupons.size()) {
				final AQuery query = Q.query(convertView);
				@SuppressWarnings("unchecked")
				final Map<String, Object> item = Q
						.cast(getItem(position));
				// The spinner stays visible until the image callback below hides it.
				query.find(android.R.id.progress).visible();
				query.find(R.id.title).text((String) item.get("name"));

				// AQuery arguments: "picture" URL, memory and file cache on, target width 0 (no
				// downscaling), and R.drawable.noimg2 as the fallback image.
				query.find(android.R.id.icon).image(
						(String) item.get("picture"), true, true, 0,
						R.drawable.noimg2, new BitmapAjaxCallback() {

							@Override
							public void callback(String url, ImageView iv,
									Bitmap bm, AjaxStatus status) {
								query.find(android.R.id.progress)
										.gone();
								// Overriding callback replaces AQuery's default handling, so the
								// bitmap has to be set here by hand.
								iv.setImageBitmap(bm);
							}

						});
				// Arrows show only where there is a neighbouring page
				query.find(R.id.ico_left).invisible();
				query.find(R.id.ico_right).invisible();
				// With 3 pages, page 0 shows only the right arrow, page 1 shows both and page 2
				// only the left. A single page shows none.
				if (getCount() > 1) {
					if (position != getCount() - 1) {
						query.find(R.id.ico_right).visible();
					}
					if (position != 0) {
						query.find(R.id.ico_left).visible();
					}
				}
			}
			return convertView;

		}
	};
	/**
	 * Index of the shown coupon. It starts from the "idx" extra, onPageChanged updates it and
	 * onHandleShopClicked reads it.
	 */
	int currentPage;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentPage = getIntent().getIntExtra("idx", 0);
		coupons = Q
				.cast(getIntent().getSerializableExtra("data"));
		// When the "data" extra is absent, an empty list keeps getCount at 0 and lets the id fetch
		// below run.
		if (coupons == null) {
			coupons = new LinkedList<Map<String, Object>>();
		}
		// Must run before the paged_view lookup, which needs the inflated layout.
		setContentLayout(R.layout.activity_special_coupon);
		
		pagedView = (PagedView) aQuery.find(R.id.paged_view).getView();
		// coupons is already non-null here, which matters because the adapter's getCount reads it.
		pagedView.setAdapter(adapter);
		pagedView.b(currentPage);
		pagedView.setOnPageChangeListener(this);
		aQuery.find(android.R.id.button1)
				.clicked(this, "onHandleShopClicked");
		String id = getIntent().getData().getQueryParameter("id");
		// Only fetches when no list was passed in. The callbacks are named by string, so renaming
		// either method silently breaks the call.
		if (coupons.size() == 0 && !TextUtils.isEmpty(id)) {
			UIHelper.showLoadingView((Context) this);
			Q.ajax(aQuery, URLs.apiUrl("coupon/detail_special"), "name=mcd"
					+ "&id=" + id + "&location="
					+ AppContext.getConfigValue("app.data.last_location_code"), this,
					"onHandleAPICallback", "onHandleAPIFail");
		}
	}

	/**
	 * Each map is one coupon with at least "name", "picture" and "shops".
	 */
	List<Map<String, Object>> coupons;

	/**
	 * The loading view is hidden on both success and failure. On failure the list is left as it
	 * was.
	 */
	public void onHandleAPICallback(String url, Result ret) {
		if (ret.isSuccess()) {
			// Appends the fetched coupon.
			coupons.add(ret.getMap());
			adapter.a();
		}
		UIHelper.hideLoadingView(this);
	}

	public void onHandleAPIFail(String url, AjaxStatus status) {
		UIHelper.hideLoadingView(this);
	}

	@Override
	public void onPageChanged(PagedView view, int s, int e) {
		// Only the destination page e is kept. The start page s is ignored.
		currentPage = e;
	}

	@Override
	public void a(PagedView view) {

	}

	@Override
	public void b(PagedView view) {

	}

	public void onHandleShopClicked() {

		// idx from the intent can be out of range, for example idx 5 with 3 coupons, so the button
		// then does nothing.
		if (coupons == null || currentPage >= coupons.size() || currentPage < 0) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> shops = Q
				.cast(coupons.get(currentPage).get("shops"));
		// A coupon with no shops leaves the button without effect.
		if (shops == null || shops.size() == 0) {
			return;
		} else {
			List<Map<String, Object>> shopMaps = new LinkedList<Map<String, Object>>();
			for (Map<String, Object> shop : shops) {
				Map<String, Object> shopMap = new HashMap<String, Object>();
				// text1 to text3 and uri are the row keys handed to DoubleLineListActivity.
				shopMap.put("text1", shop.get("name"));
				shopMap.put("text2", shop.get("address"));
				shopMap.put("text3", "距离: " + shop.get("distance"));
				shopMap.put("uri", Q.buildUri("shop",
						"id=" + shop.get("id").toString()));
				Bundle bundle = new Bundle();
				// The whole shop map travels in the row's bundle under "data".
				bundle.putSerializable("data", Q.toSerializable(shop));
				shopMap.put("bundle", bundle);
				shopMaps.add(shopMap);
			}
			Intent intent = new Intent();
			intent.setComponent(Q
					.componentName(".ui.DoubleLineListActivity"));
			// The cast makes putExtra take the Serializable overload. It holds because shopMaps
			// was created as a LinkedList.
			intent.putExtra("data", (LinkedList<Map<String, Object>>) shopMaps);
			intent.putExtra("title", "适用商家");
			this.startActivity(intent);
		}
	}
}
