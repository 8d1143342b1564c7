/*
 * Tracks a single board flow through the SDK. It subscribes to flow-level events and to the flow's
 * activity list, turns SDK JSON replies into callback calls, and sends one-off requests to
 * bookmark, edit or complete the flow. init must run first, because every request reads the stored
 * flow. subscribe and subscribeActivities each register a listener under a fresh random id, then
 * send a long-lived request that carries that same id as its request id. Activity feeds are kept
 * in a map keyed by id, so the initial list and later ADD, UPDATE and DELETE pushes share one
 * BinderFeed object per id; cleanup drops both subscriptions.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class BinderFlowInteractorImpl implements BinderFlowInteractor {

    private static final String TAG = "BinderFlowInteractorImpl";

    /**
     * SDK instance taken once per interactor from the factory; every request and listener
     * registration below goes through it.
     */
    private final MxBinderSdk sdk = SdkFactory.getBinderSdk();
    private BinderFlowInteractor.OnBinderFlowCallback callback;
    private BinderFlow flow;
    /**
     * Id of the current flow subscription; it is non-empty only while a listener is registered,
     * and unsubscribeFlow sets it back to null.
     */
    private String flowSubscribeId;
    /**
     * Shared by the list handler and the push handler, so an id always maps to the same BinderFeed
     * instance; entries are removed only by DELETE pushes, and cleanup leaves the map as it is.
     */
    private Map<String, BinderFeed> feedCache = new HashMap<>();
    /**
     * Id of the current activities subscription, also used as the request id of the RETRIEVE_LIST
     * request.
     */
    private String activitiesSubscribeId;
    private BinderFlowInteractor.OnFlowActivityCallback activityCallback;
    private BinderObject binderObject;

    /**
     * Builds the feed list from the first reply to the activities subscription. A null response
     * only logs, so the caller's callback never fires in that case. On success, each id is looked
     * up in feedCache, and a feed is created and cached only when missing. The list keeps response
     * order, and it is empty rather than null when the data or the "activities" key is absent. A
     * repeated id adds the same feed twice. Any other code type is reported to the callback with
     * its error code and description.
     */
    private void handleActivitiesResponse(JsonResponse response,
                                          Interactor.Callback<List<BinderFeed>> callback) {
        if (response == null) {
            Log.w(TAG, "no response");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> retList = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> activityList = datas.datasWithKey("activities");
                if (activityList != null) {
                    for (JsonResponseData activity : activityList) {
                        String id = activity.stringValueWithKey("id");
                        BinderFeed feed = feedCache.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            // New feeds take the flow's object id, so flow must already be set by
                            // init.
                            feed.setObjectId(flow.getObjectId());
                            feedCache.put(id, feed);
                        }
                        retList.add(feed);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(retList);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Applies a pushed change set to the cache and passes it to activityCallback. ADD reuses or
     * creates and caches a feed. DELETE removes the feed from the cache and reports it only if it
     * was present. Operations with any other name are ignored. Responses that are not successful
     * are dropped without any callback.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderFeed> createList = new ArrayList<>();
            List<BinderFeed> updateList = new ArrayList<>();
            List<BinderFeed> deleteList = new ArrayList<>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> activityList = datas.datasWithKey("activities");
                if (activityList != null) {
                    for (JsonResponseData act : activityList) {
                        String id = act.stringValueWithKey("id");
                        String operation = act.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            BinderFeed feed = feedCache.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(flow.getObjectId());
                                feedCache.put(id, feed);
                            }
                            createList.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            BinderFeed feed = feedCache.get(id);
                            // An UPDATE for an id that is not cached is skipped, so listeners only
                            // receive feeds that arrived earlier through the list or an ADD.
                            if (feed != null) {
                                updateList.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            BinderFeed feed = feedCache.remove(id);
                            if (feed != null) {
                                deleteList.add(feed);
                            }
                        }
                    }
                }
            }
            // Callbacks fire in the fixed order created, updated, deleted, each with its whole
            // batch, and only for non-empty lists. For example, a push with two ADDs and a DELETE
            // for an unknown id yields a single onActivitiesCreated call with two feeds.
            if (activityCallback != null) {
                if (!createList.isEmpty()) {
                    activityCallback.onActivitiesCreated(createList);
                }
                if (!updateList.isEmpty()) {
                    activityCallback.onActivitiesUpdated(updateList);
                }
                if (!deleteList.isEmpty()) {
                    activityCallback.onActivitiesDeleted(deleteList);
                }
            }
        }
    }

    /**
     * Dispatches each pushed event by its name, in order; one response may hold several events. A
     * bookmark change is reported as a general flow update, and unrecognised names are ignored.
     * Unlike the activity handlers, there is no null check on response here.
     */
    private void handleFlowEvent(JsonResponse response) {
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData data = response.getDatas();
            if (data != null) {
                if (data.hasKey("event")) {
                    List<JsonResponseData> events = data.datasWithKey("event");
                    if (events != null) {
                        for (JsonResponseData event : events) {
                            String name = event.stringValueWithKey("name");
                            if ("FLOW_UPDATED".equals(name)) {
                                if (callback != null) {
                                    callback.onBinderFlowUpdated();
                                }
                            } else if ("FLOW_DELETED".equals(name)) {
                                if (callback != null) {
                                    callback.onBinderFlowDeleted();
                                }
                            } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                                if (callback != null) {
                                    callback.onBinderFlowUpdated();
                                }
                            } else if ("FLOW_TODO_UPDATED".equals(name)) {
                                if (callback != null) {
                                    callback.onFlowTodoUpdated();
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an unsubscribe request with a fresh id and no response listener, then removes the
     * local listener. It does nothing when no id is held, so a second call has no effect.
     */
    private void unsubscribeFlow() {
        if (!TextUtils.isEmpty(flowSubscribeId)) {
            JsonRequest req = new JsonRequest("UNSUBSCRIBE_BOARD_FLOW");
            req.setObjectId(flow.getObjectId());
            req.setRequestId(UUID.randomUUID().toString());
            sdk.sendRequest(req, null);
            sdk.unregisterSubscribeListener(flowSubscribeId);
            flowSubscribeId = null;
        }
    }

    /**
     * Only the local listener is removed here; no unsubscribe request is sent to the server for
     * the activity list.
     */
    private void unsubscribeActivities() {
        if (!TextUtils.isEmpty(activitiesSubscribeId)) {
            sdk.unregisterSubscribeListener(activitiesSubscribeId);
            activitiesSubscribeId = null;
        }
    }

    /******************************************************************************
     * Interactor
     ******************************************************************************/
    @Override
    public void init(BinderFlow flow, BinderFlowInteractor.OnBinderFlowCallback callback,
                     BinderFlowInteractor.OnFlowActivityCallback activityCallback) {
        // Stores the flow and both callbacks; every later request reads flow, so this must come
        // first.
        this.flow = flow;
        binderObject = new BinderObject();
        binderObject.setObjectId(this.flow.getBinderId());
        this.callback = callback;
        this.activityCallback = activityCallback;
    }

    @Override
    public void subscribe(final Interactor.Callback<Void> callback) {
        // Drops any earlier flow subscription first, so repeated calls keep at most one flow
        // listener registered.
        unsubscribeFlow();

        flowSubscribeId = UUID.randomUUID().toString();
        // The listener is in place before the request is sent. onExecute reports the outcome of
        // the subscribe request itself, while onResponse receives the events pushed afterwards.
        sdk.registerSubscribeListener(flowSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleFlowEvent(response);
            }
        });

        JsonRequest req = new JsonRequest("SUBSCRIBE_BOARD_FLOW");
        // Same id as the listener registration above, which ties replies to that listener.
        req.setRequestId(flowSubscribeId);
        req.setSubscribe(true);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        Log.i(TAG, "subscribe(), request={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public void subscribeActivities(final Interactor.Callback<List<BinderFeed>> callback) {
        Log.i(TAG, "subscribeActivities");
        unsubscribeActivities();

        // Requests the flow's "activities" property with subscribe set. The first reply goes to
        // handleActivitiesResponse, and later pushes go to handleActivitiesUpdate.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        activitiesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(activitiesSubscribeId, new MxBinderSdk.OnSubscribeListener() {

            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleActivitiesUpdate(response);
            }
        });
        req.setRequestId(activitiesSubscribeId);
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.setSubscribe(true);
        req.addDataItem("property", "activities");
        Log.i(TAG, "subscribeActivities(), req={}", req);
        sdk.sendLongRequest(req);
    }

    @Override
    public void setBookmarked(final boolean bookmarked, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "setBookmarked: bookmarked={}", bookmarked);
        JsonRequest req = new JsonRequest("FLOW_BOOKMARK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(flow.getId());
        req.setObjectId(flow.getObjectId());
        req.addDataItem("is_bookmarked", bookmarked);

        Log.i(TAG, "setBookmarked: req={}", req);
        sdk.sendBytesRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String responseId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void update(String name, List<String> mentionedUserIds, String note, boolean todo,
                       final Interactor.Callback<Void> callback) {
        Log.i(TAG, "update: name={}, description={}, marked={}", name, note, todo);
        if (flow != null && flow.hasTodoFlag()) {
            JsonRequest req = new JsonRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(flow.getId());
            req.setObjectId(flow.getObjectId());
            if (!Objects.equals(name, flow.getName())) {
                req.addDataItem("name", name);
            }
            if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
                req.addDataItem("mentioned_user_ids", mentionedUserIds);
            }
            if (!Objects.equals(note, flow.getNote())) {
                req.addDataItem("note", note);
            }

            if (todo != flow.isMarked()) {
                req.addDataItem("is_marked", todo);
            }

            Log.i(TAG, "makeTodo: req={}", req);
            sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
                @Override
                public void onResponse(com.belrazo.isdk.protocol.JsonResponse response,
                                       String responseId) {
                    if (response.getCodeType() ==
                            com.belrazo.isdk.protocol.JsonResponse.ResponseCodeType.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(),
                                    response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
        }
    }

    @Override
    public void setCompleted(boolean completed, Interactor.Callback<Void> callback) {
        if (flow != null && flow.hasTodoFlag()) {
            JsonRequest req = new JsonRequest("FLOW_REQUEST_SET_COMPLETE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setItemId(flow.getId());
            req.setObjectId(flow.getObjectId());
            req.addDataItem("is_completed", completed);
            Log.i(TAG, "setCompleted: req={}", req);
            sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
        } else {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
        }
    }

    /**
     * Ends both subscriptions but keeps the flow, the callbacks and the feed cache, so subscribe
     * and subscribeActivities can be called again afterwards.
     */
    @Override
    public void cleanup() {
        unsubscribeFlow();
        unsubscribeActivities();
    }
}
