/*
 * Static plane-geometry and unit helpers for drawing code. They cover the midpoint and distance of
 * PointF values, a smoothing control point for a curve through three consecutive points, an SVG
 * rgb() string from an Android color int, and dp, px and sp conversions from the context's display
 * metrics.
 */
package com.belrazo.binder.ui.annotation.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.TypedValue;

import java.util.Locale;

public class GraphicsUtil {

    public static PointF midPoint(PointF p1, PointF p2) {
        return new PointF((p1.x+p2.x)/2.0f, (p1.y+p2.y)/2.0f);
    }

    public static float distanceBetweenPoints(PointF p1, PointF p2) {
        float dx = p1.x-p2.x;
        float dy = p1.y-p2.y;
        return (float) Math.sqrt(dx*dx + dy*dy);
    }



    /**
     * Shifts the midpoint of p and nextPoint by p minus a centre point, which lies between the two
     * side midpoints at the fraction lengthPrev/(lengthPrev+lengthNext). Example: prev (0,0), p
     * (2,0) and next (2,2) give midpoints (1,0) and (2,1), f 0.5, centre (1.5,0.5) and control
     * point (2.5,0.5).
     */
    public static PointF getCurveControlPointThreePoint(PointF prevPoint, PointF p, PointF nextPoint) {   //中点法获取控制点

        // When p repeats a neighbour, one segment length would be zero, so the weighting is
        // skipped and a copy of nextPoint is returned.
        if (prevPoint.equals(p.x,p.y)) {
            return new PointF(nextPoint.x,nextPoint.y);
        }else if (p.equals(nextPoint.x,nextPoint.y)){

            return new PointF(nextPoint.x,nextPoint.y);

        }else {
            double pmidX=(prevPoint.x+p.x)/2.0;
            double pmidY=(prevPoint.y+p.y)/2.0;
            double pnMidX=(nextPoint.x+p.x)/2.0;
            double pnMidY=(nextPoint.y+p.y)/2.0;
            double lengthPrev=Math.sqrt((p.x-prevPoint.x)*(p.x-prevPoint.x)+(p.y-prevPoint.y)*(p.y-prevPoint.y));
            double lengthNext=Math.sqrt((nextPoint.x-p.x)*(nextPoint.x-p.x)+(nextPoint.y-p.y)*(nextPoint.y-p.y));
            double f=lengthPrev/(lengthPrev+lengthNext);

            double cenmidX=pmidX+(pnMidX-pmidX)*f;
            double cenmidY=pmidY+(pnMidY-pmidY)*f;

            double ssmidX=cenmidX;
            double ssmidY=cenmidY;
            double cpX=ssmidX+(pnMidX-ssmidX)*1.0+p.x-ssmidX;
            double cpY=ssmidY+(pnMidY-ssmidY)*1.0+p.y-ssmidY;

            return new PointF((float)cpX,(float)cpY);
        }
    }

    @SuppressLint("DefaultLocale")
    public static String getSVGrgbCGColorStringValue(Integer colorValue) {
        // A null color yields black, and alpha is dropped; Locale.US keeps the digits ASCII.
        if(colorValue == null) {
            return "rgb(0,0,0)";
        } else {
            Integer red = Color.red(colorValue);
            Integer green = Color.green(colorValue);
            Integer blue = Color.blue(colorValue);
            return String.format(Locale.US, "rgb(%d,%d,%d)", red, green, blue);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for non-negative values, e.g. 10.3 dp at
     * density 3 gives 30.9, then 31 px.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * This method converts px to dip
     */
    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Unlike the dp helpers, this also applies the user's font scale and returns an unrounded
     * float.
     */
    public static float sp2px(Context context, float spValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, context.getResources().getDisplayMetrics());
    }



}
