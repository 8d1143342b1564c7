/*
 * Declares transaction operations for the BinderObject given to init. It does not extend
 * Interactor, so every callback names Interactor.Callback in full. The create, attach and copy
 * methods return the new BinderTransaction or BinderReference list through the callback, while the
 * delete methods accept a null callback.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.vo.ActionData;

import java.util.List;
import java.util.Map;

public interface TransactionListInteractor {

    /**
     * Takes no listener, unlike the init methods of the other interactors.
     */
    void init(BinderObject object);

    void createTransaction(@NonNull ActionData actionData, Interactor.Callback<BinderTransaction> callback);

    void createTransaction(@NonNull ActionData actionData, boolean isSendUrgent, Interactor.Callback<BinderTransaction> callback);

    void addAttachmentTo(@Nullable BinderObject target, @NonNull BinderTransaction object, @NonNull BinderFile attachment, int priority, String type, Interactor.Callback<List<BinderReference>> callback);

    /**
     * The list form of the single-file overload above; both accept a null target and report a
     * List<BinderReference>.
     */
    void addAttachmentTo(@Nullable BinderObject target, @NonNull BinderTransaction object, @NonNull List<BinderFile> attachments, int priority, String type, Interactor.Callback<List<BinderReference>> callback);

    void copyTransactionTo(@NonNull BinderTransaction source, @NonNull BinderObject feed, boolean isMarkAssignee, Interactor.Callback<BinderTransaction> callback);

    /**
     * The long copy form adds members, due dates keyed by Long in a Map, and agent configurations.
     */
    void copyTransactionTo(@NonNull BinderTransaction source, @NonNull BinderObject feed, List<UserObject> members, boolean isCopyNote, long dueDate, boolean isCopyAttachments, Map<Long, String> dueDateMap, List<BinderTransaction.AgentConfig> agentConfigList, Interactor.Callback<BinderTransaction> callback);

    void deleteTransaction(@NonNull BinderTransaction transaction, @Nullable Interactor.Callback<Void> callback);

    void deleteAttachment(@NonNull BinderTransaction context, @NonNull List<BinderReference> references, @Nullable Interactor.Callback<Void> callback);
}
