/*
 * Header-coloured bar with one button (button1) that can give way to an expanded area (layout1).
 * After inflation it starts hidden. setContentShown(true) shows layout0 and the button with
 * layout1 collapsed, and setExpanded(true) hides the button and shows layout1. setExpanded(false)
 * falls back to setContentShown(true). moreExpanded and contentShown track these states for the
 * getters, and clicks on the button are handled by whatever the caller binds.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;

public class GJMoreButton extends CombinedBaseView {
	public GJMoreButton(Context context) {
		super(context);
	}

	public GJMoreButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_more_button;
	}

	boolean moreExpanded = false;
	boolean contentShown = false;

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		setBackgroundColor(context.getResources().getColor(R.color.header_bg));
		setContentShown(false);
	}

	/**
	 * 设置文字
	 * 
	 * @param txt
	 */
	public void setText(String txt) {
		query.find(android.R.id.button1).text(txt);
	}

	/**
	 * 默认显示/不显示内容，不显示的时候空白，显示的时候为按钮
	 * 
	 * @param contentShown
	 */
	public void setContentShown(boolean contentShown) {
		this.contentShown = contentShown;
		// Any change to the shown state also collapses layout1 and clears the expanded flag.
		moreExpanded = false;
		query.find(R.id.layout1).gone();
		ViewGroup l = (ViewGroup) findViewById(R.id.layout0);
		if (contentShown) {
			l.setVisibility(View.VISIBLE);
			query.find(android.R.id.button1).visible();
		} else {
			// Hiding sets every direct child to GONE, not only layout0, leaving the bar blank.
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 设置是否展开
	 * 
	 * @param expanded
	 */
	public void setExpanded(boolean expanded) {
		this.moreExpanded = expanded;
		if (expanded) {
			// invisible, not gone, so the button keeps its space while layout1 is shown.
			query.find(android.R.id.button1).invisible();
			query.find(R.id.layout1).visible();
		} else {
			// Collapsing always marks the content as shown, even if it was hidden before
			// expanding.
			setContentShown(true);
		}
	}

	/**
	 * 内容是否显示
	 */
	public boolean isContentShown() {
		return contentShown;
	}

	/**
	 * 是否展开内容
	 */
	public boolean isExpanded() {
		return moreExpanded;
	}

	/**
	 * 设置点击显示和隐藏的按钮
	 * 
	 * @param context
	 * @param methodName
	 */
	public void setClickListener(Object context, String methodName) {
		// AQuery binds the click to the named method on the given object, found by name at
		// runtime.
		query.find(android.R.id.button1).clicked(context, methodName);
	}

	public void setClickListener(OnClickListener listener) {
		query.find(android.R.id.button1).clicked(listener);
	}
}
