package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Eraser: every committed element the finger passes over is removed. A ring shows the finger.
 */
public class EraserDrawer extends FingerMarkDrawer {
    /**
     * Radius of the ring, in dp.
     */
    private static final float RADIUS = 12f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EraserDrawer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2f);
    }

    @Override
    protected boolean onFinger(MotionEvent event) {
        if (isPointValid(event)) {
            mSelectCallback.eraseElementByXY(event.getX(), event.getY());
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        if (isTouching) {
            canvas.drawCircle(touchPoint.x, touchPoint.y, dp(RADIUS), paint);
        }
    }
}
