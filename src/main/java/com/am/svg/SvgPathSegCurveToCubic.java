package com.am.svg;

/**
 * Cubic Bezier to (x, y) with control points (x1, y1) and (x2, y2).
 */
public class SvgPathSegCurveToCubic extends SvgPathSegCurve {
    private float x2;
    private float y2;

    public SvgPathSegCurveToCubic(float x, float y, float x1, float y1, float x2, float y2) {
        super(x, y, x1, y1);
        this.x2 = x2;
        this.y2 = y2;
    }

    @Override
    public Type getType() {
        return Type.curveToCubic;
    }

    /**
     * SVG order: both control points, then the end point.
     */
    @Override
    protected String buildSvgString() {
        return "C" + format(getX1()) + "," + format(getY1()) + "," + format(x2) + "," + format(y2) + ","
                + formatPoint() + " ";
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
        onChanged();
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
        onChanged();
    }
}
