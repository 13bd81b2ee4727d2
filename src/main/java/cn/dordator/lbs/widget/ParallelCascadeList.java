/*
 * A horizontal cascade picker that lays out one equal-width ListView per level side by side.
 * Choosing an item at one level asks CascadeData for its children and fills the next list. When an
 * item has no children, Callback.onComplete receives the whole selected path. selectedEntities
 * records the chosen entity per level, and the adapters read it to highlight rows. setCascade must
 * run before setSelectedItems, because the latter matches against the lists it builds.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.entity.base.Nameable;
import cn.dordator.lbs.entity.base.NameableEntity;
import cn.dordator.lbs.widget.list.base.BaseListAdapter;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 扁平化级联列表。所有的Level的列表都在一个容器中展开，通过selected选择加载子节点。这种形式的优点是节省空间。
 */
public class ParallelCascadeList extends LinearLayout {
	// 级联列表总共有多少集
	private int cascadeSize;
	/**
	 * Keyed by level from 0 to cascadeSize - 1; each ListView's id equals its key, so a click
	 * handler recovers the level from parent.getId().
	 */
	private final SparseArray<ListView> listViews = new SparseArray<ListView>();

	/**
	 * 
	 * 加载子节点的回调接口
	 */
	public interface CascadeData {
		/**
		 * 根据父辈节点加载子节点
		 */
		public <T extends Nameable<?>> Collection<T> getChildren(List<T> parents);
	}

	public interface Callback {
		/**
		 * 
		 * @param selected
		 *            所有级别已选中的节点
		 */
		public void onComplete(List<? extends Nameable<?>> selected);
	}

	public ParallelCascadeList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 外部最基本的级联数据构造
	 * 
	 * @param cascadeData
	 *            从外部构造提供实现
	 * @param callback
	 *            客户端在选定后续会做的一些处理
	 * @param cascadeSize
	 * 
	 */
	public void setCascade(CascadeData cascadeData, Callback callback, int cascadeSize) {
		// Stored so that setSelectedItems can check the size of a restored selection.
		this.cascadeSize = cascadeSize;
		buildLists(cascadeSize);
		// An empty ancestor list makes getChildren return the root items, which go into list 0.
		loadLevel(cascadeData, callback, new ArrayList<NameableEntity<?>>());
	}

	/**
	 * 从已有的集合选择数据指定的级联选择。
	 * 
	 * @param selectedItems
	 *            size必须和cascadeSize一致
	 */
	public void setSelectedItems(SparseArray<? extends Nameable<?>> selectedItems) {
		// For example, a two-level cascade needs exactly two selected items.
		if (cascadeSize != selectedItems.size()) {
			throw new IllegalArgumentException("selectedItems length must equals cascadeSize");
		}
		restoreSelection(selectedItems);
	}

	// 处理级联器的选择集与目标集相关数据同步。
	private final SparseArray<NameableEntity<?>> selectedEntities = new SparseArray<NameableEntity<?>>();

