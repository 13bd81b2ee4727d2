/*
 * Drop-down menu shown under an anchor view: a list of icon-and-text items inside a focusable
 * PopupWindow with a white background. setItems fills the list and sets the window width to the
 * list's measured width, and toggle opens or closes the menu only while the anchor is visible.
 * Releasing the menu key while it is open closes it, and touches outside dismiss it.
 */
package cn.dordator.lbs.widget.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.entity.base.Identifiable;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import com.androidquery.util.AQUtility;

import java.util.List;

public class PopupMenu {

	private final PopupWindow popupWindow;
	private final Context context;
	private final ListView listView;
	private final View anchorView;

	public PopupMenu(Context context, View anchorView) {
		this.context = context;
		this.anchorView = anchorView;

		listView = new ListView(context);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		listView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int i, KeyEvent keyEvent) {
				boolean result = false;
				// Action 1 is KeyEvent.ACTION_UP, so the menu closes when the menu key is
				// released, and the event is consumed.
				if (1 == keyEvent.getAction()
						&& KeyEvent.KEYCODE_MENU == i
						&& popupWindow.isShowing()) {
					popupWindow.dismiss();
					result = true;
				}

				return result;
			}
		});

		// The last argument makes the window focusable, which lets the list receive the key events
		// handled above.
		popupWindow = new PopupWindow(listView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(context
				.getResources().getColor(R.color.white)));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		popupWindow.update();
		popupWindow.setTouchable(true);
	}

	public void setItems(final List<Item> items) {
		listView.setAdapter(new ListAdapter(context, items));
		// Measuring with zero specs means an unspecified size, giving the list's natural width,
		// which then becomes the window width.
		listView.measure(0, 0);
		popupWindow.setWidth(listView.getMeasuredWidth());
	}

	private void show() {
		popupWindow.showAsDropDown(anchorView);
	}

	public void toggle() {
		if (anchorView.getVisibility() == View.VISIBLE) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			} else {
				show();
			}
		}
	}

	public ListView getListView() {
		return listView;
	}

	public PopupWindow getPopupWindow() {
		return popupWindow;
	}

	private class ListAdapter extends BaseListAdapter<Item> {

		public ListAdapter(Context context, List<Item> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = getItems().get(position);
			// Recycled rows are reused as they are; the row layout's root must be a TextView for
			// the cast below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext3()).inflate(
						R.layout.list_item_popup_menu, parent, false);
			}

			TextView textView = (TextView) convertView;

			textView.setText(item.getTitle());
			textView.setCompoundDrawablePadding(AQUtility.dip2pixel(
					getContext3(), 5));
			textView.setCompoundDrawablesWithIntrinsicBounds(
					item.getIconResId(), 0, 0, 0);

			return convertView;
		}
	}

	/**
	 * Menu entry of an icon resource and a text; the text serves as id, label and title, so two
	 * items with the same text share an id.
	 */
	public static class Item implements Identifiable<Object> {

		private static final long serialVersionUID = 1455934604128840486L;
		private final int iconResId;
		private final String text;

		@Override
		public Object getId() {
			return getLabel();
		}

		public Item(int iconResId, String text) {
			this.iconResId = iconResId;
			this.text = text;

		}

		public String getLabel() {
			return text;
		}

		public String getTitle() {
			return text;
		}

		public int getIconResId() {
			return iconResId;
		}
	}
}
