/*
 * Holder for one quick action's icon and label, plus a weak reference to a view.
 */
package cn.dordator.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Quick action item
 */
public class QuickAction {
    public Drawable icon;
    public CharSequence label;
    WeakReference<View> viewRef;
}
