package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

/**
 * Audio bubble tool. Bubbles are recorded by the page control: a touch on an empty part of the
 * page, unless it just ends a selection, asks it for a new one. Existing bubbles are selected,
 * moved and resized like shapes.
 */
public class AudioBubbleDrawer extends ShapeDrawer {

    @Override
    protected SvgElement createElement(float x, float y) {
        if (!isCommittedOnTouch) {
            mPageControl.createAudioBubble(new BubbleTagData());
        }
        return null;
    }

    @Override
    protected void updateElement(float startX, float startY, float x, float y) {
    }
}
