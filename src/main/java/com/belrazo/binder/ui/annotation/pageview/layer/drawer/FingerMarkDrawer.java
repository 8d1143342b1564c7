package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * A tool that follows the finger with a mark while it touches the page and draws no element.
 */
public abstract class FingerMarkDrawer extends DrawerBase {

    protected final PointF touchPoint = new PointF();
    protected boolean isTouching = false;

    /**
     * The finger went down or moved; returns whether the mark is shown.
     */
    protected abstract boolean onFinger(MotionEvent event);

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                mapPoint(touchPoint, event);
                isTouching = onFinger(event);
                drawRequired();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onMultipleTouch();
                break;
        }
        return mTouchResult;
    }

    /**
     * dp to view pixels.
     */
    protected float dp(float value) {
        float density = AnnotationDataMgr.getInstance().getDensity();
        return value * (density > 0 ? density : 1f);
    }

    @Override
    public void onMultipleTouch() {
        isTouching = false;
        drawRequired();
    }
}