	/**
	 * 按给定的选择集逐级选中各列表中对应的项，非最后一级通过模拟点击加载下一级。
	 */
	private void restoreSelection(final SparseArray<? extends Nameable<?>> selectedItems) {
		// 清空selectedEntities
		selectedEntities.clear();

		// 对内存中的进行级联处理
		for (int level = 0; level < listViews.size(); level++) {
			ListView listView = listViews.get(level);
			// Finds the row whose entity id equals the wanted id at this level; selectedItems
			// needs an entry keyed by each level index.
			for (int position = 0; position < listView.getCount(); position++) {
				NameableEntity<?> entity = Q.cast(listView.getItemAtPosition(position));
				if (selectedItems.get(level).getId().equals(entity.getId())) {
					setSelectedAt(level, entity);
					listView.setSelection(position);
					if (level < listViews.size() - 1) {
						// simulating the item selection event, so that the
						// application can load the next level data.
						listView
								.performItemClick(listView.getChildAt(position), position, position);
					} else {
						// 最后一级只需刷新选中状态
						((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					}
					// Stops at the first row whose id matches.
					break;
				}
			}
		}
	}

	/**
	 * 选择之后。需要把下面的级联都去掉
	 * 
	 * @param level
	 */
	private void setSelectedAt(int level, NameableEntity<?> entity) {
		// put replaces any earlier choice at this level.
		selectedEntities.put(level, entity);
		for (int l = level + 1, size = selectedEntities.size(); l < size; l++) {
			selectedEntities.remove(l);
		}
	}

	/**
	 * 级联加载item
	 * 
	 * @param selected
	 *            已经选择的级联集合
	 */
	private void loadLevel(final CascadeData cascadeData, final Callback callback,
			final List<NameableEntity<?>> selected) {
		Collection<NameableEntity<?>> items = cascadeData.getChildren(selected);

		// The target level equals the number of selected ancestors; for example, one selected
		// entity fills list 1.
		ListView lastListView = listViews.get(selected.size());
		// Installing a new adapter replaces whatever items this level showed before.
		AQuery query = Q.query(lastListView).adapter(createAdapter(items));
		query.itemClicked(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				final NameableEntity<?> newEntity = Q.cast(parent.getItemAtPosition(position));
				// The ListView id equals its level, so the selection is recorded at the clicked
				// level.
				setSelectedAt(parent.getId(), newEntity);

				// Copies the ancestors captured for this level, so clicking another item here
				// builds from the same prefix; for example, with [A] selected, clicking B gives
				// [A, B].
				List<NameableEntity<?>> newSelected = new ArrayList<NameableEntity<?>>(selected);
				newSelected.add(newEntity);
				Collection<NameableEntity<?>> possibleChildren = cascadeData.getChildren(newSelected);
				// An item with no children is a leaf, so the path is complete and the next level
				// is not loaded.
				if (possibleChildren.size() == 0) {
					((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
					callback.onComplete(newSelected);
				} else {
					// 刷新当前Adapter
					((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
					loadLevel(cascadeData, callback, newSelected);
				}
			}
		});
	}

	/**
	 * Removes every existing list and creates cascadeSize new ones, numbered from 0.
	 */
	private void buildLists(int cascadeSize) {
		// Level个数修改时，重新初始化
		super.removeAllViews();
		listViews.clear();
		for (int level = 0; level < cascadeSize; level++) {
			listViews.append(level, createListView(level));
			super.addView(listViews.get(level));
		}

		// 如果是大于一个级别，那么最后一个和其他前n-1个需要区别对待
		if (1 < cascadeSize) {
			listViews.get(cascadeSize - 1)
					.setBackgroundColor(getResources().getColor(R.color.widget_parallel_cascade_listview_gb_lastlist));
			listViews.get(cascadeSize - 1).setDivider(null);
		}
	}

	private ListView createListView(int listViewId) {
		ListView listView = new ListView(getContext());
		// Width 0 with weight 1 gives each list an equal share; three levels each take a third.
		LayoutParams listViewStyle = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.f);
		listView.setLayoutParams(listViewStyle);
		listView.setVerticalScrollBarEnabled(false);
		// The id is the level index, which the click handler and the adapter rely on.
		listView.setId(listViewId);
		return listView;
	}

	/**
	 * 创建列表项适配器，按当前选择状态设置文字颜色或背景
	 * 
	 * @param entities
	 * @return
	 */
	private BaseAdapter createAdapter(Collection<NameableEntity<?>> entities) {
		BaseListAdapter<NameableEntity<?>> adapter = new BaseListAdapter<NameableEntity<?>>(getContext(),
				new ArrayList<NameableEntity<?>>(entities)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext3()).inflate(
							R.layout.widget_parallel_cascade_listview_item, parent, false);
				}
				NameableEntity<?> entity = (NameableEntity<?>) getItems().get(position);
				Q.query(convertView).text(entity.getName());
				if (parent instanceof ListView) {
					ListView peer = Q.cast(parent);
					// Styles rows only when the selection count exceeds this level; for example,
					// with selections at levels 0 and 1, level 2 rows keep their current look.
					if (selectedEntities.size() > peer.getId()) {
						if (selectedEntities.get(peer.getId()).getId().equals(entity.getId())) {
							// In the last list a selected row is marked by text color; in earlier
							// lists it is marked by background color.
							if (listViews.size() - 1 == peer.getId()) {
								Q
										.query(convertView)
										.textColor(
												getResources().getColor(R.color.widget_parallel_cascade_listview_text_selected));
							} else {
								Q
										.query(convertView)
										.background(R.color.widget_parallel_cascade_listview_gb_lastlist);
							}
						} else {
							if (listViews.size() - 1 == peer.getId()) {
								Q
										.query(convertView)
										.textColor(getResources().getColor(android.R.color.tertiary_text_dark));
							} else {
								Q.query(convertView).background(android.R.color.transparent);
							}
						}
					}
				}
				return convertView;
			}
		};
		return adapter;
	}
}
