/*
 * Turns SVG markup into an SvgImage by walking the XML pull events once. The svg tag sets the
 * image size. Each recognised shape, text area, image or audio tag gets its own element type and
 * is filled by its matching static parser. The element is then attached either to the image's top
 * level or to the currently open group with a parent link, and is finalised with finishParser. A g
 * tag is attached the same way and becomes the current group until its end tag, so the single
 * group variable walks the nesting through parent links.
 */
package com.am.svg.parser;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgCircleElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPolygonElement;
import com.am.svg.SvgPolylineElement;
import com.am.svg.SvgRectElement;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Builds an SvgImage in one pass over the tags.
 */
public class SvgParser extends SvgParserBase {

    public static SvgImage parse(String content) throws XmlPullParserException, IOException {
        // The text is encoded as UTF-8 to match the encoding that the stream overload declares to
        // the pull parser.
        InputStream is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        return parse(is);
    }

    public static SvgImage parse(InputStream is) throws XmlPullParserException, IOException {
        SvgImage svgImage = new SvgImage();

        // The innermost open group, null at the top level; this is the only state carried from one
        // event to the next.
        SvgGroupElement group = null;
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(is, "utf-8");
        int eventType = parser.getEventType();
        // Elements go to the innermost open group; a </g> returns to its parent. Unknown tags are
        // skipped, but their child tags are still visited.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                // Tag names are matched exactly, except textArea, which matches in any case.
                String tag = parser.getName();
                if ("svg".equals(tag)) {
                    // Both sizes are required: if one is missing, getFloatAttr throws and the
                    // whole parse is aborted.
                    svgImage.setWidth(getFloatAttr(parser, "width"));
                    svgImage.setHeight(getFloatAttr(parser, "height"));
                } else if ("path".equals(tag)) {
                    // Every element branch follows the same order: read the attributes while the
                    // parser is still on the start tag, attach the element, then call
                    // finishParser.
                    SvgPathElement element = new SvgPathElement();
                    SvgPathParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("rect".equals(tag)) {
                    SvgRectElement element = new SvgRectElement();
                    SvgRectParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("circle".equals(tag)) {
                    SvgCircleElement element = new SvgCircleElement();
                    SvgCircleParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("ellipse".equals(tag)) {
                    SvgEllipseElement element = new SvgEllipseElement();
                    SvgEllipseParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("line".equals(tag)) {
                    SvgLineElement element = new SvgLineElement();
                    SvgLineParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("polyline".equals(tag)) {
                    SvgPolylineElement element = new SvgPolylineElement();
                    SvgPolylineParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("polygon".equals(tag)) {
                    SvgPolygonElement element = new SvgPolygonElement();
                    SvgPolygonParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("textArea".equalsIgnoreCase(tag)) {
                    SVGTextareaElement element = new SVGTextareaElement();
                    // SvgTextElementParser reads the text with nextText, which leaves the parser
                    // on the textArea end tag; the parser.next() call at the bottom then moves
                    // past it, so that end tag never reaches the switch.
                    SvgTextElementParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("image".equals(tag)) {
                    SvgImageElement element = new SvgImageElement();
                    SvgImageParser.parse(parser, element);
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    element.finishParser();

                } else if ("audio".equals(tag)) {
                    SvgAudioElement element = new SvgAudioElement();
                    SvgAudioParser.parse(parser, element);
                    // Unlike the other branches, audio is finalised before it is attached, so
                    // finishParser runs before setParent.
                    element.finishParser();
                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }

                } else if ("g".equals(tag)) {
                    SvgGroupElement element = new SvgGroupElement();
                    SvgGroupParser.parse(parser, element);

                    if (group == null) {
                        svgImage.addElement(element);
                    } else {
                        group.getChildrens().add(element);
                        element.setParent(group);
                    }
                    // A fresh child list is installed after the group is attached and before it
                    // becomes current, so the tags nested inside it are collected there.
                    element.setChildens(new ArrayList<>());
                    group = element;
                    element.finishParser();
                }
                break;
            case XmlPullParser.END_TAG:
                if ("g".equals(parser.getName())) {
                    // Steps back to the enclosing group; top-level groups get no setParent call in
                    // this loop.
                    group = group.getParent();
                }
                break;
            default:
                break;
            }
            // Because the loop advances here, a branch's parser must leave the pull parser either
            // on its start tag or on its own end tag.
            eventType = parser.next();
        }

        return svgImage;
    }

}
