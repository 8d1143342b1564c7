package com.belrazo.binder.ui.annotation.pageview.undo;

import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo and redo history shared by the layers of the page being annotated. Replaying an action
 * raises mIsUndoRedoAction so the layers do not record the replay; it is lowered when the replay
 * ends. The page control's undo and redo buttons follow the two stacks.
 */
public class UndoRedoManager {
    private static final UndoRedoManager instance = new UndoRedoManager();

    /**
     * True while a change must not be recorded (a replay, or a change the caller brackets).
     */
    public boolean mIsUndoRedoAction = false;

    private final Deque<UndoableAction> undoStack = new ArrayDeque<>();
    private final Deque<UndoableAction> redoStack = new ArrayDeque<>();
    private IPageControl pageControl;

    private UndoRedoManager() {
    }

    public static UndoRedoManager getInstance() {
        return instance;
    }

    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
        updateButtons();
    }

    /**
     * Records a new action; the redo history is dropped.
     */
    public void pushUndo(UndoableAction action) {
        if (action == null) {
            return;
        }
        undoStack.push(action);
        redoStack.clear();
        updateButtons();
    }

    public UndoableAction getLastUndo() {
        return undoStack.peek();
    }

    public UndoableAction getLastRedo() {
        return redoStack.peek();
    }

    public void undo() {
        UndoableAction action = undoStack.poll();
        if (action != null) {
            mIsUndoRedoAction = true;
            redoStack.push(action);
            action.undo();
        }
        mIsUndoRedoAction = false;
        updateButtons();
    }

    public void redo() {
        UndoableAction action = redoStack.poll();
        if (action != null) {
            mIsUndoRedoAction = true;
            undoStack.push(action);
            action.redo();
        }
        mIsUndoRedoAction = false;
        updateButtons();
    }

    /**
     * A local element got its server id: the recorded elements follow it.
     */
    public void idMap(String oldId, String newId) {
        for (UndoableAction action : undoStack) {
            action.idMap(oldId, newId);
        }
        for (UndoableAction action : redoStack) {
            action.idMap(oldId, newId);
        }
    }

    public void reset() {
        undoStack.clear();
        redoStack.clear();
        mIsUndoRedoAction = false;
        updateButtons();
    }

    private void updateButtons() {
        if (pageControl != null) {
            pageControl.setUndoEnabled(!undoStack.isEmpty());
            pageControl.setRedoEnabled(!redoStack.isEmpty());
        }
    }
}
