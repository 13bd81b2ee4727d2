/*
 * A LinearLayout with one extra drawable state, state_state1, which setState1 switches so that
 * state-based drawables can react.
 */
package cn.dordator.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.dordator.R;

public class CustomStateView extends LinearLayout
{

	private static final int[] stateAttrs = new int[] { R.attr.state_state1 };

	private boolean state1 = false;

	public CustomStateView(Context context)
	{
		super(context);
	}

	public CustomStateView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setState1(boolean state1)
	{
		this.state1 = state1;
		refreshDrawableState();
		invalidate();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// One extra slot is reserved for the merged attribute. setState1 calls
		// refreshDrawableState, so this runs again with the new flag.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (this.state1)
		{
			mergeDrawableStates(drawableState, stateAttrs);
		}
		return drawableState;
	}

}
