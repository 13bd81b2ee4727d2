// Stand-in for GreenDroid's PageIndicator (GreenDroid is not served): a row of dots, the active one marked.
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PageIndicator extends View {

    private int mDotCount;
    private int mActiveDot;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        // Dot count, radius and colors are fixed in code. GreenDroid's PageIndicator reads dot
        // settings and its dot drawable from attributes, which this stub ignores.
        super(context, attrs);
        mRadius = 3 * context.getResources().getDisplayMetrics().density;
    }

    public void setDotCount(int count) {
        mDotCount = Math.max(0, count);
        if (mActiveDot >= mDotCount) {
            mActiveDot = 0;
        }
        requestLayout();
        invalidate();
    }

    public void setActiveDot(int index) {
        if (index >= 0 && index < mDotCount) {
            mActiveDot = index;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (mDotCount * mRadius * 4) + getPaddingLeft() + getPaddingRight();
        int height = (int) (mRadius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = mRadius * 4;
        float x = (getWidth() - mDotCount * step) / 2 + step / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotCount; i++) {
            mPaint.setColor(i == mActiveDot ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * step, y, mRadius, mPaint);
        }
    }
}
