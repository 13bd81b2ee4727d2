/*
 * Shows a plain shop list in the shop_item2 layout: name, address and a labelled distance on three
 * text lines.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.section.BaseMoreList;

import java.util.Collection;
import java.util.Map;

public class ShopList2 extends BaseMoreList {
    public ShopList2(Activity activity, int viewLayout) {
        super(activity, viewLayout);
    }

    public ShopList2(Activity activity, View view) {
        super(activity, view);
    }

    // 这里指定ListView的adapter
    @Override
    public final void createAdapter() {
        // The platform text1 and text2 ids take name and address, and the layout's own text3 takes
        // distance.
        adapter = new SimpleAdapter(activity, items, R.layout.shop_item2, new String[] {
                "name", "address", "distance"
        }, new int[] {
                android.R.id.text1, android.R.id.text2, R.id.text3
        });

    }

    @Override
    public final void addItems(Collection<Map<String, Object>> list, boolean first) {
        for (Map<String, Object> map : list) {
            // distance must be a String or absent. A non-empty value such as "300m" becomes "距离:
            // 300m", and an empty or missing value stays unchanged.
            if (!TextUtils.isEmpty((String) map.get("distance"))) {
                map.put("distance", String.format("距离: %s", map.get("distance")));
            }
        }
        super.addItems(list, first);
    }
}
