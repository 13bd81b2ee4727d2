/*
 * Route action on ShopMapActivity's action bar. a() opens Google Maps directions to the shop
 * through an ACTION_VIEW intent, but only when the activity has both ggPoint and a name.
 */
package cn.dordator.lbs.app;

import android.content.Intent;
import android.net.Uri;

import java.util.Locale;

import cn.dordator.lbs.R;

import com.markupartist.android.widget.ActionBar;

class ShopMapRouteAction extends ActionBar.a_2 {
	private ShopMapActivity activity;

	ShopMapRouteAction(ShopMapActivity activity) {
		super(R.drawable.action_bar_line);
		this.activity = activity;
	}

	@Override
	public final void a() {
		if (activity.ggPoint != null && activity.shopName != null) {
			// The E6 values are turned back into degrees, for example 31833816 becomes 31.833816.
			// Locale.US keeps the decimal point a dot, "%%2C" yields an encoded comma, and the
			// URI-encoded name goes in the parentheses.
			final Uri uri = Uri.parse(String.format(Locale.US,
					"http://maps.google.com/maps?f=d&daddr=%f%%2C%f(%s)&hl=zh-CN",
					activity.ggPoint.getLatitudeE6() / 1e6,
					activity.ggPoint.getLongitudeE6() / 1e6,
					Uri.encode(activity.shopName)));
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(it);
		}
	}
}
