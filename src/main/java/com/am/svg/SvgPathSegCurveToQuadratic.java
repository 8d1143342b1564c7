package com.am.svg;

/**
 * Quadratic Bezier to (x, y) with control point (x1, y1).
 */
public class SvgPathSegCurveToQuadratic extends SvgPathSeg {
    private float x;
    private float y;
    private float x1;
    private float y1;

    public SvgPathSegCurveToQuadratic(float x, float y, float x1, float y1) {
        this.x = x;
        this.y = y;
        this.x1 = x1;
        this.y1 = y1;
    }

    @Override
    public Type getType() {
        return Type.curveToQuadratic;
    }

    @Override
    protected String buildSvgString() {
        return "Q" + format(x1) + "," + format(y1) + "," + format(x) + "," + format(y) + " ";
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
        onChanged();
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
        onChanged();
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
        onChanged();
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
        onChanged();
    }
}
