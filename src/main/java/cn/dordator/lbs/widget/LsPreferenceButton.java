/*
 * Button whose background is picked from preference-style drawables by border type, so a column of
 * buttons can look like one grouped list with first, middle and last rows. The type comes from the
 * borderType XML attribute or from setBorderType.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import cn.dordator.lbs.R;

/**
 * Preference风格的按钮
 */
public class LsPreferenceButton extends Button {

	public final static int BORDER_MIDDLE = 0;
	public final static int BORDER_FIRST = 1;
	public final static int BORDER_LAST = 2;
	public final static int BORDER_SINGLE = 3;
	public final static int BORDER_NONE = 4;

	protected int borderType = BORDER_SINGLE;

	public LsPreferenceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs, 0);
	}

	public LsPreferenceButton(Context context) {
		super(context);
		applyAttributes(null, 0);
	}

	private void applyAttributes(AttributeSet attrs, int defStyle) {
		// Without attributes setBorderType is not called, so borderType reads BORDER_SINGLE while
		// the background stays the Button's own.
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.LsPreferenceButton, defStyle, 0);
			setBorderType(a.getInt(R.styleable.LsPreferenceButton_borderType, BORDER_SINGLE));
			a.recycle();
		}
	}

	public void setBorderType(int type) {
		borderType = type;
		switch (borderType) {
		case BORDER_MIDDLE:
			setBackgroundResource(R.drawable.sic_preference);
			break;
		case BORDER_FIRST:
			setBackgroundResource(R.drawable.sic_preference_first);
			break;
		case BORDER_LAST:
			setBackgroundResource(R.drawable.sic_preference_last);
			break;
		case BORDER_NONE:
			setBackgroundResource(R.drawable.sic_preference_none);
			break;
		// Any value outside the five constants falls through to the single-row background, yet
		// borderType still stores the value passed in.
		default:
		case BORDER_SINGLE:
			setBackgroundResource(R.drawable.sic_preference_single);
			break;
		}
	}

	public int getBorderType() {
		return borderType;
	}
}
