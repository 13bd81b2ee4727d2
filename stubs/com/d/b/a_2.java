// Stand-in for a badge view library under its scrambled name (not served): a small count shown over a target view.
package com.d.b;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

public class a_2 extends TextView {

    private int position = 2;
    private int horizontalMargin;
    private int verticalMargin;

    /** Wraps target in a frame that also holds the badge; the badge starts hidden. */
    public a_2(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(pad * 2);
        setBackgroundDrawable(background);
        setVisibility(GONE);
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout frame = new FrameLayout(context);
            frame.addView(target);
            frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            parent.addView(frame, index, params);
        }
        applyLayout();
    }

    /** 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre. */
    public void setBadgePosition(int badgePosition) {
        position = badgePosition;
        applyLayout();
    }

    /** The margins from the target's edges. */
    public void a(int horizontal, int vertical) {
        horizontalMargin = horizontal;
        verticalMargin = vertical;
        applyLayout();
    }

    /** Shows the badge, with the in-animation when given. */
    public void a(Animation animIn, Animation animOut) {
        // The out-animation is ignored and the badge is only shown; the library's method with
        // these two animations toggles, hiding the badge with the out-animation when it is already
        // shown.
        setVisibility(VISIBLE);
        if (animIn != null) {
            startAnimation(animIn);
        }
    }

    private void applyLayout() {
        if (!(getLayoutParams() instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        switch (position) {
            case 1:
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case 3:
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 4:
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 5:
                lp.gravity = Gravity.CENTER;
                break;
            default:
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        // All four sides get these margins, whatever the position; the library's badge sets only
        // the two sides at its corner and none at the centre.
        lp.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        setLayoutParams(lp);
    }
}
