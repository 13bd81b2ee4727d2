/*
 * Lays out added child views as a grid of equal-width cells separated by 1px border lines,
 * stacking horizontal row layouts vertically. addView gets or creates the current row through
 * getRowContainer, inserts a separator when needed and appends the child to cells. When rounded
 * borders are on, it then reassigns corner, edge and middle backgrounds across all cells.
 * rowContainers and cells are the shared state, and a cell's index divided by columnCount gives
 * its row.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.dordator.lbs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 带边框的按钮网格布局。使用方法：在xml中添加这个ViewGroup，然后在java中直接调用addView添加Button
 * {@link #getHorizontalSeparator()}
 * {@link #getVerticalSeparator()}
 */
public class BorderGridLayout extends LinearLayout {

	private final int minColumnCount = 1;
	private int columnCount;
	private boolean roundedBorders;
	private List<ViewGroup> rowContainers;
	private int borderColorRes = R.color.preference_border_normal;
	/**
	 * Holds only the added children, in order, never the separators, so indexes map directly to
	 * grid positions.
	 */
	private List<View> cells;

	public BorderGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.BorderGridLayout);
		// The column count defaults to 0, which makes addView throw until the XML sets it.
		columnCount = ta.getInt(R.styleable.BorderGridLayout_gridColumnCount, 0);
		// Rounded borders default to true when the attribute is absent.
		roundedBorders = ta.getBoolean(R.styleable.BorderGridLayout_gridRoundedBorders, true);
		ta.recycle();

		rowContainers = new ArrayList<ViewGroup>();
		cells = new ArrayList<View>();
		this.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public void addView(View child) {
		if (minColumnCount > columnCount)
			throw new RuntimeException("columnCount must have a value greater than "
					+ minColumnCount);
		ViewGroup rowContainer = getRowContainer();
		// A vertical separator goes before every cell that is not first in its row; with
		// columnCount 3 and 4 cells already added, 4 % 3 = 1, so one is added before the fifth
		// cell.
		if (cells.size() % columnCount != 0)
			rowContainer.addView(getVerticalSeparator());

		child.setClickable(true);
		// Zero width with weight 1 makes cells in a row share its width equally.
		child.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		rowContainer.addView(child);
		cells.add(child);

		if (roundedBorders) {
			// Single row: first cell left, last cell right, the rest middle; with one cell both
			// calls hit cell 0 and the right background wins.
			if (1 == rowContainers.size()) {
				cells.get(0).setBackgroundResource(
						R.drawable.bg_clickable_btn_left);
				cells.get(cells.size() - 1).setBackgroundResource(
						R.drawable.bg_clickable_btn_right);
				for (int i = 1; i < cells.size() - 1; ++i)
					cells.get(i).setBackgroundResource(
							R.drawable.bg_clickable_btn_middle);
			} else {
				// With columnCount 3 and 5 cells (2 rows): cell 0 topleft, cell (2-1)*3 = 3
				// bottomleft, cell 2 topright, cell 4 bottomright; the loop skips 2 and 3 and
				// gives only cell 1 the middle background.
				cells.get(0).setBackgroundResource(
						R.drawable.bg_clickable_btn_topleft);
				cells.get((rowContainers.size() - 1) * columnCount)
						.setBackgroundResource(
								R.drawable.bg_clickable_btn_bottomleft);
				cells.get(columnCount - 1).setBackgroundResource(
						R.drawable.bg_clickable_btn_topright);
				cells.get(cells.size() - 1).setBackgroundResource(
						R.drawable.bg_clickable_btn_bottomright);
				for (int i = 1; i < cells.size() - 1; ++i) {
					if ((i != columnCount - 1)
							&& (i != (rowContainers.size() - 1) * columnCount)) {
						cells.get(i).setBackgroundResource(
								R.drawable.bg_clickable_btn_middle);
					}
				}
			}
		}
	}

	private ViewGroup getRowContainer() {
		int itemCount = cells.size();
		// With 3 columns and 3 cells already placed, rowIndex is 1 while only one row exists, so a
		// new row is created.
		int rowIndex = itemCount / columnCount;
		if (rowContainers.size() <= rowIndex) {
			LinearLayout rowContainer = new LinearLayout(getContext());
			rowContainer.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			rowContainer.setOrientation(LinearLayout.HORIZONTAL);
			rowContainers.add(rowContainer);
			// Separators and rows go through super.addView, because this class's addView treats
			// every view it receives as a grid cell; a horizontal line precedes every row except
			// the first.
			if (cells.size() > 0) {
				super.addView(getHorizontalSeparator());
			}
			super.addView(rowContainer);
		}
		return rowContainers.get(rowIndex);
	}

	/**
	 * 横向的分隔线（1px,一行结束后的分隔）
	 */
	private View getHorizontalSeparator() {
		LinearLayout line = new LinearLayout(getContext());
		line.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1));
		line.setBackgroundResource(borderColorRes);
		return line;
	}

	/**
	 * 竖向的分隔线（1px,行内多个元素的分隔）
	 */
	private View getVerticalSeparator() {
		ImageView line = new ImageView(getContext());
		line.setLayoutParams(new LinearLayout.LayoutParams(1,
				LayoutParams.MATCH_PARENT));
		line.setBackgroundResource(borderColorRes);
		return line;
	}
}
