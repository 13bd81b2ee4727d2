// Stand-in for GreenDroid's LoaderActionBarItem under its scrambled name: an icon that gives way to a spinner while loading.
package greendroid.widget;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class d extends ActionBarItem {

    private ImageButton mButton;
    private ProgressBar mProgressBar;

    @Override
    protected View createItemView() {
        FrameLayout frame = new FrameLayout(mContext);
        frame.setClickable(true);
        mButton = new ImageButton(mContext);
        mButton.setBackgroundColor(Color.TRANSPARENT);
        mButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mButton.setImageDrawable(mDrawable);
        mButton.setClickable(false);
        mButton.setFocusable(false);
        frame.addView(mButton);
        mProgressBar = new ProgressBar(mContext);
        mProgressBar.setVisibility(View.GONE);
        frame.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    @Override
    protected void onDrawableChanged() {
        mButton.setImageDrawable(mDrawable);
    }

    /** Shows the spinner (true) or the icon (false). */
    public void a(boolean loading) {
        c();
        mButton.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
