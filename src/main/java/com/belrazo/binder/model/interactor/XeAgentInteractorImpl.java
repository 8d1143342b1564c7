/*
 * Tracks the agents that belong to one user object and sends agent requests through the binder
 * SDK. init stores the user object and a change callback, and init must run before
 * subscribeAgents. subscribeAgents then opens a subscription: its list responses fill the id-keyed
 * agent map, and its pushed add, update and delete changes edit that map. The other methods send
 * one-shot requests for a given agent or entry. The stored subscription id is the state shared by
 * subscribeAgents, unsubscribe and cleanup, so only one subscription is live per instance.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class XeAgentInteractorImpl implements XeAgentInteractor {
    private static final String TAG = "XeAgentInteractorImpl";

    /**
     * Public, static and mutable, and it starts empty; getAgentDownloadLink returns whatever value
     * it holds at call time, so an assignment made anywhere is seen by every instance.
     */
    public static String AGENT_DOWNLOAD_URL = "";

    /**
     * Internal helper method used to unsubscribe for related subscription.
     */
    private void unsubscribe() {
        // Only a non-empty id is unregistered, and clearing it afterwards turns any repeat call
        // into a no-op, so cleanup after a resubscribe never unregisters the same id twice.
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Internal helper method used to process the retrieve agent
     * response.
     * @param response the server response
     * @param callback the callback to notify the retrieve results
     */
    private void onRetrieveAgentsResponse(JsonResponse response,
                                          Interactor.Callback<List<XeAgent>> callback) {
        // A null response returns without calling the callback, so the caller then gets neither a
        // completion nor an error.
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            XeAgent agent;
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                // Each entry under "agents" becomes a new XeAgent tagged with the user object's
                // id, and put replaces any agent already held under that id. The map is not
                // cleared here, so agents missing from this response stay: if the map holds a and
                // the response lists only b, the completed list holds a and b.
                List<JsonResponseData> list = datas.datasWithKey("agents");
                if (list != null) {
                    for (JsonResponseData data : list) {
                        String id = data.stringValueWithKey("id");
                        agent = new XeAgent();
                        agent.setId(id);
                        agent.setObjectId(userObject.getObjectId());
                        agentsById.put(id, agent);
                    }
                }
            }
            if (callback != null) {
                // The caller gets a new list copied from the map values, so changing that list
                // leaves the map alone; its order follows the HashMap and is not defined.
                callback.onCompleted(new ArrayList<>(agentsById.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Internal helper method used to process the agent update
     * response.
     * @param response the server response
     */
    private void onAgentsSubscriptionUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }

        // A response that is not a success is dropped with no callback, unlike the retrieve path,
        // which reports errors.
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            XeAgent agent;
            List<XeAgent> updated = new ArrayList<>();
            List<XeAgent> created = new ArrayList<>();
            List<XeAgent> deleted = new ArrayList<>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> list = datas.datasWithKey("agents");
                if (list != null) {
                    for (JsonResponseData data : list) {
                        String id = data.stringValueWithKey("id");
                        String operation = data.stringValueWithKey("operation");
                        // ADD reuses an agent already in the map so its object is kept, and it is
                        // still reported as created. UPDATE reports only ids already known. DELETE
                        // reports only ids it actually removed. Any other operation value is
                        // ignored.
                        if ("ADD".equals(operation)) {
                            agent = agentsById.get(id);
                            if (agent == null) {
                                agent = new XeAgent();
                                agent.setId(id);
                                agent.setObjectId(userObject.getObjectId());
                                agentsById.put(id, agent);
                            }
                            created.add(agent);
                        } else if ("UPDATE".equals(operation)) {
                            agent = agentsById.get(id);
                            if (agent != null) {
                                updated.add(agent);
                            }
                        } else if ("DELETE".equals(operation)) {
                            agent = agentsById.remove(id);
                            if (agent != null) {
                                deleted.add(agent);
                            }
                        }
                    }
                }
                // These events go to the callback stored by init, not the one passed to
                // subscribeAgents. They fire in the order created, updated, deleted, each only
                // when its list is non-empty, and none fire when the response has no data.
                if (callback != null) {
                    if (!created.isEmpty()) {
                        callback.onAgentsCreated(created);
                    }
                    if (!updated.isEmpty()) {
                        callback.onAgentsUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        callback.onAgentsDeleted(deleted);
                    }
                }
            }
        }
    }


    @Override
    public void init(final UserObject userObject, final OnXeAgentCallback callback) {
        // Both values are read later by the subscription handlers; subscribeAgents reads
        // userObject's id, so it needs init to have run first.
        this.userObject = userObject;
        this.callback = callback;
    }

    @Override
    public String getAgentDownloadLink() {
        return AGENT_DOWNLOAD_URL;
    }

    @Override
    public void subscribeAgents(final Interactor.Callback<List<XeAgent>> callback) {
        // Ends any earlier subscription first, so a second call replaces the listener rather than
        // adding one.
        unsubscribe();

        final JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        // One random UUID serves as both the listener key and the request id, which ties the SDK's
        // replies for this request to this listener.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(final JsonResponse response, final String requestId) {
                // Responses through onExecute go to the list handler and the caller's callback;
                // those through onResponse go to the change handler, whose events reach the init
                // callback.
                onRetrieveAgentsResponse(response, callback);
            }

            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                onAgentsSubscriptionUpdate(response);
            }
        });
        request.setRequestId(subscribeId);
        request.setObjectId(userObject.getObjectId());
        // The subscribe flag together with the "agents" property asks for the agent list, and the
        // request is sent as a long request rather than a one-shot one.
        request.setSubscribe(true);
        request.addDataItem("property", "agents");
        Log.i(TAG, "subscribeAgents(), req={}", request);
        binderSdk.sendLongRequest(request);
    }

    @Override
    public void setPasscode(final XeAgent agent, final String passcode) {
        // Both checks return before anything is sent, and the caller is told nothing beyond the
        // warning log.
        if (StringUtils.isEmpty(passcode)) {
            Log.w(TAG, "<passcode> cannot be empty!");
            return;
        }
        if (agent == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }

        final JsonRequest request = new JsonRequest("AGENT_REQUEST_SET_PASSCODE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(agent.getId());
        request.setObjectId(agent.getObjectId());
        request.addDataItem("passcode", passcode);
        // the request carries the passcode, so only the agent id is logged
        Log.i(TAG, "setPasscode(), agentId={}", agent.getId());
        // The reply is only logged; no result reaches the caller.
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                Log.i(TAG, "setPasscode(), response={}", response);
            }
        });
    }

    @Override
    public void clearPasscode(final XeAgent agent) {

    }

    @Override
    public void listAgentRootFolder(final XeAgent agent, final OnListAgentRootFolderCallback listener) {
        // A null agent returns without sending a request or calling the listener.
        if (agent == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }

        final JsonRequest request = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(agent.getId());
        request.setObjectId(agent.getObjectId());
        Log.i(TAG, "listAgentRootFolder(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                // On success the listener gets back the same agent it asked about, not data from
                // the response; on failure it gets the error code and description.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (listener != null) {
                        listener.onListAgentRootFolderRequestSuccess(agent);
                    }
                } else {
                    if (listener != null) {
                        listener.onListAgentRootFolderRequestFailed(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void refreshAgentRootFolder(final XeAgent agent) {

    }

    @Override
    public void listFolder(final Entry entry, final OnListFolderCallback listener) {
        if (entry == null) {
            Log.w(TAG, "<entry> cannot be null!");
            return;
        }

        // Same request type as listAgentRootFolder, but the item and object ids come from the
        // entry instead of an agent.
        final JsonRequest request = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(entry.getId());
        request.setObjectId(entry.getObjectId());
        Log.i(TAG, "listFolder(), req={}", request);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(final JsonResponse response, final String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (listener != null) {
                        listener.onListFolderRequestSuccess(entry);
                    }
                } else {
                    if (listener != null) {
                        listener.onListFolderRequestFailed(response.getErrorCode(),
                                response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void refreshFolder(final XeAgent agent, final Entry entry) {

    }

    @Override
    public void importEntryTo(final XeAgent agent, final Entry entry, final String destBinderId,
                              final Interactor.Callback<Void> callback) {
        // Each check returns before sending and without calling the callback, so a caller waiting
        // on it gets no answer.
        if (agent == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }

        final JsonRequest request = new JsonRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(agent.getId());
        request.setObjectId(agent.getObjectId());
        // The item id names the agent, and the destination binder and the entry travel as data
        // items.
        request.addDataItem("board_id", destBinderId);
        request.addDataItem("entry_id", entry.getId());
        Log.i(TAG, "importEntryTo(), req={}", request);
        // The callback takes Void, and ResponseUtils.responseWithNull supplies the listener that
        // turns the reply into it.
        binderSdk.sendRequest(request, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void cleanup() {
        // Only the subscription is ended; the agent map, user object and callback stay as they
        // were.
        unsubscribe();
    }

    // The agents keyed by agent id
    private Map<String, XeAgent> agentsById = new HashMap<>();

    // The user object the agents belong to
    private UserObject userObject;

    // The subscription id
    private String subscribeId;

    /**
     * Fetched from SdkFactory when the instance is created and used for every request and
     * listener.
     */
    private MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    /**
     * Set by init and used only for subscription change events; it may be null, and every use
     * checks for that.
     */
    private OnXeAgentCallback callback;
}
