/*
 * Checks that SimpleDropdownFilter fills a Spinner with rows from the app's own layout and trims
 * titles. It also checks that a selection made through the filter's selectById updates the
 * selected title and id without reaching the listener, while a selection made on the spinner
 * itself is passed on once.
 */
package cn.dordator.lbs.section;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import cn.dordator.lbs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SimpleDropdownFilterTest {

    @Test
    public void fillsSpinnerFromAppLayoutAndForwardsOnlyUserPicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Spinner spinner = new Spinner(activity);
        activity.setContentView(spinner);
        SimpleDropdownFilter filter = new SimpleDropdownFilter(activity, spinner);
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        // Ids follow list positions, so " 全部 " gets 0, "美食" 1 and "酒店" 2; the spaces around the
        // first title are there to check trimming.
        for (String title : new String[] { " 全部 ", "美食", "酒店" }) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("id", items.size());
            item.put("title", title);
            items.add(item);
        }
        filter.addItems(items);
        final List<Integer> picked = new ArrayList<Integer>();
        filter.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                picked.add(position);
            }

            public void onNothingSelected(android.widget.AdapterView<?> parent) {
            }
        });
        // Running the queued main-thread work delivers any initial selection the spinner posts,
        // and clearing the list afterwards means the counts below cover only the steps that
        // follow.
        ShadowLooper.idleMainLooper();
        picked.clear();

        // the row comes from the app's own layout, and a plain TextView gets the title trimmed
        TextView row = (TextView) spinner.getAdapter().getView(0, null, spinner);
        assertEquals("全部", row.getText().toString());
        assertEquals(R.layout.simple_spinner_item, row.getSourceLayoutResId());

        // With ids equal to positions, id 2 should land on the third row, "酒店".
        filter.selectById(2);
        // A Spinner applies a new selection and tells its listener only when it is laid out, so
        // the test measures and lays it out before running the queued callbacks.
        activity.getWindow().getDecorView().measure(0, 0);
        spinner.layout(0, 0, 100, 40);
        ShadowLooper.idleMainLooper();
        assertEquals("酒店", filter.getSelectedTitle());
        assertEquals(2, filter.getSelectedId());
        assertEquals("a selection made by code is not forwarded", 0, picked.size());

        // Selecting on the spinner directly, bypassing the filter, counts as a pick, so exactly
        // one position should reach the listener.
        spinner.setSelection(1);
        spinner.layout(0, 0, 100, 40);
        ShadowLooper.idleMainLooper();
        assertEquals("美食", filter.getSelectedTitle());
        assertEquals(1, picked.size());
    }
}
