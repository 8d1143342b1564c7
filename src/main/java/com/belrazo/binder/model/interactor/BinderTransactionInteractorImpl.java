/*
 * Builds and sends the server requests that read and change one binder transaction: its base
 * fields, its steps and workflow step, its references, assignees, editor, reminders and status.
 * init supplies the transaction and an OnBinderTransactionCallback, and most request methods read
 * that transaction, so init has to run before them. Most methods fill a JsonRequest with the
 * transaction's object id and a fresh random request id, send it through the binder SDK and pass
 * the caller's Interactor.Callback along through ResponseUtils.responseWithNull. subscribeSteps
 * and subscribeReferences register SDK listeners under random ids, route pushed changes through
 * the step and reference handlers into the init callback, and keep those ids until cleanup
 * unregisters them. The reference handlers share referencesCache and the includeAllReferences
 * flag, so a reference object is reused by its id across the initial list and later updates.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DueConfig;
import com.belrazo.binder.model.ResponseUtils;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TxnResource;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.vo.FlowStepTemplate;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of a single transaction session. The transaction and callback come from init,
 * the subscription ids from the subscribe methods, and the reference cache from the reference
 * handlers. Nothing here is synchronized, so the handlers and the request methods all work on the
 * same fields without locking.
 */
public class BinderTransactionInteractorImpl implements BinderTransactionInteractor {
    private static final String TAG = "BinderTransactionInteractor";
    /**
     * Taken from SdkFactory once in the constructor and used for every send and subscription,
     * except the two createReference methods, which fetch the SDK from SdkFactory again.
     */
    private final MxBinderSdk sdk;
    /**
     * Set only by init. Most request methods read its object id, id or sequence without a null
     * check, so calling them before init fails.
     */
    private BinderTransaction transaction;
    /**
     * Random id shared by the steps listener and its RETRIEVE_LIST request. It is null when no
     * steps subscription is active, and cleanup unregisters it.
     */
    private String stepsSubscribeId;
    /**
     * Random id of the current references subscription. unsubscribeReferences and cleanup
     * unregister it and reset it to null before a new subscription replaces it.
     */
    private String referencesSubscribeId;
    /**
     * Receives the pushed step and attachment changes. It is separate from the per-call callbacks
     * that the request methods take.
     */
    private OnBinderTransactionCallback callback;
    /**
     * Maps a reference id to the BinderReference first built for it, so the initial list and later
     * ADD or UPDATE messages hand back the same instance. An entry is removed only by a DELETE
     * message, and nothing here clears the whole map.
     */
    private Map<String, BinderReference> referencesCache;
    /**
     * Decides whether the reference handlers keep references of every type or only those whose
     * getType() is 0 or 5. It is set on each subscribeReferences call.
     */
    private boolean includeAllReferences = false;

    public BinderTransactionInteractorImpl() {
        sdk = SdkFactory.getBinderSdk();
        referencesCache = new HashMap<>();
    }

    /**
     * Fill the request with flow steps
     */
    public static void fillFlowStepRequest(BinderTransaction transaction, JSONArray flowStepJsonArray) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            // The steps are sorted by ascending sequence before they are serialised, so the JSON
            // array lists them in sequence order whatever order getAllStepsData returns.
            List<BinderTransaction.Step> allStepsData = transaction.getAllStepsData();
            Collections.sort(allStepsData, (o1, o2) -> Long.compare(o1.getSequence(), o2.getSequence()));

