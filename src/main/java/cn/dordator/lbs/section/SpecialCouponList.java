/*
 * Shows special coupons in a list: addItems derives a validity-period string for each item,
 * createAdapter binds the name, logo and that string to the item layout, and setViewValue loads
 * the logo remotely and fills the text views from either plain strings or styled text.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.text.Spanned;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.section.BaseMoreList;
import cn.dordator.widget.RemoteImageView;

import java.util.Collection;
import java.util.Map;

public class SpecialCouponList extends BaseMoreList {
	
	public SpecialCouponList(Activity activity, int rootLayoutId) {
		super(activity, rootLayoutId);
	}

	public SpecialCouponList(Activity activity, View rootView) {
		super(activity, rootView);
	}

	@Override
	public boolean setViewValue(final View view, final Object data, final String textRepresentation) {
		boolean processed = true;
		switch (view.getId()) {
		case R.id.img:
			((RemoteImageView) view).setImageRemote((String) data);
			break;
		case R.id.name:
		case R.id.expire:
			if (data instanceof String)
				((TextView) view).setText(textRepresentation);
			else
				((TextView) view).setText((Spanned)data);
			break;
		default:
			// Views other than these three are reported as not handled here.
			processed = false;
		}
		return processed;
	}

	@Override
	public final void createAdapter() {
		adapter = new SimpleAdapter(activity, items, R.layout.special_coupon_item, new String[] { "name", "logo", "_expire" }, new int[] { R.id.name,
				R.id.img, R.id.expire });
	}
	
	@Override
	public final void addItems(Collection<Map<String, Object>> items, boolean clear) {
		for (Map<String, Object> map : items)
			map.put("_expire", String.format("有效期: %s至%s", map.get("fromdate"), map.get("todate")));
		super.addItems(items, clear);
	}

}
