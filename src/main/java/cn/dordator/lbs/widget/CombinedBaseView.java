/*
 * Base for compound views that inflate a layout given by the subclass into themselves. Inflation
 * happens in setLayoutParams, on its first call only, guarded by initialized. onViewInflated then
 * lets subclasses wire up the inflated children through the shared AQuery, so subclass code that
 * touches child views works only after layout params have been set.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.dordator.lbs.common.Q;

import com.androidquery.AQuery;

public abstract class CombinedBaseView extends LinearLayout {

    public static final int TYPE_0 = 0;

    public static final int TYPE_1 = 1;

    public static final int TYPE_2 = 2;

    public static final int TYPE_3 = 3;

    public static final int TYPE_4 = 4;

    protected boolean initialized = false;

    /**
     * Bound to this view at construction, before any children exist; finds made through it resolve
     * children only after inflation.
     */
    protected AQuery query = Q.query(this);

    public CombinedBaseView(final Context context) {
        super(context);
    }

    public CombinedBaseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onViewInflated(final Context context) {
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected abstract int getLayoutId();

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);

        // Inflate the layout the first time layout params are set
        if (!initialized) {
            initialized = true;
            LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
            onViewInflated(getContext());
        }
    }
}
