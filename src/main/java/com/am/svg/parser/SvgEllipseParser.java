/*
 * Fills an ellipse element from the parser's current tag, running SvgElementParser.parse before
 * the ellipse's own center and radii.
 */
package com.am.svg.parser;

import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads cx, cy, rx and ry (absent values give 0) and the style colors.
 */
public class SvgEllipseParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgEllipseElement element) {
        SvgElementParser.parse(parser, element);
        element.setCx(getFloatAttrOpt(parser, "cx"));
        element.setCy(getFloatAttrOpt(parser, "cy"));
        // Each radius is read on its own, so a tag giving only rx leaves ry at 0.
        element.setRx(getFloatAttrOpt(parser, "rx"));
        element.setRy(getFloatAttrOpt(parser, "ry"));
        // Colors are looked up in the element's style sheet, not in stroke or fill attributes.
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
