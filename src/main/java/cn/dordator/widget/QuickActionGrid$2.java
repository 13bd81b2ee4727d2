package cn.dordator.widget;

import android.view.View;
import android.widget.AdapterView;

class QuickActionGrid$2 implements AdapterView.OnItemClickListener {

	private QuickActionGrid grid;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		grid.getOnActionClickListener().onActionClick();

		if (grid.isDismissOnClick()) {
			grid.dismiss();
		}
	}

}
