package com.am.svg;

/**
 * Quadratic Bezier to (x, y) with control point (x1, y1).
 */
public class SvgPathSegCurveToQuadratic extends SvgPathSegCurve {

    public SvgPathSegCurveToQuadratic(float x, float y, float x1, float y1) {
        super(x, y, x1, y1);
    }

    @Override
    public Type getType() {
        return Type.curveToQuadratic;
    }

    @Override
    protected String buildSvgString() {
        return "Q" + format(getX1()) + "," + format(getY1()) + "," + formatPoint() + " ";
    }
}
