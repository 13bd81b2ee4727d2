// Stand-in for GreenDroid's SegmentedAdapter (GreenDroid is not served): gives a SegmentedHost its segments.
package greendroid.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class SegmentedAdapter {

    public abstract int getCount();

    public abstract View getView(int position, ViewGroup parent);

    public abstract String getSegmentTitle(int position);
}
