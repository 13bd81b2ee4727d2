/*
 * Builds a SimpleFilter from a layout id or an existing view. It passes null as the second
 * argument, along with the simple_spinner_item and platform simple_spinner_dropdown_item layouts.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.section.SimpleFilter;

public class SimpleDropdownFilter extends SimpleFilter {
    public SimpleDropdownFilter(Activity activity, int viewLayout) {
        super(activity, null, viewLayout, R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
    }

    public SimpleDropdownFilter(Activity activity, View view) {
        super(activity, null, view, R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
    }
}
