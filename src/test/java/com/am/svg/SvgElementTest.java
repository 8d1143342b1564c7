/*
 * Robolectric tests of SVG annotation elements. The first test covers hit testing and handle
 * dragging on an ellipse, a line and a path. The second covers how sign-text and sign-date fields
 * decide whether they are required, signed, read-only or auto-saved during the sign stage.
 */
package com.am.svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SvgElementTest {

    @Test
    public void elementsAreHitNearTheirBoundsAndResizedFromTheGrabbedHandle() {
        SvgEllipseElement ellipse = new SvgEllipseElement();
        ellipse.setCx(100);
        ellipse.setCy(100);
        ellipse.setRx(50);
        ellipse.setRy(30);
        // Hits reach a little past the edge: the right edge is at cx + rx = 150, so x = 155 (5
        // past) hits and x = 165 (15 past) does not.
        assertTrue(ellipse.testPointInPath(155, 100));
        assertFalse(ellipse.testPointInPath(165, 100));
        // The centre is not a handle.
        assertFalse(ellipse.testPointInHandles(new PointF(100, 100)));
        // The top-left corner is dragged out twice; the bottom-right one (150, 130) stays.
        assertTrue(ellipse.testPointInHandles(new PointF(45, 65)));
        ellipse.moveHandle(30, 50);
        ellipse.moveHandle(20, 40);
        // The starting box is (50, 70) to (150, 130); only the dragged corner follows the last
        // handle position.
        assertEquals(new RectF(20, 40, 150, 130), ellipse.getBounds());

        SvgLineElement line = new SvgLineElement();
        line.setX1(10);
        line.setY1(10);
        line.setX2(110);
        line.setY2(10);
        // The line lies along y = 10; a point 8 away counts as a hit and one 15 away does not.
        assertTrue(line.testPointInPath(60, 18));
        assertFalse(line.testPointInPath(60, 25));
        // A point near (110, 10) grabs the end point, which the next call moves to (110, 60).
        assertTrue(line.testPointInHandles(new PointF(108, 12)));
        line.moveHandle(110, 60);
        assertEquals(new RectF(10, 10, 110, 60), line.getBounds());

        // A path follows its lower-right handle: the right side moves and the left one stays.
        SvgPathElement path = new SvgPathElement();
        path.addSegment(new SvgPathSegMoveTo(0, 0));
        path.addSegment(new SvgPathSegLineTo(100, 50));
        path.dragAdjustByOffset(new RectF(0, 0, 100, 50), 10, 0, PageSVGElement.DetailTouchPhase.TouchLowerRightHandle);
        assertEquals("M0,0 L110,50 ", SvgPathElement.svgPathToSVGString(path.getSegments()));
    }

    @Test
    public void aFieldIsRequiredUnlessItsFormSaysOtherwiseAndAnAutoFilledDateIsNotEdited() {
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.SIGN);
        // A field placed in the app is required and signed once it holds text.
        SvgSignTextElement placed = new SvgSignTextElement();
        assertTrue(placed.isRequired());
        assertFalse(placed.isLocalSigned());
        placed.setContents("Yes");
        assertTrue(placed.isLocalSigned());
        // A PDF form field is optional, so signed while empty, unless its flags say required.
        SvgSignTextElement form = new SvgSignTextElement();
        form.setFromPDFForm(1);
        assertFalse(form.isRequired());
        // A form field with no flags set is signed even while it is empty.
        assertTrue(form.isLocalSigned());
        form.setHasFlags(true);
        // With these flags the field reports both required and read-only, so its empty contents no
        // longer count as signed.
        form.setFieldFlags(0x3);
        assertTrue(form.isRequired() && form.isReadOnly());
        assertFalse(form.isLocalSigned());

        SvgSignDateElement date = new SvgSignDateElement();
        assertTrue(date.isSupportAutoSave() && !date.isReadOnly());
        // Auto-fill makes the date read-only and stops it from auto-saving.
        date.setAutoFill(1);
        assertTrue(!date.isSupportAutoSave() && date.isReadOnly());
        // The sign stage is shared state, so it is put back to NONE for the tests that follow.
        AnnotationDataMgr.getInstance().setSignStage(AnnotationDataMgr.SignStage.NONE);
    }
}
