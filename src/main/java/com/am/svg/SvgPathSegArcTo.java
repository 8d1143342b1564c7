package com.am.svg;

/**
 * Elliptical arc to (x, y). Paths draw it as a straight line to the end point; the radii and
 * flags are kept so the arc is written back unchanged.
 */
public class SvgPathSegArcTo extends SvgPathSegPoint {
    private final float rx;
    private final float ry;
    private final float xAxisRotation;
    private final boolean largeArcFlag;
    private final boolean sweepFlag;

    public SvgPathSegArcTo(float x, float y, float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag) {
        super(x, y);
        this.rx = rx;
        this.ry = ry;
        this.xAxisRotation = xAxisRotation;
        this.largeArcFlag = largeArcFlag;
        this.sweepFlag = sweepFlag;
    }

    @Override
    public Type getType() {
        return Type.arcTo;
    }

    @Override
    protected String buildSvgString() {
        return "A" + format(rx) + "," + format(ry) + "," + format(xAxisRotation) + ","
                + (largeArcFlag ? "1" : "0") + "," + (sweepFlag ? "1" : "0") + ","
                + formatPoint() + " ";
    }

    public float getRx() {
        return rx;
    }

    public float getRy() {
        return ry;
    }

    public float getXAxisRotation() {
        return xAxisRotation;
    }

    public boolean isLargeArcFlag() {
        return largeArcFlag;
    }

    public boolean isSweepFlag() {
        return sweepFlag;
    }
}
