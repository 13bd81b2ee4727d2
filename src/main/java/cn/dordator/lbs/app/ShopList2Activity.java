/*
 * Shows a ready-made list of shops passed in the "data" extra, under the "title" extra, without
 * loading anything. Tapping a row opens that shop's screen through an app URI with the shop id.
 */
package cn.dordator.lbs.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.dordator.inject.InjectSection;
import cn.dordator.lbs.R;
import cn.dordator.lbs.section.ShopList2;
import cn.dordator.util.Utils;

import com.markupartist.android.widget.ActionBar;

import java.util.List;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;

@ContentView(R.layout.simple_list)
public class ShopList2Activity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	@InjectSection(android.R.id.list)
	protected ShopList2 list;
	@InjectExtra("title")
	private String title;

	@InjectExtra("data")
	private List<Map<String, Object>> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Unless shouldShowExitDialog holds, the home button is a back icon that finishes the
		// screen; otherwise the action bar's a() is called instead.
		if (!shouldShowExitDialog()) {
			final ShopList2Activity activity = this;
			actionBar.setHomeAction(new ActionBar.a_2(
					R.drawable.action_bar_back) {
				@Override
				public final void a() {
					activity.finish();
				}
			});
		} else {
			actionBar.a();
		}

		list.setOnItemClickListener(this);
		this.setTitle(title);
		list.addItems(items, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> item = this.list.getItem(position);
		if (item != null) {
			// The row map must contain a non-null "id"; its toString becomes the id query
			// parameter of the "shop" app URI opened with ACTION_VIEW.
			Uri uri = Utils.appUriBuilder("shop")
					.appendQueryParameter("id", item.get("id").toString())
					.build();
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
}
