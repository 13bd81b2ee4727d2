/*
 * Acts on a finished cascade selection according to the activity's clickAction. TO_LIST opens the
 * shop_search URI with a query built from the selected entities, RETURN passes the selection back
 * through the activity, and any other action does nothing.
 */
package cn.dordator.lbs.ui.shop;

import android.text.TextUtils;

import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.QueriableEntity;
import cn.dordator.lbs.widget.ParallelCascadeList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ShopAreaCascadeCallback implements ParallelCascadeList.Callback {

	final ShopAreaActivity activity;

	ShopAreaCascadeCallback(ShopAreaActivity activity) {
		this.activity = activity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onComplete(List<? extends Nameable<?>> selectedValues) {
		switch (activity.clickAction) {
		case TO_LIST:
			// build url_query
			Map<String, String> query = new HashMap<String, String>();
			for (Nameable<?> q : selectedValues) {
				QueriableEntity qe = Q.cast(q);
				// Only entities with a non-empty query string add a pair; if two entities share a
				// key, the later one overwrites the earlier.
				if (!TextUtils.isEmpty(qe.toUriQuery()))
					query.put(qe.getQueryKey(), qe.getQueryValue());
			}
			Q.openUri(activity.getContext2(),
					Q.buildUri("shop_search", StringUtils.buildQuery(query, false)));
			break;
		case RETURN:
			activity.returnSelection(selectedValues);
			break;
		default:
			break;
		}
	}

}
