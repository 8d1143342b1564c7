/*
 * Checks the undo and redo order of the shared UndoRedoManager singleton. A layer callback logs
 * each call, and the test compares the log with the expected sequence. The test also checks that
 * an id remapped with idMap reaches an action that is waiting to be redone, and that a new push
 * empties the redo stack.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import static org.junit.Assert.assertEquals;

import com.am.svg.SvgElement;
import com.am.svg.SvgRectElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UndoRedoManagerTest {

    /**
     * Builds a rectangle that carries only the given id and pushes it with type 0, using the same
     * element for both element arguments, so each log entry names the action by its id.
     */
    private static void push(Undoable layer, String id) {
        SvgRectElement element = new SvgRectElement();
        element.setUniqueId(id);
        UndoRedoManager.getInstance().pushUndo(new UndoableAction(layer, 0, element, element));
    }

    @Test
    public void theLatestChangeIsUndoneFirstAndANewChangeDropsWhatCouldBeRedone() {
        List<String> log = new ArrayList<>();
        UndoRedoManager manager = UndoRedoManager.getInstance();
        // Only the single-element callbacks log, because push never creates list actions. The "
        // recorded" suffix would appear if undo ran while the manager's mIsUndoRedoAction was
        // false, so the expected log shows that the flag is set during every undo callback.
        Undoable layer = new Undoable() {
            @Override
            public void undo(int type, SvgElement element) {
                log.add("undo " + element.getUniqueId() + (manager.mIsUndoRedoAction ? "" : " recorded"));
            }

            @Override
            public void undo(int type, List<SvgElement> elements) {
            }

            @Override
            public void redo(int type, SvgElement element) {
                log.add("redo " + element.getUniqueId());
            }

            @Override
            public void redo(int type, List<SvgElement> elements) {
            }
        };
        // The manager is process-wide, so stacks left by other tests would otherwise change the
        // order traced here.
        manager.reset();
        for (String id : new String[]{"a", "b", "c"}) {
            push(layer, id);
        }
        manager.undo();
        manager.undo();
        manager.redo();
        // c gets its server id while it waits to be redone.
        manager.idMap("c", "server-c");
        // After idMap the waiting action's element reports "server-c", so redo logs the new id
        // rather than "c".
        manager.redo();
        manager.undo();
        // Pushing "d" while "c" could still be redone empties the redo stack, so the redo that
        // follows logs nothing and the next undo reaches "d".
        push(layer, "d");
        manager.redo();
        manager.undo();
        assertEquals(Arrays.asList("undo c", "undo b", "redo b", "redo server-c", "undo server-c", "undo d"), log);
    }
}
