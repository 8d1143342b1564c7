/*
 * Keeps an in-memory, insertion-ordered cache of an organization's members and runs member
 * searches against the server with SEARCH_ORG_MEMBER JSON requests sent through the SDK. Each
 * network call either goes through searchOrgMembers or builds its own request, and turns the
 * group_users list of the reply into BizGroupMember objects for a listener or callback. Apart from
 * release, only retrieveContacts writes to the shared PagingState; searchContacts,
 * retrieveAllClients and the two id queries leave it untouched. The first page is fetched on
 * construction when the network is up, or else on a reconnect while the cache is still empty.
 */
package com.belrazo.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class OrgMemberCache {
    private static final String TAG = "c";

    private final MxBinderSdk sdk;
    /**
     * Taken once from the singleton; it supplies the network state, the listener registration and
     * the ACL checks.
     */
    private final MEPCoreManager coreManager;
    @NonNull
    private final String objectId;

    /**
     * Filled only by retrieveContacts, cleared by release, and read without a request by
     * getCachedUsers and the network listener.
     */
    private final PagingState cache = new PagingState();

    /**
     * Stays registered until release, so each reconnect while the cache is empty starts another
     * first-page fetch; a non-empty cache is left alone. The fetch has no callback, so its only
     * effect is filling the cache.
     */
    private final MEPCoreManager.OnNetworkStateChangedListener networkListener = connected -> {
        if (connected && cache.users.isEmpty()) {
            retrieveContacts(null, 0, true, true, null);
        }
    };

    OrgMemberCache(MxBinderSdk sdk, @NonNull String objectId) {
        this.sdk = sdk;
        this.objectId = objectId;
        this.coreManager = MEPCoreManager.getInstance();
        // An empty objectId skips both the first fetch and the listener registration, so the cache
        // stays empty unless retrieveContacts is called directly.
        if (TextUtils.isEmpty(objectId)) {
            return;
        }

        // Fetches at once or waits for connectivity, never both, so the listener is registered
        // only when construction happens offline.
        if (coreManager.isNetworkStateConnected()) {
            retrieveContacts(null, 0, true, true, null);
        } else {
            coreManager.registerNetworkStateChangedListener(networkListener);
        }
    }

    /**
     * Builds the paged query and turns the reply into members. The next sequence is that of the
     * pageSize-th returned member and exists only when the server sent at least pageSize entries:
     * with pageSize 100, 100 entries give the 100th member's sequence, while 60 entries give null,
     * meaning no further page. The listener's last argument is the raw entry count.
     */
    private void searchOrgMembers(@NonNull String keyword, long startSequence, int pageSize, boolean filterClient, boolean filterInternal, boolean includeRelationUser, boolean includeSuggestedUser, @NonNull PageListener listener) {
        boolean canViewAllClients = coreManager.getACLManager().canViewAllClients();
        boolean canAccessBusinessDirectory = coreManager.getACLManager().canAccessBusinessDirectory();
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.addDataItem("keyword", keyword);
        request.addDataItem("start", startSequence);
        request.addDataItem("limit", pageSize);
        // Without either permission, the client or internal filter is sent, filter_client winning
        // when both flags are set, together with the relation and suggested user flags. With both
        // permissions only filter_client can be sent; filterInternal and the two include flags are
        // dropped.
        if (!canViewAllClients || !canAccessBusinessDirectory) {
            if (filterClient) {
                request.addDataItem("filter_client", Boolean.TRUE);
            } else if (filterInternal) {
                request.addDataItem("filter_internal", Boolean.TRUE);
            }
            request.addDataItem("include_relation_user", includeRelationUser);
            request.addDataItem("include_suggested_user", includeSuggestedUser);
        } else if (filterClient) {
            request.addDataItem("filter_client", Boolean.TRUE);
        }

        Log.d(TAG, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}, req={}", canViewAllClients, canAccessBusinessDirectory, request);
        long startTime = System.currentTimeMillis();
        // The reply is handled later in this callback; errorCode is not read, and success is
        // judged from the response alone.
        sdk.sendRequest(request, (response, errorCode) -> {
            Log.d(TAG, "request takes {}ms", System.currentTimeMillis() - startTime);
            if (!response.isRequestSuccess()) {
                Log.i(TAG, "searchGroupMembers failed: code={}, msg={}", response.getErrorCode(), response.getErrorDescription());
                listener.onFailure(response.getErrorCode(), response.getErrorDescription());
                return;
            }

            JsonResponseData datas = response.getDatas();
            // A successful reply with no data, or with an empty group_users list, is reported as
            // success with an empty list, a null next sequence and count 0, so callers treat it as
            // the last page.
            if (datas == null) {
                Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                listener.onSuccess(Collections.emptyList(), null, 0);
                return;
            }

            List<JsonResponseData> groupMembers = datas.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(groupMembers)) {
                Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                listener.onSuccess(Collections.emptyList(), null, 0);
                return;
            }

            int rawCount = groupMembers.size();
            Long nextSequence = null;
            List<UserObject> users = new ArrayList<>(groupMembers.size());
            int index = 0;
            for (JsonResponseData m : groupMembers) {
                String memberId = m.stringValueWithKey("id");
                // Only the id of each entry is read; the member's sequence comes from the object
                // built from objectId and that id.
                BizGroupMember member = new BizGroupMember(objectId, memberId);
                users.add(member);

                index += 1;
                if (index == pageSize) {
                    nextSequence = member.getSequence();
                }
            }

            listener.onSuccess(users, nextSequence, rawCount);
        });
    }

    /**
     * Cache key: the user id, else the email, else the unique id. Users whose keys match share one
     * cache entry.
     */
    private static String getUserKey(@NonNull UserObject user) {
        String userId = user.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }

        String email = user.getEmail();
        if (!TextUtils.isEmpty(email)) {
            return email;
        }

        return user.getUniqueId();
    }

    /**
     * Answers at once from memory without a request: a copy of the cached users in cache order,
     * filtered when a filter is given, with the paging position of the last retrieveContacts
     * success. Before any successful fetch this is an empty list with hasMore true and sequence 0.
     */
    void getCachedUsers(@Nullable MEPContactManager.Filter filter, @NonNull MEPContactManager.PagingCallback callback) {
        Collection<UserObject> values = cache.users.values();
        List<UserObject> users = new ArrayList<>(values.size());
        if (filter == null) {
            users.addAll(values);
        } else {
            for (UserObject user : values) {
                if (filter.isMatched(user)) {
                    users.add(user);
                }
            }
        }

        callback.onSuccess(users, cache.hasMore, cache.nextSequence);
    }

    /**
     * Loads members with the internal filter and an empty keyword and merges them into the cache.
     * A startSequence of zero or less restarts and replaces the cache; a positive one appends the
     * next page. On failure the cache is left as it was.
     */
    void retrieveContacts(@Nullable MEPContactManager.Filter filter, long startSequence, boolean includeRelationUser, boolean includeSuggestedUser, MEPContactManager.PagingCallback callback) {
        boolean firstPage = startSequence <= 0;
        int pageSize;
        if (firstPage) {
            if (cache.users.isEmpty()) {
                pageSize = 1000;
                Log.d(TAG, "retrieve pages for cache at first time...");
            } else {
                // A refresh asks for everything already counted in one request: with totalCount
                // 1500 the size is 1501, so a reply of exactly 1500 entries never reaches index
                // 1501 and ends with no next sequence. Below 1000 the floor of 1000 applies.
                pageSize = Math.max(cache.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            // Later pages use 100, so only a page of at least 100 entries yields a next sequence.
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }

        searchOrgMembers("", startSequence, pageSize, false, true, includeRelationUser, includeSuggestedUser, new PageListener() {
            @Override
            public void onSuccess(@NonNull List<UserObject> users, Long nextSequence, int count) {
                List<UserObject> filterUsers = new ArrayList<>(users.size());
                // A first page builds a fresh map so that members missing from the new reply drop
                // out; later pages write straight into the live cache.
                AbstractMap<String, UserObject> newPages = firstPage ? new LinkedHashMap<>(users.size()) : cache.users;
                for (UserObject user : users) {
                    String key = getUserKey(user);

                    // merge: re-use the existing one
                    UserObject cached = cache.users.remove(key);
                    // On a later page the removal and the put below move an already cached member
                    // to the end of the order. The filter below tests the freshly parsed user,
                    // while the returned list and the cache hold the reused object.
                    if (cached == null) {
                        cached = user;
                    }

                    // add to new pages
                    UserObject old = newPages.put(key, cached);
                    // Reached only when the reply itself repeats a key; the later value replaces
                    // the earlier one but keeps its position.
                    if (old != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})", key, old, cached);
                    }

                    // filter: if matched, then add to return list
                    if (filter == null || filter.isMatched(user)) {
                        filterUsers.add(cached);
                    }
                }

                // reset also drops the members the loop did not remove, that is those absent from
                // the new reply, and zeroes totalCount before it is increased below.
                if (firstPage) {
                    cache.reset();
                    cache.users.putAll(newPages);
                }
                cache.hasMore = nextSequence != null;
                cache.nextSequence = nextSequence == null ? 0 : nextSequence;
                // After a first page totalCount equals that page's raw count; each later page adds
                // its own, so 1000 then 100 gives 1100, which sizes the next refresh.
                cache.totalCount += count;
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}", startSequence, pageSize, nextSequence, filterUsers.size(), users.size(), count);
                // The callback gets only the filtered members of this page, not the whole cache.
                if (callback != null) {
                    callback.onSuccess(filterUsers, cache.hasMore, cache.nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, pageSize, code, msg);
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * Keyword search that bypasses the cache, in fixed pages of 100. The filter runs on the device
     * after the server page arrives, so a page can hold fewer than 100 users while hasMore is
     * still true.
     */
    void searchContacts(@NonNull final String keyword, @Nullable final MEPContactManager.Filter filter, final long startSequence, boolean filterClient, boolean filterInternal, boolean includeRelationUser, boolean includeSuggestedUser, @NonNull final MEPContactManager.PagingCallback callback) {
        final int pageSize = 100;
        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...", keyword, startSequence, pageSize);
        searchOrgMembers(keyword, startSequence, pageSize, filterClient, filterInternal, includeRelationUser, includeSuggestedUser, new PageListener() {
            @Override
            public void onSuccess(@NonNull List<UserObject> users, Long nextSequence, int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}", keyword, startSequence, pageSize, users.size(), nextSequence, totalCount);

                if (filter != null) {
                    List<UserObject> returnUsers = new ArrayList<>(users.size());
                    for (UserObject user : users) {
                        if (filter.isMatched(user)) {
                            returnUsers.add(user);
                        }
                    }
                    users = returnUsers;
                }

                // hasMore depends only on whether a next sequence exists; 0 is passed when there
                // is none.
                callback.onSuccess(users, nextSequence != null, nextSequence == null ? 0 : nextSequence);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}", keyword, startSequence, pageSize, code, msg);
                callback.onFailure(code, msg);
            }
        });
    }

    /**
     * Looks members up by id without paging or touching the cache. A null callback returns before
     * any request; an empty id list completes at once with an empty list.
     */
    void queryMembersByIds(@NonNull List<String> userIds, Interactor.Callback<List<BizGroupMember>> callback) {
        if (callback == null) {
            return;
        }

        if (CollectionUtil.isEmpty(userIds)) {
            callback.onCompleted(Collections.emptyList());
            return;
        }

        // The request carries only user_ids, so no keyword, start, limit, filter or ACL-dependent
        // flag applies.
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.addDataItem("user_ids", userIds);
        Log.d(TAG, "search: req={}", request);

        sdk.sendRequest(request, (response, errorCode) -> {
            Log.i(TAG, "search: resp={}", response);
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }

            JsonResponseData datas = response.getDatas();
            if (datas == null) {
                Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                callback.onCompleted(Collections.emptyList());
                return;
            }

            List<JsonResponseData> groupMembers = datas.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(groupMembers)) {
                Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                callback.onCompleted(Collections.emptyList());
                return;
            }

            // One member per entry, in reply order, built from the id alone.
            List<BizGroupMember> users = new ArrayList<>(groupMembers.size());
            for (JsonResponseData m : groupMembers) {
                String memberId = m.stringValueWithKey("id");
                users.add(new BizGroupMember(objectId, memberId));
            }

            callback.onCompleted(users);
        });
    }

    /**
     * Asks for one user with output_team set and completes with a member built from the first
     * entry of the reply, or with null when the reply has no data or no members; further entries
     * are ignored. A null callback returns before any request.
     */
    void queryInternalTeam(@NonNull String userId, Interactor.Callback<BizGroupMember> callback) {
        if (callback == null) {
            return;
        }

        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.addDataItem("user_ids", Collections.singletonList(userId));
        request.addDataItem("output_team", Boolean.TRUE);
        Log.d(TAG, "queryInternalTeams: req={}", request);

        sdk.sendRequest(request, (response, errorCode) -> {
            Log.d(TAG, "queryInternalTeams: resp={}", response);
            if (!response.isRequestSuccess()) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
                return;
            }

            JsonResponseData datas = response.getDatas();
            if (datas == null) {
                Log.d(TAG, "searchGroupMembers successfully but data absent", response);
                callback.onCompleted(null);
                return;
            }

            List<JsonResponseData> groupMembers = datas.datasWithKey("group_users");
            if (CollectionUtil.isEmpty(groupMembers)) {
                Log.d(TAG, "searchGroupMembers successfully: empty data", response);
                callback.onCompleted(null);
                return;
            }

            JsonResponseData m = groupMembers.get(0);
            String memberId = m.stringValueWithKey("id");
            callback.onCompleted(new BizGroupMember(objectId, memberId));
        });
    }

    /**
     * Stops the reconnect-driven fetches and empties the cache and its paging position.
     */
    void release() {
        coreManager.unregisterNetworkStateChangedListener(networkListener);
        cache.reset();
    }

    /**
     * Pages through clients only, with filterClient set and no internal filter, without caching
     * anything; the first page asks for 1000 and later ones for 100, and the callback may be null.
     */
    void retrieveAllClients(long startSequence, boolean includeRelationUser, boolean includeSuggestedUser, MEPContactManager.PagingCallback callback) {
        boolean firstPage = startSequence <= 0;
        int pageSize;
        if (firstPage) {
            pageSize = 1000;
        } else {
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }

        searchOrgMembers("", startSequence, pageSize, true, false, includeRelationUser, includeSuggestedUser, new PageListener() {
            @Override
            public void onSuccess(@NonNull List<UserObject> users, Long nextSequence, int totalCount) {
                Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}", startSequence, pageSize, nextSequence, users.size(), users.size(), totalCount);
                if (callback != null) {
                    callback.onSuccess(users, nextSequence != null, nextSequence == null ? 0 : nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, pageSize, code, msg);
                if (callback != null) {
                    callback.onFailure(code, msg);
                }
            }
        });
    }

    /**
     * Result channel of searchOrgMembers; the last argument is the number of raw entries in the
     * reply, not a server total.
     */
    private interface PageListener {
        void onSuccess(@NonNull List<UserObject> users, Long nextSequence, int totalCount);

        void onFailure(int code, String msg);
    }

    /**
     * Paging position of retrieveContacts; reset restores the state it has before any fetch.
     */
    private final class PagingState {
        /**
         * Keyed by getUserKey; insertion order is the order in which getCachedUsers returns
         * members.
         */
        final LinkedHashMap<String, UserObject> users = new LinkedHashMap<>();
        /**
         * 0 when no next page is known.
         */
        long nextSequence = 0;
        /**
         * Starts true so that a cache not yet fetched reports more to load.
         */
        boolean hasMore = true;
        /**
         * Sum of raw entry counts since the last reset; it sizes the request when a first page is
         * fetched again.
         */
        int totalCount = 0;

        void reset() {
            users.clear();
            nextSequence = 0;
            hasMore = true;
            totalCount = 0;
        }
    }
}
