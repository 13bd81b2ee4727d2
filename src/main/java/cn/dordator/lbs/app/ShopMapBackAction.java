/*
 * Home action for ShopMapActivity's custom action bar: a back icon whose a() finishes that map
 * screen.
 */
package cn.dordator.lbs.app;

import cn.dordator.lbs.R;

import com.markupartist.android.widget.ActionBar;

class ShopMapBackAction extends ActionBar.a_2 {
	private ShopMapActivity activity;

	ShopMapBackAction(ShopMapActivity activity) {
		super(R.drawable.action_bar_back);
		this.activity = activity;
	}

	@Override
	public final void a() {
		activity.finish();
	}
}
