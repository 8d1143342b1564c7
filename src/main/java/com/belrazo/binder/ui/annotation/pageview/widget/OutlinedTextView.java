/*
 * A TextView that renders text with an optional outline. It strokes the text in outlineColor when
 * that color is set and is not Integer.MIN_VALUE and strokeWidth is positive, then fills it in
 * fontColor, which defaults to black. Font size, colors, stroke and typeface are fixed at
 * construction.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

public class OutlinedTextView extends TextView {
    private Integer outlineColor;
    private Integer fontColor;
    private float strokeWidth;

    public OutlinedTextView(Context context, Integer fontColor, float fontSize, Integer outlineColor, float strokeWidth, Typeface typeface) {
        super(context);

        float px = fontSize;
        // setTextSize(float) takes sp, so the pixel size is divided by scaledDensity to render at
        // exactly fontSize pixels. For example, 30 px at density 2 becomes 15 sp, which is 30 px
        // again.
        float dp = px / getResources().getDisplayMetrics().scaledDensity;
        setTextSize(dp);
        this.fontColor = fontColor;
        this.outlineColor = outlineColor;
        this.strokeWidth = strokeWidth;
        setTypeface(typeface);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = getPaint();
        if (outlineColor != null && outlineColor != Integer.MIN_VALUE && strokeWidth > 0) {
            setTextColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }

        // draw text on the canvas after setting color and stroke
        if (fontColor == null) {
            fontColor = Color.BLACK;
        }
        setTextColor(fontColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

}
