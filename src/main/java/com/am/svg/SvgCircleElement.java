/*
 * Models an SVG circle by its center and radius, turns them into an Android Path and paints that
 * path on a Canvas. draw builds the path on first use through generatePath, and translate moves
 * the center and then rebuilds the path.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

public class SvgCircleElement extends SvgElement {
    private float cx;
    private float cy;
    private float r;

    @Override
    public void copyWithElement(SvgElement source) {
        super.copyWithElement(source);
        // The cast throws ClassCastException unless the source is also a circle.
        SvgCircleElement sourceCircle = (SvgCircleElement) source;
        cx = sourceCircle.cx;
        cy = sourceCircle.cy;
        r = sourceCircle.r;
    }

    public SvgCircleElement copy() {
        SvgCircleElement ret = new SvgCircleElement();
        ret.copyWithElement(this);
        return ret;
    }

    public float getCx() {
        return cx;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public float getCy() {
        return cy;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public float getR() {
        return r;
    }

    public void setR(float r) {
        this.r = r;
    }

    @Override
    public Type getType() {
        return Type.svgCircle;
    }

    @Override
    public void generatePath() {
        // The existing Path is rewound and reused rather than reallocated, and one clockwise
        // circle is added to it.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        path.addCircle(getCx(), getCy(), getR(), Path.Direction.CW);
        setPath(path);
    }

    @Override
    public String tagGenerate() {
        // No markup is produced, and a parent group's tagGenerate skips null output, so circles
        // are left out of exported group markup.
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (! canDraw()) {
            return;
        }

        if (path == null) {
            generatePath();
        }

        if (path != null) {
            // Fill is painted before stroke so the outline lands on top; a null paint is skipped.
            Paint paint = createFillPaint();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
            paint = getStrokePaint();
            if (paint != null) {
                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void translate(float tx, float ty) {
        cx += tx;
        cy += ty;

        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
}
