// Stand-in for a GreenDroid action bar item under its scrambled name: the item's view is inflated from a layout.
package greendroid.widget;

import android.view.LayoutInflater;
import android.view.View;

public class b_2 extends ActionBarItem {

    private int mLayoutId;

    /** The layout the item shows. */
    public void d(int layoutId) {
        mLayoutId = layoutId;
    }

    @Override
    protected View createItemView() {
        return LayoutInflater.from(mContext).inflate(mLayoutId, mActionBar, false);
    }
}
