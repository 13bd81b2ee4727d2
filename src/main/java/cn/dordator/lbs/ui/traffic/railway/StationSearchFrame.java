/*
 * Shows the railway station search tab from its own layout and wires the stop button to open the
 * station filter screen. This opens the same filter activity that RouteSearchFrame uses, but
 * without need_return and without waiting for a result.
 */
package cn.dordator.lbs.ui.traffic.railway;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;

/**
 * 站点查询界面
 */

public class StationSearchFrame extends GJTabFrame {

	public StationSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StationSearchFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_railway_station;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		// The handler is named by a string here, so renaming onHandleStopFilterClicked means
		// updating this literal too.
		query.find(R.id.btn_stop).clicked(this, "onHandleStopFilterClicked");
	}

	public void onHandleStopFilterClicked() {
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.traffic.RailwayStationFilterActivity"));
		activity.startActivity(intent);
	}
}
