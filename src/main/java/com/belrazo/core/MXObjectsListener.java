package com.belrazo.core;

import java.util.List;

/**
 * Receives the changes pushed to an ObjectList. Each call carries one non-empty batch.
 */
public interface MXObjectsListener<T> {
    void onCreated(List<T> objects);

    void onUpdated(List<T> objects);

    void onDeleted(List<T> objects);
}
