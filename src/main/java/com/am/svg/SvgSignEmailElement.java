package com.am.svg;

import android.graphics.RectF;

import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;

/**
 * Auto-filled, read-only, single-line and centered sign field showing the signer's email address, as
 * given by the page control when the field is signed.
 */
public class SvgSignEmailElement extends SvgSignTextElement {

    public SvgSignEmailElement() {
        super();
        MIN_WIDTH = 10;
        MIN_HEIGHT = 10;
        this.setVerticalAlign("middle");
        // Truncation at the end is enabled only if the sign stage is 4 at construction.
        if (AnnotationDataMgr.getInstance().getSignStage() == 4) {
            mAutoTruncateAtEnd = true;
        }
        this.setAlign("center");
    }

    @Override
    public int getElementType() {
        return 140;
    }

    @Override
    public String getVerticalAlign() {
        return verticalAlign;
    }

    @Override
    void initSingleLine() {
        mSingleLine = true;
    }

    @Override
    protected boolean shouldCalculateTextHeight() {
        return false;
    }

    @Override
    public boolean isAutoFill() {
        return true;
    }

    @Override
    public int getAutoFill() {
        return 1;
    }

    @Override
    public float getWeight() {
        if (AnnotationDataMgr.getInstance().getSignStage() == 4 || AnnotationDataMgr.getInstance().getSignStage() == 1) {
            // In sign stages 4 and 1 the weight is half the height and is stored back, so a
            // height of 40 gives 20.
            float weight = this.height * 0.5f;
            this.setWeight(weight);
            return weight;
        }
        return super.getWeight();
    }

    /**
     * Widens the field to the text plus " AA". Text running past the drawable right edge is
     * clamped there and the weight scaled by the same ratio. The width never shrinks.
     */
    @Override
    public void adjustSize() {
        initPaint();
        float w = (int) mTextPaint.measureText(this.getContents() + " AA");
        RectF rect = AnnotationDataMgr.getInstance().getDrawableRectF();
        if (x + w > rect.right) {
            float newWidth = (int) (rect.right - x);
            setWidth(newWidth);
            setWeight(this.weight * newWidth / w);
        } else if (w > width) {
            setWidth(w);
        }
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public boolean isSupportAutoSave() {
        return false;
    }
}
