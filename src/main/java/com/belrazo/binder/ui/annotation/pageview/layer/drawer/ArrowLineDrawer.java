package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;

/**
 * Arrow from the touch-down point to the finger: a two-point path turned into an arrow, filled
 * with the fill color (the stroke color when none is set).
 */
public class ArrowLineDrawer extends ShapeDrawer {

    @Override
    protected SvgElement createElement(float x, float y) {
        return toArrow(x, y, x, y);
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
        mSvgElement = toArrow(startX, startY, x, y);
    }

    private SvgElement toArrow(float startX, float startY, float x, float y) {
        SvgPathElement line = new SvgPathElement();
        applyStroke(line);
        line.setFillColor(mFillColor != null ? mFillColor : mStrokeColor);
        line.addSegment(new SvgPathSegMoveTo(startX, startY));
        line.addSegment(new SvgPathSegLineTo(x, y));
        return line.toArrow();
    }
}
