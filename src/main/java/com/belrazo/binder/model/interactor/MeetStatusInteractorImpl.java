/*
 * Tracks whether a user has joined, declined or left a meeting by holding open a long-lived
 * subscription on the SDK and turning its pushed events into callback calls. init stores the
 * meeting key and callback, and subscribe then reads both. subscribe generates one id that serves
 * as both the request id and the key for the registered listener, and unsubscribe reuses that id
 * to cancel the subscription and remove the listener. cleanup simply unsubscribes.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.UUID;

public class MeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final String logTag = "MeetStatusInteractorImpl";

    private MxBinderSdk sdk;

    /**
     * Null when no subscription is active; unsubscribe uses it both to tell whether there is
     * anything to cancel and to address the request and the listener.
     */
    private String subscribeId;
    private String meetKey;
    private OnMeetStatusCallback callback;

    public MeetStatusInteractorImpl() {
        sdk = SdkFactory.getBinderSdk();
    }

    /**
     * Must be called before subscribe, which sends meetKey and reports events to callback.
     */
    @Override
    public void init(String iMeetKey, OnMeetStatusCallback iCallback) {
        meetKey = iMeetKey;
        callback = iCallback;
    }

    @Override
    public void subscribe() {
        JsonRequest req = new JsonRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // A fresh id on each call: it names this subscription on the server and keys the listener
        // registered below.
        subscribeId = UUID.randomUUID().toString();
        req.setRequestId(subscribeId);

        req.addDataItem("meet_key", meetKey);

        Log.i(logTag, "subscribe: req={}", req);

        MxBinderSdk.OnSubscribeListener listener = new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String subscribeId) {

            }

            @Override
            public void onResponse(JsonResponse resp, String subscribeId) {
                // Responses that are not SUCCESS are dropped without telling the callback.
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData datas = resp.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> eventList = datas.datasWithKey("event");
                        if (eventList != null) {
                            for (JsonResponseData data : eventList) {
                                String eventName = data.stringValueWithKey("name");
                                // Read for every event, but it is passed on only for the
                                // not-joined and RSVP-updated events.
                                int rsvpStatus = data.intValueWithKey("rsvp_status");
                                Log.d(logTag, "subscribe: eventName={}, rsvpStatus={}", eventName, rsvpStatus);

                                // Event names not matched below are ignored, and each branch
                                // re-checks the callback because init may have stored null.
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (callback != null)
                                        callback.onUserNotJoin(rsvpStatus, 0L);
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (callback != null)
                                        callback.onMeetEnded();
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (callback != null)
                                        callback.onUserDeclined();
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                    if (callback != null)
                                        callback.onUserJoined();
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                                    if (callback != null)
                                        callback.onRSVPStatusChanged(rsvpStatus);
                                }
                            }
                        }
                    }
                }
            }
        };

        // The listener is registered before the request is sent, so a response that comes back at
        // once already finds a listener under subscribeId.
        sdk.registerSubscribeListener(subscribeId, listener);
        sdk.sendLongRequest(req);
    }

    @Override
    public void unsubscribe() {
        // If subscribe never ran, or unsubscribe already ran, the id is empty and nothing is sent.
        if (!StringUtils.isEmpty(subscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(subscribeId);
            req.addDataItem("meet_key", meetKey);
            // The reply to the unsubscribe request has no listener and is not handled.
            sdk.sendRequest(req, null);

            sdk.unregisterSubscribeListener(subscribeId);

            // Clearing the id means a second unsubscribe or cleanup call does nothing.
            subscribeId = null;
        }
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
