/*
 * Runs server requests about one member's profile through the binder SDK: it fetches binders
 * shared with that member, checks whether their email is registered, deletes them as a contact and
 * opens a conversation with a given user. init supplies the SDK and the member, and every request
 * method reads them, so init must come first. Each request gets a random UUID as its id and is
 * sent asynchronously. The response listener maps SUCCESS to onCompleted and any other code to
 * onError with the server's code and description.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Implementation for member profile interactor.
 */

public class MemberProfileInteractorImpl implements MemberProfileInteractor {
    private static final String TAG = "MemberProfileInteractor";

    private MxBinderSdk sdk;
    /**
     * The member whose profile is shown; its user id, email, object id and id are what the
     * requests send.
     */
    protected UserObject mUserObject;

    // Calculate the Timestamp of six months ago from the specified time.
    public static long getLastSixMonthsTs(long ts) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ts);
        calendar.add(Calendar.MONTH, -6);
        return calendar.getTimeInMillis();
    }

    @Override
    public void init(MxBinderSdk sdk, UserObject userObject) {
        this.sdk = sdk;
        this.mUserObject = userObject;
    }

    /**
     * Nothing to release, since the requests here register no lasting listener.
     */
    @Override
    public void cleanup() {

    }

    @Override
    public void fetchSharedBinders(final Callback<List<UserBinder>> callback) {
        JsonRequest request = new JsonRequest("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());

        // The object id is the signed-in user, while user_id below is the member whose shared
        // binders are wanted.
        request.setObjectId(sdk.getUserId());

        request.addDataItem("user_id", mUserObject.getUserId());

        // One timestamp feeds both bounds, so the window is exactly six calendar months ending
        // now.
        long ts = System.currentTimeMillis();
        request.addDataItem("from_time", getLastSixMonthsTs(ts));
        request.addDataItem("to_time", ts);

        Log.d(TAG, "fetchSharedBinders(), request={}", request);
        // Parsing the shared boards out of the response is left to ResponseUtils, which also
        // reports to the callback.
        sdk.sendRequest(request, ResponseUtils.responseWithSharedBoards(callback));
    }

    @Override
    public void lookupEmailStatus(final Callback<Integer> callback) {
        JsonRequest request = new JsonRequest("LOOKUP_EMAIL_REGISTER_STATUS");
        request.setObjectId(sdk.getUserId());
        request.setRequestId(UUID.randomUUID().toString());

        request.addDataItem("email", mUserObject.getEmail());

        Log.d(TAG, "lookupEmailStatus(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                Log.d(TAG, "lookupEmailStatus(), response={}", resp);
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // The register_status integer is passed to the callback unchanged.
                    int status = resp.getDatas().intValueWithKey("register_status");
                    if (callback != null) {
                        callback.onCompleted(status);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * On success it builds a UserBinder holding only the returned id, with the signed-in user as
     * its object id, and does not fetch the rest of the conversation.
     */
    private void handleConversationResponse(JsonResponse response,
                                            final Callback<UserBinder> callback) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData responseData = response.getDatas();
            String groupId = responseData.stringValueWithKey("id");
            UserBinder group = new UserBinder();
            group.setId(groupId);
            group.setObjectId(sdk.getUserId());

            if (callback != null) {
                callback.onCompleted(group);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    @Override
    public void removeContact(final Callback<UserObject> callback) {
        JsonRequest request = new JsonRequest("DELETE_CONTACT");
        request.setRequestId(UUID.randomUUID().toString());

        // Unlike the other requests, the object id here comes from the member object, and the
        // contact is named by its id rather than its user id.
        request.setObjectId(mUserObject.getObjectId());

        request.addDataItem("contact_id", mUserObject.getId());

        Log.d(TAG, "removeContact(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                // Responses that do not mark the request as done are ignored, and success reports
                // a null payload.
                if (resp.isRequestDone()) {
                    if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void startConversation(UserObject user, final Callback<UserBinder> callback) {
        JsonRequest request = new JsonRequest("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());

        // Add email
        String email = user.getEmail();
        if (!StringUtils.isEmpty(email)) {
            List<String> emails = new ArrayList<>();
            emails.add(email);
            request.addDataItem("emails", emails);
        }

        // Add login user id
        String uid = user.getUserId();
        if (!StringUtils.isEmpty(uid)) {
            List<String> uids = new ArrayList<>();
            uids.add(uid);
            request.addDataItem("user_ids", uids);
        }

        // The option key is sent as spelled, with value true.
        request.addOptionItem("supress_invite_feed", Boolean.TRUE);

        Log.d(TAG, "startConversation(), request={}", request);
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleConversationResponse(response, callback);
            }
        });
    }

}
