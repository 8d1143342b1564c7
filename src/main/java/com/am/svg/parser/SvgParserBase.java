/*
 * Static attribute readers shared by the SVG parsers, all reading the current start tag with no
 * namespace.
 */
package com.am.svg.parser;

import com.belrazo.isdk.util.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class SvgParserBase {

    protected static String getStringAttr(XmlPullParser parser, String name) {
        // Returns null when the attribute is absent.
        return parser.getAttributeValue(null, name);
    }

    protected static float getFloatAttr(XmlPullParser parser, String name) {
        // In this required variant, an absent attribute passes null to Float.valueOf, which
        // throws.
        return Float.valueOf(getStringAttr(parser, name));
    }

    protected static float getFloatAttrOpt(XmlPullParser parser, String name) {
        String str = getStringAttr(parser, name);
        // Only null maps to 0; an empty string still reaches Float.valueOf and throws
        // NumberFormatException.
        if (str == null)
            return 0;
        return Float.valueOf(str);
    }

    protected static int getIntAttrOpt(XmlPullParser parser, String name) {
        String str = getStringAttr(parser, name);
        // A missing or empty value gives 0, so callers cannot tell an explicit 0 from a missing
        // one.
        if (TextUtils.isEmpty(str))
            return 0;
        return Integer.valueOf(str);
    }

    protected static Boolean getBooleanAttrOpt(XmlPullParser parser, String name) {
        String str = getStringAttr(parser, name);
        if (TextUtils.isEmpty(str))
            return false;
        // parseBoolean ignores case: "TRUE" yields true, and any other text yields false.
        return Boolean.parseBoolean(str);
    }

    protected static boolean hasAttrOpt(XmlPullParser parser, String name) {
        String str = getStringAttr(parser, name);
        // An attribute that is present with an empty value is reported as absent.
        if (TextUtils.isEmpty(str))
            return false;
        return true;
    }
}
