/*
 * Exercises the page annotation view through an AnnotationHost that sends it touches. The host's
 * created, updated and deleted lists collect the strings checked here. Each tool is applied with a
 * drag, then onDrawFinished, and the newest collected string is compared with an expected prefix.
 * Undo, redo, text, eraser and select act on shapes left by earlier steps, so the order of the
 * steps inside the test matters.
 */
package com.belrazo.binder.ui.annotation.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnotationViewTest {

    /**
     * Depth-first search for the first EditText in the tree. It returns null when there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The newest entry; throws on an empty list.
     */
    private static String last(java.util.List<String> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void eachToolAnnotatesThePageAndReachesTheModel() {
        AnnotationHost host = new AnnotationHost(0);
        host.view.startAnnotationWithShapeDrawTool(ShapeDrawStyle.Points);
        // The prefixes follow the tool order. Every drag runs from (100,100) to (300,250), which
        // gives the 200 by 150 rectangle. The ellipse drag is shifted 400 right, so its center is
        // (600,175) and its radii are 100 and 75.
        String[] starts = {"0 <path d=\"M100,100 Q", "0 <path d=\"M100,100 Q", "0 <line x1=\"100\" y1=\"100\" x2=\"300\"",
                "10 <path d=\"M99,102 L286,242", "0 <rect x=\"100\" y=\"100\"  width=\"200\" height=\"150\"",
                "0 <ellipse cx=\"600\" cy=\"175\" rx=\"100\" ry=\"75\""};
        ShapeDrawStyle[] tools = {ShapeDrawStyle.Points, ShapeDrawStyle.Highlight, ShapeDrawStyle.Line,
                ShapeDrawStyle.ArrowLine, ShapeDrawStyle.Rect, ShapeDrawStyle.Ellipse};
        for (int i = 0; i < tools.length; i++) {
            host.view.setShapeDrawTool(tools[i]);
            float x = tools[i] == ShapeDrawStyle.Ellipse ? 400 : 0;
            host.drag(100 + x, 100, 300 + x, 250);
            host.view.onDrawFinished();
            assertTrue(last(host.created), last(host.created).startsWith(starts[i]));
        }
        assertTrue(last(host.created).contains("stroke:rgb(0,102,222)"));

        // Undo takes the ellipse off the page, redo puts it back.
        host.view.undo();
        // Undo adds one deletion. Redo adds a seventh creation rather than removing that deletion.
        assertEquals(1, host.deleted.size());
        host.view.redo();
        assertEquals(7, host.created.size());
        assertTrue(last(host.created).startsWith(starts[5]));

        // Text: a tap opens the editor, Done commits what was typed.
        host.view.setShapeDrawTool(ShapeDrawStyle.Text);
        // The tap has the same down and up point, so the text editor is placed there.
        host.touch(MotionEvent.ACTION_DOWN, 500, 400);
        host.touch(MotionEvent.ACTION_UP, 500, 400);
        EditText editor = findEditText(host.view);
        editor.setText("Hello");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(last(host.created), last(host.created).contains(">Hello<"));
        // The committed markup must not contain the word null anywhere.
        assertFalse(last(host.created), last(host.created).contains("null"));
        assertEquals(8, host.created.size());

        // The laser pointer draws nothing into the page; the eraser removes the element under it.
        host.view.setShapeDrawTool(ShapeDrawStyle.LaserPointer);
        host.drag(10, 10, 700, 500);
        host.view.setShapeDrawTool(ShapeDrawStyle.Eraser);
        // The laser drag adds nothing. The eraser tap at (700,590) hits nothing, so deleted stays
        // at 1. The tap at (700,175) is the ellipse's rightmost point, 600 plus radius 100, and
        // removes it.
        host.drag(700, 590, 700, 590);
        assertEquals(1, host.deleted.size());
        host.drag(700, 175, 700, 175);
        assertEquals(8, host.created.size());
        assertEquals(2, host.deleted.size());

        // Select the rectangle, move it by (0, 50), then resize it from its bottom-right handle.
        host.view.setShapeDrawTool(ShapeDrawStyle.Select);
        // The drag starts inside the rectangle and moves it down by 50, so y goes from 100 to 150.
        host.drag(200, 175, 200, 225);
        host.view.onDrawFinished();
        assertTrue(last(host.updated), last(host.updated).startsWith("0 <rect x=\"100\" y=\"150\"  width=\"200\" height=\"150\""));
        // A tap keeps the rectangle selected. Dragging its bottom-right corner from (300,300),
        // which is 100+200 by 150+150, to (400,350) makes it 300 wide and 200 high.
        host.drag(200, 225, 200, 225);
        host.drag(300, 300, 400, 350);
        host.view.onDrawFinished();
        assertTrue(last(host.updated), last(host.updated).startsWith("0 <rect x=\"100\" y=\"150\"  width=\"300\" height=\"200\""));
    }
}
