/*
 * Lets the user choose a departure and an arrival city for a bus-ticket search and then opens the
 * ticket results page. Each city button starts the city filter for a result. onFrameActivityResult
 * matches the returned request code and writes the chosen name onto the matching button. The
 * submit handler reads both button texts to build the page query. Each handler first reports a
 * tracking event using a join point built once when the class loads.
 */
package cn.dordator.lbs.ui.traffic.bus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.widget.GJSubtitleButton;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;

import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TicketSearchFrame extends GJTabFrame {
	
	private static JoinPoint.StaticPart startClickJoinPoint = null;
	private static JoinPoint.StaticPart endClickJoinPoint = null;
	private static JoinPoint.StaticPart submitClickJoinPoint = null;

	/**
	 * These are 513 and 514; onFrameActivityResult uses them to tell which button a returned city
	 * belongs to, so they must stay distinct.
	 */
	public static final int REQUEST_START_CITY = 0x200 + 1;
	public static final int REQUEST_END_CITY = 0x200 + 2;
	/**
	 * Assigned in onViewInflated; their displayed texts are the only record of the selected
	 * cities.
	 */
	GJSubtitleButton startCityButton, endCityButton;
	
	static {
		initJoinPoints();
	}
	
	/**
	 * 初始化事件跟踪所用的JoinPoint
	 */
	private static void initJoinPoints() {
    	Factory factory = new Factory("TicketSearchFrame.java", TicketSearchFrame.class);
    	  
    	startClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleStartButtonClicked", "cn.dordator.lbs.ui.traffic.bus.TicketSearchFrame", "", "", "", "void"), 61 );
    	endClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleEndButtonClicked", "cn.dordator.lbs.ui.traffic.bus.TicketSearchFrame", "", "", "", "void"), 71 );
    	submitClickJoinPoint = factory.makeSJP(
                "method-execution", factory.makeMethodSig(
                        "1", "onHandleSubmitButtonClicked", "cn.dordator.lbs.ui.traffic.bus.TicketSearchFrame", "", "", "", "void"), 81 );
	}

	public TicketSearchFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TicketSearchFrame(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_frame_bus_ticket;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		
		startCityButton = Q.cast(query.find(R.id.btn_start).clicked(this, "onHandleStartButtonClicked").getView());
		endCityButton = Q.cast(query.find(R.id.btn_end).clicked(this, "onHandleEndButtonClicked").getView());
		query.find(R.id.btn_submit).clicked(this, "onHandleSubmitButtonClicked");
		
		// 设置默认出发城市
		String city = AppContext.getConfigValue("app.data.city");
		// The start button is prefilled from app.data.city, and the user can replace it through
		// the start picker.
		startCityButton.setText(city);
	}
	
	@Override
	public void onFrameActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves both buttons unchanged. On RESULT_OK the data extra is expected
		// to be a map whose name entry holds the city; for example, request 514 with name X sets
		// the arrival button to X.
		if (resultCode == Activity.RESULT_OK) {
			Map<String, Object> item = Q.cast(data.getSerializableExtra("data"));
			
			if (requestCode == REQUEST_START_CITY) {
				startCityButton.setText((String) item.get("name"));
			} else if (requestCode == REQUEST_END_CITY) {
				endCityButton.setText((String) item.get("name"));
			}
		}
	}
	
	public void onHandleStartButtonClicked() {
		JoinPoint point = Factory.makeJP(startClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(startClickJoinPoint, point);
		
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.traffic.BusCityFilterActivity"));
		intent.putExtra("title", "选择出发城市");
		intent.putExtra("type", "st");
		// Started for a result with code 513, so the picked city comes back through
		// onFrameActivityResult.
		intent.putExtra("need_return", true);
		
		activity.startActivityForResult(intent, REQUEST_START_CITY);
	}
	
	public void onHandleEndButtonClicked() {
		JoinPoint point = Factory.makeJP(endClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(endClickJoinPoint, point);
		
		Intent intent = new Intent();
		intent.setComponent(Q.componentName(".ui.traffic.BusCityFilterActivity"));
		intent.putExtra("title", "选择到达城市");
		// The only differences from the start picker are the title, type en instead of st, and
		// request code 514.
		intent.putExtra("type", "en");
		intent.putExtra("need_return", true);
		
		activity.startActivityForResult(intent, REQUEST_END_CITY);
	}
	
	public void onHandleSubmitButtonClicked() {
		JoinPoint point = Factory.makeJP(submitClickJoinPoint, this, this);
		TrackUIEvent.aspectOf().traceHandle(submitClickJoinPoint, point);
		
		String start = startCityButton.getText();
		
		// The start city is checked before the end city, so when both are empty only the
		// start-city toast appears.
		if (TextUtils.isEmpty(start)) {
			UIHelper.showShortToast(activity, "请输入出发城市");
		} else {
			String end = endCityButton.getText();
			
			if (TextUtils.isEmpty(end)) {
				UIHelper.showShortToast(activity, "请输入到达城市");
			} else {
				// Both names are joined into the query as they are; for example, start A and end B
				// give stCity=A&endCity=B, with no extra bundle.
				Q.openPage(activity, "traffic_bus_ticket", "stCity=" + start + "&endCity=" + end, (Bundle) null);
			}
		}
	}

}
