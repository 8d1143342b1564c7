/*
 * Routes live-meeting events for one binder to listeners grouped by kind. subscribeEvents sends a
 * long-lived SUBSCRIBE_BOARD request through the SDK under a fresh request id, and registers a
 * subscribe listener under that same id. The SDK's callbacks pass response data to
 * handleSubscribedData. That method either stores the initial board state or walks a list of named
 * events and calls the matching listener methods. Listeners are plain fields set through setters
 * and null-checked before every call, so any of them may be absent. cleanup unsubscribes only
 * while a subscription id is held, then drops all listeners and the stored state.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.UUID;

public class LiveSessionEvents {
    /**
     * Both the subscribe and unsubscribe requests are sent through this SDK, and binderId is set
     * as the object id of each one.
     */
    private MxBinderSdk binderSdk;
    private String binderId;
    private static String logTag = "LiveSessionEvents";
    /**
     * Set by subscribeEvents and cleared by unsubscribeEvents. When it is non-null, a subscribe
     * listener is registered under it, which is the condition cleanup checks.
     */
    private String subscribeRequestId;
    private OnSessionEventListener sessionListener;
    private OnVoiceEventListener voiceListener;
    private OnVideoEventListener videoListener;
    private OnScreenShareEventListener screenShareListener;
    private OnDocumentShareEventListener documentShareListener;
    private OnConnectionEventListener connectionListener;
    private OnRecordEventListener recordListener;
    /**
     * Holds the last "state" value from an initial subscribe response. The success callback reads
     * it so that it does not fire onSessionReady a second time after MEET_STATE_UPTODATE has
     * already fired it. cleanup resets it to null.
     */
    private String boardState;

    /**
     * These codes are matched against the "status" field of MEET_DS_STATUS_UPDATED events.
     * SCREEN_SHARE_REMOTE_CONTROL has no case in that switch, so a status of 30 calls nothing.
     */
    public static final int SCREEN_SHARE_STOPPED = 0;
    public static final int SCREEN_SHARE_STARTED = 10;
    public static final int SCREEN_SHARE_PAUSED = 20;
    public static final int SCREEN_SHARE_RESUMED = 25;
    public static final int SCREEN_SHARE_REMOTE_CONTROL = 30;

    /**
     * Combines five of the listener interfaces, but not screen share or record. One implementing
     * object can therefore be passed to each of the five matching setters.
     */
    public interface OnAllSessionEventsListener extends OnSessionEventListener,
            OnVoiceEventListener, OnVideoEventListener,
            OnDocumentShareEventListener, OnConnectionEventListener {

    }

    /**
     * Most of these methods are called from handleSubscribedData. onSessionReady and
     * onSessionEnded are also called straight from the subscribe callbacks in subscribeEvents.
     */
    public interface OnSessionEventListener {
        void onSessionReady();

        /**
         * The value comes from the event's "elapsed_time" field, which is read as an int and
         * widened to long.
         */
        void onSessionTimeEasped(long seconds);

        void onSessionUpdated();

        void onSessionExpired();

        void onSessionEnded();

        void onPresenterChange();

        void onHostChange();

        void onSessionLockStateChange();
    }

    public interface OnVoiceEventListener {
        void onAudioConfStarted();

        void onAudioConfUpdated();

        void onAudioConfEnded();

        void onAudioMutedByHost();

        void onAudioUnmutedByHost();
    }

    public interface OnVideoEventListener {
        void onVideoConfStarted();

        void onVideoConfUpdated();

        void onVideoConfEnded();
    }

    /**
     * page_id, coordinates, status and timestamp are copied from the event's own fields. They are
     * read only when a listener is set.
     */
    public interface OnDocumentShareEventListener {
        void onPageSharingSwitched();

        void onPageSharingStopped();

        void onLaserPointerCleared(String page_id);

        void onLaserPointerMoved(String page_id, long px, long py);

        void onVideoStatusUpdate(String page_id, int status, long timestamp);
    }

    /**
     * The Conf methods follow MEET_DS_CONF_* events, while Started, Paused, Resumed and Stopped
     * follow the status codes of MEET_DS_STATUS_UPDATED. onScreenShareStopped is also called with
     * a null page id when page sharing stops.
     */
    public interface OnScreenShareEventListener {
        void onScreenShareConfStarted();

        void onScreenShareConfUpdated();

        void onScreenShareConfEnded();

        void onScreenShareStarted(String page_id);

        void onScreenSharePaused();

        void onScreenShareResumed();

        void onScreenShareStopped(String page_id);
    }

    /**
     * Called for MEET_DISCONNECTED, MEET_RECONNECTED and MEET_TIMEOUT respectively.
     */
    public interface OnConnectionEventListener {
        void onDisconnected();

        void onReconnected();

        void onReconnectingTimeout();
    }

    /**
     * status is the raw int from the "status" field of MEET_RECORDING_UPDATE and is not mapped to
     * any constant here.
     */
    public interface OnRecordEventListener {
        void onRecordStateChanged(int status);
    }

    /**
     * Stores the SDK and binder id only. No subscription exists until subscribeEvents is called.
     */
    public LiveSessionEvents(MxBinderSdk binderSdk, String binderId) {
        Log.w(logTag, "binderId = " + binderId + " this=" + this);
        this.binderSdk = binderSdk;
        this.binderId = binderId;
    }

    /**
     * Can be called without a prior subscribe. In that case only the fields are reset and no
     * request is sent.
     */
    public void cleanup() {
        Log.w(logTag, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if (subscribeRequestId != null) {
            unsubscribeEvents();
        }

        // With every listener null, any subscribed data handled after this point passes the null
        // checks and fires nothing.
        voiceListener = null;
        screenShareListener = null;
        sessionListener = null;
        connectionListener = null;
        documentShareListener = null;
        recordListener = null;
        videoListener = null;

        boardState = null;
    }

    /**
     * Each setter replaces the earlier listener of its kind. Passing null silences that kind of
     * event from then on.
     */
    public void setOnSessionEventCallback(OnSessionEventListener listener) {
        sessionListener = listener;
    }

    public void setOnVoiceEventCallback(OnVoiceEventListener listener) {
        voiceListener = listener;
    }

    public void setOnVideoEventCallback(OnVideoEventListener listener) {
        videoListener = listener;
    }

    public void setOnScreenShareEventCallback(OnScreenShareEventListener listener) {
        screenShareListener = listener;
    }

    public void setOnDocumentShareEventCallback(OnDocumentShareEventListener listener) {
        Log.d(logTag, "setOnDocumentShareEventCallback listener=" + listener);
        documentShareListener = listener;
    }

    public void setOnConnectionEventCallback(OnConnectionEventListener listener) {
        connectionListener = listener;
    }

    public void setOnRecordEventListener(OnRecordEventListener listener) {
        recordListener = listener;
    }

    /**
     * Each call makes a new request id and stores it in place of the old one, so cleanup then
     * unregisters only the newest id. The listener is registered under the id before the long
     * request is sent, so it is in place before the request goes out.
     */
    public void subscribeEvents() {
        Log.d(logTag, "subscribeEvents this=" + this);
        final JsonRequest jReq = new JsonRequest("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        jReq.setRequestId(subscribeRequestId);
        jReq.setObjectId(binderId);
        binderSdk.registerSubscribeListener(subscribeRequestId,
                new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String requestId) {
                        // A successful result with no data is taken as the session being ready.
                        // The exception is when boardState is already MEET_STATE_UPTODATE:
                        // handleSubscribedData has then fired onSessionReady already, and this
                        // check stops a second call.
                        if (response.isRequestSuccess()) {
                            JsonResponseData dataResp = response.getDatas();
                            if (dataResp == null) {
                                Log.i(logTag, "onExecute response.getDatas() IS NULL!");
                                if (sessionListener != null &&
                                        !"MEET_STATE_UPTODATE".equals(boardState)) {
                                    sessionListener.onSessionReady();
                                }
                            } else {
                                handleSubscribedData(dataResp);
                            }
                        } else if (!response.isRequestPending()) {
                            Log.e(logTag, "onExecute response=" + response + " requestId="
                                    + requestId);
                            if (sessionListener != null) {
                                Log.e(logTag, "onExecute think it is session ended!");
                                sessionListener.onSessionEnded();
                            }
                        }
                    }

                    @Override
                    public void onResponse(JsonResponse response, String requestId) {
                        Log.d(logTag, "onResponse response=" + response + " requestId=" + requestId);
                        if (response.isRequestDone()) {
                            JsonResponseData dataResp = response.getDatas();
                            handleSubscribedData(dataResp);
                        } else {
                            Log.e(logTag, "onResponse response=" + response);
                            if (sessionListener != null) {
                                Log.e(logTag, "onResponse think it is session ended!");
                                sessionListener.onSessionEnded();
                            }
                        }
                    }
                });
        binderSdk.sendLongRequest(jReq);
    }

    /**
     * The local listener is unregistered and the id cleared first, so no further subscribed data
     * reaches handleSubscribedData and cleanup will not repeat the unsubscribe. The
     * UNSUBSCRIBE_BOARD request gets its own new id, and its result is only logged.
     */
    public void unsubscribeEvents() {
        Log.w(logTag, "unsubscribeEvents");
        binderSdk.unregisterSubscribeListener(subscribeRequestId);
        subscribeRequestId = null;
        JsonRequest r = new JsonRequest("UNSUBSCRIBE_BOARD");
        r.setRequestId(UUID.randomUUID().toString());
        r.setObjectId(binderId);
        binderSdk.sendRequest(r, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestDone()) {
                    Log.d(logTag, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(logTag, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }

    /**
     * Handles two shapes of data. One carries a "state" key from the initial subscribe; the other
     * carries an "event" list. If both keys are present, only "state" is handled.
     */
    private void handleSubscribedData(JsonResponseData dataResp) {
        Log.d(logTag, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            Log.e(logTag, "onSubscribed dataResp IS NULL!");
            return;
        }
        // Every state value is stored, but only MEET_STATE_UPTODATE fires onSessionReady. For
        // example, "BOARD_STATE_READY" is stored with no callback. "MEET_STATE_UPTODATE" is stored
        // and fires onSessionReady, and a later success with no data then skips the duplicate.
        if (dataResp.hasKey("state")) { //initial subscribe response
            boardState = dataResp.stringValueWithKey("state");
            Log.i(logTag, "onSubscribed: mBoardState= " + boardState);
            if (!"BOARD_STATE_READY".equals(boardState)
                    && !"BOARD_STATE_UPTODATE".equals(boardState)) {
                if ("MEET_STATE_UPTODATE".equals(boardState)) {
                    if (sessionListener != null) {
                        sessionListener.onSessionReady();
                    }
                }
            }

        } else if (dataResp.hasKey("event")) { //regular event
            // One response may carry several events. Each is dispatched in list order.
            for (JsonResponseData eventData : dataResp.datasWithKey("event")) {
                String eventName = eventData.stringValueWithKey("name");
                Log.d(logTag, "onSubscribed eventName= " + eventName + " this=" + this);
                // A switch on a String throws NullPointerException when the name is null. Names
                // with no matching case are ignored.
                switch (eventName) {
                    // Starting a screen-share, video or audio conference also fires
                    // onSessionUpdated. Updates and endings notify only the listener for that
                    // kind.
                    case "MEET_DS_CONF_STARTED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfStarted();
                        }
                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfUpdated();
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareConfEnded();
                        }
                        break;

                    case "MEET_VIDEO_CONF_STARTED":
                        if (videoListener != null) {
                            videoListener.onVideoConfStarted();
                        }
                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                        break;
                    case "MEET_VIDEO_CONF_UPDATED":
                        if (videoListener != null) {
                            videoListener.onVideoConfUpdated();
                        }
                        break;
                    case "MEET_VIDEO_CONF_ENDED":
                        if (videoListener != null) {
                            videoListener.onVideoConfEnded();
                        }
                        break;
                    case "MEET_AUDIO_CONF_STARTED":
                        if (voiceListener != null) {
                            voiceListener.onAudioConfStarted();
                        }
                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (voiceListener != null) {
                            voiceListener.onAudioConfUpdated();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (voiceListener != null) {
                            voiceListener.onAudioConfEnded();
                        }
                        break;
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (documentShareListener != null) {
                            documentShareListener.onPageSharingSwitched();
                        }
                        break;
                    // Stopping page sharing also tells the screen-share listener to stop, passing
                    // a null page id because this event has no page id to give.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (documentShareListener != null) {
                            documentShareListener.onPageSharingStopped();
                        }
                        if (screenShareListener != null) {
                            screenShareListener.onScreenShareStopped(null);
                        }
                        break;
                    // This status is read with intValueWithKey and passed through unchanged.
                    // Unlike MEET_DS_STATUS_UPDATED, it is not compared against the SCREEN_SHARE
                    // constants.
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (documentShareListener != null) {
                            String page_id = eventData.stringValueWithKey("page_id");
                            int status = eventData.intValueWithKey("status");
                            long timestamp = eventData.longValueWithKey("timestamp");
                            documentShareListener.
                                    onVideoStatusUpdate(page_id, status, timestamp);
                        }
                        break;
                    // status is read as a long and cast to int, then matched against the
                    // constants. For example, 20 calls onScreenSharePaused and 25 calls
                    // onScreenShareResumed. Any value without a case, including 30, calls nothing.
                    // The braces limit the scope of pageId and status to this case.
                    case "MEET_DS_STATUS_UPDATED": {
                        if (screenShareListener != null) {
                            String pageId = null;
                            int status = (int) eventData.longValueWithKey("status");
                            pageId = eventData.stringValueWithKey("page_id");
                            switch (status) {
                                case SCREEN_SHARE_STARTED: {
                                    screenShareListener.onScreenShareStarted(pageId);
                                }
                                break;
                                case SCREEN_SHARE_PAUSED: {
                                    screenShareListener.onScreenSharePaused();
                                }
                                break;
                                case SCREEN_SHARE_RESUMED: {
                                    screenShareListener.onScreenShareResumed();
                                }
                                break;

                                case SCREEN_SHARE_STOPPED: {
                                    screenShareListener.onScreenShareStopped(pageId);
                                }
                                break;
                            }
                        }
                    }
                    break;
                    // laser_px and laser_py are read as longs and passed on together with the page
                    // they belong to.
                    case "MEET_LASER_POINT_MOVED":
                        if (documentShareListener != null) {
                            String page_id = eventData.stringValueWithKey("page_id");
                            long px = eventData.longValueWithKey("laser_px");
                            long py = eventData.longValueWithKey("laser_py");
                            documentShareListener.onLaserPointerMoved(page_id, px, py);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED":
                        if (documentShareListener != null) {
                            String page_id = eventData.stringValueWithKey("page_id");
                            documentShareListener.onLaserPointerCleared(page_id);
                        }
                        break;
                    // Telephony becoming ready has no listener of its own and is reported only as
                    // a general session update.
                    case "MEET_TELEPHONY_CONF_READY":
                        if (sessionListener != null) {
                            sessionListener.onSessionUpdated();
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onDisconnected();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (connectionListener != null) {
                            connectionListener.onReconnected();
                        }
                        break;
                    case "MEET_PRESENTER_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onPresenterChange();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onHostChange();
                        }
                        break;
                    case "MEET_ENDED":
                        if (sessionListener != null) {
                            sessionListener.onSessionEnded();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (sessionListener != null) {
                            sessionListener.onSessionExpired();
                        }
                        break;
                    // elapsed_time is read before the null check, so it is parsed even when no
                    // session listener is set.
                    case "MEET_ELAPSED_TIME":
                        int seconds = eventData.intValueWithKey("elapsed_time");
                        if (sessionListener != null) {
                            sessionListener.onSessionTimeEasped(seconds);
                        }
                        break;
                    // A meeting timeout is sent to the connection listener as a reconnect timeout,
                    // not to the session listener.
                    case "MEET_TIMEOUT":
                        if (connectionListener != null) {
                            connectionListener.onReconnectingTimeout();
                        }
                        break;
                    // Mute and unmute by the host go to the voice listener only and carry no field
                    // values.
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (voiceListener != null) {
                            voiceListener.onAudioMutedByHost();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (voiceListener != null) {
                            voiceListener.onAudioUnmutedByHost();
                        }
                        break;
                    // A change in lock status is passed on without the new state; the listener
                    // receives no value.
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (sessionListener != null) {
                            sessionListener.onSessionLockStateChange();
                        }
                        break;
                    // The recording status is read before the null check, so it is parsed even
                    // when no record listener is set.
                    case "MEET_RECORDING_UPDATE":
                        int recordStatus = eventData.intValueWithKey("status");
                        if (recordListener != null) {
                            recordListener.onRecordStateChanged(recordStatus);
                        }
                        break;

                }
            }
        }
    }
}
