/*
 * Static wrappers that forward to android.text.TextUtils, so null counts as empty and two nulls
 * compare equal.
 */
package com.belrazo.isdk.util;

public class TextUtils {
    public static boolean isEmpty(CharSequence str) {
        return android.text.TextUtils.isEmpty(str);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return android.text.TextUtils.equals(a, b);
    }
}
