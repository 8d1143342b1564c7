package com.belrazo.binder.ui.annotation.pageview;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.annotation.pageview.layer.BackgroundLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.ILayer;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of a page view made of stacked layers. Pinch zoom, pan, double tap and single tap are
 * detected here and offered to the layers in mLayers order; a tap stops at the first layer that
 * acts on it. Subclasses decide which touches reach the detectors.
 */
public abstract class PageViewBase extends FrameLayout {

    protected List<ILayer> mLayers = new ArrayList<>();
    protected boolean mEditMode = false;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Zoom reached by the pinch in progress, used when no layer reports its own.
     */
    private float gestureScale = 1f;

    public PageViewBase(Context context) {
        super(context);
        init();
    }

    public PageViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PageViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    /**
     * Feeds the pinch detector; always consumes the event.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Feeds the pan and tap detector while no pinch is in progress.
     */
    protected void detectGeneralGesture(MotionEvent event) {
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
    }

    private float getCurrentScale() {
        for (ILayer layer : mLayers) {
            if (layer instanceof BackgroundLayer) {
                return ((BackgroundLayer) layer).getScale();
            }
        }
        return gestureScale;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            gestureScale = getCurrentScale();
            for (ILayer layer : mLayers) {
                layer.onScaleBegin();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            gestureScale = getCurrentScale() * detector.getScaleFactor();
            for (ILayer layer : mLayers) {
                layer.scaleTo(gestureScale, detector.getFocusX(), detector.getFocusY(), 0f);
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            for (ILayer layer : mLayers) {
                layer.onScaleEnd();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;
            for (ILayer layer : mLayers) {
                handled |= layer.scrollBy(-distanceX, -distanceY);
            }
            return handled;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            for (ILayer layer : mLayers) {
                if (layer.doubleTap(e.getX(), e.getY())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            for (ILayer layer : mLayers) {
                if (layer.onSingleTapConfirmed(e.getX(), e.getY())) {
                    return true;
                }
            }
            return false;
        }
    }
}
