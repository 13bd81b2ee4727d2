/*
 * Collects a start and an end bus station and opens the route screen for the pair. Stations arrive
 * in two ways: as an activity result from the stop filter screen, keyed by request code, or from a
 * broadcast that also switches the host to its first tab. Both paths store the RStation object and
 * show its name on the matching button. Submit checks only the button texts, then passes both
 * stored station objects to the route screen.
 */
package cn.dordator.lbs.ui.traffic.busline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackBroadCast;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.widget.GJSubtitleButton;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;
import com.baidu.bus.offline.entity.RStation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class RouteSearchFrame extends GJTabFrame {
	
	private static JoinPoint.StaticPart startClickJoinPoint = null;
	private static JoinPoint.StaticPart endClickJoinPoint = null;
	private static JoinPoint.StaticPart submitClickJoinPoint = null;
	
	/**
	 * These are 513 and 514, matched in onFrameActivityResult to decide whether the returned
	 * station is the start or the end.
	 */
	public static final int REQUEST_START_STATION = 0x200 + 1;
	public static final int REQUEST_END_STATION = 0x200 + 2;
	
	/**
	 * Set by either onFrameActivityResult or the broadcast receiver, whichever delivered last;
	 * each path also sets the matching button's text, so the two stay in step.
	 */
	RStation startStation;
	RStation endStation;
	GJSubtitleButton startButton, endButton;
	
	static {
		initJoinPoints();
	}
	
	/**
	 * 初始化事件跟踪所用的JoinPoint
	 */
	private static void initJoinPoints() {
    	Factory factory = new Factory("RouteSearchFrame.java", RouteSearchFrame.class);
    	  
    	startClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleStartButtonClicked", "cn.dordator.lbs.ui.traffic.busline.RouteSearchFrame", "", "", "", "void"), 69 );
    	endClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleEndButtonClicked", "cn.dordator.lbs.ui.traffic.busline.RouteSearchFrame", "", "", "", "void"), 76 );
    	submitClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleSubmitButtonClicked", "cn.dordator.lbs.ui.traffic.busline.RouteSearchFrame", "", "", "", "void"), 83 );
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_busline_route;
	}
	
	public RouteSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RouteSearchFrame(Context context) {
		super(context);
	}
	
	/**
	 * Registered in onViewInflated and unregistered when the frame leaves the window, so it also
	 * receives while another tab or screen is in front.
	 */
	BroadcastReceiver stationReceiver = new BroadcastReceiver() {
		// Built per receiver instance in the initializer block below and reused for every
		// onReceive call.
		private JoinPoint.StaticPart receiveJoinPoint;
		
		// 匿名类不能声明静态成员，故在初始化时创建JoinPoint
		{
			Factory factory = new Factory("RouteSearchFrame.java", getClass());
			receiveJoinPoint = factory.makeSJP(
	                "method-execution", factory.makeMethodSig(
	                        "1", "onReceive", "cn.dordator.lbs.ui.traffic.busline.RouteSearchFrame$1",
	                        "android.content.Context:android.content.Intent", "context:intent", "", "void"), 104 );
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			JoinPoint point = Factory.makeJP(receiveJoinPoint, this, this, context, intent);
			TrackBroadCast.aspectOf().traceReceive(receiveJoinPoint, point);
			
			// Intents that are null or have no data URI are ignored; the action code is parsed
			// from that URI.
			if (intent != null) {
				Uri uri = intent.getData();
				
				if (uri != null) {
					switch (Q.parseAction(uri)) {
					// BUSLINE_ROUTE_PARAMS is the same code this frame passes when it registers for
					// busline_route_params.
					case Cast.BUSLINE_ROUTE_PARAMS: {
						// The type parameter picks the side: start or end fills that button from
						// the name parameter and that station from the data extra. Any other value
						// changes nothing. Every value still runs selectTab(0), which needs the
						// host activity to be a FrameActivity or the cast throws.
						String type = uri.getQueryParameter("type");
						RStation station = null;
						
						if ("start".equals(type)) {
							startButton.setText(uri.getQueryParameter("name"));
							station = (RStation) intent.getSerializableExtra("data");
							startStation = station;
						} else if ("end".equals(type)) {
							endButton.setText(uri.getQueryParameter("name"));
							station = (RStation) intent.getSerializableExtra("data");
							endStation = station;
						}
						
						((FrameActivity) activity).selectTab(0);
					}
						break;
					}
				}
			}
		}
	};
	
	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		
		startButton = Q.cast(query.find(R.id.btn_start).clicked(this, "onHandleStartButtonClicked").getView());
		endButton = Q.cast(query.find(R.id.btn_end).clicked(this, "onHandleEndButtonClicked").getView());
		query.find(R.id.btn_submit).clicked(this, "onHandleSubmitButtonClicked");
		
		// The code given here must equal the case matched in onReceive, and this call must stay
		// paired with the unregister in onDetachedFromWindow.
		Q.registerReceiver(activity, Cast.BUSLINE_ROUTE_PARAMS, "busline_route_params", stationReceiver);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Q.unregisterReceiver(activity, stationReceiver);
		
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onFrameActivityResult(int requestCode, int resultCode, Intent data) {
		// Each branch requires RESULT_OK, so a cancelled pick keeps the previous station.
		// Appending an empty string turns a null name into the text null instead of throwing.
		if (requestCode == REQUEST_START_STATION && resultCode == Activity.RESULT_OK) {
			startStation = Q.cast(data.getSerializableExtra("data"));
			startButton.setText(startStation.getName() + "");
		} else if (requestCode == REQUEST_END_STATION && resultCode == Activity.RESULT_OK) {
			endStation = Q.cast(data.getSerializableExtra("data"));
			endButton.setText(endStation.getName() + "");
		}
	}
	
	public void onHandleStartButtonClicked() {
		JoinPoint point = Factory.makeJP(startClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(startClickJoinPoint, point);
		
		Intent intent = new Intent();
		// Both pickers open the same stop filter; only the request code, 513 or 514, tells the
		// results apart.
		intent.putExtra("need_return", true);
		intent.setComponent(Q.componentName(".ui.traffic.BuslineStopFilterActivity"));
		
		activity.startActivityForResult(intent, REQUEST_START_STATION);
	}
	
	public void onHandleEndButtonClicked() {
		JoinPoint point = Factory.makeJP(endClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(endClickJoinPoint, point);
		
		Intent intent = new Intent();
		intent.putExtra("need_return", true);
		intent.setComponent(Q.componentName(".ui.traffic.BuslineStopFilterActivity"));
		
		activity.startActivityForResult(intent, REQUEST_END_STATION);
	}
	
	public void onHandleSubmitButtonClicked() {
		JoinPoint point = Factory.makeJP(submitClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(submitClickJoinPoint, point);
		
		// Validation looks at the button texts, not at startStation and endStation, so the
		// stations sent are whatever objects were last stored for each side.
		if (TextUtils.isEmpty(startButton.getText())) {
			UIHelper.showShortToast(activity, "请输入起点站");
		} else if (TextUtils.isEmpty(endButton.getText())) {
			UIHelper.showShortToast(activity, "请输入终点站");
		} else {
			Intent intent = new Intent();
			intent.setComponent(Q.componentName(".ui.traffic.BuslineRouteActivity"));
			// Each RStation goes in as a Serializable extra, under the keys start and end.
			intent.putExtra("start", startStation);
			intent.putExtra("end", endStation);
			
			activity.startActivity(intent);
		}
	}

}
