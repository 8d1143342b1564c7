package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

/**
 * One tool of the draw layer. A drawer turns touches, in view coordinates, into the element it
 * holds in mSvgElement (being drawn or being edited) and reports through mTouchResult what the
 * layer should do with the touch.
 */
public abstract class DrawerBase implements IDrawerAttributes {

    /**
     * What the layer does after a touch event: whether it was consumed, whether the selection
     * context menu is shown for the element, and whether the gesture ended on the element (so
     * the layer may record the change).
     */
    public static class TouchResult {
        public boolean mIsHandled;
        public boolean mIsShowSelectContextMenu;
        public boolean misReset;
    }

    public SvgElement mSvgElement;
    public TouchResult mTouchResult = new TouchResult();
    public DrawCallback mDrawCallback;
    public SelectCallback mSelectCallback;
    public MovableCallback mMovableCallback;
    public IPageControl mPageControl;
    public int mSignFieldType;
    /**
     * Whether the current gesture drags the selected element's body or one of its handles.
     */
    protected boolean isDragging = false;
    protected boolean isHandleDragging = false;
    /**
     * Where the finger was at the last step of a body drag.
     */
    protected final PointF lastPoint = new PointF();

    /**
     * Attributes for new elements, in page units; the layer keeps every drawer up to date.
     */
    protected Integer mStrokeColor = AnnotationDataMgr.getInstance().getCurrentlySelectedColor();
    protected Integer mFillColor;
    protected float mStrokeWidth = AnnotationDataMgr.getInstance().getStrokeWidth();
    protected float mFontSize = AnnotationDataMgr.getInstance().getFontSize();

    @Override
    public void setStrokeColor(Integer strokeColor) {
        mStrokeColor = strokeColor;
    }

    @Override
    public void setFillColor(Integer fillColor) {
        mFillColor = fillColor;
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        mStrokeWidth = strokeWidth;
    }

    @Override
    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    /**
     * Page units to view pixels at the current zoom.
     */
    protected float getScale() {
        float scale = AnnotationDataMgr.getInstance().getScale();
        return scale > 0 ? scale : 1f;
    }

    /**
     * A second finger went down: a drawing in progress is dropped and a drag stops.
     */
    public void onMultipleTouch() {
    }

    /**
     * Forgets the element and what the current gesture asked the layer to do with it. This may
     * run inside onTouchEvent (a commit while touching), so whether the touch is handled is kept.
     */
    public void reset() {
        mSvgElement = null;
        mTouchResult.mIsShowSelectContextMenu = false;
        mTouchResult.misReset = false;
    }

    /**
     * Redraws the draw layer.
     */
    protected void drawRequired() {
        if (mDrawCallback != null) {
            mDrawCallback.invalidateDrawLayer();
        }
    }

    /**
     * True when the point lies on the page.
     */
    protected boolean isPointValid(float x, float y) {
        RectF pageRect = AnnotationDataMgr.getInstance().getDrawableRectF();
        return pageRect == null || pageRect.contains(x, y);
    }

    protected boolean isPointValid(MotionEvent event) {
        return isPointValid(event.getX(), event.getY());
    }

    /**
     * Stores the touch position in point.
     */
    protected void mapPoint(PointF point, MotionEvent event) {
        point.set(event.getX(), event.getY());
    }

    /**
     * At a touch-down: forgets the last gesture's drag, remembers the point, and grabs the selected
     * element's handle (isHandleDragging) or body (isDragging) under it. False when the touch
     * misses it or nothing is selected.
     */
    protected boolean grabSelected(MotionEvent event) {
        isDragging = false;
        isHandleDragging = false;
        mapPoint(lastPoint, event);
        if (mSvgElement == null) {
            return false;
        }
        if (mSvgElement.testPointInHandles(new PointF(event.getX(), event.getY()))) {
            isHandleDragging = true;
        } else if (mSvgElement.testPointInPath(event.getX(), event.getY())) {
            isDragging = true;
        }
        return isHandleDragging || isDragging;
    }

    /**
     * During a move: resizes the selected element from the grabbed handle (while the finger is
     * on the page) or moves the grabbed selection with the finger. False when nothing is grabbed.
     */
    protected boolean dragSelected(MotionEvent event) {
        if (isHandleDragging && mSvgElement != null) {
            if (isPointValid(event)) {
                mSvgElement.moveHandle(event.getX(), event.getY());
            }
        } else if (isDragging) {
            translateSelection(event.getX() - lastPoint.x, event.getY() - lastPoint.y);
            mapPoint(lastPoint, event);
        } else {
            return false;
        }
        drawRequired();
        return true;
    }

    /**
     * Moves the selection by (dx, dy), kept on the page.
     */
    protected void translateSelection(float dx, float dy) {
        mSvgElement.translateWithLimit(dx, dy);
    }

    public TouchResult onTouchEvent(MotionEvent event) {
        mTouchResult.mIsHandled = false;
        return mTouchResult;
    }

    /**
     * Places a new sign field; only the sign drawer makes them.
     */
    public void addSignField(float x, float y, float width, float height, int fontSize, float aspectRatio) {
    }

    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            mSvgElement.drawSelected(canvas);
        }
    }

    /**
     * True when a committed element may be taken into this drawer for editing.
     */
    public boolean isSelectable() {
        return false;
    }

    /**
     * True when single-finger pan and zoom may run while this tool is active.
     */
    public boolean isSupportGestureDetect() {
        return false;
    }

    /**
     * True when the touch belongs to this drawer rather than to the pan and zoom gestures.
     */
    public boolean isPointValidForElement(MotionEvent event) {
        return event.getPointerCount() == 1 && isPointValid(event);
    }
}
