/*
 * Draws a span as one line of text with a tinted dropdown icon at the right of a region maxWidth
 * wide, and cuts the text with "..." so it does not reach the icon. getSize builds the icon bitmap
 * and reports the text width plus the scaled padding, capped at maxWidth. draw uses that bitmap,
 * so before the first getSize call no icon is drawn and iconWidth is 0. Scale and resources come
 * from the AnnotationDataMgr instance.
 */
package com.belrazo.binder.ui.annotation.pageview.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr
import com.belrazo.core.R

class PDFOptionBackgroundSpan(private val textColor: Int, private val padding:Int = 16, private val maxWidth: Float, private val maxHeight: Float, private val dropDownColor:Int) : ReplacementSpan(), LineHeightSpan {

    /**
     * A new bitmap is created by every getSize call and read by draw.
     */
    private var icon: Bitmap? = null


    /**
     * Icon width scaled so that its height equals maxHeight, keeping the aspect ratio: a 24 by 24
     * icon with maxHeight 40 gives 40. With no icon the result is 0, and the fallback height of 1
     * avoids dividing by zero.
     */
    private fun iconWidth(): Int = ((icon?.width ?: 0) * maxHeight / (icon?.height ?: 1)).toInt()

    /**
     * The padding is multiplied by the scale and the product is truncated to Int.
     */
    private fun scaledPadding(): Int = (padding * AnnotationDataMgr.getInstance().getScale()).toInt()

    private fun createDropDownIcon():Bitmap {
        val drawable = AnnotationDataMgr.getInstance().resources.getDrawable(R.drawable.ic_dropdown_close)
        drawable.setTint(dropDownColor)
        // Renders the drawable at its intrinsic size into an ARGB_8888 bitmap, so draw can scale
        // it into any rectangle.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0,0,canvas.width,canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        icon = createDropDownIcon()
        var width = scaledPadding() + paint.measureText(text, start, end).toInt()
        if(width >= maxWidth) {
            width = maxWidth.toInt()
        }

        return width
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val maxX = maxWidth

        paint.color = textColor
        text?.let {
            icon?.let {
                val src = Rect(0, 0, it.width, it.height)
                // The icon rect is placed against maxWidth rather than x, inset by the scaled
                // padding at the right and top.
                val dst = RectF(maxX - iconWidth() - scaledPadding(), top + scaledPadding().toFloat(), maxX - scaledPadding(), top + maxHeight)
                canvas.drawBitmap(it, src, dst, Paint())
            }
            var visibleText = text.subSequence(start, end)
                .toString()
            var textLen = visibleText.length
            var textWidth = paint.measureText(visibleText)

            while(textWidth > (maxX - iconWidth()) && textLen > 0) {
                textLen--
                visibleText = visibleText.substring(0, textLen) + "..."
                textWidth = paint.measureText(visibleText)
            }

            // Text is drawn only when at least "..." and the icon fit; otherwise only the icon
            // appears.
            if(paint.measureText("...") + iconWidth() <= maxX) {
                canvas.drawText(visibleText, 0, visibleText.length, x + scaledPadding(), y.toFloat(), paint)
            }
        }
    }

    /**
     * Left empty, so the line keeps the height the font gives it.
     */
    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt?) {
        //nothing
    }
}
