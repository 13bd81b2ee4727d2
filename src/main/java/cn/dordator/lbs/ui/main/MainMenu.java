/*
 * Builds a grid menu from the raw resource main_menu, read as a list of maps with "icon", "title"
 * and "uri" keys. Each "icon" name is replaced by a StateListDrawable loaded from assets, and
 * setViewValue places that drawable into the item's ImageView while SimpleAdapter binds the title
 * itself. A click parses the item's "uri": the "/cata_sort" path starts the shop category
 * activity, and any other path goes to Q.openUri. refresh re-reads the resource and installs a new
 * adapter.
 */
package cn.dordator.lbs.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.ResourceUtils;
import cn.dordator.lbs.entity.Category;
import cn.dordator.lbs.ui.base.ParallelCascadeListActivity;
import cn.dordator.lbs.widget.CombinedBaseView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainMenu extends CombinedBaseView implements SimpleAdapter.ViewBinder {
	SimpleAdapter menuAdapter;

	Activity activity;

	List<Map<String, Object>> menuItems;

	public MainMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MainMenu(Context context) {
		super(context);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_main_menu;
	}

	@Override
	protected void onViewInflated(Context context) {
		// The context must be an Activity, or this cast throws. The kept reference is later used
		// to start the category activity.
		activity = (Activity) context;
		loadMenu();
		Q.query(this).find(R.id.grid).getView()
				.setFocusable(false);
		Q.query(this).find(R.id.grid)
				.getView().setFocusableInTouchMode(false);
		// the handler is looked up by name
		Q.query(this).find(R.id.grid).itemClicked(
				MainMenu.this, "onHandleItemClicked");

	}

	@SuppressWarnings("unchecked")
	private void loadMenu() {
		// The list is read again on every call, so refresh discards the earlier maps and drawables
		// rather than reusing them.
		menuItems = Q.cast(ResourceUtils
				.readObjectFromRaw(getContext(), R.raw.main_menu, List.class));

		for (Map<String, Object> item : menuItems) {
			StateListDrawable stateList = new StateListDrawable();
			try {
				Drawable normalDrawable = ResourceUtils.loadAssetDrawable(
						getContext(), "menu_icon/" + item.get("icon") + ".png");
				Drawable focusedDrawable = ResourceUtils
						.loadAssetDrawable(getContext(), "menu_icon/"
								+ item.get("icon") + ".png");
				// StateListDrawable的add state顺序要保证按如下的顺序
				stateList.addState(new int[] { android.R.attr.state_pressed },
						focusedDrawable);
				// StateListDrawable uses the first state set that matches, and the empty set
				// matches every state. It must therefore be added last, or the pressed image would
				// never show.
				stateList.addState(new int[] {}, normalDrawable);
			} catch (Exception e) {
				// A failed asset load is only printed. The item still receives the
				// StateListDrawable, possibly with no states, so after the loop "icon" always
				// holds a drawable and never the name string.
				e.printStackTrace();
			}
			item.put("icon", stateList);
		}

		menuAdapter = new SimpleAdapter(getContext(), menuItems,
				R.layout.item_main_menu, new String[] { "icon", "title" },
				new int[] { android.R.id.icon, android.R.id.text1 });
		menuAdapter.setViewBinder(this);
		Q.query(this).find(R.id.grid).adapter(menuAdapter);
	}

	public void refresh() {
		loadMenu();
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Only the icon view is handled here. For text1 this returns false, so SimpleAdapter falls
		// back to its own text binding of "title".
		boolean isBound = false;
		switch (view.getId()) {
		case android.R.id.icon:
			((ImageView) view).setImageDrawable((Drawable) data);
			isBound = true;
			break;
		}
		return isBound;
	}

	public void onHandleItemClicked(AdapterView<?> parent, View v, int pos,
			long id) {
		// The item's "uri" value must be a String, or this cast throws.
		Uri uri = Uri.parse((String) menuItems.get(pos).get("uri"));

		if ("/cata_sort".equals(uri.getPath())) {
			List<Map<String, Object>> list = ShopTypeTree.getChildCategories(0,
					false);
			// 补齐每个uri中的sort
			for (Map<String, Object> map : list) {
				// Each child category of root 0 gets a shop_search uri built from its numeric id.
				// For example, id 5 yields the query "sort=5".
				map.put("uri", Q.buildUri("shop_search", "sort="
						+ ((Number) map.get("id")).intValue()));
			}

			Intent intent = new Intent();
			intent.setComponent(Q.componentName(".ui.shop.ShopCategoryActivity"));
			intent.putExtra("show_all", true);
			intent.putExtra("click_action", ParallelCascadeListActivity.CLICK_ACTION.TO_LIST);
			ArrayList<Category> categories = new ArrayList<Category>();
			categories.add(Category.CATEGORY_ALL);
			categories.add(Category.CATEGORY_ALL);
			intent.putExtra("selected_items", categories);
			activity.startActivity(intent);
		} else {
			Q.openUri(getContext(), uri, null);
		}
	}
}
