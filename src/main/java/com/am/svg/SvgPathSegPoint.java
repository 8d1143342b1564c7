package com.am.svg;

/**
 * A segment that ends at a point (x, y): every command but close.
 */
public abstract class SvgPathSegPoint extends SvgPathSeg {
    private float x;
    private float y;

    protected SvgPathSegPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The end point as SVG text, "x,y".
     */
    protected String formatPoint() {
        return format(x) + "," + format(y);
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
}
