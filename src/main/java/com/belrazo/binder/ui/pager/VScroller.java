/*
 * Lets a vertical scroll view scroll while its children still receive every touch.
 * onInterceptTouchEvent runs each event through a scale detector and a gesture detector and stores
 * whether this view should scroll, but never intercepts. dispatchTouchEvent then reuses that
 * stored result, or computes it when no intercept ran. It feeds the event to onTouchEvent itself
 * if dispatch did not already do so. An optional OnVScrollListener can veto scrolling, and the
 * first child is resized to match the view.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.belrazo.util.Log;

/**
 * scroll view
 */
public class VScroller extends ScrollView {

    private static final String TAG = "VScroller";

	private ScaleGestureDetector		scaleGestureDetector;
	private OnVScrollListener scrollListener;
	
	protected GestureDetector mGestureDetector;

	private boolean mFedInIntercept;
	private boolean mInterceptResult;
	private boolean mOnTouchCalled;

	public VScroller(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
		this.initScaleGestureDetector(context);
	}

	public VScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		this.initScaleGestureDetector(context);
	}

	public VScroller(Context context) {
		super(context);
		
		this.initScaleGestureDetector(context);		
	}
	
	/**
	 * Returns false when the listener vetoes, while a pinch is in progress, or when the gesture
	 * detector reports a single or double tap; otherwise it returns true. A veto returns before
	 * either detector sees the event, so their tracking skips that event.
	 */
	private boolean shouldInterceptTouch(MotionEvent ev) {
        if (scrollListener != null && !scrollListener.canScroll(this))
            return false;

        if (scaleGestureDetector.onTouchEvent(ev)) {
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
        }

        if (mGestureDetector.onTouchEvent(ev))
        {
            return false;
        }
        return true;
    }

	public void setOnVScrollListener(OnVScrollListener l) {
		scrollListener = l;
	}
	
	/**
	 * The scale listener accepts every scale start, so the detector goes on to track a pinch and
	 * isInProgress can become true.
	 */
	protected void initScaleGestureDetector(Context context){
		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureListener());

		mGestureDetector = new GestureDetector(context, new GestureListener(), null, true);
	}
	
    protected ViewGroup getFirstChid(){
    	if (getChildCount()==0) {
    		return null;
    	}
    	
    	ViewGroup vLayout = (ViewGroup)getChildAt(0);
    	return vLayout;
    }
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mOnTouchCalled = true;
		boolean bRet = false;
		// An IllegalArgumentException from the superclass is swallowed, and the event is then
		// reported as unhandled.
		try {
			bRet = super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
			;
		}
        Log.d(TAG, "MXScrollView", "ScrollView onTouchEvent bRet=" + bRet);
		return bRet;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
        // feed the gesture detectors; the result is kept for dispatchTouchEvent
        mInterceptResult = shouldInterceptTouch(ev);
        mFedInIntercept = true;

        boolean bRet = super.onInterceptTouchEvent(ev);
        Log.d(TAG, "MXScrollView", "ScrollView onInterceptTouchEvent bRet=" + bRet + " ev=" + ev.getAction());

        // Always returns false, so children keep getting every event; the superclass result is
        // only logged.
        return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Both flags are reset on every dispatch, so the checks below reflect only this event.
		mFedInIntercept = false;
		mOnTouchCalled = false;
		boolean bRet = super.dispatchTouchEvent(ev);
        Log.d(TAG, "MXScrollView", "ScrollView dispatchTouchEvent bRet=" + bRet + " ev=" + ev.getAction());
		if (bRet) {
            // Example: a child consumes a move event, so super never reaches onTouchEvent here; if
            // the intercept step stored true, the call below still scrolls this view.
            boolean bInterceptTouch = mFedInIntercept ? mInterceptResult : shouldInterceptTouch(ev);
            if (bInterceptTouch && !mOnTouchCalled)
            {
                onTouchEvent(ev);
            }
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
        Log.d(TAG, "VScrollView", "onSizeChanged width=" + getWidth() + " height=" + getHeight());
        Log.d(TAG, "VScrollView", "onSizeChanged w:h=(" + w + ":" + h + ") oldwh=(" + oldw + ":" + oldh);
        ViewGroup vLayout = (ViewGroup)getFirstChid();
		if (vLayout!=null) {
			// Forces the first child to exactly the new width and height, anchored at the origin.
			vLayout.layout(0, 0, w, h);
		}
	}
	

	public interface OnVScrollListener {
		/**
		 * Asked on every touch before the detectors run; returning false stops this view from
		 * scrolling for that event.
		 */
		boolean canScroll(VScroller scrollView);

	}

	public class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			return true;
		}

	}
	
	/**
	 * Both callbacks return true, marking taps as consumed, which makes shouldInterceptTouch leave
	 * those events to the children.
	 */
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
