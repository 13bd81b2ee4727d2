/*
 * Builds the shop home tab: shortcut tiles that open the card, bus line, railway, bus and
 * meal-ordering pages, plus an ad slider and a main menu taken from the inflated layout.
 * onViewInflated wires the clicks and registers two broadcast receivers on the activity, which
 * onDetachedFromWindow releases. Each time the tab is selected, onFrameSelected rebuilds the
 * shared action bar. It shows the slider only when images are allowed and app.conf.home_slider is
 * "enabled". The receivers apply that same check again when the config or the city changes, and a
 * city change also refreshes the menu and the ordering banner.
 */
package cn.dordator.lbs.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.GJTabFrame;

import com.androidquery.AQuery;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public class ShopHomepageFrame extends GJTabFrame {

    Animation slideInFromBottom;

    Animation slideOutToBottom;

    Animation slideInFromTop;

    Animation slideOutToTop;

    ViewFlipper viewFlipper;

    /**
     * slider and mainMenu are looked up from the layout on inflation, so both are null until
     * onViewInflated has run.
     */
    ADSlider slider;

    MainMenu mainMenu;

    public ShopHomepageFrame(Context context) {
        super(context);
    }

    public ShopHomepageFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_frame_main_shop_homepage;
    }

    @Override
    protected void onViewInflated(final Context context) {
        super.onViewInflated(context);
        slideInFromBottom = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_from_bottom);
        slideInFromTop = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_from_top);
        slideOutToBottom = AnimationUtils.loadAnimation(activity,
                R.anim.slide_out_to_bottom);
        slideOutToTop = AnimationUtils.loadAnimation(activity,
                R.anim.slide_out_to_top);
        // The text set here is replaced at once by URLs.DINGCAN_message in the next call, and that
        // message is what displays.
        TextView tv = (TextView) query.find(R.id.dingcan_text).getView();

        tv.setText("在线订餐享便捷服务，验证更有万家币奖励噢");

        tv.setText(URLs.DINGCAN_message);
        // These fields expect the views at R.id.main_menu and R.id.slider to be a MainMenu and an
        // ADSlider.
        mainMenu = Q.cast(query.find(R.id.main_menu)
                .getView());
        slider = Q.cast(query.find(R.id.slider).getView());
        query.find(R.id.card).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.openPage(
                        getContext(),
                        "cardshop_search", "is_card=2");
            }
        });
        // The three traffic tiles open the same pages as the first three buttons of
        // TrafficHomepageFrame.
        query.find(R.id.busline).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.openPage(getContext(), "traffic_busline_home", "");
            }
        });

        query.find(R.id.railway).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.openPage(getContext(), "traffic_railway_home", "");
            }
        });

        query.find(R.id.bus).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Q.openPage(getContext(), "traffic_bus_home", "");
            }
        });

        // This runs once here so the banner matches the current city from the start, and the
        // location receiver calls it again on each city change.
        updateDingcanVisibility();
        // Each registration here pairs with an unregisterReceiver call in onDetachedFromWindow.
        Q.registerReceiver(activity, Cast.LOCATION_CITY_CHANGED, "location_city_changed", locationReceiver);
        Q.registerReceiver(activity, Cast.CONF_CHANGED, "conf_changed", confReceiver);
    }

    /**
     * Only the Hefei check decides here. The click listener is set only in the visible branch, and
     * calling this again sets a new listener, which replaces the old one on the same view.
     */
    private void updateDingcanVisibility() {
        if (!AppContext.isHefeiCity()) {
            query.find(R.id.dingcan_container).gone();
        } else {
            query.find(R.id.dingcan_container).visible();
            query.find(R.id.dingcan).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Q.openPage(
                            getContext(),
                            "shop_search", "sort=1&is_dingcan=3");
                }
            });
        }
    }

    @Override
    public void onFrameSelected() {
        super.onFrameSelected();
        activity.q_().setType(ActionBar.Type.Dashboard);
        AQuery headerAQ = Q.query(activity);
        headerAQ.find(R.id.btn_city).visible();
        activity.setTitle("");
        activity.addItemWithIcon(R.layout.ui_actionbar_search);
        if (AppContext.instance.shouldShowImage()
                && "enabled".equals(AppContext
                        .getConfigValue("app.conf.home_slider"))) {
            slider.setVisibility(View.VISIBLE);
            // The first refresh waits 2000 ms and passes false, while the receivers refresh at
            // once and pass true.
            activity.postDelayed2(new Runnable() {
                @Override
                public void run() {
                    slider.refreshAds(false);
                }
            }, 2000);
        } else {
            slider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both receivers registered in onViewInflated stay while another tab is in front and are
        // released when the main screen goes.
        Q.unregisterReceiver(activity, locationReceiver);
        Q.unregisterReceiver(activity, confReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Acts only on CONF_CHANGED whose "key" extra is app.conf.home_slider. Intents with no data are
     * ignored.
     */
    private BroadcastReceiver confReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    // The action comes from the intent's data Uri through Q.parseAction, and only
                    // CONF_CHANGED is handled.
                    switch (Q.parseAction(data)) {
                    case Cast.CONF_CHANGED:
                        if ("app.conf.home_slider".equals(intent
                                .getStringExtra("key"))) {
                            // This is the same test as in onFrameSelected, so a toggle takes
                            // effect without selecting the tab again.
                            if (AppContext.instance.shouldShowImage()
                                    && "enabled".equals(AppContext
                                            .getConfigValue("app.conf.home_slider"))) {
                                slider.setVisibility(View.VISIBLE);
                                slider.refreshAds(true);
                            } else {
                                slider.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * On LOCATION_CITY_CHANGED this re-checks the slider, reloads the menu, re-evaluates the
     * ordering banner for the new city and starts the daemon service with update_baseparams.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    switch (Q.parseAction(data)) {
                    case Cast.LOCATION_CITY_CHANGED:
                        if (AppContext.instance.shouldShowImage()
                                && "enabled".equals(AppContext
                                        .getConfigValue("app.conf.home_slider"))) {
                            slider.setVisibility(View.VISIBLE);
                            slider.refreshAds(true);
                        } else {
                            slider.setVisibility(View.GONE);
                        }
                        mainMenu.refresh();
                        updateDingcanVisibility();
                        Q.startService(getContext(), "daemon",
                                "update_baseparams");
                        break;
                    }
                }
            }
        }
    };

    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Any action bar item opens the shop search page, with the shop hint text in the bundle
        // under hintText. Returning true marks the click as handled.
        Bundle bundle = new Bundle();
        bundle.putString("hintText", activity
                .getText(R.string.txt_hint_text_shop).toString());
        Q.openPage(activity, "search", "type=shop",
                bundle);
        return true;

    }

    @Override
    public boolean onHandleActionBarHomeClick() {
        // Returning true reports the home tap as handled without doing anything else.
        return true;
    }
}
