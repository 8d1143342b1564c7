/*
 * Tests check that SvgParser turns SVG text into element objects and that writing them back yields
 * text the parser reads the same way. The parse helper wraps a body in a fixed 400x300 svg root.
 * The written helper renders a list as class name plus generated tag, one line each, so two
 * element lists can be compared as strings. The path test checks that relative and shorthand path
 * commands come out as absolute segments.
 */
package com.am.svg.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgPathElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SvgParserTest {

    /**
     * This shared tail also closes each tag, so every shape string built with it is a complete
     * self-closing element.
     */
    private static final String STYLE = " style=\"stroke:#ff0000;stroke-width:3;fill:none\"/>";

    private static SvgImage parse(String body) throws Exception {
        return SvgParser.parse("<svg width=\"400\" height=\"300\">" + body + "</svg>");
    }

    /** Each element's class and written tag, one a line. */
    private static String written(List<SvgElement> elements) {
        StringBuilder sb = new StringBuilder();
        for (SvgElement element : elements) {
            // Comparing the class name together with the generated tag catches both a wrong
            // element type and a wrong attribute after a round trip.
            sb.append(element.getClass().getSimpleName()).append(' ').append(element.tagGenerate()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void annotationSvgWritesBackToTextThatParsesToTheSameElements() throws Exception {
        SvgImage image = parse("<path d=\"M10,20 L30,40 C1,2,3,4,5,6 Q7,8,9,10 A5,5,0,1,0,50,60 Z\"" + STYLE
                + "<rect x=\"10\" y=\"20\" width=\"100\" height=\"50\"" + STYLE
                + "<ellipse cx=\"70\" cy=\"80\" rx=\"30\" ry=\"10\"" + STYLE
                + "<line x1=\"1\" y1=\"2\" x2=\"100\" y2=\"200\"" + STYLE
                + "<circle cx=\"50\" cy=\"60\" r=\"20\"" + STYLE
                + "<g id=\"g1\"><path d=\"M1,1 L2,2\"" + STYLE + "<audio xlink:href=\"a.m4a\" type=\"audio/mp4\"/></g>");
        List<SvgElement> elements = image.getElements();
        // Only the top level counts here: path, rect, ellipse, line, circle and the group, while
        // the inner path and the audio belong to the group.
        assertEquals(6, elements.size());
        // A circle is drawn but never written out.
        assertNull(elements.get(4).tagGenerate());
        assertEquals(2, ((SvgGroupElement) elements.get(5)).getChildrens().size());

        StringBuilder text = new StringBuilder();
        for (SvgElement element : elements) {
            // Elements whose tagGenerate returns null, here the circle, are left out of the
            // rewritten text.
            if (element.tagGenerate() != null) {
                text.append(element.tagGenerate());
            }
        }
        // The circle is removed because the rewritten text has none, so both lists must hold the
        // same five elements in the same order.
        elements.remove(4);
        assertEquals(written(elements), written(parse(text.toString()).getElements()));
    }

    @Test
    public void elementsAfterAClosedGroupAreItsSiblings() throws Exception {
        List<SvgElement> elements = parse("<g id=\"outer\"><g id=\"inner\"><path d=\"M1,1 L2,2\"" + STYLE + "</g>"
                + "<rect x=\"1\" y=\"2\" width=\"3\" height=\"4\"" + STYLE + "</g><line x1=\"1\" y1=\"2\" x2=\"3\" y2=\"4\"" + STYLE)
                .getElements();
        assertEquals(2, elements.size());
        SvgGroupElement outer = (SvgGroupElement) elements.get(0);
        assertEquals(2, outer.getChildrens().size());
        assertEquals(1, ((SvgGroupElement) outer.getChildrens().get(0)).getChildrens().size());
        // The rect comes after the inner group's closing tag, so it belongs to outer, and the line
        // after outer closes has no parent at all.
        assertEquals(outer, outer.getChildrens().get(1).getParent());
        assertNull(elements.get(1).getParent());
    }

    @Test
    public void pathDataIsReadAsAbsoluteSegmentsAndWrittenBackInSvgOrder() throws Exception {
        SvgPathElement path = (SvgPathElement) parse(
                "<path d=\"m10,10 l5-5 h10 v5 c1,1 2,2 3,3 s4,4 5,5 q1,1 2,2 t3,3 a1,1 0 01 5,5 z M1.5e1,.5\"" + STYLE)
                .getElements().get(0);
        // Traced from m10,10: l5-5 gives 15,5; h10 gives 25,5; v5 gives 25,10; c adds to 25,10; s
        // mirrors the control point 27,12 about 28,13 to 29,14; t mirrors 34,19 about 35,20 to
        // 36,21 and ends at 38,23; the packed flags 01 give 0 and 1 with end 43,28; then M1.5e1,.5
        // is read as 15,0.5.
        assertEquals("M10,10 L15,5 L25,5 L25,10 C26,11,27,12,28,13 C29,14,32,17,33,18 Q34,19,35,20 Q36,21,38,23 "
                        + "A1,1,0,0,1,43,28 ZM15,0.5 ",
                SvgPathElement.svgPathToSVGString(path.getSegments()));
    }
}
