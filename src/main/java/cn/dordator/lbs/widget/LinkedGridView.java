/*
 * A grid of icon-and-title links that opens the tapped item's Uri through Q.openUri.
 * onViewInflated makes the grid non-focusable, registers this view as its click listener, and
 * builds one item list that both this view and the adapter share. setGridItems refills that shared
 * list in place and notifies the adapter, and clicks index into the same list, so positions always
 * match what is shown.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.base.Identifiable;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LinkedGridView extends CombinedBaseView implements
		AdapterView.OnItemClickListener {

	private List<LinkedGridItem> items;
	private Adapter adapter;

	public LinkedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onViewInflated(Context context) {
		// The grid is made non-focusable in both normal and touch mode.
		Q.query(LinkedGridView.this).find(R.id.grid).getView()
				.setFocusable(false);
		Q.query(LinkedGridView.this).find(R.id.grid).getView()
				.setFocusableInTouchMode(false);
		Q.query(LinkedGridView.this).find(R.id.grid).getGridView()
				.setOnItemClickListener(this);
		// The adapter is given this exact list instance, so its contents must be changed in place
		// and the field never reassigned.
		items = new ArrayList<LinkedGridItem>();
		adapter = new Adapter(items, context);
		Q.query(LinkedGridView.this).find(R.id.grid).getGridView()
				.setAdapter(adapter);
	}

	/**
	 * Works only after inflation, since items and adapter are null before then; the old items are
	 * replaced, not appended to.
	 */
	public void setGridItems(Collection<LinkedGridItem> items) {
		this.items.clear();
		this.items.addAll(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_linked_gridview;
	}

	private class Adapter extends BaseListAdapter<LinkedGridItem> {
		public Adapter(List<LinkedGridItem> data, Context cxt) {
			super(cxt, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a cell only when there is no recycled view, then rebinds the icon and title
			// for this position.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.widget_linked_gridview_item, parent, false);
			}
			LinkedGridItem item = getItems().get(position);
			Q.query(convertView).find(android.R.id.icon)
					.image(item.getIcon());
			Q.query(convertView).find(android.R.id.text1)
					.text(item.getTitle());
			return convertView;
		}
	}

	public static class LinkedGridItem implements Identifiable<Object> {
		private static final long serialVersionUID = -9093575992599764924L;
		private String title;
		private Uri uri;
		private Drawable icon;

		/**
		 * The id is the Uri string, so getId throws NullPointerException for an item built with a
		 * null Uri.
		 */
		@Override
		public Object getId() {
			return getUriString();
		}

		public LinkedGridItem(String title, Uri uri, Drawable icon) {
			this.title = title;
			this.uri = uri;
			this.icon = icon;
		}

		/**
		 * The pressed entry is added before the empty state set, because the empty set matches
		 * every state and StateListDrawable uses the first entry that matches.
		 */
		public static StateListDrawable createPressedStateDrawable(
				Drawable normalDrawable, Drawable pressedDrawable) {
			StateListDrawable sld = new StateListDrawable();
			try {
				sld.addState(new int[] { android.R.attr.state_pressed },
						pressedDrawable);
				sld.addState(new int[] {}, normalDrawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return sld;
		}

		public String getTitle() {
			return title;
		}

		public Drawable getIcon() {
			return icon;
		}

		public Uri getUri() {
			return uri;
		}

		public String getUriString() {
			return getUri().toString();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the same shared list the adapter draws from.
		Q.openUri(getContext(), items.get(position).getUri());
	}

}
