/*
 * Abstract adapter over string-keyed maps. Subclasses finish it with getView and use getContext
 * for inflation.
 */
package cn.dordator.lbs.widget.list.base;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.dordator.lbs.common.Utils;

import java.util.List;
import java.util.Map;

public abstract class MapListAdapter extends BaseAdapter {
	private final List<Map<String, Object>> items;
	private final Context context;

	public MapListAdapter(Context context, List<Map<String, Object>> items) {
		this.items = items;
		this.context = context;
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		Map<String, Object> m = items.get(position);
		// Maps without an "id" key report id 0, so several such rows share that id. A present key
		// is converted through Utils.toLong.
		return m.containsKey("id") ? Utils.toLong(m.get("id")) : 0L;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public Context getContext() {
		return context;
	}

}
