// Stand-in for GreenDroid's PagedAdapter under its scrambled name, with its data-changed call.
package greendroid.widget;

public abstract class f extends PagedAdapter {

    /** The data changed: the PagedView rebuilds its pages. */
    public void a() {
        mObservable.notifyChanged();
    }
}
