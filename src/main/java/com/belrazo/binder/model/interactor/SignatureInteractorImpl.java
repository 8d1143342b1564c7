/*
 * Builds JSON requests for the binder SDK that create, change, transfer and inspect e-signature
 * items, and tracks the attachment references of one signature file. Most methods follow the same
 * pattern: a JsonRequest with a fresh random request id, the binder id as object id and usually
 * the signature id as item id, optional fields, a log line, then sendRequest with the caller's
 * callback. The reference part is stateful. init stores the file and the change callback,
 * subscribeReferences registers a listener and sends a long subscribe request, and the two
 * handlers share referenceMap so a reference keeps the same object across the initial list and
 * later change pushes. cleanup unregisters the listener.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DueConfig;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.ReplaceDDRData;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.FlowStepTemplate;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one signature file at a time for the subscription methods; every other
 * method takes its target as arguments and does not read the stored file.
 */
public class SignatureInteractorImpl implements SignatureInteractor {
    private static final String logTag = "SignatureInteractorImpl";
    private final MxBinderSdk binderSdk;
    /**
     * Cache of reference entities keyed by reference id, shared by the initial-list handler and
     * the change handler. A reference seen in both keeps the same object, and DELETE pushes remove
     * entries here.
     */
    private Map<String, BinderReference> referenceMap = new HashMap<>();
    /**
     * Id of the active subscribe listener, or null when none; subscribeReferences also uses it as
     * the request id of the subscribe request.
     */
    private String subscribeListenerId;
    /**
     * Set by init; subscribeReferences refuses to run without it, and both reference handlers copy
     * its object id into newly created references.
     */
    private SignatureFile signatureFile;
    /**
     * Receives the created/updated/deleted batches from handleReferencesUpdate; may be null, in
     * which case the cache is still updated.
     */
    private SignatureInteractor.OnSignatureCallback signatureCallback;

