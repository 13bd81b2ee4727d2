package cn.dordator.lbs.ui.news;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.CryptUtils;
import cn.dordator.lbs.common.Q;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Adapter over a list of maps. Keys in fromKeys are bound to the sub-views in toIds through
 * viewBinder. "_row_tag" picks each row's layout, and "_can_select" decides whether the row is
 * enabled.
 */
public class LsSimpleAdapter extends BaseAdapter {
	public static final String ROW_TAG_KEY = "_row_tag";
	public static final String CAN_SELECT_KEY = "_can_select";

	/**
	 * Implement this interface, implementing {@link #processItem(int, java.util.Map)}
     * to do extra processing of data before the view displays it.
	 */
	public interface ItemProcessor {
		/**
		 * Called for each item when items are added to the adapter.
		 *
		 * @param position
		 *            index of the data item in the data array
		 * @param data
		 *            data of the data item, a map from String to Object
		 */
		void processItem(int position, Map<String, Object> data);
	}

	protected int defaultLayout = R.layout.item_text3;

	// 获取id的key
	protected String idKey = "id";

	/**
	 * Maps a layout resource id to its view-type index. The default layout is always index 0, and
	 * other layouts are numbered in the order they are first seen. For example, the default plus
	 * two tagged layouts gives 0, 1, 2.
	 */
	protected HashMap<Integer, Integer> viewTypes = new HashMap<Integer, Integer>();

	/**
	 * Fair lock guarding items. Code reading items from another thread should wrap the access in
	 * lockForRead/unlockRead.
	 */
	protected ReentrantReadWriteLock dataLock = new ReentrantReadWriteLock(true);

	protected Context context;

	protected List<Map<String, Object>> items;

	private LayoutInflater inflater;

	protected SimpleAdapter.ViewBinder viewBinder = ViewBinders.DEFAULT_BINDER;

	/**
	 * Returned by getItem for positions past the end, so callers can use map methods without a
	 * null check.
	 */
	private static Map EMPTY_ITEM = new HashMap();

	private int[] toIds = new int[0];

	private String[] fromKeys = new String[0];

	protected ItemProcessor itemProcessor;

	/**
	 * Create a new adapter instance
	 *
	 * @param context
	 */
	public LsSimpleAdapter(Context context) {
		this.context = context;
		items = new ArrayList<Map<String, Object>>();
		viewTypes.put(defaultLayout, 0);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setViewBinder(SimpleAdapter.ViewBinder viewBinder) {
		this.viewBinder = viewBinder;
	}

	/**
	 * Set mapping of item data key to view id for item's sub-views.
	 *
	 * @param from
	 *            key used in data map
	 * @param to
	 *            view id of corresponding sub-view
	 */
	public void setMapping(String[] from, int[] to) {
		this.fromKeys = from;
		this.toIds = to;
	}

	/**
	 * Set mapping of data to views, as setMapping. Instead of separate arrays
	 * for keys and ids, use one map with 1:1 relation between key and id.
	 *
	 * @param mapping
	 */
	public void setMappingFromMap(Map<String, Integer> mapping) {
		// ids is filled in the same order as keys, so keys[i] pairs with ids[i]. A null id in the
		// map throws NullPointerException on unboxing.
		String[] keys = mapping.keySet().toArray(new String[0]);
		int[] ids = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			ids[i] = mapping.get(keys[i]);
		}
		this.setMapping(keys, ids);
	}

	/**
	 * Set key of the item ID in item data.
	 *
	 * @param key
	 */
	public void setIdKey(String key) {
		idKey = key;
	}

	/**
	 * Update list contents
	 *
	 * @param items
	 */
	public void setItems(List items) {
		// addItems takes the write lock again while it is held here. This works because the write
		// lock is reentrant for the same thread.
		lockForWrite();
		this.items.clear();
		// View-type indices are rebuilt from the new items only, with the default layout put back
		// at 0.
		viewTypes.clear();
		viewTypes.put(defaultLayout, 0);
		this.addItems(items);
		unlockWrite();
	}

	public void removeLastItem() {
		if (items != null && items.size() > 0) {
			this.lockForWrite();
			this.items.remove(items.size() - 1);
			this.unlockWrite();
		}
	}

