package cn.dordator.util;

import android.app.Activity;
import android.view.View;

final class UIHelper$1 implements View.OnClickListener {

	private Activity activity;

	@Override
	public final void onClick(View view) {
		activity.finish();

	}
}
