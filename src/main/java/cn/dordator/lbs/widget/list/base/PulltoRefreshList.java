/*
 * Drives a pull-to-refresh ListView with paging. A pull, or a refresh started in code, sets the
 * refreshing flag and asks the listener for fresh data, while the footer more button asks it for
 * the next page. When data arrives, the subclass calls loadData, which replaces the items after a
 * refresh and appends them otherwise. loadData then ends the refresh, clears the flag and runs the
 * optional callback.
 */
package cn.dordator.lbs.widget.list.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.widget.GJMoreButton;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.List;

public abstract class PulltoRefreshList<T> extends BaseList<T> {
    private PullToRefreshListView refreshView;
    /**
     * True from a refresh request until the next loadData. It decides whether the loaded items
     * replace or extend the list.
     */
    private boolean refreshing;
    private DataChangeListener dataChangeListener;
    private GJMoreButton moreButton;
    private Utils.VoidCallback callback;

    public PulltoRefreshList(Activity activity, PullToRefreshListView refreshView, DataChangeListener listener) {
        super(activity, refreshView.getRefreshableView());
        setupRefresh(refreshView, listener);
    }

    private void setupRefresh(PullToRefreshListView refreshView, final DataChangeListener listener) {
        this.dataChangeListener = listener;
        refreshing = false;
        this.refreshView = refreshView;
        this.refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshing = true;
                listener.onDataRefresh();
            }
        });
        // The served PullToRefresh 2.1.1 only shows the header on setRefreshing(); the refresh it
        // asks for starts here, as a pull starts it.
        this.refreshView.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<ListView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<ListView> view, PullToRefreshBase.State state,
                    PullToRefreshBase.Mode direction) {
                if (state == PullToRefreshBase.State.MANUAL_REFRESHING) {
                    refreshing = true;
                    listener.onDataRefresh();
                }
            }
        });
    }

    public PullToRefreshListView getRefreshView() {
        return refreshView;
    }

    @Override
    public void loadData(List<T> moreItems, boolean hasMore) {
        // The more button's content is shown only when the source says another page exists.
        if (hasMore) {
            getMoreButton().setContentShown(true);
        } else {
            getMoreButton().setContentShown(false);
        }
        if (refreshing) {
            setItems(moreItems);
        } else {
            addItems(moreItems);
        }
        // Runs after every load, whether a refresh or a page, so the pull header is hidden in both
        // cases.
        refreshView.onRefreshComplete();
        refreshing = false;
        if (callback != null) {
            callback.onInvoke();
        }
    }

    private GJMoreButton getMoreButton() {
        ensureMoreButton();
        return moreButton;
    }

    /**
     * Adds the footer once and makes it unselectable. A tap expands the button and calls
     * onDataChanged. The result of that call arrives through loadData with refreshing false, so it
     * is appended.
     */
    private void ensureMoreButton() {
        if (moreButton == null) {
            moreButton = (GJMoreButton) LayoutInflater.from(activity).inflate(R.layout.item_morebutton,
                    getListView(), false);
            getListView().setFooterDividersEnabled(false);
            getListView().addFooterView(moreButton, null, false);
            moreButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moreButton.setExpanded(true);
                    dataChangeListener.onDataChanged();
                }
            });
        }
    }

    /**
     * Ensures the footer exists before the base class attaches the adapter, since older ListView
     * versions accept footers only before setAdapter.
     */
    @Override
    public BaseAdapter getAdapter() {
        ensureMoreButton();
        return super.getAdapter();
    }

    public void setCallback(Utils.VoidCallback callback) {
        this.callback = callback;
    }
}
