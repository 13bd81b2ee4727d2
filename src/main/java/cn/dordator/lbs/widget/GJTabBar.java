/*
 * Bottom tab bar built on SegmentedBar in which every added tab is followed by a divider view one
 * pixel wide, so tabs and dividers alternate among the children. The divider and background
 * setters walk the children by that stride, and the ViewFrame interface is the set of calls a
 * tab's page receives from the screen hosting the bar.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import greendroid.widget.ActionBarItem;
import greendroid.widget.SegmentedBar;

/**
 * 底部标签栏：每个标签是一个 CheckBox（图标在上，文字在下），其后跟一条分隔线，所以第 n 个标签的
 * 两个子视图在 2n 与 2n+1。
 */
public class GJTabBar extends SegmentedBar {

	/**
	 * 标签页：切换到它时 onFrameSelected，切走时 onFrameDeselected。
	 */
	public interface ViewFrame {
		void onFrameCreated();

		void onFrameSelected();

		void onFrameDeselected();

		void onFrameActivityResult(int requestCode, int resultCode, Intent data);

		boolean onHandleActionBarItemClick(ActionBarItem item, int position);

		boolean onHandleActionBarHomeClick();
	}

	/**
	 * Remembered so dividers added after setDividerDrawable also get it; 0 means no drawable has
	 * been set.
	 */
	private int dividerResId;

	public GJTabBar(Context context) {
		super(context);
	}

	public GJTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSegment(String title, Drawable icon) {
		CheckBox segment = addSegment(title);
		// Drops the check mark so only the icon above the title shows.
		segment.setButtonDrawable(null);
		segment.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		View divider = new View(getContext());
		if (dividerResId != 0) {
			divider.setBackgroundResource(dividerResId);
		}
		addView(divider, new LayoutParams(1, LayoutParams.MATCH_PARENT));
	}

	public void setDividerDrawable(int resId) {
		dividerResId = resId;
		// Starts at 1 and steps by 2 to reach dividers only; e.g. with three tabs it sets children
		// 1, 3 and 5.
		for (int i = 1; i < getChildCount(); i += 2) {
			getChildAt(i).setBackgroundResource(resId);
		}
	}

	/**
	 * 每个标签的背景。
	 */
	public void setItemBackground(int resId) {
		// Tabs added after this call keep their default background.
		for (int i = 0; i < getSegmentCount(); i++) {
			setSegmentBackground(resId, i);
		}
	}

	/**
	 * 第 index 个标签（子视图 2*index）的背景。
	 */
	public void setSegmentBackground(int resId, int index) {
		getChildAt(index * 2).setBackgroundResource(resId);
	}
}
