/*
 * Shows the bus-line tab, whose single button records a tracking event and then opens the line
 * filter screen with no extras and no result expected. The join point descriptor is built once in
 * the static initializer and is shared by all instances.
 */
package cn.dordator.lbs.ui.traffic.busline;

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

public class LineSearchFrame extends GJTabFrame {
	
	private static JoinPoint.StaticPart clickJoinPoint = null;

	static {
		initJoinPoints();
	}

	/**
	 * 初始化事件跟踪所用的JoinPoint
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("LineSearchFrame.java", LineSearchFrame.class);
		clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onHandleLineFilterClicked", "cn.dordator.lbs.ui.traffic.busline.LineSearchFrame", "", "", "", "void"), 30);
	}
	
	public LineSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineSearchFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_busline_line;
	}
	
	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		
		// The handler is bound by name through AQuery, so onHandleLineFilterClicked must stay
		// public, keep that exact name and take no parameters.
		query.find(R.id.btn_line).clicked(this, "onHandleLineFilterClicked");
	}
	
	public void onHandleLineFilterClicked() {
		JoinPoint point = Factory.makeJP(clickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(clickJoinPoint, point);
		
		Intent intent = new Intent();
		// Unlike the station and ticket tabs, no title or type extras are sent.
		intent.setComponent(Q.componentName(".ui.traffic.BuslineLineFilterActivity"));
		
		activity.startActivity(intent);
	}

}
