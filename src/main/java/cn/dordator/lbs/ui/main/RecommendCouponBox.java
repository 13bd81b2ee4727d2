/*
 * Shows up to six recommended coupons as a grid of image cells in three rows of two, and hides the
 * whole box when fewer than two come back. On inflation it waits 125 ms, then sizes every cell
 * from the screen width, fills each cell with a placeholder and replays any cached response
 * through onHandleAPICallback. loadCoupons fetches fresh data for the configured city, limited by
 * the static lastUpdateTime, which is also kept in config. The callback caches the raw message,
 * fills the cells and tags each cell with its type and id, which onHandleCouponClicked splits to
 * choose the page to open.
 */
package cn.dordator.lbs.ui.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.ImageUtils;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.CombinedBaseView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommendCouponBox extends CombinedBaseView {
	/**
	 * Shared by all instances, this holds the time of the last load in epoch milliseconds and is
	 * mirrored in the config key app.data.coupon_recommend_last_update. Zero means no load yet, so
	 * the next loadCoupons call always fetches.
	 */
	public static long lastUpdateTime = 0;

	/**
	 * Nine-patch placeholder sized to one cell. It is null until the delayed runnable in
	 * onViewInflated has run, and loadCoupons reuses it to blank the cells.
	 */
	Bitmap placeholderImage;

	int itemWidth;

	int itemHeight;

	private Activity activity;

	public RecommendCouponBox(Context context) {
		super(context);
	}

	public RecommendCouponBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_recommend_coupon_box;
	}

	@Override
	protected void onViewInflated(final Context context) {
		super.onViewInflated(context);

		// The context must be an Activity, because it is kept for the window service and for
		// opening pages on click.
		activity = (Activity) context;

		// Everything below runs 125 ms after this method returns, including the sizing and the
		// cached replay.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				WindowManager wm = (WindowManager) activity
						.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				wm.getDefaultDisplay().getMetrics(dm);
				// two columns separated by three gaps
				int padding = (int) activity.getResources().getDimension(
						R.dimen.space_10);

				// Worked example: a 1080 px screen with a 20 px space_10 gives cells (1080 - 60) /
				// 2 = 510 px wide and 510 * 0.4942 = 252 px high.
				itemWidth = (dm.widthPixels - padding * 3) / 2;
				itemHeight = (int) (itemWidth * 0.4942f);

				placeholderImage = ImageUtils.getNinePatchBitmap(
						R.drawable.noimg1, itemWidth, itemHeight);

				query.find(R.id.row1).find(android.R.id.button1)
						.image(placeholderImage).width(itemWidth, false)
						.height(itemHeight, false);
				query.find(R.id.row1).find(android.R.id.button2)
						.image(placeholderImage).width(itemWidth, false)
						.height(itemHeight, false);

				query.find(R.id.row2).find(android.R.id.button1)
						.image(placeholderImage).width(itemWidth, false)
						.height(itemHeight, false);
				query.find(R.id.row2).find(android.R.id.button2)
						.image(placeholderImage).width(itemWidth, false)
						.height(itemHeight, false);

				query.find(R.id.row3).find(android.R.id.button1)
						.image(placeholderImage).width(itemWidth, false)
						.height(itemHeight, false);
				query.find(R.id.row3).find(android.R.id.button2)
						.image(placeholderImage).width(itemWidth, false)
						.height(itemHeight, false);

				@SuppressWarnings("unchecked")
				List<Map<String, String>> cached = AppContext.getCacheObject(
						"coupon_recommend", List.class);
				if (cached != null) {
					// This is read before the replay below because onHandleAPICallback overwrites
					// the key with the current time. Restoring it afterwards keeps a cached replay
					// from counting as a fresh load, so loadCoupons still fetches when the stored
					// time is old. If parsing fails, the time set by the callback stays.
					String updateTime = AppContext
							.getConfigValue("app.data.coupon_recommend_last_update");
					Result result = new Result(0, cached);
					onHandleAPICallback(URLs.apiUrl("coupon/recommend"), result);

					if (!TextUtils.isEmpty(updateTime)) {
						try {
							lastUpdateTime = Long.parseLong(updateTime);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						lastUpdateTime = 0;
					}
					AppContext.setConfigValue(
							"app.data.coupon_recommend_last_update",
							lastUpdateTime + "");
				} else {
					lastUpdateTime = 0;
				}

			}
		}, 125);
	}

	public void loadCoupons(boolean force) {
		// reload at most every five minutes unless forced
		if (force
				|| (System.currentTimeMillis() - lastUpdateTime > 5 * 60 * 1000)) {
			// Blanking every cell first keeps the old coupon images off screen while the request
			// is in flight.
			query.find(R.id.row1).find(android.R.id.button1)
					.image(placeholderImage);
			query.find(R.id.row1).find(android.R.id.button2)
					.image(placeholderImage);

			query.find(R.id.row2).find(android.R.id.button1)
					.image(placeholderImage);
			query.find(R.id.row2).find(android.R.id.button2)
					.image(placeholderImage);

			query.find(R.id.row3).find(android.R.id.button1)
					.image(placeholderImage);
			query.find(R.id.row3).find(android.R.id.button2)
					.image(placeholderImage);
			String city = AppContext.getConfigValue("app.data.city");
			// Every occurrence of 市 is removed before sending, so a value "X市" goes out as city=X.
			String params = "city=" + city.replace("市", "");
			// onHandleAPICallback and onHandleAPIFail are passed by name as strings, so renaming
			// either method must be matched here.
			Q.ajax(Q.query(getContext()),
					URLs.apiUrl("coupon/recommend"), params, this,
					"onHandleAPICallback", "onHandleAPIFail");
		}
	}

	public void onHandleAPICallback(String url, Result result) {
		// The time is stamped before success is checked, so a failed response also holds off
		// loadCoupons for five minutes. The raw message is cached with a lifetime of 2 * 24 * 3600
		// = 172800.
		lastUpdateTime = System.currentTimeMillis();
		AppContext.setConfigValue(
				"app.data.coupon_recommend_last_update",
				lastUpdateTime + "");
		AppContext.putCache("coupon_recommend", result.getMessage(), 2 * 24 * 3600);
		if (!result.isSuccess()) {
			this.query.gone();
			return;
		}
		List<Map<String, String>> datas = result.getStringMapList();
		// With fewer than two coupons the whole box is hidden.
		if (datas.size() == 0 || datas.size() == 1) {
			this.query.gone();
			return;
		}
		query.find(R.id.row1).visible();
		query.find(R.id.row2).visible();
		query.find(R.id.row3).visible();
		this.query.visible();
		// up to six coupons laid out as three rows of two
		Object[][] grid = new Object[3][2];
		// Index i goes to row i / 2 and column i % 2, so i = 3 lands in row 1, column 1. Cells
		// past the end of the list stay null.
		for (int i = 0; i < 6; i++) {
			if (i < datas.size()) {
				grid[i / 2][i % 2] = datas.get(i);
			}
		}
		// i counts rows and j counts cells within the current row; j goes back to zero after each
		// row.
		int i = 0, j = 0;
		for (Object[] row : grid) {
			for (Object o : row) {
				AQuery aq = null;
				switch (i) {
				case 0:
					aq = query.find(R.id.row1);
					break;
				case 1:
					aq = query.find(R.id.row2);
					break;
				case 2:
					aq = query.find(R.id.row3);
					break;
				default:
					break;
				}
				// An empty cell hides its whole row and skips the rest of that row, so only full
				// pairs are shown. With 3 coupons, row1 shows, while row2 (one coupon) and row3
				// are hidden.
				if (o == null) {
					aq.gone();
					break;
				} else {
					AQuery findById = j++ == 0 ? aq.find(android.R.id.button1)
							: aq.find(android.R.id.button2);
					Map<String, String> _o = (Map<String, String>) o;
					// The tag has the form type:id, which onHandleCouponClicked splits on ':'.
					findById.tag(_o.get("type") + ":" + _o.get("id"));
					findById.clickable(true).clicked(this,
							"onHandleCouponClicked");
					// The cell size is given in dips, converted from the pixel sizes computed on
					// inflation.
					UIHelper.loadImageWithNinePatch(findById, _o.get("image"),
							UIHelper.pixelToDip(itemWidth),
							UIHelper.pixelToDip(itemHeight),
							ViewGroup.LayoutParams.WRAP_CONTENT, true);
				}
			}
			i++;
			j = 0;
		}
	}

	public void onHandleAPIFail(String url, AjaxStatus status) {

	}

	public void onHandleCouponClicked(View v) {
		String data = Q.cast(v.getTag());
		String[] split = data.split(":");
		String id = split[1];
		// A type equal to this literal opens special_coupon, with an empty list under "data" and a
		// fixed title. Every other type opens the plain coupon page with the id.
		if ("麦当劳".equals(split[0])) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", new ArrayList<>());
			Q.openPage(activity, "special_coupon", "_title=麦当劳优惠券&id="
					+ id, bundle);
		} else {
			Q.openPage(activity, "coupon", "id=" + id, null);
		}
	}
}
