/*
 * Keeps one long-lived server subscription for a type of object and fans its results out to a set
 * of listeners. The first subscribe call sends a subscribe request whose id is stored in
 * subscriptionId. The SDK then routes two kinds of callback back through that id: an execute reply
 * that gives every listener onInit, and later update batches split into deleted, updated and
 * created objects. Subclasses supply the request, the parsing and the cache; destroy clears the
 * listeners and ends the subscription.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public abstract class MXObjectRepository2<T> {
    /**
     * Not final, so a subclass can assign its own tag for these log lines.
     */
    protected String TAG = "MXObjectRepository2";
    protected final MxBinderSdk mISDK;
    /**
     * Held as a set, so adding a listener twice returns false and it is notified once. Every
     * dispatch loop iterates a copy, so a listener may subscribe or unsubscribe from inside a
     * callback.
     */
    protected final Collection<MXObjectsListener2<T>> mListeners = new ArraySet<>();
    /**
     * Non-empty from the moment a subscription is started until it fails or is stopped; it is also
     * the request id the SDK uses to find the registered listener.
     */
    private String subscriptionId;

    MXObjectRepository2(@NonNull MxBinderSdk sdk) {
        mISDK = sdk;
    }

    private boolean isSubscribed() {
        return !TextUtils.isEmpty(subscriptionId);
    }

    private void startSubscription() {
        JsonRequest request = createRequest();
        // The id is set before the request goes out. A subscribe call made before the first reply
        // already sees isSubscribed true and starts no second subscription.
        subscriptionId = UUID.randomUUID().toString();
        request.setRequestId(subscriptionId);
        request.setSubscribe(true);

        mISDK.registerSubscribeListener(subscriptionId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    // Clearing the id after a failed first reply lets the next subscribe call
                    // start a fresh subscription.
                    subscriptionId = null;
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}",
                            response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                final Collection<T> objects = parseSubscribeExecute(parseData(response.getDatas()));
                Log.d(TAG, "subscribe execute, size={}", objects.size());
                for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                    // Each listener gets its own copy of the list, so one listener changing it
                    // cannot alter what the next one sees.
                    listener.onInit(new ArrayList<>(objects));
                }
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A failed update is only logged; the subscription id and the listeners stay as
                // they are.
                if (!response.isRequestSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}",
                            response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                Collection<JsonResponseData> datas = parseData(response.getDatas());
                final int size = datas.size();
                // Each list is sized to the batch so that none has to grow, whichever category the
                // subclass puts the items in.
                final Collection<T> createdObjects = new ArrayList<>(size);
                final Collection<T> updatedObjects = new ArrayList<>(size);
                final Collection<T> deletedObjects = new ArrayList<>(size);
                parseSubscribeResponse(datas, createdObjects, updatedObjects, deletedObjects);
                Log.d(TAG, "subscribe update, created={}, updated={}, deleted={}",
                        createdObjects.size(), updatedObjects.size(), deletedObjects.size());
                // Deletions go out before updates and creations. A batch with one removed and one
                // new object gives each listener onDeleted and then onCreated, and an empty
                // category sends no call.
                if (!deletedObjects.isEmpty()) {
                    for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                        listener.onDeleted(new ArrayList<>(deletedObjects));
                    }
                }
                if (!updatedObjects.isEmpty()) {
                    for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                        listener.onUpdated(new ArrayList<>(updatedObjects));
                    }
                }
                if (!createdObjects.isEmpty()) {
                    for (MXObjectsListener2<T> listener : new ArrayList<>(mListeners)) {
                        listener.onCreated(new ArrayList<>(createdObjects));
                    }
                }
            }

        });
        Log.d(TAG, "subscribe, req={}", request);
        mISDK.sendLongRequest(request);
    }

    private void stopSubscription() {
        // The guard makes a second stop harmless, but onUnsubscribed still runs on every call.
        if (!TextUtils.isEmpty(subscriptionId)) {
            mISDK.unregisterSubscribeListener(subscriptionId);
            subscriptionId = null;
        }
        onUnsubscribed();
    }

    /**
     * Returns the subclass cache without sending any request.
     */
    public final Collection<T> retrieve() {
        return getCachedObjects();
    }

    /**
     * A null listener is accepted: it is not added, but it still starts a subscription when none
     * is active.
     */
    public final void subscribe(@Nullable MXObjectsListener2<T> listener) {
        boolean result = false;
        if (listener != null) {
            result = mListeners.add(listener);
            if (!result) {
                Log.i(TAG, "subscribe failed, add listener error!");
            }
        }
        Log.d(TAG, "subscribe successfully, count={}", mListeners.size());
        // Only a newly added listener on a running subscription gets the cache at once. On a new
        // subscription, all listeners receive onInit when the execute reply arrives.
        if (isSubscribed()) {
            if (result) {
                listener.onInit(getCachedObjects());
            }
        } else {
            startSubscription();
        }
    }

    public final void unsubscribe(@Nullable MXObjectsListener2<T> listener) {
        if (listener == null) {
            return;
        }
        // Removing the last listener leaves the server subscription running; only destroy stops
        // it.
        mListeners.remove(listener);
    }

    /**
     * Feeds retrieve and the immediate onInit for late listeners, so it must return a collection,
     * never null.
     */
    @NonNull
    protected abstract Collection<T> getCachedObjects();

    /**
     * The repository overwrites the request id and sets the subscribe flag, so the subclass only
     * has to build the command.
     */
    @NonNull
    protected abstract JsonRequest createRequest();

    protected abstract void onUnsubscribed();

    /**
     * Turns the raw payload, which may be null, into the items that both parse methods receive.
     */
    @NonNull
    protected abstract Collection<JsonResponseData> parseData(@Nullable JsonResponseData dataItem);

    @NonNull
    protected abstract Collection<T> parseSubscribeExecute(@NonNull Collection<JsonResponseData> datas);

    /**
     * Objects that the subclass leaves out of all three lists produce no callback.
     */
    protected abstract void parseSubscribeResponse(@NonNull Collection<JsonResponseData> datas, @NonNull Collection<T> createdObjects, @NonNull Collection<T> updatedObjects, @NonNull Collection<T> deletedObjects);

    protected abstract void parseRetrieve(@NonNull Collection<JsonResponseData> datas, @NonNull Collection<T> objects);

    final void destroy() {
        mListeners.clear();
        stopSubscription();
    }
}
