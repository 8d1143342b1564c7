package com.am.svg;

/**
 * A Bezier segment to (x, y) with its first control point (x1, y1).
 */
public abstract class SvgPathSegCurve extends SvgPathSegPoint {
    private float x1;
    private float y1;

    protected SvgPathSegCurve(float x, float y, float x1, float y1) {
        super(x, y);
        this.x1 = x1;
        this.y1 = y1;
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
