// Stand-in for GreenDroid's PagedAdapter (GreenDroid is not served): gives a PagedView its pages.
package greendroid.widget;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public abstract class PagedAdapter {

    /**
     * Unlike GreenDroid's PagedAdapter, this stub has no public notifyDataSetChanged.
     */
    final DataSetObservable mObservable = new DataSetObservable();

    public abstract int getCount();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract View getView(int position, View convertView, ViewGroup parent);

    void registerDataSetObserver(DataSetObserver observer) {
        mObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        mObservable.unregisterObserver(observer);
    }
}