	/**
	 * Process row tags of the given items and sync them into the list
	 *
	 * @param items
	 */
	public void addItems(List items) {
		// The processor gets the index within this batch, not the row's position in the adapter.
		// The maps are edited in place before the lock is taken.
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> data = (Map<String, Object>) items.get(i);
			if (itemProcessor != null)
				itemProcessor.processItem(i, data);

			if (data.containsKey(ROW_TAG_KEY)) {
				Object rowTagObj = data.get(ROW_TAG_KEY);
				// 行tag
				if (rowTagObj != null) {
					// A String tag is resolved by layout name and a Number is used as the id. Any
					// other type falls back to the default layout. The tag is then replaced by an
					// Integer, which getView and getItemViewType cast to.
					int tagLayout = defaultLayout;
					if (rowTagObj instanceof String)
						tagLayout = layoutIdByName((String) rowTagObj);
					else if (rowTagObj instanceof Number)
						tagLayout = ((Number) rowTagObj).intValue();

					data.put("_row_tag", tagLayout);

					if (!viewTypes.containsKey(tagLayout)) {
						// The next index is the number of layouts already registered. With only
						// the default present, the new layout gets 1.
						int size = viewTypes.keySet().size();
						viewTypes.put(tagLayout, size);
					}
				}
			}
		}
		// Only the merge into this.items runs under the write lock.
		this.lockForWrite();
		Q.mergeByKey(this.items, items, idKey);
		this.unlockWrite();
	}

	/**
	 * Looks up a field of R.layout by name. Any failure, including an unknown name, yields
	 * item_text3.
	 */
	public static int layoutIdByName(String layoutName) {
		int id = R.layout.item_text3;
		try {
			Field f = R.layout.class.getField(layoutName);
			id = f.getInt(R.layout.class);
		} catch (Exception e) {
		}
		return id;
	}

	public static String cryptValue(String value) {
		return CryptUtils.md5Short(value);
	}

	public void setDefaultLayoutByName(String layoutResName) {
		// The new default takes index 0 in place of the old one.
		viewTypes.remove(defaultLayout);
		this.defaultLayout = layoutIdByName(layoutResName);
		viewTypes.put(defaultLayout, 0);
	}

	public void setDefaultLayout(int layoutId) {
		viewTypes.remove(defaultLayout);
		this.defaultLayout = layoutId;
		viewTypes.put(defaultLayout, 0);
	}

	public void lockForRead() {
		dataLock.readLock().lock();
	}

	public void lockForWrite() {
		dataLock.writeLock().lock();
	}

	public void unlockRead() {
		dataLock.readLock().unlock();
	}

	public void unlockWrite() {
		dataLock.writeLock().unlock();
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem never returns null here, because of the EMPTY_ITEM fallback.
		Integer tagLayout = (Integer) ((Map) getItem(position)).get("_row_tag");
		if (tagLayout == null)
			tagLayout = defaultLayout;
		// A recycled view is reused only if it was inflated from the same layout. onRecycleView is
		// the hook for resetting state before binding.
		if (convertView == null
				|| !tagLayout.equals(convertView.getTag(R.layout.item_text3))) {
			convertView = inflateView(tagLayout, parent);
			convertView.setTag(R.layout.item_text3, tagLayout);
		} else {
			onRecycleView(convertView);
		}
		bindView(position, convertView);
		return convertView;
	}

	protected void onRecycleView(View convertView) {

	}

	protected View inflateView(int layoutId, ViewGroup parent) {
		return inflater.inflate(layoutId, parent, false);
	}

	/**
	 * The root view's tag caches sub-views by data key, including null lookups, so missing ids are
	 * not searched again. Nothing else may set a tag on the row's root view.
	 */
	protected void bindView(int position, View view) {
		final Map<String, Object> dataSet = (Map<String, Object>) getItem(position);
		if (dataSet == null) {
			return;
		}
		final String[] from = fromKeys;
		final int[] to = toIds;
		final int count = to.length;

		Map<String, View> viewsMap = (Map<String, View>) view.getTag();
		if (viewsMap == null) {
			viewsMap = new HashMap<String, View>();
			view.setTag(viewsMap);
		}

		final SimpleAdapter.ViewBinder binder = viewBinder;

		for (int i = 0; i < count; i++) {
			View v = null;
			if (viewsMap.containsKey(from[i]))
				v = viewsMap.get(from[i]);
			else {
				v = view.findViewById(to[i]);
				viewsMap.put(from[i], v);
			}
			if (v != null) {
				Object data = dataSet.get(from[i]);

				// A null value is passed to the binder with an empty text representation.
				String text = data == null ? "" : data.toString();
				if (text == null) {
					text = "";
				}

				// The binder's return value is ignored, and there is no fallback binding.
				binder.setViewValue(v, data, text);

			}
		}
	}

	public void setItemProcessor(ItemProcessor itemProcessor) {
		this.itemProcessor = itemProcessor;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give EMPTY_ITEM. A negative position reaches list.get and
		// throws.
		if (items != null) {
			if (position < items.size())
				return items.get(position);
		}
		return EMPTY_ITEM;
	}

	@Override
	public long getItemId(int position) {
		Map map = (Map) getItem(position);
		// Only a Number under the literal "id" key counts; anything else gives 0.
		if (map.containsKey("id") && map.get("id") instanceof Number)
			return ((Number) map.get("id")).longValue();
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		Map map = (Map) getItem(position);
		// A layout that was never registered maps to type 0.
		Integer rowTag = defaultLayout;
		if (map == null) {
			rowTag = defaultLayout;
		} else {
			rowTag = (Integer) map.get(ROW_TAG_KEY);
			if (rowTag == null)
				rowTag = defaultLayout;
		}
		Integer type = viewTypes.get(rowTag);
		return type != null ? type : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list ask isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// A missing value or Boolean.TRUE enables the row. Boolean.FALSE or any non-Boolean value,
		// such as "yes", disables it.
		Map map = (Map) getItem(position);
		boolean canSelect = true;
		Object canSelectObj = map.get(CAN_SELECT_KEY);
		if (canSelectObj != null
				&& !(canSelectObj instanceof Boolean
				&& (Boolean) canSelectObj)) {
			canSelect = false;
		}

		return canSelect;
	}

}
