/*
 * Builds JSON requests for the binder SDK that create, copy and delete transactions and that
 * attach files to or detach references from them, then turns each asynchronous response into a
 * callback. Each request gets a fresh random request id and carries the object id of the binder
 * given to init, so init has to run before any other call. On success the callback receives a
 * transaction built from the returned id, a list of references, or null. On failure it receives
 * the response's error code and description unchanged. A null callback is allowed and is simply
 * skipped.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor.Callback;
import com.belrazo.binder.model.vo.ActionData;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionListInteractorImpl implements TransactionListInteractor {

    private static final String TAG = "TransactionListInteractor";

    /**
     * Set by init. Every request sends its object id as the request object id, and it is the
     * default destination binder for attachments.
     */
    private BinderObject binder;
    /**
     * Fetched once from the factory when the interactor is constructed and shared by every
     * request.
     */
    private final MxBinderSdk binderSdk = SdkFactory.getBinderSdk();

    @Override
    public void init(BinderObject binder) {
        this.binder = binder;
    }

    @Override
    public void createTransaction(@NonNull ActionData actionData, Callback<BinderTransaction> callback) {
        createTransaction(actionData, false, callback);
    }

    @Override
    public void createTransaction(@NonNull ActionData actionData, boolean isTemplate, Callback<BinderTransaction> callback) {
        Log.d(TAG, "createTransaction: actionData={}", actionData);
        // Without a binder there is no object id to address the request to, so the callback gets
        // error 406 and nothing is sent.
        if (binder == null) {
            Log.w(TAG, "createTransaction: invalid binder object");
            if (callback != null) {
                callback.onError(406, "invalid binder object");
            }
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_TRANSACTION");
        // A new UUID per call, so two requests never share a request id.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        // is_template is only added when true. Non-template creation omits the key instead of
        // sending false.
        if (isTemplate) {
            request.addDataItem("is_template", true);
        }
        request.addDataItem("type", actionData.type);

        if (!TextUtils.isEmpty(actionData.subType)) {
            request.addDataItem("sub_type", actionData.subType);
        }

        // title and description are trimmed unconditionally, so both must be non-null.
        request.addDataItem("title", actionData.title.trim());
        request.addDataItem("sub_title", actionData.description.trim());
        request.addDataItem("expiration_date", actionData.dueDate);
        request.addDataItem("due_in_timeframe", actionData.dueInTimeframe);
        request.addDataItem("exclude_weekends", actionData.excludeWeekends);
        // Default status. It is added again further down with the caller's value when
        // actionData.status is non-zero; a status of 0 leaves only this 10 in the request.
        request.addDataItem("status", 10);
        request.addDataItem("steps", actionData.steps2Json());

        request.addDataItem("enable_decline", actionData.allowDeclineOption);
        // The folder name is only sent together with the has_custom_folder flag and is ignored
        // when the flag is false.
        if (actionData.hasCustomFolder) {
            request.addDataItem("has_custom_folder", true);
            request.addDataItem("custom_folder_name", actionData.customFolderName);
        }
        if (!TextUtils.isEmpty(actionData.customData)) {
            request.addDataItem("custom_data", actionData.customData);
        }
        if (!TextUtils.isEmpty(actionData.card)) {
            request.addDataItem("card", actionData.card);
        }

        // Step groups are optional. A null result from stepGroups2Json omits the key entirely and
        // is only logged.
        JSONArray stepGroupsJson = actionData.stepGroups2Json();
        if (stepGroupsJson != null) {
            request.addDataItem("step_groups", stepGroupsJson);
        } else {
            Log.d(TAG, "createTransaction: no step groups");
        }

        if (actionData.status != 0) {
            request.addDataItem("status", actionData.status);
        }
        // Preparation settings are sent only when runtimeEditingEnable is non-null, and the
        // preparer is only considered inside that branch.
        if (actionData.runtimeEditingEnable != null) {
            request.addDataItem("enable_preparation", actionData.runtimeEditingEnable);
            if (actionData.preparer != null) {
                // A preparer that is a team member is sent as editor_team_id. Any other preparer,
                // including a BinderMember that is not a team, is sent as editor_user_id.
                if (actionData.preparer instanceof BinderMember && ((BinderMember) actionData.preparer).isTeam()) {
                    request.addDataItem("editor_team_id", actionData.preparer.getTeamId());
                } else {
                    request.addDataItem("editor_user_id", actionData.preparer.getUserId());
                }
            }
        }

        Log.d(TAG, "createTransaction: req={}", request);
        binderSdk.sendRequest(request, (response, error) -> {
            // When the response has no data the callback still gets onCompleted, but with a null
            // transaction. Callers must allow for that.
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                BinderTransaction transaction = null;
                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    String transactionId = datas.stringValueWithKey("transaction_id");
                    // The returned transaction_id is paired with the current binder's object id to
                    // build a transaction reference.
                    transaction = BinderTransaction.fromBinder(binder.getObjectId(), transactionId);
                }
                if (callback != null) {
                    callback.onCompleted(transaction);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addAttachmentTo(@Nullable BinderObject targetBinder, @NonNull BinderTransaction transaction, @NonNull BinderFile file, int fileType, String customData, Callback<List<BinderReference>> callback) {
        Log.d(TAG, "addAttachmentTo: ");
        // Wraps the single file so both overloads share one request path. The list is immutable,
        // but it is only read.
        List<BinderFile> files = Collections.singletonList(file);
        addAttachmentTo(targetBinder, transaction, files, fileType, customData, callback);
    }

    @Override
    public void addAttachmentTo(@Nullable BinderObject targetBinder, @NonNull BinderTransaction transaction, @NonNull List<BinderFile> files, int fileType, String customData, Callback<List<BinderReference>> callback) {
        Log.d(TAG, "addAttachmentTo: ");
        if (binder == null) {
            Log.w(TAG, "addAttachmentTo: invalid binder object");
            if (callback != null) {
                callback.onError(406, "invalid binder object");
            }
            return;
        }
        // An empty list is rejected with error 400 before any request is built.
        if (files.isEmpty()) {
            Log.d(TAG, "addAttachmentTo: invalid file objects");
            if (callback != null) {
                callback.onError(400, "invalid file objects");
            }
            return;
        }

        JsonRequest request = new JsonRequest("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        // A null targetBinder attaches the files within the binder given to init.
        request.addDataItem("to_board_id", (targetBinder == null ? binder.getObjectId() : targetBinder.getObjectId()));
        request.addDataItem("transaction_sequence", transaction.getSequence());

        if (customData != null) {
            request.addDataItem("custom_data", customData);
        }
        // Type 20 sets only is_pdf_form_file. Every other type sends is_support_file, which is
        // true only for type 5; for example, type 5 sends true and type 3 sends false.
        if (fileType == 20) {
            request.addDataItem("is_pdf_form_file", true);
        } else {
            request.addDataItem("is_support_file", fileType == 5);
        }

        // Only file ids are sent; the server resolves the files from them.
        List<String> fileIds = new ArrayList<String>();
        for (BinderFile file : files) {
            fileIds.add(file.getId());
        }
        request.addDataItem("files", fileIds);

        binderSdk.sendRequest(request, (response, error) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                // The list starts empty, so missing data or a missing transaction_references array
                // yields an empty list rather than null.
                List<BinderReference> references = new ArrayList<BinderReference>();
                JsonResponseData datas = response.getDatas();
                if (datas != null) {
                    List<String> transactionReferences = datas.stringArrayValueWithKey("transaction_references");
                    if (transactionReferences != null) {
                        for (String raw : transactionReferences) {
                            BinderReference reference = new BinderReference();
                            // Each returned raw string becomes the reference id and is tied to the
                            // transaction's object id.
                            reference.setId(raw);
                            reference.setObjectId(transaction.getObjectId());
                            references.add(reference);
                        }
                    }
                }
                if (callback != null) {
                    callback.onCompleted(references);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void copyTransactionTo(@NonNull BinderTransaction transaction, BinderObject toBinder, boolean cutoff, Callback<BinderTransaction> callback) {
        // Copies with no step reassignment and no agent configs, and without forcing a create
        // feed. It keeps the transaction's own reminder time, which is only sent for type 79.
        copyTransactionTo(transaction, toBinder, null/*assignees*/, cutoff, transaction.getMyReminderTime(), false/*force generate create feed*/, null, null, callback);
    }

    @Override
    public void copyTransactionTo(@NonNull BinderTransaction transaction, @NonNull BinderObject toBinder, List<UserObject> assignees, boolean cutoff, long myReminderTime, boolean forceGenerateCreateFeed, Map<Long, String> agentConfigMap, List<BinderTransaction.AgentConfig> agentConfigs, Callback<BinderTransaction> callback) {
        Log.d(TAG, "copyTransactionTo: ");

        JsonRequest request = new JsonRequest("COPY_TRANSACTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binder.getObjectId());

        request.addDataItem("transaction_id", transaction.getId());
        request.addDataItem("force_generate_create_feed", forceGenerateCreateFeed);

        // Step assignments are built only when at least one assignee is given and the transaction
        // has steps; otherwise the copy keeps whatever assignment the server applies.
        if (assignees != null && !assignees.isEmpty()) {
            List<BinderTransaction.Step> steps = transaction.getSteps();
            if (!steps.isEmpty()) {
                JSONArray stepList = new JSONArray();
                // i indexes assignees and advances only when a step entry is written. Type 200
                // steps are skipped without using an assignee, and steps after the assignees run
                // out are left out. For example, steps A, B(type 200), C, D with two assignees
                // give A the first assignee and C the second, while B and D get no entry.
                int i = 0;
                try {
                    for (BinderTransaction.Step step : steps) {
                        if (step.getTransactionStepType() == 200) {
                            continue;
                        }
                        if (i >= assignees.size()) {
                            continue;
                        }
                        JSONObject jsonStep = new JSONObject();
                        jsonStep.put("step_id", step.getId());

                        UserObject assignee = assignees.get(i);
                        // Same team/user split as the preparer in createTransaction: team members
                        // are sent by team id, everyone else by user id.
                        if (assignee instanceof BinderMember && ((BinderMember) assignee).isTeam()) {
                            jsonStep.put("assignee_team_id", assignee.getTeamId());
                        } else {
                            jsonStep.put("assignee_user_id", assignee.getUserId());
                        }

                        // agentConfigMap is keyed by step sequence, not step id, so only steps
                        // whose sequence appears in the map get an agent_config.
                        if (agentConfigMap != null && agentConfigMap.containsKey(step.getSequence())) {
                            jsonStep.put("agent_config", agentConfigMap.get(step.getSequence()));
                        }

                        // The same agentConfigs list is serialized onto every step entry. An empty
                        // list sends an empty array, while null omits action_agent_configs.
                        if (agentConfigs != null) {
                            JSONArray agentConfigJsonArray = new JSONArray();
                            if (!agentConfigs.isEmpty()) {
                                for (BinderTransaction.AgentConfig agentConfig : agentConfigs) {
                                    agentConfigJsonArray.put(agentConfig.toJson());
                                }
                            }
                            jsonStep.put("action_agent_configs", agentConfigJsonArray);
                        }
                        stepList.put(jsonStep);
                        i++;
                    }
                    request.addDataItem("steps", stepList);
                } catch (JSONException ex) {
                    Log.w(TAG, "", ex);
                }
            }
        }

        request.addDataItem("to_board_id", toBinder.getObjectId());
        // only set is_template to false when a template is copied into a non-temp binder.
        if (transaction.isTemplate() && !toBinder.isTempBinder()) {
            request.addDataItem("is_template", false);
        }
        // Sent as an option item rather than a data item.
        if (cutoff) {
            request.addOptionItem("supress_user_activity", true);
        }
        // Add reminder time, only for reminder type
        if (transaction.getType() == 79) {
            request.addDataItem("reminder_time", myReminderTime);
        }

        Log.d(TAG, "copyTransactionTo: req={}", request);
        // The success path reads the response only when a callback exists; with a null callback
        // the outcome is discarded.
        binderSdk.sendRequest(request, (response, error) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                if (callback != null) {
                    BinderTransaction copiedTransaction = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String transactionId = datas.stringValueWithKey("transaction_id");
                        // The copy lives in the destination binder, so it is built from toBinder's
                        // object id rather than the source binder's.
                        copiedTransaction = BinderTransaction.fromBinder(toBinder.getObjectId(), transactionId);
                    }
                    callback.onCompleted(copiedTransaction);
                }
            } else {
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteTransaction(@NonNull BinderTransaction transaction, @Nullable Callback<Void> callback) {
        // The transaction is named by id in the data, while the object id selects the binder it
        // belongs to.
        JsonRequest req = new JsonRequest("DELETE_TRANSACTION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addDataItem("transaction_id", transaction.getId());

        Log.d(TAG, "delete transaction, req={}", req);
        binderSdk.sendRequest(req, (resp, err) -> {
            Log.d(TAG, "delete transaction, resp={}", resp);
            // With no callback the response is only logged.
            if (callback == null) {
                return;
            }
            // Success is judged by isRequestSuccess here, not by the response code type used in
            // the create and copy methods.
            if (resp.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    @Override
    public void deleteAttachment(@NonNull BinderTransaction transaction, @NonNull List<BinderReference> references, @Nullable Callback<Void> callback) {
        // Only reference ids are sent; an empty list still sends a request, with an empty
        // references array.
        List<String> refIds = new ArrayList<>(references.size());
        for (BinderReference reference : references) {
            refIds.add(reference.getId());
        }

        JsonRequest req = new JsonRequest("DELETE_TRANSACTION_REFERENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // Here the transaction id is sent as the request item id rather than as a transaction_id
        // data item.
        req.setItemId(transaction.getId());
        req.addDataItem("references", refIds);

        Log.d(TAG, "delete attachment, req={}", req);
        binderSdk.sendRequest(req, (response, err) -> {
            Log.d(TAG, "delete attachment, resp={}", response);
            if (callback == null) {
                return;
            }
            if (response.isRequestSuccess()) {
                callback.onCompleted(null);
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }
}
