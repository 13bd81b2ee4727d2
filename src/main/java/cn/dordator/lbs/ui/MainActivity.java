/*
 * Main screen whose six tabs are handed to FrameActivity by getTabs; the tab query parameter of an
 * incoming URI picks the tab, both when the activity is created and when a running instance gets a
 * new intent.
 */
package cn.dordator.lbs.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cn.dordator.lbs.R;
import cn.dordator.lbs.ui.action.ActionFrame;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.main.DiscountHomepageFrame;
import cn.dordator.lbs.ui.main.MoreFrame;
import cn.dordator.lbs.ui.main.MyFrame;
import cn.dordator.lbs.ui.main.ShopHomepageFrame;
import cn.dordator.lbs.ui.main.TrafficHomepageFrame;

import java.util.Arrays;
import java.util.List;

/**
 * 首页（页面 "main"）：商家、优惠、交通、我的、更多、活动六个标签。main?tab=coupon 等打开指定标签。
 */
public class MainActivity extends FrameActivity {

	/**
	 * The tab names a "tab" query parameter may give, in tab order.
	 */
	static final List<String> TAB_NAMES = Arrays.asList("shop", "coupon", "traffic", "my", "more", "action");

	@Override
	protected List<TabRes> getTabs() {
		// The order here must match TAB_NAMES, because selectTabOf uses a name's index in that
		// list as the tab position; e.g. tab=my is index 3, the 我的 tab.
		return Arrays.asList(new TabRes("商家", R.drawable.tab_shop, ShopHomepageFrame.class),
				new TabRes("优惠", R.drawable.tab_coupon, DiscountHomepageFrame.class),
				new TabRes("交通", R.drawable.tab_traffic, TrafficHomepageFrame.class),
				new TabRes("我的", R.drawable.tab_my, MyFrame.class),
				new TabRes("更多", R.drawable.tab_more, MoreFrame.class),
				new TabRes("活动", R.drawable.tab_action, ActionFrame.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectTabOf(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent would keep returning the intent that first created the activity.
		setIntent(intent);
		selectTabOf(intent);
	}

	private void selectTabOf(Intent intent) {
		Uri data = intent.getData();
		// A missing URI, a missing tab parameter or an unknown name all give -1 (indexOf finds no
		// null in TAB_NAMES), and the current tab is then left unchanged.
		int position = data == null ? -1 : TAB_NAMES.indexOf(data.getQueryParameter("tab"));
		if (position >= 0) {
			selectTab(position);
		}
	}
}
