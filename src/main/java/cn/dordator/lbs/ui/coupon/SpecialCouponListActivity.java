/*
 * Lists special coupons loaded by the base pager activity from coupon/list_by_special_name.
 * onDataLoaded adds an "_expire" text to each loaded item, and the SimpleAdapter binds "name",
 * "_expire" and "logo" to the row views. A click opens the "special_coupon" page with the clicked
 * index, the full list and the title.
 */
package cn.dordator.lbs.ui.coupon;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.ui.LsAPIPagerListActivity;

import java.util.List;
import java.util.Map;

public class SpecialCouponListActivity extends LsAPIPagerListActivity {

	@Override
	public BaseAdapter createAdapter() {
		return createSimpleAdapter();
	}

	@Override
	public String getApiUrl() {
		return URLs.apiUrl("coupon/list_by_special_name");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onHandleItemClicked(Map<String, Object> item) {
		Number id = Q.cast(item.get("id"));
		// Position of the clicked item in the loaded list
		int idx = 0;
		for (Map<String, Object> p : this.items) {
			if (p == item) {
				break;
			}
			idx++;
		}
		Bundle bundle = new Bundle();
		bundle.putInt("idx", idx);
		bundle.putSerializable("data", Q.toSerializable(items));
		bundle.putString("title", title);
		Q.openPage(this, "special_coupon", "id=" + id.intValue(), bundle);
	}

	@Override
	public void onDataLoaded(List<Map<String, Object>> data) {
		for (Map<String, Object> item : data) {
			// Mutates the maps in place so the adapter's "_expire" key has a value.
			item.put(
					"_expire",
					String.format("有效期: %s至%s", item.get("fromdate"),
							item.get("todate")));
		}
	}

	public SimpleAdapter createSimpleAdapter() {
		// Keys bind to views by position: name to R.id.name, _expire to R.id.expire, logo to the
		// icon.
		SimpleAdapter adapter = new SimpleAdapter(this, items,
				R.layout.item_special_coupon, new String[] { "name", "_expire",
						"logo" }, new int[] { R.id.name, R.id.expire,
						android.R.id.icon });

		return adapter;
	}
}
