package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Paint;

import com.am.svg.SvgElement;
import com.am.svg.SvgPointsElement;

/**
 * Freehand pen: each stroke becomes a smoothed path through the touch points and is committed
 * when the finger is lifted.
 */
public class PointsDrawer extends ShapeDrawer {

    @Override
    protected SvgElement createElement(float x, float y) {
        SvgPointsElement element = new SvgPointsElement();
        applyStroke(element);
        element.setStrokeCap(Paint.Cap.ROUND);
        element.addPoint(x, y);
        return element;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
        ((SvgPointsElement) mSvgElement).addPoint(x, y);
    }

    @Override
    protected boolean isCommitOnUp() {
        return true;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }
}
