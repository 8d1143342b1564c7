/*
 * Renders a span as one braced chip, such as "{parent / source / label}", shortened with "..." to
 * fit maxTextWidth and centered in a line lineSpanHeight tall. getSize does all the fitting. It
 * trims the names and tries the label behind a compact source prefix. Then it either cuts that
 * whole string or keeps the full label and fits source and parent into the space left. The result
 * is stored in displayText, which draw paints with its rounded background, so getSize must run
 * before draw. getSize and chooseHeight both stretch the font metrics to lineSpanHeight.
 */
package com.belrazo.binder.ui.annotation.pageview.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.text.style.LineHeightSpan
import android.text.style.ReplacementSpan
import com.belrazo.core.R
import kotlin.math.roundToInt

class MXDDRSpan(
    private val backgroundColor: Int? = null,
    private val textColor: Int,
    private val maxTextWidth: Int,
    private val sourceName: String? = "",
    private val parentSourceName: String? = "",
    private val label: String? = "",
    private val strokeColor: Int? = null,
    private val lineSpanHeight: Float = 78f,
    private val context: Context
) : ReplacementSpan(), LineHeightSpan {

    /**
     * Final braced text built by getSize and painted by draw; it stays empty until the first
     * getSize call.
     */
    private var displayText: String
    /**
     * Width left for text after both paddings and the two braces are taken off maxTextWidth;
     * getSize recomputes it on every call.
     */
    private var availableWidth: Int
    /**
     * getSize replaces this with the padding_for_span dimension, rounded to whole pixels, and draw
     * reads the last value.
     */
    private var padding = 8
    /**
     * parentText and sourceText hold working copies of the trimmed names. The truncate helpers
     * overwrite them with shortened pieces ending in " / ", and getSize joins them in parent,
     * source order.
     */
    private var parentText: String = ""
    private var sourceText: String = ""
    /**
     * True when the compact prefix and the label fit, so the names are fitted separately; false
     * when the whole string was cut and the names cleared.
     */
    private var labelFits: Boolean = true

    init {
        displayText = ""
        availableWidth = maxTextWidth
    }

    /**
     * Builds a preview of the prefix without measuring: a name longer than three characters
     * becomes "...". Parent "Ch1" with source "Notes" gives "Ch1 / ...", and parent "Chapter"
     * alone gives "...". With both names empty it returns "".
     */
    private fun buildSourceLabel(): String {
        if (parentText.length > 0) {
            if (sourceText.length > 0) {
                val leftShort = parentText.length <= 3
                val rightShort = sourceText.length <= 3
                return when {
                    leftShort -> when {
                        rightShort -> parentText + " / " + sourceText
                        else -> parentText + " / ..."
                    }
                    rightShort -> "... / " + sourceText
                    else -> "... / ..."
                }
            } else {
                return if (parentText.length > 3) "..." else parentText
            }
        } else if (sourceText.length > 0) {
            return if (sourceText.length > 3) "..." else sourceText
        } else {
            return ""
        }
    }

    /**
     * Fits the names into availableWidth minus displayedWidth, the width the label already uses.
     * With one name empty, only the other is fitted. With both present, it first measures the
     * source behind the compact parent prefix.
     */
    private fun truncateSourceTexts(paint: Paint, displayedWidth: Int) {
        if (parentText.isEmpty()) {
            if (sourceText.length > 0) {
                truncateSourceText(paint, displayedWidth)
            }
            return
        }

        if (sourceText.isEmpty()) {
            if (parentText.length > 0) {
                truncateParentText(paint, displayedWidth)
            }
            return
        }

        var sourceTextWidthInt = paint.measureText(parentPrefix() + sourceText + " / ").toInt()
        var characterCount = sourceText.length
        // Too wide: the source is cut one character at a time, and the parent prefix is folded
        // into sourceText, so parentText is cleared and not printed twice.
        if (sourceTextWidthInt > availableWidth - displayedWidth) {
            var sourceTextPlus = ""
            while (sourceTextWidthInt > availableWidth - displayedWidth && characterCount > 0) {
                characterCount--
                sourceTextPlus = parentPrefix() + sourceText.substring(0, characterCount) + "... / "
                sourceTextWidthInt = paint.measureText(sourceTextPlus).toInt()
            }
            sourceText = sourceTextPlus
            parentText = ""
        } else {
            // The source fits as it is, and its width with the separator is added to the used
            // width before the parent is fitted.
            sourceText = "$sourceText / "
            sourceTextWidthInt = paint.measureText(sourceText).toInt()
            if (parentText.length > 0) {
                truncateParentText(paint, displayedWidth + sourceTextWidthInt)
            }
        }
    }

    /**
     * Drops one character at a time and appends "... / " until the string fits or no characters
     * remain; the result always ends in " / " so the next piece can follow directly.
     */
    private fun truncateSourceText(paint: Paint, displayedWidth: Int) {
        var sourceTextWidth = paint.measureText("$sourceText / ").toInt()
        var sourceTextPlus = "$sourceText / "
        var characterCount = sourceText.length
        while (true) {
            if (sourceTextWidth <= availableWidth - displayedWidth || characterCount <= 0) {
                break
            }
            characterCount--
            sourceTextPlus = sourceText.substring(0, characterCount) + "... / "
            sourceTextWidth = paint.measureText(sourceTextPlus).toInt()
        }
        sourceText = sourceTextPlus
    }

    /**
     * Same loop as for the source, but it counts from the parent with " / " already appended; the
     * result also always ends in " / ".
     */
    private fun truncateParentText(paint: Paint, displayedWidth: Int) {
        var parentTextWidth = paint.measureText("$parentText / ").toInt()
        var parentTextPlus = "$parentText / "
        var characterCount = parentTextPlus.length
        while (true) {
            if (parentTextWidth <= availableWidth - displayedWidth || characterCount <= 0) {
                break
            }
            characterCount--
            parentTextPlus = parentTextPlus.substring(0, characterCount) + "... / "
            parentTextWidth = paint.measureText(parentTextPlus).toInt()
        }
        parentText = parentTextPlus
    }

    /**
     * Compact parent piece used only while measuring the source: "" for no parent, "... / " for
     * more than three characters, otherwise the parent itself, so "AB" gives "AB / ".
     */
    private fun parentPrefix(): String {
        if (parentText.isEmpty()) {
            return ""
        }

        return if (parentText.length > 3) {
            "... / "
        } else {
            "$parentText / "
        }
    }


    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        // Read on every call; marginsWidth covers a padding on each side plus the two brace
        // characters.
        padding = context.resources.getDimension(R.dimen.padding_for_span).roundToInt()
        val marginsWidth = 2 * padding + paint.measureText("{}")
        sourceText = sourceName?.trim().orEmpty()
        parentText = parentSourceName?.trim().orEmpty()

        val sourceLabel = buildSourceLabel()
        availableWidth = (maxTextWidth - marginsWidth).toInt()

        // Measures the compact prefix and the label together, separated by " / ".
        var truncatedText: String = if (TextUtils.isEmpty(sourceLabel)) {
            label ?: ""
        } else {
            sourceLabel + " / " + (label ?: "")
        }
        var truncatedTextWidth = paint.measureText(truncatedText).toInt()
        var characterCount = truncatedText.length
        // If even this does not fit, the combined string is cut and used as it is, and the names
        // are cleared so only this cut text appears between the braces.
        if (truncatedTextWidth > availableWidth) {
            while (truncatedTextWidth > availableWidth && characterCount > 0) {
                characterCount--
                truncatedText = truncatedText.substring(0, characterCount) + "..."
                truncatedTextWidth = paint.measureText(truncatedText).toInt()
            }
            sourceText = ""
            parentText = ""
            labelFits = false
        } else {
            // Otherwise only the label is kept here, and its width becomes the space already used
            // when the names are fitted.
            availableWidth = (maxTextWidth - marginsWidth).toInt()
            truncatedTextWidth = paint.measureText(label ?: "").toInt()
            truncatedText = label ?: ""
            labelFits = true
        }

        if (labelFits) {
            truncateSourceTexts(paint, truncatedTextWidth)
        }
        displayText = "{" + parentText + sourceText + truncatedText + "}"
        // Spreads the spare height evenly above and below: ascent -28 and descent 8 with
        // lineSpanHeight 78 give delta 21, so ascent becomes -49 and descent 29.
        if (fm != null) {
            val fontMetricsInt = paint.fontMetricsInt
            val originalDescent = fontMetricsInt.descent
            val originalAscent = fontMetricsInt.ascent
            val delta = (lineSpanHeight - (originalDescent - originalAscent)) / 2
            fm.apply {
                ascent = (originalAscent - delta).toInt()
                descent = (originalDescent + delta).toInt()
                top = ascent
                bottom = descent
            }
        }
        // Span width is the display text plus one padding on each side, the same sum draw uses for
        // the background.
        return (2 * padding + paint.measureText(displayText)).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // No background is drawn when no color was given; the rect is inset horizontally by
        // padding/3, an integer division that gives 2 for padding 8, and vertically by 6 pixels.
        if (backgroundColor != null) {
            paint.color = backgroundColor
            val textWidth = paint.measureText(displayText)
            val right = textWidth + padding * 2
            val rectF = RectF(x + padding / 3, top + 6f, x + right - padding / 3, bottom - 6f)
            canvas.drawRoundRect(rectF, 9f, 9f, paint)
            // The outline switches the shared paint to STROKE, which is why the style is reset to
            // FILL before the text is drawn.
            if (strokeColor != null) {
                paint.color = strokeColor
                paint.strokeWidth = 1f
                paint.style = Paint.Style.STROKE
                canvas.drawRoundRect(rectF, 9f, 9f, paint)
            }

        }
        paint.color = textColor
        paint.style = Paint.Style.FILL

        val fontMetrics = paint.fontMetrics
        // Baseline that puts the middle of the glyphs at the middle of the line, whatever y is
        // passed in.
        val baseline = top + (bottom - top) / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2
        if (text != null) {
            // Text starts one padding in, matching the padding counted in getSize.
            canvas.drawText(displayText, 0, displayText.length, x + padding, baseline, paint)
        }
    }

    /**
     * Applies the same spread as getSize to the whole line, so lines holding this span are
     * lineSpanHeight tall; here the spare height is truncated to Int before it is halved.
     */
    override fun chooseHeight(text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
        val originalDescent = fm.descent
        val originalAscent = fm.ascent
        val delta = (lineSpanHeight - (originalDescent - originalAscent)).toInt() / 2
        fm.apply {
            descent += delta
            ascent -= delta
            top = ascent
            bottom = descent
        }
    }
}
