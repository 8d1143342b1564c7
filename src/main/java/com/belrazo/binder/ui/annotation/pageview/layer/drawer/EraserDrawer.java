package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * Eraser: every committed element the finger passes over is removed. A ring shows the finger.
 */
public class EraserDrawer extends DrawerBase {
    /**
     * Radius of the ring, in dp.
     */
    private static final float RADIUS = 12f;

    private final PointF touchPoint = new PointF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean isTouching = false;

    public EraserDrawer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2f);
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                isTouching = true;
                mapPoint(touchPoint, event);
                if (isPointValid(event)) {
                    mSelectCallback.eraseElementByXY(event.getX(), event.getY());
                }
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
            canvas.drawCircle(touchPoint.x, touchPoint.y, RADIUS * (density > 0 ? density : 1f), paint);
        }
    }

    @Override
    public void onMultipleTouch() {
        isTouching = false;
        drawRequired();
    }
}
