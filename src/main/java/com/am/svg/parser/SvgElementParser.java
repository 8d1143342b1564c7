/*
 * Fills the attributes that the image and text parsers in this package share, reading from the
 * parser's current start tag. It stores the id and the raw style string first. It then reads
 * stroke settings from the element's style sheet, and finally collects every other attribute into
 * a map on the element.
 */
package com.am.svg.parser;

import android.graphics.Paint;

import com.am.svg.SvgElement;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class SvgElementParser extends SvgParserBase {

    private static final String TAG = "SvgElementParser";

    public static void parse(XmlPullParser parser, SvgElement element) {
        String id = getStringAttr(parser, "id");
        String style = getStringAttr(parser, "style");
        element.setId(id);
        element.setStyle(style);

        // All style steps share one try, so a value that fails to parse (for example a non-numeric
        // stroke-width) skips every later stroke setting and is only logged.
        SvgElement.StyleSheet styles = element.getStyles();
        if (styles != null) {
            try {
                String strokeOpacity = styles.getStyle("stroke-opacity");
                // The literal placeholder text is skipped; any other value is scaled to 0–255 and
                // truncated, so 0.5 gives 127.
                if (strokeOpacity != null && !strokeOpacity.equals("${stroke-opacity}"))
                    element.setStrokeAlpha((int) (Float.parseFloat(strokeOpacity) * 255));

                String strokeWidth = styles.getStyle("stroke-width");
                if (strokeWidth != null) {
                    // Only a px suffix is removed before the value is truncated: "2.5px" gives 2,
                    // while "2em" makes parseFloat throw.
                    strokeWidth = strokeWidth.toLowerCase().replace("px", "");
                    element.setStrokeWidth((int) Float.parseFloat(strokeWidth));
                } else {
                    element.setStrokeWidth(0);
                }

                String stroke = styles.getStyle("stroke");
                // This check runs after the width step, so stroke:none wins over any stroke-width
                // and forces the width to 0.
                if (stroke != null && stroke.toLowerCase().equals("none")) {
                    element.setStrokeWidth(0);
                }

                String strokeLinecap = styles.getStyle("stroke-linecap");
                if (strokeLinecap != null) {
                    // Other values, such as square, leave the cap as it was.
                    if (strokeLinecap.equalsIgnoreCase("round"))
                        element.setStrokeCap(Paint.Cap.ROUND);
                    else if (strokeLinecap.equalsIgnoreCase("butt"))
                        element.setStrokeCap(Paint.Cap.BUTT);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error when parse svg", e);
            }
        }

        try {
            int attrCount = parser.getAttributeCount();
            Map<String, String> attrs = new HashMap<>();
            for (int i = 0; i < attrCount; i++) {
                String key = parser.getAttributeName(i);
                // The id and style attributes are already stored above, so they are left out
                // whatever their case; a repeated name keeps its last value.
                if (key == null || key.equalsIgnoreCase("id") || key.equalsIgnoreCase("style"))
                    continue;
                attrs.put(key, parser.getAttributeValue(i));
            }
            // If any read above throws, this call never happens and the element keeps its previous
            // other-attributes map.
            element.setOtherAttributes(attrs);
        } catch (Exception e) {
            // extra attributes are optional; failures are ignored
        }
    }
}
