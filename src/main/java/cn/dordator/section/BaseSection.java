/*
 * A piece of an Activity's UI held as one root view. The argument constructors fill activity, view
 * and viewId and then call the subclass's init; the no-arg one leaves all of that to the subclass.
 * show, hide and the lookups act on the root view.
 */
package cn.dordator.section;

import android.app.Activity;
import android.view.View;

/**
 * 从Activity分离出来的子模块
 */
public abstract class BaseSection {
	protected int viewId;
	protected View view;
	protected Activity activity;

	public BaseSection(Activity activity, int id) {
		this.activity = activity;
		viewId = id;
		view = activity.findViewById(id);
		// init runs inside this constructor, before subclass field initializers, so init must not
		// rely on them.
		init();
	}

	public BaseSection(BaseSection section) {
		this.activity = section.activity;
		this.viewId = section.viewId;
		this.view = section.view;
		init();
	}

	public BaseSection(Activity activity, View v) {
		this.activity = activity;
		this.view = v;
		viewId = v.getId();
		init();
	}

	public BaseSection() {
	}

	public abstract void init();

	public final View getView() {
		return view;
	}

	public void show() {
		view.setVisibility(View.VISIBLE);
	}

	public void hide() {
		view.setVisibility(View.GONE);
	}

	public View findViewById(int id) {
		return view.findViewById(id);
	}

	public View findViewByTag(Object tag) {
		return view.findViewWithTag(tag);
	}
}
