/*
 * Horizontal bar of buttons, one per string id, with at most one button selected at a time. Every
 * button shares one internal click handler that first notifies the external listener and then
 * marks only the clicked button as selected, matching by tag. Buttons are labelled and tagged with
 * their id, and selectItem selects by id and replays a click so the listener hears about it.
 */
package cn.dordator.lbs.widget.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dordator.lbs.AppException;
import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;

import java.util.ArrayList;
import java.util.List;

public class HorizontalNavigation extends LinearLayout {

	private OnClickListener itemClickListener;
	private List<Button> items;
	private OnClickListener internalClickListener;

	public HorizontalNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		items = new ArrayList<>();
		internalClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onClick(v);
				}

				for (Button button : items) {
					// Tags are the ids from addItem, which rejects duplicates, so exactly the
					// clicked button ends up selected.
					button.setSelected(v.getTag().equals(button.getTag()));
				}
			}
		};
	}

	public void setItemClickListener(OnClickListener listener) {
		this.itemClickListener = listener;
	}

	public boolean selectItem(final String id) {
		boolean found = false;
		for (Button button : items) {
			if (id.equals(button.getTag())) {
				found = true;
				button.setSelected(true);
				// Clicking the matched button runs the shared handler, so the external listener is
				// notified just as for a user tap.
				Q.query(button).click();
			} else {
				button.setSelected(false);
			}
		}

		return found;
	}

	public String getSelectedItemId() throws AppException {
		for (Button button : items) {
			if (button.isSelected()) {
				return Utils.toSafeString(button.getTag());
			}
		}
		// Nothing is selected until a button is clicked or chosen through selectItem.
		throw new AppException("no item selected");
	}

	public boolean addItem(final String id) {
		boolean result = false;
		for (Button button : items) {
			// A duplicate id adds nothing and returns false.
			if (id.equals(button.getTag())) {
				return result;
			}
		}

		Button button = createItemButton(id);
		button.setOnClickListener(internalClickListener);
		items.add(button);
		super.addView(button);
		result = true;
		return result;
	}

	private Button createItemButton(final String id) {
		Button button = (Button) LayoutInflater.from(getContext()).inflate(
				R.layout.widget_horizontal_navigation_item, this, false);
		button.setText(id);
		button.setTag(id);
		return button;
	}

}
