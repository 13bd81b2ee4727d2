/*
 * Shows the railway line search tab from its own layout and wires the line button to open the
 * railway line filter screen. The screen is started without waiting for a result, so nothing comes
 * back to this frame.
 */
package cn.dordator.lbs.ui.traffic.railway;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;

/**
 * 线路查询界面
 */
public class LineSearchFrame extends GJTabFrame {

	public LineSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineSearchFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_railway_line;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		// The handler is named by a string here, so renaming onHandleLineFilterClicked means
		// updating this literal too.
		query.find(R.id.btn_line).clicked(this, "onHandleLineFilterClicked");
	}

	public void onHandleLineFilterClicked() {
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.traffic.RailwayLineFilterActivity"));
		activity.startActivity(intent);
	}
}
