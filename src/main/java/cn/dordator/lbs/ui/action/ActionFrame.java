/*
 * Shows a pull-to-refresh list of events that reloads after the user logs in or out. A broadcast
 * receiver, registered when the view is inflated and unregistered on detach, only raises
 * needRefresh; the reload starts the next time the frame is selected, after the action bar is set
 * up for this screen. Each load requests action/list with the base list parameters plus a page
 * size of 5, and results are parsed as Action.
 */
package cn.dordator.lbs.ui.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.ui.base.BaseListFrame;
import cn.dordator.lbs.widget.list.ActionList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import greendroid.widget.ActionBar;

import java.util.Map;

public class ActionFrame extends BaseListFrame {
    /**
     * Raised by the receiver and cleared in onFrameSelected, so a login change while another frame
     * is shown causes one refresh on return.
     */
    private boolean needRefresh;
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without data are ignored, and only the login and logout types set the flag.
            if (null != intent && null != intent.getData()) {
                int radioType = Q.parseAction(intent.getData());
                // Login and logout are the types registered in onInit.
                if (Cast.LOGOUT_SUCCESS == radioType || Cast.LOGIN_SUCCESS == radioType) {
                    needRefresh = true;
                }
            }

        }

    };

    public ActionFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionFrame(Context context) {
        super(context);
    }

    @Override
    public void onFrameSelected() {
        super.onFrameSelected();
        this.setupActionBar();
        if (this.needRefresh) {
            // Puts the list into its refreshing state and clears the flag, so each login change
            // triggers only one refresh.
            this.pullList.getRefreshView().setRefreshing();
            this.needRefresh = false;
        }
    }

    @Override
    protected void onViewInflated(Context context) {
        super.onViewInflated(context);
        Q.registerReceiver(this.activity, Cast.LOGIN_SUCCESS, "login_success", this.loginReceiver);
        Q.registerReceiver(this.activity, Cast.LOGOUT_SUCCESS, "logout_success", this.loginReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters before the view leaves the window so the receiver no longer holds this frame
        // through the activity.
        Q.unregisterReceiver(this.activity, this.loginReceiver);

        super.onDetachedFromWindow();
    }

    private void setupActionBar() {
        activity.q_().setType(ActionBar.Type.Empty);

        Q.query(activity.q_())
                .find(R.id.gd_action_bar_title)
                .getTextView()
                .setGravity(Gravity.CENTER);

        Q.query(this.activity).find(R.id.btn_city)
                .gone();

        activity.setTitle("活动信息");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_listview_pulltorefresh_messagecontainer;
    }

    @Override
    protected void onDataChanged() {
        Map<String, Object> mParams = getListParameters();
        // Page size of 5 added on top of the base class's list parameters.
        mParams.put("count", 5);
        Q.ajax(this.query, URLs.apiUrl("action/list"), mParams, this.createCallback());
    }

    @Override
    protected PulltoRefreshList<?> createListView() {
        ActionList list = new ActionList(activity, (PullToRefreshListView) this.query.find(R.id.listview)
                .getView(), this.dataChangeListener);
        // Transparent divider and selector leave spacing and touch feedback to the item layouts.
        list.getListView().setDivider(getResources().getDrawable(android.R.color.transparent));
        list.getListView().setSelector(android.R.color.transparent);
        return list;
    }

    @Override
    protected Class<?> getEntityClass() {
        return Action.class;
    }

}
