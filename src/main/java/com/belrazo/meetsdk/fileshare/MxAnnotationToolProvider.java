package com.belrazo.meetsdk.fileshare;

/**
 * Annotation tools offered while presenting or watching a share.
 */
public interface MxAnnotationToolProvider {
    enum MxAnnotationType {
        Handwriting,
        Highlight,
        Line,
        Arrow,
        RoundRect,
        Eraser,
        LaserPointer,
        Ellipse,
        Select,
        Text,
        Image,
        Signature,
        AudioBubble,
        UserPointer,
    }
}
