/*
 * Fills a circle element from the parser's current tag, running SvgElementParser.parse before
 * reading the circle's own geometry.
 */
package com.am.svg.parser;

import com.am.svg.SvgCircleElement;
import com.am.svg.SvgElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads cx, cy and r (absent values give 0) and the style colors.
 */
public class SvgCircleParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgCircleElement element) {
        SvgElementParser.parse(parser, element);
        element.setCx(getFloatAttrOpt(parser, "cx"));
        element.setCy(getFloatAttrOpt(parser, "cy"));
        element.setR(getFloatAttrOpt(parser, "r"));
        // Stroke and fill come from the element's style sheet, not from separate stroke or fill
        // attributes on the tag.
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
