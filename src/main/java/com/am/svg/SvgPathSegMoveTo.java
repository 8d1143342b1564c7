package com.am.svg;

public class SvgPathSegMoveTo extends SvgPathSeg {
    private float x;
    private float y;

    public SvgPathSegMoveTo(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public Type getType() {
        return Type.moveTo;
    }

    @Override
    protected String buildSvgString() {
        return "M" + format(x) + "," + format(y) + " ";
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
