package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * Laser pointer: a glowing dot follows the finger while it touches the page; nothing is drawn
 * into the page.
 */
public class LaserPointerDrawer extends DrawerBase {
    /**
     * Radius of the dot, in dp; the glow is twice as wide.
     */
    private static final float RADIUS = 6f;

    private final PointF touchPoint = new PointF();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isTouching = false;

    public LaserPointerDrawer() {
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.RED);
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setColor(Color.RED);
        glowPaint.setAlpha(0x50);
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouching = isPointValid(event);
                mapPoint(touchPoint, event);
                drawRequired();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                drawRequired();
                break;
        }
        return mTouchResult;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isTouching) {
            float density = AnnotationDataMgr.getInstance().getDensity();
            float radius = RADIUS * (density > 0 ? density : 1f);
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius * 2, glowPaint);
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius, dotPaint);
        }
    }

    @Override
    public void onMultipleTouch() {
        isTouching = false;
        drawRequired();
    }
}
