/*
 * Draws a straight line by dragging: the shared shape drawer calls createElement on touch-down and
 * updateElement on each move, and only the end point follows the finger.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Paint;

import com.am.svg.SvgElement;
import com.am.svg.SvgLineElement;

/**
 * Straight line from the touch-down point to the finger.
 */
public class LineDrawer extends ShapeDrawer {

    @Override
    protected SvgElement createElement(float x, float y) {
        SvgLineElement element = new SvgLineElement();
        applyStroke(element);
        element.setStrokeCap(Paint.Cap.ROUND);
        element.setX1(x);
        element.setY1(y);
        // Both ends start at the touch-down point, a zero-length line that ShapeDrawer drops on
        // lift unless it grows past MIN_SIZE.
        element.setX2(x);
        element.setY2(y);
        return element;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
        SvgLineElement element = (SvgLineElement) mSvgElement;
        element.setX2(x);
        element.setY2(y);
    }
}
