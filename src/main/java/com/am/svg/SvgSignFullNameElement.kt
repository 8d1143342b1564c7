/*
 * Configures a read-only, optional, auto-filled single-line text element that centers its text and
 * grows or clamps its width to fit the measured text inside the drawable area. Its end truncation
 * and weight depend on the shared signStage.
 */
package com.am.svg

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr

open class SvgSignFullNameElement : SvgSignTextElement() {
    init {
        MIN_WIDTH = 10f
        MIN_HEIGHT = 10f
        verticalAlign = "middle"
        if (AnnotationDataMgr.getInstance().signStage == 4) {
            mAutoTruncateAtEnd = true
        }
        align = "center"
    }

    override fun getElementType(): Int {
        return 110
    }

    override fun getVerticalAlign(): String? {
        return verticalAlign
    }

    override fun initSingleLine() {
        mSingleLine = true
    }

    override fun shouldCalculateTextHeight(): Boolean {
        return false
    }

    override fun isAutoFill(): Boolean = true

    override fun getWeight(): Float {
        if (AnnotationDataMgr.getInstance().signStage == 4 || AnnotationDataMgr.getInstance().signStage == 1) {
            return (height * 0.5f).also { weight = it }
        }
        return super.getWeight()
    }

    override fun getAutoFill(): Int = 1

    override fun adjustSize() {
        initPaint()
        val w = mTextPaint.measureText("$contents AA").toInt().toFloat()
        val rect = AnnotationDataMgr.getInstance().drawableRectF
        // Text that runs past the drawable right edge is clamped to that edge, and weight shrinks
        // in the same ratio. For example, x 300, w 250 and right 500 give width 200 and weight
        // times 0.8. Otherwise the width only grows and never shrinks.
        if (x + w > rect.right) {
            val newWidth = (rect.right - x).toInt().toFloat()
            width = newWidth
            weight = weight * newWidth / w
        } else if (w > width) {
            width = w
        }
    }

    override fun isRequired(): Boolean = false
    override fun isReadOnly(): Boolean = true
    override fun isSupportAutoSave(): Boolean = false
}
