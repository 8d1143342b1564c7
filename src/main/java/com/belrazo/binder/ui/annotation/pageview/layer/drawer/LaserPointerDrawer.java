package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * Laser pointer: a glowing dot follows the finger while it touches the page; nothing is drawn
 * into the page.
 */
public class LaserPointerDrawer extends FingerMarkDrawer {
    /**
     * Radius of the dot, in dp; the glow is twice as wide.
     */
    private static final float RADIUS = 6f;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LaserPointerDrawer() {
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(Color.RED);
        glowPaint.setStyle(Paint.Style.FILL);
        glowPaint.setColor(Color.RED);
        glowPaint.setAlpha(0x50);
    }

    @Override
    protected boolean onFinger(MotionEvent event) {
        return isPointValid(event);
    }

    @Override
    public void draw(Canvas canvas) {
        if (isTouching) {
            float radius = dp(RADIUS);
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius * 2, glowPaint);
            canvas.drawCircle(touchPoint.x, touchPoint.y, radius, dotPaint);
        }
    }
}
