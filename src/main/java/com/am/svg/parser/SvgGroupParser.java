package com.am.svg.parser;

import android.graphics.PointF;

import com.am.svg.SvgElement;
import com.am.svg.SvgGroupElement;
import com.belrazo.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the group transform as written by SvgGroupElement.tagGenerate, e.g.
 * "rotate(45, 150, 150) translate(75, 75) scale(1.5)": the rotate angle and its center become
 * rotation and center point, and scale becomes the scale. translate only follows from center and
 * scale, so it is not read. The style colors are read as for other elements.
 */
public class SvgGroupParser extends SvgParserBase {

    private static final String TAG = "SvgGroupParser";
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");

    public static void parse(XmlPullParser parser, SvgGroupElement element) {
        SvgElementParser.parse(parser, element);
        String transform = getStringAttr(parser, "transform");
        if (transform != null) {
            Matcher matcher = TRANSFORM.matcher(transform);
            while (matcher.find()) {
                String name = matcher.group(1);
                String args = matcher.group(2).trim();
                if (args.isEmpty()) {
                    continue;
                }
                try {
                    String[] values = args.split("[\\s,]+");
                    if ("rotate".equals(name)) {
                        element.setRotation(Float.parseFloat(values[0]));
                        if (values.length >= 3) {
                            element.setCenterPt(new PointF(Float.parseFloat(values[1]), Float.parseFloat(values[2])));
                        }
                    } else if ("scale".equals(name)) {
                        element.setScale(Float.parseFloat(values[0]));
                    }
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad transform: " + transform);
                }
            }
        }
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
