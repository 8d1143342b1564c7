/*
 * Straight line to (x, y), written as "L" plus the end point, so x 12 and y 12.345 give "L12,12.35
 * ".
 */
package com.am.svg;

public class SvgPathSegLineTo extends SvgPathSegPoint {

    public SvgPathSegLineTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.lineTo;
    }

    @Override
    protected String buildSvgString() {
        return "L" + formatPoint() + " ";
    }
}
