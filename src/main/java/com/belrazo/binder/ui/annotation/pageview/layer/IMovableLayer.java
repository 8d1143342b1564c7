package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

/**
 * Layer that edits the text of a text element in place.
 */
public interface IMovableLayer {

    void setSelectCallback(SelectCallback selectCallback);

    void setDrawCallback(DrawCallback drawCallback);

    void startEditText(SVGTextareaElement textElement);

    /**
     * Moves and resizes the editor to the element; with sync the editor also re-reads the
     * element's text and style.
     */
    void refreshEditText(boolean sync);

    void showSoftInput();

    void hideSoftInput();

    /**
     * Ends editing and hides the layer.
     */
    void doneEdit();

    void setPageControl(IPageControl pageControl);

    void selectPosition(MotionEvent event);
}
