/*
 * Owns the item list behind a ListView and creates its adapter lazily through the subclass's
 * createAdapter. The first call to getAdapter creates it and also installs it in the ListView.
 * Each mutator changes the owned list and then notifies the adapter, so the adapter must render
 * the list it was given. The class registers itself as the item click handler and leaves
 * onItemClick and loadData to subclasses.
 */
package cn.dordator.lbs.widget.list.base;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseList<T> implements AdapterView.OnItemClickListener {
	protected final Activity activity;
	private final List<T> items;
	private final ListView listView;
	protected BaseAdapter adapter;

	public BaseList(Activity activity, ListView listView) {
		this.activity = activity;
		this.listView = listView;
		this.listView.setOnItemClickListener(this);
		items = new ArrayList<T>();
	}

	public ListView getListView() {
		return listView;
	}

	protected List<T> getItems() {
		return items;
	}

	protected void notifyDataChanged() {
		getAdapter().notifyDataSetChanged();
	}

	protected void clearItems() {
		items.clear();
		getAdapter().notifyDataSetChanged();
	}

	protected void setItems(List<T> newItems) {
		items.clear();
		items.addAll(newItems);
		getAdapter().notifyDataSetChanged();
	}

	protected void addItems(List<T> moreItems) {
		items.addAll(moreItems);
		getAdapter().notifyDataSetChanged();
	}

	/**
	 * Every mutator goes through here, so the first change creates and attaches the adapter.
	 */
	protected BaseAdapter getAdapter() {
		if (adapter == null) {
			adapter = createAdapter(items);
			listView.setAdapter(adapter);
		}
		return adapter;
	}

	protected abstract BaseAdapter createAdapter(List<T> items);
	public abstract void loadData(List<T> moreItems, boolean hasMore);
	 
	public interface DataRefreshListener {
		public void onDataRefresh();
	}

	
	public interface DataChangeListener extends DataRefreshListener  {
		public void onDataChanged();
	}
}
