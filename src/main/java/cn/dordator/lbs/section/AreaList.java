/*
 * Shows area entries in a list where each row's text style and indent depend on the entry's
 * "type". Districts sit flush, while circles and landmarks are indented. The adapter is built over
 * the inherited items list, and setViewValue binds only the title text.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.section.SimpleAdapterList;

import java.util.Map;

public class AreaList extends SimpleAdapterList {

	public AreaList(Activity context, int listId) {
		super(context, listId);
	}

	@Override
	protected final void createAdapter() {
		adapter = new SimpleAdapter(this.activity, this.items,
				R.layout.main_menu_item, new String[] { "title" },
				new int[] { R.id.title }) {
			@Override
			public android.view.View getView(int position,
					android.view.View convertView, android.view.ViewGroup parent) {
				// The row icon is hidden for every item. Only the three known types change text
				// appearance and padding: a 10dp left indent for circle and landmark, and none for
				// district.
				View v = super.getView(position, convertView, parent);
				@SuppressWarnings("unchecked")
				Map<String, String> item = (Map<String, String>) getItem(position);
				if (item != null && v != null) {
					TextView title = (TextView) v.findViewById(R.id.title);
					View icon = v.findViewById(R.id.img);
					icon.setVisibility(View.GONE);
					if ("district".equals(item.get("type"))) {
						title.setTextAppearance(activity,
								R.style.area_item_style_district);
						title.setPadding(0, 0, 0, 0);
					} else if ("circle".equals(item.get("type"))) {

						title.setTextAppearance(activity,
								R.style.area_item_style_circle);
						title.setPadding(UIHelper.dipToPixel(10), 0, 0, 0);
					} else if ("landmark".equals(item.get("type"))) {

						title.setTextAppearance(activity,
								R.style.area_item_style_landmark);
						title.setPadding(UIHelper.dipToPixel(10), 0, 0, 0);
					}
				}
				return v;
			};
		};
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Returns true only for the title view, marking it as bound here; any other id returns
		// false.
		boolean handled = false;
        switch (view.getId()) {
            case R.id.title:
                ((TextView) view).setText(textRepresentation);
                handled = true;
                break;

            default:
                break;
        }
		return handled;
	}
}
