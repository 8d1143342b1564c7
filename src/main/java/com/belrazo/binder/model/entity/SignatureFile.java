package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.Constants;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Signing document backed by binder properties. Scalar getters read local properties, while page,
 * signee and workflow-step lookups send a request and collect whatever the callback adds before
 * sendRequest returns.
 */
public class SignatureFile extends BinderFile implements Parcelable {
    private static final String TAG = "SignatureFile";

    private BinderMember cachedCreator;
    private WorkflowStep cachedWorkflowStep;
    private long lastReminderTime = 0;

    public int getSignStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getDetailSignStatus() {
        return super.getPropertyIntValue("detail_status");
    }

    @Override
    public BinderMember getCreator() {
        String id = super.getProperty("creator");
        if (!TextUtils.isEmpty(id)) {
            // Keeps the same BinderMember while the creator id stays the same, and rebuilds it
            // only when the id changes.
            if (this.cachedCreator == null || !Objects.equals(this.cachedCreator.getId(), id)) {
                this.cachedCreator = new BinderMember();
                this.cachedCreator.setId(id);
                this.cachedCreator.setObjectId(this.mObjectId);
            }
        } else {
            // An empty creator property drops the cached member, so a stale creator is never
            // returned.
            this.cachedCreator = null;
        }
        return this.cachedCreator;
    }

    /**
     * Whether File Preparation is enabled or not
     * @return true if File Preparation is enabled, false otherwise.
     */
    public boolean isPreparationEnabled() {
        // For mocked files the workflow step decides, if one exists. getWorkflowStep may send a
        // request the first time it is called.
        if (isMocked() && getWorkflowStep() != null) {
            return getWorkflowStep().isPreparationEnabled();
        }
        return super.getPropertyBoolValue("enable_preparation");
    }

    /**
     * Get the {@link BinderMember} representing editor of the step
     *
     * @return the editor of this file, or null if none is set
     */
    @Nullable
    public BinderMember getEditor() {
        // Unlike getCreator, this builds a new BinderMember on every call.
        if (isMocked() && getWorkflowStep() != null) {
            return getWorkflowStep().getEditor();
        }
        String editor = super.getProperty("editor");
        if (TextUtils.isEmpty(editor)) {
            return null;
        } else {
            return new BinderMember(this.mObjectId, editor);
        }
    }

    @Override
    public String getName() {
        return super.getProperty("name");
    }

    public String getFileName() {
        // falls back to the first page's name when no file name is set
        String name = super.getProperty("file_name");
        // Reading the first page sends a pages request, so this fallback is not free.
        if (TextUtils.isEmpty(name)) {
            BinderPage page = getFirstPage();
            if (page != null) {
                name = page.getName();
            }
        }
        return name;
    }

    public String getOriginalName() {
        String name = super.getProperty("original_file_name");
        if (TextUtils.isEmpty(name)) {
            // Falls back to the "name" property, not to getFileName.
            name = getName();
        }
        return name;
    }

    @Override
    public BinderResource getOriginalResource() {
        String id = super.getProperty("original_resource");
        if (!TextUtils.isEmpty(id)) {
            // Same caching rule as getCreator, but the cache is the inherited mOriginalResource
            // field, so it is shared with BinderFile.
            if (super.mOriginalResource == null || !Objects.equals(super.mOriginalResource.getId(), id)) {
                super.mOriginalResource = new BinderResource();
                super.mOriginalResource.setId(id);
                super.mOriginalResource.setObjectId(this.mObjectId);
            }
        } else {
            super.mOriginalResource = null;
        }
        return super.mOriginalResource;
    }

    public String getDescription() {
        return super.getProperty("description");
    }

