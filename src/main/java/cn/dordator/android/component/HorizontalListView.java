package cn.dordator.android.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import cn.dordator.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/**
 * HorizontalListView is a substitute of HorizontalScrollView which lets
 * you scroll a list of items horizontally.
 * This works using the Adapter pattern like ListView and is optimized 
 * for adding in large number of items
 *
 */
public class HorizontalListView extends AdapterView 
{

    public interface OnScrollListener
    {
        /**
         * Invoked at the end of every layout pass, including each step of a scroll or fling.
         */
        public void onScroll();
    }
		  /** Adapter used to map data to views*/
	protected ListAdapter   adapter;

	/** Index of the left most view that is displayed on the screen*/
	private int             leftIndex       = -1;
	
	/** Index of the right most view that is displayed on the screen*/
	private int             rightIndex      = 0;
	
	/** A delegate that listens to events triggered by this view*/
    private AdapterView.OnItemSelectedListener      onItemSelectedListener;
    private AdapterView.OnItemClickListener         onItemClickListener;
    private AdapterView.OnItemLongClickListener     onItemLongClickListener;
    private OnScrollListener                        onScrollListener;
    // Index of currently selected item
    private int 		    selectedPosition = 0;
	// Width of individual views if set
	private int 			childWidth = 0;
	
	// Height of individual views if set
	private int				childHeight = 0;
	
	/** Scroller used to flings the view*/
	private Scroller        scroller;
	
	/** Current scroll position. Increments in the left fling direction*/
	protected int           currentX;
	
	private int lastX;
	
	/** GestureDetector used to detect events from MotionEvent */
	private GestureDetector gestureDetector;
	
	/** Maximum possible left scroll range */
	private int             maxX            = Integer.MAX_VALUE;
	
	/** Leftedge distance on the screen*/
	private int             displayOffset   = 0;
	
	/** Let's the user flag/unflag the dataset has changed. This allows him to reset the views and start fresh*/
	private boolean         dataChanged     = false;
	
	/** Container for recyling views*/
	private Queue<View>     recycler        = new LinkedList<View>();
	
    @Override
    public Adapter getAdapter()
    {
      return adapter;
    }

