/*
 * Long-distance bus query screen with two tabs, ticket search and station search, whose frames
 * come from getTabs. onCreate styles the segment bar so the first and last segments get their own
 * backgrounds. createTabDrawable builds each tab icon selector from asset and asset + 1, so every
 * tab icon needs its idle drawable at the next resource id. A city selector handler reports to
 * TrackUIEvent before opening the city selector page.
 */
package cn.dordator.lbs.ui.traffic;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.traffic.bus.StationSearchFrame;
import cn.dordator.lbs.ui.traffic.bus.TicketSearchFrame;

import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class BusHomeActivity extends FrameActivity {

	@Override
	public String getDefaultTitle(){
		return "长途查询";
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_bus_home;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabBar.setItemBackground(R.drawable.sic_hpreference);
		tabBar.setSegmentBackground(R.drawable.sic_hpreference_first, 0);
		// The last index is getSegmentCount() - 1; with the two tabs from getTabs, index 0 and
		// index 1 both get end-style backgrounds over the shared item background.
		tabBar.setSegmentBackground(R.drawable.sic_hpreference_last, this.tabBar.getSegmentCount() - 1);
	}

	
	private static JoinPoint.StaticPart onCitySelectorJoinPoint = null;
	static {
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("BusHomeActivity.java",
				BusHomeActivity.class);
		// Static descriptor passed with a per-call join point to TrackUIEvent.traceHandle in
		// onHandleCitySelectorClicked.
		onCitySelectorJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onHandleCitySelectorClicked",
						"cn.dordator.lbs.ui.traffic.BusHomeActivity", "", "", "",
						"void"), 35);
	}

	/**
	 * 选择公交城市
	 */
	public void onHandleCitySelectorClicked() {
		JoinPoint joinMethod = Factory.makeJP(
				onCitySelectorJoinPoint, this, this);
		TrackUIEvent trackEvent = TrackUIEvent.aspectOf();
		trackEvent.traceHandle(onCitySelectorJoinPoint,
				joinMethod);
		Q.openPage(this, "city_selector", "");
	}

	@Override
	protected StateListDrawable createTabDrawable(int asset) {
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_checked },
				getResources().getDrawable(asset));
		stateListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(asset));
		// An empty state set matches any state, and StateListDrawable uses the first matching
		// entry, so this fallback must come after the checked and pressed entries; for
		// ico_traffic_busline_route the idle image is the resource at that id + 1.
		stateListDrawable.addState(new int[] {},
				getResources().getDrawable(asset + 1));
		return stateListDrawable;
	}

	@Override
	protected List<TabRes> getTabs() 
	{
		// List order fixes the segment indexes: ticket search is 0 and station search is 1.
		return Arrays.asList(new TabRes(getString(R.string.activity_bus_home_ticket), R.drawable.ico_traffic_busline_route, TicketSearchFrame.class),
				new TabRes(getString(R.string.activity_bus_home_station), R.drawable.ico_traffic_busline_stop, StationSearchFrame.class));
	}
}
