/*
 * Holds a click listener that finishes the Activity it was built with when any view it is set on
 * is clicked.
 */
package cn.dordator.util;

import android.app.Activity;
import android.view.View;

public class UIHelper {

	static final class FinishOnClickListener implements View.OnClickListener {

		private Activity activity;

		FinishOnClickListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(View view) {
			activity.finish();

		}
	}
}
