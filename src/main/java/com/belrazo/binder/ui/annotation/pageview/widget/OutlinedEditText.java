/*
 * An EditText that draws its text twice per frame. The first pass outlines the text with
 * outlineColor at strokeWidth, default 5, but only when a color other than Integer.MIN_VALUE and a
 * positive width are set. The second pass fills the text in fontColor, which falls back to black
 * when it is null.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class OutlinedEditText extends EditText {
    private Integer outlineColor;
    private Integer fontColor;
    private float strokeWidth = 5;

    public OutlinedEditText(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public OutlinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * setTextColor is applied inside onDraw for each pass, so colors set from outside are replaced
     * by the two fields on every draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        final Paint paint = getPaint();
        if (outlineColor != null && outlineColor != Integer.MIN_VALUE && strokeWidth > 0) {
            setTextColor(outlineColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
        }
        if (fontColor == null) {
            fontColor = Color.BLACK;
        }
        setTextColor(fontColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    /**
     * This takes an int, so the outline cannot be reset to null. Passing Integer.MIN_VALUE turns
     * it off instead.
     */
    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
