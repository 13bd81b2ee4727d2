/*
 * Base for sections backed by any AdapterView, such as a list, grid or spinner, with a
 * SimpleAdapter over a list of maps. init registers this object for clicks and selections, creates
 * items, asks the subclass for the adapter and installs itself as the view binder. addItems
 * attaches the adapter on its first non-null call. The select helpers find a row by its "id" or
 * "title" key and count each selection made from code in ignoreSelectCount, so onItemSelected
 * swallows that many callbacks instead of passing them to the outer listener.
 */
package cn.dordator.section;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class SimpleAdapterList extends BaseSection implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, SimpleAdapter.ViewBinder {
	private AdapterView.OnItemClickListener itemClickListener;
	private AdapterView.OnItemSelectedListener itemSelectedListener;
	protected List<Map<String, Object>> items;
	protected SimpleAdapter adapter;
	@SuppressWarnings("rawtypes")
	private AdapterView listView;

	/**
	 * The super constructor looks up the view and calls init.
	 */
	public SimpleAdapterList(Activity activity, int id) {
		super(activity, id);
	}

	/**
	 * Subclasses using this must set their own fields, activity and view, and then call init.
	 */
	public SimpleAdapterList() {

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public final void init() {
		listView = (AdapterView) view;
		// Spinner rejects setOnItemClickListener with a RuntimeException, so each registration is
		// guarded on its own and one failure does not skip the other.
		try { // 有可能是传gridview 等其他select
			((AdapterView<?>) listView).setOnItemClickListener(this);
		} catch (Exception e) {

		}
		try {
			((AdapterView<?>) listView).setOnItemSelectedListener(this);
		} catch (Exception e) {

		}

		items = new ArrayList<Map<String, Object>>();
		createAdapter();
		// createAdapter must have assigned adapter, or this throws.
		adapter.setViewBinder(this);
	}

	/**
	 * 子类重写，创建并初始化adapter
	 */
	protected abstract void createAdapter();

	public final void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public final void setOnItemSelectedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
		this.itemSelectedListener = itemSelectedListener;
	}

	public final void clear() {
		items.clear();
		adapter.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public final void addItems(Collection<Map<String, Object>> data) {
		// null is ignored; an empty collection still attaches the adapter.
		if (data != null) {
			items.addAll(data);
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@SuppressWarnings("deprecation")
	public final Map<String, Object> getItem(int position) {
		// Subtracts ListView headers: with one header, position 3 gives items[2]; other
		// AdapterViews use no offset; out of range gives null.
		int offset = view instanceof ListView ? -((ListView) view).getHeaderViewsCount() : 0;
		position += offset;
		if (position < items.size() && position >= 0) {
			return items.get(position);
		}
		return null;
	}

	public final void refresh() {
		adapter.notifyDataSetChanged();
	}

	public final List<Map<String, Object>> getItems() {
		return items;
	}

	/**
	 * 代码触发的选择次数，对应的onItemSelected回调不转发给监听器
	 */
	private int ignoreSelectCount = 0;

	public final void setSelection2(int position) {
		// The count only rises when the position really changes, so each increment matches one
		// expected onItemSelected.
		if (((AdapterView<?>) view).getSelectedItemPosition() != position) {
			ignoreSelectCount++;
			((AdapterView<?>) view).setSelection(position);
		}
	}

	/**
	 * 通过number id选择对应item
	 * 
	 * @param id
	 */
	public final void selectById(Number id) {
		if (id != null) {
			// Every item must hold a Number under "id", or the cast or unboxing throws; with ids
			// 5, 7, 9 and id 7, i stops at 1.
			int _id = id.intValue();
			int i = 0;
			for (Map<String, Object> item : items) {
				if (_id == ((Number) item.get("id")).intValue())
					break;
				i++;
			}
			// No match leaves i equal to items.size(), so nothing is selected.
			if (i < items.size() && ((AdapterView<?>) view).getSelectedItemPosition() != i) {
				ignoreSelectCount++;
				((AdapterView<?>) view).setSelection(i);
			}
		}
	}

	public final void selectByTitle(String title) {
		// null or empty titles are ignored; a match needs an equal "title" string.
		if (!TextUtils.isEmpty(title)) {
			int i = 0;
			for (Map<String, Object> item : items) {
				if (title.equals(item.get("title")))
					break;
				i++;
			}
			if (i < items.size() && ((AdapterView<?>) view).getSelectedItemPosition() != i) {
				ignoreSelectCount++;
				((AdapterView<?>) view).setSelection(i);
			}
		}
	}

	@SuppressWarnings({ "unchecked" })
	public final Map<String, Object> getSelectedItem2() {
		// The selected item is the map from items, or null with no selection.
		Map<String, Object> item = (Map<String, Object>) ((AdapterView<? extends Object>) view).getSelectedItem();
		return item;
	}

	@SuppressWarnings({ "unchecked" })
	public final int getSelectedId() {
		Map<String, Object> item = (Map<String, Object>) ((AdapterView<? extends Object>) view).getSelectedItem();
		if (item != null) {
			Number id = (Number) item.get("id");
			if (id != null)
				return id.intValue();
		}
		// 0 is returned both with no selection and with no "id", so an item whose id is 0 cannot
		// be told apart.
		return 0;
	}

	@SuppressWarnings({ "unchecked" })
	public final String getSelectedTitle() {
		Map<String, Object> item = (Map<String, Object>) ((AdapterView<? extends Object>) view).getSelectedItem();
		if (item != null) {
			// "title" must be a String, or this cast throws.
			String title = (String) item.get("title");
			if (title != null)
				return title;
		}
		return null;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View itemView, int position, long id) {
		// null itemView is skipped without using the count; otherwise with count 2 the
		// post-decrement swallows two callbacks (2→1, 1→0) and the third is forwarded, and the
		// count is used up even when no listener is set.
		if (itemView != null && (ignoreSelectCount <= 0 || ignoreSelectCount-- <= 0) && itemSelectedListener != null) {
			itemSelectedListener.onItemSelected(adapterView, itemView, position, id);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		// Forwarded as is; the ignore count does not apply here.
		if (itemSelectedListener != null)
			itemSelectedListener.onNothingSelected(adapterView);
	}

	// 调用child的onItemClick
	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		// Clicks with no row view are dropped.
		if (itemView != null && itemClickListener != null)
			itemClickListener.onItemClick(adapterView, itemView, position, id);
	}
}
