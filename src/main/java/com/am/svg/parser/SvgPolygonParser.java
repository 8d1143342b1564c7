package com.am.svg.parser;

import com.am.svg.SvgElement;
import com.am.svg.SvgPolygonElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the "points" list, in the same form as for a polyline, and the style colors.
 */
public class SvgPolygonParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgPolygonElement element) {
        SvgElementParser.parse(parser, element);
        float[] values = SvgPolylineParser.parsePoints(getStringAttr(parser, "points"));
        for (int i = 0; i + 1 < values.length; i += 2) {
            element.addPoint(values[i], values[i + 1]);
        }
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
