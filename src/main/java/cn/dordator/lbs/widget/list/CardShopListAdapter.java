/*
 * Adapts a list of string-keyed maps into card rows showing a name, discount text, image and an
 * operator button. Each map supplies the keys id, name, discount_desc, image and _is_card_number,
 * and id becomes the row id through Utils.toLong.
 */
package cn.dordator.lbs.widget.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;

import com.androidquery.AQuery;

import java.util.List;
import java.util.Map;

public class CardShopListAdapter extends BaseAdapter {

	private final Context context;
	private final List<Map<String, Object>> items;

	public CardShopListAdapter(Context context,
			List<Map<String, Object>> items) {
		super();
		this.context = context;
		this.items = items;
		
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return Utils.toLong(items.get(position).get("id"));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_item_card, parent, false);
		}
		Map<String, Object> item = items.get(position);
		AQuery q = Q.query(convertView);
		// Uses toString, so name and discount_desc must be present and non-null in every map.
		q.find(R.id.name).text(item.get("name").toString());
		q.find(R.id.discount_desc).text(item.get("discount_desc").toString());
		// A true _is_card_number turns the button into "use" with its background, otherwise "join"
		// with the other background.
		if (Utils.toBoolean(item.get("_is_card_number"))) {
			q.find(R.id.operator).text("使用").background(R.drawable.bg_card_use);
		} else {
			q.find(R.id.operator).text("加入").background(R.drawable.bg_card_join);
		}
		UIHelper.loadImage(q.find(R.id.image), item.get("image") + "");
		// Padding is applied after the background because setting a background drawable can
		// replace the view's padding; 10 dp sideways and 2 dp vertically are converted to pixels.
		q.find(R.id.operator)
		.getView()
		.setPadding(
				UIHelper.dipToPixel(10),
				UIHelper.dipToPixel(2),
				UIHelper.dipToPixel(10),
				UIHelper.dipToPixel(2));
		
		return convertView;
	}
}
