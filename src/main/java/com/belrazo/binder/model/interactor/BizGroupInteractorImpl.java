/*
 * Sends organization directory requests through the binder SDK and turns the JSON replies into
 * units, teams, members and binders for the caller. Most request methods build a JsonRequest with
 * a fresh random UUID as its request id. They usually set the current org id from
 * MyProfileInteractorImpl as the object id, then pass a listener that parses the reply and reports
 * through Callback.onCompleted or onError. Two maps cache root units and public teams by id across
 * calls. The team cache is shared by the one-shot listing, the subscription's first listing and
 * its later change pushes; those changes reach the registered OnPublicTeamCallback.
 * subscribePublicTeam must run before any team changes arrive, and cleanup (or the next
 * subscribePublicTeam) unregisters the listener.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements BizGroupInteractor on top of the MxBinderSdk taken from SdkFactory at construction.
 * The instance keeps mutable caches and a single subscription id, so it tracks at most one
 * public-team subscription at a time.
 */
public class BizGroupInteractorImpl implements BizGroupInteractor {
    private static final String TAG = "BizGroupInteractor";
    /**
     * Cache of root org units keyed by unit id, filled by retrieveRootGroupUnits. Entries are only
     * ever added here, never removed or cleared, so later calls still hold units from earlier
     * responses.
     */
    private Map<String, BizGroupUnit> groupUnits = new HashMap<>();
    /**
     * Cache of public teams keyed by team id, written by both handleRetrieveTeamsResponse and
     * handleTeamsUpdate. It is cleared only when a new subscription starts.
     */
    private Map<String, UserTeam> publicTeams = new HashMap<>();

    private MxBinderSdk binderSdk;
    /**
     * Request id of the active team subscription, also the key under which its subscribe listener
     * is registered. Null or empty means no listener is registered by this instance.
     */
    private String subscribeId;
    /**
     * Receives incremental team create, update and delete notifications. It may be null; in that
     * case pushed changes still alter publicTeams but nobody is told.
     */
    private OnPublicTeamCallback publicTeamCallback;

    public BizGroupInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void setOnPublicTeamCallback(OnPublicTeamCallback callback) {
        this.publicTeamCallback = callback;
    }

