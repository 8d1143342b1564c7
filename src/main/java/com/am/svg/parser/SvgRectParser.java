/*
 * Fills a rect element in three steps: the shared element attributes through SvgElementParser,
 * then position, size and corner radii from their attributes, then stroke and fill colors looked
 * up by name in the element's style sheet.
 */
package com.am.svg.parser;

import com.am.svg.SvgElement;
import com.am.svg.SvgRectElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads x, y, width, height, rx and ry (absent values give 0) and the style colors.
 */
public class SvgRectParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgRectElement element) {
        SvgElementParser.parse(parser, element);
        element.setX(getFloatAttrOpt(parser, "x"));
        element.setY(getFloatAttrOpt(parser, "y"));
        element.setWidth(getFloatAttrOpt(parser, "width"));
        element.setHeight(getFloatAttrOpt(parser, "height"));
        element.setRx(getFloatAttrOpt(parser, "rx"));
        element.setRy(getFloatAttrOpt(parser, "ry"));
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
