package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImageElement;

/**
 * Drawer for shapes drawn by dragging. Dragging on the page draws a new element from the touch-down
 * point to the finger. A drawn or selected element stays selected: dragging its body moves it,
 * dragging a handle resizes it, and touching elsewhere commits it (and, for selectable tools,
 * selects the committed element of this tool under the finger).
 */
public abstract class ShapeDrawer extends DrawerBase {
    /**
     * A drawn shape smaller than this (in both directions, view pixels) is dropped.
     */
    private static final float MIN_SIZE = 5f;

    private final PointF startPoint = new PointF();
    protected boolean isCreating = false;
    /**
     * True when the current touch began by committing the selected element.
     */
    protected boolean isCommittedOnTouch = false;

    /**
     * A new element at the point with the current attributes, or null when this tool does not
     * draw.
     */
    protected abstract SvgElement createElement(float x, float y);

    /**
     * Stretches the element being drawn from the start point to (x, y).
     */
    protected abstract void updateElement(float startX, float startY, float x, float y);

    /**
     * Freehand tools commit each stroke as soon as the finger is lifted.
     */
    protected boolean isCommitOnUp() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    /**
     * A new color also recolors the selected shape; a filled shape is filled in it as well.
     */
    @Override
    public void setStrokeColor(Integer strokeColor) {
        super.setStrokeColor(strokeColor);
        if (canRestyle()) {
            mSvgElement.setStrokeColor(strokeColor);
            if (mSvgElement.getFillColor() != null && strokeColor != null) {
                mSvgElement.setFillColor(strokeColor);
            }
            drawRequired();
        }
    }

    /**
     * Only a color is passed on to the selected shape; clearing the fill applies to new shapes.
     */
    @Override
    public void setFillColor(Integer fillColor) {
        super.setFillColor(fillColor);
        if (fillColor != null && canRestyle()) {
            mSvgElement.setFillColor(fillColor);
            drawRequired();
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        super.setStrokeWidth(strokeWidth);
        if (canRestyle()) {
            mSvgElement.setStrokeWidth(strokeWidth * getScale());
            mSvgElement.generatePath();
            drawRequired();
        }
    }

    /**
     * True when a selected shape takes attribute changes; images and groups do not.
     */
    private boolean canRestyle() {
        return mSvgElement != null && !isCreating
                && !(mSvgElement instanceof SvgImageElement) && !(mSvgElement instanceof SvgGroupElement);
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        mTouchResult.mIsHandled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isCreating = false;
                isCommittedOnTouch = false;
                if (grabSelected(event)) {
                    break;
                }
                if (mSvgElement != null) {
                    mDrawCallback.onDrawFinished();
                    isCommittedOnTouch = true;
                }
                if (isSelectable() && mSelectCallback.selectElementByXY(x, y) && mSvgElement != null) {
                    isDragging = true;
                    break;
                }
                if (isPointValid(x, y)) {
                    mSvgElement = createElement(x, y);
                    if (mSvgElement != null) {
                        isCreating = true;
                        startPoint.set(x, y);
                        mSvgElement.generatePath();
                        drawRequired();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSvgElement == null) {
                    break;
                }
                if (isCreating) {
                    if (isPointValid(x, y)) {
                        updateElement(startPoint.x, startPoint.y, x, y);
                        mSvgElement.generatePath();
                        drawRequired();
                    }
                } else {
                    dragSelected(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mSvgElement == null) {
                    break;
                }
                if (isCreating) {
                    isCreating = false;
                    if (isCommitOnUp()) {
                        mDrawCallback.onDrawFinished();
                        break;
                    }
                    RectF bounds = mSvgElement.getBoundingRect();
                    if (bounds.width() < MIN_SIZE && bounds.height() < MIN_SIZE) {
                        mSvgElement = null;
                        drawRequired();
                        break;
                    }
                }
                isDragging = false;
                isHandleDragging = false;
                mTouchResult.mIsShowSelectContextMenu = true;
                mTouchResult.misReset = true;
                drawRequired();
                break;
            case MotionEvent.ACTION_CANCEL:
                onMultipleTouch();
                break;
        }
        return mTouchResult;
    }

    @Override
    public void onMultipleTouch() {
        if (isCreating) {
            mSvgElement = null;
            isCreating = false;
            drawRequired();
        }
        isDragging = false;
        isHandleDragging = false;
    }

    @Override
    public void reset() {
        super.reset();
        isCreating = false;
        isDragging = false;
        isHandleDragging = false;
    }

    @Override
    public boolean isPointValidForElement(MotionEvent event) {
        return event.getPointerCount() == 1 && (isPointValid(event) || isCreating || isDragging || isHandleDragging);
    }

    /**
     * Applies the current stroke (scaled to the view) to a new element.
     */
    protected void applyStroke(SvgElement element) {
        element.setStrokeColor(mStrokeColor);
        element.setStrokeWidth(mStrokeWidth * getScale());
    }

    /**
     * Applies the current stroke and, to a filled shape, the fill color (or the stroke color when
     * none is set).
     */
    protected void applyStroke(SvgElement element, boolean filled) {
        applyStroke(element);
        if (filled) {
            element.setFillColor(mFillColor != null ? mFillColor : mStrokeColor);
        }
    }

    /**
     * The box spanned by the touch-down point and the finger.
     */
    protected static RectF spannedBox(float startX, float startY, float x, float y) {
        return new RectF(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
    }
}
