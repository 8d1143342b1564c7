/*
 * Wraps one signee of a signature file as a property-backed entity: scalar state such as
 * submission, deletion, counts and timestamps comes from named properties, while actor, elements
 * and the signature file are built on demand from ids in those properties. getActor resolves the
 * actor id to a binder member when one exists, getElements and getSubmittedElements fetch element
 * ids with RETRIEVE_LIST requests, and getStatus combines the signee's submission state with its
 * signature file's status and signing order into a small integer code. Colours, initials, disabled
 * and anonymous fields are local state set by callers, not read from properties.
 */
package com.belrazo.binder.model.entity;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.isdk.util.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BinderSignee extends EntityBase {
    private BinderMember actorMember;
    private UserObject actor;
    private UserObject tempActor;
    private int signFieldColor;
    private int signFieldHandlerColor;
    private String initials;
    private boolean disabled;
    private String anonymousEmail;
    private boolean anonymousUser;

    /**
     * Looks the id up through a fresh BinderObject that shares this signee's object id; an empty
     * id gives null without a lookup.
     */
    private BinderMember findMember(@NonNull String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        BinderObject binder = new BinderObject();
        binder.setObjectId(mObjectId);
        return binder.getMember(userId);
    }

    /**
     * Rebuilds the cached actor only when the "actor" property changes, then tries the user id, or
     * the team id when the user id is empty, as a binder member. Returns the member if found,
     * otherwise the plain UserObject; with an empty property the previously cached values are
     * returned, which is null before any actor was resolved.
     */
    public UserObject getActor() {
        String userId = super.getProperty("actor");
        if (!TextUtils.isEmpty(userId)) {
            if (actor == null || !Objects.equals(actor.getId(), userId)) {
                actor = new UserObject(mObjectId, userId);
                userId = actor.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    userId = actor.getTeamId();
                }
                actorMember = findMember(userId);
            }
        }
        return actorMember == null ? actor : actorMember;
    }

    public boolean isSubmitted() {
        return super.getPropertyBoolValue("is_submitted");
    }

    public boolean isCompleted() {
        return isSubmitted();
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public int getElementCount() {
        return super.getPropertyIntValue("elements_count");
    }

    /**
     * -1 means not yet computed; once set, the count is never recomputed for this instance.
     */
    private int readOnlyAndOptionalCount = -1;

    /**
     * Counts each element at most once, since the checks are an else-if chain: for elements
     * {read-only and optional, auto-filled, plain required} the result is 2.
     */
    public int getReadOnlyAndOptionalCount() {
        if (readOnlyAndOptionalCount < 0) {
            readOnlyAndOptionalCount = 0;
            List<BinderSignatureElement> signatureElements = getElements();
            for (BinderSignatureElement element : signatureElements) {
                if (element.isReadOnly()) {
                    readOnlyAndOptionalCount++;
                } else if (element.isOptional()) {
                    readOnlyAndOptionalCount++;
                } else if (element.isAutoFilled()) {
                    readOnlyAndOptionalCount++;
                }
            }
        }
        return readOnlyAndOptionalCount;
    }

    public int getSubmittedElementCount() {
        return super.getPropertyIntValue("submitted_elements_count");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getDeclineReason() {
        return getProperty("msg");
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    /**
     * Sends a RETRIEVE_LIST request for the "elements" property of this item and, on a SUCCESS
     * response, adds one element per returned entry carrying only its id and this signee's object
     * id. Any other response code leaves the list empty.
     */
    public List<BinderSignatureElement> getElements() {
        final List<BinderSignatureElement> list = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "elements");
        mBinderSdk.sendRequest(request, (response, errMsg) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                List<JsonResponseData> elementDatas = data.datasWithKey("elements");
                if (elementDatas != null) {
                    for (JsonResponseData json : elementDatas) {
                        BinderSignatureElement signatureElement = new BinderSignatureElement();
                        String signatureElementId = json.stringValueWithKey("id");
                        signatureElement.setId(signatureElementId);
                        signatureElement.setObjectId(mObjectId);
                        list.add(signatureElement);
                    }
                }
            }
        });

        return list;
    }

    /**
     * Same request pattern as getElements, but reads the "submitted_elements" property and
     * response key.
     */
    public List<BinderSignatureElement> getSubmittedElements() {
        final List<BinderSignatureElement> list = new ArrayList<>();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(mId);
        request.setObjectId(mObjectId);
        request.addDataItem("property", "submitted_elements");
        mBinderSdk.sendRequest(request, (response, errMsg) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                List<JsonResponseData> elementDatas = data.datasWithKey("submitted_elements");
                if (elementDatas != null) {
                    for (JsonResponseData json : elementDatas) {
                        BinderSignatureElement signatureElement = new BinderSignatureElement();
                        String signatureElementId = json.stringValueWithKey("id");
                        signatureElement.setId(signatureElementId);
                        signatureElement.setObjectId(mObjectId);
                        list.add(signatureElement);
                    }
                }
            }
        });

        return list;
    }

    /**
     * Returns a handle for the file named by "current_signature", or null when that property is
     * empty.
     */
    public SignatureFile getSignFile() {
        String fileId = getProperty("current_signature");
        if (!TextUtils.isEmpty(fileId)) {
            SignatureFile file = new SignatureFile();
            file.setId(fileId);
            file.setObjectId(mObjectId);
            return file;
        }
        return null;
    }

    /**
     * Returns 0 when there is no file or this signee is not among its ordered signees, 3 or 4 when
     * submitted with zero or some submitted elements, 1 while the file is preparing, 5 when it is
     * declined, 2 when signing is unordered or this signee is current, and 1 otherwise. Submission
     * is checked before file status, so a submitted signee on a declined file still gets 3 or 4.
     */
    public int getStatus() {
        SignatureFile file = getSignFile();
        if (file == null) {
            return 0;
        }
        List<BinderSignee> signees = file.getOrderedSigneesToSign();
        if (!signees.contains(this)) {
            return 0;
        }

        if (isSubmitted()) {
            if (getSubmittedElementCount() == 0) {
                return 3;
            } else {
                return 4;
            }
        } else if (file.getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_PREPARING) {
            return 1;
        } else if (file.getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_DECLINED) {
            return 5;
        } else if (!file.isOrderSign()) {
            return 2;
        } else if (file.getCurrentSignee().equals(this)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Raw "status" property, separate from the derived code of getStatus.
     */
    public int getDetailStatus() {
        return super.getPropertyIntValue("status");
    }

    public boolean isAnonymousSignee() {
        return super.getPropertyBoolValue("is_anonymous");
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public UserObject getTempActor() {
        return tempActor;
    }

    public void setTempActor(UserObject tempActor) {
        this.tempActor = tempActor;
    }

    public int getSignFieldColor() {
        return signFieldColor;
    }

    public void setSignFieldColor(int signFieldColor) {
        this.signFieldColor = signFieldColor;
    }

    public int getSignFieldHandlerColor() {
        return signFieldHandlerColor;
    }

    public void setSignFieldHandlerColor(int signFieldHandlerColor) {
        this.signFieldHandlerColor = signFieldHandlerColor;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public String getAnonymousEmail() {
        return anonymousEmail;
    }

    public void setAnonymousEmail(String anonymousEmail) {
        this.anonymousEmail = anonymousEmail;
    }

    public boolean isAnonymousUser() {
        return anonymousUser;
    }

    public void setAnonymousUser(boolean anonymousUser) {
        this.anonymousUser = anonymousUser;
    }

    public String getOrderNumber() {
        return super.getProperty("order_number");
    }
}
