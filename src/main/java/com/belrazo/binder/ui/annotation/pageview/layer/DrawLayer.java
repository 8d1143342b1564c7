/*
 * Keeps one drawer per tool in an enum map, passes the shared callbacks and style values to all of
 * them, and hands each touch to the drawer of the current tool. handleTouchEvent clones a
 * committed element when a touch goes down. When the gesture ends with the drawer's reset flag
 * set, it compares that clone with the element and records an undoable edit. Both states are
 * stored in page coordinates through the cached display matrix. onDisplayMatrixChanged both caches
 * that matrix and moves every held element so they keep following the page. Until a first matrix
 * arrives, mapElement leaves coordinates unchanged.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.MovableCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.ArrowLineDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.AudioBubbleDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.DrawerBase;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.EllipseDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.EraserDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.HighlightDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.ImageDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.LaserPointerDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.LineDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.PointsDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.RectDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SelectDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.SignatureDrawer;
import com.belrazo.binder.ui.annotation.pageview.layer.drawer.TextDrawer;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Layer where the element being drawn or edited lives, in view coordinates, until it is committed
 * to the svg layer. Each tool has its own drawer; touches go to the drawer of the current tool,
 * and the layer shows the selection context menu and records edits for undo as the drawer
 * reports. Edits of one element are undone here; the rest of the history belongs to the svg
 * layer.
 */
public class DrawLayer extends View implements IDrawLayer, Undoable, ILayer.MatrixListener {
    private static final String TAG = "DrawLayer";

    /**
     * No drawer is registered for ShapeDrawStyle.None, so selecting None makes the lookup return
     * null and leaves the layer without a current drawer.
     */
    private final Map<ShapeDrawStyle, DrawerBase> drawers = new EnumMap<>(ShapeDrawStyle.class);
    /**
     * Never null, because setShapeDrawTool maps null to None; editSelectedElement and restore can
     * pick a drawer without changing this value.
     */
    private ShapeDrawStyle shapeDrawStyle = ShapeDrawStyle.None;
    /**
     * Null before any tool is chosen or while the tool is None, which is why the public methods
     * check it before use.
     */
    private DrawerBase currentDrawer;
    private IPageControl pageControl;
    /**
     * Set by editSelectedElement and cleared by clear; onDraw draws these, and
     * onDisplayMatrixChanged moves them with the page.
     */
    private List<SvgElement> elementGroups;
    /**
     * Lets setMultipleTouch notify the drawer only when a second finger first arrives, not on each
     * repeated call.
     */
    private boolean multipleTouch = false;
    /**
     * Set only when this layer actually showed the menu, so a move hides it once instead of on
     * every move event.
     */
    private boolean contextMenuShown = false;
    /**
     * Clone taken at ACTION_DOWN of a committed element, compared at ACTION_UP to decide whether
     * an edit happened; null between gestures.
     */
    private SvgElement elementBeforeTouch;
    /**
     * Private copy of the last display matrix; null until the first onDisplayMatrixChanged, and
     * then mapElement does nothing.
     */
    private Matrix displayMatrix;

    /**
     * One instance per tool; the rect and ellipse drawers are reused with flags for filled and
     * rounded variants.
     */
    public DrawLayer(Context context) {
        super(context);
        drawers.put(ShapeDrawStyle.Select, new SelectDrawer());
        drawers.put(ShapeDrawStyle.Points, new PointsDrawer());
        drawers.put(ShapeDrawStyle.Highlight, new HighlightDrawer());
        drawers.put(ShapeDrawStyle.Line, new LineDrawer());
        drawers.put(ShapeDrawStyle.ArrowLine, new ArrowLineDrawer());
        drawers.put(ShapeDrawStyle.Rect, new RectDrawer(false, false));
        drawers.put(ShapeDrawStyle.FilledRect, new RectDrawer(true, false));
        drawers.put(ShapeDrawStyle.FilledRoundRect, new RectDrawer(true, true));
        drawers.put(ShapeDrawStyle.Ellipse, new EllipseDrawer(false));
        drawers.put(ShapeDrawStyle.FilledEllipse, new EllipseDrawer(true));
        drawers.put(ShapeDrawStyle.Text, new TextDrawer());
        drawers.put(ShapeDrawStyle.Image, new ImageDrawer());
        drawers.put(ShapeDrawStyle.Signature, new SignatureDrawer());
        drawers.put(ShapeDrawStyle.AudioBubble, new AudioBubbleDrawer());
        drawers.put(ShapeDrawStyle.Eraser, new EraserDrawer());
        drawers.put(ShapeDrawStyle.LaserPointer, new LaserPointerDrawer());
        drawers.put(ShapeDrawStyle.Sign, new SignDrawer());
    }

