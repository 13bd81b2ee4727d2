/*
 * A labelled row: the label, subtitle, border type and orientation are read from XML attributes
 * into fields, and onViewInflated copies them into the text1 and text2 views and applies the
 * border background. The setters after that update the view and the matching field together, so
 * the getters read the stored fields and not the views.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.dordator.lbs.R;

public class GJRowLabel extends CombinedBaseView {
    String label;
    String subtitle;
    /**
     * Border type codes used by setBorderType: 1 is the first row, 2 the last row, 3 a single row,
     * and any other value gives the plain preference background.
     */
    int borderType = 3;

    public GJRowLabel(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttributes(attrs, 0);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        setGravity(Gravity.CENTER);

        // defStyle is always 0 from the only constructor here; the TypedArray is recycled once all
        // values are read.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GJRowLabel, defStyle, 0);

        label = a.getString(R.styleable.GJRowLabel_rowLabel);
        subtitle = a.getString(R.styleable.GJRowLabel_rowSubtitle);
        borderType = a.getInt(R.styleable.GJRowLabel_borderType, 3);
        // rowOrientation defaults to 0 and goes straight to setOrientation, where 0 is
        // LinearLayout.HORIZONTAL.
        int ori = a.getInt(R.styleable.GJRowLabel_rowOrientation, 0);
        setOrientation(ori);
        a.recycle();
    }

    @Override
    protected void onViewInflated(Context context) {
        super.onViewInflated(context);
        query.find(android.R.id.text1).text(label);
        query.find(android.R.id.text2).text(subtitle);
        setBorderType(borderType);
    }

    public void setBorderType(int type) {
        borderType = type;
        switch (type) {
            case 1:
                query.background(R.drawable.sic_preference_first);
                break;
            case 2:
                query.background(R.drawable.sic_preference_last);
                break;
            case 3:
                query.background(R.drawable.sic_preference_single);
                break;
            default:
                query.background(R.drawable.sic_preference);
        }
    }

    /**
     * A null text is stored as an empty string, so subtitle is never null after this call even if
     * the XML attribute was missing.
     */
    public void setText(CharSequence text) {
        if (text == null) {
            text = "";
        }
        query.find(android.R.id.text2).text(text);
        subtitle = text.toString();
    }

    /**
     * Returns "" for both a null and an empty subtitle, so callers never get null.
     */
    public String getText() {
        if (TextUtils.isEmpty(subtitle)) {
            return "";
        }
        return subtitle;
    }

    public void setLabel(String label) {
        if (label == null) {
            label = "";
        }
        // The assignment inside the call stores the field and fills text1 in one step.
        query.find(android.R.id.text1).text(this.label = label);
    }

    public String getLabel() {
        if (TextUtils.isEmpty(label)) {
            return "";
        }
        return label;
    }

    public TextView getLabelView() {
        return query.find(android.R.id.text1).getTextView();
    }

    public TextView getTextView() {
        return query.find(android.R.id.text2).getTextView();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_row_lable;
    }

}
