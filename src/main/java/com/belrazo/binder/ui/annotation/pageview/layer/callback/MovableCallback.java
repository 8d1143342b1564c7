package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;

/**
 * Text editing in the movable layer, driven from the draw layer.
 */
public interface MovableCallback {

    void startEditText(SVGTextareaElement textElement);

    void refreshEditText();

    void showSoftInput();

    void hideSoftInput();

    /**
     * Puts the text cursor at the touch point.
     */
    void selectPosition(MotionEvent event);
}
