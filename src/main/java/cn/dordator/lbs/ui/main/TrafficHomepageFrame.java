/*
 * Builds the traffic home tab, whose four buttons each open a page through Q.openPage: bus lines,
 * railway, bus and the page named traffic_weizhang. onViewInflated binds the clicks by method
 * name, so the four public handler names must match those strings.
 */
package cn.dordator.lbs.ui.main;

import android.content.Context;
import android.util.AttributeSet;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;

import greendroid.widget.ActionBar;

public class TrafficHomepageFrame extends GJTabFrame {

    public TrafficHomepageFrame(Context context) {
        super(context);
    }

    public TrafficHomepageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_frame_main_traffic_homepage;
    }

    @Override
    protected void onViewInflated(Context context) {
        super.onViewInflated(context);
        query.find(android.R.id.button1).clicked(this,
                "onHandleButton1Clicked");
        query.find(android.R.id.button2).clicked(this,
                "onHandleButton2Clicked");
        query.find(android.R.id.button3).clicked(this,
                "onHandleButton3Clicked");
        query.find(R.id.button4).clicked(this, "onHandleButton4Clicked");
    }

    @Override
    public void onFrameSelected() {
        super.onFrameSelected();
        activity.q_().setType(ActionBar.Type.Dashboard);
        AQuery headerAQ = Q.query(activity);
        headerAQ.find(R.id.btn_city).visible();
        activity.setTitle("");
    }

    @Override
    public boolean onHandleActionBarHomeClick() {
        return true;
    }

    public void onHandleButton1Clicked() {
        Q.openPage(activity, "traffic_busline_home", "");
    }

    public void onHandleButton2Clicked() {
        Q.openPage(activity, "traffic_railway_home", "");
    }

    public void onHandleButton3Clicked() {
        Q.openPage(activity, "traffic_bus_home", "");
    }

    public void onHandleButton4Clicked() {
        Q.openPage(activity, "traffic_weizhang", "");
    }
}
