/*
 * Railway query screen with three tabs for route, line and station search, each hosting its own
 * frame class. getTabs supplies each tab's title, icon and frame, createTabDrawable turns each
 * icon into a state drawable, and onCreate gives the first and last segments of the tab bar their
 * own backgrounds after the base class has built it.
 */
package cn.dordator.lbs.ui.traffic;

import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;

import cn.dordator.lbs.R;
import cn.dordator.lbs.ui.base.FrameActivity;
import cn.dordator.lbs.ui.traffic.railway.LineSearchFrame;
import cn.dordator.lbs.ui.traffic.railway.RouteSearchFrame;
import cn.dordator.lbs.ui.traffic.railway.StationSearchFrame;

import java.util.Arrays;
import java.util.List;

public class RailwayHomeActivity extends FrameActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_railway_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabBar.setItemBackground(R.drawable.sic_hpreference);
        tabBar.setSegmentBackground(R.drawable.sic_hpreference_first, 0);
        // The last segment's index is the count minus one, 2 for the three tabs here.
        tabBar.setSegmentBackground(R.drawable.sic_hpreference_last, tabBar.getSegmentCount() - 1);
    }

    @Override
    public String getDefaultTitle() {
        return "火车查询";
    }

    @Override
    protected StateListDrawable createTabDrawable(int resId) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] { android.R.attr.state_checked }, getResources().getDrawable(resId));
        sld.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(resId));
        // The empty state list matches any state, so it must come last; it shows the drawable
        // whose id is resId + 1, and each icon passed in needs that id to exist.
        sld.addState(new int[] {}, getResources().getDrawable(resId + 1));
        return sld;
    }

    @Override
    protected List<TabRes> getTabs() {
        // The list order fixes the tab order: route, line, station.
        return Arrays.asList(new TabRes(getString(R.string.activity_railway_home_route),
                R.drawable.ico_traffic_busline_route, RouteSearchFrame.class),
                new TabRes(getString(R.string.activity_railway_home_line),
                        R.drawable.ico_traffic_busline_line, LineSearchFrame.class),
                new TabRes(getString(R.string.activity_railway_home_station),
                        R.drawable.ico_traffic_busline_stop, StationSearchFrame.class));
    }
}
