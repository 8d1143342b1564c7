/*
 * Draws a span as braced text, "{first / second}", on a rounded background and shortens it with
 * "..." to fit maxWidth. getSize caps the first section at 120 times scale pixels, joins the two
 * sections and cuts the result to the available width. It stores the result in displayText, which
 * draw paints, so getSize must run before draw. Each cut overwrites firstText, so a later getSize
 * call starts from the already shortened text.
 */
package com.belrazo.binder.ui.annotation.pageview.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan

class RoundedBackgroundSpan(private val backgroundColor: Int, private val textColor: Int, private val maxWidth: Float, private val firstSectionText:String?, private val secondSectionText:String?, private val scale: Float) : ReplacementSpan(), LineHeightSpan {

    private var displayText: String
    /**
     * Trimmed first section; when it is null or empty, only the second section is shown.
     */
    private var firstText: String?
    init {
        displayText = ""
        firstText = firstSectionText?.trim()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        var sourceTextWidth = paint.measureText("{}", 0, 2).toInt()
        var padding = 16
        // Room for text after the two braces and a fixed 16 pixels of padding.
        val availableWidth = (maxWidth - (sourceTextWidth + padding)).toInt()
        if(!TextUtils.isEmpty(firstText)) {
            sourceTextWidth = paint.measureText(firstText, 0, firstText?.length ?: 0).toInt()
            var firstTextPlus:String? = firstText
            var sourceTextLen = firstText?.length ?: 0
            val maxFirstTextWidth = 120f * scale
            // When the first section's cap is wider than all the available space, only the first
            // section is fitted and shown, and the span takes the full maxWidth.
            if(maxFirstTextWidth > availableWidth) {
                while(sourceTextWidth > availableWidth && sourceTextLen > 0) {
                    sourceTextLen--
                    firstTextPlus = firstText?.substring(0, sourceTextLen) + "..."
                    firstText = firstTextPlus
                    sourceTextWidth = paint.measureText(firstTextPlus, 0, firstTextPlus.length).toInt()
                }
                displayText = "{$firstTextPlus}"
                return maxWidth.toInt()
            }else {
                // Otherwise the first section is cut down to the cap; with scale 2 it may be at
                // most 240 pixels wide.
                while(sourceTextWidth > maxFirstTextWidth && sourceTextLen > 0) {
                    sourceTextLen--
                    firstTextPlus = firstText?.substring(0, sourceTextLen) + "..."
                    firstText = firstTextPlus
                    sourceTextWidth = paint.measureText(firstTextPlus, 0, firstTextPlus.length).toInt()
                }
            }
        }

        var finalSourceText = if (TextUtils.isEmpty(firstText)) {
            secondSectionText.orEmpty()
        } else {
            firstText + " / " + secondSectionText.orEmpty()
        }
        displayText = finalSourceText
        var soureTextPlus: String
        var width = paint.measureText(finalSourceText, 0, finalSourceText.length).toInt()
        var sourceTextLen = finalSourceText.length
        // Cuts the joined text one character at a time and appends "...", until it fits or nothing
        // is left.
        while(width > availableWidth && sourceTextLen > 0) {
            sourceTextLen--
            soureTextPlus = finalSourceText.substring(0, sourceTextLen) + "..."
            finalSourceText = soureTextPlus
            width = paint.measureText(soureTextPlus, 0, soureTextPlus.length).toInt()
        }
        soureTextPlus = "{$finalSourceText}"
        displayText = soureTextPlus
        // Reported width is the braced text plus 8 pixels, the same 8 pixels that draw leaves
        // empty before the background and the text.
        return paint.measureText(soureTextPlus, 0, soureTextPlus.length).toInt() + 8
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        paint.color = backgroundColor
        val textWidth = paint.measureText(displayText, 0, displayText.length)
        val padding = 8f
        val right = textWidth + padding
        // The rectangle covers exactly the text, from x + 8 to the right edge of the span, inset 3
        // pixels at the top and 1 at the bottom.
        val rectF = RectF(x + padding, top + 3f, x + right, bottom - 1f)
        canvas.drawRoundRect(rectF, 9f, 9f, paint)
        paint.color = textColor

        val fontMetrics = paint.fontMetrics
        val baseline = top + (bottom - top) / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2
        text?.let {
            canvas.drawText(displayText, 0, displayText.length, x + padding, baseline, paint)
        }
    }

    /**
     * Empty, so the line height stays as the font sets it.
     */
    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
    }
}
