package com.belrazo.core;

import java.util.Collection;

/**
 * Receives the state of an MXObjectRepository2 subscription: onInit with the full list when the
 * listener joins, then one call per non-empty batch of changes.
 */
public interface MXObjectsListener2<T> {
    void onInit(Collection<T> objects);

    void onCreated(Collection<T> objects);

    void onUpdated(Collection<T> objects);

    void onDeleted(Collection<T> objects);
}
