package com.belrazo.binder.ui.annotation.pageview.common;

/**
 * Drawing attributes applied to new annotations and to the element being edited.
 */
public interface IDrawerAttributes {

    /**
     * A null color means no stroke.
     */
    void setStrokeColor(Integer strokeColor);

    /**
     * A null color means no fill.
     */
    void setFillColor(Integer fillColor);

    void setStrokeWidth(float strokeWidth);

    void setFontSize(float fontSize);
}
