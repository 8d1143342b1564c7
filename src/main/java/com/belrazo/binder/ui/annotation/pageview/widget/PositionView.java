/*
 * Draws a round numbered marker: a filled blue circle with a white outline and the position number
 * centred inside it. Its size is fixed by the 40dp diameter plus the stroke width on each side,
 * whatever the parent asks for. In translucent mode both paints run at about half opacity.
 * Position 0 draws the circle with no number.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.belrazo.binder.ui.annotation.util.GraphicsUtil;

public class PositionView extends View {

    /**
     * This is read only in the constructor, so changing it affects only views created afterwards.
     */
    public static int mBgColor = Color.parseColor("#5392FF");

    private Paint strokePaint; // 画笔
    private Paint fillPaint; // 画笔
    private int position;
    private int radius;
    
    private int strokeWidth;

    public PositionView(Context context, int position) {
        this(context, position, true);
    }

    public PositionView(Context context, int position, boolean translucent) {
        super(context);
        this.position = position;

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 画笔
        strokePaint.setColor(Color.WHITE);
        if (translucent) {
            // An alpha of 127 out of 255 is roughly half opaque.
            strokePaint.setAlpha(127);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = GraphicsUtil.dip2px(context, 2f);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setTextSize(GraphicsUtil.sp2px(context, 17f));// 设置字体大小

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 画笔
        fillPaint.setColor(mBgColor);
        fillPaint.setStyle(Paint.Style.FILL);
        if (translucent) {
            fillPaint.setAlpha(127);
        }
        fillPaint.setStrokeWidth(0);

        radius = GraphicsUtil.dip2px(context, 40f) / 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // If dip2px gives 80 for the diameter and 4 for the stroke, radius is 40 and the view is
        // 88 by 88.
        int width = radius * 2 + strokeWidth * 2;
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the circle's edge and reaches strokeWidth/2 beyond radius, so
        // this margin keeps it inside the view.
        int center = radius + strokeWidth;

        canvas.drawCircle(center, center, radius, fillPaint);
        canvas.drawCircle(center, center, radius, strokePaint);

        // 绘制文本
        int x;
        int y;
        if (position != 0) {
            x = center - (int) (strokePaint.measureText(String.valueOf(position)) / 2);
            // ascent is negative and descent positive, so their half-sum is the offset of the
            // glyph middle from the baseline. Subtracting it centres the text vertically.
            y = (int) (center - (strokePaint.descent() + strokePaint.ascent()) / 2);
            canvas.drawText(String.valueOf(position), x, y, strokePaint); // 画出字体
        }
    }

    @Override
    public CharSequence getContentDescription() {  // 内容描述
        // Position 3 yields "Position3".
        return String.format("Position%d", position);
    }
    
}
