// Stand-in for GreenDroid's PagedView (GreenDroid is not served): pages side by side, one shown, swiped or scrolled to.
package greendroid.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class PagedView extends ViewGroup {

    public interface OnPagedViewChangeListener {
        void onPageChanged(PagedView pagedView, int previousPage, int newPage);

        /** The user started dragging. */
        void a(PagedView pagedView);

        /** The user stopped dragging. */
        void b(PagedView pagedView);
    }

    private PagedAdapter mAdapter;
    private OnPagedViewChangeListener mListener;
    private int mCurrentPage;
    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private int mDownScrollX;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };

    public PagedView(Context context) {
        this(context, null);
    }

    public PagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
        mListener = listener;
    }

    public void setAdapter(PagedAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    private void populate() {
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // Every page view is built at once and never recycled, since convertView is always
            // null; GreenDroid's PagedView keeps and reuses views only near the current page.
            addView(mAdapter.getView(i, null, this));
        }
        if (mCurrentPage >= count) {
            mCurrentPage = Math.max(0, count - 1);
        }
        scrollTo(mCurrentPage * getWidth(), 0);
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    /** Scrolls smoothly to a page. */
    public void a(int page) {
        goToPage(page, true);
    }

    /** Jumps to a page. */
    public void b(int page) {
        goToPage(page, false);
    }

    private void goToPage(int page, boolean smooth) {
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, count - 1));
        int previous = mCurrentPage;
        mCurrentPage = page;
        int dx = page * getWidth() - getScrollX();
        mScroller.forceFinished(true);
        if (smooth) {
            mScroller.startScroll(getScrollX(), 0, dx, 0, 300);
            invalidate();
        } else {
            scrollTo(page * getWidth(), 0);
        }
        if (previous != page && mListener != null) {
            mListener.onPageChanged(this, previous, page);
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
        }
        if (!mScroller.isFinished()) {
            return;
        }
        scrollTo(mCurrentPage * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownScrollX = getScrollX();
            mDragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
            startDrag();
        }
        return mDragging;
    }

    private void startDrag() {
        mDragging = true;
        mScroller.forceFinished(true);
        getParent().requestDisallowInterceptTouchEvent(true);
        if (mListener != null) {
            mListener.a(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownScrollX = getScrollX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag();
                }
                if (mDragging) {
                    int max = (getChildCount() - 1) * getWidth();
                    int x = mDownScrollX + (int) (mDownX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, max)), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    int page = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
                    if (velocity > 500 && page == mCurrentPage) {
                        page--;
                    } else if (velocity < -500 && page == mCurrentPage) {
                        page++;
                    }
                    mDragging = false;
                    if (mListener != null) {
                        mListener.b(this);
                    }
                    goToPage(page, true);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