    // ---------------------------------------------------------------- callbacks and attributes

    @Override
    public void setDrawCallback(DrawCallback drawCallback) {
        // Every drawer gets the callback, not only the current one, because any of them may become
        // current later.
        for (DrawerBase drawer : drawers.values()) {
            drawer.mDrawCallback = drawCallback;
        }
    }

    @Override
    public void setSelectCallback(SelectCallback selectCallback) {
        for (DrawerBase drawer : drawers.values()) {
            drawer.mSelectCallback = selectCallback;
        }
    }

    @Override
    public void setMovableCallback(MovableCallback movableCallback) {
        for (DrawerBase drawer : drawers.values()) {
            drawer.mMovableCallback = movableCallback;
        }
    }

    /**
     * Kept here as well, because the layer shows and hides the select context menu itself.
     */
    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
        for (DrawerBase drawer : drawers.values()) {
            drawer.mPageControl = pageControl;
        }
    }

    @Override
    public void setStrokeColor(Integer strokeColor) {
        for (DrawerBase drawer : drawers.values()) {
            drawer.setStrokeColor(strokeColor);
        }
    }

    @Override
    public void setFillColor(Integer fillColor) {
        for (DrawerBase drawer : drawers.values()) {
            drawer.setFillColor(fillColor);
        }
    }

    @Override
    public void setStrokeWidth(float strokeWidth) {
        for (DrawerBase drawer : drawers.values()) {
            drawer.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    public void setFontSize(float fontSize) {
        for (DrawerBase drawer : drawers.values()) {
            drawer.setFontSize(fontSize);
        }
    }

    /**
     * Only the text drawer takes tag data, so this goes to that drawer whatever tool is current.
     */
    @Override
    public void setTextTagData(TextTagData tagData) {
        ((TextDrawer) drawers.get(ShapeDrawStyle.Text)).setTextTagData(tagData);
    }

    // ---------------------------------------------------------------- tools

    @Override
    public void setShapeDrawTool(ShapeDrawStyle drawStyle) {
        // Passes false, so the element held by the old tool is carried into the new one.
        setShapeDrawTool(drawStyle, false);
    }

    /**
     * Switches the tool. The element held by the previous tool moves to the new one, unless
     * clearHighlighter asks to drop it.
     */
    @Override
    public void setShapeDrawTool(ShapeDrawStyle drawStyle, boolean clearHighlighter) {
        Log.d(TAG, "setShapeDrawTool: {} -> {}", shapeDrawStyle, drawStyle);
        // Read before reset, because reset drops the drawer's element and it could not be handed
        // over afterwards.
        SvgElement element = getCurrentSvgElement();
        if (currentDrawer != null) {
            currentDrawer.reset();
        }
        // For example, a null style becomes None, which has no drawer, so currentDrawer turns null
        // and the held element is not kept.
        shapeDrawStyle = drawStyle == null ? ShapeDrawStyle.None : drawStyle;
        currentDrawer = drawers.get(shapeDrawStyle);
        // With clearHighlighter true the captured element is simply not assigned to the new
        // drawer.
        if (currentDrawer != null && !clearHighlighter) {
            currentDrawer.mSvgElement = element;
        }
        invalidate();
    }

    @Override
    public ShapeDrawStyle getShapeDrawTool() {
        return shapeDrawStyle;
    }

    // ---------------------------------------------------------------- elements

    /**
     * Takes a committed element for editing, with the other members of its form group (shown
     * but not edited). Without a tool, the tool of the element (or Select) is used.
     */
    @Override
    public void editSelectedElement(SvgElement elem, List<SvgElement> children) {
        // A drawer is chosen only when none is current; an active tool keeps the element even if
        // the element's own style differs.
        if (currentDrawer == null) {
            currentDrawer = drawers.get(elem.getShapeDrawStyle());
            if (currentDrawer == null) {
                currentDrawer = drawers.get(ShapeDrawStyle.Select);
            }
        }
        currentDrawer.mSvgElement = elem;
        elementGroups = children;
        invalidate();
    }

    @Override
    public void editSelectedElement(List<SvgElement> svgElementList) {
        // A group selection is stored only while the Select tool is current; for any other tool
        // this only redraws.
        if (currentDrawer instanceof SelectDrawer) {
            SelectDrawer selectDrawer = (SelectDrawer) currentDrawer;
            // Clearing the single element keeps a single selection and a group selection from
            // existing at the same time.
            selectDrawer.mSvgElement = null;
            selectDrawer.mSvgElements.clear();
            selectDrawer.mSvgElements.addAll(svgElementList);
        }
        invalidate();
    }

    @Override
    public SvgElement getCurrentSvgElement() {
        return currentDrawer != null ? currentDrawer.mSvgElement : null;
    }

    @Override
    public List<SvgElement> getCurrentSvgElements() {
        if (currentDrawer instanceof SelectDrawer) {
            // Returns a copy, so callers cannot change the live selection; null rather than empty
            // when another tool is current.
            return new ArrayList<>(((SelectDrawer) currentDrawer).mSvgElements);
        }
        return null;
    }

    @Override
    public List<SvgElement> getElementGroups() {
        return elementGroups;
    }

    /**
     * Drops every element held by the drawers.
     */
    @Override
    public void clear() {
        // Covers drawers other than the current one, since a tool switch with clearHighlighter
        // true can leave an element behind in an earlier drawer.
        for (DrawerBase drawer : drawers.values()) {
            drawer.mSvgElement = null;
        }
        ((SelectDrawer) drawers.get(ShapeDrawStyle.Select)).mSvgElements.clear();
        elementGroups = null;
        invalidate();
    }

    /**
     * Resets the current tool for a new gesture, dropping its element.
     */
    @Override
    public void resetDrawer() {
        if (currentDrawer != null) {
            currentDrawer.reset();
        }
        // Clearing the snapshot keeps the next ACTION_UP from recording against an element from
        // before the reset; the menu flag is cleared without hiding the menu.
        elementBeforeTouch = null;
        contextMenuShown = false;
        invalidate();
    }

    @Override
    public void addImage(String imagePath) {
        // Switches with clearHighlighter true so the element of the previous tool is not pulled
        // into the image tool.
        if (shapeDrawStyle != ShapeDrawStyle.Image) {
            setShapeDrawTool(ShapeDrawStyle.Image, true);
        }
        // The cast holds because the branch above guarantees the current tool is Image.
        ImageDrawer imageDrawer = (ImageDrawer) currentDrawer;
        imageDrawer.addImage(imagePath);
        // Shows the menu for the new image at once, without waiting for a touch.
        showContextMenu(getCurrentSvgElement());
        invalidate();
    }

    @Override
    public void onAudioBubbleSaved(BubbleTagData tagData) {
        SvgElement element = getCurrentSvgElement();
        if (element != null) {
            // Rebuilds the drawn path of the current element once the bubble is saved.
            element.generatePath();
        }
        invalidate();
    }

    /**
     * Places a sign field of the given type with its top-left corner at the point. The default
     * size is in page units.
     */
    @Override
    public void addSignField(int signType, float screenX, float screenY, float defaultWidth, float defaultHeight) {
        if (shapeDrawStyle != ShapeDrawStyle.Sign) {
            setShapeDrawTool(ShapeDrawStyle.Sign, true);
        }
        // The scale converts page units to view pixels; zero or negative falls back to 1 so the
        // field still gets a size.
        float scale = AnnotationDataMgr.getInstance().getScale();
        if (scale <= 0) {
            scale = 1f;
        }
        // For example, 200 by 40 page units at scale 1.5 become a 300 by 60 pixel field, and the
        // text size is the integer part of 60 times TEXT_SIZE_HEIGHT_PERCENT.
        float width = defaultWidth * scale;
        float height = defaultHeight * scale;
        // Set before addSignField so the new field is created with this type.
        currentDrawer.mSignFieldType = signType;
        currentDrawer.addSignField(screenX, screenY, width, height,
                (int) (height * AnnotationDataMgr.TEXT_SIZE_HEIGHT_PERCENT), scale);
        invalidate();
    }

    // ---------------------------------------------------------------- touches

    @Override
    public void setMultipleTouch(boolean multipleTouch) {
        // Fires only on a false-to-true change, so repeated true calls do not cancel the drawer
        // again.
        if (multipleTouch && !this.multipleTouch && currentDrawer != null) {
            currentDrawer.onMultipleTouch();
        }
        this.multipleTouch = multipleTouch;
    }

    @Override
    public boolean isSupportGestureDetect() {
        // With no tool the layer claims no touches, so gestures stay enabled.
        return currentDrawer == null || currentDrawer.isSupportGestureDetect();
    }

    @Override
    public boolean isPointValidForElement(MotionEvent e) {
        return currentDrawer != null && currentDrawer.isPointValidForElement(e);
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {
        // Without a tool, or when the drawer returns no result, the event is reported unhandled
        // and no snapshot or menu state changes.
        if (currentDrawer == null) {
            return false;
        }
        DrawerBase.TouchResult result = currentDrawer.onTouchEvent(event);
        if (result == null) {
            return false;
        }
        // Read after the drawer saw the event, so at ACTION_UP it is the edited state, or a newly
        // selected element.
        SvgElement element = getCurrentSvgElement();
        // Uses getAction, so extra-finger down and up events match no case and only cause a
        // redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only committed elements (with a unique id) are tracked; one still being drawn
                // has no earlier state to go back to.
                elementBeforeTouch = element != null && element.getUniqueId() != null ? element.cloneElement() : null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Hides the menu once the drawer stops asking for it during a move, such as a drag
                // of the selection.
                if (!result.mIsShowSelectContextMenu && contextMenuShown && pageControl != null) {
                    pageControl.hideSelectContextMenu();
                    contextMenuShown = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // The drawer's reset flag is the only trigger for recording an edit.
                if (result.misReset) {
                    recordEdit(element);
                }
                if (result.mIsShowSelectContextMenu) {
                    showContextMenu(element);
                }
                // A drawer may return the same result object for every event, as SelectDrawer
                // does, so these one-shot flags are cleared after use.
                result.misReset = false;
                result.mIsShowSelectContextMenu = false;
                elementBeforeTouch = null;
                break;
        }
        invalidate();
        // The drawer decides whether the touch was consumed; the layer adds nothing.
        return result.mIsHandled;
    }

    /**
     * Records a change of the edited element made by the gesture that just ended.
     */
    private void recordEdit(SvgElement element) {
        // Nothing is recorded without a snapshot, while the manager replays an undo or redo, when
        // the gesture changed which element is held, or when the generated tag is unchanged, for
        // example a tap that selects without moving.
        if (element == null || elementBeforeTouch == null || UndoRedoManager.getInstance().mIsUndoRedoAction
                || !Objects.equals(element.getUniqueId(), elementBeforeTouch.getUniqueId())
                || Objects.equals(element.tagGenerate(), elementBeforeTouch.tagGenerate())) {
            return;
        }
        // Clones, so mapping to page coordinates moves neither the live element nor the snapshot.
        SvgElement before = elementBeforeTouch.cloneElement();
        SvgElement after = element.cloneElement();
        mapElement(before, true);
        mapElement(after, true);
        // Page coordinates keep the entry valid after a later zoom; type 2 is the only type
        // restore accepts.
        UndoRedoManager.getInstance().pushUndo(new UndoableAction(this, 2, before, after));
    }

    /**
     * Moves an element between view coordinates and page coordinates of the current display matrix.
     */
    private void mapElement(SvgElement element, boolean toPage) {
        // Without a matrix, or with a zero scale, the element stays in view coordinates.
        if (displayMatrix == null) {
            return;
        }
        float[] values = new float[9];
        displayMatrix.getValues(values);
        // Only the x scale is read and used for both axes.
        float s = values[Matrix.MSCALE_X];
        if (s == 0) {
            return;
        }
        // To page, view v becomes (v - t) / s: with s = 2 and t = 100, x = 300 gives 300 / 2 - 100
        // / 2 = 100; the other branch gives 100 * 2 + 100 = 300.
        if (toPage) {
            element.scale(1f / s);
            element.translate(-values[Matrix.MTRANS_X] / s, -values[Matrix.MTRANS_Y] / s);
        } else {
            element.scale(s);
            element.translate(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }
    }

    /**
     * Shows the menu for a single element with its own style and type, or for a group with its
     * union bounds and the Select style; with neither, nothing is shown.
     */
    private void showContextMenu(SvgElement element) {
        if (pageControl == null) {
            return;
        }
        if (element != null) {
            pageControl.showSelectContextMenu(element.getBounds(), element.getShapeDrawStyle(), false,
                    element.getElementType(), false, element.isFromPDF());
            contextMenuShown = true;
        } else if (currentDrawer instanceof SelectDrawer && !((SelectDrawer) currentDrawer).mSvgElements.isEmpty()) {
            pageControl.showSelectContextMenu(((SelectDrawer) currentDrawer).getSelectionBounds(),
                    ShapeDrawStyle.Select, false, 0, false, false);
            contextMenuShown = true;
        }
    }

    // ---------------------------------------------------------------- drawing

    public void invalidate(RectF rect) {
        // roundOut includes every pixel the float rectangle touches, so no edge of the shape is
        // left stale.
        Rect dirty = new Rect();
        rect.roundOut(dirty);
        invalidate(dirty);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        SvgElement current = getCurrentSvgElement();
        // A group member with the current element's id is skipped, since the drawer draws its live
        // copy; the drawer draws last, on top.
        if (elementGroups != null) {
            for (SvgElement element : elementGroups) {
                if (current == null || !Objects.equals(element.getUniqueId(), current.getUniqueId())) {
                    element.draw(canvas);
                }
            }
        }
        if (currentDrawer != null) {
            currentDrawer.draw(canvas);
        }
    }

    /**
     * The elements here are in view coordinates, so they follow a zoom or pan: with scale s and
     * translation t, a point v moves to v * s'/s + t' - t * s'/s.
     */
    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        // Copies the matrix so later changes by the caller do not alter the cached one; the first
        // matrix is only stored, as no elements have been placed against an earlier one.
        Matrix oldMatrix = displayMatrix;
        displayMatrix = new Matrix(matrix);
        if (oldMatrix == null) {
            return;
        }
        float[] oldValues = new float[9];
        float[] newValues = new float[9];
        oldMatrix.getValues(oldValues);
        matrix.getValues(newValues);
        if (oldValues[Matrix.MSCALE_X] == 0) {
            return;
        }
        // For example, old scale 1 with no shift and new scale 2 with shift 10 and 20 give ratio
        // 2, dx 10 and dy 20, so x = 50 moves to 110.
        float ratio = newValues[Matrix.MSCALE_X] / oldValues[Matrix.MSCALE_X];
        float dx = newValues[Matrix.MTRANS_X] - oldValues[Matrix.MTRANS_X] * ratio;
        float dy = newValues[Matrix.MTRANS_Y] - oldValues[Matrix.MTRANS_Y] * ratio;
        // An unchanged matrix moves nothing.
        if (ratio == 1f && dx == 0f && dy == 0f) {
            return;
        }
        // Every drawer's element is moved, not only the current one's, along with the group
        // selection and the form group, so an element kept across a tool switch stays in place.
        List<SvgElement> elements = new ArrayList<>();
        for (DrawerBase drawer : drawers.values()) {
            if (drawer.mSvgElement != null) {
                elements.add(drawer.mSvgElement);
            }
        }
        elements.addAll(((SelectDrawer) drawers.get(ShapeDrawStyle.Select)).mSvgElements);
        if (elementGroups != null) {
            elements.addAll(elementGroups);
        }
        for (SvgElement element : elements) {
            element.scale(ratio);
            element.translate(dx, dy);
            // The path is rebuilt after the transform so drawing matches the new geometry.
            element.generatePath();
        }
        invalidate();
    }

    // ---------------------------------------------------------------- undo

    /**
     * Only edits (type 2) of the edited element are recorded here: undo puts the earlier state
     * back into the tool of that element.
     */
    @Override
    public void undo(int type, SvgElement element) {
        // Undo and redo both install whichever state they are given.
        restore(type, element);
    }

    @Override
    public void undo(int type, List<SvgElement> elements) {
        Log.w(TAG, "undo: list actions are not recorded by the draw layer");
    }

    @Override
    public void redo(int type, SvgElement element) {
        restore(type, element);
    }

    @Override
    public void redo(int type, List<SvgElement> elements) {
        Log.w(TAG, "redo: list actions are not recorded by the draw layer");
    }

    private void restore(int type, SvgElement element) {
        // Only edits (type 2) are accepted; a null element is rejected the same way.
        if (type != 2 || element == null) {
            Log.w(TAG, "restore: unsupported action type {}", type);
            return;
        }
        // The drawer is chosen the same way as in editSelectedElement.
        if (currentDrawer == null) {
            currentDrawer = drawers.get(element.getShapeDrawStyle());
            if (currentDrawer == null) {
                currentDrawer = drawers.get(ShapeDrawStyle.Select);
            }
        }
        // Works on a clone so the state held by the undo entry is not changed; the clone is mapped
        // from page into current view coordinates.
        SvgElement copy = element.cloneElement();
        mapElement(copy, false);
        copy.generatePath();
        currentDrawer.mSvgElement = copy;
        invalidate();
    }
}
