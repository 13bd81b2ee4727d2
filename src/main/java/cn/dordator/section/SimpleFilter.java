/*
 * A picker, such as a spinner, over maps whose "title" key is shown in android.R.id.text1 of
 * caller layouts, with a separate layout for the drop-down rows. Both constructors store the
 * layouts, set view and call init themselves, then add the optional first items, which also
 * attaches the adapter.
 */
package cn.dordator.section;

import android.app.Activity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class SimpleFilter extends SimpleAdapterList {
	private int layoutId;
	private int dropDownLayoutId;

	public SimpleFilter(Activity activity, List<Map<String, Object>> items, int id, int layoutId, int dropLayoutId) {
		this.activity = activity;
		this.viewId = id;
		// The layouts are set before init because createAdapter reads them.
		this.layoutId = layoutId;
		this.dropDownLayoutId = dropLayoutId;
		this.view = activity.findViewById(id);
		init();
		// addItems copies the entries into items, so the caller's list is not the adapter's
		// backing list.
		if (items != null)
			addItems(items);
	}

	public SimpleFilter(Activity activity, List<Map<String, Object>> items, View viewF, int layoutId, int dropLayoutId) {
		this.activity = activity;
		this.viewId = viewF.getId();
		this.layoutId = layoutId;
		this.dropDownLayoutId = dropLayoutId;
		this.view = viewF;
		init();
		if (items != null)
			addItems(items);
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		switch (view.getId()) {
		case android.R.id.text1:
			// CheckedTextView rows keep the title as given; other rows show it trimmed of
			// surrounding whitespace.
			if (view instanceof CheckedTextView) {
				TextView v = (TextView) view;
				v.setText(textRepresentation);
			} else {
				TextView v = (TextView) view;
				v.setText(textRepresentation.trim());
			}
			return true;
		}
		// Other views get SimpleAdapter's default binding.
		return false;
	}

	@Override
	protected final void createAdapter() {
		adapter = new SimpleAdapter(activity, items, layoutId, new String[] { "title" }, new int[] { android.R.id.text1 });
		// This layout is used for the rows of the drop-down, while layoutId is used for the closed
		// view.
		adapter.setDropDownViewResource(dropDownLayoutId);
	}
}
