/*
 * Models an SVG rectangle with an origin (x, y), a width, a height and corner radii. It writes the
 * rectangle as a <rect> tag with an inline style and strokes it on an Android Canvas. tagGenerate
 * and generatePath clamp the corner radius the same way, so the written tag and the drawn shape
 * agree. getHandles exposes the four corners, and moveHandle resizes from the selected corner
 * while the opposite corner stays put.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @Description: Rect XML Element
 */

@SuppressLint("DefaultLocale")
public class SvgRectElement extends SvgElement {


    private float x;
    private float y;
    private float width;
    private float height;
    /**
     * Only rx sets the written and drawn radius; ry matters only in tagGenerate's test for a plain
     * rect.
     */
    private float rx;
    private float ry;

    @Override
    public void copyWithElement(SvgElement element){
        super.copyWithElement(element);
        x = ((SvgRectElement)element).x;
        y = ((SvgRectElement)element).y;
        width = ((SvgRectElement)element).width;
        height = ((SvgRectElement)element).height;
        rx = ((SvgRectElement)element).rx;
        ry = ((SvgRectElement)element).ry;

    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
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
    public Type getType(){
        return Type.svgRect;
    }

    @Override
    public String svgAttributes(){
        StringBuffer buffer = new StringBuffer();
        String sColor;
        Integer color = this.getStrokeColor();

        if (color != null) {
            sColor = String.format(Locale.US, "rgb(%d,%d,%d)",
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color));
        }
        else {
            sColor = "none";
        }
        String sFColor="none";
        if(this.getFillColor() !=null)
        {
            sFColor = String.format(Locale.US, "rgb(%d,%d,%d)",
                    Color.red(this.getFillColor()),
                    Color.green(this.getFillColor()),
                    Color.blue(this.getFillColor()));
        }

        // Stroke width is rounded to the nearest integer, e.g. 2.5 gives 3, and alpha of 0 to 255
        // becomes an opacity fraction.
        String sFormat="style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"";
        buffer.append(String.format(Locale.US, sFormat,
                sFColor,
                sColor,
                1.0 * (getStrokeAlpha()) / 255,
                Math.round(getStrokeWidth()),
                getStrokeCap() == Paint.Cap.ROUND ? "round" : "butt",
                "round",
                Math.round(getStrokeWidth())));

        return buffer.toString();
    }

    @Override
    public String tagGenerate(){
        RectF rect = new RectF();
        rect.top = this.getY();
        rect.bottom = this.getY() + this.getHeight();
        rect.left = this.getX();
        rect.right = this.getX() + this.getWidth();
        // The radius is capped just under half the shorter side and floored at 0. For example,
        // width 100, height 40 and rx 30 give min(30, 19) = 19, and a zero or negative size gives
        // 0.
        float border = Math.min(rect.height(), rect.width());
        float borderWith = getRx();
        float rxy = Math.min(borderWith, border / 2 - 1);
        if (rxy <= 0) {
            rxy = 0;
        }
        // When rx and ry are both 0 the radius attributes are omitted; otherwise both are written
        // as the clamped value. Positions and sizes are truncated to int.
        if (rx == 0 && ry == 0) {
            return String.format(Locale.US, "<rect x=\"%d\" y=\"%d\"  width=\"%d\" height=\"%d\" %s/>",
                    (int) x,
                    (int) y,
                    (int) width,
                    (int) height,
                    svgAttributes()
            );
        }
        return String.format(Locale.US, "<rect x=\"%d\" y=\"%d\" rx=\"%d\" ry=\"%d\" " +
                        " width=\"%d\" height=\"%d\" %s/>",
                (int) x,
                (int) y,
                (int) rxy,
                (int) rxy,
                (int) width,
                (int) height,
                svgAttributes()
        );
    }

    @Override
    public void generatePath() {
        if (path == null)
            path = new Path();
        else
            path.rewind();
        RectF rect = new RectF();
        rect.top = this.getY();
        rect.bottom = this.getY() + this.getHeight();
        rect.left = this.getX();
        rect.right = this.getX() + this.getWidth();
        float border = Math.min(rect.height(), rect.width());
        float borderWith = this.getRx();
        float rxy = Math.min(borderWith, border / 2 - 1);
        if (rxy <= 0) {
            rxy = 0;
        }
        // Uses the same clamp as tagGenerate, so the drawn corners match the written ones; the
        // path runs clockwise.
        path.addRoundRect(rect, rxy, rxy, Path.Direction.CW);
        setPath(path);
    }

    @Override
    public void draw(Canvas canvas){
        if(!canDraw()) return;
        if(path == null)
            generatePath();

        // Only the stroke is painted; a fill colour appears in svgAttributes but is not drawn
        // here.
        Paint strokePaint = getStrokePaint();
        if (strokePaint != null)
            canvas.drawPath(path, strokePaint);
    }

    @Override
    public void scale(float ratio){
        super.scale(ratio);
        // Origin, size and both radii scale about the coordinate origin, e.g. ratio 2 turns x 5
        // and width 10 into x 10 and width 20.
        this.x *= ratio;
        this.y *= ratio;
        this.rx *= ratio;
        this.ry *= ratio;
        this.width *= ratio;
        this.height *= ratio;
    }

    @Override
    public void translate(float tx, float ty){

        // Only the origin moves; size and radii stay the same.
        this.x += tx;
        this.y += ty;
        generatePath();
    }

    @Override
    public List<PointF> getHandles(){
        // Corners come in the order (x, y), (x, y + height), (x + width, y), (x + width, y +
        // height), as fresh copies.
        List<PointF> handles = new ArrayList<>();
        handles.add(new PointF(this.x, this.y));
        handles.add(new PointF(this.x, this.y + this.height));
        handles.add(new PointF(this.x + this.width, this.y));
        handles.add(new PointF(this.x + this.width, this.y + this.height));
        return handles;
    }

    @Override
    public void moveHandle(float x,float y){
        // The selected corner is matched by exact float equality in this order, so when width or
        // height is 0 the first matching branch wins; if none matches, nothing changes. Each
        // branch keeps the opposite corner fixed: with x 10 and width 50, dragging (x, y) to x 4
        // gives width 56 and x 4, so the right edge stays at 60.
        if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y) {
            // handle at (x, y)
            this.width = this.width + mSelectedHandle.x - x;
            this.height = this.height + mSelectedHandle.y - y;
            this.x = x;
            this.y = y;
        }else if (mSelectedHandle.x == this.x && mSelectedHandle.y == this.y + this.height) {
            // handle at (x, y + height)
            this.width = this.width + mSelectedHandle.x - x;
            this.height = this.height - mSelectedHandle.y + y;
            this.x = x;
        }else if(mSelectedHandle.x == this.x + this.width && mSelectedHandle.y == this.y){
            // handle at (x + width, y)
            this.width = this.width - mSelectedHandle.x + x;
            this.height = this.height + mSelectedHandle.y - y;
            this.y = y;
        }else if(mSelectedHandle.x == this.x + this.width && mSelectedHandle.y == this.y + this.height){
            // handle at (x + width, y + height)
            this.width = this.width - mSelectedHandle.x + x;
            this.height = this.height - mSelectedHandle.y + y;
        }
        generatePath();
        // The selected handle follows the dragged corner, so later calls in the same drag still
        // match it.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;

    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() {
        return ShapeDrawStyle.Rect;
    }
}
