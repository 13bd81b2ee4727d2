/*
 * A list section whose rows come from a caller layout holding R.id.ico and R.id.title, filled from
 * each map's "icon" and "title" keys. setViewValue binds both itself: the title as text, and the
 * icon from a URL string into a RemoteImageView, a Bitmap, or a resource id given as a Number.
 */
package cn.dordator.section;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.R;
import cn.dordator.widget.RemoteImageView;

public class ItemList extends SimpleAdapterList {
	private int layoutId;
	private boolean showEmptyIcons = false;

	/**
	 * layoutId is set before init because createAdapter reads it, and the no-arg super constructor
	 * does not call init.
	 */
	public ItemList(Activity activity, int id, int layoutId) {
		this.activity = activity;
		this.viewId = id;
		this.layoutId = layoutId;
		this.view = activity.findViewById(id);
		init();
	}

	public ItemList(Activity activity, View view, int layoutId) {
		this.activity = activity;
		this.viewId = view.getId();
		this.layoutId = layoutId;
		this.view = view;
		init();
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view.getId() == R.id.title) {
			TextView v = (TextView) view;
			v.setText(textRepresentation);
			return true;
		}
		if (view.getId() == R.id.ico) {
			// Returning true with null data leaves the view untouched and keeps SimpleAdapter from
			// binding it.
			if (data == null && !showEmptyIcons) {
				return true;
			} else {
				// A String reaches the remote loader only on a RemoteImageView; on a plain
				// ImageView it falls through and the icon is hidden.
				if (data instanceof String && view instanceof RemoteImageView) {
					RemoteImageView v = (RemoteImageView) view;
					v.setImageRemote((String) data);
					v.setVisibility(View.VISIBLE);
				} else if (data instanceof Bitmap) {
					ImageView v = (ImageView) view;
					v.setImageBitmap((Bitmap) data);
					v.setVisibility(View.VISIBLE);
				} else if (data instanceof Number) {
					ImageView v = (ImageView) view;
					// The Number is used as a drawable resource id, e.g. R.drawable values stored
					// in the map.
					int imgId = ((Number) data).intValue();
					v.setImageResource(imgId);
					v.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
			return true;
		}
		// Other views in the row get SimpleAdapter's default binding.
		return false;
	}

	@Override
	protected final void createAdapter() {
		// Key "icon" maps to R.id.ico and "title" to R.id.title, in that order.
		adapter = new SimpleAdapter(activity, items, layoutId, new String[] { "icon", "title" }, new int[] { R.id.ico, R.id.title });
	}
}
