/*
 * Shows the bus-station tab: it inflates its layout, binds the stop button by method name, and on
 * a click records a tracking event and then opens the city filter screen in station mode without
 * waiting for a result. The static join point is built once when the class loads and is reused on
 * every click.
 */
package cn.dordator.lbs.ui.traffic.bus;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class StationSearchFrame extends GJTabFrame {

	/**
	 * Static descriptor for the click handler, filled by the static initializer before any
	 * instance exists; traceHandle receives it on each click.
	 */
	private static JoinPoint.StaticPart clickJoinPoint = null;

	static {
		initJoinPoints();
	}

	/**
	 * 初始化事件跟踪所用的JoinPoint
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("StationSearchFrame.java", StationSearchFrame.class);
		clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleStopFilterClicked", "cn.dordator.lbs.ui.traffic.bus.StationSearchFrame", "", "", "", "void"), 31);
	}

	public StationSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StationSearchFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_bus_station;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		// AQuery finds the handler by its name, so renaming onHandleStopFilterClicked or giving it
		// parameters breaks this binding.
		query.find(R.id.btn_stop).clicked(this, "onHandleStopFilterClicked");
	}

	public void onHandleStopFilterClicked() {
		JoinPoint point = Factory.makeJP(clickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(clickJoinPoint, point);

		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.traffic.BusCityFilterActivity"));
		intent.putExtra("title", "请选择城市");
		intent.putExtra("type", "st");

		activity.startActivity(intent);
	}
}
