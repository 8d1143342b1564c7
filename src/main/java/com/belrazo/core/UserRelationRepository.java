/*
 * Keeps an in-memory cache of the current user's relations, loaded from a "RETRIEVE_LIST" request
 * for the "relations" property and then changed by subscription responses. Two maps hold the same
 * relation objects, one keyed by relation id and one by user id, and clearCache empties both. A
 * full-list response rebuilds the cache from scratch. Each item of an incremental response is
 * added, reported or removed according to its "operation" value and sorted into created, updated
 * and deleted collections. Unsubscribing clears the cache, and the retrieve path builds relations
 * without touching it.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class UserRelationRepository extends MXObjectRepository2<UserRelation> {

    /**
     * A later put with the same user id replaces the earlier entry, so this map holds at most one
     * relation per user id and can be smaller than relationsById.
     */
    private final HashMap<String, UserRelation> relationsByUserId = new HashMap<>();
    /**
     * The full set of cached relations, and the source for getCachedObjects and the list returned
     * by parseSubscribeExecute.
     */
    private final HashMap<String, UserRelation> relationsById = new HashMap<>();

    UserRelationRepository(@NonNull MxBinderSdk sdk) {
        super(sdk);

        // TAG is assigned before subscribe(null), so any logging done during subscription uses
        // this class's name.
        this.TAG = UserRelationRepository.class.getSimpleName();

        subscribe(null);
    }

    void clearCache() {
        relationsById.clear();
        relationsByUserId.clear();
    }

    @Nullable
    private static UserRelation createRelation(@NonNull JsonResponseData data,
                                               @NonNull String ownerId) {
        String itemId = data.stringValueWithKey("id");
        // Items whose "id" is null or empty are dropped, and every caller skips the null result.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new UserRelation(ownerId, itemId);
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setObjectId(mISDK.getUserId());
        request.addDataItem("property", "relations");
        return request;
    }

    @Override
    @NonNull
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData datas) {
        // A null response or a missing "relations" key both give an empty list, never null, as the
        // @NonNull contract requires.
        Collection<JsonResponseData> dataArray = null;
        if (datas != null) {
            dataArray = datas.datasWithKey("relations");
        }
        if (dataArray == null) {
            dataArray = Collections.emptyList();
        }
        return dataArray;
    }

    @Nullable
    UserRelation getRelation(@NonNull String userId) {
        return relationsByUserId.get(userId);
    }

    @Override
    @NonNull
    protected Collection<UserRelation> getCachedObjects() {
        // Returns a copy, so callers cannot change the map through the values view.
        return new ArrayList<>(relationsById.values());
    }

    @Override
    protected void onUnsubscribed() {
        clearCache();
    }

    @Override
    protected void parseRetrieve(@NonNull Collection<JsonResponseData> dataArray,
                                 @NonNull Collection<UserRelation> objects) {
        for (JsonResponseData data : dataArray) {
            // Only the caller's collection is filled here, and the cache is left unchanged.
            UserRelation userRelation = createRelation(data, mISDK.getUserId());
            if (userRelation != null) {
                objects.add(userRelation);
            }
        }
    }

    @Override
    @NonNull
    protected Collection<UserRelation> parseSubscribeExecute(@NonNull Collection<JsonResponseData> dataArray) {
        // The cache is fully replaced, so relations missing from this list disappear. With a
        // duplicate id, the last item wins.
        clearCache();
        for (JsonResponseData data : dataArray) {
            UserRelation userRelation = createRelation(data, mISDK.getUserId());
            if (userRelation == null) {
                continue;
            }
            relationsById.put(userRelation.getId(), userRelation);
            relationsByUserId.put(userRelation.getUserId(), userRelation);
        }
        return new ArrayList<>(relationsById.values());
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataArray,
                                          @NonNull Collection<UserRelation> createdObjects,
                                          @NonNull Collection<UserRelation> updatedObjects,
                                          @NonNull Collection<UserRelation> deletedObjects) {
        for (JsonResponseData data : dataArray) {
            UserRelation userRelation = createRelation(data, mISDK.getUserId());
            if (userRelation == null) {
                continue;
            }

            String itemId = userRelation.getId();
            UserRelation cachedRelation = relationsById.get(itemId);

            String operation = data.stringValueWithKey("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // An UPDATE for an unknown id is treated as a creation. For a known id, the cached
                // object is reported and the newly parsed one is discarded, so the cached fields
                // are not refreshed here.
                if (cachedRelation == null) {
                    relationsById.put(itemId, userRelation);
                    relationsByUserId.put(userRelation.getUserId(), userRelation);
                    createdObjects.add(userRelation);
                } else {
                    updatedObjects.add(cachedRelation);
                }
            } else if ("DELETE".equals(operation)) {
                if (cachedRelation != null) {
                    relationsById.remove(itemId);
                    // The user-id entry is removed only if it still maps to the cached relation, and
                    // then maps to another relation with that user id, if one is left.
                    String userId = cachedRelation.getUserId();
                    if (relationsByUserId.get(userId) == cachedRelation) {
                        relationsByUserId.remove(userId);
                        // Example: r1 and r2 share user u and u maps to r2. Deleting r2 removes u,
                        // and this scan then finds r1 and maps u back to r1.
                        for (UserRelation other : relationsById.values()) {
                            if (TextUtils.equals(userId, other.getUserId())) {
                                relationsByUserId.put(userId, other);
                                break;
                            }
                        }
                    }
                    deletedObjects.add(cachedRelation);
                }
            }

            // Sizes differ whenever several relations share a user id. This check only logs a
            // warning, once per processed item.
            if (relationsByUserId.size() != relationsById.size()) {
                Log.w(TAG, "Unmatched cache size: userId={}, itemId={}", relationsByUserId.size(), relationsById.size());
            }
        }
    }
}
