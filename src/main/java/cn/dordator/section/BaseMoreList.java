/*
 * Turns a ListView into a paged list with a "load more" footer row. init casts the section view to
 * ListView, inflates the footer row inside a FrameLayout, creates the empty item list and asks the
 * subclass to build the adapter over it. addItems appends one page, attaches the footer and
 * adapter on its first call, and shows or hides the footer by hasMore. A footer click disables the
 * row, shows its loading indicator and asks the more listener for the next page; addItems or
 * hideLoading turns the row back on.
 */
package cn.dordator.section;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import cn.dordator.OnNeedMoreListener;
import cn.dordator.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 所有分页列表的基础类
 */
public abstract class BaseMoreList extends BaseSection implements View.OnClickListener, AdapterView.OnItemClickListener,
		SimpleAdapter.ViewBinder {

	/**
	 * @param activity
	 * @param viewId 列表的ListView id
	 */
	public BaseMoreList(Activity activity, int viewId) {
		// The super constructor looks up the view and calls init, so the list is ready when this
		// returns.
		super(activity, viewId);
	}

	public BaseMoreList(Activity activity, View view) {
		super(activity, view);
	}

	/**
	 * Does not run init: a subclass using this must set activity and view itself and then call
	 * init before any other method.
	 */
	public BaseMoreList() {

	}

	/**
	 * This wrapper, not moreView, is what gets added to the ListView as the footer; hideFooter
	 * sets both to GONE.
	 */
	private ViewGroup footerContainer;

	private AdapterView.OnItemClickListener itemClickListener;

	private OnNeedMoreListener moreListener;

	private View moreView;

	/**
	 * Only read, never reset: disableMore must come before the first addItems, or the footer is
	 * already attached.
	 */
	private boolean moreEnabled = true;
	protected SimpleAdapter adapter;
	protected List<Map<String, Object>> items;
	private ListView listView;

	@SuppressWarnings("deprecation")
	@Override
	public void init() {
		// The section view must be a ListView, or this cast throws.
		listView = (ListView) this.view;
		listView.setOnItemClickListener(this);
		moreView = View.inflate(activity, R.layout.more_item, null);
		moreView.setOnClickListener(this);
		footerContainer = new FrameLayout(activity);
		footerContainer.addView(moreView);
		// The footer stays hidden until addItems reports that more pages exist.
		hideFooter();
		items = new ArrayList<Map<String, Object>>();
		// createAdapter must assign adapter, normally over items; the next line calls into it.
		createAdapter();
		adapter.setViewBinder(this);
	}

	/**
	 * 子类重写，创建并初始化adapter
	 */
	public abstract void createAdapter();

	public final void setMoreListener(OnNeedMoreListener moreListener) {
		this.moreListener = moreListener;
	}

	public final void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * 清空所有项目和action
	 */
	public final void reset() {
		if (moreEnabled)
			hideFooter();
		items.clear();
		adapter.notifyDataSetChanged();
		// Re-enables the footer row so the next page can be requested after a reset.
		moreView.setEnabled(true);
	}

	@SuppressWarnings("deprecation")
	public void addItems(Collection<Map<String, Object>> data, boolean hasMore) {
		items.addAll(data);
		// A null adapter means this is the first page; the footer is added before setAdapter,
		// which older ListView versions require, and it is not selectable.
		if (listView.getAdapter() == null) {
			if (moreEnabled)
				listView.addFooterView(footerContainer, null, false);
			listView.setAdapter(adapter);
		}
		if (moreEnabled) {
			if (!hasMore) {
				hideFooter();
			} else {
				footerContainer.setVisibility(View.VISIBLE);
				moreView.setVisibility(View.VISIBLE);
			}
		}
		adapter.notifyDataSetChanged();
		// Ends the loading state started in onClick, now that the page has arrived.
		if (moreEnabled) {
			moreView.findViewById(R.id.loading).setVisibility(View.GONE);
			moreView.setEnabled(true);
		}
	}

	/**
	 * For a request that ends without data, so the footer can be clicked again.
	 */
	public final void hideLoading() {
		if (moreEnabled) {
			moreView.findViewById(R.id.loading).setVisibility(View.GONE);
			moreView.setEnabled(true);
		}
	}

	@SuppressWarnings("deprecation")
	public final Map<String, Object> getItem(int position) {
		// Maps a ListView position to an index in items: with one header, position 3 gives
		// items[2]; header, footer or out-of-range positions give null.
		int offset = view instanceof ListView ? -((ListView) view).getHeaderViewsCount() : 0;
		position += offset;
		if (position < items.size() && position >= 0) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// Returning false lets SimpleAdapter do its default binding.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Disabling the row keeps a second click from firing another request before addItems or
		// hideLoading runs; setMoreListener must have been called first.
		moreView.setEnabled(false);
		moreView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		moreListener.onMore(this.view);
		adapter.notifyDataSetChanged();
	}

	// 调用child的onItemClick
	@Override
	public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
		// Positions are forwarded as the ListView reports them, headers included; getItem converts
		// them.
		if (itemClickListener != null)
			itemClickListener.onItemClick(adapterView, itemView, position, id);
	}

	private void hideFooter() {
		moreView.setVisibility(View.GONE);
		footerContainer.setVisibility(View.GONE);
	}

	public final List<Map<String, Object>> getItems() {
		return items;
	}

	public final void disableMore() {
		moreEnabled = false;
	}

}
