/*
 * A cover shown while content loads, painted with the theme's background color and showing a
 * message text. show and showLoading reset both counters and make it visible. hide only hides it
 * when nestCount is at most zero, otherwise it decrements both counters; on a real hide it calls
 * the loaded listener when one is set and pendingCount is at most zero.
 */
package cn.dordator.section;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.TextView;

import cn.dordator.R;

public class LoadingScreen extends BaseSection {
	private TextView messageView;
	private OnLoadedListener loadedListener;
	private int nestCount;
	private int pendingCount;

	public LoadingScreen(Activity activity, int id) {
		super(activity, id);
	}

	public LoadingScreen(Activity activity, View v) {
		super(activity, v);
	}

	@Override
	public final void init() {
		TypedArray arr = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
		int defaultBg;
		// 0xffffff is used only when the theme has no colorBackground.
		defaultBg = arr.getColor(0, 0xffffff);
		view.setBackgroundColor(defaultBg);
		// The TypedArray must be recycled once read.
		arr.recycle();
		messageView = (TextView) view.findViewById(R.id.current_action);
	}

	public interface OnLoadedListener {
		public void onLoaded();
	}

	public final boolean isShown() {
		return view.getVisibility() == View.VISIBLE;
	}

	private void resetAndShow(String message) {
		nestCount = 0;
		pendingCount = 0;
		// The layout may lack R.id.current_action; then only the visibility changes.
		if (messageView != null) {
			if (message != null)
				messageView.setText(message);
			else
				messageView.setText("正在加载...");
		}
		super.show();
	}

	public final void showLoading(String message) {
		resetAndShow(message);
	}

	@Override
	public final void show() {
		resetAndShow(null);
	}

	@Override
	public final void hide() {
		// With nestCount 2, two hide calls only decrement it to 0 and the third hides the view.
		if (nestCount <= 0) {
			nestCount = 0;
			super.hide();
			if (loadedListener != null && pendingCount <= 0) {
				loadedListener.onLoaded();
			}
		} else {
			nestCount--;
			pendingCount--;
		}

	}
}
