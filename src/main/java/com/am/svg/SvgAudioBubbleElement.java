package com.am.svg;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

/**
 * Group drawn as an audio or text bubble tag: a <g> whose id starts with audioBubble, audioTag or
 * textTag. It carries the tag data handed to the page control when the bubble is edited.
 */
public class SvgAudioBubbleElement extends SvgGroupElement {

    private transient BubbleTagData bubbleTagData;

    @Override
    public void copyWithElement(SvgElement source) {
        super.copyWithElement(source);
        if (source instanceof SvgAudioBubbleElement) {
            bubbleTagData = ((SvgAudioBubbleElement) source).bubbleTagData;
        }
    }

    /**
     * Created on first use and kept with the bubble.
     */
    public BubbleTagData getBubbleTagData() {
        if (bubbleTagData == null) {
            bubbleTagData = new BubbleTagData();
        }
        return bubbleTagData;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.AudioBubble;
    }
}
