package com.am.svg;

/**
 * Holder of the touch phases used when an element is dragged or resized by a handle.
 */
public class PageSVGElement {

    public enum DetailTouchPhase {
        TouchInsideHandle,
        TouchUpperLeftHandle,
        TouchUpperMiddleHandle,
        TouchUpperRightHandle,
        TouchMiddleLeftHandle,
        TouchMiddleRightHandle,
        TouchLowerMiddleHandle,
        TouchLowerRightHandle
    }
}