    /**
     * The SDK is taken once here, although a few methods below fetch it from SdkFactory again at
     * send time.
     */
    public SignatureInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
    }

    /**
     * Turns the subscribe listener's onExecute result into a list for the caller. Each returned id
     * is looked up in or added to referenceMap, and only references whose getFiles() is non-empty
     * are passed on, sorted by sequence. A null response only logs, so the callback is never
     * invoked in that case; a failed response goes to onError with the server's code and
     * description.
     */
    private void handleReferencesResponse(JsonResponse resp,
                                           Callback<List<BinderReference>> callback) {
        if (resp == null) {
            Log.w(logTag, "handleReferencesResponse(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> referenceList = new ArrayList<>();
            JsonResponseData resData = resp.getDatas();
            List<JsonResponseData> refsList;
            if (resData != null && (refsList = resData.datasWithKey("references")) != null) {
                for (JsonResponseData ref : refsList) {
                    String refId = ref.stringValueWithKey("id");
                    BinderReference binderReference = referenceMap.get(refId);
                    // First sighting of an id creates a bare entity holding just the id and the
                    // owning binder id; later lookups reuse it.
                    if (binderReference == null) {
                        binderReference = new BinderReference();
                        binderReference.setId(refId);
                        // Relies on init having stored signatureFile; subscribeReferences checks
                        // this before any response can arrive.
                        binderReference.setObjectId(signatureFile.getObjectId());
                        referenceMap.put(refId, binderReference);
                    }

                    List<EntityBase> files = binderReference.getFiles();
                    // References without files stay cached but are left out of the list, so the
                    // list can be shorter than the response's references array.
                    if (files != null && !files.isEmpty()) {
                        referenceList.add(binderReference);
                    }
                }
            }

            // Long.compare orders ascending without the overflow a subtraction could cause;
            // sequences 7, 3, 12 come out as 3, 7, 12.
            Collections.sort(referenceList, (r1, r2) -> Long.compare(r1.getSequence(), r2.getSequence()));

            if (callback != null) {
                callback.onCompleted(referenceList);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Handles pushes from the subscribe listener's onResponse. Each entry's operation routes it:
     * ADD reuses or creates the cached entity, UPDATE is reported only for ids already cached, and
     * DELETE removes the id from the cache and reports the removed entity. Failed responses are
     * dropped without any callback.
     */
    private void handleReferencesUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(logTag, "handleReferencesUpdate(), no response content!");
            return;
        }

        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<BinderReference> referencesCreated = new ArrayList<>();
            List<BinderReference> referencesUpdated = new ArrayList<>();
            List<BinderReference> referencesDeleted = new ArrayList<>();
            JsonResponseData resData = resp.getDatas();
            List<JsonResponseData> refsList;
            if (resData != null && (refsList = resData.datasWithKey("references")) != null) {
                for (JsonResponseData ref : refsList) {
                    String refId = ref.stringValueWithKey("id");
                    String op = ref.stringValueWithKey("operation");
                    BinderReference binderReference;
                    // Comparing against the literal first means a missing operation (null) or any
                    // other value matches no branch and the entry is ignored.
                    if ("ADD".equals(op)) {
                        binderReference = referenceMap.get(refId);
                        if (binderReference == null) {
                            binderReference = new BinderReference();
                            binderReference.setId(refId);
                            binderReference.setObjectId(signatureFile.getObjectId());
                            referenceMap.put(refId, binderReference);
                        }
                        referencesCreated.add(binderReference);
                    } else if ("UPDATE".equals(op)) {
                        binderReference = referenceMap.get(refId);
                        // An UPDATE for an id never listed or added is dropped instead of creating
                        // an entity.
                        if (binderReference != null) {
                            referencesUpdated.add(binderReference);
                        }
                    } else if ("DELETE".equals(op)) {
                        // remove returns the cached object, so listeners receive the same instance
                        // they got earlier, and a repeated DELETE for the same id reports nothing.
                        binderReference = referenceMap.remove(refId);
                        if (binderReference != null) {
                            referencesDeleted.add(binderReference);
                        }
                    }
                }
            }

            // Batches are delivered in the fixed order created, updated, deleted, and an empty
            // batch produces no call.
            if (signatureCallback != null) {
                if (!referencesCreated.isEmpty()) {
                    signatureCallback.onAttachmentsCreated(referencesCreated);
                }
                if (!referencesUpdated.isEmpty()) {
                    signatureCallback.onAttachmentsUpdated(referencesUpdated);
                }
                if (!referencesDeleted.isEmpty()) {
                    signatureCallback.onAttachmentsDeleted(referencesDeleted);
                }
            }
        }
    }

    /**
     * Unregisters the current listener and forgets its id, so the next subscribeReferences starts
     * from no listener; a null or empty id means there is nothing to undo.
     */
    private void clearSubscription() {
        if (!TextUtils.isEmpty(subscribeListenerId)) {
            binderSdk.unregisterSubscribeListener(subscribeListenerId);
            subscribeListenerId = null;
        }
    }

    /**
     * Must run before subscribeReferences. It only replaces the stored file and callback;
     * referenceMap and any existing subscription are left as they are.
     */
    @Override
    public void init(SignatureFile signatureFile,
                     OnSignatureCallback callback) {
        this.signatureFile = signatureFile;
        this.signatureCallback = callback;
    }

    /**
     * Unregisters the listener the same way clearSubscription does; the stored file, callback and
     * reference cache are kept.
     */
    @Override
    public void cleanup() {
        if (!StringUtils.isEmpty(subscribeListenerId)) {
            binderSdk.unregisterSubscribeListener(subscribeListenerId);
            subscribeListenerId = null;
        }
    }

    /**
     * Copies a signature from one binder to another; the request is addressed to the source
     * binder. On success a non-empty signature_id yields a new SignatureFile carrying only the
     * target binder id and the new id; an empty id yields onCompleted(null); failure goes to
     * onError. A null callback is tolerated on every path.
     */
    @Override
    public void copySignatureFile(String fromBinderId, String toBinderId, String signatureId,
                                  boolean isTemplate, Callback<SignatureFile> callback) {
        JsonRequest req = new JsonRequest("COPY_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(fromBinderId);
        req.addDataItem("signature_id", signatureId);
        req.addDataItem("to_board_id", toBinderId);
        req.addDataItem("is_template", isTemplate);

        Log.i(logTag, "copySignatureFile, req={}", req);
        binderSdk.sendRequest(req, (resp, noUse) -> {
            Log.i(logTag, "copySignatureFile, response={}", resp);
            if (resp.isRequestSuccess()) {
                // Reads the data block directly once the request succeeded, so a successful
                // response is expected to carry one.
                String newSignatureId = resp.getDatas().stringValueWithKey("signature_id");
                if (!StringUtils.isEmpty(newSignatureId)) {
                    SignatureFile newSignatureFile = new SignatureFile();
                    newSignatureFile.setObjectId(toBinderId);
                    newSignatureFile.setId(newSignatureId);
                    if (callback != null) {
                        callback.onCompleted(newSignatureFile);
                    }
                } else {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }
            } else {
                if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Both lists are sent unchanged and in the caller's order; the emails go under signees and the
     * user ids under user_ids.
     */
    @Override
    public void updateSignatureSigner(String binderId, String esignId,
                                      List<String> orderedEmails, List<String> orderedUserIds,
                                      Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.setItemId(esignId);
        req.addDataItem("signees", orderedEmails);
        req.addDataItem("user_ids", orderedUserIds);
        Log.i(logTag, "updateSignatureSigner, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Removes signees from the signature identified by signatureFile. The guards below return
     * without calling the callback, so a caller waiting on it gets no answer for an empty id list
     * or a null file.
     */
    @Override
    public void deleteSigner(List<String> idList, SignatureFile signatureFile,
                             Callback<Void> callback) {
        if (idList == null || idList.isEmpty()) {
            Log.w(logTag, "deleteSigner: <signees> cannot be empty!");
            return;
        }

        if (signatureFile == null) {
            Log.w(logTag, "deleteSigner: < file> cannot be null!");
            return;
        }

        JsonRequest req = new JsonRequest("DELETE_SIGNATURE_SIGNEE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureFile.getId());
        req.setObjectId(signatureFile.getObjectId());
        req.addDataItem("signees", idList);

        Log.i(logTag, "deleteSigner: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Deletes page elements by id. The list is still checked for null despite the annotation, and
     * an empty or null list returns without sending or calling back. Ids are sent in list order.
     */
    @Override
    public void deleteSignatureElements(String binderId, String esignId,
                                        @NonNull List<BinderPageElement> binderPageElements,
                                        Callback<Void> callback) {
        if (binderPageElements == null || binderPageElements.isEmpty()) {
            Log.w(logTag, "deleteSignatureElements(), <elements> cannot be empty!");
            return;
        }
        JsonRequest req = new JsonRequest("DELETE_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(esignId);
        req.setObjectId(binderId);
        List<String> pageElementIds = new ArrayList<>();
        for (BinderPageElement pageElement : binderPageElements) {
            pageElementIds.add(pageElement.getId());
        }
        req.addDataItem("elements", pageElementIds);

        Log.i(logTag, "deleteSignatureElements(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Uses the same UPDATE_BOARD_SIGNATURE command as updateSignatureFile but carries only the two
     * fixed status values; signatureFile must be non-null since its ids are read directly.
     */
    @Override
    public void markAsCompleted(SignatureFile signatureFile, Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("detail_status", 50);
        req.addDataItem("status", 30);

        Log.i(logTag, "makeAsCompleted(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends one UPDATE_BOARD_SIGNATURE carrying the signature's editable settings. Nullable
     * Boolean parameters act as three-state switches: null leaves the key out of the request,
     * while true or false is sent. Plain boolean feed flags are added only when true. The
     * preparation block and the agent-config block depend on each other through enablePreparation.
     */
    @Override
    public void updateSignatureFile(@NonNull SignatureFile signatureFile, String name,
                                    String description, @Nullable DueConfig dueConfig,
                                    @Nullable Boolean excludeWeekends,
                                    boolean isTemplate, boolean signByOrder, boolean needFeed,
                                    boolean forceReopenEvent, @Nullable Boolean hasCustomFolder, @Nullable String customFolderName,
                                    boolean enablePreparation, String preparerId, String preparerTeamId,
                                    boolean isSignatureReadyForSign, boolean hasNewChanges, Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        // An empty name is left out, but description below is added unconditionally, so an empty
        // description is sent as given.
        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }

        req.addDataItem("description", description);
        // Due date and timeframe travel together and only when a DueConfig is supplied.
        if (dueConfig != null) {
            Log.d(logTag, "updateSignatureFile: due config changed");
            req.addDataItem("due_date", dueConfig.getDueDate());
            req.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
        }

        if (excludeWeekends != null) {
            Log.d(logTag, "updateSignatureFile: exclude weekends option changed");
            req.addDataItem("exclude_weekends", excludeWeekends);
        }

        req.addDataItem("is_template", isTemplate);
        req.addDataItem("sign_by_order", signByOrder);
        // A false flag omits the key entirely rather than sending false.
        if (needFeed) {
            req.addDataItem("force_generate_feed", Boolean.TRUE);
        }

        if (forceReopenEvent) {
            req.addDataItem("force_generate_reopen_feed", Boolean.TRUE);
        }

        if (hasCustomFolder != null) {
            req.addDataItem("has_custom_folder", hasCustomFolder);
        }

        if (!TextUtils.isEmpty(customFolderName)) {
            req.addDataItem("custom_folder_name", customFolderName);
        }

        // enable_preparation is always sent. When enabled, each editor id goes out only if
        // non-empty; when disabled, both editor ids are sent as empty strings whatever was passed.
        // Example: enablePreparation false with preparerId "u1" sends editor_user_id "".
        req.addDataItem("enable_preparation", enablePreparation);
        if (enablePreparation) {
            if (!TextUtils.isEmpty(preparerId))
                req.addDataItem("editor_user_id", preparerId);
            if (!TextUtils.isEmpty(preparerTeamId))
                req.addDataItem("editor_team_id", preparerTeamId);
        } else {
            req.addDataItem("editor_user_id", "");
            req.addDataItem("editor_team_id", "");
        }
        // is_prepare_ready is always sent, and it also feeds the status decision further down.
        req.addDataItem("is_prepare_ready", isSignatureReadyForSign);

        // add runtime config
        List<BinderTransaction.AgentConfig> agentConfigs = signatureFile.getActionAgentConfigs();
        // Full agent configs, serialized by each config's toJson, are sent only when preparation
        // is on and there are new changes. In this branch getActionAgentConfigs() must return a
        // non-null list; an empty list sends an empty array.
        if (enablePreparation && hasNewChanges) {
            JSONArray actionAgentList = new JSONArray();
            if (!agentConfigs.isEmpty()) {
                for (BinderTransaction.AgentConfig agent : agentConfigs) {
                    actionAgentList.put(agent.toJson());
                }
            }
            req.addDataItem("action_agent_configs", actionAgentList);
        } else {
            // otherwise only the sequences are sent, with an empty agent_config each
            JSONArray bwCompActionAgentList = new JSONArray();
            // A null or empty list sends an empty array. Example: configs with sequences 1 and 2
            // send [{"sequence":1,"agent_config":""},{"sequence":2,"agent_config":""}]. If a put
            // fails, the warning is logged and the partly filled object is still appended.
            if (agentConfigs != null && !agentConfigs.isEmpty()) {
                for (BinderTransaction.AgentConfig agent : agentConfigs) {
                    JSONObject agentConfig = new JSONObject();
                    try {
                        agentConfig.put("sequence", agent.getSequence());
                        agentConfig.put("agent_config", "");
                    } catch (JSONException e) {
                        Log.w(logTag, "toJson: {}", e.getMessage());
                    }
                    bwCompActionAgentList.put(agentConfig);
                }
            }
            req.addDataItem("action_agent_configs", bwCompActionAgentList);
        }

        // The extra status is added only when preparation is being switched off on a file that had
        // it enabled and the signature is not marked ready. Example: isPreparationEnabled() true,
        // enablePreparation false, isSignatureReadyForSign false adds status; the same with
        // isSignatureReadyForSign true does not.
        if (!isSignatureReadyForSign && !enablePreparation && signatureFile.isPreparationEnabled()) {
            req.addDataItem("status", 20);
        }

        Log.i(logTag, "updateSignatureFile: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Moves the signing action of one signee to another user or team through TRANSFER_ACTIONS. The
     * esigns array holds one entry with the signature id and the single signee id. Each from/to
     * user or team field is sent only when non-empty, so the caller decides which side is a user
     * and which is a team.
     */
    @Override
    public void setSigner(@NonNull String binderId,
                          @NonNull String esignId,
                          @NonNull BinderSignee signee,
                          String currUserId,
                          String signerId,
                          String fromTeamId,
                          String toTeamId,
                          boolean suppressFeed,
                          @Nullable Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);

        // The JSON body is built before any other field. A failure reports the local code 2022
        // through onError and returns before anything is sent.
        JSONArray esigns = new JSONArray();
        try {
            JSONObject esign = new JSONObject();
            esign.put("item_id", esignId);
            JSONArray signees = new JSONArray();
            signees.put(signee.getId());
            esign.put("signees", signees);
            esigns.put(esign);
        } catch (JSONException e) {
            Log.w(logTag, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        if (!TextUtils.isEmpty(currUserId)) {
            req.addDataItem("from_user", currUserId);
        }
        if (!TextUtils.isEmpty(signerId)) {
            req.addDataItem("to_user", signerId);
        }
        if (!TextUtils.isEmpty(fromTeamId)) {
            req.addDataItem("from_team", fromTeamId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            req.addDataItem("to_team", toTeamId);
        }
        req.addDataItem("esigns", esigns);
        // suppressFeed goes in as an option item rather than a data item, under the key string the
        // server expects.
        req.addOptionItem("supress_feed", suppressFeed);
        Log.d(logTag, "setSigner(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Reuses TRANSFER_ACTIONS to hand over the editor role; is_transfer_editor distinguishes it
     * from setSigner. The esign entry carries only the item id and no signees.
     */
    @Override
    public void setEditor(@NonNull String binderId,
                          @NonNull String itemId,
                          @NonNull BinderMember currentEditor,
                          @NonNull String toUserId,
                          @NonNull String toTeamId,
                          @NonNull Boolean suppressFeed,
                          Callback<Void> callback) {
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // The current editor is described by exactly one field: team id for a team member, user id
        // otherwise.
        if (currentEditor.isTeam()) {
            req.addDataItem("from_team", currentEditor.getTeamId());
        } else {
            req.addDataItem("from_user", currentEditor.getUserId());
        }
        if (!TextUtils.isEmpty(toUserId)) {
            req.addDataItem("to_user", toUserId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            req.addDataItem("to_team", toTeamId);
        }

        req.addOptionItem("supress_feed", suppressFeed);
        req.addDataItem("is_transfer_editor", Boolean.TRUE);

        // Built after the other fields but still before sending, so a JSON failure calls onError
        // with 2022 and nothing goes out.
        JSONArray esigns = new JSONArray();
        try {
            JSONObject esign = new JSONObject();
            esign.put("item_id", itemId);
            esigns.put(esign);
        } catch (JSONException e) {
            Log.w(logTag, "compose JSON error", e);
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }
        req.addDataItem("esigns", esigns);

        Log.d(logTag, "setEditor(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends only due_date. updateSignatureFile covers the same field together with the due
     * timeframe through DueConfig.
     */
    @Override
    @Deprecated
    public void updateSignatureDueDate(@NonNull BinderFile signatureFile,
                                       long dueDate, @Nullable Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("due_date", dueDate);

        Log.i(logTag, "updateSignatureFile: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Unlike updateSignatureFile, both name and description are optional here. With both empty,
     * the request still goes out carrying only the two ids.
     */
    @Override
    public void updateSignatureTitle(@NonNull BinderFile signatureFile, String title,
                                     String description, @Nullable Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        if (!StringUtils.isEmpty(title)) {
            req.addDataItem("name", title);
        }
        if (!StringUtils.isEmpty(description)) {
            req.addDataItem("description", description);
        }

        Log.i(logTag, "updateSignatureFileTitle: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * orderedEmails is passed through as the signees array without checks; the SDK is fetched from
     * SdkFactory at send time instead of the stored field.
     */
    @Override
    public void createSignees(SignatureFile signatureFile, JSONArray orderedEmails,
                              Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_SIGNEES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(signatureFile.getId());
        req.setObjectId(signatureFile.getObjectId());
        req.addDataItem("signees", orderedEmails);
        Log.i(logTag, "createSignee: req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Attaches an existing binder file to the signature by its id. The overload below uploads a
     * local file instead.
     */
    @Override
    public void createReplyReference(@NonNull SignatureFile signatureFile,
                                     @NonNull BinderFile source,
                                     @Nullable Callback<Void> callback) {
        JsonRequest req = new JsonRequest("CREATE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("file_id", source.getId());
        Log.d(logTag, "createReplyReferences, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Uploads a local file as an attachment; the file name is sent only when non-empty.
     */
    @Override
    public void createReplyReference(@NonNull SignatureFile signatureFile,
                                     @NonNull String localFilePath,
                                     @Nullable String fileName,
                                     @Nullable Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPLOAD_SIGNATURE_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("file_path", localFilePath);
        if (!TextUtils.isEmpty(fileName)) {
            req.addDataItem("file_name", fileName);
        }

        Log.d(logTag, "createReplyReference, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Deletes attachments by id, sent in list order. An empty list is not rejected, so the request
     * goes out with an empty references array.
     */
    @Override
    public void deleteReferences(@NonNull SignatureFile signatureFile,
                                 @NonNull List<BinderReference> removedReferences,
                                 @Nullable Callback<Void> callback) {

        List<String> referenceIds = new ArrayList<>(removedReferences.size());
        for (BinderReference ref : removedReferences) {
            referenceIds.add(ref.getId());
        }

        JsonRequest req = new JsonRequest("DELETE_SIGNATURE_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addDataItem("references", referenceIds);

        Log.d(logTag, "deleteReferences, req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Needs init first; without a stored file it logs and returns without calling back. Any
     * previous listener is removed so one instance holds at most one subscription. The listener is
     * registered before sendLongRequest, so it is in place when results arrive. Its onExecute path
     * delivers the sorted list to callback, and its onResponse path feeds change pushes to
     * signatureCallback.
     */
    @Override
    public void subscribeReferences(Callback<List<BinderReference>> callback) {
        if (signatureFile == null) {
            Log.e(logTag, "mSignatureFile is null, need init()");
            return;
        }
        clearSubscription();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        subscribeListenerId = UUID.randomUUID().toString();

        binderSdk.registerSubscribeListener(subscribeListenerId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String token) {
                handleReferencesResponse(resp, callback);
            }

            @Override
            public void onResponse(JsonResponse resp, String token) {
                handleReferencesUpdate(resp);
            }
        });

        // The request id is set to the listener id, tying this request to the listener registered
        // above.
        req.setRequestId(subscribeListenerId);
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.setSubscribe(true);
        req.addDataItem("property", "references");
        Log.d(logTag, "subscribeReferences(), req={}", req);
        // A long request has no per-call callback; all results come back through the registered
        // listener.
        binderSdk.sendLongRequest(req);
    }

    /**
     * The target signature is identified by binder id and signature sequence rather than by item
     * id. The source is given by binder id, file spath and sequence. Feed generation is always
     * suppressed.
     */
    @Override
    public void replacePages(String fromBinderId, String fromFileSpath, long fromSequence,
                             SignatureFile toSignatureFile,
                             Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REPLACE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(toSignatureFile.getObjectId());
        req.addDataItem("from_board_id", fromBinderId);
        req.addDataItem("from_file_spath", fromFileSpath);
        req.addDataItem("from_signature_sequence", fromSequence);
        req.addDataItem("to_signature_sequence", toSignatureFile.getSequence());
        req.addOptionItem("supress_feed", Boolean.TRUE);

        Log.d(logTag, "replacePages, req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Sends one BATCH_UPDATE_PAGE_ELEMENTS with up to four sections (ADD, UPDATE, DELETE, ddrs),
     * each omitted when its list is null or empty. putOpt skips null values, so absent fields are
     * left out. A JSONException drops only the section being built; the others are still sent.
     * isDraft goes out as is_submit_draft.
     */
    @Override
    public void updatePageElements(SignatureFile signatureFile,
                                   List<PageElement> addPageElementList,
                                   List<PageElement> updatePageElementList,
                                   List<PageElement> deletePageElementList,
                                   List<ReplaceDDRData> updateDrrList,
                                   boolean isDraft,
                                   Callback<List<PageElement>> callback) {
        JsonRequest req = new JsonRequest("BATCH_UPDATE_PAGE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.addDataItem("signature_id", signatureFile.getId());
        req.addOptionItem("supress_feed", Boolean.TRUE);
        req.addDataItem("is_submit_draft", isDraft);

        if (addPageElementList != null && !addPageElementList.isEmpty()) {
            try {
                JSONArray addPageElementArray = new JSONArray();
                for (PageElement pageElement : addPageElementList) {
                    JSONObject jsonALT = new JSONObject();
                    jsonALT.putOpt("page_id", pageElement.getPageId());
                    jsonALT.putOpt("svg_tag", pageElement.getSvg_tag());
                    jsonALT.putOpt("type", pageElement.getType());
                    // client_uuid lets the caller match each newly added element with the server
                    // id returned in the response.
                    jsonALT.putOpt("client_uuid", pageElement.getClientUuid());
                    jsonALT.putOpt("readonly", pageElement.isReadonly());

                    // A draft value is sent only when non-empty.
                    if (!TextUtils.isEmpty(pageElement.getDraftValue())) {
                        jsonALT.putOpt("draft_value", pageElement.getDraftValue());
                    }

                    addPageElementArray.put(jsonALT);
                }
                req.addDataItem("ADD", addPageElementArray);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }

        if (updatePageElementList != null && !updatePageElementList.isEmpty()) {
            try {
                JSONArray updatePageElementArray = new JSONArray();
                for (PageElement pageElement : updatePageElementList) {

                    JSONObject jsonALT = new JSONObject();
                    jsonALT.putOpt("page_id", pageElement.getPageId());
                    jsonALT.putOpt("element_id", pageElement.getElement_id());
                    jsonALT.putOpt("svg_tag", pageElement.getSvg_tag());
                    jsonALT.putOpt("type", pageElement.getType());
                    jsonALT.putOpt("readonly", pageElement.isReadonly());
                    // put instead of putOpt, so clear_draft_value is always present as true or
                    // false.
                    jsonALT.put("clear_draft_value", pageElement.isClearDraftValue());

                    updatePageElementArray.put(jsonALT);
                }
                req.addDataItem("UPDATE", updatePageElementArray);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }

        // Delete entries carry only the page id and element id.
        if (deletePageElementList != null && !deletePageElementList.isEmpty()) {
            try {
                JSONArray deletePageElementArray = new JSONArray();
                for (PageElement pageElement : deletePageElementList) {
                    JSONObject jsonALT = new JSONObject();
                    jsonALT.putOpt("page_id", pageElement.getPageId());
                    jsonALT.putOpt("element_id", pageElement.getElement_id());

                    deletePageElementArray.put(jsonALT);
                }
                req.addDataItem("DELETE", deletePageElementArray);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }

        if (updateDrrList != null && !updateDrrList.isEmpty()) {
            try {
                JSONArray updateDrrArray = new JSONArray();
                for (ReplaceDDRData ddr : updateDrrList) {
                    JSONObject jsonALT = new JSONObject();
                    jsonALT.putOpt("page_id", ddr.getPageId());
                    // A sequence of 0 counts as unset and is omitted, as is an empty id. Example:
                    // sequence 0, id "d1" sends page_id, id "d1" and value.
                    if (ddr.getDdrSequence() != 0) {
                        jsonALT.putOpt("sequence", ddr.getDdrSequence());
                    }
                    if (!TextUtils.isEmpty(ddr.getDdrUUId())) {
                        jsonALT.putOpt("id", ddr.getDdrUUId());
                    }
                    jsonALT.putOpt("value", ddr.getDdrValue());
                    updateDrrArray.put(jsonALT);
                }
                req.addDataItem("ddrs", updateDrrArray);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }

        Log.d(logTag, "updatePageElements, req={}", req);
        // With a null callback the response is only logged. On success each returned element
        // becomes a PageElement holding just the server item_id as element id and the client uuid,
        // in the order of the response's elements array.
        SdkFactory.getBinderSdk().sendRequest(req, (resp, noUse) -> {
            Log.d(logTag, "updatePageElements, response={}", resp);
            if (callback != null) {
                if (resp.isRequestSuccess()) {
                    JsonResponseData resData = resp.getDatas();
                    List<JsonResponseData> elements = resData.datasWithKey("elements");

                    List<PageElement> result = new ArrayList<>();
                    for (JsonResponseData item : elements) {
                        PageElement element = new PageElement();
                        element.setElement_id(item.stringValueWithKey("item_id"));
                        element.setClientUuid(item.stringValueWithKey("client_uuid"));
                        result.add(element);
                    }
                    callback.onCompleted(result);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * Sends one BATCH_UPDATE_SIGNATURE_SIGNEES with up to three sections, each omitted when its
     * list is null or empty and dropped alone if a JSONException occurs. Feed generation is always
     * suppressed.
     */
    @Override
    public void updateSigneeElements(SignatureFile signatureFile,
                                     List<SigneeElements> addSigneeList,
                                     List<SigneeElements> updateSigneeList,
                                     List<SigneeElements> deleteSigneeList, Callback<Void> callback) {
        JsonRequest req = new JsonRequest("BATCH_UPDATE_SIGNATURE_SIGNEES");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        req.addOptionItem("supress_feed", Boolean.TRUE);
        if (addSigneeList != null && addSigneeList.size() > 0) {
            //add request
            try {
                JSONArray addSignees = new JSONArray();
                for (SigneeElements addSignee : addSigneeList) {
                    JSONObject addSigneeELT = new JSONObject();
                    // New signees get user_id and team_id only when non-empty; order_number and
                    // the elements collection, wrapped in a JSONArray, are always passed to
                    // putOpt.
                    if (!TextUtils.isEmpty(addSignee.getUser_id())) {
                        addSigneeELT.putOpt("user_id", addSignee.getUser_id());
                    }
                    if (!TextUtils.isEmpty((addSignee.getTeamId()))) {
                        addSigneeELT.putOpt("team_id", addSignee.getTeamId());
                    }
                    addSigneeELT.putOpt("order_number", addSignee.getOrderNumber());
                    addSigneeELT.putOpt("elements", new JSONArray(addSignee.getElements()));
                    addSignees.put(addSigneeELT);
                }
                req.addDataItem("ADD", addSignees);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }

        if (updateSigneeList != null && updateSigneeList.size() > 0) {
            //update request
            try {
                JSONArray updateSignees = new JSONArray();
                for (SigneeElements updateSignee : updateSigneeList) {
                    JSONObject updateSigneeELT = new JSONObject();
                    updateSigneeELT.putOpt("signee_id", updateSignee.getSignee_id());
                    // A signee with a null or empty elements list gets clear_signee_elements true
                    // instead of an elements array. Example: an update with no elements clears
                    // that signee's assignments.
                    if (updateSignee.getElements() != null && updateSignee.getElements().size() > 0) {
                        updateSigneeELT.putOpt("elements", new JSONArray(updateSignee.getElements()));
                    } else {
                        updateSigneeELT.putOpt("clear_signee_elements", Boolean.TRUE);
                    }
                    if (!TextUtils.isEmpty(updateSignee.getUser_id())) {
                        updateSigneeELT.putOpt("user_id", updateSignee.getUser_id());
                    }
                    if (!TextUtils.isEmpty(updateSignee.getTeamId())) {
                        updateSigneeELT.putOpt("team_id", updateSignee.getTeamId());
                    }

                    // order_number is compared as a string, so an empty value leaves the signee's
                    // order out of the update.
                    if (!TextUtils.isEmpty(updateSignee.getOrderNumber())) {
                        updateSigneeELT.putOpt("order_number", updateSignee.getOrderNumber());
                    }

                    updateSignees.put(updateSigneeELT);
                }
                req.addDataItem("UPDATE", updateSignees);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }

        if (deleteSigneeList != null && deleteSigneeList.size() > 0) {
            //delete request
            try {
                JSONArray deleteSignees = new JSONArray();
                for (SigneeElements deleteSignee : deleteSigneeList) {
                    JSONObject deleteSigneeELT = new JSONObject();
                    // Delete entries carry only the signee id.
                    deleteSigneeELT.putOpt("signee_id", deleteSignee.getSignee_id());
                    deleteSignees.put(deleteSigneeELT);
                }
                req.addDataItem("DELETE", deleteSignees);
            } catch (JSONException e) {
                Log.d(logTag, "", e);
            }
        }
        Log.d(logTag, "updateSigneeElements, req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Updates a workflow step of the binder's last workflow, found through a BinderObject built
     * from binderId. Name and description are always sent. With suppressFeed true only the feed
     * option is added, and the parallel flag and template data are skipped entirely. Otherwise a
     * null inParallel counts as false, and a template adds its temporary binder, view token, esign
     * settings and preparer.
     */
    @Override
    public void updateWorkFlowStep(String binderId, String stepId,
                                   String stepName, String stepDesc, Boolean inParallel,
                                   FlowStepTemplate fromTemplate,
                                   @Nullable Boolean hasCustomFolder,
                                   @Nullable String customFolderName,
                                   boolean suppressFeed,
                                   boolean hasNewChanges,
                                   Callback<Void> callback) {
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        BinderObject binderObject = new BinderObject(binderId);
        req.setObjectId(binderId);
        req.setItemId(binderObject.getLastWorkflow().getId());
        req.addDataItem("step_id", stepId);
        req.addDataItem("name", stepName);
        req.addDataItem("description", stepDesc);
        if (suppressFeed) {
            req.addOptionItem("supress_feed", Boolean.TRUE);
        } else {
            req.addDataItem("is_parallel_with_prev_step", inParallel != null && inParallel);
            if (fromTemplate != null) {
                req.addDataItem("tmp_board_id", fromTemplate.getNewBinderId());
                req.addDataItem("tmp_board_view_token", fromTemplate.getNewViewToken());
                // The esign settings come from the template's new signature file and are sent as a
                // JSON string, not a nested object.
                JSONObject esign = new JSONObject();
                SignatureFile newSf = fromTemplate.getNewSignatureFile();

                try {
                    if (hasCustomFolder != null) {
                        esign.put("has_custom_folder", hasCustomFolder);
                    }
                    if (!TextUtils.isEmpty(customFolderName)) {
                        esign.put("custom_folder_name", customFolderName);
                    }
                    esign.put("name", newSf.getName());
                    esign.put("description", newSf.getDescription());
                    esign.put("due_date", newSf.getDueDate());
                    esign.put("due_in_timeframe", newSf.getDueInTimeframe());
                    esign.put("exclude_weekends", newSf.isExcludeWeekends());
                    esign.put("sequence", newSf.getSequence());

                    JSONArray signeesArray = new JSONArray();
                    List<BinderSignee> signees = newSf.getOrderedSignees();
                    for (BinderSignee s : signees) {
                        JSONObject sObj = new JSONObject();
                        sObj.put("sequence", s.getSequence());
                        UserObject actor = s.getActor();
                        // A signee whose actor has a non-empty user id is assigned by user;
                        // otherwise by team id. If there is no actor, org.json's put with a null
                        // value removes the key, leaving the entry with only its sequence.
                        String userId = actor != null ? actor.getUserId() : null;
                        if (!TextUtils.isEmpty(userId)) {
                            sObj.put("assignee_user_id", userId);
                        } else {
                            sObj.put("assignee_team_id", actor != null ? actor.getTeamId() : null);
                        }

                        signeesArray.put(sObj);
                    }
                    esign.putOpt("signees", signeesArray);
                    // add runtime config
                    List<BinderTransaction.AgentConfig> agentConfigs = fromTemplate.getActionAgentConfigs();
                    // Full agent configs go out only when the list exists, runtime editing is on,
                    // and the preparer exists and reports isPrepareAgent; every other case sends
                    // an empty array.
                    if (agentConfigs != null && fromTemplate.getRuntimeEditingEnable() && fromTemplate.getPreparer() != null && fromTemplate.getPreparer().isPrepareAgent()) {
                        JSONArray actionAgentList = new JSONArray();
                        if (!agentConfigs.isEmpty()) {
                            for (BinderTransaction.AgentConfig agent : agentConfigs) {
                                actionAgentList.put(agent.toJson());
                            }
                        }
                        esign.put("action_agent_configs", actionAgentList);
                    } else {
                        esign.put("action_agent_configs", new JSONArray());
                    }
                } catch (Exception e) {
                    Log.d(logTag, "", e);
                }

                req.addDataItem("esign", esign.toString());
                // enable_preparation mirrors the template's runtime-editing flag, which also
                // decides the editor fields below.
                req.addDataItem("enable_preparation", fromTemplate.getRuntimeEditingEnable());
                // the editor is the template's preparer, cleared when runtime editing is off
                UserObject preparer = fromTemplate.getPreparer();
                if (fromTemplate.getRuntimeEditingEnable() && preparer != null) {
                    // Only a BinderMember reporting isTeam is sent as a team editor; any other
                    // preparer is sent by user id.
                    if (preparer instanceof BinderMember && ((BinderMember) preparer).isTeam()) {
                        req.addDataItem("editor_team_id", preparer.getTeamId());
                    } else {
                        req.addDataItem("editor_user_id", preparer.getUserId());
                    }
                } else {
                    req.addDataItem("editor_team_id", "");
                    req.addDataItem("editor_user_id", "");
                }
                // is_prepare_ready takes the hasNewChanges argument.
                req.addDataItem("is_prepare_ready", hasNewChanges);
            }
        }

        Log.d(logTag, "updateFlowStep: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void resetSignatureStatus(SignatureFile signatureFile, Callback<Void> callback) {
        // Carries only the binder and signature ids; the reset itself is carried out by the
        // receiving side.
        JsonRequest req = new JsonRequest("RESET_SIGNATURE_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        Log.d(logTag, "resetSignatureStatus: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * A status of 0 means no status is sent, and the reopen-event flag is sent only when true.
     * Example: reopenEvent false with status 0 sends just the two ids.
     */
    @Override
    public void reopenSignatureFile(SignatureFile signatureFile, boolean reopenEvent, int status,
                                    Callback<Void> callback) {
        JsonRequest req = new JsonRequest("REOPEN_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.setItemId(signatureFile.getId());
        if (reopenEvent) {
            req.addDataItem("force_generate_reopen_event", Boolean.TRUE);
        }

        if (status != 0) {
            req.addDataItem("status", status);
        }
        Log.d(logTag, "reopenSignatureFile: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Updates one element through the LOCAL_ command, sending the svg tag, the signed flag and a
     * fixed request to suppress the updated event. The element's own id and object id address the
     * request.
     */
    @Override
    public void signElementForLocal(@NonNull BinderPageElement element, @NonNull String svgTag,
                                    boolean isSigned, Callback<Void> callback) {
        Log.i(logTag, "updateSignatureElement() called with: element = {}, svgTag = {}, isLocalSigned = {}, callback = {}", element, svgTag, isSigned, callback);
        JsonRequest req = new JsonRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(element.getObjectId());
        req.addDataItem("svg_tag", svgTag);
        req.addDataItem("is_signed", isSigned);
        req.addDataItem("suppress_updated_event", Boolean.TRUE);
        Log.i(logTag, "updateSignatureElement(), req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void assignSignatureElementTo(@NonNull BinderPageElement element, BinderSignee assignee, Callback<Void> callback) {
        // A null assignee logs and returns without calling back.
        if (assignee == null) {
            Log.w(logTag, "assignSignatureElementTo: no signee!");
            return;
        }

        JsonRequest req = new JsonRequest("ASSIGN_PAGE_SIGNATURE_ELEMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(element.getId());
        req.setObjectId(element.getObjectId());
        req.addDataItem("signee_id", assignee.getId());
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    /**
     * Addresses the action by the signature's sequence rather than its id. A null signee omits the
     * step sequence, and is_preparer is always sent.
     */
    @Override
    public void sendReminder(SignatureFile signatureFile, @Nullable BinderSignee signee, boolean isPreparer,
                             @Nullable Callback<Void> callback) {
        JsonRequest req = new JsonRequest("RESEND_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(signatureFile.getObjectId());
        req.addDataItem("action_sequence", signatureFile.getSequence());
        if (signee != null) {
            req.addDataItem("action_step_sequence", signee.getSequence());
        }
        req.addDataItem("is_preparer", isPreparer);

        Log.d(logTag, "sendReminder: req={}", req);
        binderSdk.sendRequest(req, ResponseUtils.responseWithNull(callback));

    }
}