    public String getOrderNumber() {
        return super.getProperty("order_number");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    /***
     * return the updated time of this transcation
     */
    @Override
    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /***
     * return the signee object which signee is yourself. If you are not a signee, return null.
     */
    public BinderSignee mySignee() {
        // A new BinderSignee is built on each call, so callers should compare ids rather than
        // instances.
        String my_signee_id = super.getProperty("my_signee");
        BinderSignee creator = null;
        if (!TextUtils.isEmpty(my_signee_id)) {
            creator = new BinderSignee();
            creator.setId(my_signee_id);
            creator.setObjectId(this.mObjectId);
        }
        return creator;
    }

    /**
     * get the next Signee to sign current document
     * @return if signing is not ordered, my signee or a signee of my team who hasn't submitted yet;
     *         otherwise the first signee who hasn't submitted yet.
     *         return null if current document has been signed by all signees.
     */
    public BinderSignee getCurrentSignee() {
        List<BinderSignee> signees = getOrderedSignees();
        // Without ordered signing, my own unsubmitted signee is preferred, then any unsubmitted
        // signee acting for my team.
        if (!this.isOrderSign()) {
            BinderSignee signee = mySignee();
            if (signee != null && !signee.isSubmitted()) return signee;
            for (BinderSignee s : signees) {
                UserObject actor = s.getActor();
                if (actor != null && actor.isMyTeam() && !s.isSubmitted()) {
                    return s;
                }
            }
        }

        // Reached for ordered signing, or when no own or team signee is pending. Returns the first
        // unsubmitted signee in list order.
        for (BinderSignee s : signees) {
            if (!s.isSubmitted()) {
                return s;
            }
        }
        return null;
    }

    public boolean isOrderSign() {
        return super.getPropertyBoolValue("sign_by_order");
    }

    /**
     * Get all the signees who are supposed to sign
     * @return the ordered signees that have at least one element
     */
    public List<BinderSignee> getOrderedSigneesToSign() {
        List<BinderSignee> signees = new ArrayList<BinderSignee>();
        for (BinderSignee signee : getOrderedSignees()) {
            // Signees with no elements have nothing to sign and are left out. An empty result
            // means no one has elements.
            if (signee.getElementCount() > 0) {
                signees.add(signee);
            }
        }
        return signees;
    }

    /**
     * get all orederd signees of current document
     * @return the order signer list
     */
    @NonNull
    public List<BinderSignee> getOrderedSignees() {
        final List<BinderSignee> signees = new ArrayList<>();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(this.mId);
        req.setObjectId(this.mObjectId);
        req.addDataItem("property", "signee");
        // The list is filled only inside this callback. The caller gets whatever it holds when
        // sendRequest returns, and an empty list on failure.
        this.mBinderSdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = resp.getDatas();
                if (data == null) return;
                List<JsonResponseData> pages = data.datasWithKey("signee");
                for (JsonResponseData page : pages) {
                    // Null entries are skipped, so the result can be shorter than the response
                    // list.
                    if (page == null) continue;
                    String id = page.stringValueWithKey("id");
                    BinderSignee p = new BinderSignee();
                    p.setId(id);
                    p.setObjectId(SignatureFile.this.mObjectId);
                    signees.add(p);
                }
            }
        });
        return signees;
    }

    @Override
    public int getPageCount() {
        // Sends a fresh pages request on every call; nothing is cached.
        return getPages().size();
    }

    @Override
    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        if (pages.size() > 0) {
            return pages.get(0);
        } else {
            return null;
        }
    }

    @Override
    public boolean isServerFile() {
        return true;
    }

    @Override
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();
        String reqId = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(reqId);
        req.setItemId(this.mId);
        req.setObjectId(this.mObjectId);
        req.addDataItem("property", "pages");
        // As with signees, the returned list holds only what this callback adds before sendRequest
        // returns.
        this.mBinderSdk.sendRequest(req, (resp, reqId1) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = resp.getDatas();
                if (data != null) {
                    List<JsonResponseData> pageDatas = data.datasWithKey("pages");
                    for (JsonResponseData pageData : pageDatas) {
                        if (pageData == null)
                            continue;
                        String id = pageData.stringValueWithKey("id");
                        BinderPage p = new BinderPage();
                        p.setId(id);
                        p.setObjectId(mObjectId);
                        pages.add(p);
                    }
                }
            }
        });
        return pages;
    }

    public boolean isSigning() {
        return super.getPropertyBoolValue("is_signing");
    }

    /**
     * Sends a request only. The local "is_signing" property is not changed here, and the result is
     * only logged.
     */
    public void setSignStatus(boolean isSigning) {
        JsonRequest req = new JsonRequest("SIGNATURE_SET_SIGNING");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(this.mId);
        req.setObjectId(this.mObjectId);
        req.addDataItem("is_signing", isSigning);
        this.mBinderSdk.sendRequest(req, (resp, reqId) -> {
            if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                Log.i(TAG, "setSignStatus: completed");
            } else {
                Log.e(TAG, "setSignStatus: errorCode={}, errorMsg={}", resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    // return the pdf version of current document
    public BinderResource getConvertedPdf() {
        String id = super.getProperty("converted_pdf_resource");
        // A null or empty resource id means no converted PDF, and null is returned.
        if (id == null || id.equals("")) {
            return null;
        }
        BinderResource binderResource = new BinderResource();
        binderResource.setId(id);
        binderResource.setObjectId(mObjectId);
        return binderResource;
    }

    public BinderResource getConvertedCOC() {
        String id = super.getProperty("converted_pdf_with_coc_resource");
        // Same rule as getConvertedPdf, but for the copy with the certificate resource.
        if (id == null || id.equals("")) {
            return null;
        }
        BinderResource binderResource = new BinderResource();
        binderResource.setId(id);
        binderResource.setObjectId(mObjectId);
        return binderResource;
    }

    public static final Creator<SignatureFile> CREATOR= new Creator<SignatureFile>() {
        @Override
        public SignatureFile createFromParcel(Parcel source) {
            // Read order must match writeToParcel: file id first, then binder id.
            String signatureFileId =  source.readString();
            String binderId =  source.readString();

            // Only the two ids cross the parcel. The cached creator, workflow step and reminder
            // time start empty on the new instance.
            SignatureFile signatureFile = new SignatureFile();
            signatureFile.setId(signatureFileId);
            signatureFile.setObjectId(binderId);
            return signatureFile;
        }

        @Override
        public SignatureFile[] newArray(int size) {
            return new SignatureFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getId());
        dest.writeString(this.getObjectId());
    }

    /**
     * Indicates whether this file is finished
     *
     * @return true if the sign status is finished. Otherwise, return false.
     */
    public boolean isFinished() {
        return getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_FINISHED;
    }

    /**
     * Indicates whether this transaction is declined
     *
     * @return true if the transaction is declined. Otherwise, return false.
     */
    public boolean isDeclined() {
        return getSignStatus() == Constants.BinderSignatureStatus.SIGNATURE_STATUS_DECLINED;
    }

    /**
     * Indicates whether this file is in a final status
     *
     * @return true if the file is finished or declined. Otherwise, return false.
     */
    public boolean isFinalStatus() {
        // Any other sign status counts as not final.
        return isFinished() || isDeclined();
    }

    public boolean isDeletable() {
        return !isDeclined();
    }

    public WorkflowStep getWorkflowStep() {
        // Only a found step is cached. A null result is not stored, so the next call queries
        // again.
        if (this.cachedWorkflowStep == null) {
            final List<WorkflowStep> steps = new ArrayList<>();
            String reqId = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            req.setRequestId(reqId);
            req.setObjectId(this.mObjectId);
            req.addDataItem("base_object_id", this.mId);
            this.mBinderSdk.sendRequest(req, (resp, reqId1) -> {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        // The workflow id is read but not used. Only the step id matters here.
                        data.stringValueWithKey("workflow_id");
                        String stepId = data.stringValueWithKey("step_id");

                        if (!TextUtils.isEmpty(stepId)) {
                            steps.add(new WorkflowStep(mObjectId, stepId));
                        }
                    }
                }
            });
            // No step came back from the callback, either because the request failed or because
            // the step id was empty.
            if (steps.isEmpty()) {
                return null;
            }
            this.cachedWorkflowStep = steps.get(0);
        }
        return this.cachedWorkflowStep;
    }

    /**
     * Get due date of this step
     *
     * @return due date
     */
    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public final int getDueInTimeframe() {
        return super.getPropertyIntValue("due_in_timeframe");
    }

    public final boolean isExcludeWeekends() {
        return getPropertyBoolValue("exclude_weekends");
    }

    /**
     *
     * @return the template name of workflow
     */
    public String getTemplateName() {
        return super.getProperty("template_name");
    }

    /**
     *
     * @return the template description of workflow
     */
    public String getTemplateDescription() {
        return super.getProperty("template_description");
    }


    public long getContentLength() {
        return super.getPropertyLongValue("file_size");
    }

    /**
     * parameter which represents a mandatory field in the UI in the file name field
     * @return whether file name is mandatory or not
     */
    public boolean hasName() {
        return super.getPropertyBoolValue("has_name");
    }

    /**
     * parameter which represents a mandatory field in the UI for the file description field when creating a workflow from a custom template.
     * @return whether the description is mandatory or not
     */
    public boolean hasDescription() {
        return super.getPropertyBoolValue("has_description");
    }

    /**
     * parameter which represents a mandatory field in the UI for the due date field when creating a workflow from a custom template.
     * @return whether due date is mandatory or not
     */
    public boolean hasDueDate() {
        return super.getPropertyBoolValue("has_due_date");
    }

    /**
     * Whether the file is created from template or not
     * @return true if the SignatureFile is created from template, false otherwise.
     */
    public boolean isTemplate() {
        return super.getPropertyBoolValue("is_template");
    }

    /**
     * Whether the file is custom folder or not
     * @return true if the SignatureFile has custom folder, false otherwise.
     */
    public boolean hasCustomFolder() {
        return super.getPropertyBoolValue("has_custom_folder");
    }

    /**
     * Get custom folder name
     * @return the custom folder name
     */
    public String getCustomFolderName() {
        return super.getProperty("custom_folder_name");
    }

    /**
     * Get the converted file.
     * @return the converted file
     */
    public String getConvertedFile() {
        return super.getProperty("converted_file");
    }

    /**
     * Get last reminder time
     * @param next the signee whose step is queried, or null
     * @param isEditor whether the query is for the preparer
     * @return the last reminder time, or 0 if it could not be retrieved
     */
    public long getStepReminderTime(BinderSignee next, boolean isEditor) {
        // Reset first, so a failed or empty response returns 0 rather than the value from an
        // earlier call.
        lastReminderTime = 0;
        JsonRequest req = new JsonRequest("QUERY_LAST_REMINDER_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getObjectId());
        req.addDataItem("action_sequence", this.getSequence());
        // A null signee leaves out the step sequence and queries at the action level only.
        if (next != null) {
            req.addDataItem("action_step_sequence", next.getSequence());
        }
        req.addDataItem("is_preparer", isEditor);
        Log.d(TAG, "getStepReminderTime: req={}", req);
        mBinderSdk.sendRequest(req, (resp, reqId) -> {
            if (!resp.isRequestSuccess()) {
                Log.d(TAG, "getStepReminderTime failed, errorCode={}, errorMsg={}", resp.getErrorCode(), resp.getErrorDescription());
            } else {
                JsonResponseData data = resp.getDatas();
                if (data == null) {
                    Log.w(TAG, "getStepReminderTime, empty data, resp={}", resp);
                } else {
                    lastReminderTime = data.longValueWithKey("last_reminder_time");
                }
            }
        });
        return lastReminderTime;
    }

    /**
     * Get action agent configs
     * @return action agent config list
     */
    public List<BinderTransaction.AgentConfig> getActionAgentConfigs() {
        List<BinderTransaction.AgentConfig> result = new ArrayList<>();
        List<String> configs = getPropertyStringArrayValue("action_agent_configs");
        if (configs == null) {
            return result;
        }
        // One AgentConfig per stored string, in array order.
        for(String c : configs) {
            BinderTransaction.AgentConfig config =  new BinderTransaction.AgentConfig(mObjectId, c);
            result.add(config);
        }
        return result;
    }
}
