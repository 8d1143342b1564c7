/*
 * Represents a closed polygon stored as an ordered list of vertices. generatePath joins the
 * vertices with straight lines and closes the shape, and draw fills and then strokes that path.
 * translate and scale move every vertex and rebuild the path. addPoint only appends, so an already
 * built path is unchanged until the next rebuild.
 */
package com.am.svg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;

import java.util.ArrayList;
import java.util.List;

public class SvgPolygonElement extends SvgElement {


    private ArrayList<PointF> points = new ArrayList<>();

    @Override
    public void copyWithElement(SvgElement element){
        super.copyWithElement(element);
        // Each vertex is duplicated, so later edits to either element's points do not affect the
        // other.
        points = new ArrayList<>(((SvgPolygonElement)element).getPoints().size());
        for(PointF point : ((SvgPolygonElement)element).getPoints()){
            points.add(new PointF(point.x,point.y));
        }
    }

    public void addPoint(float x,float y){
        points.add(new PointF(x,y));
    }

    public List<PointF> getPoints(){
        // Returns the live list; changes made through it alter this element without rebuilding the
        // path.
        return this.points;
    }

    @Override
    public Type getType(){
        return Type.svgPolygon;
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
        boolean isFirstPoint = true;
        for(PointF point : this.getPoints()){
            if(isFirstPoint){
                path.moveTo(point.x,point.y);
                isFirstPoint = false;
            }
            else
                path.lineTo(point.x,point.y);
        }
        // close() adds the edge from the last vertex back to the first.
        path.close();
        this.setPath(path);
    }

    @Override
    public void draw(Canvas canvas){

        if(!canDraw())
            return;
        if(path == null)
            generatePath();

        if(path != null){
            Paint fillPaint = getFillPaint();
            // Fill is painted before stroke so the outline stays on top.
            if (fillPaint != null )
                canvas.drawPath(path, fillPaint);
            Paint strokePaint = getStrokePaint();
            if (strokePaint != null)
                canvas.drawPath(path, strokePaint);
        }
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
    public void scale(float ratio){
        super.scale(ratio);
        for(PointF point : points){
            point.x *= ratio;
            point.y *= ratio;
        }

        generatePath();
    }

    @Override
    public ShapeDrawStyle getShapeDrawStyle() { return ShapeDrawStyle.None;}
}
