/*
 * Shows the entries passed in the launching intent's "data" extra as a list of preference-style
 * rows, with spacer views above and below, and opens an entry's "uri" with its "bundle" when the
 * entry is tapped. loadList copies the extra into the inherited items list and notifies the
 * inherited adapter, which createPlaceHolderAdapter builds over that same list. Each row's border
 * type depends on its position in the list.
 */
package cn.dordator.lbs.ui;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.aspect.TrackUIEvent;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.widget.LsPlaceHolder;
import cn.dordator.lbs.widget.LsPreferenceButton;

import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class TreeActivity extends SimpleListActivity {

    // join point of onHandleItemClicked, reported to the UI event tracker
    private static JoinPoint.StaticPart onHandleItemClickedJoinPoint = null;

    static {
        // Builds the join point once per class, so every click reuses the same static part.
        initTrackPointcut();
    }

    private static void initTrackPointcut() {
        Factory joinPointFactory = new Factory("TreeActivity.java", TreeActivity.class);
        // Describes onHandleItemClicked as a public method that takes a Map named item and returns
        // void; this static part goes with each click to the tracker.
        onHandleItemClickedJoinPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("1", "onHandleItemClicked", "cn.dordator.lbs.ui.TreeActivity", "java.util.Map", "item", "", "void"), 24);
    }

    @Override
    public BaseAdapter createAdapter() {
        return createPlaceHolderAdapter();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_double_line_list;
    }

    @Override
    public void onHandleItemClicked(Map<String, Object> map) {
        JoinPoint joinPoint = Factory.makeJP(onHandleItemClickedJoinPoint, this, this, map);
        // The click is reported before it is handled, so entries without a uri are tracked too.
        TrackUIEvent.aspectOf().traceHandle(onHandleItemClickedJoinPoint, joinPoint);
        Bundle bundle = (Bundle) map.get("bundle");
        Uri uri = (Uri) map.get("uri");
        // An entry without a "uri" does nothing; the bundle is passed as found, even when it is
        // absent.
        if (uri != null) {
            Q.openUri(this, uri, bundle);
        }
    }

    @Override
    protected void loadList() {
        // This is a raw, unchecked list, so its elements must be maps that SimpleAdapter can bind
        // by their "title" key.
        List listExtra = (List) getIntent().getSerializableExtra("data");
        // Without the extra, the list stays empty and the adapter is not notified.
        if (listExtra != null) {
            items.addAll(listExtra);
            adapter.notifyDataSetChanged();
        }
    }

    public SimpleAdapter createPlaceHolderAdapter() {
        ListView listView = aQuery.find(R.id.simple_list).getListView();
        LsPlaceHolder lsPlaceHolder = new LsPlaceHolder(this);
        // A width of -1 is MATCH_PARENT; the height of 0 is replaced next by the space_10
        // dimension, truncated to whole pixels.
        ViewGroup.LayoutParams listViewLayoutParams = new AbsListView.LayoutParams(-1, 0);
        listViewLayoutParams.height = (int) getResources().getDimension(R.dimen.space_10);
        lsPlaceHolder.setLayoutParams(listViewLayoutParams);
        listView.addHeaderView(lsPlaceHolder);
        LsPlaceHolder lsFooterPlaceHolder = new LsPlaceHolder(this);
        // The footer reuses the header's pixel height, so the top and bottom spacing match.
        lsFooterPlaceHolder.setLayoutParams(new AbsListView.LayoutParams(-1, listViewLayoutParams.height));
        listView.addFooterView(lsFooterPlaceHolder);
        // Binds each item's "title" value to text1 in item_preference.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, items, R.layout.item_preference, new String[]{"title"}, new int[]{android.R.id.text1}) {
            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // getCount counts data items only, not the header or footer spacers.
                int size = getCount();
                LsPreferenceButton lsPreferenceButton = (LsPreferenceButton) super.getView(i, view, viewGroup);
                // Non-clickable, so the button does not consume the touch and the list's item
                // click still fires.
                lsPreferenceButton.setClickable(false);
                // Worked example: one item gets type 3; with three items, positions 0, 1 and 2 get
                // types 1, 0 and 2.
                if (size == 1) {
                    lsPreferenceButton.setBorderType(3);
                } else if (i == 0) {
                    lsPreferenceButton.setBorderType(1);
                } else if (i == size - 1) {
                    lsPreferenceButton.setBorderType(2);
                } else {
                    lsPreferenceButton.setBorderType(0);
                }
                return lsPreferenceButton;
            }
        };
        return simpleAdapter;
    }

}
