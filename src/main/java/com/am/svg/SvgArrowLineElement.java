package com.am.svg;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Arrow from a start point to an end point, kept as a closed seven-point outline (shaft and head)
 * filled in the fill color, or the stroke color when none is set, so it is written as a filled
 * path. The line is read back from the outline: the start is the
 * middle of the shaft's tail edge (points 0 and 6) and the end is the tip (point 3). A path of
 * any other shape, such as a plain move and line from a drawer, gives its first and last points.
 */
public class SvgArrowLineElement extends SvgPathElement {

    private static final int OUTLINE_POINTS = 7;

    @Override
    public int getElementType() {
        return 10;
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.ArrowLine;
    }

    /**
     * Start and end of the arrow, or null when the path has fewer than two points.
     */
    private PointF[] readLine() {
        List<PointF> points = new ArrayList<>();
        for (SvgPathSeg seg : segments) {
            if (seg.getType() == SvgPathSeg.Type.moveTo) {
                SvgPathSegMoveTo move = (SvgPathSegMoveTo) seg;
                points.add(new PointF(move.getX(), move.getY()));
            } else if (seg.getType() == SvgPathSeg.Type.lineTo) {
                SvgPathSegLineTo line = (SvgPathSegLineTo) seg;
                points.add(new PointF(line.getX(), line.getY()));
            }
        }
        if (points.size() == OUTLINE_POINTS) {
            PointF tail0 = points.get(0);
            PointF tail6 = points.get(6);
            return new PointF[]{new PointF((tail0.x + tail6.x) / 2, (tail0.y + tail6.y) / 2), points.get(3)};
        }
        if (points.size() >= 2) {
            return new PointF[]{points.get(0), points.get(points.size() - 1)};
        }
        return null;
    }

    /**
     * Replaces the segments with the outline for this line. The shaft is as wide as the stroke
     * (at least one scaled unit), the head is four widths long and four wide, and a head longer
     * than the line is cut to the line's length.
     */
    private void buildOutline(PointF start, PointF end) {
        float dx = end.x - start.x;
        float dy = end.y - start.y;
        float length = (float) Math.hypot(dx, dy);
        float width = Math.max(strokeWidth, scaleFactor);
        // Unit direction and its normal; a zero-length arrow points right.
        float ux = length > 0 ? dx / length : 1f;
        float uy = length > 0 ? dy / length : 0f;
        float nx = -uy;
        float ny = ux;
        float headLength = Math.min(width * 4, length);
        float half = width / 2;
        float headHalf = width * 2;
        float bx = end.x - ux * headLength;
        float by = end.y - uy * headLength;

        segments.clear();
        segments.add(new SvgPathSegMoveTo(start.x + nx * half, start.y + ny * half));
        segments.add(new SvgPathSegLineTo(bx + nx * half, by + ny * half));
        segments.add(new SvgPathSegLineTo(bx + nx * headHalf, by + ny * headHalf));
        segments.add(new SvgPathSegLineTo(end.x, end.y));
        segments.add(new SvgPathSegLineTo(bx - nx * headHalf, by - ny * headHalf));
        segments.add(new SvgPathSegLineTo(bx - nx * half, by - ny * half));
        segments.add(new SvgPathSegLineTo(start.x - nx * half, start.y - ny * half));
        segments.add(new SvgPathSegClose());
    }

    @Override
    public void generatePath() {
        PointF[] line = readLine();
        if (line != null) {
            buildOutline(line[0], line[1]);
        }
        super.generatePath();
    }

    /**
     * The color the outline is filled with: the fill color, or the stroke color when none is set.
     */
    private Integer getArrowColor() {
        return getFillColor() != null ? getFillColor() : getStrokeColor();
    }

    /**
     * The tag carries the arrow color as fill, so the outline is written as a filled shape.
     */
    @Override
    public String svgAttributes() {
        return String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;fill-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                StyleSheet.color2SVGColor(getArrowColor()),
                StyleSheet.color2SVGColor(getStrokeColor()),
                getStrokeAlpha() * 1.0 / 255.0,
                getStrokeAlpha() * 1.0 / 255.0,
                Math.round(getStrokeWidth()),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                Math.round(getStrokeWidth()));
    }

    /**
     * The outline already has the stroke width, so it is filled and not stroked.
     */
    @Override
    protected Paint getStrokePaint() {
        return null;
    }

    @Override
    Paint getFillPaint() {
        Integer color = getArrowColor();
        if (color == null) {
            return null;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
        paint.setAlpha(getStrokeAlpha());
        return paint;
    }

    /**
     * The start point, then the end point.
     */
    @Override
    public List<PointF> getHandles() {
        List<PointF> handles = new ArrayList<>();
        PointF[] line = readLine();
        if (line != null) {
            handles.add(line[0]);
            handles.add(line[1]);
        }
        return handles;
    }

    /**
     * Moves the end matching mSelectedHandle exactly; the start wins when both match. The
     * selected handle follows the drag.
     */
    @Override
    public void moveHandle(float x, float y) {
        PointF[] line = readLine();
        if (line == null || mSelectedHandle == null) {
            return;
        }
        if (mSelectedHandle.x == line[0].x && mSelectedHandle.y == line[0].y) {
            line[0] = new PointF(x, y);
        } else if (mSelectedHandle.x == line[1].x && mSelectedHandle.y == line[1].y) {
            line[1] = new PointF(x, y);
        } else {
            return;
        }
        buildOutline(line[0], line[1]);
        super.generatePath();
        // Read back from the outline, so the next match compares against the stored value.
        PointF[] moved = readLine();
        PointF handle = line[0].x == x && line[0].y == y ? moved[0] : moved[1];
        mSelectedHandle.x = handle.x;
        mSelectedHandle.y = handle.y;
    }
}
