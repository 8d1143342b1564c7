package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.am.svg.SvgRectElement;

/**
 * Rectangle spanned by the touch-down point and the finger; optionally filled (with the fill
 * color, or the stroke color when none is set) and with rounded corners.
 */
public class RectDrawer extends ShapeDrawer {
    /**
     * Corner radius of rounded rectangles, in page units.
     */
    private static final float CORNER_RADIUS = 8f;

    private final boolean filled;
    private final boolean rounded;

    public RectDrawer(boolean filled, boolean rounded) {
        this.filled = filled;
        this.rounded = rounded;
    }

    @Override
    protected SvgElement createElement(float x, float y) {
        SvgRectElement element = new SvgRectElement();
        applyStroke(element, filled);
        if (rounded) {
            element.setRx(CORNER_RADIUS * getScale());
            element.setRy(CORNER_RADIUS * getScale());
        }
        element.setX(x);
        element.setY(y);
        return element;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
        SvgRectElement element = (SvgRectElement) mSvgElement;
        RectF box = spannedBox(startX, startY, x, y);
        element.setX(box.left);
        element.setY(box.top);
        element.setWidth(box.width());
        element.setHeight(box.height());
    }
}
