/*
 * Supplies the area choices for a cascade picker, with the depth chosen by city. If
 * AppContext.isHefeiCity() is true there are two levels: districts, then the positions under the
 * chosen district's area id. Otherwise there is one level, built from the district list kept in
 * memory under "app.data._base_districts2". createCascadeData sets levelCount, which
 * getCascadeMode returns, so it must run first for the mode to be right. Finished selections go to
 * ShopAreaCascadeCallback.
 */
package cn.dordator.lbs.ui.shop;

import android.os.Bundle;
import android.util.Log;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.bean.CityAreaTree;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Position;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.ui.base.ParallelCascadeListActivity;
import cn.dordator.lbs.widget.ParallelCascadeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ShopAreaActivity extends ParallelCascadeListActivity {

	private int levelCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("全部区域");
		Log.i("shop", "ShopAreaActivity");
	}

	@Override
	protected ParallelCascadeList.CascadeData createCascadeData() {
		ParallelCascadeList.CascadeData cascadeData = null;
		if (AppContext.isHefeiCity()) {
			levelCount = 2;
			// hf data
			cascadeData = new ParallelCascadeList.CascadeData() {

				@SuppressWarnings("unchecked")
				@Override
				public <T extends Nameable<?>> Collection<T> getChildren(
						List<T> parents) {
					// The size of the parents list is the depth being asked for: 0 gives the top
					// level, 1 gives the children of the selected parent, and anything deeper
					// gives an empty list.
					Collection childItems;
					switch (parents.size()) {
					case 0:
						childItems = Q.cast(Position
								.create(CityAreaTree.getDistrictList(showAll)));
						break;
					case 1:
						childItems = Q.cast(CityAreaTree.getPositions(
								((Position) parents.get(0)).getAreaId(),
								showAll));
						break;
					default:
						childItems = new ArrayList<T>();
						break;
					}
					return childItems;
				}
			};
		} else {
			levelCount = 1;
			cascadeData = new ParallelCascadeList.CascadeData() {

				@SuppressWarnings("unchecked")
				@Override
				public <T extends Nameable<?>> Collection<T> getChildren(
						List<T> parents) {
					Collection childItems;
					switch (parents.size()) {
					case 0:
						// Copies the shared list before filtering it.
						List districts = new ArrayList((List) Q
								.cast(AppContext
										.getFromMemory("app.data._base_districts2")));
						Iterator<Map<String, Object>> it = (Iterator<Map<String, Object>>) districts
								.iterator();
						// Removing through the iterator of a copy leaves the shared list whole. When
						// showAll is false, districts whose id converts to 0 are dropped.
						while (it.hasNext()) {
							Map<String, Object> dist = it.next();
							if (!showAll) {
								if (Utils.toInt(dist.get("id")) == 0)
									it.remove();
							}
						}
						childItems = Q.cast(Position.create(districts));
						break;
					default:
						childItems = new ArrayList();
						break;
					}
					return childItems;
				}
			};
		}

		return cascadeData;

	}

	@Override
	protected ParallelCascadeList.Callback createCallback() {
		return new ShopAreaCascadeCallback(this);
	}

	@Override
	protected int getCascadeMode() {
		// Stays 0 until createCascadeData has run.
		return levelCount;
	}
}
