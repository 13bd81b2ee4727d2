/*
 * Lists the users who joined one event, given as an Action extra, or only the winners when the
 * boolean extra "action_is_onlyShowWinner" is true. onCreate fills the header with the title, date
 * range and a list heading chosen by that mode; loadData requests action/userList with action_id
 * and, in winner mode, is_onlyShowWinner. createListView builds the list with a shape divider and
 * a 1 dp footer line, and results are parsed as ActionUser.
 */
package cn.dordator.lbs.ui.action;

import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.AbsListView;
import android.widget.ImageView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.entity.ActionUser;
import cn.dordator.lbs.ui.base.BaseListActivity;
import cn.dordator.lbs.widget.list.ActionUserList;
import cn.dordator.lbs.widget.list.base.PulltoRefreshList;
import cn.dordator.lbs.widget.ui.ListItemRectShape;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

public class ActionUserListActivity extends BaseListActivity {

    private Action action;
    private boolean onlyShowWinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("活动用户");
        setContentLayout(R.layout.activity_action_user);
        ShapeDrawable mDrawable = new ShapeDrawable(new ListItemRectShape(getContext2()));
        // The header uses the same list item shape as the row dividers, so it matches the rows
        // below it.
        aQuery.find(R.id.header).getView().setBackgroundDrawable(mDrawable);

        action = this.getExtraByType(Action.class);

        try {
            // A missing or unreadable extra throws, and is treated as showing all participants.
            onlyShowWinner = this.getBooleanExtra2("action_is_onlyShowWinner");
        } catch (Exception e) {
            onlyShowWinner = false;
        }

        aQuery.find(R.id.title).text(action.getTitle());
        aQuery.find(R.id.date_range).text(
                action.getStartAt() + " ---- " + action.getEndAt());
        // Winner mode shows a fixed heading; otherwise the heading shows the participant count
        // from the passed action.
        if (onlyShowWinner) {
            aQuery.find(R.id.list_title).text(
                    Html.fromHtml("<font color='#FF5A00'>本次活动中奖名单</font>"));
        } else {
            aQuery.find(R.id.list_title).text(
                    Html.fromHtml("共有<font color='#FF5A00'>" + action.getUserCount() + "</font>人参加本活动"));
        }
    }

    @Override
    protected void loadData() {
        Map<String, Object> mParams = getRequestParams();
        mParams.put("action_id", Utils.toLong(action.getId()));

        if (onlyShowWinner) {
            // The flag is sent only in winner mode; without it the request asks for all
            // participants.
            mParams.put("is_onlyShowWinner", onlyShowWinner);
        }

        Q.ajax(aQuery, URLs.apiUrl("action/userList"), mParams, createCallback());
    }

    @Override
    protected PulltoRefreshList<?> createListView() {
        ActionUserList list = new ActionUserList(ActionUserListActivity.this.getActivity(),
                (PullToRefreshListView) aQuery.find(R.id.listview).getView(), this.dataChangeListener);
        // Rows are separated by the list item shape, and a 1 dp footer in the list_divider colour
        // closes the last row.
        list.getListView().setDivider(new ShapeDrawable(new ListItemRectShape(getContext2())));
        ImageView view = new ImageView(getContext2());
        view.setBackgroundColor(getResources().getColor(R.color.list_divider));
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, UIHelper
                .dipToPixel(1.0F)));
        list.getListView().addFooterView(view);

        return list;
    }

    @Override
    protected Class<?> getEntityClass() {
        return ActionUser.class;
    }
}
