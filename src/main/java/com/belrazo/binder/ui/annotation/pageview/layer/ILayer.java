package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * One layer of the annotation view. Gestures are offered to every layer; the boolean results say
 * whether the layer acted on them. Coordinates are view coordinates.
 */
public interface ILayer {

    /**
     * Zooms to the given scale (1 = page fitted to the view) around the focus point, animated
     * over durationMs (0 = at once).
     */
    boolean scaleTo(float scale, float focusX, float focusY, float durationMs);

    /**
     * Moves the content by (dx, dy).
     */
    boolean scrollBy(float dx, float dy);

    boolean doubleTap(float x, float y);

    boolean rotate(int degree);

    boolean onSingleTapConfirmed(float x, float y);

    void onScaleBegin();

    void onScaleEnd();

    /**
     * Page size in page units, after rotation.
     */
    void setPageSize(float width, float height);

    /**
     * Told whenever the page-to-view matrix changes.
     */
    interface MatrixListener {
        void onDisplayMatrixChanged(Matrix matrix);
    }
}
