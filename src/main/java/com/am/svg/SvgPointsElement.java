/*
 * Holds a freehand stroke as a list of points and turns it into path segments. One point gives a
 * move and a line to the same spot, two give a straight line, and more give a chain of quadratic
 * curves built from the midpoints of neighbouring points. addPoint, scale and translate all change
 * mPoints and then call generatePath, which rebuilds segments before calling the parent's
 * generatePath.
 */
package com.am.svg;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: path element smoothed through a list of points
 */
public class SvgPointsElement extends SvgPathElement {


    public List<PointF> mPoints = new ArrayList<>();

    @Override
    public void copyWithElement(SvgElement element){
        // Each point is duplicated, so the copy and the source can be edited independently
        // afterwards.
        super.copyWithElement(element);
        mPoints = new ArrayList<>();
        for(PointF point : ((SvgPointsElement)element).mPoints){
            mPoints.add(new PointF(point.x,point.y));
        }
    }

    @Override
    public void generatePath(){
        if(path != null)
            path.reset();
        else
            path = new Path();
        path.reset();

        // Segments are rebuilt from scratch on every call, so older segments never pile up.
        segments.clear();

        PointF previousSp = null;
        int length = mPoints.size();
        if(length >= 1) {
            PointF sp = mPoints.get(0);
            previousSp = sp;
        }
        // With an empty list previousSp falls back to (0, 0), but no branch below matches, so
        // segments stays empty.
        if(previousSp == null)
            previousSp = new PointF();
        if(mPoints.size() == 1){
            SvgPathSegMoveTo moveToSpi = new SvgPathSegMoveTo(previousSp.x, previousSp.y);
            SvgPathSegLineTo lineToSpi = new SvgPathSegLineTo(previousSp.x, previousSp.y);
            moveToSpi.generateSvgString();
            lineToSpi.generateSvgString();
            segments.add(moveToSpi);
            segments.add(lineToSpi);
        }
        else if (mPoints.size() == 2) {
            PointF point0 = mPoints.get(0);
            SvgPathSegMoveTo moveToSpi = new SvgPathSegMoveTo(point0.x, point0.y);

            PointF point1 = mPoints.get(1);
            SvgPathSegLineTo lineToSpi = new SvgPathSegLineTo(point1.x, point1.y);
            segments.add(moveToSpi);
            segments.add(lineToSpi);
        }
        else if(mPoints.size() > 2) {
            SvgPathSegMoveTo moveToSpi = new SvgPathSegMoveTo(previousSp.x, previousSp.y);
            segments.add(moveToSpi);
            // Example: points (0,0), (4,0), (4,4) give a move to (0,0), then a quadratic using
            // midpoint (2,0) with (0,0), and one using midpoint (4,2) with (4,0).
            for (int i = 1; i < length; i++) {
                PointF currentSp = mPoints.get(i);
                PointF pi = GraphicsUtil.midPoint(currentSp, previousSp);
                SvgPathSegCurveToQuadratic qi = new SvgPathSegCurveToQuadratic(pi.x, pi.y, previousSp.x, previousSp.y);
                qi.generateSvgString();
                segments.add(qi);
                previousSp = currentSp;
            }
        }

        super.generatePath();
    }

    public void addPoint(float x,float y){
        mPoints.add(new PointF(x,y));
        generatePath();
    }

    @Override
    public void scale(float ratio){

        super.scale(ratio);

        for(PointF point : mPoints){
            point.x *= ratio;
            point.y *= ratio;
        }

        generatePath();
    }

    @Override
    public void translate(float tx, float ty){

        for(PointF point : mPoints){
            point.x += tx;
            point.y += ty;
        }

        generatePath();
    }

    /**
     * Returning null means this element offers no fill paint.
     */
    @Override
    Paint getFillPaint() {
        return null;
    }
}
