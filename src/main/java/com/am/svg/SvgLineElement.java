/*
 * Represents a straight line segment as an SVG element whose two endpoints are its only geometry.
 * The endpoints feed three things: the SVG markup, the Android Path used for drawing, and the two
 * editing handles. Scale, translate and moveHandle change the endpoints and rebuild the path at
 * once. The plain setters do not rebuild it, and draw builds the path itself only when none exists
 * yet.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @Description: Line Element
 */
public class SvgLineElement extends SvgElement {
    // line start point x,y
    private float x1;
    private float y1;
    // line end point x,y
    private float x2;
    private float y2;

    /**
     * Copies the base state first and then the endpoints. The cast throws ClassCastException if
     * the argument is not a SvgLineElement.
     */
    @Override
    public void copyWithElement(SvgElement element){
        super.copyWithElement(element);
        x1 = ((SvgLineElement)element).x1;
        x2 = ((SvgLineElement)element).x2;
        y1 = ((SvgLineElement)element).y1;
        y2 = ((SvgLineElement)element).y2;
    }

    public float getX1() {
        return x1;
    }

    public void setX1(float x1) {
        this.x1 = x1;
    }

    public float getY1() {
        return y1;
    }

    public void setY1(float y1) {
        this.y1 = y1;
    }

    public float getX2() {
        return x2;
    }

    public void setX2(float x2) {
        this.x2 = x2;
    }

    public float getY2() {
        return y2;
    }

    public void setY2(float y2) {
        this.y2 = y2;
    }

    @Override
    public Type getType(){ return Type.svgLine;}

    @Override
    public String svgAttributes(){
        StringBuffer buffer = new StringBuffer();


        String sColor;
        Integer color = getStrokeColor();
        if (color != null) {
            // Only the RGB channels go into the color string; stroke opacity is written separately
            // from getStrokeAlpha, so any alpha inside the stored color is not used here.
            sColor = String.format(Locale.US, "rgb(%d,%d,%d)",
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color));
        }
        else {
            sColor = "none";
        }
        String sFColor="none";
        if(getFillColor() !=null)
        {
            sFColor = String.format(Locale.US, "rgb(%d,%d,%d)",
                    Color.red(getFillColor()),
                    Color.green(getFillColor()),
                    Color.blue(getFillColor()));
        }
        // Opacity is the alpha scaled to 0..1, so 128 becomes about 0.501961. Stroke width and
        // miter limit both take the stroke width truncated to an int, so 2.7 becomes 2.
        String sFormat="style=\"fill:%s;stroke:%s;stroke-opacity:%f;stroke-width:%d;stroke-linecap:%s;stroke-linejoin:%s;stroke-miterlimit:%d;\"";

        // Any cap other than ROUND or SQUARE is written as butt, and the join is written as round
        // whatever the paint says.
        buffer.append(String.format(Locale.US, sFormat,
                sFColor,
                sColor,
                1.0 * (getStrokeAlpha()) / 255,
                (int)(getStrokeWidth()),
                getStrokeCap()== Paint.Cap.ROUND ? "round" : getStrokeCap()== Paint.Cap.SQUARE ? "square" : "butt",
                "round",
                (int)(getStrokeWidth())
        ));

        return buffer.toString();
    }

    @Override
    public String tagGenerate()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<line ");
        // Coordinates are rounded to whole numbers with %.0f, so 10.6 is written as 11. Locale.US
        // keeps locale-specific digits and separators out of the markup.
        buffer.append(String.format(Locale.US,"x1=\"%.0f\" y1=\"%.0f\" ",x1,y1));
        buffer.append(String.format(Locale.US,"x2=\"%.0f\" y2=\"%.0f\" ",x2,y2));
        buffer.append(svgAttributes());
        buffer.append(" />");
        return buffer.toString();
    }

    @Override
    public void generatePath() {
        // Reuses the existing Path object by rewinding it instead of allocating a new one on each
        // rebuild.
        if (path == null)
            path = new Path();
        else
            path.rewind();
        path.moveTo(this.getX1(),this.getY1());
        path.lineTo(this.getX2(),this.getY2());
        this.setPath(path);
    }

    @Override
    public void draw(Canvas canvas){
        // Only the stroke is painted here; the fill color reaches the SVG output but is never used
        // to fill the segment on the canvas.
        if(!canDraw()) return;
        if(path == null)
            generatePath();
        Paint strokePaint = getStrokePaint();
        if (strokePaint != null)
            canvas.drawPath(path, strokePaint);
    }

    @Override
    public void scale(float ratio){

        super.scale(ratio);

        // Scales both endpoints about the origin, so (10,20) with ratio 2 becomes (20,40), then
        // rebuilds the path so drawing matches the new coordinates.
        this.x1 *= ratio;
        this.y1 *= ratio;

        this.x2 *= ratio;
        this.y2 *= ratio;

        generatePath();
    }

    @Override
    public void translate(float tx, float ty){

        this.x1 += tx;
        this.y1 += ty;

        this.x2 += tx;
        this.y2 += ty;
        generatePath();
    }

    @Override
    public List<PointF> getHandles(){
        // Handles come in order start point then end point, and each PointF is a fresh copy, so
        // editing one does not move the line.
        List<PointF> handles = new ArrayList<>();
        handles.add(new PointF(this.x1,
                this.y1));
        handles.add(new PointF(this.x2,
                this.y2));
        return handles;
    }

    @Override
    public void moveHandle(float x,float y){
        Log.d(SvgLineElement.class.getSimpleName(), "currentHandle: "+ mSelectedHandle);
        Log.d(SvgLineElement.class.getSimpleName(), "current x1 = " + x1 + ", y1 = " + y1+ ", x2 = "+x2+", y2 = "+y2);
        Log.d(SvgLineElement.class.getSimpleName(), "moveHandle() called with: toX = [" + x + "], toY = [" + y + "]");
        // The selected handle is matched to an endpoint by exact float equality, so it must carry
        // the exact coordinates of the endpoint it came from. If both endpoints are equal, the
        // start point wins. If neither matches, no endpoint moves but the handle is still updated.
        if (mSelectedHandle.x == this.x1 && mSelectedHandle.y == this.y1) {
            this.x1 = x;
            this.y1 = y;
        }
        else if (mSelectedHandle.x == this.x2 && mSelectedHandle.y == this.y2) {
            this.x2 = x;
            this.y2 = y;
        }

        generatePath();
        // Moving the handle to the new position keeps it equal to the moved endpoint, so the next
        // moveHandle call still finds the same endpoint.
        mSelectedHandle.x = x;
        mSelectedHandle.y = y;

    }

    @Override
    public String toString(){
        return "uniqueId = "+ getUniqueId() +" isHidden: "+isHidden()+" Line: ["+x1+", "+y1+"] -> ["+x2+", "+y2+"]";
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() { return ShapeDrawStyle.Line; }
}
