/*
 * Extends LsPojoAdapter to draw rows as a grouped list with rounded first, last or single
 * backgrounds and a trailing arrow on clickable rows. getView first decides whether the item is
 * clickable, from the mode or from the item's own data. It then lets the parent bind the row,
 * picks margins and a background from the position and count, and styles the row's last child.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;

public class LsRoundBorderAdapter extends LsPojoAdapter {
	public static final int MODE_CLICKABLE = 1;
	public static final int MODE_UNCLICKABLE = 2;
	private Context context;

	public LsRoundBorderAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to, String[] formats,
			boolean bottomRounded, int mode) {
		super(context, data, resource, from, to, formats);
		this.bottomRounded = bottomRounded;
		this.context = context;
		// mode stays 0 with the five-argument constructor, so clickability is then decided per
		// item.
		this.mode = mode;
	}

	public LsRoundBorderAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	private int mode;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object data = getItem(position);
		boolean clickable = false;
		if (data != null) {
			// A null item is never clickable, whatever the mode.
			if (mode == MODE_CLICKABLE) {
				clickable = true;
			} else if (mode == MODE_UNCLICKABLE) {
				clickable = false;
			} else {
				// For a Map, an explicit Boolean "clickable" wins; otherwise the row is clickable
				// when "uri" or "cmp" is non-null. Other objects are asked through getUri and
				// getCmp.
				if (data instanceof Map) {
					Boolean extraClickable = (Boolean) ((Map<?, ?>) data)
							.get("clickable");
					if (extraClickable != null) {
						clickable = extraClickable;
					} else {
						clickable = ((Map<?, ?>) data).get("uri") != null
								|| ((Map<?, ?>) data).get("cmp") != null;
					}
				} else {
					clickable = Q.invokeMethod(data.getClass(),data, "getUri",
										new Class[0],new Object[0]) != null
							|| Q.invokeMethod(data.getClass(),data,
										"getCmp",
										new Class[0],new Object[0]) != null;
				}
			}

		}
		AQuery query = null;
		View row = super.getView(position, convertView, parent);
		int count = this.getCount();
		// Without bottomRounded, a lone row gets the single background with 10 above and below.
		// With 3 rows, position 0 is first with 10 on top, 1 is middle, and 2 is last with 10
		// below.
		if (!bottomRounded) {
			if (count == 1) {
				query = Q.query(row);
				query.margin(0, 10, 0, 10)
						.background(
								clickable ? R.drawable.sic_preference_single
										: R.drawable.ic_preference_single_normal);
			} else if (position == 0) {
				query = Q.query(row);
				query.margin(0, 10, 0, 0)
						.background(
								clickable ? R.drawable.sic_preference_first
										: R.drawable.ic_preference_first_normal);
			} else if (position == count - 1) {

				query = Q.query(row);
				query.margin(0, 0, 0, 10)
						.background(
								clickable ? R.drawable.sic_preference_last
										: R.drawable.ic_preference_last_normal);
			} else {
				query = Q.query(row);
				query.margin(0, 0, 0, 0).background(
						clickable ? R.drawable.sic_preference
								: R.drawable.ic_preference_normal);

			}
		} else {
			// With bottomRounded only the bottom is rounded: a lone row or the last row gets the
			// last background. All other rows, including position 0, get the middle one with no
			// top margin.
			if (count == 1) {
				query = Q.query(row);
				query.margin(0, 10, 0, 10).background(
						clickable ? R.drawable.sic_preference_last
								: R.drawable.ic_preference_last_normal);
			} else if (position == count - 1) {
				query = Q.query(row);
				query.margin(0, 0, 0, 10).background(
						clickable ? R.drawable.sic_preference_last
								: R.drawable.ic_preference_last_normal);

			} else {
				query = Q.query(row);
				query.margin(0, 0, 0, 0).background(
						clickable ? R.drawable.sic_preference
								: R.drawable.ic_preference_normal);
			}
		}

		// Assumes the row is a ViewGroup whose last child is the arrow slot. Clickable rows show
		// arrow_right there and others a transparent background, and the right padding is set to
		// space_10 on every call.
		ViewGroup vg = (ViewGroup) row;
		View icon = vg.getChildAt(vg.getChildCount() - 1);
		int rightPadding = (int) context.getResources().getDimension(
				R.dimen.space_10);
		icon.setBackgroundResource(clickable ? R.drawable.arrow_right
				: android.R.color.transparent);
		icon.setPadding(icon.getPaddingLeft(), icon.getPaddingTop(),
				rightPadding, icon.getPaddingBottom());
		return row;
	}

	private boolean bottomRounded = false;
}
