/*
 * Caches the current user's notifications in one map keyed by item id. The request asks
 * RETRIEVE_LIST for the "user_notifications" property, and parseData pulls the array of the same
 * name out of each response. A full result rebuilds the map, while ADD, UPDATE and DELETE entries
 * change it one at a time and are sorted into created, updated and deleted lists. The constructor
 * does not subscribe, so the cache stays empty until subscribe is called.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserNotification;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

class UserNotificationRepository extends MXObjectRepository2<UserNotification> {

    private final HashMap<String, UserNotification> notificationsById = new HashMap<>();

    UserNotificationRepository(@NonNull MxBinderSdk sdk) {
        super(sdk);

        // No subscribe call here, so nothing is cached and no request is sent on construction.
        this.TAG = UserNotificationRepository.class.getSimpleName();
    }

    private void clearCache() {
        notificationsById.clear();
    }

    @Nullable
    private static UserNotification createNotification(@NonNull JsonResponseData data,
                                                       @NonNull String ownerId) {
        String itemId = data.stringValueWithKey("id");
        // Entries without an id are dropped, and each caller skips the null.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new UserNotification(ownerId, itemId);
    }

    @Override
    @NonNull
    protected Collection<UserNotification> getCachedObjects() {
        // Returns a copy, so callers can iterate it while the map changes.
        return new ArrayList<>(notificationsById.values());
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setObjectId(mISDK.getUserId());
        request.addDataItem("property", "user_notifications");
        return request;
    }

    @Override
    protected void onUnsubscribed() {
        clearCache();
    }

    @Override
    @NonNull
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData datas) {
        Collection<JsonResponseData> dataArray = null;
        if (datas != null) {
            dataArray = datas.datasWithKey("user_notifications");
        }
        // A null response or a missing key gives an empty list instead of null.
        if (dataArray == null) {
            dataArray = Collections.emptyList();
        }
        return dataArray;
    }

    @Override
    @NonNull
    protected Collection<UserNotification> parseSubscribeExecute(@NonNull Collection<JsonResponseData> dataArray) {
        // The full result replaces the map, and a repeated id keeps the last entry.
        clearCache();
        for (JsonResponseData data : dataArray) {
            UserNotification notification = createNotification(data, mISDK.getUserId());
            if (notification == null) {
                continue;
            }
            notificationsById.put(notification.getId(), notification);
        }
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataArray,
                                          @NonNull Collection<UserNotification> createdObjects,
                                          @NonNull Collection<UserNotification> updatedObjects,
                                          @NonNull Collection<UserNotification> deletedObjects) {
        for (JsonResponseData data : dataArray) {
            UserNotification notification = createNotification(data, mISDK.getUserId());
            if (notification == null) {
                continue;
            }

            String itemId = notification.getId();
            UserNotification cachedNotification = notificationsById.get(itemId);

            String operation = data.stringValueWithKey("operation");
            // ADD for a known id counts as UPDATE, and the cached notification is reported while
            // the new object is discarded. DELETE of an unknown id, and any other operation, does
            // nothing.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (cachedNotification == null) {
                    notificationsById.put(itemId, notification);
                    createdObjects.add(notification);
                } else {
                    updatedObjects.add(cachedNotification);
                }
            } else if ("DELETE".equals(operation)) {
                if (cachedNotification != null) {
                    notificationsById.remove(itemId);
                    deletedObjects.add(cachedNotification);
                }
            }
        }
    }

    @Override
    protected void parseRetrieve(@NonNull Collection<JsonResponseData> dataArray,
                                 @NonNull Collection<UserNotification> objects) {
        // Only builds objects and leaves notificationsById untouched, unlike
        // parseSubscribeExecute.
        for (JsonResponseData data : dataArray) {
            UserNotification userNotification = createNotification(data, mISDK.getUserId());
            if (userNotification != null) {
                objects.add(userNotification);
            }
        }
    }
}
