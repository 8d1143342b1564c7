package com.belrazo.binder.model.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.GroupObject;

/**
 * String helpers for names.
 */
public final class CoreStringUtil {

    private CoreStringUtil() {
    }

    /**
     * Up to two upper-case initials of the group name: the first letters of its first two words,
     * e.g. "Acme Trading Ltd" gives "AT". A name starting with a Chinese character gives just that
     * character. No group or no name gives "".
     */
    @NonNull
    public static String getGroupInitials(@Nullable GroupObject group) {
        String name = group != null ? group.getName() : null;
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        if (isChinese(trimmed.charAt(0))) {
            return trimmed.substring(0, 1);
        }
        StringBuilder initials = new StringBuilder(2);
        for (String word : trimmed.split("\\s+")) {
            initials.append(word.charAt(0));
            if (initials.length() >= 2) {
                break;
            }
        }
        return initials.toString().toUpperCase();
    }

    /**
     * True for CJK ideographs, the characters of Chinese names.
     */
    public static boolean isChinese(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS;
    }
}
