package com.am.svg;

/**
 * Cubic Bezier to (x, y) with control points (x1, y1) and (x2, y2).
 */
public class SvgPathSegCurveToCubic extends SvgPathSeg {
    private float x;
    private float y;
    private float x1;
    private float y1;
    private float x2;
    private float y2;

    public SvgPathSegCurveToCubic(float x, float y, float x1, float y1, float x2, float y2) {
        this.x = x;
        this.y = y;
        this.x1 = x1;
        this.y1 = y1;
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
        return "C" + format(x1) + "," + format(y1) + "," + format(x2) + "," + format(y2) + ","
                + format(x) + "," + format(y) + " ";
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
