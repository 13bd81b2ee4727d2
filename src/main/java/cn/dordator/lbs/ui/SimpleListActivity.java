/*
 * Base list screen. onCreate sets the subclass's layout, takes a ListView found at simple_list,
 * builds the adapter from createAdapter and, when a ListView was found, schedules loadList 100 ms
 * later. Rows live in items, which adapters are built over. onHandleMessage updates items from
 * MSG_REFRESH, MSG_APPEND or MSG_NOTIFY messages and notifies the adapter. Row clicks on items are
 * passed to onHandleItemClicked as row maps.
 */
package cn.dordator.lbs.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.ViewBinders;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.base.aj.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class SimpleListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, SimpleAdapter.ViewBinder {
    /**
     * Message codes handled by onHandleMessage. Subclasses post them to uiHandler or pass them in
     * directly.
     */
    public static final int MSG_NOTIFY = 0x101;
    public static final int MSG_APPEND = 0x102;
    public static final int MSG_REFRESH = 0x103;

    protected BaseAdapter adapter;
    protected ListView listView;

    public int getEmptyImageResId() {
        return R.drawable.noimg2;
    }

    /**
     * Adapters built over this list, such as SearchActivity's SimpleAdapter, reflect in-place
     * changes once notifyDataSetChanged runs.
     */
    protected List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

    public int getLayoutResId() {
        return R.layout.v_simple_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout(getLayoutResId());

        View view = aQuery.find(R.id.simple_list).getView();
        if (view instanceof ListView) {
            listView = (ListView) view;
            listView.setOnItemClickListener(this);
            onListViewReady();
            showNoNetwork();
        }

        adapter = createAdapter();
        // A SimpleAdapter uses this activity as its binder, which delegates to the shared
        // ViewBinders binder.
        if (adapter instanceof SimpleAdapter) {
            ((SimpleAdapter) adapter).setViewBinder(this);
        }

        if (listView != null) {
            listView.setAdapter(adapter);

            // The first load is scheduled only when a ListView was found under simple_list.
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadList();
                }
            }, 100);
        }
    }

    public abstract BaseAdapter createAdapter();

    public void onHandleItemClicked(Map<String, Object> item) {
    }

    @Override
    public void onHandleMessage(Message msg) {
        switch (msg.what) {
            // The cases fall through on purpose: REFRESH clears and then adds, APPEND only adds,
            // and every path reaches notifyDataSetChanged.
            case MSG_REFRESH:
                this.items.clear();
            case MSG_APPEND:
                if (msg.obj != null) {
                    if (msg.obj instanceof List<?>) {
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> items = (List<Map<String, Object>>) msg.obj;
                        this.items.addAll(items);
                    } else if (msg.obj instanceof Object[]) {
                        Object[] objs = (Object[]) msg.obj;
                        String key = (String) objs[0];
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> items = (List<Map<String, Object>>) objs[1];

                        // The Object[] form carries the key at index 0 and the rows at index 1. An
                        // empty list takes the rows as they are; otherwise both lists and the key
                        // go to Q.mergeByKey.
                        if (this.items.size() == 0) {
                            this.items.addAll(items);
                        } else {
                            Q.mergeByKey(this.items, items,
                                    key);
                        }

                    }
                }
            case MSG_NOTIFY:
                adapter.notifyDataSetChanged();
            default:
                break;
        }
    }

    public void onListViewReady() {
    }

    public void showNoNetwork() {
    }

    protected abstract void loadList();

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        return ViewBinders.viewBinder.setViewValue(view, data, textRepresentation);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // Positions count header views first. Rows past items, such as a footer, are ignored: with
        // 1 header and 5 items, position 6 gives 5, which is not below 5.
        if (position - listView.getHeaderViewsCount() < items.size()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> item = Q
                    .cast(parent
                            .getItemAtPosition(position));
            if (item != null) {
                onHandleItemClicked(item);
            }
        }
    }

}
