/*
 * Contract for an interactor bound by init to one BinderTransaction. It subscribes to that
 * transaction's steps and references and reports their creation, updates and deletions through
 * OnBinderTransactionCallback. It also declares requests that edit the transaction's base fields,
 * its steps, assignees, editors, attachments and reminders, each reporting through a Callback that
 * is nullable where annotated. cleanup ends the binding.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DueConfig;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.TxnResource;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.vo.FlowStepTemplate;

import java.util.List;

import org.json.JSONArray;

public interface BinderTransactionInteractor extends Interactor {
    /**
     * Steps and references each get a created, updated and deleted event, and each event carries a
     * list of the affected items.
     */
    interface OnBinderTransactionCallback {
        void onTransStepsCreated(List<BinderTransaction.Step> stepList);

        void onTransStepsUpdated(List<BinderTransaction.Step> stepList);

        void onTransStepsDeleted(List<BinderTransaction.Step> stepList);

        void onAttachmentsCreated(List<BinderReference> referenceList);

        void onAttachmentsUpdated(List<BinderReference> referenceList);

        void onAttachmentsDeleted(List<BinderReference> referenceList);
    }

    /**
     * The other methods take no transaction argument, so this binding must come first.
     */
    void init(BinderTransaction binderTransaction, OnBinderTransactionCallback callback);

    void subscribeSteps();

    void subscribeReferences(Callback<List<BinderReference>> referenceCallback);

    /**
     * Besides the callback, this form takes a flag that limits the subscription to references
     * visible to the current user.
     */
    void subscribeReferences(boolean onlyVisibleToMe, Callback<List<BinderReference>> callback);

    void cleanup();

    void updateExpirationDate(long expirationDate, @Nullable Callback<Boolean> callback);

    void updateCustomData(@Nullable String customData, @Nullable Callback<Boolean> callback);

    /**
     * The three updateBaseObj forms differ in how the due time is given: an absolute dueAt, a day
     * count with a periodType, or a DueConfig with a required lead in days. The nullable Boolean
     * parameters accept null as well as true or false.
     */
    void updateBaseObj(String title, String note, long dueAt, @Nullable Boolean enableReminder, @Nullable String flowTemplateId, boolean enableAutoStart, @Nullable String customData,
                       @Nullable UpdateStepsFunc updateStepsFunc, boolean notifyStepAssignees,
                       boolean isFreeform, boolean isLocked, Boolean enableAssignNote, UserObject assigner, @Nullable Boolean enableAutoComplete, @Nullable Callback<Boolean> callback);

    void updateBaseObj(String title, String note, long days, int periodType, @Nullable Boolean enableReminder,
                       @Nullable String content, boolean repeat, String customData, @Nullable UpdateStepsFunc updateStepsFunc, boolean notifyStepAssignees, boolean isFreeform,
                       boolean isLocked, Boolean enableAssignNote, UserObject assigner, @Nullable Boolean enableAutoComplete, @Nullable Callback<Boolean> callback);

    void updateBaseObj(String title, String note, @Nullable DueConfig dueConfig, @Nullable Boolean enableReminder, int daysLeadRequired,
                       @Nullable Boolean enableAutoStart, @Nullable String assigneeId, boolean repeat, @Nullable String customData, @Nullable UpdateStepsFunc updateStepsFunc,
                       boolean notifyStepAssignees, boolean isFreeform, boolean isLocked,
                       Boolean enableAssignNote, UserObject assigner, @Nullable Boolean enableAutoComplete, @Nullable Callback<Boolean> callback);

    /**
     * A caller-supplied hook that receives the transaction and fills the "added" and "removed"
     * JSON arrays used to build a step update.
     */
    interface UpdateStepsFunc {
        boolean buildStepsUpdateRequest(BinderTransaction transaction, JSONArray added, JSONArray removed);
    }

    void updateFlowStep(WorkflowStep step, String assigneeId, String assigneeEmail, @Nullable DueConfig dueConfig, @Nullable Boolean enableReminder, @Nullable Boolean enableAutoStart,
                        @Nullable String customData, Boolean enableNote, FlowStepTemplate flowTemplate, boolean notify, boolean synced, Boolean enableAutoComplete, @Nullable Callback<Void> callback);

    /**
     * The short form updates only a step's note.
     */
    void updateFlowStep(WorkflowStep currentStep, String note, @Nullable Callback<Void> callback);

    void markAsCompleted(@Nullable String message, @Nullable Callback<Void> callback);

    void reviewerCompletedStep(@NonNull BinderTransaction.Step reviewer, int decision, @Nullable Callback<Void> callback);

    void reset(@Nullable Callback<Void> callback);

    void reopen(boolean resetBaseObj, int dueAt, boolean notify, @Nullable Callback<Void> callback);

    void submitStep(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, int decision, String
            message, @Nullable Callback<Void> callback);

    /**
     * This form extends the four-argument submitStep with a signature PNG file path, a signature
     * id and a signed flag.
     */
    void submitStep(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, int decision,
                    String message, String sigPngFile, String sigId, boolean signed, @Nullable Callback<Void> callback);

    void submitStepCustomData(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, @NonNull String customData,  Callback<Void> callback);

    /**
     * Takes the ids of the assignees whose steps are reopened.
     */
    void reopenStep(@NonNull List<String> assignedIds, @Nullable Callback<Void> callback);

    void setAssignee(@NonNull BinderTransaction.Step step, @NonNull String assigneeId, @NonNull String assigneeEmail, @NonNull Boolean needNotify, @Nullable Callback<Void> callback);

    void setEditor(@NonNull BinderMember binderMember, @NonNull String editorId, @NonNull String editorEmail, @NonNull Boolean needNotify, Callback<Void> callback);

    void createReference(@NonNull String uri, @Nullable String description, boolean cloud, @Nullable Callback<Void> callback);

    void createReference(@NonNull BinderFile file, boolean visibleToMe, @Nullable Callback<Void> callback);

    void deleteReferences(@NonNull List<BinderReference> references, @Nullable Callback<Void> callback);

    void updateTransactionViewTime(@NonNull String binderId, @Nullable Callback<Void> callback);

    void setReminderTime(long id, @Nullable Callback<Void> callback);

    void uploadResource(@NonNull TxnResource resource, @Nullable Callback<Void> callback);

    void moveAttachments(@NonNull BinderFolder dst, @Nullable Callback<Void> callback);

    /**
     * Takes another list id and a transaction id, plus a new title, description, optional due
     * settings and an optional notify flag.
     */
    void replaceTransaction(String othListId, long transactionId, String title,
            String description, @Nullable DueConfig dueConfig, @Nullable Boolean needNotify, @Nullable Callback<Void> callback);

    /**
     * The flag decides whether users who already completed the step are also reminded.
     */
    void sendReminder(BinderTransaction.Step step, boolean includeCompletedUsers, @Nullable Callback<Void> callback);
}
