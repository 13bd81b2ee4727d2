/*
 * Shows a message and an optional extra view inside a section whose layout has R.id.container and
 * R.id.text. init looks both up once, and showContent fills them and makes the section visible.
 */
package cn.dordator.section;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.R;

public class InfoScreen extends BaseSection {
	private LinearLayout container;
	private TextView textView;

	public InfoScreen(Activity activity, int id) {
		super(activity, id);
	}

	public InfoScreen(Activity activity, View v) {
		super(activity, v);
	}

	@Override
	public final void init() {
		container = (LinearLayout) view.findViewById(R.id.container);
		textView = (TextView) view.findViewById(R.id.text);
	}

	/**
	 * 展示一些文字或者view内容
	 * 
	 * @param text
	 * @param v
	 */
	public final void showContent(CharSequence text, View v) {
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
		// Assumes the container sits in a LinearLayout, or this cast throws; its size is reset to
		// wrap its new content.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) container.getLayoutParams();
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		container.setLayoutParams(params);
		// Clears any view from an earlier call so only the one passed now is shown.
		container.removeAllViews();
		if (v != null) {
			container.addView(v);
			container.setVisibility(View.VISIBLE);
		} else
			container.setVisibility(View.GONE);
		show();
	}

	/**
	 * Same as showContent with no extra view.
	 */
	public final void showText(CharSequence text) {
		showContent(text, null);
	}

	public final boolean isShown() {
		return view.getVisibility() == View.VISIBLE;
	}

}
