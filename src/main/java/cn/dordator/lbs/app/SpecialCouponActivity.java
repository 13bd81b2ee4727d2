/*
 * Shows a swipeable pager of special coupons passed in the launching Intent, opening at the given
 * index, and lets the user jump to the shops the current coupon applies to. onCreate sets up the
 * action bar, the title and a SpecialCouponPagerAdapter over couponData. doShops reads the page
 * currently shown from that same list.
 */
package cn.dordator.lbs.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.util.Utils;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

@ContentView(R.layout.special_coupon)
public class SpecialCouponActivity extends BaseActivity {

	@InjectExtra("data")
	private List<Map<String, Object>> couponData;
	@InjectView(R.id.pager)
	private ViewPager pager;
	@InjectExtra("title")
	private String title;
	@InjectExtra("pos")
	private int startPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home action that finishes this activity is installed only when
		// shouldShowExitDialog() returns false.
		if (shouldShowExitDialog()) {
			this.actionBar.a();
		} else {
			final SpecialCouponActivity _this = this;
			this.actionBar.setHomeAction(new ActionBar.a_2(R.drawable.action_bar_back) {
				@Override
				public final void a() {
					_this.finish();
				}
			});
		}

		this.setTitle(title);

		pager.setAdapter(new SpecialCouponPagerAdapter(couponData, this));
		pager.setCurrentItem(startPosition);
	}

	public void doShops(View v) {
		// A coupon map without "shops", or with an empty list there, starts nothing; otherwise the
		// id list goes on with a fixed title.
		Map<String, Object> data = couponData.get(pager.getCurrentItem());
		if (data != null) {
			ArrayList<Number> idList = (ArrayList<Number>) data.get("shops");
			if (idList != null && idList.size() > 0) {
				Intent intent = new Intent("android.intent.action.VIEW",
						Utils.buildAppUri("shop_list2"));
				intent.putExtra("data", idList);
				intent.putExtra("title", "适用商家");
				startActivity(intent);
			}
		}
	}

}
