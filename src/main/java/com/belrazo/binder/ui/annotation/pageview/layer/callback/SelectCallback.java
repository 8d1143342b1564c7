package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.graphics.RectF;

import com.am.svg.SvgElement;

/**
 * Selection and erasing of committed elements, in view coordinates.
 */
public interface SelectCallback {

    /**
     * Moves the element under the point into the draw layer for editing; false when none is hit.
     */
    boolean selectElementByXY(float x, float y);

    /**
     * Like selectElementByXY, for elements of a form group.
     */
    boolean selectGroupElementByXY(float x, float y);

    void selectElementByRect(RectF rectF);

    void doubleTapSelect(SvgElement element);

    boolean isAllElementSigned();

    void eraseElementByXY(float x, float y);

    void eraseElementById(String elementId);
}
