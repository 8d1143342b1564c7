package com.belrazo.binder.ui.annotation.model;

/**
 * Annotation tools. Each svg element reports the tool that draws and edits it.
 */
public enum ShapeDrawStyle {
    None,
    Select,
    Points,
    Highlight,
    Line,
    ArrowLine,
    Rect,
    FilledRect,
    FilledRoundRect,
    Ellipse,
    FilledEllipse,
    Text,
    Image,
    Signature,
    AudioBubble,
    Eraser,
    LaserPointer,
    UserPointer,
    Sign
}
