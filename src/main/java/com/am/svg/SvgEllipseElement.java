/*
 * Models an SVG ellipse by its center and two radii. It is exported as an <ellipse> tag with an
 * inline style and drawn as an oval Path on a Canvas. The four corners of its bounding box act as
 * drag handles: getHandles lists them, and moveHandle resizes the box while the corner opposite
 * the selected handle stays fixed. translate and moveHandle rebuild the cached path through
 * generatePath, and draw calls it when no path exists yet.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SvgEllipseElement extends SvgElement {
    private float cx;
    private float cy;
    private float rx;
    private float ry;

    @Override
    public void copyWithElement(SvgElement source) {
        super.copyWithElement(source);
        // The cast throws ClassCastException unless the source is also an ellipse.
        SvgEllipseElement sourceEllipse = (SvgEllipseElement) source;
        cx = sourceEllipse.cx;
        cy = sourceEllipse.cy;
        rx = sourceEllipse.rx;
        ry = sourceEllipse.ry;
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

    public float getRx() {
        return rx;
    }

    public void setRx(float rx) {
        this.rx = rx;
    }

    public float getRy() {
        return ry;
    }

    public void setRy(float ry) {
        this.ry = ry;
    }

    @Override
    public Type getType() {
        return Type.svgEllipse;
    }

    @Override
    public String svgAttributes() {
        // A null stroke or fill color becomes the keyword none; otherwise only the RGB channels
        // are written, because opacity goes into stroke-opacity. Example: stroke alpha 204 gives
        // stroke-opacity 0.800000, and a stroke width of 6.7 is truncated to 6 for both
        // stroke-width and stroke-miterlimit. Locale.US keeps the decimal point a dot on every
        // device locale.
        String strokeColorStr = "none";
        String styleFormat =  "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"";
        if (getStrokeColor() != null) {
            int red = Color.red(getStrokeColor());
            int green = Color.green(getStrokeColor());
            int blue = Color.blue(getStrokeColor());
            strokeColorStr = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }
        String fillColorStr = "none";
        if (getFillColor() != null) {
            int red = Color.red(getFillColor());
            int green = Color.green(getFillColor());
            int blue = Color.blue(getFillColor());
            fillColorStr = String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }
        // style="fill:rgb(255,255,255);stroke:rgb(255,0,0);stroke-opacity:0.8;stroke-width:6;stroke-linecap:round;stroke-linejoin:round;stroke-miterlimit:6;"
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.format(Locale.US, styleFormat, fillColorStr, strokeColorStr,
                getStrokeAlpha() * 1.0 / 255.0, (int)getStrokeWidth(),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt", "round", (int)getStrokeWidth()));
        return buffer.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<ellipse ");
        // %.0f rounds coordinates to whole numbers, e.g. cx 12.5 is written as 13.
        buffer.append(String.format(Locale.US, "cx=\"%.0f\" cy=\"%.0f\" ", cx, cy));
        buffer.append(String.format(Locale.US, "rx=\"%.0f\" ry=\"%.0f\" ", rx, ry));
        buffer.append(svgAttributes());
        buffer.append(" />");
        return buffer.toString();
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // The oval's box spans rx either side of cx and ry either side of cy, e.g. center (10,20)
        // with radii (5,3) gives left 5, right 15, top 17, bottom 23.
        RectF rectF = new RectF();
        rectF.top    = getCy() - getRy();
        rectF.bottom = getCy() + getRy();
        rectF.left   = getCx() - getRx();
        rectF.right  = getCx() + getRx();
        path.addOval(rectF, Path.Direction.CCW);
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        if (!canDraw()) {
            return;
        }

        if (path == null) {
            generatePath();
        }

        // Only the stroke is painted here; the fill color appears only in the exported style.
        Paint paint = getStrokePaint();
        if (paint != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void scale(float sr) {
        super.scale(sr);
        cx = cx * sr;
        cy = cy * sr;
        rx = rx * sr;
        ry = ry * sr;
    }

    @Override
    public void translate(float tx, float ty) {
        cx += tx;
        cy += ty;

        generatePath();
    }

    @Override
    public List<PointF> getHandles() {
        // The corners come in this order: (left,top), (left,bottom), (right,bottom), (right,top),
        // where left is cx - rx and top is cy - ry. moveHandle matches the selected handle against
        // these same values.
        List<PointF> ret = new ArrayList<PointF>(4);
        ret.add(new PointF(cx - rx, cy - ry));
        ret.add(new PointF(cx - rx, cy + ry));
        ret.add(new PointF(cx + rx, cy + ry));
        ret.add(new PointF(cx + rx, cy - ry));
        return ret;
    }

    @Override
    public void moveHandle(float toX, float toY) {
        float left   = cx - rx;
        float top    = cy - ry;
        float right  = cx + rx;
        float bottom = cy + ry;

        // The selected handle is recognised by exact float equality with a current corner, so it
        // must come from these same fields. If no corner matches, only the path is rebuilt. The
        // opposite corner stays fixed and the new box spans from it to the drag point. Example:
        // center (10,10) and radii (5,5); dragging handle (5,5) to (3,2) keeps corner (15,15),
        // giving center (9,8.5) and radii (6,6.5).
        if (mSelectedHandle.x == left && mSelectedHandle.y == top) {
            cx = (toX + right)  / 2.0f;
            cy = (toY + bottom) / 2.0f;
            rx = Math.abs(toX - right)  / 2.0f;
            ry = Math.abs(toY - bottom) / 2.0f;
            // The handle is reset to the new box's corner of the same role. This equals the drag
            // point unless the drag crossed the fixed corner.
            mSelectedHandle.x = cx - rx;
            mSelectedHandle.y = cy - ry;
        } else if (mSelectedHandle.x == left && mSelectedHandle.y == bottom) {
            cx = (toX + right) / 2.0f;
            cy = (toY + top)   / 2.0f;
            rx = Math.abs((toX - right)  / 2.0f);
            ry = Math.abs((toY - top)    / 2.0f);
            mSelectedHandle.x = cx - rx;
            mSelectedHandle.y = cy + ry;
        } else if (mSelectedHandle.x == right && mSelectedHandle.y == bottom) {
            cx = (toX + left) / 2.0f;
            cy = (toY + top)  / 2.0f;
            rx = Math.abs((toX - left)   / 2.0f);
            ry = Math.abs((toY - top)    / 2.0f);
            mSelectedHandle.x = cx + rx;
            mSelectedHandle.y = cy + ry;
        } else if (mSelectedHandle.x == right && mSelectedHandle.y == top) {
            cx = (toX + left)  / 2.0f;
            cy = (toY + bottom) / 2.0f;
            rx = Math.abs((toX - left)   / 2.0f);
            ry = Math.abs((toY - bottom) / 2.0f);
            mSelectedHandle.x = cx + rx;
            mSelectedHandle.y = cy - ry;
        }
        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Ellipse;
    }
}
