package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * Storage of the page's elements, supplied by the host. Only creation is required; the other
 * operations complete at once by default (resource paths with null, deletion allowed).
 */
public interface ModelCallback {

    /**
     * @param names resource names referenced by the svg tag, or null
     * @param paths local paths of those resources, or null
     */
    void createElement(String id, String svgTag, int type, List<String> names, List<String> paths,
                       Interactor.Callback<Void> callback);

    default void updateElement(String id, String svgTag, int type, List<String> names, List<String> paths,
                               Interactor.Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    default void deleteElement(String id, int type, Interactor.Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    default void updateDraftValue(String id, int type, String key, String value, Interactor.Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    default void getResourcePath(String id, String name, Interactor.Callback<String> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    default boolean canDeleteElement(String id) {
        return true;
    }
}
