/*
 * Shows quick actions as a grid inside the QuickActionWidget popup. setItems binds the action list
 * through an inline adapter and sends item clicks to the widget's action listener. positionView
 * measures the content at full screen width, then places it above or below the anchor, whichever
 * side has more room.
 */
package cn.dordator.widget;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import cn.dordator.R;

import java.util.List;

public class QuickActionGrid extends QuickActionWidget {
    private GridView gridView;
    private AdapterView.OnItemClickListener itemClickListener = new ItemClickListener(this);

    protected QuickActionGrid() {
        super(null);
    }

    @Override
    protected final void setItems(final List<QuickAction> items) {
        final QuickActionGrid grid = this;
        gridView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled cell is reused as a TextView, and a new one is inflated only when
                // none is offered. The icon is drawn above the label.
                TextView tv = (TextView) convertView;

                if (tv == null) {
                    tv = (TextView) LayoutInflater.from(grid.getContext()).inflate(
                            R.layout.gd_quick_action_grid_item, gridView,
                            false);

                }


                QuickAction action = items.get(position);

                tv.setText(action.label);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, action.icon,
                        null, null);

                return tv;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // The adapter reads the items list passed in, so its size at call time sets the
                // cell count, and ids are plain positions.
                return items.size();
            }
        });

        gridView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected final void positionView(Rect anchorRect, View view) {

        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(
                getScreenWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = ViewGroup.LayoutParams.WRAP_CONTENT;

        view.measure(widthSpec, heightSpec);

        int height = view.getMeasuredHeight();
        int rounding = getVerticalOffset();
        // onBottom is true when the space above the anchor is larger than the space below. E.g.
        // with screen height 1000 and anchor 700..760, 700 > 240, so y = 700 - height + rounding.
        // The offset pulls the popup back over the anchor edge on either side.
        boolean onBottom = (anchorRect.top > getScreenHeight() - anchorRect.bottom);
        int y = onBottom ? anchorRect.top - height + rounding
                : anchorRect.bottom - rounding;

        setWidgetPosition(y, onBottom);
    }

    static class ItemClickListener implements AdapterView.OnItemClickListener {

        private QuickActionGrid grid;

        ItemClickListener(QuickActionGrid grid) {
            this.grid = grid;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // After notifying the action listener, the popup closes if dismiss-on-click is set.
            grid.getOnActionClickListener().onActionClick();

            if (grid.isDismissOnClick()) {
                grid.dismiss();
            }
        }

    }

}
