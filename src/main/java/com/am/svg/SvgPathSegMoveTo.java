/*
 * Starts a new subpath at (x, y), written as "M" plus the point, so 0 and 3.5 give "M0,3.5 ".
 */
package com.am.svg;

public class SvgPathSegMoveTo extends SvgPathSegPoint {

    public SvgPathSegMoveTo(float x, float y) {
        super(x, y);
    }

    @Override
    public Type getType() {
        return Type.moveTo;
    }

    @Override
    protected String buildSvgString() {
        return "M" + formatPoint() + " ";
    }
}
