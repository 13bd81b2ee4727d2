// Stand-in for the Baidu map SDK's ItemizedOverlay (a map renderer, not rebuilt): takes its items from the subclass.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    protected final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    public static Drawable boundCenterBottom(Drawable drawable) {
        drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(),
                drawable.getIntrinsicWidth() / 2, 0);
        return drawable;
    }

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    protected abstract Item createItem(int index);

    public abstract int size();
}
