/*
 * Contract for a session's file-presenting component: quitShare ends it through ApiCallback, and
 * the listener reports page changes, presenter changes and the stop.
 */
package com.belrazo.meetsdk;

import com.belrazo.binder.model.entity.BinderPage;

public interface FilePresentingProvider {
    void quitShare(ApiCallback<Void> callback);

    /**
     * Each callback receives the provider that raised it.
     */
    interface OnFilePresentingEventListener {
        void onSharingPageChanged(FilePresentingProvider provider, BinderPage page);

        void onPresenterChanged(FilePresentingProvider provider);

        void onFilePresentingStopped(FilePresentingProvider provider);
    }
}
