/*
 * A base class for tab frames: it keeps the hosting BaseActivity once the view is inflated and
 * clears the action bar items when the frame is selected. Every other frame callback is empty or
 * returns false, so subclasses override only what they need.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import cn.dordator.lbs.ui.base.aj.BaseActivity;

import greendroid.widget.ActionBarItem;

public abstract class GJTabFrame extends CombinedBaseView implements
		GJTabBar.ViewFrame {

	protected BaseActivity activity;

	public GJTabFrame(Context context) {
		super(context);
	}

	public GJTabFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onViewInflated(Context context) {
		// The context must be a BaseActivity, and activity stays null until this runs, which
		// onFrameSelected relies on.
		activity = (BaseActivity) context;
	}

	@Override
	public void onFrameCreated() {
	}

	@Override
	public void onFrameSelected() {
		// Runs on every selection, so each selected frame starts with no action bar items.
		activity.clearActionBarItems();
	}

	@Override
	public void onFrameDeselected() {
	}

	@Override
	public void onFrameActivityResult(int requestCode, int resultCode,
			Intent data) {

	}

	@Override
	public boolean onHandleActionBarItemClick(
			ActionBarItem item, int position) {
		return false;
	}

	@Override
	public boolean onHandleActionBarHomeClick() {
		return false;
	}
}
