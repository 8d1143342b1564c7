/*
 * Declares the contract for a layer that draws and edits SVG annotation elements on a page, on top
 * of the general layer and drawer-attribute contracts. Callers supply draw, select and movable
 * callbacks and a page control, choose a shape tool, and pass raw touch events through
 * handleTouchEvent. They then read back the element or elements currently being edited.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;

import java.util.List;

public interface IDrawLayer extends ILayer, IDrawerAttributes {

    void setDrawCallback(DrawCallback drawCallback);

    void setSelectCallback(SelectCallback selectCallback);

    void setMovableCallback(MovableCallback movableCallback);

    void setShapeDrawTool(ShapeDrawStyle drawStyle);

    /**
     * Variant of setShapeDrawTool with an extra flag named for clearing the highlighter; how the
     * flag is applied is left to each implementation.
     */
    void setShapeDrawTool(ShapeDrawStyle drawStyle, boolean clearHighlighter);

    ShapeDrawStyle getShapeDrawTool();

    void editSelectedElement(SvgElement elem, List<SvgElement> children);

    void editSelectedElement(List<SvgElement> svgElementList);

    void clear();

    void setPageControl(IPageControl pageControl);

    void resetDrawer();

    void addImage(String imagePath);

    //get current edit svg element
    SvgElement getCurrentSvgElement();

    List<SvgElement> getCurrentSvgElements();

    boolean isSupportGestureDetect();

    boolean handleTouchEvent(MotionEvent event);

    void onAudioBubbleSaved(BubbleTagData tagData);

    void setTextTagData(TextTagData tagData);

    /**
     * Places a sign field of the given numeric type at a screen position, with the width and
     * height the new field starts with.
     */
    void addSignField(int signType, float screenX, float screenY, float defaultWidth, float defaultHeight);

    void setMultipleTouch(boolean multipleTouch);

    boolean isPointValidForElement(MotionEvent e);

    List<SvgElement> getElementGroups();
}
