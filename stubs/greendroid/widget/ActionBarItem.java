// Stand-in for GreenDroid's ActionBarItem (GreenDroid is not served): an item of the action bar with its icon and description.
package greendroid.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import cn.dordator.lbs.R;

public abstract class ActionBarItem {

    public enum Type {
        /**
         * GreenDroid's ActionBarItem.Type has many more types; this stub defines only these four.
         */
        Locate, Search, Edit, Refresh
    }

    protected Drawable mDrawable;
    protected CharSequence mContentDescription;
    protected View mItemView;
    protected Context mContext;
    protected ActionBar mActionBar;
    int mItemId;

    public ActionBarItem setDrawable(int drawableId) {
        return setDrawable(mContext.getResources().getDrawable(drawableId));
    }

    public ActionBarItem setDrawable(Drawable drawable) {
        mDrawable = drawable;
        if (mItemView != null) {
            onDrawableChanged();
        }
        return this;
    }

    public ActionBarItem setContentDescription(CharSequence contentDescription) {
        mContentDescription = contentDescription;
        if (mItemView != null) {
            mItemView.setContentDescription(contentDescription);
        }
        return this;
    }

    /** The content description. */
    public CharSequence b() {
        return mContentDescription;
    }

    /** The item's view, made on first use. */
    public View c() {
        if (mItemView == null) {
            mItemView = createItemView();
            mItemView.setContentDescription(mContentDescription);
        }
        return mItemView;
    }

    protected abstract View createItemView();

    protected void onDrawableChanged() {
    }

    static ActionBarItem createWithType(ActionBar actionBar, Type type) {
        int drawableId;
        String description;
        Class<? extends ActionBarItem> klass = NormalActionBarItem.class;
        switch (type) {
            case Locate:
                drawableId = R.drawable.gd_action_bar_locate;
                description = "定位";
                break;
            case Search:
                drawableId = R.drawable.gd_action_bar_search;
                description = "搜索";
                break;
            case Edit:
                drawableId = R.drawable.gd_action_bar_edit;
                description = "编辑";
                break;
            default:
                drawableId = R.drawable.gd_action_bar_refresh;
                description = "刷新";
                klass = d.class;
                break;
        }
        return actionBar.newActionBarItem(klass).setDrawable(drawableId).setContentDescription(description);
    }
}
