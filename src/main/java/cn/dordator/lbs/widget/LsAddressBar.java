/*
 * Shows the last known address in a clickable, padded bar and refreshes it from a network location
 * fix when tapped. On inflation it builds a pressed/normal background and shows the stored
 * last_location_address, or an unknown-location text when that is empty. A click disables the
 * text, passes addressReceiver to Q.registerReceiver and asks LocationStorage for an update tagged
 * geo_info. On a matching LOCATION_SUCCESS broadcast the receiver removes itself, shows the
 * returned address with an icon, re-enables the text and hands the point and address to the
 * optional listener.
 */
package cn.dordator.lbs.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Cast;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.service.LocationStorage;

import com.baidu.mapapi.GeoPoint;

/**
 * 地址显示与位置控制控件
 */
public class LsAddressBar extends CombinedBaseView {
	/**
	 * Callback for a successful refresh; it receives the point built from the lat/lng extras and
	 * the address string.
	 */
	public interface OnAddressChangedListener {
		public void onAddressChanged(GeoPoint geoPoint, String address);
	}

	/**
	 * Optional; while null, refresh results only update the text.
	 */
	private OnAddressChangedListener addressChangedListener;

	@Override
	protected int getLayoutId() {
		return R.layout.ui_address_bar;
	}

	public LsAddressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LsAddressBar(Context context) {
		super(context);
	}

	public void setOnAddressChangedListener(
			OnAddressChangedListener addressChangedListener) {
		this.addressChangedListener = addressChangedListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The receiver is registered only after a click and removes itself after a result, so here
		// it may not be registered; any exception is ignored so super.onDetachedFromWindow still
		// runs.
		try {
			Q.unregisterReceiver(getContext(), addressReceiver);
		} catch (Exception ignored) {
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);
		StateListDrawable bg = new StateListDrawable();
		// StateListDrawable uses the first state set that matches, and the empty set matches every
		// state, so the pressed entry must be added before it.
		bg.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.color.orange));
		bg.addState(new int[] {},
				getResources().getDrawable(R.color.half_transparent));
		final int p = (int) getResources().getDimension(R.dimen.space_4);
		this.setPadding(p, p, p, p);
		this.setBackgroundDrawable(bg);
		this.setGravity(Gravity.CENTER);
		this.setClickable(true);
		query.clicked(this, "onHandleClicked");
		String address = Q.cast(AppContext
				.getConfigValue("app.data.last_location_address"));
		// A missing or empty stored address shows the unknown-location text; otherwise the saved
		// address gets the tap-to-refresh hint.
		if (TextUtils.isEmpty(address)) {
			query.find(R.id.txt_address).text("未知位置");
		} else {
			query.find(R.id.txt_address).text(
					address + " (点击刷新)");
		}
	}

	public void onHandleClicked() {
		// Disabling the text and clearing its drawables marks the refresh as in progress; only a
		// geo_info result re-enables it and restores the icon.
		query.find(R.id.txt_address).text(R.string.activity_main_locating)
				.enabled(false).getTextView()
				.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		Q.registerReceiver(getContext(), Cast.LOCATION_SUCCESS,
				"location_success", addressReceiver);
		// The geo_info tag here is the opt value the receiver checks, so the two strings must stay
		// in sync.
		LocationStorage.requestUpdate(getContext(), LocationManager.NETWORK_PROVIDER,
				"geo_info");
	}
	
	/**
	 * Ignores intents with no data Uri, another action or another opt value, and stays registered
	 * in those cases.
	 */
	BroadcastReceiver addressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Uri data = intent.getData();
				if (data == null)
					return;
				switch (Q.parseAction(data)) {
				case Cast.LOCATION_SUCCESS:
					String opt = data.getQueryParameter("opt");
					final Bundle extras = intent.getExtras();
					if ("geo_info".equals(opt)) {
						// Unregistering on the first matching result means later location
						// broadcasts do not change the bar until the next click.
						Q.unregisterReceiver(getContext(), this);
						query.find(R.id.txt_address)
								.text(extras.getString("address") + " (点击刷新)")
								.enabled(true)
								.getTextView()
								.setCompoundDrawablesWithIntrinsicBounds(
										R.drawable.current_position, 0, 0, 0);
						if (addressChangedListener != null) {
							// Missing lat or lng extras default to 0, so the listener then gets a
							// point with that coordinate at 0.
							addressChangedListener
									.onAddressChanged(new GeoPoint(extras
											.getInt("lat", 0), extras.getInt(
											"lng", 0)), extras
											.getString("address"));
						}
					}
					break;
				}
			}
		}
	};

}
