/*
 * Animates a view's top margin from whatever margin it has when the animation is initialized up to
 * a fixed target, writing the layout params again on each frame. The view's params must be
 * LinearLayout.LayoutParams.
 */
package cn.dordator.lbs.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class MarginTopAnimation extends Animation {
	private int startTopMargin = 0;
	private LinearLayout.LayoutParams layoutParams;
	private int targetTopMargin;
	private View view;

	public MarginTopAnimation() {
	}

	public MarginTopAnimation(View view, int targetTopMargin) {
		this.view = view;
		this.targetTopMargin = targetTopMargin;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// The margin moves linearly and is truncated to int, so going from 20 to 100 gives 20 + 80
		// * 0.5 = 60 at interpolatedTime 0.5.
		layoutParams.topMargin = (int) (startTopMargin + ((targetTopMargin - startTopMargin) * interpolatedTime));
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The start margin is read here rather than in the constructor, so it matches the view as
		// the animation begins.
		layoutParams = (android.widget.LinearLayout.LayoutParams) view
				.getLayoutParams();
		startTopMargin = layoutParams.topMargin;
	}
}
