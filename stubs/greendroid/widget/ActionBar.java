// Stand-in for GreenDroid's ActionBar (GreenDroid is not served): a bar with a home button, a title and items that call back.
package greendroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dordator.lbs.R;

import java.util.ArrayList;
import java.util.List;

public class ActionBar extends LinearLayout {

    public enum Type {
        /** home button, title, items */
        Normal,
        /** the application's icon as home button, title, items */
        Dashboard,
        /** title and items only */
        Empty
    }

    public interface OnActionBarListener {
        /** position is an item's index, or -1 for the home button */
        void a(int position);
    }

    private Type mType = Type.Normal;
    private OnActionBarListener mOnActionBarListener;
    private ImageButton mHomeButton;
    private Drawable mHomeDrawable;
    private TextView mTitleView;
    private CharSequence mTitle;
    private final List<ActionBarItem> mItems = new ArrayList<ActionBarItem>();

    private final OnClickListener mClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnActionBarListener == null) {
                return;
            }
            if (v == mHomeButton) {
                mOnActionBarListener.a(-1);
                return;
            }
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).c() == v) {
                    mOnActionBarListener.a(i);
                    return;
                }
            }
        }
    };

    public ActionBar(Context context) {
        this(context, null);
    }

    /**
     * The attribute set goes only to LinearLayout. GreenDroid's ActionBar reads its type and title
     * from styled attributes, but this stub takes neither from them and picks the type only from
     * the tag.
     */
    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The background is a fixed color here, where GreenDroid's ActionBar takes its look from
        // the theme's action bar style.
        setBackgroundColor(Color.rgb(0x2b, 0x6c, 0xb0));
        // a layout picks the Dashboard type with android:tag="dashboard"
        if ("dashboard".equals(getTag())) {
            mType = Type.Dashboard;
        }
        build();
    }

    private void build() {
        removeAllViews();
        Context context = getContext();
        int height = getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height);
        mHomeButton = new ImageButton(context);
        mHomeButton.setId(R.id.gd_action_bar_home_item);
        mHomeButton.setBackgroundColor(Color.TRANSPARENT);
        mHomeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (mHomeDrawable == null) {
            int icon = context.getApplicationInfo().icon;
            mHomeDrawable = getResources().getDrawable(
                    mType == Type.Dashboard && icon != 0 ? icon : R.drawable.gd_action_bar_home);
        }
        mHomeButton.setImageDrawable(mHomeDrawable);
        mHomeButton.setOnClickListener(mClickHandler);
        mHomeButton.setVisibility(mType == Type.Empty ? GONE : VISIBLE);
        addView(mHomeButton, new LayoutParams(height, height));

        mTitleView = new TextView(context);
        mTitleView.setId(R.id.gd_action_bar_title);
        mTitleView.setTextColor(Color.WHITE);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setSingleLine();
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setGravity(Gravity.CENTER_VERTICAL);
        mTitleView.setPadding(height / 4, 0, height / 4, 0);
        mTitleView.setText(mTitle);
        addView(mTitleView, new LayoutParams(0, height, 1));

        for (ActionBarItem item : mItems) {
            addItemView(item);
        }
    }

    private void addItemView(ActionBarItem item) {
        View view = item.c();
        if (view.getParent() != null) {
            ((LinearLayout) view.getParent()).removeView(view);
        }
        view.setOnClickListener(mClickHandler);
        int height = getResources().getDimensionPixelSize(R.dimen.gd_action_bar_height);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, height));
    }

    public void setType(Type type) {
        if (type != mType) {
            mType = type;
            mHomeDrawable = null;
            build();
        }
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setOnActionBarListener(OnActionBarListener listener) {
        mOnActionBarListener = listener;
    }

    /** Replaces the bar's home item and title with a layout's (same ids); the items follow it. */
    public void setCustomLayout(int layoutId) {
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutId, this);
        View home = findViewById(R.id.gd_action_bar_home_item);
        if (home instanceof ImageButton) {
            mHomeButton = (ImageButton) home;
            mHomeButton.setOnClickListener(mClickHandler);
        }
        View title = findViewById(R.id.gd_action_bar_title);
        if (title instanceof TextView) {
            mTitleView = (TextView) title;
            mTitleView.setText(mTitle);
        }
        for (ActionBarItem item : mItems) {
            addItemView(item);
        }
    }

    public <T extends ActionBarItem> T newActionBarItem(Class<T> klass) {
        try {
            T item = klass.getDeclaredConstructor().newInstance();
            item.mActionBar = this;
            item.mContext = getContext();
            return item;
        } catch (Exception e) {
            throw new IllegalArgumentException("The given klass must have a default constructor", e);
        }
    }

    public ActionBarItem addItem(ActionBarItem.Type type) {
        return addItem(ActionBarItem.createWithType(this, type));
    }

    public ActionBarItem addItem(ActionBarItem.Type type, int itemId) {
        return addItem(ActionBarItem.createWithType(this, type), itemId);
    }

    public ActionBarItem addItem(ActionBarItem item) {
        return addItem(item, View.NO_ID);
    }

    /**
     * This stub appends any number of items, while GreenDroid's ActionBar caps how many items a
     * bar holds and refuses any beyond that cap.
     */
    public ActionBarItem addItem(ActionBarItem item, int itemId) {
        if (item != null) {
            item.mItemId = itemId;
            mItems.add(item);
            addItemView(item);
        }
        return item;
    }

    public ActionBarItem getItem(int position) {
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    public void removeItem(int position) {
        if (position >= 0 && position < mItems.size()) {
            removeView(mItems.remove(position).c());
        }
    }

    public void removeItem(ActionBarItem item) {
        removeItem(mItems.indexOf(item));
    }
}
