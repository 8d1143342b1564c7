/*
 * Holds one history entry for UndoRedoManager: the layer that recorded it, the action type, and
 * either single before and after elements or before and after lists. undo hands the old state to
 * the layer, and redo hands over the new one. idMap rewrites matching ids in every element the
 * entry holds.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * One recorded change of a layer: the element (or elements) before and after it.
 */
public class UndoableAction {
    public Undoable mLayer;
    public int mType;
    public SvgElement mOldSvgElement;
    public SvgElement mNewSvgElement;
    public List<SvgElement> mOldSvgElements;
    public List<SvgElement> mNewSvgElements;

    public UndoableAction(Undoable layer, int type, SvgElement oldElement, SvgElement newElement) {
        mLayer = layer;
        mType = type;
        mOldSvgElement = oldElement;
        mNewSvgElement = newElement;
    }

    public UndoableAction(Undoable layer, int type, List<SvgElement> oldElements, List<SvgElement> newElements) {
        mLayer = layer;
        mType = type;
        mOldSvgElements = oldElements;
        mNewSvgElements = newElements;
    }

    void undo() {
        // The list form wins whenever its list is set; single-element actions leave both lists
        // null.
        if (mOldSvgElements != null) {
            mLayer.undo(mType, mOldSvgElements);
        } else {
            mLayer.undo(mType, mOldSvgElement);
        }
    }

    void redo() {
        if (mNewSvgElements != null) {
            mLayer.redo(mType, mNewSvgElements);
        } else {
            mLayer.redo(mType, mNewSvgElement);
        }
    }

    /**
     * Renames the unique id of the recorded elements from oldId to newId.
     */
    void idMap(String oldId, String newId) {
        mapId(mOldSvgElement, oldId, newId);
        // Old and new can be the same object, and a second mapId would then find the id already
        // renamed.
        if (mNewSvgElement != mOldSvgElement) {
            mapId(mNewSvgElement, oldId, newId);
        }
        if (mOldSvgElements != null) {
            for (SvgElement element : mOldSvgElements) {
                mapId(element, oldId, newId);
            }
        }
        if (mNewSvgElements != null && mNewSvgElements != mOldSvgElements) {
            for (SvgElement element : mNewSvgElements) {
                mapId(element, oldId, newId);
            }
        }
    }

    private static void mapId(SvgElement element, String oldId, String newId) {
        // A null element or a null oldId changes nothing; only an exact id match is renamed.
        if (element != null && oldId != null && oldId.equals(element.getUniqueId())) {
            element.setUniqueId(newId);
        }
    }
}
