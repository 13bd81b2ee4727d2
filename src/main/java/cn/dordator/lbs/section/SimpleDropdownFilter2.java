/*
 * Same as SimpleDropdownFilter, except that simple_spinner_item2 is passed in place of
 * simple_spinner_item. The null argument and the platform dropdown layout are unchanged.
 */
package cn.dordator.lbs.section;

import android.app.Activity;
import android.view.View;

import cn.dordator.lbs.R;
import cn.dordator.section.SimpleFilter;

public class SimpleDropdownFilter2 extends SimpleFilter {
    public SimpleDropdownFilter2(Activity activity, int viewLayout) {
        super(activity, null, viewLayout, R.layout.simple_spinner_item2, android.R.layout.simple_spinner_dropdown_item);
    }

    public SimpleDropdownFilter2(Activity activity, View view) {
        super(activity, null, view, R.layout.simple_spinner_item2, android.R.layout.simple_spinner_dropdown_item);
    }
}
