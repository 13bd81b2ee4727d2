package cn.dordator;

import android.view.View;

/**
 * Told when a list's "more" row is tapped.
 */
public interface OnNeedMoreListener {
	void onMore(View view);
}
