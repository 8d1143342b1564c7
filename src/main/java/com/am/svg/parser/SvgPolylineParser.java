package com.am.svg.parser;

import com.am.svg.SvgElement;
import com.am.svg.SvgPolylineElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the "points" list and the style colors.
 */
public class SvgPolylineParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgPolylineElement element) {
        SvgElementParser.parse(parser, element);
        float[] values = parsePoints(getStringAttr(parser, "points"));
        for (int i = 0; i + 1 < values.length; i += 2) {
            element.addPoint(values[i], values[i + 1]);
        }
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }

    /**
     * Numbers separated by commas and/or whitespace, e.g. "10,20 30,40" or "10 20 30 40". A
     * missing or empty list gives no numbers; a value that is not a number throws.
     */
    static float[] parsePoints(String points) {
        if (points == null || points.trim().isEmpty()) {
            return new float[0];
        }
        String[] parts = points.trim().split("[\\s,]+");
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = Float.parseFloat(parts[i]);
        }
        return values;
    }
}
