// Stand-in for GreenDroid's SegmentedHost (GreenDroid is not served): shows the view of the segment its bar has checked.
package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dordator.lbs.R;

public class SegmentedHost extends LinearLayout {

    private SegmentedAdapter mAdapter;
    private FrameLayout mContentView;
    private View[] mViews = new View[0];

    public SegmentedHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    private FrameLayout content() {
        if (mContentView == null) {
            mContentView = new FrameLayout(getContext());
            addView(mContentView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        return mContentView;
    }

    /** The bar is the view with id gd_segmented_bar, inside the host or beside it. */
    private SegmentedBar bar() {
        View bar = findViewById(R.id.gd_segmented_bar);
        if (bar == null) {
            bar = getRootView().findViewById(R.id.gd_segmented_bar);
        }
        return bar instanceof SegmentedBar ? (SegmentedBar) bar : null;
    }

    public void setAdapter(SegmentedAdapter adapter) {
        mAdapter = adapter;
        mViews = new View[adapter == null ? 0 : adapter.getCount()];
        content().removeAllViews();
        SegmentedBar bar = bar();
        if (bar == null || adapter == null) {
            return;
        }
        bar.removeAllViews();
        for (int i = 0; i < mViews.length; i++) {
            bar.addSegment(adapter.getSegmentTitle(i));
        }
        bar.mHostListener = new SegmentedBar.OnSegmentChangeListener() {
            @Override
            public void onSegmentChange(int newSegmentIndex, int oldSegmentIndex, boolean validated) {
                show(newSegmentIndex);
            }
        };
        bar.setCurrentSegment(0);
    }

    private void show(int index) {
        if (mAdapter == null || index < 0 || index >= mViews.length) {
            return;
        }
        if (mViews[index] == null) {
            mViews[index] = mAdapter.getView(index, content());
        }
        for (View view : mViews) {
            if (view != null && view != mViews[index]) {
                view.setVisibility(GONE);
            }
        }
        if (mViews[index] != null) {
            if (mViews[index].getParent() == null) {
                content().addView(mViews[index]);
            }
            mViews[index].setVisibility(VISIBLE);
        }
    }
}