            for (BinderTransaction.Step step : allStepsData) {
                JSONObject stepJson = new JSONObject();
                stepJson.put("sequence", step.getSequence());
                // order_number is sent as a string while sequence stays numeric.
                stepJson.put("order_number", String.valueOf(step.getOrderNumber()));
                // The user id is sent only when the assignee is neither a team nor carries a team
                // id. For example, a non-team member with team id "t1" still goes out as
                // assignee_team_id "t1". Each step carries exactly one of the two assignee keys.
                if (!step.getAssignee().isTeam() && TextUtils.isEmpty(step.getAssignee().getTeamId())) {
                    stepJson.put("assignee_user_id", step.getAssignee().getUserId());
                } else {
                    stepJson.put("assignee_team_id", step.getAssignee().getTeamId());
                }

                // step_group_id and agent_config are left out when they are empty, whereas actions
                // and type are always written.
                if (!TextUtils.isEmpty(step.getStepGroupId())) {
                    stepJson.put("step_group_id", step.getStepGroupId());
                }
                stepJson.put("actions", step.getActionsAsJson());
                stepJson.put("type", step.getTransactionStepType());
                if (!TextUtils.isEmpty(step.getTransactionStepAgentConfig())) {
                    stepJson.put("agent_config", step.getTransactionStepAgentConfig());
                }
                flowStepJsonArray.put(stepJson);
            }
        } catch (
                JSONException e) {
            // On a JSON error the loop stops. Steps already appended stay in flowStepJsonArray, so
            // the caller can receive a partial array with no error signal.
            Log.w(TAG, "", e);
        }


    }

    /**
     * Fill the request with group steps
     */
    public static void fillFlowStepGroupRequest(BinderTransaction transaction, JSONArray stepGroupJsonArray) {
        Log.d(TAG, "fillFlowStepRequest: ");
        try {
            // Each group serialises itself through toJson. This method catches any Exception, not
            // just JSONException, so an error stops the loop and leaves the groups already added
            // in the array.
            List<BinderTransaction.StepGroup> stepGroupList = transaction.getStepGroups();
            for (BinderTransaction.StepGroup group : stepGroupList) {
                stepGroupJsonArray.put(group.toJson());
            }
        } catch (Exception e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Turns one pushed steps message into lists of created, updated and deleted steps and reports
     * them to the init callback. A null response is only logged, and a non-success response is
     * ignored silently.
     */
    private void handleStepsUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleFoldersUpdate(), no response content!");
            return;
        }
        if (JsonResponse.ResponseCodeType.SUCCESS == response.getCodeType()) {
            List<BinderTransaction.Step> updatedSteps = new ArrayList<>();
            List<BinderTransaction.Step> createdSteps = new ArrayList<>();
            List<BinderTransaction.Step> deletedSteps = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Each entry under "steps" carries an id and an operation. Entries with any other
                // operation, or with none, are dropped.
                List<JsonResponseData> stepsList = data.datasWithKey("steps");
                if (stepsList != null) {
                    for (JsonResponseData step : stepsList) {
                        String id = step.stringValueWithKey("id");
                        // Each report gets a new Step built from the transaction's object id and
                        // the step id. These are not looked up from the transaction, so they carry
                        // only those two ids as constructed.
                        BinderTransaction.Step stepData = new BinderTransaction.Step(transaction.getObjectId(),
                                id);
                        String operation = step.stringValueWithKey("operation");
                        if ("ADD".equals(operation)) {
                            createdSteps.add(stepData);
                        } else if ("UPDATE".equals(operation)) {
                            updatedSteps.add(stepData);
                        } else if ("DELETE".equals(operation)) {
                            deletedSteps.add(stepData);
                        }
                    }
                }
            }

            // The callbacks fire in the order created, updated, deleted, and only for non-empty
            // lists. A message holding one ADD and one DELETE therefore produces two calls.
            if (callback != null) {
                if (!createdSteps.isEmpty()) {
                    callback.onTransStepsCreated(createdSteps);
                }
                if (!updatedSteps.isEmpty()) {
                    callback.onTransStepsUpdated(updatedSteps);
                }
                if (!deletedSteps.isEmpty()) {
                    callback.onTransStepsDeleted(deletedSteps);
                }
            }
        }
    }

    /**
     * Handles the initial reference list that the subscription delivers through onExecute. It
     * reuses or builds a reference per id, filters and sorts the results, then calls the
     * per-subscription callback. A null response is only logged and the callback is never called.
     */
    private void handleReferencesResponse(JsonResponse response, Interactor.Callback<List<BinderReference>> callback) {
        if (response == null) {
            Log.w(TAG, "handleReferencesResponse(), no response content!");
            return;
        }
        if (JsonResponse.ResponseCodeType.SUCCESS == response.getCodeType()) {
            List<BinderReference> references = new ArrayList<>();

            JsonResponseData data = response.getDatas();
            if (data != null) {
                // Each entry under "transaction_references" is handled by its id alone. The rest
                // of the entry is not read here.
                List<JsonResponseData> listData = data.datasWithKey("transaction_references");
                if (listData != null) {
                    for (JsonResponseData attachment : listData) {
                        String id = attachment.stringValueWithKey("id");
                        // A reference missing from the cache is built from its id and the
                        // transaction's object id. It enters the cache only when it passes the
                        // type filter, so filtered-out ids are rebuilt on every message.
                        BinderReference ref = referencesCache.get(id);
                        if (ref == null) {
                            ref = new BinderReference();
                            ref.setId(id);
                            ref.setObjectId(transaction.getObjectId());
                            if (includeAllReferences || ref.getType() == 0 ||
                                    ref.getType() == 5) {
                                referencesCache.put(id, ref);
                            }
                        }

                        // With includeAllReferences false, only types 0 and 5 go through. For
                        // example, entries of type 0, 5 and any other type yield just the first
                        // two.
                        if (!includeAllReferences && ref.getType() != 0 &&
                                ref.getType() != 5) {
                            continue;
                        }
                        // A reference that has no files is skipped in the initial list but stays
                        // cached. The update handler does not apply this file check.
                        List<EntityBase> files = ref.getFiles();
                        if (files == null || files.isEmpty()) {
                            continue;
                        }
                        references.add(ref);
                    }
                }
            }

            // The result is sorted by ascending sequence, so the callback receives references in
            // sequence order rather than in server order.
            Collections.sort(references, new Comparator<BinderReference>() {
                @Override
                public int compare(BinderReference r1, BinderReference r2) {
                    return Long.compare(r1.getSequence(), r2.getSequence());
                }
            });

            if (callback != null) {
                callback.onCompleted(references);
            }
        } else {
            // A non-success response reaches the callback as onError with the server's code and
            // description. In that case no list is delivered.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Handles the pushed reference changes that arrive through onResponse and reports them to the
     * init callback, not to the callback given to subscribeReferences. A non-success response is
     * dropped silently.
     */
    private void handleReferencesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleReferencesUpdate(), no response content!");
            return;
        }
        if (JsonResponse.ResponseCodeType.SUCCESS == response.getCodeType()) {
            List<BinderReference> createdReferences = new ArrayList<>();
            List<BinderReference> updatedReferences = new ArrayList<>();
            List<BinderReference> deletedReferences = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> listData = data.datasWithKey("transaction_references");
                if (listData != null) {
                    for (JsonResponseData attachment : listData) {
                        String id = attachment.stringValueWithKey("id");
                        String operation = attachment.stringValueWithKey("operation");
                        // ADD follows the same cache and type rules as the initial list but does
                        // not require files, so a reference with no files can be reported as
                        // created.
                        if ("ADD".equals(operation)) {
                            BinderReference ref = referencesCache.get(id);
                            if (ref == null) {
                                ref = new BinderReference();
                                ref.setId(id);
                                ref.setObjectId(transaction.getObjectId());
                                if (includeAllReferences || ref.getType() == 0 ||
                                        ref.getType() == 5) {
                                    referencesCache.put(id, ref);
                                }
                            }

                            // References of a filtered-out type are never cached, which means
                            // later UPDATE and DELETE messages for them find nothing and report
                            // nothing.
                            if (!includeAllReferences && (ref.getType() != 0 &&
                                    ref.getType() != 5)) {
                                continue;
                            }
                            createdReferences.add(ref);
                        } else if ("UPDATE".equals(operation)) {
                            // UPDATE reports the cached instance as it stands. The handler does
                            // not change the object itself.
                            BinderReference ref = referencesCache.get(id);
                            if (ref != null) {
                                updatedReferences.add(ref);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // DELETE removes the id from the cache, so a later ADD for the same id
                            // builds a fresh reference.
                            BinderReference ref = referencesCache.remove(id);
                            if (ref != null) {
                                deletedReferences.add(ref);
                            }
                        }
                    }
                }
            }

            // Attachment callbacks fire in the order created, updated, deleted, and each only when
            // its list is non-empty.
            if (callback != null) {
                if (!createdReferences.isEmpty()) {
                    callback.onAttachmentsCreated(createdReferences);
                }
                if (!updatedReferences.isEmpty()) {
                    callback.onAttachmentsUpdated(updatedReferences);
                }
                if (!deletedReferences.isEmpty()) {
                    callback.onAttachmentsDeleted(deletedReferences);
                }
            }

        }
    }

    /**
     * Unregisters the current references listener, if there is one, and clears its id so that a
     * second call does nothing.
     */
    private void unsubscribeReferences() {
        if (!StringUtils.isEmpty(referencesSubscribeId)) {
            sdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    @Override
    public void init(BinderTransaction transaction, OnBinderTransactionCallback callback) {
        // Both fields are simply replaced. Any subscriptions that are already active keep sending
        // to the handlers, which now read the new transaction and callback.
        this.transaction = transaction;
        this.callback = callback;
    }

    @Override
    public void subscribeSteps() {
        // A new random id on every call also serves as the request id, which ties the server's
        // responses to this listener.
        stepsSubscribeId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent, so it is already in place when a
        // response arrives. Pushed changes come in through onResponse, while onExecute is ignored.
        sdk.registerSubscribeListener(stepsSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                // do nothing
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleStepsUpdate(response);
            }
        });

        // Asks for the transaction's "steps" property, addressed by the transaction's object id
        // and item id, and sends it as a long request under the subscription id.
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(stepsSubscribeId);
        req.setItemId(transaction.getId());
        req.setObjectId(transaction.getObjectId());
        req.addDataItem("property", "steps");
        sdk.sendLongRequest(req);
    }

    @Override
    public void cleanup() {
        // Both subscriptions are unregistered and their ids reset to null. A repeated call, or a
        // call with no active subscription, therefore does nothing.
        if (!StringUtils.isEmpty(stepsSubscribeId)) {
            sdk.unregisterSubscribeListener(stepsSubscribeId);
            stepsSubscribeId = null;
        }

        if (!StringUtils.isEmpty(referencesSubscribeId)) {
            sdk.unregisterSubscribeListener(referencesSubscribeId);
            referencesSubscribeId = null;
        }
    }

    @Override
    public void updateExpirationDate(long dueDate, @Nullable Interactor.Callback<Boolean> callback) {
        // Changes only the due date. For example, dueDate 1700 becomes DueConfig(1700, 0) and is
        // sent as expiration_date 1700 with due_in_timeframe 0. Passing -1 here sends nothing and
        // completes with false.
        updateBaseObj(null, null, dueDate, null, null, false, null, null, false,
                false, false, null, null, null, callback);
    }

    /**
     * When customData is empty, no field marks the request as changed and isPrepareReady is false,
     * so the callback gets onCompleted(false) and no request is sent.
     */
    @Override
    public void updateCustomData(@Nullable String customData, @Nullable Interactor.Callback<Boolean> callback) {
        // dueDate -1 leaves the due date unchanged. An empty customData adds nothing.
        updateBaseObj(null, null, -1, null, null, false, customData, null, false,
                false, false, null, null,null, callback);
    }

    @Override
    public void updateBaseObj(String title, String subTitle, long dueDate, @Nullable Boolean hasCustomFolder,
                              @Nullable String customFolderName, boolean willCreateDefaultAttachmentFolder, String customData,
                              @Nullable UpdateStepsFunc updateStepsFunc, boolean forceGeneratingFeed,
                              boolean forceGeneratingReopenFeed, boolean isPrepareReady,
                              Boolean enablePreparation, UserObject editor, @Nullable Boolean enableDecline,
                              @Nullable Interactor.Callback<Boolean> callback) {
        // Passes status 0, which the full overload treats as "leave the status alone".
        updateBaseObj(title, subTitle, dueDate, 0, hasCustomFolder,
                customFolderName, willCreateDefaultAttachmentFolder, customData, updateStepsFunc, forceGeneratingFeed,
                forceGeneratingReopenFeed, isPrepareReady, enablePreparation, editor, enableDecline, callback);
    }

    @Override
    public void updateBaseObj(String title, String subTitle, long dueDate, int status, @Nullable Boolean hasCustomFolder,
                              @Nullable String customFolderName, boolean willCreateDefaultAttachmentFolder, String customData,
                              @Nullable UpdateStepsFunc updateStepsFunc, boolean forceGeneratingFeed,
                              boolean forceGeneratingReopenFeed, boolean isPrepareReady,
                              Boolean enablePreparation, UserObject editor, @Nullable Boolean enableDecline,
                              @Nullable Interactor.Callback<Boolean> callback) {
        // The -1 sentinel maps to a null DueConfig, which sends no due fields. Any other value,
        // including 0, is sent with a due_in_timeframe of 0.
        DueConfig config = null;
        if (dueDate != -1) {
            config = new DueConfig(dueDate, 0);
        }
        // This overload passes null as excludeWeekends, so the transaction's setting is kept.
        updateBaseObj(title, subTitle, config, null, status, hasCustomFolder,
                customFolderName, willCreateDefaultAttachmentFolder, customData, updateStepsFunc, forceGeneratingFeed,
                forceGeneratingReopenFeed, isPrepareReady, enablePreparation, editor, enableDecline, callback);
    }

    @Override
    public void updateBaseObj(String title, String subTitle, @Nullable DueConfig dueConfig,
                              @Nullable Boolean excludeWeekends, int status, @Nullable Boolean hasCustomFolder,
                              @Nullable String customFolderName, boolean willCreateDefaultAttachmentFolder,
                              @Nullable String customData, @Nullable UpdateStepsFunc updateStepsFunc,
                              boolean forceGeneratingFeed, boolean forceGeneratingReopenFeed,
                              boolean isPrepareReady, Boolean enablePreparation, UserObject preparer,
                              @Nullable Boolean enableDecline, @Nullable Interactor.Callback<Boolean> callback) {
        // Builds one UPDATE_TRANSACTION request. Each non-null, non-empty or true argument adds
        // its field and sets dataChanged. Fields that are always added, such as is_prepare_ready
        // and action_agent_configs, do not set it.
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        // Records whether anything worth sending was added. If it stays false and isPrepareReady
        // is false, the method returns without a network call.
        boolean dataChanged = false;

        if (title != null) {
            Log.d(TAG, "updateBaseObj: title changed");
            req.addDataItem("title", title);
            dataChanged = true;
        }

        if (subTitle != null) {
            Log.d(TAG, "updateBaseObj: description changed");
            req.addDataItem("sub_title", subTitle);
            dataChanged = true;
        }

        if (dueConfig != null) {
            Log.d(TAG, "updateBaseObj: due config changed");
            req.addDataItem("expiration_date", dueConfig.getDueDate());
            req.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
            dataChanged = true;
        }

        if (excludeWeekends != null) {
            Log.d(TAG, "updateBaseObj: exclude weekends option changed");
            req.addDataItem("exclude_weekends", excludeWeekends);
            dataChanged = true;
        }

        // Status 0 is omitted, so 0 cannot be sent as a real status through this method.
        if (status != 0) {
            Log.d(TAG, "updateBaseObj: set status");
            req.addDataItem("status", status);
            dataChanged = true;
        }

        if (hasCustomFolder != null) {
            req.addDataItem("has_custom_folder", hasCustomFolder);
            dataChanged = true;
        }

        // Only a non-null Boolean sends enable_decline, so false is sent explicitly while null
        // leaves the setting as it is.
        if (enableDecline != null) {
            req.addDataItem("enable_decline", enableDecline);
            dataChanged = true;
        }

        // An empty or null customFolderName is omitted, so this method cannot clear the folder
        // name.
        if (!TextUtils.isEmpty(customFolderName)) {
            req.addDataItem("custom_folder_name", customFolderName);
            dataChanged = true;
        }

        // Only true adds create_attachment_folder, so passing false never sends a false value.
        if (willCreateDefaultAttachmentFolder) {
            req.addDataItem("create_attachment_folder", true);
            dataChanged = true;
        }

        if (!TextUtils.isEmpty(customData)) {
            Log.d(TAG, "updateBaseObj: set custom data");
            req.addDataItem("custom_data", customData);
            dataChanged = true;
        }

        // is_prepare_ready is always sent with the value given. It does not set dataChanged, but a
        // true value alone is still enough to send the request.
        req.addDataItem("is_prepare_ready", isPrepareReady);

        // enable_preparation is sent only when it differs from the transaction's current
        // isPreparationEnabled. Passing the current value neither adds the field nor counts as a
        // change.
        if (enablePreparation != null && enablePreparation.booleanValue() != transaction.isPreparationEnabled()) {
            req.addDataItem("enable_preparation", enablePreparation);
            dataChanged = true;
        }

        // Full agent configs are sent only when enablePreparation is true, the transaction has
        // configs, and the preparer is an agent. In every other case each config's agent_config is
        // blanked.
        boolean needUpdateAgent = false;
        List<BinderTransaction.AgentConfig> configs = transaction.getActionAgentConfigs();
        if (configs != null) {
            if (enablePreparation != null && enablePreparation) {
                // For preparation update, only update if the preparer is agent
                if (preparer.isPrepareAgent()) {
                    JSONArray actionAgentConfigs = new JSONArray();
                    if (!configs.isEmpty()) {
                        // Iterator all configs and set it
                        for (BinderTransaction.AgentConfig config : configs) {
                            actionAgentConfigs.put(config.toJson());
                        }
                    }
                    req.addDataItem("action_agent_configs", actionAgentConfigs);
                    needUpdateAgent = true;
                }
            }
        }
        // Fallback path: for each config it sends an entry holding only its sequence and an empty
        // agent_config. With null or empty configs, an empty array is still sent. Neither branch
        // sets dataChanged.
        if (needUpdateAgent == false) {
            JSONArray actionAgentConfigs2 = new JSONArray();
            if (configs != null) {
                if (!configs.isEmpty()) {
                    // Clear the agent config of every action
                    for (BinderTransaction.AgentConfig config : configs) {
                        JSONObject agentConfigJson = new JSONObject();
                        try {
                            agentConfigJson.put("sequence", config.getSequence());
                            agentConfigJson.put("agent_config", "");
                        } catch (JSONException e) {
                            Log.w(TAG, "toJson: {}", e.getMessage());
                        }
                        actionAgentConfigs2.put(agentConfigJson);
                    }
                }
            }
            req.addDataItem("action_agent_configs", actionAgentConfigs2);
        }

        // Turning preparation off clears both editor ids, but only when the transaction has an
        // editor.
        if (enablePreparation != null && !enablePreparation && transaction.getEditor() != null) {
            req.addDataItem("editor_user_id", "");
            req.addDataItem("editor_team_id", "");
            dataChanged = true;
        } else if (enablePreparation != null && enablePreparation && preparer != transaction.getEditor()) {
            // A team BinderMember is sent as editor_team_id. Any other UserObject, including a
            // non-team member, is sent as editor_user_id.
            if (preparer instanceof BinderMember && ((BinderMember) preparer).isTeam()) {
                req.addDataItem("editor_team_id", preparer.getTeamId());
            } else {
                req.addDataItem("editor_user_id", preparer.getUserId());
            }
            dataChanged = true;
        }

        // Step changes are built only when isPrepareReady is false. updateStepsFunc fills the two
        // arrays and returns whether to use them.
        if (updateStepsFunc != null && !isPrepareReady) {
            JSONArray stepsArray = new JSONArray();
            JSONArray stepGroupsArray = new JSONArray();
            // Steps and step_groups are added only when non-empty. dataChanged is set whenever the
            // function returns true, even if both arrays come back empty.
            if (updateStepsFunc.buildStepsUpdateRequest(transaction, stepsArray, stepGroupsArray)) {
                if (stepsArray.length() > 0) {
                    req.addDataItem("steps", stepsArray);
                }
                if (stepGroupsArray.length() > 0) {
                    req.addDataItem("step_groups", stepGroupsArray);
                }
                // If no data object exists yet, an empty JSON object is put on the request before
                // it is sent.
                if (!req.hasData()) {
                    req.setData(new JSONObject());
                }
                dataChanged = true;
            }
        }

        Log.d(TAG, "updateBaseObj: forceGeneratingFeed={}", forceGeneratingFeed);
        // The two force flags are sent only when true, and each one alone is enough to send the
        // request.
        if (forceGeneratingFeed) {
            req.addDataItem("force_generate_feed", true);
            dataChanged = true;
        }

        if (forceGeneratingReopenFeed) {
            req.addDataItem("force_generate_reopen_feed", true);
            dataChanged = true;
        }

        // When nothing changed, the callback gets onCompleted(false) without a request. A null
        // callback means the method returns silently.
        if (!dataChanged && !isPrepareReady) {
            if (callback != null) {
                Log.d(TAG, "updateBaseObj: no data changed");
                callback.onCompleted(false);
            }
            return;
        }

        Log.d(TAG, "updateBaseObj: req={}", req);
        // On a reply, success maps to onCompleted(true) and failure to onError with the server's
        // code and description. With a null callback the reply is ignored.
        sdk.sendRequest(req, (resp, data) -> {
            Log.d(TAG, "updateBaseObj: resp={}", resp);
            if (callback == null) {
                return;
            }
            if (resp.isRequestSuccess()) {
                callback.onCompleted(true);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void updateFlowStep(WorkflowStep flowStep, String title, String subTitle, @Nullable DueConfig dueConfig,
                               @Nullable Boolean excludeWeekends, @Nullable Boolean hasCustomFolder,
                               @Nullable String customFolderName, Boolean isParallelWithPrevStep, FlowStepTemplate template,
                               boolean suppressFeed, boolean isPartialInputBoard, @Nullable Boolean enableDecline,
                               @Nullable Interactor.Callback<Void> callback) {
        // Updates the workflow step that holds this transaction. It is addressed by the step's
        // object id and workflow id, not by the transaction's item id.
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // A null flowStep falls back to the transaction's own workflow step, which then must not
        // be null.
        if (flowStep == null) {
            flowStep = transaction.getWorkflowStep();
        }
        req.setObjectId(flowStep.getObjectId());
        req.setItemId(flowStep.getWorkflowId());

        // step_id is always sent. name is sent only when the title is non-empty, while description
        // is always sent, even when it is null.
        req.addDataItem("step_id", flowStep.getId());
        if (!TextUtils.isEmpty(title)) {
            req.addDataItem("name", title);
        }
        req.addDataItem("description", subTitle);
        // With suppressFeed, only the feed option is added, and all of the transaction,
        // preparation and is_prepare_ready fields below are skipped.
        if (suppressFeed) {
            req.addOptionItem("supress_feed", true);
        } else {
            // A null isParallelWithPrevStep is sent as false.
            req.addDataItem("is_parallel_with_prev_step", isParallelWithPrevStep != null && isParallelWithPrevStep.booleanValue());

            // transJson collects the transaction changes and is sent as a JSON string under
            // "transaction". Unlike the step name, a non-null empty subTitle is still written,
            // which lets the subtitle be cleared.
            JSONObject transJson = new JSONObject();
            try {
                if (!TextUtils.isEmpty(title)) {
                    transJson.put("title", title);
                }
                if (subTitle != null) {
                    transJson.put("sub_title", subTitle);
                }
                if (dueConfig != null) {
                    transJson.put("expiration_date", dueConfig.getDueDate());
                    transJson.put("due_in_timeframe", dueConfig.getDueInTimeframe());
                }
                if (excludeWeekends != null) {
                    transJson.put("exclude_weekends", excludeWeekends);
                }

                if (hasCustomFolder != null) {
                    transJson.put("has_custom_folder", hasCustomFolder);
                }
                if (!TextUtils.isEmpty(customFolderName)) {
                    transJson.put("custom_folder_name", customFolderName);
                }

                if (enableDecline != null) {
                    transJson.put("enable_decline", enableDecline);
                }

                // On this path template is read without a null check, so callers that do not
                // suppress the feed must pass one.
                JSONArray stepTransArray = new JSONArray();

                // A template with a new binder id sends that temporary board's id and view token,
                // then copies the steps, groups and agent configs from its new transaction.
                if (!TextUtils.isEmpty(template.getNewBinderId())) {
                    req.addDataItem("tmp_board_id", template.getNewBinderId());
                    req.addDataItem("tmp_board_view_token",
                            template.getNewViewToken());
                    BinderTransaction trans = template.getNewTransaction();
                    if (trans != null) {
                        transJson.put("sequence", trans.getSequence());
                        // fillFlowStepRequest and fillFlowStepGroupRequest write into fresh
                        // arrays. Steps are always put, even an empty array, while step_groups is
                        // added only when at least one group exists.
                        fillFlowStepRequest(trans, stepTransArray);
                        transJson.put("steps", stepTransArray);
                        JSONArray stepGroupTransArray = new JSONArray();
                        fillFlowStepGroupRequest(trans, stepGroupTransArray);
                        if (stepGroupTransArray.length() > 0) {
                            transJson.put("step_groups", stepGroupTransArray);
                        }

                        List<BinderTransaction.AgentConfig> configs = template.getActionAgentConfigs();
                        if (configs != null) {
                            // Full agent configs are copied only when runtime editing is on and
                            // the template's preparer is an agent. Otherwise an empty
                            // action_agent_configs array is sent.
                            if (template.getRuntimeEditingEnable() && template.getPreparer() != null && template.getPreparer().isPrepareAgent()) {
                                JSONArray agentConfigJson = new JSONArray();
                                if (!configs.isEmpty()) {
                                    // Iterator all configs and set it
                                    for (BinderTransaction.AgentConfig config : configs) {
                                        agentConfigJson.put(config.toJson());
                                    }
                                }
                                transJson.put("action_agent_configs", agentConfigJson);
                            } else {
                                transJson.put("action_agent_configs", new JSONArray());
                            }
                        } else {
                            transJson.put("action_agent_configs", new JSONArray());
                        }

                    } else {
                        // A missing new transaction is only logged. The temporary board fields
                        // stay on the request, but no steps or sequence are sent.
                        Log.w(TAG, "updateFlowStep: invalid transaction obj!");
                    }
                }

                // custom_data and sub_type are taken from the template, not from the arguments,
                // and each is added only when non-empty.
                if (!TextUtils.isEmpty(template.getCustomData())) {
                    transJson.put("custom_data", template.getCustomData());
                }

                if (!TextUtils.isEmpty(template.getActionSubtype())) {
                    transJson.put("sub_type", template.getActionSubtype());
                }
            } catch (JSONException e) {
                // A JSON error is logged and building stops. Whatever transJson already holds is
                // still sent if it is non-empty.
                Log.w(TAG, "", e);
            }

            // An empty transJson adds no "transaction" field at all.
            if (transJson.length() > 0) {
                req.addDataItem("transaction", transJson.toString());
            }

            // For a full board, enable_preparation mirrors the template's runtime editing flag and
            // the editor follows it. For a partial input board, neither field is sent.
            if (!isPartialInputBoard) {
                req.addDataItem("enable_preparation",
                        template.getRuntimeEditingEnable());

                UserObject preparer = template.getPreparer();
                // With runtime editing off, both editor ids are cleared. With it on and a null
                // preparer, no editor field is sent.
                if (!template.getRuntimeEditingEnable()) {
                    req.addDataItem("editor_team_id", "");
                    req.addDataItem("editor_user_id", "");
                } else if (template.getRuntimeEditingEnable() && preparer != null) {
                    // A team member is sent as editor_team_id and anything else as editor_user_id,
                    // the same rule that updateBaseObj applies.
                    if (preparer instanceof BinderMember && ((BinderMember) preparer).isTeam()) {
                        req.addDataItem("editor_team_id", preparer.getTeamId());
                    } else {
                        req.addDataItem("editor_user_id", preparer.getUserId());
                    }

                }
            }

            // is_prepare_ready carries isPartialInputBoard, so a partial input board marks
            // preparation as ready.
            req.addDataItem("is_prepare_ready", isPartialInputBoard);
        }

        Log.d(TAG, "updateFlowStep: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateFlowStep(WorkflowStep flowStep, String customData, @Nullable Interactor.Callback<Void> callback) {
        // Sends only custom data for the workflow step and marks it as a partial input board.
        // Unlike the overload above, it adds no feed option.
        JsonRequest req = new JsonRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());

        // A null flowStep falls back to the transaction's workflow step, as in the overload above.
        if (flowStep == null) {
            flowStep = transaction.getWorkflowStep();
        }
        req.setObjectId(flowStep.getObjectId());
        req.setItemId(flowStep.getWorkflowId());
        req.addDataItem("step_id", flowStep.getId());

        JSONObject transJson = new JSONObject();
        try {
            transJson.put("custom_data", customData);
        } catch (JSONException e) {
            // A JSON error here is rethrown unchecked, so the caller sees an exception instead of
            // a callback.
            throw new RuntimeException(e);
        }

        req.addDataItem("transaction", transJson.toString());
        req.addDataItem("is_partial_input_board", true);

        Log.d(TAG, "updateFlowStep: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void reviewerCompletedStep(@NonNull BinderTransaction.Step step, int action, @Nullable Interactor.Callback<Void> callback) {
        // Marks the transaction completed and sets the given step's status to 20 in the same
        // request. The transaction-level detail_status and status are the same values that
        // markAsCompleted sends.
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("detail_status", 50);
        req.addDataItem("status", 30);

        try {
            JSONArray stepsArray = new JSONArray();
            JSONObject stepObj = new JSONObject();
            // The step is identified by its id, and the steps array holds only that one entry.
            stepObj.put("step_id", step.getId());
            stepObj.put("status", 20);
            stepsArray.put(stepObj);

            req.addDataItem("steps", stepsArray);
        } catch (JSONException e) {
            // A JSON error is rethrown as a RuntimeException, so no request is sent and the
            // callback is not called.
            throw new RuntimeException(e);
        }

        Log.d(TAG, "reviewerCompletedStep(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void markAsCompleted(@Nullable String completedResult, @Nullable Interactor.Callback<Void> callback) {
        // Sends the completed detail_status and status. custom_result is added only when
        // completedResult is non-empty.
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("detail_status", 50);
        req.addDataItem("status", 30);
        if (!TextUtils.isEmpty(completedResult)) {
            req.addDataItem("custom_result", completedResult);
        }
        Log.i(TAG, "markAsCompleted(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void reset(@Nullable Interactor.Callback<Void> callback) {
        // Carries no data beyond the transaction's object id and item id.
        JsonRequest req = new JsonRequest("RESET_TRANSACTION_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        Log.d(TAG, "reset: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void reopen(boolean forceGenerateReopenEvent, int status, boolean suppressFeed, @Nullable Interactor.Callback<Void> callback) {
        // The reopen event flag is sent only when true, while supress_feed is always sent, as
        // either true or false.
        JsonRequest req = new JsonRequest("REOPEN_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        if (forceGenerateReopenEvent) {
            req.addDataItem("force_generate_reopen_event", true);
        }

        // Status 0 means no status field is sent.
        if (status != 0) {
            req.addDataItem("status", status);
        }

        req.addOptionItem("supress_feed", suppressFeed);

        Log.d(TAG, "reopen: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void subscribeReferences(Interactor.Callback<List<BinderReference>> callback) {
        // The default overload keeps only references of type 0 or 5.
        subscribeReferences(false, callback);
    }

    @Override
    public void subscribeReferences(boolean includeAllReferences, Interactor.Callback<List<BinderReference>> callback) {
        // The flag is stored before any response arrives because both reference handlers read it
        // when filtering.
        this.includeAllReferences = includeAllReferences;
        // Any previous references subscription is dropped first, so at most one references
        // listener is active. referencesCache is kept, so references cached earlier are reused by
        // id.
        unsubscribeReferences();

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The new random id serves both as the listener key and as the request id.
        referencesSubscribeId = UUID.randomUUID().toString();
        sdk.registerSubscribeListener(referencesSubscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String subscribeId) {
                // The initial list reaches the callback passed here, while later changes go to the
                // init callback through handleReferencesUpdate.
                handleReferencesResponse(response, callback);
            }

            @Override
            public void onResponse(JsonResponse response, String subscribeId) {
                handleReferencesUpdate(response);
            }
        });

        req.setRequestId(referencesSubscribeId);
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());
        // Unlike subscribeSteps, this request sets the subscribe flag.
        req.setSubscribe(true);
        req.addDataItem("property", "transaction_references");

        Log.d(TAG, "subscribeReferences(), req={}", req);

        sdk.sendLongRequest(req);
    }

    @Override
    public void submitStep(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, int transactionStatus, String customData, @Nullable Interactor.Callback<Void> callback) {
        // Shorthand for a plain submit: no custom action or result, and the feed is not
        // suppressed.
        submitStep(step, action, transactionStatus, null, customData, null, false, callback);
    }

    @Override
    public void submitStep(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, int transactionStatus, String customAction, String customData, String customResult, boolean suppressFeed, @Nullable Interactor.Callback<Void> callback) {
        // Submits one step's action. step_id is always sent, and the other fields depend on the
        // arguments as described below.
        JsonRequest req = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("step_id", step.getId());
        // btn_id is left out when customAction contains "MANUAL_COMPLETE_ACTION". For example,
        // customAction "MANUAL_COMPLETE_ACTION" sends custom_action only, and a null customAction
        // sends action.mId.
        if (TextUtils.isEmpty(customAction) || !customAction.contains("MANUAL_COMPLETE_ACTION")) {
            req.addDataItem("btn_id", action.mId);
        }
        // A negative transactionStatus omits status, while 0 is sent. This differs from
        // updateBaseObj and reopen, where 0 is omitted.
        if (transactionStatus >= 0) {
            req.addDataItem("status", transactionStatus);
        }
        if (!TextUtils.isEmpty(customAction)) {
            req.addDataItem("custom_action", customAction);
        }
        if (!TextUtils.isEmpty(customData)) {
            req.addDataItem("custom_data", customData);
        }
        if (!TextUtils.isEmpty(customResult)) {
            req.addDataItem("custom_result", customResult);
        }
        // supress_feed is always sent, as true or false.
        req.addOptionItem("supress_feed", suppressFeed);

        Log.d(TAG, "submit step, req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void submitStepCustomData(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, @NonNull String customData, Interactor.Callback<Void> callback) {
        // Sends only step_id and custom_data for the step, with the feed always suppressed and no
        // button id.
        JsonRequest req = new JsonRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("step_id", step.getId());
        req.addDataItem("custom_data", customData);
        req.addOptionItem("supress_feed", true);

        Log.d(TAG, "submitStepCustomData, req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void reopenStep(@NonNull List<String> stepIds, @Nullable Interactor.Callback<Void> callback) {
        // Reopens several steps of this transaction in one request.
        JsonRequest req = new JsonRequest("REOPEN_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        // The id list is passed to the request as given. An empty list still sends a request.
        req.addDataItem("step_ids", stepIds);

        Log.d(TAG, "reopen step, req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setAssignee(@NonNull BinderTransaction.Step step, @NonNull String assigneeUserId, @NonNull String assigneeTeamId, @NonNull Boolean suppressFeed, @Nullable Interactor.Callback<Void> callback) {
        // Moves one step of this transaction from its current assignee to a new user or team. The
        // transaction is named inside the transactions array rather than through an item id.
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());

        // The transactions array holds one entry: this transaction's id with a steps list that
        // contains only the given step id.
        JSONArray transactionsArray = new JSONArray();
        JSONObject transactionJson = new JSONObject();
        try {
            transactionJson.put("item_id", transaction.getId());

            JSONArray stepsArray = new JSONArray();
            stepsArray.put(step.getId());
            transactionJson.put("steps", stepsArray);

            transactionsArray.put(transactionJson);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            // If the body cannot be composed, the callback gets onError with code 2022 and nothing
            // is sent.
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        // The from side comes from the step's current assignee: its team id for a team, its user
        // id otherwise. A null assignee sends no from field.
        BinderMember member = step.getAssignee();
        if (member != null) {
            if (member.isTeam()) {
                req.addDataItem("from_team", member.getTeamId());
            } else {
                req.addDataItem("from_user", member.getUserId());
            }
        }

        // to_user and to_team are each sent only when non-empty, so both can go out together, or
        // neither.
        if (!TextUtils.isEmpty(assigneeUserId)) {
            req.addDataItem("to_user", assigneeUserId);
        }
        if (!TextUtils.isEmpty(assigneeTeamId)) {
            req.addDataItem("to_team", assigneeTeamId);
        }
        req.addDataItem("transactions", transactionsArray);
        req.addOptionItem("supress_feed", suppressFeed);

        Log.d(TAG, "setAssignee(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setEditor(@NonNull BinderMember origin, @NonNull String toUserId,
                          @NonNull String toTeamId, @NonNull Boolean supressFeed, Interactor.Callback<Void> callback) {
        // Transfers the editor role on this transaction from origin to a new user or team, using
        // the same TRANSFER_ACTIONS request as setAssignee.
        JsonRequest req = new JsonRequest("TRANSFER_ACTIONS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());

        // origin sets from_team or from_user by the same team check that setAssignee uses.
        if (origin.isTeam()) {
            req.addDataItem("from_team", origin.getTeamId());
        } else {
            req.addDataItem("from_user", origin.getUserId());
        }

        if (!TextUtils.isEmpty(toUserId)) {
            req.addDataItem("to_user", toUserId);
        }
        if (!TextUtils.isEmpty(toTeamId)) {
            req.addDataItem("to_team", toTeamId);
        }
        req.addOptionItem("supress_feed", supressFeed);
        // is_transfer_editor marks the transfer as one of editorship, and the transaction entry
        // carries no steps.
        req.addDataItem("is_transfer_editor", true);

        JSONArray transactionsArray = new JSONArray();
        JSONObject transactionJson = new JSONObject();
        try {
            transactionJson.put("item_id", transaction.getId());
            transactionsArray.put(transactionJson);
        } catch (JSONException e) {
            Log.w(TAG, "compose JSON error", e);
            // A compose error is reported as code 2022 and the request is not sent.
            if (callback != null) {
                callback.onError(2022, "compose request body error");
            }
            return;
        }

        req.addDataItem("transactions", transactionsArray);
        Log.d(TAG, "setEditor(), req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void createReference(@NonNull String filePath, @Nullable String fileName, boolean isTransactionResult, @Nullable Interactor.Callback<Void> callback) {
        // Attaches a local file to the transaction by path. is_reply carries isTransactionResult.
        JsonRequest req = new JsonRequest("UPLOAD_TRANSACTION_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("file_path", filePath);
        // file_name is sent only when non-empty.
        if (!TextUtils.isEmpty(fileName)) {
            req.addDataItem("file_name", fileName);
        }
        req.addDataItem("is_reply", isTransactionResult);

        Log.d(TAG, "createReference, req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void createReference(@NonNull BinderFile file, boolean isTransactionResult, @Nullable Interactor.Callback<Void> callback) {
        // Links a file that already exists, by its id, instead of uploading one.
        JsonRequest req = new JsonRequest("CREATE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("file_id", file.getId());
        req.addDataItem("is_reply", isTransactionResult);

        Log.d(TAG, "createReferences, req={}", req);
        SdkFactory.getBinderSdk().sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void deleteReferences(@NonNull List<BinderReference> references, @Nullable Interactor.Callback<Void> callback) {
        // Only the ids of the given references are sent, in list order. The cache is updated
        // later, when the DELETE push arrives.
        List<String> ids = new ArrayList<>(references.size());
        for (BinderReference ref : references) {
            ids.add(ref.getId());
        }
        JsonRequest req = new JsonRequest("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("references", ids);

        Log.d(TAG, "delete references, req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void updateTransactionViewTime(@NonNull String stepId, @Nullable Interactor.Callback<Void> callback) {
        // Records a view of the given step on this transaction.
        JsonRequest req = new JsonRequest("UPDATE_TRANSACTION_VIEW_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("step_id", stepId);

        Log.d(TAG, "updateTransactionViewTime, req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void setReminderTime(long time, @Nullable Interactor.Callback<Void> callback) {
        // The reminder time is sent as given, with no check on its range.
        JsonRequest req = new JsonRequest("TRANSACTION_SET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("reminder_time", time);

        Log.d(TAG, "setReminderTime, req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void uploadResource(@NonNull TxnResource resource, @Nullable Interactor.Callback<Void> callback) {
        // name, url and client_uuid are all sent as the resource returns them, without empty
        // checks.
        JsonRequest req = new JsonRequest("UPLOAD_TRANSACTION_RESOURCE_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("name", resource.getName());
        req.addDataItem("url", resource.getUri());
        req.addDataItem("client_uuid", resource.getClientUuid());

        Log.d(TAG, "uploadResource: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void moveAttachments(@NonNull BinderFolder folder, @Nullable Interactor.Callback<Void> callback) {
        // Moves the transaction's attachments into the given folder by its id.
        JsonRequest req = new JsonRequest("MOVE_TRANSACTION_ATTACHMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());
        req.setItemId(transaction.getId());

        req.addDataItem("to_folder_id", folder.getId());

        Log.d(TAG, "moveAttachments: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

    @Override
    public void replaceTransaction(String fromBoardId, long fromTransSeq , String title, String subTitle, @Nullable DueConfig dueConfig,
                                   @Nullable Boolean excludeWeekends, @Nullable Interactor.Callback<Void> callback) {
        // Replaces this transaction's content with a transaction from another board. The target is
        // given by sequence rather than item id.
        JsonRequest req = new JsonRequest("REPLACE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());

        req.addDataItem("from_board_id", fromBoardId);
        req.addDataItem("from_transaction_sequence", fromTransSeq);
        // The target is this transaction's sequence, and the source is fromTransSeq on
        // fromBoardId.
        req.addDataItem("to_transaction_sequence", transaction.getSequence());

        // The feed is always suppressed for a replace.
        req.addOptionItem("supress_feed", true);

        // The title is sent only when non-empty, so unlike the subtitle it cannot be cleared.
        if (!TextUtils.isEmpty(title)) {
            req.addDataItem("title", title);
        }
        if (subTitle != null)  { // update the sub title to empty if subTitle is empty string
            req.addDataItem("sub_title", subTitle);
        }

        if (dueConfig != null) {
            req.addDataItem("expiration_date", dueConfig.getDueDate());
            req.addDataItem("due_in_timeframe", dueConfig.getDueInTimeframe());
        }

        if (excludeWeekends != null) {
            req.addDataItem("exclude_weekends", excludeWeekends);
        }

        Log.d(TAG, "replaceTransaction: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }


    @Override
    public void sendReminder(@Nullable BinderTransaction.Step step, boolean byPreparer, @Nullable Interactor.Callback<Void> callback) {
        // Resends a reminder for the transaction, identified by sequence. is_preparer carries
        // byPreparer.
        JsonRequest req = new JsonRequest("RESEND_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(transaction.getObjectId());

        req.addDataItem("action_sequence", transaction.getSequence());
        // A null step sends no step sequence, so the reminder covers the transaction as a whole.
        if (step != null) {
            req.addDataItem("action_step_sequence", step.getSequence());
        }
        req.addDataItem("is_preparer", byPreparer);

        Log.d(TAG, "sendReminder: req={}", req);
        sdk.sendRequest(req, ResponseUtils.responseWithNull(callback));
    }

}
