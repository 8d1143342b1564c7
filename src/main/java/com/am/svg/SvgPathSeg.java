package com.am.svg;

import java.io.Serializable;
import java.util.Locale;

/**
 * One command of a path "d" string. generateSvgString() caches the command text, and toSvgString()
 * returns it, or null when none was generated so the caller formats the segment itself. Setters
 * keep a generated string in step with the new coordinates.
 */
public abstract class SvgPathSeg implements Serializable {

    public enum Type {
        moveTo, lineTo, curveToCubic, curveToQuadratic, arcTo, close
    }

    private String svgString;

    public abstract Type getType();

    /**
     * The SVG command text for this segment, ending with a space unless it is a close.
     */
    protected abstract String buildSvgString();

    public String toSvgString() {
        return svgString;
    }

    public void generateSvgString() {
        svgString = buildSvgString();
    }

    /**
     * Called by setters after a coordinate changes.
     */
    protected void onChanged() {
        if (svgString != null) {
            generateSvgString();
        }
    }

    /**
     * Whole numbers are written without decimals and others with up to two, so 12 gives "12" and
     * 12.345 gives "12.35".
     */
    static String format(float value) {
        if (value == (long) value) {
            return String.valueOf((long) value);
        }
        String text = String.format(Locale.US, "%.2f", value);
        while (text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
