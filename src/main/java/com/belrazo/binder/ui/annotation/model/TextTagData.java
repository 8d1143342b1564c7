package com.belrazo.binder.ui.annotation.model;

import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * Style of a text annotation: colors, font and alignment.
 */
public class TextTagData {
    public Integer mFontColor;
    public Integer mOutlineColor;
    public boolean mIsFontBold;
    public boolean mIsFontItalic;
    public String mFontName;
    public String mAlign;
    public float mFontSize;
    public float mStrokeWidth;

    /**
     * The font family named by mFontName (sans serif when empty) in the bold / italic style.
     */
    public Typeface getTypeface() {
        int style = Typeface.NORMAL;
        if (mIsFontBold && mIsFontItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (mIsFontBold) {
            style = Typeface.BOLD;
        } else if (mIsFontItalic) {
            style = Typeface.ITALIC;
        }
        Typeface family = Typeface.SANS_SERIF;
        if (!TextUtils.isEmpty(mFontName)) {
            if ("SERIF".equalsIgnoreCase(mFontName)) {
                family = Typeface.SERIF;
            } else if ("MONOSPACE".equalsIgnoreCase(mFontName)) {
                family = Typeface.MONOSPACE;
            } else if (!"SANS_SERIF".equalsIgnoreCase(mFontName)) {
                return Typeface.create(mFontName, style);
            }
        }
        return Typeface.create(family, style);
    }
}
