package cn.dordator.lbs.ui.shop;

import android.os.Bundle;

import cn.dordator.lbs.bean.ShopTypeTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Category;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.Queriable;
import cn.dordator.lbs.ui.base.ParallelCascadeListActivity;
import cn.dordator.lbs.widget.ParallelCascadeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Category picker: the top categories, then the chosen one's subcategories. Opened by the main
 * menu's "all categories" item; a pick opens shop_search with its sort.
 */
public class ShopCategoryActivity extends ParallelCascadeListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("全部分类");
	}

	@Override
	protected ParallelCascadeList.CascadeData createCascadeData() {
		return new ParallelCascadeList.CascadeData() {
			@Override
			public <T extends Nameable<?>> Collection<T> getChildren(List<T> parents) {
				// The "all" item of the first level has a single "all" child, so a pick always
				// ends at the second level.
				switch (parents.size()) {
				case 0:
					return Q.cast(Category.create(ShopTypeTree.getChildCategories(0, showAll)));
				case 1:
					int id = Utils.toInt(parents.get(0).getId());
					if (id == 0) {
						List<Category> all = new ArrayList<Category>();
						all.add(Category.CATEGORY_ALL);
						return Q.cast(all);
					}
					return Q.cast(Category.create(ShopTypeTree.getChildCategories(id, showAll)));
				default:
					return new ArrayList<T>();
				}
			}
		};
	}

	@Override
	protected ParallelCascadeList.Callback createCallback() {
		return new ParallelCascadeList.Callback() {
			@Override
			public void onComplete(List<? extends Nameable<?>> selected) {
				if (clickAction == CLICK_ACTION.RETURN) {
					returnSelection(selected);
				} else {
					// A subcategory "all" (id 0) stands for its parent, as in the shop filter bar.
					int level = selected.size() > 1 && Utils.toInt(selected.get(1).getId()) != 0 ? 1 : 0;
					Q.openUri(getContext2(), Q.buildUri("shop_search", ((Queriable) selected.get(level)).toUriQuery()));
				}
			}
		};
	}

	@Override
	protected int getCascadeMode() {
		return 2;
	}
}
