/*
 * Hosts the bus-query home screen with route, stop and line search tabs, in that order. onCreate
 * styles the tab bar's end segments and opens the configured city's offline bus database on a
 * background thread through AppContext.queryEngine, so the UI thread is not blocked.
 */
package cn.dordator.lbs.ui.traffic;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.traffic.busline.LineSearchFrame;
import cn.dordator.lbs.ui.traffic.busline.RouteSearchFrame;
import cn.dordator.lbs.ui.traffic.busline.StopSearchFrame;

import java.util.Arrays;
import java.util.List;

public class BuslineHomeActivity extends FrameActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.activity_busline_home;
	}

	@Override
	public String getDefaultTitle() {
		return "公交查询";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabBar.setItemBackground(R.drawable.sic_hpreference);

		// Index 0 and getSegmentCount() - 1 pick the end segments; with three tabs, these are
		// indexes 0 and 2.
		tabBar.setSegmentBackground(R.drawable.sic_hpreference_first, 0);
		tabBar.setSegmentBackground(R.drawable.sic_hpreference_last,
				tabBar.getSegmentCount() - 1);

		runOnBackThread(new Runnable() {// 将耗时操作放到工作线程中
					@Override
					public void run() {
						AppContext.queryEngine.openDB(AppContext
								.getConfigValue("app.data.city"));
					}
				});
	}

	@Override
	protected StateListDrawable createTabDrawable(int i) {
		// The given drawable id serves the checked and pressed states, and id i + 1 is the
		// default. The unselected icon must therefore have the resource id right after the
		// selected one.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_checked }, getResources()
				.getDrawable(i));
		bg.addState(new int[] { android.R.attr.state_pressed }, getResources()
				.getDrawable(i));
		bg.addState(new int[] {}, getResources().getDrawable(i + 1));
		return bg;
	}

	@Override
	protected List<TabRes> getTabs() {
		return Arrays.asList(
				new TabRes(getString(R.string.activity_busline_home_route),
						R.drawable.ico_traffic_busline_route,
						RouteSearchFrame.class),
				new TabRes(getString(R.string.activity_busline_home_stop),
						R.drawable.ico_traffic_busline_stop,
						StopSearchFrame.class),
				new TabRes(getString(R.string.activity_busline_home_line),
						R.drawable.ico_traffic_busline_line,
						LineSearchFrame.class));
	}

}
