/*
 * Mirrors a list property, named by propertyKey, of one server object and passes its changes to
 * listeners. The first subscribe() sends a RETRIEVE_LIST request with the subscribe flag. Its
 * onExecute callback fills mObjects with the starting list, and its onResponse callback sorts
 * pushed updates into deleted, updated and created batches for every listener. Removing the last
 * listener clears the objects and unregisters the request. retrieve() returns a copy of the cached
 * objects, or sends a one-off request when the cache is empty, and subclasses provide the parsing
 * of both response shapes and can add fields to requests through initRequest.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract class ObjectList<T> {
    private static final String TAG = "b";
    protected final String mObjectId;
    /**
     * Filled only by a successful subscription onExecute, and cleared when a subscription starts,
     * when the last listener leaves and in cleanup().
     */
    protected final List<T> mObjects = new ArrayList<>();
    private final Set<MXObjectsListener<T>> listeners = new ArraySet<>();
    private final String propertyKey;
    private final MxBinderSdk sdk;
    /**
     * Id of the active subscription request; it is null after stopSubscription, so a second stop
     * does nothing.
     */
    private String subscribeRequestId;

    ObjectList(@NonNull MxBinderSdk sdk, @NonNull String objectId, @NonNull String key) {
        this.sdk = sdk;
        this.mObjectId = objectId;
        propertyKey = key;
    }

    private void startSubscription() {
        // Clearing first keeps a restarted subscription from adding its starting list on top of
        // old objects.
        mObjects.clear();
        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // A random id links pushed responses to this callback, which is registered under it before
        // sendLongRequest is called.
        subscribeRequestId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(subscribeRequestId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onResponse(JsonResponse resp, String method) {
                if (!resp.isRequestSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                    return;
                }

                JsonResponseData respData = resp.getDatas();
                if (respData == null) {
                    Log.w(TAG, "subscribe update, no data content!");
                    return;
                }

                Collection<JsonResponseData> datas = respData.datasWithKey(propertyKey);
                if (datas == null) {
                    Log.w(TAG, "subscribe update, no {} content!", propertyKey);
                    return;
                }

                List<T> created = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> deleted = new ArrayList<>();
                // The subclass sorts each pushed item into one of the three lists.
                parseSubscribeResponse(datas, created, updated, deleted);

                // Copying the listener set lets a listener subscribe or unsubscribe during a
                // callback; all listeners receive the same three list instances.
                ArraySet<MXObjectsListener<T>> listeners = new ArraySet<>(ObjectList.this.listeners);
                // Batches go out in the order deleted, updated, created, and empty ones are
                // skipped.
                if (!deleted.isEmpty()) {
                    for (MXObjectsListener<T> listener : listeners) {
                        listener.onDeleted(deleted);
                    }
                    Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
                }

                if (!updated.isEmpty()) {
                    for (MXObjectsListener<T> listener : listeners) {
                        listener.onUpdated(updated);
                    }
                    Log.d(TAG, "subscribe update, updated={}", updated.toArray());
                }

                if (!created.isEmpty()) {
                    for (MXObjectsListener<T> listener : listeners) {
                        listener.onCreated(created);
                    }
                    Log.d(TAG, "subscribe update, created={}", created.toArray());
                }
            }

            @Override
            public void onExecute(JsonResponse resp, String method) {
                Log.d(TAG, "subscribe execute, resp={}", resp.getCodeType());
                if (resp.isRequestSuccess()) {
                    Collection<JsonResponseData> datas = extractDatas(resp);
                    if (datas == null) {
                        Log.w(TAG, "subscribe, data is empty! resp={}", resp);
                        return;
                    }

                    // addAll appends, and mObjects was cleared in startSubscription, so after one
                    // onExecute it holds just the starting list.
                    mObjects.addAll(parseRetrieveResponse(datas));
                    Log.d(TAG, "subscribe execute, objects={}", mObjects.toArray());
                } else {
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            }
        });
        req.setRequestId(subscribeRequestId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", propertyKey);
        // The subscribe flag and sendLongRequest set this apart from retrieve(), which uses
        // sendRequest without the flag.
        req.setSubscribe(true);
        initRequest(req);
        Log.d(TAG, "subscribe, req={}", req);
        sdk.sendLongRequest(req);
    }

    private void stopSubscription() {
        if (!TextUtils.isEmpty(subscribeRequestId)) {
            sdk.unregisterSubscribeListener(subscribeRequestId);
            subscribeRequestId = null;
        }
    }

    private Collection<JsonResponseData> extractDatas(JsonResponse resp) {
        JsonResponseData respData = resp.getDatas();
        if (respData == null) {
            return null;
        }

        return respData.datasWithKey(propertyKey);
    }

    protected abstract Collection<T> parseRetrieveResponse(@NonNull Collection<JsonResponseData> datas);

    protected abstract void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas,
                                                   @NonNull Collection<T> created, @NonNull Collection<T> updated,
                                                   @NonNull Collection<T> deleted);

    /**
     * Hook that is empty by default; both requests call it after their base fields are set and
     * before they are sent.
     */
    protected void initRequest(JsonRequest req) {

    }

    public final void subscribe(@NonNull MXObjectsListener<T> listener) {
        // Read before add so that only the change from zero listeners to one starts the
        // subscription.
        boolean emptyListeners = listeners.isEmpty();
        // A listener that is already registered makes add return false; it is logged and nothing
        // else happens.
        if (!listeners.add(listener)) {
            Log.i(TAG, "subscribe failed, add listener error!");
            return;
        }

        // Only the first listener starts the server subscription.
        if (emptyListeners) {
            startSubscription();
        } else {
            Log.d(TAG, "subscribe successfully, count={}", listeners.size());
        }
    }

    public final void unsubscribe(@NonNull MXObjectsListener<T> listener) {
        listeners.remove(listener);
        // Once the last listener leaves, the cache is emptied, so retrieve() sends its own request
        // from then on.
        if (listeners.isEmpty()) {
            mObjects.clear();
            stopSubscription();
        }
    }

    public final List<T> retrieve() {
        List<T> objects = new ArrayList<>();

        // An empty cache sends a request, whether no subscription is running or the subscribed
        // list is empty.
        if (!mObjects.isEmpty()) {
            objects.addAll(mObjects);
        } else {
            final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(mObjectId);
            req.addDataItem("property", propertyKey);
            initRequest(req);
            Log.d(TAG, "retrieve, req={}", req);
            // The callback adds parsed objects to the same list that is returned; on failure or
            // missing data the list is left as it was.
            sdk.sendRequest(req, (resp, method) -> {
                if (resp.isRequestSuccess()) {
                    Collection<JsonResponseData> datas = extractDatas(resp);
                    if (datas == null) {
                        Log.w(TAG, "retrieve, data is empty! resp={}", resp);
                        return;
                    }

                    objects.addAll(parseRetrieveResponse(datas));
                    Log.d(TAG, "retrieve, objects={}", objects.toArray());
                } else {
                    Log.w(TAG, "retrieve failed, code={}, msg={}", resp.getErrorCode(),
                            resp.getErrorDescription());
                }
            });
        }

        return objects;
    }

    /**
     * Drops every listener without notifying it, empties the cache and then stops the
     * subscription.
     */
    protected void cleanup() {
        listeners.clear();
        mObjects.clear();
        stopSubscription();
    }
}
