// Stand-in for markupartist's ActionBar (not served): a bar with a home action, a title and action buttons.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBar extends LinearLayout {

    /** An action: its icon, and what a tap does. */
    public abstract static class AbstractAction {
        final int drawable;

        public AbstractAction(int drawable) {
            this.drawable = drawable;
        }

        public abstract void a();
    }

    /** The action under its scrambled name. */
    public abstract static class a_2 extends AbstractAction {
        public a_2(int drawable) {
            super(drawable);
        }
    }

    private final ImageButton homeButton;
    private final TextView titleView;
    private final LinearLayout actions;

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(0x2b, 0x6c, 0xb0));
        homeButton = new ImageButton(context);
        homeButton.setBackgroundColor(Color.TRANSPARENT);
        homeButton.setVisibility(GONE);
        addView(homeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine();
        titleView.setPadding(16, 0, 16, 0);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        actions = new LinearLayout(context);
        addView(actions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    private ImageButton bind(ImageButton button, final AbstractAction action) {
        button.setImageResource(action.drawable);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.a();
            }
        });
        return button;
    }

    public void setHomeAction(AbstractAction action) {
        bind(homeButton, action).setVisibility(VISIBLE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /** Adds an action button. */
    public void a(AbstractAction action) {
        // Each action is a bare, transparent ImageButton built here and added straight to the
        // actions row; the library inflates its own item layout for each action instead.
        ImageButton button = new ImageButton(getContext());
        button.setBackgroundColor(Color.TRANSPARENT);
        actions.addView(bind(button, action), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /** Removes every action button. */
    public void a() {
        actions.removeAllViews();
    }
}
