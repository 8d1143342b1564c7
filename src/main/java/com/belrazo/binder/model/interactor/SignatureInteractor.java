/*
 * Declares the operations a caller can run on a signature file and on its signers, page elements
 * and references. Every method returns void and reports its outcome through a Callback typed with
 * the result, or with Void where the caller only learns that the call finished. init pairs a
 * SignatureFile with an OnSignatureCallback, whose three methods receive lists of BinderReference
 * grouped as created, updated and deleted. The NonNull and Nullable marks tell the caller which
 * arguments must be supplied and which may be null.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.DueConfig;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.ReplaceDDRData;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.vo.FlowStepTemplate;

import java.util.List;

import org.json.JSONArray;

/**
 * Extends Interactor, so the unqualified Callback used throughout resolves to the member type
 * inherited from it.
 */
public interface SignatureInteractor extends Interactor {
    void init(SignatureFile signatureFile, OnSignatureCallback callback);

    void cleanup();

    void subscribeReferences(Callback<List<BinderReference>> callback);

    /**
     * The copySignees flag chooses whether signees go along with the copy, and the resulting
     * SignatureFile arrives through the callback.
     */
    void copySignatureFile(String binderId, String signatureFileId, String title, boolean copySignees, Callback<SignatureFile> callback);

    /**
     * Takes one original signer id together with separate lists of ids to delete and to add, so a
     * whole signer change is expressed in a single call.
     */
    void updateSignatureSigner(String signatureFileId, String originalSignerId, List<String> deletedSignerIds, List<String> addSignerIds, Callback<Void> callback);

    void deleteSigner(List<String> originSignerIds, SignatureFile signatureFile, Callback<Void> callback);

    /**
     * The element list is marked NonNull, so callers pass an empty list rather than null.
     */
    void deleteSignatureElements(String binderId, String signatureFileId, @NonNull List<BinderPageElement> elements, Callback<Void> callback);

    void markAsCompleted(SignatureFile signatureFile, Callback<Void> callback);

    /**
     * Only the boxed Boolean and the Nullable-marked parameters can be null here; every primitive
     * boolean flag always carries an explicit true or false.
     */
    void updateSignatureFile(@NonNull SignatureFile signatureFile, String title, String desc, @Nullable DueConfig dueConfig, @Nullable Boolean reminder, boolean isOverwrite, boolean isAllowAddEditSignee, boolean isAllowAddDownloadableRef, boolean notification, @Nullable Boolean owneronly, @Nullable String ownerReadPermission, boolean editone, String userAssignSigneeId, String delegationId, boolean materialChanged, boolean showdocumentExecution, Callback<Void> callback);

    /**
     * This callback is marked Nullable, so a caller that does not need the outcome may pass null.
     */
    void setSigner(@NonNull String binderId, @NonNull String signatureFileId, @NonNull BinderSignee signee, String role, String name, String email, String linkedPartnerUserId, boolean forDelegation, @Nullable Callback<Void> callback);

    /**
     * role is a boxed Boolean marked NonNull, so a caller must still supply a value even though
     * the type would allow null.
     */
    void setEditor(@NonNull String binderId, @NonNull String signatureFileId, @NonNull BinderMember member, @NonNull String firstId, @NonNull String lastId, @NonNull Boolean role, Callback<Void> callback);

    /**
     * Takes a raw long due date, while updateSignatureFile accepts a Nullable DueConfig for the
     * same file.
     */
    @Deprecated
    void updateSignatureDueDate(@NonNull BinderFile file, long dueDate, @Nullable Callback<Void> callback);

    void updateSignatureTitle(@NonNull BinderFile file, String title, String description, @Nullable Callback<Void> callback);

    /**
     * The signee mapping is passed as an org.json JSONArray rather than as typed entities.
     */
    void createSignees(SignatureFile signatureFile, JSONArray mapping, Callback<Void> callback);

    void createReplyReference(@NonNull SignatureFile signatureFile, @NonNull BinderFile repliedAttachment, @Nullable Callback<Void> callback);

    /**
     * This overload identifies the replied attachment by id and takes a board id that may be null,
     * where the other overload needs the BinderFile itself.
     */
    void createReplyReference(@NonNull SignatureFile signatureFile, @NonNull String repliedAttachmentId, @Nullable String boardId, @Nullable Callback<Void> callback);

    void deleteReferences(@NonNull SignatureFile signatureFile, @NonNull List<BinderReference> references, @Nullable Callback<Void> callback);

    void replacePages(String binderId, String entityId, long pageCount, SignatureFile signatureFile, Callback<Void> callback);

    /**
     * This is the only method here whose callback receives page elements, a List<PageElement>; it
     * takes added, updated and deleted lists plus replacement data in one call.
     */
    void updatePageElements(SignatureFile signatureFile, List<PageElement> addedElements, List<PageElement> updatedElements, List<PageElement> deletedElements, List<ReplaceDDRData> replaceDataList, boolean isSendNotification, Callback<List<PageElement>> callback);

    void updateSigneeElements(SignatureFile signatureFile, List<SigneeElements> created, List<SigneeElements> updated, List<SigneeElements> deleted, Callback<Void> callback);

    /**
     * assignees is passed as a single String and dueOn as a boxed Boolean, while reminder and
     * apiPath are the parameters marked Nullable.
     */
    void updateWorkFlowStep(String binderId, String entityId, String stepId, String assignees, Boolean dueOn, FlowStepTemplate flowStepTemplate, @Nullable Boolean reminder, @Nullable String apiPath, boolean isOverwrite, boolean isEnableApnChange, Callback<Void> callback);

    void resetSignatureStatus(SignatureFile signatureFile, Callback<Void> callback);

    void reopenSignatureFile(SignatureFile signatureFile, boolean isAllow, int expireHours, Callback<Void> callback);

    void signElementForLocal(@NonNull BinderPageElement pageElement, @NonNull String page, boolean isSign, Callback<Void> callback);

    void assignSignatureElementTo(@NonNull BinderPageElement elements, BinderSignee binderSignee, Callback<Void> callback);

    /**
     * binderSignee may be null, and isAllSigners is passed alongside it as a separate flag.
     */
    void sendReminder(SignatureFile signatureFile, @Nullable BinderSignee binderSignee, boolean isAllSigners, @Nullable Callback<Void> callback);

    /**
     * Receives attachment changes as whole lists, with one method for each kind of change.
     */
    interface OnSignatureCallback {
        void onAttachmentsCreated(List<BinderReference> attachments);

        void onAttachmentsUpdated(List<BinderReference> attachments);

        void onAttachmentsDeleted(List<BinderReference> attachments);
    }
}
