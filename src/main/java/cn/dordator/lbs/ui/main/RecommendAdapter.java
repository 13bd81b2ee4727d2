/*
 * Turns each map in the list into a row that shows its "title", "description" and "image" entries,
 * reusing recycled rows when the list supplies one.
 */
package cn.dordator.lbs.ui.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.widget.list.base.MapListAdapter;

import java.util.List;
import java.util.Map;

class RecommendAdapter extends MapListAdapter {

	public RecommendAdapter(Context context, List<Map<String, Object>> data) {
		super(context, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> item = getItems().get(position);
		// Only inflates a row when none is given for reuse; a recycled row has all three views
		// overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.list_item_coupon_index_recommend, parent, false);
		}

		Q.query(convertView).find(R.id.title)
				.text(Utils.toSafeString(item.get("title")));
		Q.query(convertView).find(R.id.description)
				.text(Utils.toSafeString(item.get("description")));
		// Width and height are read from the image view as it stands; a row that has not been laid
		// out yet reports 0 for both.
		UIHelper.loadImageWithParams(Q.query(convertView).find(R.id.image), Utils.toSafeString(item
				.get("image")), new float[]{
				Q.query(convertView).find(R.id.image).getImageView().getWidth(),
				Q.query(convertView).find(R.id.image).getImageView().getHeight()});

		return convertView;
	}
}
