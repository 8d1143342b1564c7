/*
 * Fills a line element from the parser's current tag, running SvgElementParser.parse before the
 * line's own end points.
 */
package com.am.svg.parser;

import com.am.svg.SvgElement;
import com.am.svg.SvgLineElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads x1, y1, x2 and y2 (absent values give 0) and the style colors.
 */
public class SvgLineParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgLineElement element) {
        SvgElementParser.parse(parser, element);
        // In SVG (x1, y1) is the start and (x2, y2) the end, so a tag with only x2 and y2 draws
        // from the origin.
        element.setX1(getFloatAttrOpt(parser, "x1"));
        element.setY1(getFloatAttrOpt(parser, "y1"));
        element.setX2(getFloatAttrOpt(parser, "x2"));
        element.setY2(getFloatAttrOpt(parser, "y2"));
        // Colors come from the style sheet.
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
