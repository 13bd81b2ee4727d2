/*
 * Rectangle shape that draws only its left, top and right edges as lines in the list divider
 * colour, leaving the bottom open.
 */
package cn.dordator.lbs.widget.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.RectShape;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.UIHelper;

public class ListItemRectShape extends RectShape {

	private final Context context;

	public ListItemRectShape(Context context) {
		this.context = context;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		RectF rectF = rect();
		// Stroke is one density pixel; drawLines takes four floats per segment, so the twelve
		// values below are three segments, with right and bottom coordinates pulled in by the
		// stroke width.
		float strokeWidth = UIHelper.dipToPixel(1);
		paint.setColor(context.getResources().getColor(R.color.list_divider));
		paint.setStrokeWidth(strokeWidth);
		// left
		canvas.drawLines(new float[] { rectF.left, rectF.bottom - strokeWidth,
				rectF.left, rectF.top,

				// top
				rectF.left, rectF.top, rectF.right - strokeWidth, rectF.top,

				// right
				rectF.right - strokeWidth, rectF.top, rectF.right - strokeWidth,
				rectF.bottom - strokeWidth }, paint);
	}
}
