/*
 * Base adapter over a list of identifiable items, kept by reference. It reports the list size and
 * the item at each position, and derives each row id from the item's getId. Subclasses supply
 * getView and use getContext3 to inflate rows.
 */
package cn.dordator.lbs.widget.list.base;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.base.Identifiable;

import java.util.List;

public abstract class BaseListAdapter<T extends Identifiable<?>> extends
		BaseAdapter {
	private final List<T> items;
	private final Context context;

	public BaseListAdapter(Context context, List<T> items) {
		this.items = items;
		this.context = context;
	}

	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return Utils.toLong(items.get(position).getId());
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public Context getContext3() {
		return context;
	}

}
