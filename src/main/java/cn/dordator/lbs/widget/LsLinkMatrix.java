/*
 * Titled grid of links whose cells show each item's "title" and open its "uri" when tapped. Column
 * count, row limit and title come from XML attributes or defaults and are applied once the layout
 * is inflated. setData then fills the shared items list, caps it at columns times lines, and sizes
 * the grid to the number of rows used.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LsLinkMatrix extends CombinedBaseView {

	protected SimpleAdapter adapter;

	protected List<Map<String, Object>> items = new ArrayList<>();

	protected int lines;

	protected String title;

	protected int numColumns;

	public LsLinkMatrix(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray a = getContext()
					.obtainStyledAttributes(attrs,
							R.styleable.LsLinkMatrix, 0, 0);
			this.title = a.getString(R.styleable.LsLinkMatrix_linkTitle);
			this.numColumns = a.getInt(R.styleable.LsLinkMatrix_linkColumns, 3);
			// The default row limit is Integer.MAX_VALUE divided by the column count, so
			// numColumns * lines in setData cannot overflow; with 3 columns it is 715827882,
			// giving 2147483646.
			this.lines = a.getInt(R.styleable.LsLinkMatrix_linkLines, Integer.MAX_VALUE
					/ this.numColumns);
			a.recycle();
		}
	}

	public LsLinkMatrix(Context context) {
		super(context);
		this.numColumns = 3;
		this.lines = Integer.MAX_VALUE / this.numColumns;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.ui_link_matrix;
	}

	@Override
	protected void onViewInflated(Context context) {
		super.onViewInflated(context);

		setOrientation(LinearLayout.VERTICAL);

		setTitle(this.title);
		setNumColumns(this.numColumns);
		setLines(this.lines);

		// The adapter wraps the items list itself, so setData must change that list in place
		// rather than replace it.
		this.adapter = new SimpleAdapter(getContext(), this.items,
				R.layout.item_hotarea, new String[] { "title" }, new int[] { android.R.id.text1 });
		this.query.find(R.id.grid).adapter(this.adapter)
				.itemClicked(this, "onHandleItemClicked");
	}

	public void onHandleItemClicked(AdapterView<?> parent,
			View view, int position, long id) {
		// Each item needs a String under "uri"; position indexes items, the same list the adapter
		// shows.
		Uri uri = Uri.parse((String) this.items.get(position).get("uri"));
		Q.openUri(getContext(), uri, null);
	}

	public void setData(List<Map<String, Object>> data) {
		if ((data != null) && (data.size() != 0)) {
			this.query.visible();
			this.items.clear();
			// E.g. 3 columns and 2 lines show at most 6 items; extra entries are dropped.
			int maxItems = this.numColumns * this.lines; // 确定可显示数目
			if (data.size() > maxItems)
				this.items.addAll(data.subList(0, maxItems));
			else
				this.items.addAll(data);
			this.adapter.notifyDataSetChanged();
			int lastIndex = -1 + this.items.size();
			// Rows used are lastIndex / numColumns + 1. For example, 7 items in 3 columns give 6 /
			// 3 + 1 = 3 rows, which is 114; removing one 5 gap leaves a grid height of 109.
			int rowsHeight = 38 * (lastIndex / this.numColumns + 1); // 计算height，单行height为38,gap为5
			this.query.find(R.id.grid).height(rowsHeight - 5);
			return;
		}
		// Null or empty data hides the view instead of showing an empty grid.
		this.query.gone();
	}

	public void setLines(int lines) {
		this.lines = lines;
	}

	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		// Touches the grid view, so it works only once the layout is inflated.
		this.query.find(R.id.grid).getGridView().setNumColumns(numColumns);
	}

	public void setTitle(String title) {
		this.title = title;
		if (TextUtils.isEmpty(title)) {
			this.query.find(R.id.text6).gone();
			return;
		}
		this.query.find(R.id.text6).visible().text(title);
	}
}
