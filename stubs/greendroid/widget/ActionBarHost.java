// Stand-in for GreenDroid's ActionBarHost (GreenDroid is not served): holds the action bar above the content frame.
package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.dordator.lbs.R;

public class ActionBarHost extends LinearLayout {

    private ActionBar mActionBar;
    private FrameLayout mContentView;

    public ActionBarHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mActionBar = (ActionBar) findViewById(R.id.gd_action_bar);
        mContentView = (FrameLayout) findViewById(R.id.gd_action_bar_content_view);
        if (mActionBar == null || mContentView == null) {
            throw new IllegalArgumentException("An ActionBarHost needs an ActionBar (R.id.gd_action_bar) and a FrameLayout (R.id.gd_action_bar_content_view)");
        }
    }

    public ActionBar getActionBar() {
        return mActionBar;
    }

    public FrameLayout getContentView() {
        return mContentView;
    }
}
