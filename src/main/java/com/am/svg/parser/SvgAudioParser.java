package com.am.svg.parser;

import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads xlink:href (plain href only when it is absent), type, audio-level and the style colors.
 * Absent type and level keep the element's defaults.
 */
public class SvgAudioParser extends SvgParserBase {

    public static void parse(XmlPullParser parser, SvgAudioElement element) {
        SvgElementParser.parse(parser, element);
        String href = getStringAttr(parser, "xlink:href");
        if (href == null) {
            href = getStringAttr(parser, "href");
        }
        element.setHref(href);
        String type = getStringAttr(parser, "type");
        if (type != null) {
            element.setAudioType(type);
        }
        if (hasAttrOpt(parser, "audio-level")) {
            element.setAudioLevel(getFloatAttrOpt(parser, "audio-level"));
        }
        // tagGenerate writes audio-level itself, and begin for an audio without an id in a
        // group, so a copy among the extra attributes would repeat it in the written tag.
        if (element.getOtherAttributes() != null) {
            element.getOtherAttributes().remove("audio-level");
            if (element.getId() == null) {
                element.getOtherAttributes().remove("begin");
            }
        }
        SvgElement.StyleSheet styles = element.getStyles();
        element.setStrokeColor(styles.getColor("stroke"));
        element.setFillColor(styles.getColor("fill"));
    }
}
