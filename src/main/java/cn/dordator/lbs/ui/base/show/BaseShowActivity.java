/*
 * Base for screens driven by intent extras: onCreate rejects a missing intent or missing extras,
 * and every setContentLayout call ends in showNoNetwork, which uses the WINDOW_TITLE extra as the
 * title when it is present.
 */
package cn.dordator.lbs.ui.base.show;

import android.os.Bundle;

import cn.dordator.lbs.ui.base.aj.BaseActivity;

public class BaseShowActivity extends BaseActivity {
    public static final String WINDOW_TITLE = "window_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null || getIntent().getExtras() == null) {
            throw new RuntimeException("intent must be set");
        }
    }

    @Override
    public void setContentLayout(int resId) {
        super.setContentLayout(resId);
        showNoNetwork();
    }

    protected void showNoNetwork() {
        // Depends on the extras check in onCreate, so subclasses must set the layout only after
        // super.onCreate.
        Bundle data = getIntent().getExtras();
        if (data.getString(WINDOW_TITLE) != null) {
            setTitle(data.getString(WINDOW_TITLE));
        }
    }
}
