/*
 * Reuses the freehand pen's stroke handling, but starts from the stored highlight color and weight
 * and lowers the alpha of every new stroke so the page shows through.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * Highlighter: a freehand stroke in a translucent color, starting from the highlight defaults.
 */
public class HighlightDrawer extends PointsDrawer {
    private static final int HIGHLIGHT_ALPHA = 0x66;

    public HighlightDrawer() {
        mStrokeColor = AnnotationDataMgr.getInstance().getHighlightColor();
        mStrokeWidth = AnnotationDataMgr.getInstance().getHighlightWeight();
    }

    @Override
    protected SvgElement createElement(float x, float y) {
        SvgElement element = super.createElement(x, y);
        // Set after the base call has applied the stroke color, which makes each new stroke
        // translucent.
        element.setStrokeAlpha(HIGHLIGHT_ALPHA);
        return element;
    }
}
