/*
 * On ACTION_DOWN it picks one mode: grabSelected may take the touch, or a touch inside a group's
 * bounds drags the group. Otherwise any existing selection is committed through onDrawFinished,
 * and then a hit selects an element or an empty point starts a rectangle. ACTION_MOVE either lets
 * dragSelected move the selection or grows the rectangle. ACTION_UP turns the rectangle into a
 * selection and sets flags that make DrawLayer show the menu and record the edit. The dragging
 * flags and the reused mTouchResult are shared with DrawerBase.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

import java.util.ArrayList;
import java.util.List;

/**
 * Select tool. A touch on a committed element selects it; dragging on an empty part of the page
 * draws a selection rectangle that selects every element it meets. The selection is moved by
 * dragging it and resized from the handles of a single element; a touch elsewhere commits it.
 */
public class SelectDrawer extends DrawerBase {
    /**
     * A selection rectangle smaller than this (view pixels) selects nothing.
     */
    private static final float MIN_SIZE = 5f;

    /**
     * The elements selected together by a rectangle.
     */
    public List<SvgElement> mSvgElements = new ArrayList<>();

    /**
     * Corner where the rectangle started; selectRect is rebuilt from it on each move.
     */
    private final PointF startPoint = new PointF();
    private final RectF selectRect = new RectF();
    /**
     * Dashed gray outline of the rectangle being dragged.
     */
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only while a selection rectangle is being drawn; draw and ACTION_UP depend on it.
     */
    private boolean isSelecting = false;

    public SelectDrawer() {
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.GRAY);
        rectPaint.setStrokeWidth(2f);
        rectPaint.setPathEffect(new DashPathEffect(new float[]{10f, 10f}, 0));
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Every event is reported handled, so this tool consumes all touches.
        mTouchResult.mIsHandled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isSelecting = false;
                // When grabSelected returns true the down event ends here, and the selection is
                // neither committed nor replaced.
                if (grabSelected(event)) {
                    break;
                }
                // A single selected element is committed before the touch can select anything
                // else.
                if (mSvgElement != null) {
                    mDrawCallback.onDrawFinished();
                } else if (!mSvgElements.isEmpty()) {
                    // A touch inside the group's union bounds starts a drag; a touch outside
                    // commits the group.
                    if (getSelectionBounds().contains(x, y)) {
                        isDragging = true;
                        break;
                    }
                    mDrawCallback.onDrawFinished();
                }
                // If the touch selects an element, dragging starts at once so one gesture can pick
                // and move it; otherwise a valid point starts a zero-size rectangle.
                if (mSelectCallback.selectElementByXY(x, y) && mSvgElement != null) {
                    isDragging = true;
                } else if (isPointValid(x, y)) {
                    isSelecting = true;
                    startPoint.set(x, y);
                    selectRect.set(x, y, x, y);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The rectangle grows only when dragSelected did not move a selection; min and max
                // keep it ordered, so dragging from (100,100) to (40,160) gives (40,100,100,160).
                if (!dragSelected(event) && isSelecting) {
                    selectRect.set(Math.min(startPoint.x, x), Math.min(startPoint.y, y),
                            Math.max(startPoint.x, x), Math.max(startPoint.y, y));
                    drawRequired();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isSelecting) {
                    isSelecting = false;
                    // Either side reaching 5 pixels is enough, so a 3 by 8 drag selects while a 3
                    // by 3 tap does not; the rectangle is copied because this one is emptied next.
                    if (selectRect.width() >= MIN_SIZE || selectRect.height() >= MIN_SIZE) {
                        mSelectCallback.selectElementByRect(new RectF(selectRect));
                    }
                    selectRect.setEmpty();
                }
                isDragging = false;
                isHandleDragging = false;
                // Whenever anything is selected after the gesture, DrawLayer is asked to show the
                // menu and check for an edit.
                if (mSvgElement != null || !mSvgElements.isEmpty()) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                    mTouchResult.misReset = true;
                }
                drawRequired();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel drops the rectangle and any drag without selecting anything.
                onMultipleTouch();
                break;
        }
        return mTouchResult;
    }

    /**
     * Union of the bounds of the selected elements.
     */
    public RectF getSelectionBounds() {
        // Starts empty when there is no single element; union with an empty rectangle takes the
        // other one, so the result spans the group alone.
        RectF bounds = new RectF();
        if (mSvgElement != null) {
            bounds.set(mSvgElement.getBounds());
        }
        for (SvgElement element : mSvgElements) {
            bounds.union(element.getBounds());
        }
        return bounds;
    }

    @Override
    protected void translateSelection(float dx, float dy) {
        RectF limit = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (!mSvgElements.isEmpty() && limit != null) {
            // A group stops as one box at the page's edge, so its members keep their layout.
            RectF bounds = getSelectionBounds();
            // For example, with the limit's left at 0, bounds' left at 10 and dx -30, dx becomes
            // -10 and the group stops at the edge.
            dx = Math.max(limit.left - bounds.left, Math.min(dx, limit.right - bounds.right));
            dy = Math.max(limit.top - bounds.top, Math.min(dy, limit.bottom - bounds.bottom));
        }
        if (mSvgElement != null) {
            mSvgElement.translateWithLimit(dx, dy);
        }
        for (SvgElement element : mSvgElements) {
            element.translate(dx, dy);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Group members get the selected look on top of whatever the base class drew.
        for (SvgElement element : mSvgElements) {
            element.drawSelected(canvas);
        }
        if (isSelecting) {
            canvas.drawRect(selectRect, rectPaint);
        }
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void onMultipleTouch() {
        // Ends the gesture but keeps the selection.
        isSelecting = false;
        isDragging = false;
        isHandleDragging = false;
        selectRect.setEmpty();
        drawRequired();
    }

    @Override
    public void reset() {
        // Unlike onMultipleTouch, this also drops the group selection.
        super.reset();
        mSvgElements.clear();
        onMultipleTouch();
    }
}
