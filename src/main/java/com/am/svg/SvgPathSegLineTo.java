package com.am.svg;

public class SvgPathSegLineTo extends SvgPathSeg {
    private float x;
    private float y;

    public SvgPathSegLineTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Type getType() {
        return Type.lineTo;
    }

    @Override
    protected String buildSvgString() {
        return "L" + format(x) + "," + format(y) + " ";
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
