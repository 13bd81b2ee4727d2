/*
 * A drop-down filter bar for shop search with three cascades: position (pg1/button1), a two-level
 * category picker (pg2/button2), and a single list of sort and filter options (pg3/button3).
 * onViewInflated wires all three, and applyUri restores them from a URI. A finished category
 * choice sets the button label and writes the "sort" filter parameter. When the second-level
 * choice has id 0, the first-level category is used instead.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.SparseArray;

import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Category;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.Queriable;
import cn.dordator.lbs.entity.base.QueriableEntity;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class ShopListFilterBar extends DropdownFilterBar {

	private List<QueriableEntity> sortItems;
	/**
	 * Public key and value pairs for the card and food-ordering filters; initJoinPoints and
	 * getUniquekeys both use them.
	 */
	public static final String DINGCAN_PARAM = "is_dingcan";
	public static final String CARD_PARAM = "is_card";
	public static final String DINGCAN_VALUE = "3";
	public static final String CARD_VALUE = "2";

	private void bindCategoryFilter(ParallelCascadeList cascadeList, final AQuery target) {
		cascadeList.setCascade(new ParallelCascadeList.CascadeData() {
			@Override
			public <T extends Nameable<?>> List<T> getChildren(List<T> selected) {
				List<T> data;
				// Depth 0 returns the top categories under parent 0, depth 1 returns the children
				// of the chosen category, and any deeper request returns an empty list, so a
				// second-level click completes the selection.
				switch (selected.size()) {
				case 0:
					data = Q.cast(Category.create(ShopTypeTree.getChildCategories(0, true)));
					break;
				case 1:
					int id = Utils.toInt(selected.get(0).getId());
					// A first-level id of 0 offers only CATEGORY_ALL as its child.
					if (id == 0) {
						List<Category> qlist = new ArrayList<Category>();
						qlist.add(Category.CATEGORY_ALL);
						data = Q.cast(qlist);
					} else {
						data = Q.cast(Category.create(ShopTypeTree.getChildCategories(id, true)));
					}
					break;
				default:
					data = new ArrayList<T>();
					break;
				}
				return data;
			}

		}, new ParallelCascadeList.Callback() {
			@Override
			public void onComplete(List<? extends Nameable<?>> selected) {
				// Index 1 by default; for example, [5, 12] uses category 12, while [7, id 0] falls
				// back to category 7.
				int index = 1;
				// A selection of any other length leaves the button text and filter unchanged.
				if (2 == selected.size()) {
					// 二级分类为全部时使用一级分类
					if (Utils.toInt(selected.get(1).getId()) == 0) {
						index = 0;
					}
					target.text(selected.get(index).getName());
					applyFilter("sort", ((Queriable) selected.get(index)).toUriQuery());
				}
			}
		}, 2);
	}

	public ShopListFilterBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * List order is display order; applyUri uses the first entry as its default, and several
	 * entries share the "orderby" key.
	 */
	protected List<QueriableEntity> initJoinPoints() {
		List<QueriableEntity> items = new ArrayList<QueriableEntity>();
		items.add(new QueriableEntity("distance ASC", "距离最近", "orderby"));
		items.add(new QueriableEntity("1", "优惠券商家", "has_coupon"));
		items.add(new QueriableEntity(CARD_VALUE, "会员卡商家", CARD_PARAM));
		items.add(new QueriableEntity(DINGCAN_VALUE, "订餐商家", DINGCAN_PARAM));
		items.add(new QueriableEntity("visit DESC", "人气最旺", "orderby"));
		items.add(new QueriableEntity("price ASC", "人均最低", "orderby"));
		items.add(new QueriableEntity("price DESC", "人均最高", "orderby"));
		items.add(new QueriableEntity("star DESC", "星级最高", "orderby"));
		items.add(new QueriableEntity("comment DESC", "点评最多", "orderby"));
		return items;
	}

	@Override
	protected List<String> getUniquekeys() {
		List<String> items = new ArrayList<String>();
		items.add("orderby");
		items.add("has_coupon");
		// 会员卡和订餐两个筛选字段
		items.add(CARD_PARAM);
		items.add(DINGCAN_PARAM);
		return items;
	}

	private void restoreCategoryFilter(Uri uri, ParallelCascadeList cascadeList, AQuery target) {
		SparseArray<Category> selectedItems = Category.create(uri);
		// A URI with only one category gets CATEGORY_ALL appended at key 1, which meets the
		// two-item rule of setSelectedItems.
		if (1 == selectedItems.size()) {
			target.text(selectedItems.get(selectedItems.size() - 1).getName());
			selectedItems.append(1, Category.CATEGORY_ALL);
		} else {
			target.text(selectedItems.get(selectedItems.size() - 1).getName());
		}

		cascadeList.setSelectedItems(selectedItems);
		// Uses the last level's query first, then replaces it below when the second-level id is 0.
		putFilterParam("sort", selectedItems.get(selectedItems.size() - 1).toUriQuery());
		// 二级分类为全部时使用一级分类的参数
		if (1 < selectedItems.size() && Utils.toInt(selectedItems.get(1).getId()) == 0) {
			putFilterParam("sort", selectedItems.get(0).toUriQuery());
		}
	}

	@Override
	public void applyUri(Uri uri) {
		restorePositionSelection(uri, (ParallelCascadeList) query.find(R.id.pg1).getView(), query.find(
				android.R.id.button1));
		restoreCategoryFilter(uri, (ParallelCascadeList) query.find(R.id.pg2).getView(),
				query.find(android.R.id.button2));
		restoreSelectedEntity(uri, (ParallelCascadeList) query.find(R.id.pg3).getView(),
				query.find(android.R.id.button3), sortItems, sortItems.get(0));
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		// Built before setupSimpleCascade, which receives this same list.
		sortItems = initJoinPoints();

		setupPositionCascade((ParallelCascadeList) query.find(R.id.pg1).getView(), query.find(android.R.id.button1));
		bindCategoryFilter((ParallelCascadeList) query.find(R.id.pg2).getView(), query.find(android.R.id.button2));
		setupSimpleCascade((ParallelCascadeList) query.find(R.id.pg3).getView(), query.find(android.R.id.button3),
				sortItems);
	}

	@Override
	protected String getUriAction() {
		return "shop_search";
	}

}
