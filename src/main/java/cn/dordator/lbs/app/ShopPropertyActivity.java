/*
 * Shows a text detail screen under a fixed title. The "data" parameter of the launching URI is
 * injected into propertyText and placed in the text view in onCreate.
 */
package cn.dordator.lbs.app;

import android.os.Bundle;
import android.widget.TextView;

import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.shop_property)
public class ShopPropertyActivity extends BaseActivity {
	@InjectView(android.R.id.text1)
	private TextView titleView;
	
	@InjectUri("data")
	private String propertyText;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("折扣详情");
		titleView.setText(propertyText);
	}
}
