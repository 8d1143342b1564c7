package com.belrazo.binder.model;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

/**
 * Turns the responses of a download request into OnDownloadListener events. A pending response
 * reports progress, a successful one completes with the local path stored under the key, and a
 * failed one reports the error. Subclasses that override onResponse call super first.
 */
public class DownloadAdapter implements MxBinderSdk.OnResponseListener {
    private final String key;
    @Nullable
    private final EntityBase.OnDownloadListener listener;

    /**
     * @param key      the data key holding the downloaded file path, e.g. "thumbnail_path"
     * @param listener receives the events; null ignores them
     */
    public DownloadAdapter(String key, @Nullable EntityBase.OnDownloadListener listener) {
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void onResponse(JsonResponse response, String requestId) {
        if (listener == null) {
            return;
        }
        JsonResponseData data = response.getDatas();
        if (response.isRequestPending()) {
            // Progress arrives only when the request asked for report_progress.
            if (data != null) {
                listener.onProgressUpdate(requestId, data.longValueWithKey("complete_size"),
                        data.longValueWithKey("total_size"));
            }
        } else if (response.isRequestSuccess()) {
            listener.onComplete(requestId, data != null ? data.stringValueWithKey(key) : null);
        } else if (response.isRequestDone()) {
            listener.onError(requestId, response.getErrorCode(), response.getErrorDescription());
        }
    }
}
