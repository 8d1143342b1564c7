/*
 * A HorizontalScrollView that leaves touch events with its child during a pinch, on a single tap
 * or double tap, or when the OnHScrollListener says it cannot scroll; in every other case the
 * platform decides whether to intercept. Every constructor builds both detectors, and
 * onInterceptTouchEvent feeds them. IllegalArgumentException from the superclass touch handling is
 * caught. Each resize lays the first child out to fill the view.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.belrazo.util.Log;

/**
 * scroll view
 */
public class HScroller extends HorizontalScrollView {

    private static final String TAG = HScroller.class.getSimpleName();
	
	private ScaleGestureDetector		scaleGestureDetector;
	private OnHScrollListener scrollListener;
	
	protected GestureDetector mGestureDetector;

	public HScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		this.initScaleGestureDetector(context);
	}

	public HScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		this.initScaleGestureDetector(context);
	}

	public HScroller(Context context) {
		super(context);
		
		this.initScaleGestureDetector(context);		
	}

	public void setOnHScrollListener(OnHScrollListener l) {
		scrollListener = l;
	}
	
	/**
	 * All three constructors call this. onInterceptTouchEvent uses both detectors without null
	 * checks, so any new constructor must call it too.
	 */
	protected void initScaleGestureDetector(Context context){
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());

		mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
	}
	
    /**
     * Returns null when there are no children. Otherwise it casts the first child, so a child that
     * is not a ViewGroup throws ClassCastException.
     */
    protected ViewGroup getFirstChid(){
    	if (getChildCount()==0) {
    		return null;
    	}
    	
    	ViewGroup vLayout = (ViewGroup)getChildAt(0);
    	return vLayout;
    }
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean bRet = false;

        final int oldAction = ev.getAction();

		// The listener veto is checked first, so while canScroll returns false the detectors
		// receive none of these events.
		if (scrollListener != null && !scrollListener.canScroll(this))
			return false;

		// During a pinch, returning false leaves the gesture with the child instead of turning it
		// into a horizontal scroll.
		if (scaleGestureDetector.onTouchEvent(ev)) {
			if (scaleGestureDetector.isInProgress()) {
				return false;
			}
		}
		
		// GestureListener returns true for a completed single tap or a double tap, so those events
		// go on to the child and are not intercepted.
		if (mGestureDetector.onTouchEvent(ev))
		{
            return false;
		}
		
		// If the superclass throws, bRet stays false and the event is not intercepted.
		try {
			bRet = super.onInterceptTouchEvent(ev);	
		} catch (IllegalArgumentException e) {
			;
		}
        Log.d(TAG, "MXHScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);

        return bRet;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean bRet = false;
		try {
            final int oldAction = ev.getAction();
			bRet = super.onTouchEvent(ev);
            Log.d(TAG, "MXHScrollView", "ScrollView onTouchEvent bRet=" + bRet + " ev=" + ev.getAction() + " oldAction=" + oldAction);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "MXHScrollView", "e=" + e.getMessage());
			return false;
		}
		
		return bRet;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	    Log.d(TAG, "HScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());

		if (getChildCount()>0) {
			ViewGroup vLayout = (ViewGroup)getChildAt(0);
			if (vLayout.getWidth()==0)
			{
				int lHeight = vLayout.getHeight();
			}
		}
		
		// Forces the child to exactly w by h at the origin after each resize, regardless of its
		// measured size.
		ViewGroup vLayout = (ViewGroup)getFirstChid();
		if (vLayout!=null) {
			vLayout.layout(0, 0, w, h);
		}
		
	}
	

	public interface OnHScrollListener {
		boolean canScroll(HScroller scrollView);

	}

	public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			return true;
		}

	}
	
	public class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "", "VScrollView onDoubleTap");
			return true;
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "", "VScrollView onSingleTapUp");
			return true;
			
		}


	}
}