    @Override
    public void retrieveRootGroupUnits(final Callback<Collection<BizGroupUnit>> callback) {
        // With no org id the request would have no target object, so the callback gets error 404
        // and nothing is sent.
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "retrieveRootGroupUnits(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }
        // RETRIEVE_LIST with property org_units asks for the org's unit list. The random request
        // id lets the SDK route the reply to the listener passed below.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("property", "org_units");
        Log.d(TAG, "retrieveRootGroupUnits(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {

            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        List<JsonResponseData> units = data.datasWithKey("org_units");
                        if (units != null) {
                            // An id already in the cache keeps its existing BizGroupUnit object,
                            // so holders of earlier results see the same instances. A new id gets
                            // a fresh unit whose object id is the org id read at reply time.
                            for (JsonResponseData theData : units) {
                                String unitId = theData.stringValueWithKey("id");

                                BizGroupUnit bizGroupUnit = groupUnits.get(unitId);
                                if (bizGroupUnit == null) {
                                    bizGroupUnit = new BizGroupUnit();
                                    bizGroupUnit.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                    bizGroupUnit.setId(unitId);
                                    groupUnits.put(unitId, bizGroupUnit);
                                }
                            }
                        }
                    }
                    // The callback receives groupUnits.values(), a live view backed by the HashMap
                    // rather than a copy. It holds every cached unit, including units from earlier
                    // calls, and reflects later changes. A success without data still completes
                    // with the current cache, which may be empty.
                    if (callback != null) {
                        callback.onCompleted(groupUnits.values());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }

            }
        });

    }

    @Override
    public void subscribePublicTeam(final Callback<Collection<UserTeam>> callback) {
        // A missing SDK is thrown as IllegalStateException rather than reported through the
        // callback.
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // The old listener must be unregistered before subscribeId is overwritten. Otherwise it
        // would stay registered with no stored id to remove it. Clearing the cache lets the first
        // listing rebuild it from scratch.
        unsubscribe();
        publicTeams.clear();

        subscribeId = UUID.randomUUID().toString();
        // The listener is registered under subscribeId before the request is sent. Results passed
        // to onExecute go through handleRetrieveTeamsResponse to the caller's callback. Results
        // passed to onResponse are read as change lists with a per-entry operation and go to
        // publicTeamCallback.
        binderSdk.registerSubscribeListener(subscribeId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onResponse(JsonResponse resp, String s) {
                        handleTeamsUpdate(resp);
                    }

                    @Override
                    public void onExecute(JsonResponse resp, String s) {
                        handleRetrieveTeamsResponse(resp, callback);
                    }
                });
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The request id equals subscribeId, so replies match the listener registered above. The
        // request is flagged as a subscription and sent with sendLongRequest without a per-request
        // listener, so results arrive only through that subscribe listener.
        req.setRequestId(subscribeId);
        req.setSubscribe(true);
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("property", "org_public_teams");
        Log.v(TAG, "subscribePublicTeam(), request={}", req);
        binderSdk.sendLongRequest(req);

    }

    @Override
    public void retrievePublicTeam(final Callback<Collection<UserTeam>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // One-shot form of the same org_public_teams listing. It merges into publicTeams without
        // clearing it and does not touch the subscription or publicTeamCallback.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        req.addDataItem("property", "org_public_teams");
        Log.v(TAG, "retrievePublicTeam(), request={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String s) {
                handleRetrieveTeamsResponse(resp, callback);
            }
        });
    }


    @Override
    public void retrieveGroupMembers(BizGroupUnit group, int start, int limit, final Callback<List<BizGroupMember>> callback) {
        // When this returns true, checkOrgIdIfEmpty has already sent error 404 to the callback.
        if (checkOrgIdIfEmpty(callback)) return;

        // The recursively flag is sent as false. For example, start 0 and limit 50 produce data
        // items start=0, limit=50, recursively=false. Disabled members are dropped by
        // handleGroupMembersResponse.
        JsonRequest req = buildSearchMemberRequest(group, start, limit, false);
        Log.d(TAG, "retrieveGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, (resp, requestId) -> handleGroupMembersResponse(resp, callback));

    }

    @Override
    public void searchGroupUnits(BizGroupUnit group, String keyword, final Callback<List<BizGroupUnit>> callback) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupUnits(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_UNIT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        // A null group sends an empty item id instead of omitting it, unlike
        // buildSearchMemberRequest, which leaves the item id unset. A null keyword is sent as an
        // empty string.
        req.setItemId(group == null ? "" : group.getId());
        req.addDataItem("keyword", keyword == null ? "" : keyword);

        Log.d(TAG, "searchGroupUnits(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // Search results are fresh BizGroupUnit objects and never read or update the
                    // groupUnits cache. A success with no data or no org_units list completes with
                    // an empty list.
                    List<BizGroupUnit> units = new ArrayList<>();
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        List<JsonResponseData> groups = data.datasWithKey("org_units");
                        if (groups != null) {
                            for (JsonResponseData g : groups) {
                                // This local group shadows the method parameter, which is not used
                                // inside the listener.
                                BizGroupUnit group = new BizGroupUnit();
                                group.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                                group.setId(g.stringValueWithKey("id"));
                                units.add(group);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(units);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });

    }

    @Override
    public void searchGroupMembers(final BizGroupUnit group, String keyword, int start, int limit, final Callback<List<BizGroupMember>> callback) {
        if (checkOrgIdIfEmpty(callback)) return;

        // recursive is true exactly when group is null. A call without a group sends no item id
        // and recursively=true; a call with a group sends its id and recursively=false.
        JsonRequest req = buildSearchMemberRequest(group, start, limit, (group == null));
        req.addDataItem("keyword", keyword == null ? "" : keyword);

        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, (resp, requestId) -> handleGroupMembersResponse(resp, callback));

    }

    @Override
    public void searchGroupMembers(@Nullable List<String> userIdList, @Nullable Callback<List<BizGroupMember>> callback) {
        // Without a callback no request is sent at all. A null or empty id list then completes at
        // once with an empty list, again without a request.
        if (callback == null) return;

        if (CollectionUtil.isEmpty(userIdList)) {
            callback.onCompleted(Collections.emptyList());
            return;
        }
        // The org id is read once before sending and captured for the listener. Members are
        // therefore built with the org id current at send time, even if it changes before the
        // reply.
        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();

        final JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("user_ids", userIdList);
        Log.d(TAG, "searchGroupMembers: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "searchGroupMembers: resp={}", response);

                // Failure goes to onError. A success with no data and a success with an empty
                // group_users list both complete with an empty list, so this method never
                // completes with null.
                if (!response.isRequestSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                final JsonResponseData data = response.getDatas();
                if (data == null) {
                    Log.i(TAG, "searchGroupMembers successfully but data absent", response);
                    callback.onCompleted(Collections.emptyList());
                    return;
                }
                final List<JsonResponseData> groupMembers = data.datasWithKey("group_users");
                if (CollectionUtil.isEmpty(groupMembers)) {
                    Log.i(TAG, "searchGroupMembers successfully: empty data", response);
                    callback.onCompleted(Collections.emptyList());
                    return;
                }
                // The list is presized to the reply count. Unlike handleGroupMembersResponse, this
                // path keeps disabled members and uses the captured orgId.
                final List<BizGroupMember> groupMembersList = new ArrayList<>(groupMembers.size());
                for (final JsonResponseData jsonData : groupMembers) {
                    final String userId = jsonData.stringValueWithKey("id");
                    groupMembersList.add(new BizGroupMember(orgId, userId));
                }
                callback.onCompleted(groupMembersList);
            }
        });
    }

    @Override
    public void fetchInternalGroupMembers(final String keyword, final Callback<List<BizGroupMember>> callback) {
        if (StringUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }

        // start 0 with limit Integer.MAX_VALUE (2147483647) requests all matches in one page, and
        // filter_internal is set to true. The reply goes through handleGroupMembersResponse, so
        // disabled members are dropped.
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());

        req.addDataItem("keyword", keyword == null ? "" : keyword);

        req.addDataItem("start", 0);
        req.addDataItem("limit", Integer.MAX_VALUE);
        req.addDataItem("filter_internal", Boolean.TRUE);

        Log.d(TAG, "searchGroupMembers(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                handleGroupMembersResponse(resp, callback);
            }
        });
    }

    @Override
    public void checkEmailRegistered(@NonNull String email, Callback<BizGroupMember> callback) {
        // StringUtils.isEmpty treats null and "" alike. Either one is thrown synchronously as
        // IllegalArgumentException instead of going to the callback.
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());

        // The lookup reads at most 200 results from offset 0. Parsing the reply into the single
        // BizGroupMember is left to ResponseUtils.responseWithGroupSearchMember.
        req.addDataItem("start", 0);
        req.addDataItem("limit", 200);
        req.addDataItem("email", email);

        Log.i(TAG, "checkEmailRegistered(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithGroupSearchMember(callback));
    }

    @Override
    public void checkPhoneNumberRegistered(String phoneNumber, Callback<BizGroupMember> callback) {
        // Same contract as checkEmailRegistered: a null or empty number throws before any request
        // is built.
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());

        // Same paging as the email lookup, with the number sent under phone_number.
        req.addDataItem("start", 0);
        req.addDataItem("limit", 200);
        req.addDataItem("phone_number", phoneNumber);

        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithGroupSearchMember(callback));

    }

    @Override
    public void queryBizGroupMemberByUserId(@NonNull String userId, Callback<BizGroupMember> callback) {
        // Unlike the email and phone lookups, this method checks neither userId nor the org id
        // before sending.
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());

        req.addDataItem("start", 0);
        req.addDataItem("limit", 200);
        req.addDataItem("user_id", userId);

        Log.i(TAG, "queryBizGroupMemberByUserId(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithGroupSearchMember(callback));
    }

    @Override
    public void cleanup() {
        // Only the subscription listener is released; the groupUnits and publicTeams caches keep
        // their contents.
        unsubscribe();
    }

    @Override
    public void retrieveGroupMember(@Nullable String domain, @NonNull String token, @NonNull Callback<BizGroupMember> callback) {
        // QUERY_QR_TOKEN sets no object id. The domain is added as an option item only when
        // non-empty, while the token is always a data item.
        JsonRequest jsonRequest = new JsonRequest("QUERY_QR_TOKEN");
        jsonRequest.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(domain)) {
            jsonRequest.addOptionItem("domain", domain);
        }
        jsonRequest.addDataItem("token", token);
        Log.d(TAG, "retrieveGroupMember(), req={}", jsonRequest);

        binderSdk.sendRequest(jsonRequest, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (!response.isRequestSuccess()) {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                // Success with no data is reported as error -1. Success whose data lacks group_id
                // or group_user_id completes with null, so callers must handle a null member on
                // success. Otherwise the member is built from those two values.
                JsonResponseData jsonResponseData = response.getDatas();
                if (null == jsonResponseData) {
                    Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", response);
                    callback.onError(-1, "no group member found");
                    return;
                }
                String groupId = jsonResponseData.stringValueWithKey("group_id");
                String userId = jsonResponseData.stringValueWithKey("group_user_id");
                if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)) {
                    Log.d(TAG, "retrieveGroupMember success, no group member found", response);
                    callback.onCompleted(null);
                    return;
                }
                callback.onCompleted(new BizGroupMember(groupId, userId));
            }
        });
    }

    @Override
    public void updateGroupMember(String memberId, String avatarId, String firstName, String lastName, Callback<Void> callback) {
        // avatarId is sent under the key name and only when non-empty, and last_name likewise only
        // when non-empty. first_name is added unconditionally.
        JsonRequest req = new JsonRequest("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());

        req.addDataItem("user_id", memberId);
        if (!TextUtils.isEmpty(avatarId)) {
            req.addDataItem("name", avatarId);
        }
        req.addDataItem("first_name", firstName);
        if (!TextUtils.isEmpty(lastName)) {
            req.addDataItem("last_name", lastName);
        }
        Log.d(TAG, "updateGroupMember(), req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d(TAG, "updateGroupMember(), response={}", resp);
                // A non-success code goes to onError. Success completes with null because the
                // result type is Void.
                if (resp.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                callback.onCompleted(null);
            }
        });
    }

    @Override
    public void fetchTeamMembers(UserTeam userTeam, final Callback<List<BizGroupMember>> callback) {
        // A null team fails with 406 before any request is built, since its team id is needed as
        // the object id.
        if (userTeam == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }
            return;
        }
        JsonRequest request = new JsonRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        // The object id is the team's id, not the org id. start 0 with limit Integer.MAX_VALUE
        // asks for every member in one page.
        request.setObjectId(userTeam.getTeamId());

        request.addDataItem("start", 0);
        request.addDataItem("limit", Integer.MAX_VALUE);
        Log.d(TAG, "fetchTeamMembers(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // handleTeamMembersResponse keeps disabled members and sets the team id as each
                // member's object id.
                handleTeamMembersResponse(userTeam, response, callback);
            }
        });
    }

    @Override
    public void fetchSharedBinders(UserTeam userTeam, final Callback<List<UserBinder>> callback) {
        // The object id is the signed-in user id from the SDK, and the team id goes in as a data
        // item.
        JsonRequest jsonRequest = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        jsonRequest.setRequestId(UUID.randomUUID().toString());
        jsonRequest.setObjectId(binderSdk.getUserId());
        jsonRequest.addDataItem("team_id", userTeam.getTeamId());
        // Both ends of the window come from one now reading, so from_time is derived from the same
        // instant sent as to_time. Parsing is left to ResponseUtils.responseWithSharedBoards.
        long now = System.currentTimeMillis();
        jsonRequest.addDataItem("from_time", MemberProfileInteractorImpl.getLastSixMonthsTs(now));
        jsonRequest.addDataItem("to_time", now);

        Log.d(TAG, "fetchSharedBinders(), request={}", jsonRequest);
        binderSdk.sendRequest(jsonRequest, ResponseUtils.responseWithSharedBoards(callback));
    }

    @Override
    public void queryUserBusyTime(

            List<String> userIds,
            long fromTime, long toTime, @Nullable Callback<List<String>> callback) {
        // With no callback the query is skipped entirely. Unlike the id-list member search, an
        // empty userIds list is still sent.
        if (callback == null) return;

        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();

        JsonRequest req = new JsonRequest("READ_USER_BUSY_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("user_ids", userIds);
        req.addDataItem("from_timestamp", fromTime);
        req.addDataItem("to_timestamp", toTime);

        Log.d(TAG, "queryUserBusyTime: req={}", req);
        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "queryUserBusyTime: resp={}", response);
                if (!response.isRequestSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                // A success without data completes with null. A success with data completes with
                // whatever stringArrayValueWithKey returns for users.
                final JsonResponseData data = response.getDatas();
                if (data == null) {
                    Log.i(TAG, "queryUserBusyTime successfully but data absent", response);
                    callback.onCompleted(null);
                    return;
                }
                final List<String> busyUserIdList = data.stringArrayValueWithKey("users");
                callback.onCompleted(busyUserIdList);
            }
        });
    }

    @Override
    public void updateGroupMemberCDLs(
            List<Integer> roleIndexes,
            String userId,
            Callback<Void> callback) {
        // Returns silently on a null callback. Otherwise it sends the role index list under roles
        // for user_id, and success completes with null.
        if (callback == null) return;

        final String orgId = MyProfileInteractorImpl.getInstance().getOrgId();

        JsonRequest req = new JsonRequest("UPDATE_MEMBER_DISTRIBUTION_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addDataItem("user_id", userId);
        req.addDataItem("roles", roleIndexes);

        Log.d(TAG, "updateGroupMemberCDLs: req={}", req);
        binderSdk.sendRequest(req, (response, requestId) -> {
            Log.i(TAG, "updateGroupMemberCDLs: resp={}", response);
            if (response.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    private void unsubscribe() {
        // After a successful unregister, subscribeId is null, so a second call does nothing.
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }


    /* Utility methods */

    private void handleRetrieveTeamsResponse(final JsonResponse resp, final Callback<Collection<UserTeam>> callback) {
        // Merges a full team listing into publicTeams, reusing cached objects for known ids. It
        // then completes with the live values view of the whole cache. Both retrievePublicTeam and
        // the subscription's onExecute path use it.
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", resp);
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> teams = data.datasWithKey("org_public_teams");
                if (teams != null) {
                    for (JsonResponseData jsonData : teams) {
                        String teamId = jsonData.stringValueWithKey("id");

                        UserTeam isTeam = publicTeams.get(teamId);
                        if (isTeam == null) {
                            isTeam = new UserTeam();
                            isTeam.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
                            isTeam.setId(teamId);
                            publicTeams.put(teamId, isTeam);
                        }
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(publicTeams.values());
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Each entry carries an id and an operation. ADD caches the team if absent and reports it as
     * created either way. UPDATE reports only teams already cached, DELETE removes and reports
     * only cached ones, and any other operation is ignored. Example with an empty cache: entries a
     * ADD, b UPDATE, a DELETE give created [a], nothing updated because b is unknown, and deleted
     * [a].
     */
    private void handleTeamsUpdate(final JsonResponse resp) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", resp);
        if (resp == null) {
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> teams = data.datasWithKey("org_public_teams");
                if (teams != null) {
                    // The lists are allocated only when needed, and the notifier below skips null
                    // or empty ones. Categories with no changes therefore fire no callback.
                    List<UserTeam> deletedTeams = null;
                    List<UserTeam> createdTeams = null;
                    List<UserTeam> updatedTeams = null;
                    for (JsonResponseData jsonData : teams) {
                        String teamId = jsonData.stringValueWithKey("id");
                        String operation = jsonData.stringValueWithKey("operation");

                        if ("ADD".equals(operation)) {
                            //Create Operation
                            UserTeam isTeam = publicTeams.get(teamId);
                            if (isTeam == null) {
                                isTeam = new UserTeam(MyProfileInteractorImpl.getInstance().getOrgId(), teamId);
                                publicTeams.put(teamId, isTeam);
                            }
                            if (createdTeams == null) {
                                createdTeams = new ArrayList<>();
                            }
                            createdTeams.add(isTeam);
                        } else if ("UPDATE".equals(operation)) {
                            //Update
                            UserTeam isTeam = publicTeams.get(teamId);
                            if (isTeam != null) {
                                if (updatedTeams == null) {
                                    updatedTeams = new ArrayList<>();
                                }
                                updatedTeams.add(isTeam);
                            }
                        } else if ("DELETE".equals(operation)) {
                            //Delete
                            UserTeam isTeam = publicTeams.remove(teamId);

                            if (isTeam != null) {
                                if (deletedTeams == null) {
                                    deletedTeams = new ArrayList<>();
                                }
                                deletedTeams.add(isTeam);
                            }
                        }
                    }
                    // Notifications always go in the order created, updated, deleted, whatever
                    // order the entries came in. The cache has already changed even if
                    // publicTeamCallback is null.
                    if (publicTeamCallback != null) {
                        if (createdTeams != null && !createdTeams.isEmpty()) {
                            publicTeamCallback.onTeamsCreated(createdTeams);
                        }
                        if (updatedTeams != null && !updatedTeams.isEmpty()) {
                            publicTeamCallback.onTeamsUpdated(updatedTeams);
                        }
                        if (deletedTeams != null && !deletedTeams.isEmpty()) {
                            publicTeamCallback.onTeamsDeleted(deletedTeams);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true after sending error 404 when the org id is null or empty (TextUtils.isEmpty
     * covers both). Callers return at once on true.
     */
    private static boolean checkOrgIdIfEmpty(Callback<List<BizGroupMember>> callback) {
        if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getOrgId())) {
            Log.w(TAG, "checkOrgIdIfEmpty: no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return true;
        }
        return false;
    }

    @NonNull
    private static JsonRequest buildSearchMemberRequest(BizGroupUnit group, int start, int limit, boolean recursive) {
        JsonRequest req = new JsonRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (group != null) {
            req.setItemId(group.getId());
        }
        req.addDataItem("start", start);
        req.addDataItem("limit", limit);
        req.addDataItem("recursively", recursive);
        return req;
    }

    /**
     * Builds one member per group_users entry, using the team id as object id and the entry id.
     * Members are not filtered or cached, and a success without data completes with an empty list.
     */
    private void handleTeamMembersResponse(final UserTeam team, final JsonResponse resp, final Callback<List<BizGroupMember>> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BizGroupMember> members = new ArrayList<>();
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> groupUsers = data.datasWithKey("group_users");

                for (JsonResponseData jsonData : groupUsers) {
                    String memberId = jsonData.stringValueWithKey("id");

                    BizGroupMember groupMember;
                    groupMember = new BizGroupMember();
                    groupMember.setObjectId(team.getTeamId());
                    groupMember.setId(memberId);
                    members.add(groupMember);
                }
            }
            if (callback != null) {
                callback.onCompleted(members);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Builds members from the org id read at reply time and each entry id. A success without data
     * completes with an empty list, and a non-success code goes to onError.
     */
    private void handleGroupMembersResponse(final JsonResponse resp, final Callback<List<BizGroupMember>> callback) {
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BizGroupMember> members = new ArrayList<>();
            JsonResponseData data = resp.getDatas();
            if (data != null) {
                List<JsonResponseData> groupUsers = data.datasWithKey("group_users");

                for (JsonResponseData jsonData : groupUsers) {
                    String memberId = jsonData.stringValueWithKey("id");

                    BizGroupMember groupMember = new BizGroupMember(MyProfileInteractorImpl.getInstance().getOrgId(), memberId);
                    // Disabled members are left out of the result
                    if (!groupMember.isDisabled()) {
                        members.add(groupMember);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(members);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

}