    /**
     * Creates a new HorizontalListView
     * @param context   The context of the application
     * @param attrs     The attributes specified in the XML file
     */
    public HorizontalListView( Context context, AttributeSet attrs )
    {
      super( context, attrs );
      TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.HorizontalListView, 0, 0 );
      childWidth = a.getDimensionPixelSize( R.styleable.HorizontalListView_itemWidth, childWidth );
      childHeight = a.getDimensionPixelSize( R.styleable.HorizontalListView_itemHeight, childHeight );
      a.recycle();
      reset();
    }

    /**
     * Resets the views in this list as well as the internal variables
     */
    synchronized private void reset()
    {
      // The children always cover adapter positions leftIndex + 1 through rightIndex - 1.
      // leftIndex is the next position to add on the left and rightIndex the next on the right.
      // The pair -1 and 0 means no children.
      leftIndex = -1;
      rightIndex = 0;
      displayOffset = 0;
      lastX = 0;
      currentX = 0;
      maxX = Integer.MAX_VALUE;
      scroller = new Scroller( getContext() );
      gestureDetector = new GestureDetector( getContext(), gestureListener );
    }


    @Override
    public void setOnItemSelectedListener( AdapterView.OnItemSelectedListener listener )
    {
      onItemSelectedListener = listener;
    }

    @Override
    public void setOnItemClickListener( AdapterView.OnItemClickListener listener )
    {
      onItemClickListener = listener;
    }

    @Override
    public void setOnItemLongClickListener( AdapterView.OnItemLongClickListener listener )
    {
      onItemLongClickListener = listener;
    }

    @Override
    public View getSelectedView()
    {
      View ret = null;
      for( int i = 0; i < this.getChildCount(); i++ )
      {
        View iChild = this.getChildAt( i );
        if( iChild.isSelected() )
        {
          return iChild;
        }
      }
      // A selected view may already be detached. The recycler is searched as well so it can still
      // be deselected.
      Iterator<View> iter = recycler.iterator();
      while( iter.hasNext() )
      {
        View iRecycle = iter.next();
        if( iRecycle.isSelected() )
        {
          ret = iRecycle;
          break;
        }
      }
      return ret;
    }

    @Override
    public void setAdapter( Adapter adap )
    {
      setAdapter( ( ListAdapter ) adap );
    }

    public void setAdapter( ListAdapter adap )
    {
      if( adapter != null )
      {
        adapter.unregisterDataSetObserver( dataObserver );
      }
      adapter = adap;
      // adap must not be null. setAdapter(Adapter) casts, so a non-ListAdapter throws
      // ClassCastException.
      adapter.registerDataSetObserver( dataObserver );
      resetList();
    }
    
    public void setOnScrollListener( OnScrollListener l )
    {
      onScrollListener = l;
    }
    
    synchronized private void resetList()
    {
      reset();
      this.removeAllViewsInLayout();
      requestLayout();
    }

    @Override
    synchronized public int getFirstVisiblePosition()
    {
      int ret = 0;
      Rect iFrame = new Rect();
      int count = getChildCount();

      for( int i = 0; i < count; i++ )
      {
        View iChild = getChildAt(i);
        int iLeft = iChild.getLeft();
        int iRight = iChild.getRight();
        iFrame.set( iLeft, iChild.getTop(), iRight, iChild.getBottom() );
        // This will only return the left-most child in view left-bounds
        if(iFrame.contains( 2, 2 ))
        {
          ret = leftIndex + 1 + i;
          break;
        }
      }
      return ret;
    }

    @Override
    public int getLastVisiblePosition()
    {
      return getFirstVisiblePosition() + getChildCount() - 1;
    }

    @Override
    public void setSelection( int position )
    {
      // Change the selected position
      selectedPosition = position;
      
      // Deselect the current child
      View currentSelectedView = getSelectedView();
      if(currentSelectedView != null)
      {
        currentSelectedView.setSelected( false );
      }
      
      // Maps an adapter position to a child index. A position left of the screen gives a negative
      // index, and one right of it makes getChildAt return null. Either way no child is selected.
      int newSelectedViewIndex = selectedPosition - leftIndex - 1;

      // check if its within screen bounds
      if(newSelectedViewIndex  >= 0)
      {
        View newSelectedChild = getChildAt( newSelectedViewIndex );
        if(newSelectedChild != null)
          newSelectedChild.setSelected( true );
      }
    }

    @Override
    public int getSelectedItemPosition()
    {
      return selectedPosition;
    }

    @Override
    public Object getSelectedItem()
    {
      return adapter.getItem( getSelectedItemPosition() );
    }

    /**
     * Add the view to the layout
     * @param child The view to be added
     * @param index The position at which to add the child, or -1 to add it at the end
     */
    private void addChildInLayout(View child, int index )
    {
        LayoutParams params = child.getLayoutParams();
        if( params == null)
        {
            params = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
        }

        addViewInLayout( child, index, params, true );
    }

    @Override
    synchronized protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
      super.onLayout( changed, l, t, r, b );

      if( adapter == null )
      {
        return;
      }

      if( dataChanged )
      {
        // reset() zeroes lastX, so it is saved first. After a data change, layout rebuilds from
        // scratch but starts from the old scroll position.
        int oldCurrentX = lastX; // Keep the scroll position if the data has changed.
        reset();
        removeAllViewsInLayout();
        currentX = oldCurrentX;
        dataChanged = false;
      }

      // Update current x if scroller is running
      if(scroller.computeScrollOffset())
      {
        int scrollx = scroller.getCurrX();
        currentX = scrollx;
      }

      // Keep currentX in bounds
      if(currentX <= 0)
      {
        currentX = 0;
        scroller.forceFinished(true);
      }
      if(currentX >= maxX)
      {
        currentX = maxX;
        scroller.forceFinished(true);
      }

      // Offset for left motion
      int dx = lastX - currentX;
      
      // Remove views from the left side of the container and add to recycler
      View leftChild = getChildAt(0);
      while(leftChild != null )
      {
        int childRight = leftChild.getRight();
        // If this child is so far to the left that it's outside of our bounds, remove and recycle it, then load the next left view.
        if( childRight + dx <= 0 )
        {
          // displayOffset is the left edge of child 0. Adding the removed child's width keeps the
          // remaining children at their screen positions.
          displayOffset += leftChild.getMeasuredWidth();
          recycler.offer( leftChild );
          removeViewInLayout( leftChild );
          ++leftIndex;
          leftChild = getChildAt( 0 );
        }
        else
        {
          break;
        }
      }
      
      // Remove views from the right side of the container and add to recycler
      View rightChild = getChildAt( getChildCount() - 1 );
      while( rightChild != null )
      {
        int childLeft = rightChild.getLeft();
        // If this child is so far to the right that it's outside of our bounds, remove and recycle it, then load the next right view.
        if( childLeft + dx >= getWidth() )
        {
          recycler.offer( rightChild );
          removeViewInLayout( rightChild );
          --rightIndex;
          rightChild = getChildAt( getChildCount() - 1 );
        }
        else
        {
          break;
        }
      }
      
      // add views to the right side if there's any space available
      View rightmostChild = getChildAt( getChildCount() - 1 );
      int offset = 0;
      if( rightmostChild != null )
      {
        offset = rightmostChild.getRight();
      }
      while( offset + dx < getWidth() && rightIndex < adapter.getCount() )
      {
        // Detached children are reused as convertView. When the recycler is empty, poll() returns
        // null and the adapter creates a new view.
        View newRight = adapter.getView( rightIndex, recycler.poll(), this );
        if(rightIndex == selectedPosition)
          newRight.setSelected( true );
        else
          newRight.setSelected( false );

        addChildInLayout( newRight, -1 );
        // A width of 0 means not set: the child then gets an unbounded AT_MOST width. Height is
        // either the configured value or exactly this view's height.
        newRight.measure( childWidth != 0 ? MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY ) : MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE, MeasureSpec.AT_MOST ),
            childHeight != 0 ? MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY ) : MeasureSpec.makeMeasureSpec( this.getHeight(), MeasureSpec.EXACTLY ) );
        offset += newRight.getMeasuredWidth();
        if( rightIndex == adapter.getCount() - 1 )
        {
          // maxX is the content width minus the view width. offset is the right edge of the last
          // item before dx is applied, so lastX + offset is that edge in scroll coordinates. For
          // example, with lastX 0, items totalling 900 px and a 480 px view, maxX is 420. Until
          // the last item has been measured, maxX stays Integer.MAX_VALUE and scrolling right is
          // unbounded.
          maxX = lastX + offset - getWidth();
        }
        if( maxX < 0 )
        {
          // Content narrower than the view gives a negative value. It is clamped to 0, so no
          // scrolling is possible.
          maxX = 0;
        }
        ++rightIndex;
      }
      
      // Add views to the left side if there's any space available
      View leftMostChild = getChildAt( 0 );
      offset = 0;
      if( leftMostChild != null )
      {
        offset = leftMostChild.getLeft();
      }
      while( offset + dx > 0 && leftIndex >= 0 )
      {
        View newLeft = adapter.getView( leftIndex, recycler.poll(), this );
        if( leftIndex == selectedPosition )
          newLeft.setSelected( true );
        else
          newLeft.setSelected( false );
        // Index 0 keeps child order equal to adapter order. Positions derived as leftIndex + 1 + i
        // depend on that order.
        addChildInLayout( newLeft, 0 );
        newLeft.measure( childWidth != 0 ? MeasureSpec.makeMeasureSpec( childWidth, MeasureSpec.EXACTLY ) : MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE, MeasureSpec.AT_MOST ),
            childHeight != 0 ? MeasureSpec.makeMeasureSpec( childHeight, MeasureSpec.EXACTLY ) : MeasureSpec.makeMeasureSpec( this.getHeight(), MeasureSpec.EXACTLY ) );
        offset -= newLeft.getMeasuredWidth();
        --leftIndex;
        displayOffset -= newLeft.getMeasuredWidth();
      }
      
      // Layout the children
      if( getChildCount() > 0 )
      {
        // dx is added to displayOffset exactly once per pass. All children are then placed edge to
        // edge starting from it, so their sizes must come from the measure calls above.
        displayOffset += dx;
        int left = displayOffset; // Keep the reference to the left within the local variable
          for( int i = 0; i < getChildCount(); i++ )
          {
            View child = getChildAt( i );
          int childWidth = child.getMeasuredWidth();
          child.layout( left, 0, left + childWidth, child.getMeasuredHeight() );
          left += childWidth;
        }
      }
      
      lastX = currentX;
      
      
      // Keep requesting layouts while a fling is still running
      if(!scroller.isFinished())
      {
        // Scroller only computes positions when asked. This re-posts a layout about every 10 ms
        // while a fling runs, and each pass reads the next offset.
        postDelayed( new Runnable() {
          @Override
          public void run()
          {
            requestLayout();
          }
        }, 10 );
      }
      
      if(onScrollListener != null)
      {
        // Called on every layout pass, so it also fires for each fling step.
        onScrollListener.onScroll();
      }
    }

    @Override
    public boolean dispatchTouchEvent( MotionEvent ev )
    {
        boolean handled = super.dispatchTouchEvent( ev );
        // Both the children and the gesture detector see every event. The event counts as handled
        // if either one consumes it.
        return gestureDetector.onTouchEvent( ev ) | handled;
    }

    /**
     * Recreates the horizontal list view
     */
    private DataSetObserver dataObserver = new DataSetObserver()
            {
        public void onChanged()
        {
          synchronized( HorizontalListView.this )
          {
            // Only a flag is set here. The rebuild happens in onLayout under the same lock,
            // keeping the scroll position.
            dataChanged = true;
          }
          invalidate();
          requestLayout();
        }
        
        public void onInvalidated()
        {
          // Unlike onChanged, this discards the scroll position and starts again at the first
          // item.
          resetList();
          invalidate();
          requestLayout();
        }        
            };

    /**
     * Starts a fling gesture
     * @param velocityX The initial velocity of the fling (X) measured in pixels per second.
     */
    protected final boolean fling(float velocityX)
    {
    	synchronized(this)
    	{
    		// The velocity is negated: a leftward fling (negative velocityX) increases currentX.
    		// The fling is bounded to 0..maxX.
    		scroller.fling( currentX, 0, (int) -velocityX, 0, 0, maxX, 0, 0 );
    	}
    	requestLayout();

    	return true;
    }

    /**
     * Stops the fling gesture
     */
    protected final boolean stopFling()
    {
    	scroller.forceFinished( true );
    	return true;
    }

    /**
     * Listens to different gestures
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onDown( MotionEvent e )
      {
        // Returning true from onDown is what lets the detector go on to report scroll and fling.
        // Touching also halts a running fling.
        return HorizontalListView.this.stopFling();
      }
      
      @Override
      public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
      {
        return HorizontalListView.this.fling( velocityX );
      }
      
      public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
      {
        synchronized( HorizontalListView.this )
        {
          // distanceX is positive when the finger moves left, which scrolls toward higher
          // positions. The same lock as onLayout guards currentX.
          currentX += (int) distanceX;
        }
        requestLayout();
        
        return true;
      }
      
      public boolean onSingleTapConfirmed( MotionEvent e )
      {
        Rect frame = new Rect();
        for( int i = 0; i < HorizontalListView.this.getChildCount(); i++ )
        {
          View child = HorizontalListView.this.getChildAt( i );
          int left = child.getLeft();
          int right = child.getRight();
          frame.set( left, child.getTop(), right, child.getBottom() );
          if( frame.contains( ( int ) e.getX(), ( int ) e.getY() ) )
          {
            if( onItemClickListener != null )
            {
              onItemClickListener.onItemClick( HorizontalListView.this, child, leftIndex + 1 + i, adapter.getItemId( leftIndex + 1 + i ) );
            }
            
            if( onItemSelectedListener != null )
            {
              onItemSelectedListener.onItemSelected( HorizontalListView.this, child, leftIndex + 1 + i, adapter.getItemId( leftIndex + 1 + i ) );
            }
            break;
          }
          
        }
        return true;
      }
      
      public void onLongPress( MotionEvent e ) 
      {
        Rect frame = new Rect();
        int count = HorizontalListView.this.getChildCount();

        for( int i = 0; i < count; i++ )
        {
          View child = HorizontalListView.this.getChildAt( i );
          int left = child.getLeft();
          int right = child.getRight();
          frame.set( left, child.getTop(), right, child.getBottom() );
          if( frame.contains( ( int ) e.getX(), ( int ) e.getY() ) )
          {
            if( onItemLongClickListener != null )
            {
              onItemLongClickListener.onItemLongClick( HorizontalListView.this, child, leftIndex + 1 + i, adapter.getItemId( i + ( leftIndex + 1 ) ) );
            }
            break;
          }
        }
      };
    };   
}
