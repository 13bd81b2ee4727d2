// Stand-in for GreenDroid's NormalActionBarItem (GreenDroid is not served): an action bar item shown as an image button.
package greendroid.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class NormalActionBarItem extends ActionBarItem {

    @Override
    protected View createItemView() {
        ImageButton button = new ImageButton(mContext);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setImageDrawable(mDrawable);
        return button;
    }

    @Override
    protected void onDrawableChanged() {
        ((ImageButton) mItemView).setImageDrawable(mDrawable);
    }
}
