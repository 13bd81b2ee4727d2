// Stand-in for GreenDroid's SegmentedBar (GreenDroid is not served): a row of checkable segments, one checked.
package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

public class SegmentedBar extends LinearLayout {

    public interface OnSegmentChangeListener {
        void onSegmentChange(int newSegmentIndex, int oldSegmentIndex, boolean validated);
    }

    private OnSegmentChangeListener mListener;
    /** the host's switcher, kept apart so the app's listener does not replace it */
    OnSegmentChangeListener mHostListener;
    private int mCurrentSegment = -1;

    public SegmentedBar(Context context) {
        this(context, null);
    }

    public SegmentedBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnSegmentChangeListener(OnSegmentChangeListener listener) {
        mListener = listener;
    }

    /** Adds a segment; its checkable button is returned. */
    public CheckBox addSegment(String title) {
        final CheckBox segment = new CheckBox(getContext());
        segment.setText(title);
        segment.setGravity(Gravity.CENTER);
        segment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(segments().indexOf(segment), true);
            }
        });
        addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return segment;
    }

    private java.util.List<CheckBox> segments() {
        java.util.List<CheckBox> list = new java.util.ArrayList<CheckBox>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof CheckBox) {
                list.add((CheckBox) getChildAt(i));
            }
        }
        return list;
    }

    public int getSegmentCount() {
        return segments().size();
    }

    public void setCurrentSegment(int index) {
        select(index, false);
    }

    private void select(int index, boolean clicked) {
        java.util.List<CheckBox> segments = segments();
        if (index < 0 || index >= segments.size()) {
            return;
        }
        for (int i = 0; i < segments.size(); i++) {
            segments.get(i).setChecked(i == index);
        }
        int old = mCurrentSegment;
        mCurrentSegment = index;
        if (mHostListener != null) {
            mHostListener.onSegmentChange(index, old, clicked);
        }
        if (mListener != null) {
            mListener.onSegmentChange(index, old, clicked);
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        mCurrentSegment = -1;
    }
}
