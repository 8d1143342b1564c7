/*
 * Holds an editable vector path as an ordered list of segments (move, line, cubic, quadratic, arc,
 * close) and turns it into an Android Path for drawing and an SVG path tag for export. Edits such
 * as translate, scale and drag-resize rewrite segment coordinates in place. translate and scale
 * then call generatePath to rebuild the Path from the segments, while draw builds it only when
 * none exists yet. Export goes through tagGenerate, which joins the path data from
 * svgPathToSVGString with the style from svgAttributes. Copying goes through copyWithElement,
 * which builds new segment objects, so a copy shares none with its source.
 */
package com.am.svg;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressLint("DefaultLocale")
public class SvgPathElement extends SvgElement {
    /**
     * Ordered segment list that every other method reads. It starts as a CopyOnWriteArrayList, but
     * setSegments and copyWithElement can replace it with any List, including a plain ArrayList.
     */
    protected List<SvgPathSeg> segments = new CopyOnWriteArrayList<SvgPathSeg>();
    /**
     * When true, generatePath closes the Path after all segments. The SVG text from tagGenerate is
     * built from segments only, so this flag does not appear in it.
     */
    private boolean closed = false;

    /**
     * Builds SVG path data by appending one command per segment, in list order. Each segment's own
     * toSvgString() text is used when it is non-null. Otherwise a command is formatted from its
     * coordinates. Segments of any other type add nothing.
     */
    public static String svgPathToSVGString(List<SvgPathSeg> up_seg_arr) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < up_seg_arr.size(); i++) {
            SvgPathSeg seg = up_seg_arr.get(i);
            String val = seg.toSvgString();
            if (seg.getType() == SvgPathSeg.Type.moveTo) {
                SvgPathSegMoveTo segMoveTo = (SvgPathSegMoveTo) seg;
                if (val != null) {
                    sb.append(val);
                } else {
                    // Locale.US keeps the decimal point from becoming a comma. %.0f rounds to
                    // whole numbers, so a move to (12.6, 4.2) is written as "M13,4 ".
                    sb.append(String.format(Locale.US, "M%.0f,%.0f ", segMoveTo.getX(), segMoveTo.getY()));
                }
            } else if (seg.getType() == SvgPathSeg.Type.lineTo) {
                // SVG path data must begin with a moveto, so a list whose first segment is a
                // drawing command gets "M0,0 " in front, starting it at the origin. The same check
                // repeats for each following type.
                if (i == 0) {
                    sb.append("M0,0 ");
                }

                SvgPathSegLineTo segLineTo = (SvgPathSegLineTo) seg;
                if (val != null) {
                    sb.append(val);
                } else {
                    sb.append(String.format(Locale.US, "L%.0f,%.0f ", segLineTo.getX(), segLineTo.getY()));
                }
            } else if (seg.getType() == SvgPathSeg.Type.curveToCubic) {
                if (i == 0) {
                    sb.append("M0,0 ");
                }

                SvgPathSegCurveToCubic segCurveToCubic = (SvgPathSegCurveToCubic) seg;
                if (val != null) {
                    sb.append(val);
                } else {
                    sb.append(String.format(Locale.US, "C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ", segCurveToCubic.getX(), segCurveToCubic.getY(),
                            segCurveToCubic.getX1(), segCurveToCubic.getY1(),
                            segCurveToCubic.getX2(), segCurveToCubic.getY2()));
                }

            } else if (seg.getType() == SvgPathSeg.Type.curveToQuadratic) {
                if (i == 0) {
                    sb.append("M0,0 ");
                }

                SvgPathSegCurveToQuadratic segCurveToCubic = (SvgPathSegCurveToQuadratic) seg;
                if (val != null) {
                    sb.append(val);
                } else {
                    sb.append(String.format(Locale.US, "C%.0f,%.0f,%.0f,%.0f,%.0f,%.0f ", segCurveToCubic.getX1(), segCurveToCubic.getY1(),
                            segCurveToCubic.getX(), segCurveToCubic.getY(),
                            segCurveToCubic.getX(), segCurveToCubic.getY()));
                }
            } else if (seg.getType() == SvgPathSeg.Type.arcTo) {
                if (i == 0) {
                    sb.append("M0,0 ");
                }

                SvgPathSegArcTo segArcTo = (SvgPathSegArcTo) seg;
                if (val != null) {
                    sb.append(val);
                } else {
                    // Only the end point of an arc is used here, written as a straight line.
                    // Radii, rotation and flags are not written in this fallback.
                    sb.append(String.format(Locale.US, "L%.0f,%.0f ", segArcTo.getX(), segArcTo.getY()));
                }

            } else if (seg.getType() == SvgPathSeg.Type.close) {
                if (i == 0) {
                    // With no trailing space, a list that starts with a close segment and has a
                    // null toSvgString gives "M0,0Z".
                    sb.append("M0,0");
                }

                if (val != null) {
                    sb.append(val);
                } else {
                    sb.append("Z");
                }
            }
        }


        // An empty list yields the empty string.
        return sb.toString();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone() is shallow, so at this point the clone still shares the segments list with
        // this element. copyWithElement then swaps in new segment objects.
        SvgElement tmp = (SvgElement) super.clone();
        try {
            tmp.copyWithElement(this);
        } catch (Exception e) {
            // If copying fails, the error is only logged, and the shallow clone is returned with
            // its list still shared.
            Log.w("SvgPathElement", "", e);
        }
        return tmp;
    }

    @Override
    public void copyWithElement(SvgElement srcElement) {
        super.copyWithElement(srcElement);
        SvgPathElement srcPath = (SvgPathElement) srcElement;
        // A fresh list is filled first and assigned at the end, so this element's own list is
        // never changed in place during the copy.
        List<SvgPathSeg> newSegments = new ArrayList<SvgPathSeg>();
        for (SvgPathSeg cur_seg : srcPath.segments) {
            SvgPathSeg copy_seg = null;

            switch (cur_seg.getType()) {
                case moveTo: {
                    SvgPathSegMoveTo cur = (SvgPathSegMoveTo) cur_seg;
                    copy_seg = new SvgPathSegMoveTo(cur.getX(), cur.getY());
                }

                break;
                case lineTo: {
                    SvgPathSegLineTo cur = (SvgPathSegLineTo) cur_seg;
                    copy_seg = new SvgPathSegLineTo(cur.getX(), cur.getY());
                }

                break;

                case curveToCubic: {
                    SvgPathSegCurveToCubic cur = (SvgPathSegCurveToCubic) cur_seg;
                    copy_seg = new SvgPathSegCurveToCubic(cur.getX(), cur.getY(),
                            cur.getX1(), cur.getY1(),
                            cur.getX2(), cur.getY2());
                }

                break;
                case curveToQuadratic: {
                    SvgPathSegCurveToQuadratic cur = (SvgPathSegCurveToQuadratic) cur_seg;
                    copy_seg = new SvgPathSegCurveToQuadratic(cur.getX(), cur.getY(),
                            cur.getX1(), cur.getY1());
                }

                break;
                case arcTo: {
                    SvgPathSegArcTo cur = (SvgPathSegArcTo) cur_seg;
                    copy_seg = new SvgPathSegArcTo(cur.getX(), cur.getY(),
                            cur.getRx(), cur.getRy(),
                            cur.getXAxisRotation(), cur.isLargeArcFlag(),
                            cur.isSweepFlag());
                }

                break;
                case close:
                    // A close segment carries no coordinates, so a new empty one is enough. It
                    // then falls into default, which only breaks.
                    copy_seg = new SvgPathSegClose();

                default:
                    break;
            }
            // Types not matched above leave copy_seg null and are dropped from the copy.
            if (copy_seg != null) {
                newSegments.add(copy_seg);
            }

        }
        segments = newSegments;
        closed = srcPath.closed;
    }

    public List<SvgPathSeg> getSegments() {
        // Returns the live list, not a copy. Changing it changes this element, but the Path is
        // rebuilt only on the next generatePath.
        return segments;
    }

    public void setSegments(List<SvgPathSeg> segments) {
        // Stores the caller's list itself, so later changes to it by the caller show up here. The
        // Path is not regenerated.
        this.segments = segments;
    }

    public void addSegment(SvgPathSeg appended_seg) {
        // Appends without rebuilding the Path. Call generatePath afterwards so the drawn shape
        // matches.
        segments.add(appended_seg);
    }

    public SvgPathSeg getLastSegment() {
        // Returns null for an empty list, never throws.
        int count = segments.size();
        if (count > 0) {
            return segments.get(count - 1);
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        // Has no visible effect until generatePath runs again.
        this.closed = closed;
    }

    @Override
    public boolean containsPoint(PointF point) {
        if (point == null) {
            return false;
        }

        if (path == null) {
            return getBounds().contains(point.x, point.y);
        }

        return getBounds().contains(point.x, point.y);
    }

    @Override
    public Type getType() {
        return Type.svgPath;
    }

    @Override
    public String svgAttributes() {
        // Builds only the style attribute. Colors are written as RGB, and for the stroke, opacity
        // comes from the stroke alpha.
        StringBuffer sb = new StringBuffer();
        Integer strokeColor = getStrokeColor();

        String strokeStr = "none";
        // A null stroke color becomes "none". The color 0xFFFF8000 gives "rgb(255,128,0)".
        if (strokeColor != null) {
            Integer r = Color.red(strokeColor);
            Integer g = Color.green(strokeColor);
            Integer b = Color.blue(strokeColor);

            strokeStr = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        String fillStr = "none";
        Integer fillColor = getFillColor();
        // A null fill color becomes "none". The fill's alpha is not written anywhere in the style.
        if (fillColor != null) {
            Integer r = Color.red(getFillColor());
            Integer g = Color.green(getFillColor());
            Integer b = Color.blue(getFillColor());

            fillStr = String.format(Locale.US, "rgb(%d,%d,%d)", r, g, b);
        }

        // With alpha 128 the opacity is 128 / 255, written by %f as "0.501961". Stroke width 2.5
        // is rounded to 3. A cap other than ROUND or SQUARE is written as "butt", and the line join
        // is always "round".
        String style = String.format(Locale.US, "style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"",
                fillStr,
                strokeStr,
                getStrokeAlpha() * 1.0 / 255.0,
                Math.round(getStrokeWidth()),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : getStrokeCap() == Paint.Cap.SQUARE ? "square" : "butt",
                "round",
                Math.round(getStrokeWidth()));

        sb.append(style);

        return sb.toString();
    }

    @Override
    public String tagGenerate() {
        StringBuffer sb = new StringBuffer();

        sb.append("<path ");
        sb.append("d=\"");
        sb.append(SvgPathElement.svgPathToSVGString(segments));
        sb.append("\" ");
        sb.append(svgAttributes());
        sb.append(" />");

        return sb.toString();
    }

    @Override
    public void generatePath() {
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }

        // This local shadows the field but refers to the same list.
        List<SvgPathSeg> segments = getSegments();

        // Special case for a path that is only a move and a line to the same point, such as a
        // single tap. A zero-length line would have nothing to stroke. Drawing to (x + 1, y + 1)
        // gives a one-unit diagonal, so the stroke shows a dot.
        if (getSegments().size() == 2) {
            SvgPathSeg seg1 = getSegments().get(0);
            SvgPathSeg seg2 = getSegments().get(1);
            if (seg1.getType() == SvgPathSeg.Type.moveTo && seg2.getType() == SvgPathSeg.Type.lineTo) {
                SvgPathSegMoveTo moveToSeg = (SvgPathSegMoveTo) seg1;
                SvgPathSegLineTo lineToSeg = (SvgPathSegLineTo) seg2;
                if (moveToSeg.getX() == lineToSeg.getX() && moveToSeg.getY() == lineToSeg.getY()) {
                    path.moveTo(moveToSeg.getX(), moveToSeg.getY());
                    path.lineTo(lineToSeg.getX() + 1, lineToSeg.getY() + 1);
                    // setPath receives the same Path object, so the close() below still applies to
                    // what was stored.
                    setPath(path);
                    if (isClosed()) {
                        path.close();
                    }
                    return;
                }
            }
        }

        // Types not listed here add nothing to the Path.
        for (SvgPathSeg seg : segments) {
            if (seg.getType() == SvgPathSeg.Type.moveTo) {
                SvgPathSegMoveTo segMoveTo = (SvgPathSegMoveTo) seg;
                path.moveTo(segMoveTo.getX(), segMoveTo.getY());
            } else if (seg.getType() == SvgPathSeg.Type.lineTo) {
                SvgPathSegLineTo segLineTo = (SvgPathSegLineTo) seg;
                path.lineTo(segLineTo.getX(), segLineTo.getY());
            } else if (seg.getType() == SvgPathSeg.Type.curveToCubic) {
                SvgPathSegCurveToCubic segCurveToCubic = (SvgPathSegCurveToCubic) seg;
                // Android's cubicTo takes both control points first and the end point last. The
                // segment keeps its end point in x/y and its controls in x1/y1 and x2/y2.
                path.cubicTo(segCurveToCubic.getX1(), segCurveToCubic.getY1(),
                        segCurveToCubic.getX2(), segCurveToCubic.getY2(),
                        segCurveToCubic.getX(), segCurveToCubic.getY());
            } else if (seg.getType() == SvgPathSeg.Type.curveToQuadratic) {
                SvgPathSegCurveToQuadratic segCurveToQuadratic = (SvgPathSegCurveToQuadratic) seg;
                // quadTo takes the control point (x1, y1) first and the end point (x, y) second.
                path.quadTo(segCurveToQuadratic.getX1(), segCurveToQuadratic.getY1(),
                        segCurveToQuadratic.getX(), segCurveToQuadratic.getY());
            } else if (seg.getType() == SvgPathSeg.Type.arcTo) {
                SvgPathSegArcTo segLineTo = (SvgPathSegArcTo) seg;
                // An arc is drawn as a straight line to its end point. Radii and flags are not
                // used.
                path.lineTo(segLineTo.getX(), segLineTo.getY());
            } else if (seg.getType() == SvgPathSeg.Type.close) {
                // A close segment ends the current contour, and a later moveTo starts a new one.
                path.close();
            }
        }

        // Applied after every segment, so the flag closes whatever contour is still open at the
        // end.
        if (isClosed()) {
            path.close();
        }

        setPath(path);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn when canDraw() is false, and the Path is not built in that case.
        if (!canDraw()) {
            return;
        }

        // The Path is built lazily on first draw. Later draws reuse it until something calls
        // generatePath again.
        if (path == null) {
            generatePath();
        }

        if (path != null) {
            Paint fillPaint = this.getFillPaint();
            canvas.save();

            if (fillPaint != null) {
                // Fill is painted before stroke, so the stroke always sits on top of the fill.
                // Either step is skipped when its paint is null.
                canvas.drawPath(path, fillPaint);
            }
            Paint strokePaint = getStrokePaint();
            if (strokePaint != null) {
                canvas.drawPath(path, strokePaint);
            }

            canvas.restore();
        }
    }

    @Override
    public void translate(float tx, float ty) {
        for (SvgPathSeg pathSeg : getSegments()) {
            // Close segments have no coordinates and fall to default. Arcs move only their end
            // point.
            switch (pathSeg.getType()) {
                case moveTo: {
                    SvgPathSegMoveTo segMove = (SvgPathSegMoveTo) pathSeg;
                    segMove.setX(segMove.getX() + tx);
                    segMove.setY(segMove.getY() + ty);
                }
                break;

                case lineTo: {
                    SvgPathSegLineTo segLine = (SvgPathSegLineTo) pathSeg;
                    segLine.setX(segLine.getX() + tx);
                    segLine.setY(segLine.getY() + ty);
                }
                break;

                case curveToCubic: {
                    SvgPathSegCurveToCubic segCubic = (SvgPathSegCurveToCubic) pathSeg;
                    segCubic.setX(segCubic.getX() + tx);
                    segCubic.setY(segCubic.getY() + ty);
                    segCubic.setX1(segCubic.getX1() + tx);
                    segCubic.setY1(segCubic.getY1() + ty);
                    segCubic.setX2(segCubic.getX2() + tx);
                    segCubic.setY2(segCubic.getY2() + ty);

                }

                break;

                case curveToQuadratic: {
                    SvgPathSegCurveToQuadratic segQuadratic = (SvgPathSegCurveToQuadratic) pathSeg;
                    segQuadratic.setX(segQuadratic.getX() + tx);
                    segQuadratic.setY(segQuadratic.getY() + ty);
                    segQuadratic.setX1(segQuadratic.getX1() + tx);
                    segQuadratic.setY1(segQuadratic.getY1() + ty);
                }
                break;

                case arcTo: {
                    SvgPathSegArcTo segArc = (SvgPathSegArcTo) pathSeg;
                    segArc.setX(segArc.getX() + tx);
                    segArc.setY(segArc.getY() + ty);
                }
                break;

                default:
                    break;
            }
        }

        // Needed so the drawn shape follows the moved segments. Without it, draw would keep
        // painting the old Path.
        generatePath();
    }

    @Override
    public void scale(float sc) {
        super.scale(sc);
        for (SvgPathSeg pathSeg : getSegments()) {

            switch (pathSeg.getType()) {
                case moveTo: {
                    SvgPathSegMoveTo segMove = (SvgPathSegMoveTo) pathSeg;
                    // With sc = 2, a point at (10, 20) becomes (20, 40). Points are not scaled
                    // around the shape's center, so the shape also moves unless it touches the
                    // origin. Arcs scale only their end point.
                    segMove.setX(segMove.getX() * sc);
                    segMove.setY(segMove.getY() * sc);
                }
                break;

                case lineTo: {
                    SvgPathSegLineTo segLine = (SvgPathSegLineTo) pathSeg;
                    segLine.setX(segLine.getX() * sc);
                    segLine.setY(segLine.getY() * sc);
                }
                break;

                case curveToCubic: {
                    SvgPathSegCurveToCubic segCubic = (SvgPathSegCurveToCubic) pathSeg;
                    segCubic.setX(segCubic.getX() * sc);
                    segCubic.setY(segCubic.getY() * sc);
                    segCubic.setX1(segCubic.getX1() * sc);
                    segCubic.setY1(segCubic.getY1() * sc);
                    segCubic.setX2(segCubic.getX2() * sc);
                    segCubic.setY2(segCubic.getY2() * sc);
                }
                break;

                case curveToQuadratic: {
                    SvgPathSegCurveToQuadratic segQuadratic = (SvgPathSegCurveToQuadratic) pathSeg;
                    segQuadratic.setX(segQuadratic.getX() * sc);
                    segQuadratic.setY(segQuadratic.getY() * sc);
                    segQuadratic.setX1(segQuadratic.getX1() * sc);
                    segQuadratic.setY1(segQuadratic.getY1() * sc);
                }
                break;

                case arcTo: {
                    SvgPathSegArcTo segArc = (SvgPathSegArcTo) pathSeg;
                    segArc.setX(segArc.getX() * sc);
                    segArc.setY(segArc.getY() * sc);
                }
                break;

                default:
                    break;
            }
        }

        // Rebuilds the Path so drawing matches the scaled segments.
        generatePath();
    }

    @Override
    public void dragAdjustByOffset(RectF baseBounds, float offsetX,
                                   float offsetY, PageSVGElement.DetailTouchPhase mode) {
        if (mode == PageSVGElement.DetailTouchPhase.TouchInsideHandle) {
            translate(offsetX, offsetY);
        }else if (mode == PageSVGElement.DetailTouchPhase.TouchUpperLeftHandle
                || mode == PageSVGElement.DetailTouchPhase.TouchMiddleLeftHandle
                || mode == PageSVGElement.DetailTouchPhase.TouchUpperMiddleHandle) {
            // For the middle-left handle the vertical offset is doubled. For the upper-middle
            // handle the horizontal offset is doubled. Both are then applied like the upper-left
            // corner.
            if (mode == PageSVGElement.DetailTouchPhase.TouchMiddleLeftHandle) {
                offsetY *= 2;
            }
            if (mode == PageSVGElement.DetailTouchPhase.TouchUpperMiddleHandle) {
                offsetX *= 2;
            }

            // Dragging these handles right or down shrinks the box. Once width - offsetX or height
            // - offsetY would fall to 2 or below, any positive offset returns with nothing
            // changed. For example, width 3 with offsetX 1.5 leaves 1.5 and stops, while offsetX
            // -1.5 passes.
            if ((baseBounds.width() - offsetX <= 2.0f || baseBounds.height() - offsetY <= 2.0f)) {
                if (offsetX > 0 || offsetY > 0) {
                    return;
                }
            }

                // The bottom-right corner stays fixed. ratioX simplifies to (right - x) / width,
                // which is 1 at the left edge and 0 at the right edge. ratioY is 1 at the top and
                // 0 at the bottom.
                for (SvgPathSeg pathSeg : segments) {

                    switch (pathSeg.getType()) {
                        case moveTo: {
                            SvgPathSegMoveTo segMove = (SvgPathSegMoveTo) pathSeg;
                            // With left = 0, width = 100 and x = 25, ratioX = 75 / 100 = 0.75, so
                            // offsetX = -10 moves the point to 17.5. A point at x = 100 has ratio
                            // 0 and stays put.
                            float ratioX = (baseBounds.width() - (segMove.getX() - baseBounds.left)) / baseBounds.width();
                            float ratioY = (baseBounds.height() - (segMove.getY() - baseBounds.top)) / baseBounds.height();
                            segMove.setX(segMove.getX() + offsetX * ratioX);
                            segMove.setY(segMove.getY() + offsetY * ratioY);
                        }
                        break;

                        case lineTo: {
                            SvgPathSegLineTo segLine = (SvgPathSegLineTo) pathSeg;
                            float ratioX = (baseBounds.width() - (segLine.getX() - baseBounds.left)) / baseBounds.width();
                            float ratioY = (baseBounds.height() - (segLine.getY() - baseBounds.top)) / baseBounds.height();
                            segLine.setX(segLine.getX() + offsetX * ratioX);
                            segLine.setY(segLine.getY() + offsetY * ratioY);
                        }
                        break;

                        case curveToCubic: {
                            SvgPathSegCurveToCubic segCubic = (SvgPathSegCurveToCubic) pathSeg;
                            float ratioX = (baseBounds.width() - (segCubic.getX() - baseBounds.left)) / baseBounds.width();
                            float ratioY = (baseBounds.height() - (segCubic.getY() - baseBounds.top)) / baseBounds.height();
                            segCubic.setX(segCubic.getX() + offsetX * ratioX);
                            segCubic.setY(segCubic.getY() + offsetY * ratioY);

                            // Each control point gets a ratio from its own position, not from the
                            // segment's end point, so the curve stretches smoothly with the box.
                            ratioX = (baseBounds.width() - (segCubic.getX1() - baseBounds.left)) / baseBounds.width();
                            ratioY = (baseBounds.height() - (segCubic.getY1() - baseBounds.top)) / baseBounds.height();
                            segCubic.setX1(segCubic.getX1() + offsetX * ratioX);
                            segCubic.setY1(segCubic.getY1() + offsetY * ratioY);
                            ratioX = (baseBounds.width() - (segCubic.getX2() - baseBounds.left)) / baseBounds.width();
                            ratioY = (baseBounds.height() - (segCubic.getY2() - baseBounds.top)) / baseBounds.height();
                            segCubic.setX2(segCubic.getX2() + offsetX * ratioX);
                            segCubic.setY2(segCubic.getY2() + offsetY * ratioY);
                        }
                        break;

                        case curveToQuadratic: {
                            SvgPathSegCurveToQuadratic segQuadratic = (SvgPathSegCurveToQuadratic) pathSeg;
                            float ratioX = (baseBounds.width() - (segQuadratic.getX() - baseBounds.left)) / baseBounds.width();
                            float ratioY = (baseBounds.height() - (segQuadratic.getY() - baseBounds.top)) / baseBounds.height();
                            segQuadratic.setX(segQuadratic.getX() + offsetX * ratioX);
                            segQuadratic.setY(segQuadratic.getY() + offsetY * ratioY);
                            ratioX = (baseBounds.width() - (segQuadratic.getX1() - baseBounds.left)) / baseBounds.width();
                            ratioY = (baseBounds.height() - (segQuadratic.getY1() - baseBounds.top)) / baseBounds.height();
                            segQuadratic.setX1(segQuadratic.getX1() + offsetX * ratioX);
                            segQuadratic.setY1(segQuadratic.getY1() + offsetY * ratioY);
                        }
                        break;

                        case arcTo: {
                            SvgPathSegArcTo segArc = (SvgPathSegArcTo) pathSeg;
                            float ratioX = (baseBounds.width() - (segArc.getX() - baseBounds.left)) / baseBounds.width();
                            float ratioY = (baseBounds.height() - (segArc.getY() - baseBounds.top)) / baseBounds.height();
                            segArc.setX(segArc.getX() + offsetX * ratioX);
                            segArc.setY(segArc.getY() + offsetY * ratioY);
                        }
                        break;

                        default:
                            break;
                    }
                }
        }else if(mode ==  PageSVGElement.DetailTouchPhase.TouchMiddleRightHandle || mode == PageSVGElement.DetailTouchPhase.TouchUpperRightHandle){
            // For the upper-right and middle-right handles, the bottom-left corner stays fixed.
            // ratioX is (x - left) / width, which is 0 at the left and 1 at the right, and ratioY
            // is 1 at the top and 0 at the bottom. The middle-right handle doubles the vertical
            // offset.
            if(mode == PageSVGElement.DetailTouchPhase.TouchMiddleRightHandle){
                offsetY *= 2;
            }
            // Here a leftward drag (negative offsetX) or a downward drag (positive offsetY)
            // shrinks the box. Either one returns once width + offsetX or height - offsetY would
            // be 2 or less.
            if(baseBounds.width() + offsetX <= 2.0f ||  baseBounds.height() - offsetY <=2.0f){
                if(offsetX < 0 || offsetY > 0){
                    return;
                }
            }

                for (SvgPathSeg pathSeg : segments) {

                    switch (pathSeg.getType()) {
                        case moveTo: {
                            SvgPathSegMoveTo segMove = (SvgPathSegMoveTo) pathSeg;
                            // With left = 0, width = 100 and x = 25, ratioX = 0.25, so offsetX =
                            // 10 moves the point to 27.5, while a point at the left edge stays
                            // put.
                            float ratioX = (segMove.getX() - baseBounds.left)/baseBounds.width();
                            float ratioY = (baseBounds.height() - (segMove.getY() - baseBounds.top))/baseBounds.height();
                            segMove.setX(segMove.getX() + offsetX * ratioX);
                            segMove.setY(segMove.getY() + offsetY * ratioY);
                        }
                        break;

                        case lineTo: {
                            SvgPathSegLineTo segLine = (SvgPathSegLineTo) pathSeg;
                            float ratioX = (segLine.getX() - baseBounds.left)/baseBounds.width();
                            float ratioY = (baseBounds.height() - (segLine.getY() - baseBounds.top))/baseBounds.height();
                            segLine.setX(segLine.getX() + offsetX * ratioX);
                            segLine.setY(segLine.getY() + offsetY * ratioY);
                        }
                        break;

                        case curveToCubic: {
                            SvgPathSegCurveToCubic segCubic = (SvgPathSegCurveToCubic) pathSeg;
                            float ratioX = (segCubic.getX() - baseBounds.left)/baseBounds.width();
                            float ratioY = (baseBounds.height() - (segCubic.getY() - baseBounds.top))/baseBounds.height();
                            segCubic.setX(segCubic.getX() + offsetX * ratioX);
                            segCubic.setY(segCubic.getY() + offsetY * ratioY);

                            ratioX = (segCubic.getX1() - baseBounds.left)/baseBounds.width();
                             ratioY = (baseBounds.height() - (segCubic.getY1() - baseBounds.top))/baseBounds.height();
                            segCubic.setX1(segCubic.getX1() + offsetX * ratioX);
                            segCubic.setY1(segCubic.getY1() + offsetY * ratioY);
                            ratioX = (segCubic.getX2() - baseBounds.left)/baseBounds.width();
                             ratioY = (baseBounds.height() - (segCubic.getY2() - baseBounds.top))/baseBounds.height();
                            segCubic.setX2(segCubic.getX2() + offsetX * ratioX);
                            segCubic.setY2(segCubic.getY2() + offsetY * ratioY);
                        }
                        break;

                        case curveToQuadratic: {
                            SvgPathSegCurveToQuadratic segQuadratic = (SvgPathSegCurveToQuadratic) pathSeg;
                            float ratioX = (segQuadratic.getX() - baseBounds.left)/baseBounds.width();
                            float ratioY = (baseBounds.height() - (segQuadratic.getY() - baseBounds.top))/baseBounds.height();
                            segQuadratic.setX(segQuadratic.getX() + offsetX * ratioX);
                            segQuadratic.setY(segQuadratic.getY() + offsetY * ratioY);
                            ratioX = (segQuadratic.getX1() - baseBounds.left)/baseBounds.width();
                            ratioY = (baseBounds.height() - (segQuadratic.getY1() - baseBounds.top))/baseBounds.height();
                            segQuadratic.setX1(segQuadratic.getX1() + offsetX * ratioX);
                            segQuadratic.setY1(segQuadratic.getY1() + offsetY * ratioY);
                        }
                        break;

                        case arcTo: {
                            SvgPathSegArcTo segArc = (SvgPathSegArcTo) pathSeg;
                            float ratioX = (segArc.getX() - baseBounds.left)/baseBounds.width();
                            float ratioY = (baseBounds.height() - (segArc.getY() - baseBounds.top))/baseBounds.height();
                            segArc.setX(segArc.getX() + offsetX * ratioX);
                            segArc.setY(segArc.getY() + offsetY * ratioY);
                        }
                        break;

                        default:
                            break;
                    }
                }
        }else if (mode == PageSVGElement.DetailTouchPhase.TouchLowerRightHandle || mode == PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle){
            // For the lower-right and lower-middle handles, the top-left corner stays fixed, and
            // the lower-middle handle doubles the horizontal offset.
            if(mode == PageSVGElement.DetailTouchPhase.TouchLowerMiddleHandle  ) {
                offsetX *= 2;
            }

            if(baseBounds.width() + offsetX <=2.0f ||  baseBounds.height() + offsetY <=2.0f) {
                // once shrunk to the limit, only further growing is allowed
                if ((offsetX < 0) || (offsetY < 0)) {
                    return;
                }
            }
            // As in the branches above, this loop runs whenever the size check does not return
            // early.
            for (SvgPathSeg pathSeg : segments) {
                // Points near the top-left move little and points near the bottom-right move by
                // nearly the whole offset. Control points use their own positions, as in the
                // branches above.
                switch (pathSeg.getType()) {
                    case moveTo: {
                        SvgPathSegMoveTo segMove = (SvgPathSegMoveTo) pathSeg;
                        // ratioX is 0 at the left edge and 1 at the right. ratioY simplifies to (y
                        // - top) / height, which is 0 at the top and 1 at the bottom. With top =
                        // 0, height = 50 and y = 50, offsetY = 4 moves the point by the full 4.
                        float ratioX = (segMove.getX() - baseBounds.left)/baseBounds.width();
                        float ratioY = 1 - (baseBounds.height() - (segMove.getY() - baseBounds.top))/baseBounds.height();
                        segMove.setX(segMove.getX() + offsetX * ratioX);
                         segMove.setY(segMove.getY() + offsetY * ratioY);
                    }
                    break;

                    case lineTo: {
                        SvgPathSegLineTo segLine = (SvgPathSegLineTo) pathSeg;
                        float ratioX = (segLine.getX() - baseBounds.left)/baseBounds.width();
                        float ratioY = 1 - (baseBounds.height() - (segLine.getY() - baseBounds.top))/baseBounds.height();
                        segLine.setX(segLine.getX() + offsetX * ratioX);
                        segLine.setY(segLine.getY() + offsetY * ratioY);
                    }
                    break;

                    case curveToCubic: {
                        SvgPathSegCurveToCubic segCubic = (SvgPathSegCurveToCubic) pathSeg;
                        float ratioX = (segCubic.getX() - baseBounds.left)/baseBounds.width();
                        float ratioY = 1 - (baseBounds.height() - (segCubic.getY() - baseBounds.top))/baseBounds.height();
                        segCubic.setX(segCubic.getX() + offsetX * ratioX);
                         segCubic.setY(segCubic.getY() + offsetY * ratioY);

                        ratioX = (segCubic.getX1() - baseBounds.left)/baseBounds.width();
                         ratioY = 1 - (baseBounds.height() - (segCubic.getY1() - baseBounds.top))/baseBounds.height();
                        segCubic.setX1(segCubic.getX1() + offsetX * ratioX);
                        segCubic.setY1(segCubic.getY1() + offsetY * ratioY);

                        ratioX = (segCubic.getX2() - baseBounds.left)/baseBounds.width();
                         ratioY = 1 - (baseBounds.height() - (segCubic.getY2() - baseBounds.top))/baseBounds.height();
                        segCubic.setX2(segCubic.getX2() + offsetX * ratioX);
                        segCubic.setY2(segCubic.getY2() + offsetY * ratioY);
                    }
                    break;

                    case curveToQuadratic: {
                        SvgPathSegCurveToQuadratic segQuadratic = (SvgPathSegCurveToQuadratic) pathSeg;
                        float ratioX = (segQuadratic.getX() - baseBounds.left)/baseBounds.width();
                        float ratioY = 1 - (baseBounds.height() - (segQuadratic.getY() - baseBounds.top))/baseBounds.height();
                        segQuadratic.setX(segQuadratic.getX() + offsetX * ratioX);
                         segQuadratic.setY(segQuadratic.getY() + offsetY * ratioY);
                        ratioX = (segQuadratic.getX1() - baseBounds.left)/baseBounds.width();
                        ratioY = 1 - (baseBounds.height() - (segQuadratic.getY1() - baseBounds.top))/baseBounds.height();
                        segQuadratic.setX1(segQuadratic.getX1() + offsetX * ratioX);
                        segQuadratic.setY1(segQuadratic.getY1() + offsetY * ratioY);
                    }
                    break;

                    case arcTo: {
                        SvgPathSegArcTo segArc = (SvgPathSegArcTo) pathSeg;
                        float ratioX = (segArc.getX() - baseBounds.left)/baseBounds.width();
                        float ratioY = 1- (baseBounds.height() - (segArc.getY() - baseBounds.top))/baseBounds.height();
                        segArc.setX(segArc.getX() + offsetX * ratioX);
                        segArc.setY(segArc.getY() + offsetY * ratioY);
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }
    
    @Override
    public void drawSelected(Canvas canvas) {
        if(getHandles() != null && getHandles().size() != 0) {
            super.drawSelected(canvas);
        }else{
            // The highlight is a blue stroke 10 units wider than the element's stroke, with alpha
            // 100 of 255, so it shows as a translucent band around the line. This branch draws the
            // path field directly, so the Path must already be built.
            Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            handlePaint.setColor(Color.BLUE);
            handlePaint.setStyle(Paint.Style.STROKE);
            float width = getStrokeWidth() + 10.0f;
            handlePaint.setStrokeWidth(width);
            handlePaint.setAlpha(100);
            canvas.drawPath(path, handlePaint);
            // Drawing the element after the highlight keeps it on top of the band.
            draw(canvas);
        }
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.None;
    }
    public SvgArrowLineElement toArrow(){
        // Makes a new arrow element and fills it from this element through copyWithElement.
        SvgArrowLineElement svgArrowLineElement = new SvgArrowLineElement();
        svgArrowLineElement.copyWithElement(this);
        return svgArrowLineElement;
    }
}
