// Stand-in for GreenDroid's ActionBarActivity interface (GreenDroid is not served), with the members activities implement.
package greendroid.app;

import android.widget.FrameLayout;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

public interface ActionBarActivity {

    /** The layout holding the ActionBarHost. */
    int c();

    GDApplication h_();

    /** Before the content changed: finds the action bar host. */
    void i_();

    /** After the content changed: title and visibility from the intent. */
    void j_();

    ActionBar q_();

    ActionBarItem a(ActionBarItem item);

    ActionBarItem a(ActionBarItem item, int itemId);

    ActionBarItem a(ActionBarItem.Type type);

    ActionBarItem a(ActionBarItem.Type type, int itemId);

    /** The frame that holds the activity's content under the action bar. */
    FrameLayout u_();

    boolean onHandleActionBarItemClick(ActionBarItem item, int position);
}
