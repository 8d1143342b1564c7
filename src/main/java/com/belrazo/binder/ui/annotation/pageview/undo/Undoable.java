package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * A layer whose element changes can be undone and redone. Action types: 0 add, 1 remove,
 * 2 update, 3 hide, 4 show. Undo gets the element as it was before the action, redo as it was
 * after.
 */
public interface Undoable {

    void undo(int type, SvgElement element);

    void undo(int type, List<SvgElement> elements);

    void redo(int type, SvgElement element);

    void redo(int type, List<SvgElement> elements);
}
