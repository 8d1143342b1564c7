package com.belrazo.binder.ui.annotation.pageview.layer.callback;

/**
 * Calls from the draw layer and its drawers back to the annotation view.
 */
public interface DrawCallback {

    /**
     * The element being drawn or edited is done and goes to the svg layer.
     */
    void onDrawFinished();

    void invalidateDrawLayer();

    /**
     * Opens the editor that fits the selected element (text input, signature, date, ...).
     */
    void editSelectedElement();

    boolean isMovableLayerVisible();
}
