/*
 * Lays out every child that is not GONE to fill the same padded rectangle, so the children stack
 * over one another.
 */
package com.belrazo.meetsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class RenderViewGroup extends ViewGroup {
    private int mBackgroundColor = Color.BLACK;
    public RenderViewGroup(Context context) {
        super(context);
    }

    public RenderViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenderViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This overrides View.setBackgroundColor without calling super, so the colour is only stored
     * for getBackgroundColor.
     */
    public void setBackgroundColor(int backgrdColor) {
        mBackgroundColor = backgrdColor;
    }

    public int getBackgroundColor(){
        return mBackgroundColor;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int pl = getPaddingLeft();
        int pt = getPaddingTop();
        int pr = getPaddingRight();
        int pb = getPaddingBottom();
        // The inner size is the bounds minus padding: a width of 1080 with 10 of padding on each
        // side leaves 1060.
        int ll = right - left - pl - pr;
        int lt = bottom - top - pt - pb;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(pl, pt, pl + ll, pt + lt);
            }
        }
    }
}
