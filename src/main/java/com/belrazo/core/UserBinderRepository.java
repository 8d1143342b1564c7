/*
 * Keeps an in-memory cache of the current user's binders, keyed by binder id, and answers lookups
 * from it. The overridden hooks build a RETRIEVE_TIMELINE_V1 request and pull the "boards" array
 * out of each response. A full result rebuilds the cache, while ADD, UPDATE and DELETE entries
 * change it one at a time. Ids that miss the cache fall back to a QUERY_USERBOARDS request. Older
 * pages are read with READ_USERBOARD_BY_PAGINATION, starting from the bottom timestamp held by Me,
 * and the binders they add to the same cache are passed on to the listeners.
 */
package com.belrazo.core;

import android.text.TextUtils;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class UserBinderRepository extends MXObjectRepository2<UserBinder> {

    /**
     * Keyed by getBinderId(), which createBinder takes from real_board_id, while pagination
     * entries are keyed by the raw board_id field. Cleared on unsubscribe and rebuilt wholesale by
     * parseSubscribeExecute.
     */
    private final HashMap<String, UserBinder> bindersByBoardId = new HashMap<>();
    private final Me me;
    /**
     * Read once at construction. findRelationBinders filters on it, so a later change on Me is not
     * seen here.
     */
    private final boolean externalUser;

    UserBinderRepository(@NonNull MxBinderSdk sdk, Me me) {
        super(sdk);
        this.me = me;
        this.externalUser = me.isExternalUser();

        this.TAG = UserBinderRepository.class.getSimpleName();

        // Subscribing right away lets the cache fill without a caller asking. Until a result is
        // parsed, getBinder returns null for every id.
        subscribe(null);
    }

    @Nullable
    private static UserBinder createBinder(@NonNull JsonResponseData data,
                                           @NonNull String ownerId) {
        String itemId = data.stringValueWithKey("id");
        // Entries without an id are dropped, and every caller skips the null result.
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        UserBinder userBinder = new UserBinder(ownerId, itemId);
        // board_id goes to the inner id and real_board_id to the binder id that serves as the
        // cache key. An empty value leaves that field as the constructor set it.
        String binderId = data.stringValueWithKey("board_id");
        if (!TextUtils.isEmpty(binderId)) {
            userBinder.setInnerBinderId(binderId);
        }
        String realBinderId = data.stringValueWithKey("real_board_id");
        if (!TextUtils.isEmpty(realBinderId)) {
            userBinder.setBinderId(realBinderId);
        }
        // is_meet is set only when the key is present, so an absent key keeps the entity's
        // default.
        if (data.hasKey("is_meet")) {
            userBinder.setIsMeet(data.boolValueWithKey("is_meet"));
        }
        return userBinder;
    }

    @NonNull
    @Override
    protected JsonRequest createRequest() {
        JsonRequest request = new JsonRequest("RETRIEVE_TIMELINE_V1");
        request.setObjectId(mISDK.getUserId());
        List<String> properties = new ArrayList<>();
        // Requests the is_meet property so that createBinder has a value to read.
        properties.add("is_meet");
        request.addDataItem("properties", properties);
        return request;
    }

    @Override
    @NonNull
    protected Collection<JsonResponseData> parseData(@Nullable JsonResponseData datas) {
        Collection<JsonResponseData> dataArray = null;
        if (datas != null) {
            dataArray = datas.datasWithKey("boards");
        }
        // A null response or a missing boards key gives an empty list, so the parse hooks always
        // receive a non-null collection.
        if (dataArray == null) {
            dataArray = Collections.emptyList();
        }
        return dataArray;
    }

    @Nullable
    UserBinder getBinder(@NonNull String binderId) {
        return bindersByBoardId.get(binderId);
    }

    @Override
    @NonNull
    protected Collection<UserBinder> getCachedObjects() {
        // Returns a copy, so callers can iterate it while the cache changes.
        return new ArrayList<>(bindersByBoardId.values());
    }

    @Override
    protected void onUnsubscribed() {
        bindersByBoardId.clear();
    }

    @Override
    protected void parseRetrieve(@NonNull Collection<JsonResponseData> dataArray,
                                 @NonNull Collection<UserBinder> objects) {
        // Only builds objects and leaves bindersByBoardId untouched, unlike parseSubscribeExecute.
        for (JsonResponseData data : dataArray) {
            UserBinder userBinder = createBinder(data, mISDK.getUserId());
            if (userBinder != null) {
                objects.add(userBinder);
            }
        }
    }

    @Override
    @NonNull
    protected Collection<UserBinder> parseSubscribeExecute(@NonNull Collection<JsonResponseData> dataArray) {
        // A full result replaces the whole cache, and if two entries share a binder id the later
        // one wins.
        bindersByBoardId.clear();
        for (JsonResponseData data : dataArray) {
            UserBinder userBinder = createBinder(data, mISDK.getUserId());
            if (userBinder == null) {
                continue;
            }
            String binderId = userBinder.getBinderId();
            bindersByBoardId.put(binderId, userBinder);
        }
        return new ArrayList<>(bindersByBoardId.values());
    }

    @Override
    protected void parseSubscribeResponse(@NonNull Collection<JsonResponseData> dataArray,
                                          @NonNull Collection<UserBinder> createdObjects,
                                          @NonNull Collection<UserBinder> updatedObjects,
                                          @NonNull Collection<UserBinder> deletedObjects) {
        for (JsonResponseData data : dataArray) {
            UserBinder userBinder = createBinder(data, mISDK.getUserId());
            if (userBinder == null) {
                continue;
            }

            String binderId = userBinder.getBinderId();
            UserBinder cachedBinder = bindersByBoardId.get(binderId);

            String operation = data.stringValueWithKey("operation");
            // ADD for an id that is already cached is handled like UPDATE. The cached instance is
            // reported and the freshly parsed one is discarded, so this method does not refresh
            // cached fields. DELETE of an unknown id, and any other operation, changes nothing.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (cachedBinder == null) {
                    bindersByBoardId.put(binderId, userBinder);
                    createdObjects.add(userBinder);
                } else {
                    updatedObjects.add(cachedBinder);
                }
            } else if ("DELETE".equals(operation)) {
                if (cachedBinder != null) {
                    bindersByBoardId.remove(binderId);
                    deletedObjects.add(cachedBinder);
                }
            }
        }
    }

    private void queryUserBinders(@NonNull Collection<String> binderIds,
                                  @NonNull Interactor.Callback<Collection<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("QUERY_USERBOARDS");
        // Each call gets its own random request id.
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(mISDK.getUserId());
        req.addDataItem("only_query_from_local", false);
        req.addDataItem("board_ids", binderIds);
        Log.d(TAG, "queryUserBinders, req={}", req);
        mISDK.sendRequest(req, (resp, aReqId) -> {
            Log.d(TAG, "queryUserBinders, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                return;
            }

            // Results are built from item_id alone and are not stored in bindersByBoardId, so
            // asking again for the same ids sends another query.
            List<UserBinder> binders = new ArrayList<>(binderIds.size());
            Collection<JsonResponseData> dataArray = null;
            JsonResponseData dataPack = resp.getDatas();
            if (dataPack != null) {
                dataArray = dataPack.datasWithKey("boards");
            }
            if (dataArray == null) {
                dataArray = Collections.emptyList();
            }
            for (JsonResponseData data : dataArray) {
                String itemId = data.stringValueWithKey("item_id");
                if (!TextUtils.isEmpty(itemId)) {
                    UserBinder userBinder = new UserBinder(mISDK.getUserId(), itemId);
                    binders.add(userBinder);
                }
            }
            callback.onCompleted(binders);
        });
    }

    private void readUserBindersByPagination(int pageSize, @Nullable Interactor.Callback<List<UserBinder>> callback) {
        JsonRequest req = new JsonRequest("READ_USERBOARD_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(mISDK.getUserId());
        // Paging starts at Me's bottom timestamp, the same value hasMorePages tests.
        req.addDataItem("page_start", me.getTimelineBottomFeedTimestamp());
        req.addDataItem("page_size", pageSize);
        Log.d(TAG, "readUserBindersByPagination, req={}", req);
        mISDK.sendRequest(req, (resp, reqId) -> {
            Log.d(TAG, "readUserBindersByPagination, resp={}", resp);
            if (!resp.isRequestSuccess()) {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
                return;
            }

            Collection<JsonResponseData> dataArray = null;
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                dataArray = data.datasWithKey("boards");
            }
            if (dataArray == null) {
                dataArray = Collections.emptyList();
            }
            List<UserBinder> newBinders = new ArrayList<>(dataArray.size());
            for (JsonResponseData boardData : dataArray) {
                String boardId = boardData.stringValueWithKey("board_id");
                String itemId = boardData.stringValueWithKey("item_id");
                UserBinder userBinder = new UserBinder(mISDK.getUserId(), itemId);
                // put returns the previous value, so only board ids not already cached count as
                // new, although an existing entry is still replaced. Example: a page holding x and
                // y with x already cached stores both but returns only y's binder.
                if (bindersByBoardId.put(boardId, userBinder) == null) {
                    newBinders.add(userBinder);
                }
            }

            if (callback != null) {
                callback.onCompleted(newBinders);
            }
        });
    }

    void getBinders(@NonNull Collection<String> binderIds,
                    @NonNull Interactor.Callback<Collection<UserBinder>> callback) {
        // Cache hits are answered at once and all misses go in one query. Example: for ids a, b, c
        // with only a cached, one query asks for b and c, and the callback gets a first, then
        // whatever the query returns.
        final List<UserBinder> binders = new ArrayList<>(binderIds.size());
        final List<String> queryIds = new ArrayList<>(binderIds.size());
        for (String binderId : binderIds) {
            UserBinder binder = getBinder(binderId);
            if (binder != null) {
                binders.add(binder);
            } else {
                queryIds.add(binderId);
            }
        }
        if (queryIds.isEmpty()) {
            callback.onCompleted(binders);
        } else {
            queryUserBinders(queryIds, new Interactor.Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    binders.addAll(userBinders);
                    callback.onCompleted(binders);
                }

                // On failure the caller still completes with only the cache hits, just a in the
                // example above, and gets no error code.
                @Override
                public void onError(int errCode, String errMsg) {
                    // overlook the failure
                    callback.onCompleted(binders);
                }
            });
        }
    }

    @NonNull
    Map<String, Collection<UserBinder>> findRelationBinders(@NonNull Collection<String> userIds) {
        // userIds.size() << 1 doubles the count for the initial capacity, so 3 users reserve room
        // for 6. The map is returned at once and filled only inside the response callback, so its
        // contents depend on whether that callback has run. Failure or missing data leaves it
        // empty.
        final Map<String, Collection<UserBinder>> result = new ArrayMap<>(userIds.size() << 1);
        JsonRequest req = new JsonRequest("GET_RELATION_BINDER");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(mISDK.getUserId());
        req.addDataItem("user_ids", userIds);
        Log.d(TAG, "findRelationConversations, req={}", req);
        mISDK.sendRequest(req, (resp, aReqId) -> {
            if (!resp.isRequestSuccess()) {
                return;
            }
            JsonResponseData dataPack = resp.getDatas();
            if (dataPack == null) {
                return;
            }

            Collection<JsonResponseData> dataArray = dataPack.datasWithKey("users");
            if (dataArray == null) {
                return;
            }
            for (JsonResponseData data : dataArray) {
                String userId = data.stringValueWithKey("user_id");
                if (TextUtils.isEmpty(userId)) {
                    continue;
                }
                Collection<JsonResponseData> boardDataArray = data.datasWithKey("boards");
                if (boardDataArray == null || boardDataArray.isEmpty()) {
                    continue;
                }
                Collection<UserBinder> userBinders = new ArrayList<>(boardDataArray.size());
                for (JsonResponseData boardData : boardDataArray) {
                    String binderId = boardData.stringValueWithKey("real_board_id");
                    if (TextUtils.isEmpty(binderId)) {
                        continue;
                    }
                    // Only binders already in the cache are returned, and real_board_id values the
                    // cache lacks are skipped.
                    UserBinder userBinder = bindersByBoardId.get(binderId);
                    if (userBinder == null) {
                        continue;
                    }
                    // External users only keep binders owned by the related user
                    if (externalUser && !userBinder.getOwner().getUserId().equals(userId)) {
                        continue;
                    }
                    userBinders.add(userBinder);
                }
                // A user with no matching binders gets no key rather than an empty collection.
                if (!userBinders.isEmpty()) {
                    result.put(userId, userBinders);
                }
            }
        });
        return result;
    }

    private void notifyCreated(List<UserBinder> binders) {
        if (!binders.isEmpty()) {
            // Iterating a copy keeps the loop unaffected if a listener changes mListeners during
            // its callback. Each listener also receives its own copy of the binders.
            List<MXObjectsListener2<UserBinder>> listeners = new ArrayList<>(mListeners);
            for (MXObjectsListener2<UserBinder> listener : listeners) {
                listener.onCreated(new ArrayList<>(binders));
            }
        }
    }

    boolean hasMorePages() {
        long timestamp = me.getTimelineBottomFeedTimestamp();
        Log.d(TAG, "timeline bottom user board timestamp: " + timestamp);
        // A bottom timestamp of 0 or less means there are no more pages, so 0 ends paging.
        return timestamp > 0;
    }

    void retrieveMore(int pageSize, @Nullable Interactor.Callback<List<UserBinder>> callback) {
        if (!hasMorePages()) {
            Log.d(TAG, "retrieveMore done: no more pages");
            if (callback != null) {
                // null, not an empty list, signals no more pages, and retrieveNextPage treats the
                // two alike.
                callback.onCompleted(null);
            }
            return;
        }

        readUserBindersByPagination(pageSize, callback);
    }

    void retrieveNextPage(@Nullable Interactor.Callback<Void> callback) {
        // Uses a fixed page size of 30. New binders reach the listeners through onCreated before
        // the caller's callback runs, and that callback only receives null on completion.
        retrieveMore(30, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> binders) {
                if (binders != null && !binders.isEmpty()) {
                    notifyCreated(binders);
                }

                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }
}
