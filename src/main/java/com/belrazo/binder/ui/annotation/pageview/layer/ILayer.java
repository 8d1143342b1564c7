package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * One layer of the annotation view. Gestures are offered to every layer; the boolean results say
 * whether the layer acted on them. Coordinates are view coordinates. A layer ignores what it does
 * not override.
 */
public interface ILayer {

    /**
     * Zooms to the given scale (1 = page fitted to the view) around the focus point, animated
     * over durationMs (0 = at once).
     */
    default boolean scaleTo(float scale, float focusX, float focusY, float durationMs) {
        return false;
    }

    /**
     * Moves the content by (dx, dy).
     */
    default boolean scrollBy(float dx, float dy) {
        return false;
    }

    default boolean doubleTap(float x, float y) {
        return false;
    }

    default boolean rotate(int degree) {
        return false;
    }

    default boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    default void onScaleBegin() {
    }

    default void onScaleEnd() {
    }

    /**
     * Page size in page units, after rotation.
     */
    default void setPageSize(float width, float height) {
    }

    /**
     * Told whenever the page-to-view matrix changes.
     */
    interface MatrixListener {
        void onDisplayMatrixChanged(Matrix matrix);
    }
}
