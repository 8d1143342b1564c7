package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.RectF;

import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;

/**
 * Ellipse inside the box spanned by the touch-down point and the finger; optionally filled (with
 * the fill color, or the stroke color when none is set).
 */
public class EllipseDrawer extends ShapeDrawer {
    private final boolean filled;

    public EllipseDrawer(boolean filled) {
        this.filled = filled;
    }

    @Override
    protected SvgElement createElement(float x, float y) {
        SvgEllipseElement element = new SvgEllipseElement();
        applyStroke(element, filled);
        element.setCx(x);
        element.setCy(y);
        return element;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
        SvgEllipseElement element = (SvgEllipseElement) mSvgElement;
        RectF box = spannedBox(startX, startY, x, y);
        element.setCx(box.centerX());
        element.setCy(box.centerY());
        element.setRx(box.width() / 2f);
        element.setRy(box.height() / 2f);
    }
}
