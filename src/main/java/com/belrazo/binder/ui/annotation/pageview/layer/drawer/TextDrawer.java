package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.am.svg.SVGTextareaElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.TextTagData;

/**
 * Text tool. A tap on a text annotation opens it for editing, a tap elsewhere on the page places
 * a new text box and opens the editor; while a text is edited, a tap outside it commits it.
 */
public class TextDrawer extends DrawerBase {
    /**
     * A touch that moves further than this (view pixels) is a pan, not a tap.
     */
    private static final float TAP_SLOP = 10f;
    /**
     * Height of a new text box relative to its font size.
     */
    private static final float LINE_HEIGHT = 1.5f;

    private final PointF downPoint = new PointF();
    private boolean isTap = false;
    private TextTagData textTagData;

    /**
     * Style for new texts; also applied to the text being edited.
     */
    public void setTextTagData(TextTagData tagData) {
        textTagData = tagData;
        if (tagData != null && mSvgElement instanceof SVGTextareaElement) {
            ((SVGTextareaElement) mSvgElement).applyTextTagData(tagData);
            mSvgElement.generatePath();
            drawRequired();
        }
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        mTouchResult.mIsHandled = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mapPoint(downPoint, event);
                isTap = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(x - downPoint.x) > TAP_SLOP || Math.abs(y - downPoint.y) > TAP_SLOP) {
                    isTap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!isTap) {
                    break;
                }
                isTap = false;
                if (mSvgElement != null) {
                    if (mSvgElement.testPointInPath(x, y)) {
                        mMovableCallback.selectPosition(event);
                        mMovableCallback.showSoftInput();
                    } else {
                        mDrawCallback.onDrawFinished();
                    }
                } else if (mSelectCallback.selectElementByXY(x, y) && mSvgElement != null) {
                    mDrawCallback.editSelectedElement();
                } else if (isPointValid(x, y)) {
                    mSvgElement = createText(x, y);
                    mMovableCallback.startEditText((SVGTextareaElement) mSvgElement);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                isTap = false;
                break;
        }
        return mTouchResult;
    }

    /**
     * An empty text box at the point in the current text style; sizes are scaled to the view.
     */
    private SVGTextareaElement createText(float x, float y) {
        float scale = getScale();
        float fontSize = mFontSize;
        SVGTextareaElement element = new SVGTextareaElement();
        if (textTagData != null) {
            element.applyTextTagData(textTagData);
            element.setStrokeWidth(textTagData.mStrokeWidth * scale);
            if (textTagData.mFontSize > 0) {
                fontSize = textTagData.mFontSize;
            }
        } else {
            element.setFillColor(AnnotationDataMgr.getInstance().getFontColor());
            element.setFontname(AnnotationDataMgr.getInstance().getFontFamily());
            element.setStrokeWidth(0);
        }
        element.setWeight(fontSize * scale);
        element.setX(x);
        element.setY(y);
        element.setHeight(fontSize * scale * LINE_HEIGHT);
        element.setContents("");
        element.generatePath();
        return element;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isSupportGestureDetect() {
        return mSvgElement == null;
    }

    @Override
    public void onMultipleTouch() {
        isTap = false;
    }
}
