/*
 * Lays out gifts two per row: list row r pairs the gifts at indexes 2r and 2r+1, and getView binds
 * both halves through bindGiftCell. Cell widgets are looked up by resource name with suffix 1 or
 * 2, and a missing right-hand gift hides its container. Tapping a gift image opens the gift screen
 * with that gift.
 */
package cn.dordator.lbs.widget.list;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.entity.Gift;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class GiftIndexListAdapter extends BaseAdapter {

	private final List<Gift> gifts;
	private final Activity activity;

	public GiftIndexListAdapter(List<Gift> gifts, Activity activity) {
		this.gifts = gifts;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// Rounds up so an odd count still gets a final row: 5 gifts give ceil(2.5) = 3 rows.
		return (int) Math.ceil(gifts.size() / 2.0);
	}

	@Override
	public Object getItem(int position) {
		// Returns a list of one or two gifts; with 5 gifts, position 2 has offset 4 and yields
		// only the fifth gift.
		int offset = position * 2;
		List<Gift> data = new ArrayList<Gift>();
		if (gifts.size() > offset) {
			data.add(gifts.get(offset));
		}
		if (gifts.size() > offset + 1) {
			data.add(gifts.get(offset + 1));
		}
		return data;
	}

	@Override
	public long getItemId(int position) {
		int offset = position * 2;
		// The row id is the left gift's id, or 0 when the row has no gift.
		return gifts.size() > offset ? gifts.get(offset).getId().longValue() : 0;
	}
	
	private void bindGiftCell(View convertView, int rowIndex, int gridIndex) {

		AQuery q = Q.query(convertView);
		// For row 2, gridIndex 1 gives index 5, the sixth gift, which is bound to the widgets
		// named container2, image2, name2 and so on.
		final int index = rowIndex * 2 + gridIndex;
		
		int resContainerId = activity.getResources().getIdentifier(
				"container" + (gridIndex + 1), "id",
				activity.getPackageName());
		
		int resImageId = activity.getResources().getIdentifier(
				"image" + (gridIndex + 1), "id",
				activity.getPackageName());
		int resNameId = activity.getResources().getIdentifier(
				"name" + (gridIndex + 1), "id",
				activity.getPackageName());
		int resValueId = activity.getResources().getIdentifier(
				"value" + (gridIndex + 1), "id",
				activity.getPackageName());
		int resLeftId = activity.getResources().getIdentifier(
				"left" + (gridIndex + 1), "id",
				activity.getPackageName());


		if (gifts.size() > index) {
			final Gift gift = gifts.get(index);
			UIHelper.loadImageWithParams(q.find(resImageId), gift.getImage(), new float[] {140, 80});
			UIHelper.attachTouchEffect(q.find(resImageId).getView());
			q.find(resImageId).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Q.startActivity(activity, ".ui.exchange.GiftActivity", gift);
				}
			});
			q.find(resNameId).text(gift.getName());
			q.find(resValueId)
					.text(Html.fromHtml(String.format("兑换金额: <font color='%s'>%d</font>", "#A93737", gift.getValue())));
			q.find(resLeftId).text(Html.fromHtml(String.format("剩余数量: <font color='%s'>%d</font>", "#A93737", gift.getLeft())));
			Q.query(convertView).find(resContainerId).visible();

		} else {
			// Invisible rather than gone, so the empty half keeps its space; the visible call
			// above restores it when a recycled row later holds a second gift.
			Q.query(convertView).find(resContainerId).invisible();
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = LayoutInflater.from(this.activity).inflate(
					R.layout.list_item_giftindex, parent, false);
		}

		bindGiftCell(view, position, 0);
		bindGiftCell(view, position, 1);

		return view;
	}

}
