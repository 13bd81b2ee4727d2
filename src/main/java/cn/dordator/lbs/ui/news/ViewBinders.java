/*
 * Writes one value from a row's data map into one view, choosing the action from the value's
 * runtime type and the view's type. DEFAULT_BINDER handles visibility, text, images, backgrounds,
 * child-visibility bit masks and two array actions, and reports through its return value whether
 * anything was bound. ROW_BINDER handles only the view whose id is R.id.row and hands every other
 * view to DEFAULT_BINDER.
 */
package cn.dordator.lbs.ui.news;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;

import com.androidquery.callback.ImageOptions;

import java.util.Date;

/**
 * View bind methods provider.
 * 
 * The default binder also supports actions for <code>data</code> in format
 * &lt;action_id, values...&gt;: "size" sets view width and height from the
 * second and third values, "image_options" stores image options used when
 * loading images into an ImageView.
 * 
 */
public class ViewBinders {

	/**
	 * Checks run in a fixed order: a Boolean wins for any view; otherwise the TextView branch
	 * runs, then either the ImageView branch or the branch for all other views; the "size" action
	 * is checked last, whatever else happened.
	 */
	public final static SimpleAdapter.ViewBinder DEFAULT_BINDER = new SimpleAdapter.ViewBinder() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.widget.SimpleAdapter.ViewBinder#setViewValue(android.view
		 * .View, java.lang.Object, java.lang.String)
		 */
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean bound = false;
			// Non-null only for an Object[] of length two or more whose first element is a String,
			// e.g. {"size", 120, 80} gives "size"; a single-element array gives null.
			final String typeKey = extractTypeKey(data);
			if (data instanceof Boolean) {
				// True shows the view, false hides it with GONE, and no text or image is set.
				view.setVisibility(((Boolean) data) ? View.VISIBLE : View.GONE);
				bound = true;
			} else {
				if (view instanceof TextView) {
					if (data instanceof String) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(((String) data));
						bound = true;
					} else if (data instanceof CharSequence) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText((CharSequence) data);
						bound = true;
					} else if (data instanceof Date) {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(StringUtils
								.formatRelativeDate((Date) data));
						bound = true;
					}
					// Only an array of exactly five ints is used: padding first, then left, top,
					// right and bottom drawable resource ids; any other length leaves bound false.
					if (data instanceof int[]) {
						int[] args = (int[]) data;
						if (args.length == 5) {
							((TextView) view).setCompoundDrawablePadding(args[0]);
							((TextView) view)
									.setCompoundDrawablesWithIntrinsicBounds(
											args[1], args[2], args[3], args[4]);
							bound = true;
						}
					}
				}
				// A TextView is not an ImageView, so it also reaches the else branch below, where
				// a Drawable or Number becomes its background.
				if (view instanceof ImageView) {
					if (data instanceof String) {
						// The empty check uses textRepresentation, not data; an empty string
						// clears the image.
						if (TextUtils.isEmpty(textRepresentation)) {
							Q.query(view).image((Drawable) null);
							bound = true;
						} else {
							view.setVisibility(View.VISIBLE);
							bound = true;
							// Options stored by an earlier "image_options" action on this same
							// view are reused for every later URL load, since the tag stays on the
							// view.
							ImageOptions options = (ImageOptions) view
									.getTag(R.id.tag_aquery_image_options);
							if (options == null)
								Q.query(view).image(textRepresentation);
							else
								Q.query(view).image(textRepresentation,
										options);
						}
					} else if (data instanceof Drawable) {
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageDrawable((Drawable) data);
						bound = true;
					} else if (data instanceof Bitmap) {
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageBitmap((Bitmap) data);
						bound = true;
					} else if (data instanceof Number) {
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageResource(((Number) data)
								.intValue());
						bound = true;
					} else if (!TextUtils.isEmpty(typeKey)
							&& "image_options".equals(typeKey)) {
						// Only stores the second element under the tag; the image itself is left
						// unchanged.
						Object values[] = (Object[]) data;
						view.setTag(R.id.tag_aquery_image_options, values[1]);
						bound = true;
					}
				} else {
					if (data instanceof Drawable) {
						view.setVisibility(View.VISIBLE);
						view.setBackgroundDrawable((Drawable) data);
						bound = true;
					} else if (view instanceof ViewGroup
							&& data instanceof Long) {
						// Bit i of the mask sets child i; e.g. 5 (binary 101) shows children 0 and
						// 2 and hides child 1. A Long on a view that is not a ViewGroup falls
						// through to the resource branch below.
						long flags = (Long) data;
						ViewGroup vg = (ViewGroup) view;
						int count = vg.getChildCount();
						// each bit of flags toggles visibility of one child
						for (int i = 0; i < count; i++) {
							boolean show = ((flags >> i) & 1) != 0;
							vg.getChildAt(i).setVisibility(
									show ? View.VISIBLE : View.GONE);
						}
						bound = true;
					} else if (data instanceof Number) {
						view.setVisibility(View.VISIBLE);
						view.setBackgroundResource(((Number) data).intValue());
						bound = true;
					}
				}
			}
			if (!TextUtils.isEmpty(typeKey) && "size".equals(typeKey)) {
				// Expects at least three elements: index 1 is the width and index 2 the height,
				// both read as Numbers.
				Object values[] = (Object[]) data;
				Q
						.query(view)
						.width(((Number) values[1]).intValue())
						.height(((Number) values[2]).intValue());
				bound = true;
			}
			return bound;
		}

		private String extractTypeKey(Object data) {
			String typeKey = null;
			if (data instanceof Object[]) {
				Object[] args = (Object[]) data;
				if (args.length > 1 && args[0] instanceof String) {
					typeKey = (String) args[0];
				}
			}
			return typeKey;
		}

	};

	/**
	 * For the R.id.row view, true disables it and null or false enables it, and it always returns
	 * true there.
	 */
	public final static SimpleAdapter.ViewBinder ROW_BINDER = new SimpleAdapter.ViewBinder() {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.widget.SimpleAdapter.ViewBinder#setViewValue(android.view
		 * .View, java.lang.Object, java.lang.String)
		 */
		public boolean setViewValue(View view, Object data,
				String textRepresentation) {
			boolean bound = false;
			if (view.getId() == R.id.row) {
				if (data != null && (Boolean) data)
					view.setEnabled(false);
				else
					view.setEnabled(true);
				bound = true;
			} else
				bound = DEFAULT_BINDER.setViewValue(view, data,
						textRepresentation);
			return bound;
		}
	};
}
