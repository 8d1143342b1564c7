/*
 * Follows a meeting's status for an account by polling rather than a push subscription: subscribe
 * sends one status query, and when its reply arrives, whether successful or not, a message is
 * posted to a main-looper handler two seconds later that calls subscribe again. Matched status
 * strings become callback calls, and the meeting's board id is kept from the first reply that has
 * one. unsubscribe stops the loop for good by clearing pending messages and dropping the handler.
 */
package com.belrazo.binder.model.interactor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class MultiMeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final String logTag = "MultiMeetStatusInteractorImpl";

    private MxBinderSdk sdk;
    private String meetKey;
    private final String accountId;
    /**
     * AtomicReference because it is written from the response listener; it is filled only while
     * still empty, so later replies do not overwrite a known id.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);

    private OnMeetStatusCallback callback;
    // Re-queries the meet status every time message 100 arrives
    private Handler pollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main looper, so each repeated subscribe starts on the main
            // thread.
            if (msg.what == 100) {
                subscribe();
            }
        }
    };

    public MultiMeetStatusInteractorImpl(String accountId) {
        this.accountId = accountId;
        sdk = SdkFactory.getBinderSdk();
    }

    @Override
    public void init(@NonNull String iMeetKey, OnMeetStatusCallback iCallback) {
        meetKey = iMeetKey;
        callback = iCallback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());

        // Either key is left out when empty, so the query can go by account, by meet key or by
        // both.
        if (!TextUtils.isEmpty(accountId))
            req.addDataItem("account_id", accountId);

        if (!TextUtils.isEmpty(meetKey))
            req.addDataItem("meet_key", meetKey);

        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.isRequestSuccess()) {
                    JsonResponseData respData = resp.getDatas();
                    if (respData != null) {
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(respData.stringValueWithKey("board_id"));
                        }

                        String status = respData.stringValueWithKey("meet_status");
                        int aosmStatus = respData.intValueWithKey("aosm_status");
                        // Only the not-joined branch uses aosm_status and its update time.
                        long rsvpUpdatedTime = respData.longValueWithKey("aosm_status_updated_time");

                        Log.d(logTag, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}",
                                status, aosmStatus, rsvpUpdatedTime);

                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (callback != null)
                                callback.onUserNotJoin(aosmStatus, rsvpUpdatedTime);
                        } else if ("MEET_ENDED".equals(status)) {
                            if (callback != null)
                                callback.onMeetEnded();
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (callback != null)
                                callback.onUserJoined();
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (callback != null)
                                callback.onUserDeclined();
                        }
                    }
                }

                // Rescheduled after every reply, not only successful ones, giving one query about
                // every two seconds plus round-trip time; the null check stops a reply that lands
                // after unsubscribe from restarting the loop.
                if (pollHandler != null)
                    pollHandler.sendEmptyMessageDelayed(100, 2000);
            }
        });

    }

    @Override
    public void unsubscribe() {
        Log.d(logTag, "unsubscribe: ");
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            // Nulling makes the stop final: pollHandler is never reassigned, so polling cannot
            // restart on this instance.
            pollHandler = null;
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
