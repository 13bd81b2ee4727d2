/*
 * Lists coupons with one row per item map. addItems derives display values before the maps reach
 * the inherited item store: a shop text marked when expired, a limit icon chosen from "climit", a
 * validity period string, and a distance text led by a pin icon. init must run first because it
 * injects the pin drawable and builds the shared spans that addItems uses. setViewValue then binds
 * row enablement and the spanned texts, and leaves other views to default binding.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.R;
import cn.dordator.section.BaseMoreList;
import cn.dordator.util.Utils;

import java.util.Collection;
import java.util.Map;

import roboguice.inject.InjectResource;

public class CouponList extends BaseMoreList {

	private CharacterStyle expiredSpan;
	@InjectResource(R.drawable.pin)
	private Drawable pinIcon;
	private CharacterStyle pinSpan;
	
	public CouponList(Activity activity, int listViewResourceId) {
		super(activity, listViewResourceId);
	}

	public CouponList(Activity context, View parentView) {
		super(context, parentView);
	}
	
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		switch(view.getId()) {
		case R.id.row:
			// A Boolean false disables the row. Any other value, including a missing one, enables
			// the row.
			if(data != null && data instanceof Boolean) {
				if((Boolean)data) {
					view.setEnabled(true);
				} else {
					view.setEnabled(false);
				}
			} else {
				view.setEnabled(true);
			}
			break;
		
		case R.id.shop:
		case R.id.distance:
			if(data instanceof String) {
				((TextView) view).setText(textRepresentation);
			} else {
				((TextView) view).setText((Spanned) data);
			}
			break;
		// Other ids return false and are left to SimpleAdapter's own binding; one is "ico", which
		// holds a drawable resource id or null.
		default:
			return false;
		}
		return true;
	}
	
	@Override
	public final void init() {
		super.init();
		DordatorInjector.inject(activity, this);
		pinIcon.setBounds(0, 0, (int)(pinIcon.getIntrinsicWidth() * 0.4), (int)(pinIcon.getIntrinsicHeight() * 0.4));
		// The color span and the pin image span are single instances reused in every row's text.
		expiredSpan = new ForegroundColorSpan(0xffff6600);
		pinSpan = new ImageSpan(pinIcon, ImageSpan.ALIGN_BASELINE);
	}
	
	@Override
	public final void createAdapter() {
		adapter = new SimpleAdapter(activity, items, R.layout.coupon_item, new String [] {
				"name",
				"_shop",
				"_expire",
				"is_valid",
				"distance",
				"ico"
			}, new int [] {
				R.id.name,
				R.id.shop,
				R.id.expire,
				R.id.row,
				R.id.distance,
				R.id.ico
			});
	}

	@Override
	public final void addItems(Collection<Map<String, Object>> array, boolean append) {
		for(Map<String, Object> map : array) {
			Number climit = (Number)map.get("climit");
			if(climit == null) {
				climit = 0; 
			}
			Boolean is_valid = (Boolean) map.get("is_valid");
			SpannableString shop;
			// A missing "is_valid" counts as valid, just as a missing "climit" counts as 0. For
			// expired coupons, the span covers characters 0 to 4, the bracketed tag, and not the
			// space after it.
			if(!(is_valid == null ? true : is_valid)) {
				// expired
				shop = new SpannableString("[已过期] " + map.get("shop"));
				shop.setSpan(expiredSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} 
			else {
				if (climit.intValue() > 0) {
					shop = new SpannableString((String) map.get("shop"));
					// Limit values 1, 2 and 3 each pick a drawable resource id; any other positive
					// value sets "ico" to null, as a limit of 0 does below.
					switch (climit.intValue()) {
						case 1:
							map.put("ico", R.drawable.ico_coupon_tlimit);
							break;
							
						case 2:
							map.put("ico", R.drawable.ico_coupon_alimit);
							break;
							
						case 3:
							map.put("ico", R.drawable.ico_coupon_exchange);
							break;
							
						default:
							map.put("ico", null);
							break;
					}
				} else {
					map.put("ico", null);
					shop = new SpannableString((String) map.get("shop"));
				}
			}
			map.put("_shop", shop);
			map.put("_expire", String.format("有效期: %s至%s", map.get("fromdate"), map.get("todate")));
			
			String distance = Utils.convertTo(map.get("distance"), "");
			if(!TextUtils.isEmpty(distance)) {
				// The leading dot is a placeholder that pinSpan draws as the pin icon. For
				// example, "1.2km" becomes ".1.2km" with the first character drawn as the icon.
				// "distance" is overwritten in place with this Spanned, which setViewValue binds
				// through its Spanned branch.
				SpannableString spannedDistance = new SpannableString("." + map.get("distance")); 
				spannedDistance.setSpan(pinSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				map.put("distance", spannedDistance);
			}
		}
		super.addItems(array, append);
	}
}
