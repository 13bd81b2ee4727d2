/*
 * A grid of tappable text links whose entries come from a bundled raw JSON resource, grouped under
 * area names. The map of names to entry lists is read when each instance's fields are initialized.
 * onFinishInflate builds an adapter over the shared areas list, and showArea then swaps that
 * list's contents for the entries under one name, or hides the grid when the name is absent.
 * Tapping a cell opens that entry's "uri" with an ACTION_VIEW intent. showArea relies on
 * onFinishInflate having run first, because adapter is only assigned there.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.dordator.lbs.R;
import cn.dordator.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeHotAreaView extends GridView implements OnItemClickListener {

    /**
     * Backing list handed to the adapter; showArea changes its contents in place rather than
     * replacing it, so the adapter keeps reading the same list object.
     */
    private List<Map<String, Object>> areas = new ArrayList<Map<String, Object>>();

    private SimpleAdapter adapter;

    /**
     * Each value is cast in showArea to a list of entry maps, which are read for "title" when
     * displayed and "uri" when clicked.
     */
    private Map<String, Object> areaMap = JSONUtils.readRawJson(R.raw.hotarea);

    public HomeHotAreaView(Context context) {
        super(context);
    }

    public HomeHotAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeHotAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds each entry's "title" value into the R.id.text view of the hotlink layout.
        adapter =
                new SimpleAdapter(getContext(), areas, R.layout.hotlink,
                        new String[] { "title" }, new int[] { R.id.text }) {
                    @Override
                    public View getView(int position, View convertView,
                            ViewGroup parent) {
                        View v =
                                super.getView(position, convertView, parent);
                        TextView text = (TextView) v.findViewById(R.id.text);
                        // A new background is built on every getView call, including recycled
                        // views. The pressed color is added first because StateListDrawable uses
                        // the first matching state set, and the empty set matches every state.
                        StateListDrawable bg = new StateListDrawable();
                        bg.addState(new int[] { android.R.attr.state_pressed },
                                new ColorDrawable(0xccff6600));
                        bg.addState(new int[] {}, new ColorDrawable(0xccfcf1df));
                        text.setBackgroundDrawable(bg);
                        return v;
                    }
                };
        setAdapter(adapter);
        setOnItemClickListener(this);
    }
    
    public final void showArea(String name) {
    	if (!areaMap.containsKey(name)) {
    		setVisibility(View.GONE);
    	} else {
        	setVisibility(View.VISIBLE);
            areas.clear();
            // Example: if the JSON maps "X" to three entries, areas holds exactly those three
            // afterward. An unknown name skips this branch, leaving the old contents in place
            // while the grid is hidden.
            areas.addAll((List<Map<String, Object>>) areaMap.get(name));
            adapter.notifyDataSetChanged();
    	}
    }
    
    

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Consumes move events so the grid never scrolls itself; other actions take the normal
        // GridView path, so taps still reach onItemClick.
        if (ev.getAction() == MotionEvent.ACTION_MOVE)
            return true;
        return super.onTouchEvent(ev);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // position + 1 <= size is the same as position < size, so with 3 entries only positions 0
        // to 2 pass.
        if (areas != null && position >= 0 && position + 1 <= areas.size()) {
            Map<String, Object> item = areas.get(position);
            if (item != null) {
                String uri = (String) item.get("uri");
                if (!TextUtils.isEmpty(uri)) {
                    Uri parsedUri = Uri.parse(uri);
                    if (!Uri.EMPTY.equals(parsedUri)) {
                        Intent intent =
                                new Intent(Intent.ACTION_VIEW, parsedUri);
                        // startActivity throws when no activity can handle the URI; the exception
                        // is only printed, so the tap has no visible effect.
                        try {
                            getContext().startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

}
