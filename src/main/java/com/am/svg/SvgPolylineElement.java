/*
 * Represents an open polyline as an ordered list of points that drive both its Android Path and
 * its drawing. The path moves to the first point and draws lines to each following one, and draw
 * fills and then strokes that path. Translation shifts the points in place and rebuilds the path.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolylineElement extends SvgElement {

    private ArrayList<PointF> points = new ArrayList<>();

    @Override
    public void copyWithElement(SvgElement element){
        super.copyWithElement(element);
        // Builds a new list of new PointF objects, so later edits to either element's points do
        // not affect the other.
        points = new ArrayList<>();
        for(PointF point : ((SvgPolylineElement)element).getPoints())
            points.add(new PointF(point.x,point.y));
    }

    public void addPoint(float x,float y){
        points.add(new PointF(x,y));
    }

    /**
     * Returns the live list, so after changing it callers must call generatePath before the
     * drawing reflects the change.
     */
    public List<PointF> getPoints(){
        return this.points;
    }

    @Override
    public Type getType(){
        return Type.svgPolyline;
    }

    @Override
    public String tagGenerate()
    {
        return null;
    }

    @Override
    public void generatePath()
    {
        if(path == null)
            path = new Path();
        else
            path.rewind();
        // With no points the path stays empty after rewinding, and a single point gives only a
        // moveTo.
        boolean isFirstPoint = true;
        for(PointF point : this.getPoints()){
            if(isFirstPoint){
                path.moveTo(point.x,point.y);
                isFirstPoint = false;
            }
            else
                path.lineTo(point.x,point.y);
        }
        this.setPath(path);
    }

    @Override
    public void draw(Canvas canvas){

        if(!canDraw())
            return;

        if(path == null)
            generatePath();

        // Fill is drawn before stroke so the stroke stays visible on top.
        Paint fillPaint = getFillPaint();
        if (fillPaint != null)
            canvas.drawPath(path, fillPaint);

        Paint strokePaint = getStrokePaint();
        if (strokePaint != null)
            canvas.drawPath(path, strokePaint);
    }

    @Override
    public void translate(float tx, float ty){

        for(PointF point : points){
            point.x += tx;
            point.y += ty;
        }

        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() { return ShapeDrawStyle.None;}
}
