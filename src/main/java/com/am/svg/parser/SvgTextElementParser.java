/*
 * Reads a textArea tag into an SVGTextareaElement. It first applies the common attributes through
 * SvgElementParser, then geometry, the placeholder label and form-field attributes with
 * lowercase-then-camel-case fallbacks. Font and colour settings come from the element's style
 * sheet, and the tag's text content comes last. The text must be read last because nextText moves
 * the pull parser off the start tag, after which its attributes can no longer be read.
 */
package com.am.svg.parser;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SvgTextElementParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SVGTextareaElement element) {
        SvgElementParser.parse(parser, element);
        element.setX(getFloatAttrOpt(parser, "x"));
        element.setY(getFloatAttrOpt(parser, "y"));
        element.setWidth(getFloatAttrOpt(parser, "width"));
        element.setHeight(getFloatAttrOpt(parser, "height"));
        element.setLabel(getStringAttr(parser, "placeholder"));
        int value;
        // A flag value that fails to parse is caught here: hasFlags is reset to false and
        // setFieldFlags is never called.
        if (hasAttrOpt(parser, "fieldflags") || hasAttrOpt(parser, "fieldFlags")) {
            try {
                element.setHasFlags(true);
                value = getIntAttrOpt(parser, "fieldflags");
                if (value == 0) {
                    value = getIntAttrOpt(parser, "fieldFlags");
                }
                element.setFieldFlags(value);
            } catch (Exception e) {
                Log.e("SvgTextElementParser", "parse fieldflags failed");
                element.setHasFlags(false);
            }

        } else {
            element.setHasFlags(false);
        }
        // This read is outside any try, so a non-integer value here throws out of parse.
        int frompdfform = getIntAttrOpt(parser, "frompdfform");
        if (frompdfform == 0) {
            frompdfform = getIntAttrOpt(parser, "fromPDFForm");
        }
        element.setFromPDFForm(frompdfform);

        // singleline is passed on as its raw string, and only when it is non-empty.
        if (hasAttrOpt(parser, "singleline")) {
            element.setSingleline(getStringAttr(parser, "singleline"));
        }
        String fieldname = getStringAttr(parser, "fieldname");
        if (TextUtils.isEmpty(fieldname))
            fieldname = getStringAttr(parser, "fieldName");
        element.setFormName(fieldname);
        element.setOptions(getStringAttr(parser, "options"));
        element.setAutoFill(getIntAttrOpt(parser, "autoFill"));
        String dateFormat = getStringAttr(parser, "dateFormat");
        if (!TextUtils.isEmpty(dateFormat))
            element.setDateFormat(dateFormat);
        // The style values below are handed to the setters unchecked, so whatever getStyle returns
        // for a missing property reaches them as is.
        SvgElement.StyleSheet ss = element.getStyles();
        String fontFamily = ss.getStyle("font-family");
        element.setFontname(fontFamily);
        element.setFontWeight(ss.getStyle("font-weight"));
        element.setAlign(ss.getStyle("text-align"));
        element.setVerticalAlign(ss.getStyle("vertical-align"));
        element.setFontStyle(ss.getStyle("font-style"));
        if (ss.getStyle("font-size") != null) {
            String size = ss.getStyle("font-size");
            // Only a px suffix is removed: "14px" gives 14, while "12.5px" or "14pt" fail parseInt
            // and fall back to 12.
            if (size.endsWith("px"))
                size = size.substring(0, size.length() - 2);
            try {
                element.setWeight(Integer.parseInt(size));
            } catch (NumberFormatException e) {
                element.setWeight(12);
            }
        }
        element.setFillColor(ss.getColor("fill"));
        element.setStrokeColor(ss.getColor("stroke"));
        String contents = null;
        try {
            // nextText returns the text and leaves the parser on the end tag. Child elements
            // inside the tag, or an IO error, are logged and leave contents null.
            contents = parser.nextText();
        } catch (XmlPullParserException e) {
            Log.w("SvgTextElementParser", "", e);
        } catch (IOException e) {
            Log.w("SvgTextElementParser", "", e);
        }
        element.setContents(contents);
    }

}
