/*
 * Reads an image tag into an SvgImageElement. It first applies the common attributes through
 * SvgElementParser, then geometry, links and form-field attributes. Several form-field attributes
 * are looked up under a lowercase name first and a camel-case name as a fallback. The transform
 * attribute is applied last: it shifts x and y by integer offsets and sets a rotation around the
 * current box centre.
 */
package com.am.svg.parser;

import android.graphics.PointF;

import com.am.svg.SvgImageElement;
import com.belrazo.isdk.util.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class SvgImageParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgImageElement element) {
        SvgElementParser.parse(parser, element);
        // Reads the same id attribute that SvgElementParser has already set.
        element.setId(getStringAttr(parser, "id"));
        element.setX(getFloatAttrOpt(parser, "x"));
        element.setY(getFloatAttrOpt(parser, "y"));
        element.setWidth(getFloatAttrOpt(parser, "width"));
        element.setHeight(getFloatAttrOpt(parser, "height"));
        element.setHref(getStringAttr(parser, "xlink:href"));

        String transform = getStringAttr(parser, "transform");

        // A present but empty value counts as absent. The lowercase value wins unless it parses to
        // 0, so fieldflags="0" with fieldFlags="4" yields 4; a non-integer value throws out of
        // this method.
        if (hasAttrOpt(parser, "fieldflags") || hasAttrOpt(parser, "fieldFlags")) {
            element.setHasFlags(true);
            int value = getIntAttrOpt(parser, "fieldflags");
            if (value == 0) {
                value = getIntAttrOpt(parser, "fieldFlags");
            }
            element.setFieldFlags(value);
        } else {
            element.setHasFlags(false);
        }

        String formNames = getStringAttr(parser, "fieldname");
        if (TextUtils.isEmpty(formNames))
            formNames = getStringAttr(parser, "fieldName");
        element.setFormName(formNames);
        element.setAutoFill(getIntAttrOpt(parser, "autoFill"));
        String dateFormat = getStringAttr(parser, "dateFormat");
        if (!TextUtils.isEmpty(dateFormat))
            element.setDateFormat(dateFormat);

        String fieldexportvalue = getStringAttr(parser, "fieldexportvalue");
        if (TextUtils.isEmpty(fieldexportvalue))
            fieldexportvalue = getStringAttr(parser, "fieldExportValue");
        element.setFieldExportValue(fieldexportvalue);
        // This uses the same fallback as the flags: a missing, empty or 0 lowercase value defers
        // to the camel-case name.
        int frompdfform = getIntAttrOpt(parser, "frompdfform");
        if (frompdfform == 0) {
            frompdfform = getIntAttrOpt(parser, "fromPDFForm");
        }
        element.setFromPDFForm(frompdfform);

        // href is read only when xlink:href is absent.
        if (element.getHref() == null)
            element.setHref(getStringAttr(parser, "href"));
        element.setLocalLink(getStringAttr(parser, "localLink"));
        if (transform != null) {
            // Spaces are removed and the string is cut at each ')', so "transform(10, 20)
            // rotate(45)" becomes the pieces "transform(10,20" and "rotate(45", which are handled
            // left to right.
            String[] transformArray = transform.replace(" ", "").split("\\)");
            for (String str : transformArray) {
                String[] points = null;
                if (str.startsWith("transform(")) {
                    str = str.replace("transform(", "").replace(")", "");
                    points = str.split(",");
                    if (points.length == 2) {
                        // Offsets must be integers: Integer.parseInt throws on "1.5", and nothing
                        // here catches it.
                        element.setX(element.getX() + Integer.parseInt(points[0]));
                        element.setY(element.getY() + Integer.parseInt(points[1]));
                    } else if (points.length == 1) {
                        element.setX(element.getX() + Integer.parseInt(points[0]));
                    }
                } else if (str.startsWith("scaleTo(")) {
                    // scaling is not applied
                } else if (str.startsWith("rotate")) {
                    str = str.replace("rotate(", "").replace(")", "");
                    points = str.split(",");
                    // The centre uses x, y, width and height as they stand at this point, so a
                    // translation piece placed earlier moves it too; with x=0 and width=100, a
                    // preceding "transform(10" gives a centre x of 60.
                    element.setCenterPt(new PointF(element.getX() + element.getWidth() / 2, element.getY() + element.getHeight() / 2));
                    if (points.length >= 1) {
                        // The angle is truncated to an int, so 45.7 becomes 45.
                        element.setRotation((int) Float.parseFloat(points[0]));
                    }
                }
            }
        }

    }

}
