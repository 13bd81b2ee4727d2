/*
 * Empty view that only inflates the v_empty layout, for holding a place in a layout.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.util.AttributeSet;

import cn.dordator.lbs.R;

/**
 * 一个占位View
 */
public class LsPlaceHolder extends CombinedBaseView {

	public LsPlaceHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LsPlaceHolder(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.v_empty;
	}

}
