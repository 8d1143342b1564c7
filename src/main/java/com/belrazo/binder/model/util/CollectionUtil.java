package com.belrazo.binder.model.util;

import androidx.annotation.Nullable;

import java.util.Collection;

/**
 * Null-safe helpers for collections.
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * For log output, e.g. "[a, b]"; a null collection gives "null".
     */
    public static String toString(@Nullable Collection<?> collection) {
        return collection == null ? "null" : collection.toString();
    }
}
