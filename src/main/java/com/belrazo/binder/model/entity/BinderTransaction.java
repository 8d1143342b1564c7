/*
 * Wraps one stored transaction record: typed getters read named properties through the EntityBase
 * helpers, and JSON-valued properties such as custom_data, card, display_status, step_groups and
 * resources are parsed into small nested value types. Steps come from a RETRIEVE_LIST request and
 * are kept in a set sorted by order number, then step id. getSteps filters that list, and
 * isAssignedToMe and parseCustomData build on it. Several getters cache their values in fields,
 * and parseCustomData runs at most once per instance to fill cardListView, filter and
 * v3StepGroups. Request-backed getters return whatever their response callbacks have stored by the
 * time sendRequest returns.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.util.CollectionUtil;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BinderTransaction extends EntityBase implements Parcelable {
    private static final String TAG = "BinderTransaction";

    /**
     * Version codes returned by getVersion; isAssignedToMe compares against V1 to skip steps that
     * already carry action logs.
     */
    public static final int V1 = 100;
    public static final int V2 = 200;
    public static final int V3 = 300;

    /**
     * Sorts by order number, then by step id (the step's sequence property). For example, A(order
     * 2, id 5), B(order 1, id 9) and C(order 1, id 3) sort as C, B, A. The TreeSet also uses this
     * for equality, so two steps with the same order and id keep only one entry. Any null operand
     * compares as equal.
     */
    private final Comparator<Step> stepComparator = (o1, o2) -> {
        if (o1 == null || o2 == null) {
            return 0;
        }

        int ret;
        int order1 = o1.getOrderNumber();
        int order2 = o2.getOrderNumber();
        if (order1 < order2) {
            ret = -1;
        } else if (order1 > order2) {
            ret = 1;
        } else {
            ret = Long.compare(o1.getStepId(), o2.getStepId());
        }
        return ret;
    };

    /**
     * Ascending by reference sequence; getReferences and getDeletedReferences both sort their
     * results with it before returning.
     */
    private final Comparator<BinderReference> referenceComparator =
            (o1, o2) -> Long.compare(o1.getSequence(), o2.getSequence());

    /**
     * Filled only by getAllStepsData, so iteration order always follows stepComparator; the
     * getters hand out copies, but the Step objects in them are shared with this set.
     */
    private final TreeSet<Step> steps = new TreeSet<>(stepComparator);
    private long unusedTimestamp = 0;

    /**
     * title and subtitle are overwritten on every getter call, so they hold the last value read
     * rather than a cache.
     */
    private String subtitle;
    private String title;
    /**
     * 0 means not yet computed; getStepTimeout never stores 0 back, so the clamping runs once.
     */
    private long stepTimeout = 0;
    /**
     * 0 means not yet read; if the property itself is 0, getCreatedTime re-reads it on each call.
     */
    private long createdTime = 0;
    /**
     * Built lazily by getCreator, and only when the creator property is non-empty.
     */
    private BinderMember creator = null;

    /**
     * Reset by getStepReminderTime and set from its response callback; the method returns whatever
     * value it holds afterwards.
     */
    private long lastReminderTime = 0L;

    private String callbackUrl;

    /**
     * filter, cardListView and v3StepGroups are filled only by parseCustomData; their getters
     * check propertiesLoaded before returning them.
     */
    private ArrayMap<String, String> filter;
    /**
     * Set at the start of parseCustomData and never cleared, so custom data is parsed at most
     * once, even if that parse fails.
     */
    private boolean propertiesLoaded;
    private String cardListView;

    /**
     * Optional override; getBinderId falls back to mObjectId while this is empty.
     */
    private String binderId;
    /**
     * card and content cache only non-empty values, so an empty property is re-read on every call.
     */
    private String card;
    private String content;
    /**
     * Cached only after a request has produced a step; getWorkflowStep retries while this is null.
     */
    private WorkflowStep workflowStep;
    private ArrayList<V3StepGroup> v3StepGroups = new ArrayList<>();

    /**
     * Reads the id, then the object id, in the same order writeToParcel writes them; no other
     * state travels, so every cached field starts at its default in the new instance.
     */
    protected BinderTransaction(Parcel in) {
        setId(in.readString());
        setObjectId(in.readString());
    }

    public static final Creator<BinderTransaction> CREATOR = new Creator<BinderTransaction>() {
        @Override
        public BinderTransaction createFromParcel(Parcel in) {
            return new BinderTransaction(in);
        }

        @Override
        public BinderTransaction[] newArray(int size) {
            return new BinderTransaction[size];
        }
    };

    /**
     * Same as the two-argument constructor; the annotations state that neither id may be null.
     */
    public static BinderTransaction fromBinder(@NonNull String binderId, @NonNull String id) {
        return new BinderTransaction(binderId, id);
    }

    public BinderTransaction() {
    }

    public BinderTransaction(String binderId, String id) {
        super(binderId, id);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
        dest.writeString(getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return getPropertyIntValue("type");
    }

    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    /**
     * Caches the member only when the creator property is non-empty; otherwise returns null and
     * reads the property again next time.
     */
    public final BinderMember getCreator() {
        if (creator == null) {
            String userId = getProperty("creator");
            if (!TextUtils.isEmpty(userId)) {
                creator = new BinderMember(mObjectId, userId);
            }
        }
        return creator;
    }

    public final String getTitle() {
        title = getProperty("title");
        return title;
    }

    public final String getSubtitle() {
        subtitle = getProperty("sub_title");
        return subtitle;
    }

    public final String getTemplateName() {
        return getProperty("template_name");
    }

    public final String getTemplateDescription() {
        return getProperty("template_description");
    }

    public final boolean isTemplate() {
        return getPropertyBoolValue("is_template");
    }

    /**
     * An empty or null card is not cached, so later calls read the property again until it is
     * non-empty.
     */
    public final String getCard() {
        if (TextUtils.isEmpty(card)) {
            card = getProperty("card");
        }
        return card;
    }

    public final String getContent() {
        if (TextUtils.isEmpty(content)) {
            content = getProperty("content");
        }
        return content;
    }

    public final long getSequence() {
        return getPropertyLongValue("sequence");
    }

    @NonNull
    public final List<BinderReference> getReferences(@Nullable Function1<BinderReference, Boolean> predicator) {
        List<BinderReference> refs = new ArrayList<>();

        ArrayList<String> array = getPropertyStringArrayValue("transaction_references");
        if (array != null) {
            for (String id : array) {
                BinderReference ref = new BinderReference(mObjectId, id);
                final boolean interest = predicator != null
                        ? predicator.invoke(ref)
                        : ref.getType() == 0;
                if (!interest) continue;

                // getType() is re-read for each reference, not once per call.
                if (getType() != 0) {
                    refs.add(ref);
                } else {
                    // Only keep references whose original file still exists
                    List<EntityBase> files = ref.getFiles();
                    if (!ref.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                        refs.add(ref);
                    }
                }
            }
        }

        Collections.sort(refs, referenceComparator);

        return refs;
    }

    @NonNull
    public final List<BinderReference> getDeletedReferences(@Nullable Function1<BinderReference, Boolean> predicator) {
        List<BinderReference> refs = new ArrayList<>();

        ArrayList<String> array = getPropertyStringArrayValue("deleted_transaction_references");
        if (array != null) {
            for (String id : array) {
                BinderReference ref = new BinderReference(mObjectId, id);
                final boolean interest = predicator != null
                        ? predicator.invoke(ref)
                        : ref.getType() == 0;
                if (!interest) continue;
                refs.add(ref);
            }
        }

        Collections.sort(refs, referenceComparator);

        return refs;
    }

    /**
     * Dump the attachments require mandatory read for the step. Each element fully represents a
     * mandatory read attachment.
     *
     * @param stepData is the step to collect the attachments for.
     * @param primaryStepAction is the step action being checked.
     * @return a list of mandatory read attachments for the given step. If the custom data cannot
     *         be parsed, an empty list is returned.
     */
    @NonNull
    public final List<MandatoryReadAttachment> getMandatoryReadAttachments(@NonNull Step stepData,
            @NonNull StepAction primaryStepAction) {
        // Early exits return Collections.emptyList(), which rejects modification; only the full
        // parse path returns a mutable list.
        List<MandatoryReadAttachment> result = Collections.emptyList();
        // mHasPrimary is true when the action JSON had a "primary" key, so a non-primary action in
        // a set that names a primary one gets nothing.
        if (primaryStepAction.mHasPrimary && !primaryStepAction.mIsPrimary) {
            // Another action is the primary one.
            return result;
        }

        // The null predicator limits these to type-0 references, after the same file checks
        // getReferences applies.
        List<BinderReference> references = getReferences(null);
        if (CollectionUtil.isEmpty(references)) {
            return result;
        }

        String customData = getCustomData();
        if (TextUtils.isEmpty(customData)) {
            // No custom_data
            return result;
        }

        JSONArray attachments;
        try {
            JSONObject customDataObj = new JSONObject(customData);
            // optJSONArray yields null when the key is missing or not an array, and that case
            // returns the empty result.
            attachments = customDataObj.optJSONArray("mandatory_read_attachments");
            if (attachments == null) {
                return result;
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}",
                    customData);
            return result;
        }

        final int attachmentCount = attachments.length();
        result = new ArrayList<>(attachmentCount);
        try {
            for (int n = 0; n < attachmentCount; n++) {
                JSONObject attachment = attachments.optJSONObject(n);
                if (attachment == null) {
                    continue;
                }
                // optLong gives 0 for a missing id. The id is matched against each reference's
                // sequence, and the first match wins.
                long id = attachment.optLong("id");
                BinderReference target = null;
                for (BinderReference ref : references) {
                    if (ref.getSequence() == id) {
                        target = ref;
                        // We have a reference for the attachment
                        break;
                    }
                }
                if (target == null) {
                    // There is no reference
                    continue;
                }

                MandatoryReadAttachment mandatoryRead =
                        MandatoryReadAttachment.fromJson(target, attachment);
                // A null stepIds list means the attachment applies to every step. For example,
                // with steps [4, 7], a step id of 7 keeps it, while 5 skips it.
                if (mandatoryRead.stepIds != null) {
                    boolean matchedStep = false;
                    for (long stepId : mandatoryRead.stepIds) {
                        if (stepId == stepData.getStepId()) {
                            matchedStep = true;
                            break;
                        }
                    }
                    if (!matchedStep) {
                        // Skip the attachment because we only care about the current Step
                        continue;
                    }
                }
                result.add(mandatoryRead);
            }
        } catch (Exception e) {
            // Keep the attachments collected so far
            Log.w(TAG, "Unable to get mandatory read attachments: malformed custom_data={}",
                    customData);
        }

        return result;
    }

    public final long getExpiryDate() {
        return getPropertyLongValue("expiration_date");
    }

    public final int getDueInTimeframe() {
        return getPropertyIntValue("due_in_timeframe");
    }

    public final boolean isExcludeWeekends() {
        return getPropertyBoolValue("exclude_weekends");
    }

    /**
     * Returns null when the property is empty or is not a valid JSON object; the parse failure is
     * only logged.
     */
    public final DisplayStatus getDisplayStatus() {
        String json = getProperty("display_status");
        if (!TextUtils.isEmpty(json)) {
            try {
                return DisplayStatus.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                Log.w(TAG, "Malformed display_status={}", json);
            }
        }
        return null;
    }

    /**
     * Sends a RETRIEVE_LIST request for the steps property of this item, using a fresh random
     * request id, and rebuilds the steps cache from the response.
     */
    public final List<Step> getAllStepsData() {

        String seg = UUID.randomUUID().toString();
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(seg);
        req.setItemId(mId);
        req.setObjectId(mObjectId);
        req.addDataItem("property", "steps");

        // On failure, missing data or an empty list, the callback returns without touching the
        // cache, so the previous steps stay in place.
        mBinderSdk.sendRequest(req, (res, errorCode) -> {
            if (!res.isRequestSuccess()) {
                Integer ec = res.getErrorCode();
                String em = res.getErrorDescription();
                Log.d(TAG, "retrieve steps failed, errorCode={}, errorMsg={}", ec, em);
                return;
            }

            JsonResponseData rspData = res.getDatas();
            if (rspData == null) {
                Log.w(TAG, "retrieve steps, empty data, resp={}", res);
                return;
            }

            List<JsonResponseData> objList = rspData.datasWithKey("steps");
            if (CollectionUtil.isEmpty(objList)) {
                Log.w(TAG, "retrieve steps, empty steps, resp={}", res);
                return;
            }

            // Cleared only once a non-empty list has arrived, then refilled with a Step for each
            // returned id, sorted by stepComparator.
            steps.clear();
            for (JsonResponseData obj : objList) {
                String id = obj.stringValueWithKey("id");
                Step step = new Step(mObjectId, id);
                steps.add(step);
            }
        });

        // A copy of the cache as it stands when sendRequest returns; if the callback has not
        // replaced it by then, this holds the earlier contents.
        return new ArrayList<>(steps);
    }

    /**
     * Returns every step for non-approval transactions. For approval transactions, all steps are
     * kept only when decline is enabled and some step has status 30. Otherwise steps whose type is
     * 200 (the ones isReviewer reports) are dropped. For example, three steps with types 100, 200,
     * 100 and no status-30 step give the two type-100 steps.
     */
    public final List<Step> getSteps() {
        List<Step> steps = getAllStepsData();
        if (getType() == Constants.TransactionType.TRANSACTION_TYPE_APPROVAL) {
            boolean simpleFlow = true;
            for (int i = 0; i < steps.size(); i++) {
                if (steps.get(i).getStatus() == 30) {
                    simpleFlow = false;
                    break;
                }
            }
            if (isAllowDeclineOption() && !simpleFlow) {
                return steps;
            } else {
                List<Step> simpleSteps = new ArrayList<>();
                for (int i = 0; i < steps.size(); i++) {
                    if (steps.get(i).getTransactionStepType() != 200) {
                        simpleSteps.add(steps.get(i));
                    }
                }
                return simpleSteps;
            }
        } else {
            return steps;
        }
    }

    /**
     * Checks if the current logged in user is assigned to the current step of transaction
     * or not.
     *
     * @return True if the current logged in user is assigned to the current step of transaction
     */
    public final boolean isAssignedToMe() {
        // Only a transaction with status 10 can be assigned to the current user.
        if (getStatus() != 10) {
            return false;
        }

        // Check if a lower ordered step is pending or not,
        // if yes, the current active step cannot be assigned to me
        Integer currentOrderNumber = null;
        // Steps arrive sorted by order number, so the first step that is not skipped sets the
        // lowest pending order.
        for (Step step : getSteps()) {
            // Skipped steps: V1 transactions' steps that already have action logs, finished steps,
            // and type-200 steps of mocked type-10 transactions.
            if ((getVersion() == V1 && step.hasActionLogs()) || step.isFinished() ||
                    (isMocked() && getType() == 10
                    && step.getTransactionStepType() == 200)) {
                continue;
            }
            int thisStepOrder = step.getOrderNumber();
            // Once a higher order number shows up, every pending step at the lowest order has been
            // checked without a match. For example, with pending orders 1, 1, 2, both order-1
            // assignees are checked, then the order-2 step returns false.
            if (currentOrderNumber == null) {
                currentOrderNumber = thisStepOrder;
            } else if (thisStepOrder > currentOrderNumber) {
                return false;
            }

            BinderMember assignee = step.getAssignee();
            // A match is either a team assignee that is one of the user's teams, or the user
            // personally.
            if (assignee != null) {
                // Team assignee
                if (assignee.isTeam() && assignee.isMyTeam()) {
                    return true;
                }

                // Self assignee
                if (assignee.isMyself()) {
                    return true;
                }
            }
        }

        return false;
    }

    public long getCreatedTime() {
        if (createdTime == 0) {
            createdTime = getPropertyLongValue("created_time");
        }
        return createdTime;
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public int getStatus() {
        return getPropertyIntValue("status");
    }

    public int getDetailStatus() {
        return getPropertyIntValue("detail_status");
    }

    public String getCallbackUrl() {
        if (TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = getProperty("callback_url");
        }
        return callbackUrl;
    }

    /**
     * Reads step_timeout and clamps it: 0 becomes 30000, values below 10000 (negatives included)
     * become 10000, and values above 180000 become 180000. For example, 5000 gives 10000, 200000
     * gives 180000, and 60000 stays 60000.
     */
    public long getStepTimeout() {
        if (stepTimeout == 0) {
            stepTimeout = getPropertyIntValue("step_timeout");
            if (stepTimeout == 0) {//30 S
                stepTimeout = 30000;
            } else if (stepTimeout < 10000) {//10S
                stepTimeout = 10000;
            } else if (stepTimeout > 180000) {//180S
                stepTimeout = 180000;
            }
        }
        return stepTimeout;
    }

    /**
     * May return null when custom_data is empty, lacks a filter object, or fails to parse before
     * the filter is reached.
     */
    public Map<String, String> getFilter() {
        if (!propertiesLoaded) {
            parseCustomData();
        }
        return filter;
    }

    public String getCardListView() {
        if (!propertiesLoaded) {
            parseCustomData();
        }
        return cardListView;
    }

    /**
     * Returns a copy, so callers cannot change the cached groups; parsing them may trigger a step
     * request through getSteps.
     */
    public List<V3StepGroup> getV3StepGroups() {
        if (!propertiesLoaded) {
            parseCustomData();
        }
        return new ArrayList<>(v3StepGroups);
    }

    /**
     * Falls back to mObjectId while no binder id has been set or the one set is empty.
     */
    public String getBinderId() {
        if (TextUtils.isEmpty(binderId)) {
            return mObjectId;
        }
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /**
     * V3 when custom_data has a non-empty listview. V1 when there is no card and the type is 0. V2
     * otherwise. The first call may run parseCustomData and so fetch steps.
     */
    public int getVersion() {
        // V3: cardListView exists
        if (!TextUtils.isEmpty(getCardListView())) {
            return V3;
        }
        // V1: no card and type 0
        if (TextUtils.isEmpty(getCard())
            && getType() == 0) {
            return V1;
        }
        return V2;
    }

    /**
     * Status 30 and every higher status count as closed.
     */
    public boolean isClosed() {
        int status = getStatus();
        return status >= 30;
    }

    /**
     * Status 30 is deletable for non-DocuSign transactions but not for DocuSign ones; below 30
     * both are deletable, above 30 neither is.
     */
    public boolean isDeletable() {
        int status = getStatus();
        boolean deletable = false;
        if (getType() == Constants.TransactionType.TRANSACTION_TYPE_DOCUSIGN) {
            deletable = status < 30;
        } else {
            deletable = status <= 30;
        }
        return deletable;
    }

    public boolean isCompleted() {
        int status = getStatus();
        return status == Constants.TransactionStatus.TRANSACTION_STATUS_COMPLETED;
    }

    public boolean hasCustomFolder() {
        return getPropertyBoolValue("has_custom_folder");
    }

    @Nullable
    public String getCustomFolderName() {
        return getProperty("custom_folder_name");
    }

    /**
     * @return the binder folder holding this transaction's attachments, or null if there is none.
     */
    @Nullable
    public BinderFolder getAttachmentFolder() {
        String folderId = getProperty("attachment_folder");
        if (TextUtils.isEmpty(folderId)) {
            return null;
        }

        BinderFolder folder = new BinderFolder();
        folder.setObjectId(getBinderId());
        folder.setId(folderId);
        return folder;
    }

    public String getPinId() {
        return getProperty("pin");
    }

    /**
     * Builds one AgentConfig per id in action_agent_configs; returns an empty list when the
     * property is absent.
     */
    public List<AgentConfig> getActionAgentConfigs() {
        List<AgentConfig> agentConfigs = new ArrayList<>();
        ArrayList<String> agentConfigIds = getPropertyStringArrayValue("action_agent_configs");
        if (agentConfigIds == null) {
            return agentConfigs;
        }
        for (String agentConfigId : agentConfigIds) {
            AgentConfig agentConfig = new AgentConfig(mObjectId, agentConfigId);
            agentConfigs.add(agentConfig);
        }
        return agentConfigs;
    }

    /**
     * Sends GET_WORKFLOW_STEP_BY_BASE_OBJECT with this item's id as the base object. The callback
     * adds a step only for a success response that has a non-empty step_id.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            List<WorkflowStep> steps = new ArrayList<>();
            String seg = UUID.randomUUID().toString();
            JsonRequest req = new JsonRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            req.setRequestId(seg);
            req.setObjectId(mObjectId);
            req.addDataItem("base_object_id", mId);
            mBinderSdk.sendRequest(req, (res, errorCode) -> {
                if (res.getCodeType() != JsonResponse.ResponseCodeType.SUCCESS) {
                    return;
                }

                JsonResponseData rspData = res.getDatas();
                if (rspData == null) {
                    return;
                }

                String stepId = rspData.stringValueWithKey("step_id");
                if (!TextUtils.isEmpty(stepId)) {
                    WorkflowStep step = new WorkflowStep(mObjectId, stepId);
                    steps.add(step);
                }
            });

            // Nothing is cached on this path, so the next call sends the request again.
            if (steps.isEmpty()) {
                return null;
            } else {
                workflowStep = steps.get(0);
            }
        }
        return workflowStep;
    }

    /**
     * Reads the same property as {@link #getCard()}, without caching it.
     * @return the form data in JSON format.
     */
    public String getFormData() {
        // Because getCard caches, the two can differ if the property changes after getCard has
        // stored a value.
        return getProperty("card");
    }

    /**
     * @return the custom data associated with the current transaction.
     */
    public String getCustomData() {
        return getProperty("custom_data");
    }

    /**
     * @return the DocuSign data associated with the current transaction.
     */
    @Nullable
    public JSONObject getDocuSignData() {
        String customData = getCustomData();
        JSONObject docuSignData = null;
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject jsonObject = new JSONObject(customData);
                docuSignData = jsonObject.optJSONObject("docusign");
            } catch (JSONException e) {
                Log.e(TAG, "getDocuSignData: " + e.getMessage());
            }
        }
        return docuSignData;
    }

    /**
     * @return the third party integration data associated with the current transaction.
     */
    @Nullable
    public JSONObject getIntegrationData() {
        String customData = getCustomData();
        JSONObject integrationData = null;
        if (!TextUtils.isEmpty(customData)) {
            try {
                JSONObject jsonObject = new JSONObject(customData);
                integrationData = jsonObject.optJSONObject("integration");
            } catch (JSONException e) {
                Log.e(TAG, "getIntegrationData: " + e.getMessage());
            }
        }
        return integrationData;
    }

    public String getSubType() {
        return getProperty("sub_type");
    }

    /**
     * Each array element becomes a TxnResource; missing name, client_uuid or url become empty
     * strings. When the property is empty or is not a JSON array, the list comes back empty.
     */
    public List<TxnResource> getResources() {
        List<TxnResource> resources = new ArrayList<>();
        String resourceJson = getProperty("resources");
        if (!TextUtils.isEmpty(resourceJson)) {
            try {
                JSONArray jsonArray = new JSONArray(resourceJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.optJSONObject(i);
                    TxnResource resource =
                        new TxnResource(object.optString("name", ""),
                            object.optString("client_uuid", ""),
                            object.optString("url", ""));
                    resources.add(resource);
                }
            } catch (JSONException e) {
                Log.d(TAG, "getResources: {}", e.getMessage());
            }
        }
        return resources;
    }

    @Nullable
    public BinderResource getFormAsPdf() {
        String resId = getProperty("converted_pdf_resource");
        if (!TextUtils.isEmpty(resId)) {
            BinderResource res = new BinderResource();
            res.mObjectId = mObjectId;
            res.mId = resId;
            return res;
        }

        return null;
    }

    @NonNull
    public List<StepGroup> getStepGroups() {
        List<StepGroup> groups = new ArrayList<>();
        final String json = getProperty("step_groups");
        try {
            JSONArray array = new JSONArray(json);
            final int size = array.length();
            for (int i = 0; i < size; i++) {
                groups.add(StepGroup.fromJson(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed StepGroup={}", json);
        }
        return groups;
    }

    public long getMyReminderTime() {
        return getPropertyLongValue("my_reminder_time");
    }

    /**
     * For mocked transactions that have a workflow step, the step's setting wins. The second
     * getWorkflowStep call returns the step the first one cached.
     */
    public boolean isPreparationEnabled() {
        if (isMocked() && getWorkflowStep() != null) {
            return getWorkflowStep().isPreparationEnabled();
        }

        return getPropertyBoolValue("enable_preparation");
    }

    @Nullable
    public final BinderMember getEditor() {
        if (isMocked() && getWorkflowStep() != null) {
            return getWorkflowStep().getEditor();
        }

        String editorId = getProperty("editor");
        if (TextUtils.isEmpty(editorId)) {
            return null;
        }

        return new BinderMember(mObjectId, editorId);
    }

    /**
     * PDF-form transactions defer to hasMissingReferences. Other types read the card's isEmptyForm
     * flag, and a missing card, missing key or unparsable value all give false.
     */
    public boolean isEmptyForm() {
        if (getType() == Constants.TransactionType.TRANSACTION_TYPE_PDF_FORM) {
            return hasMissingReferences();
        }
        boolean emptyForm = false;
        String cardStr = getCard();
        if (!TextUtils.isEmpty(cardStr)) {
            try {
                JSONObject card = new JSONObject(cardStr);
                if (card.has("isEmptyForm")) {
                    emptyForm = card.getBoolean("isEmptyForm");
                }
            } catch (JSONException e) {
                Log.e(TAG, "isEmptyForm: " + e.getMessage());
            }
        }
        return emptyForm;
    }

    public String getCustomResult() {
        return getProperty("custom_result");
    }

    public boolean isAllowDeclineOption(){
        return getPropertyBoolValue("enable_decline");
    }

    /**
     * A step group from custom_data's steps_groups array, holding the assignee count needed for
     * its order number.
     */
    public static class V3StepGroup {
        private final int orderNumber;
        private final int requiredAssigneeCount;
        private final String name;

        /**
         * With req_assignees present, that value is used. Otherwise the count is the number of
         * steps sharing the group's order number. For example, group order 2 with steps of order
         * 1, 2, 2 gives 2. A missing order_number reads as 0.
         */
        static V3StepGroup fromJson(@NonNull JSONObject obj, List<Step> steps) {
            final int groupOrder = obj.optInt("order_number");

            // Without an explicit count, count the steps sharing the group's order number.
            if (!obj.has("req_assignees")) {
                int assigneeCount = 0;
                for (Step step : steps) {
                    if (step.getOrderNumber() == groupOrder) {
                        ++assigneeCount;
                    }
                }

                return new V3StepGroup(groupOrder, assigneeCount, obj.optString("group_name"));
            }

            return new V3StepGroup(groupOrder, obj.optInt("req_assignees"),
                    obj.optString("group_name"));
        }

        private V3StepGroup(int orderNumber,
                            int requiredAssigneeCount,
                            String name) {
            this.orderNumber = orderNumber;
            this.requiredAssigneeCount = requiredAssigneeCount;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getOrderNumber() {
            return orderNumber;
        }

        public int getRequiredAssigneeCount() {
            return requiredAssigneeCount;
        }
    }

    /**
     * One attachment that must be read, bound to the transaction reference whose sequence matched
     * its id.
     */
    public static class MandatoryReadAttachment {
        @NonNull
        public final BinderReference mBinderReference;
        @Nullable
        private final long[] stepIds;
        @NonNull
        public final String mReadButtonLabel;
        @NonNull
        public final String mReadDisclaimer;
        @NonNull
        public final boolean mReadUntilLastPage;

        private MandatoryReadAttachment(@NonNull BinderReference binderReference,
                @Nullable long[] stepIds,
                @NonNull String readButtonLabel,
                @NonNull String readDisclaimer,
                boolean readUntilLastPage) {
            mBinderReference = binderReference;
            this.stepIds = stepIds;
            mReadButtonLabel = readButtonLabel;
            mReadDisclaimer = readDisclaimer;
            mReadUntilLastPage = readUntilLastPage;
        }

        /**
         * A missing "steps" array leaves stepIds null, which applies to all steps. Non-numeric
         * entries become -1, which matches no step id read from a sequence unless that sequence is
         * -1.
         */
        static MandatoryReadAttachment fromJson(@NonNull BinderReference ref, @NonNull JSONObject json) {
            JSONArray ids = json.optJSONArray("steps");
            long[] stepIds = null;
            if (ids != null) {
                stepIds = new long[ids.length()];
                for (int i = 0; i < ids.length(); i++) {
                    stepIds[i] = ids.optLong(i, -1L);
                }
            }

            return new MandatoryReadAttachment(ref, stepIds,
                    json.optString("read_button_label"),
                    json.optString("read_disclaimer"),
                    json.optBoolean("read_until_last_page")
            );
        }
    }

    /**
     * One action button of a step; mHasPrimary records whether "primary" was present at all, and
     * mIsPrimary records its value.
     */
    public static class StepAction {
        public final String mId;
        public final String mStyle;
        public final String mText;
        public String mPayload;
        public final String mFeedMsg;
        public final boolean mHasPrimary;
        public final boolean mIsPrimary;
        public boolean mForceRead;

        public final String mType;

        public StepAction(String id, String style, String text, String payload, String feedMsg,
                          boolean primary, boolean isPrimary, boolean forceRead) {
            this(id, style, text, payload, feedMsg, primary, isPrimary, forceRead, null);
        }

        public StepAction(String id, String style, String text, String payload, String feedMsg,
                          boolean hasPrimary, boolean isPrimary, boolean forceRead, String type) {
            mId = id;
            mStyle = style;
            mText = text;
            mPayload = payload;
            mFeedMsg = feedMsg;
            mHasPrimary = hasPrimary;
            mIsPrimary = isPrimary;
            mForceRead = forceRead;
            mType = type;
        }

        /**
         * Missing string fields become empty strings except type, which stays null; "primary" and
         * "force_read" default to false.
         */
        public static StepAction fromJson(@NonNull JSONObject json) {
            return new StepAction(json.optString("id"), json.optString("style"),
                    json.optString("text"), json.optString("payload"),
                    json.optString("feed_msg"), json.has("primary"),
                    json.optBoolean("primary", false),
                    json.optBoolean("force_read", false),
                    json.optString("type", null));
        }

        /**
         * "primary" is written only when it was present, so fromJson on this output gives back the
         * same mHasPrimary; "type" is omitted when empty.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("id", mId);
                result.put("style", mStyle);
                result.put("text", mText);
                result.put("payload", mPayload);
                result.put("feed_msg", mFeedMsg);
                if (mHasPrimary) {
                    result.put("primary", mIsPrimary);
                }
                result.put("force_read", mForceRead);
                if (!TextUtils.isEmpty(mType)) {
                    result.put("type", mType);
                }
            } catch (JSONException e) {
                Log.w(TAG, "", e);
            }

            return result;
        }

        /**
         * Maps known action type names to their REST API words; null and unknown types give an
         * empty string.
         */
        public String mapTypeToRestAPI() {
            if (mType == null) {
                return "";
            }
            switch (mType) {
                case "ACTION_TYPE_CONFIRM":
                    return "confirm";
                case "ACTION_TYPE_COMPLETE":
                    return "complete";
                case "ACTION_TYPE_DONE":
                    return "done";
                case "ACTION_TYPE_ACKNOWLEDGE":
                    return "acknowledge";
                case "ACTION_TYPE_LAUNCH":
                    return "launch";
                case "ACTION_TYPE_UPLOAD":
                    return "upload";
                case "ACTION_TYPE_FILL_FORM":
                    return "fill_out_form";
                case "ACTION_TYPE_APPROVE":
                    return "approve";
                case "ACTION_TYPE_REOPEN":
                    return "reopen";
                case "ACTION_TYPE_DECLINE":
                    return "decline";
                default:
                    return "";
            }
        }
        @Override
        @NonNull
        public String toString() {
            return "StepAction{" +
                    "mId='" + mId + '\'' +
                    ", mText='" + mText + '\'' +
                    ", mPayload='" + mPayload + '\'' +
                    ", mFeedMsg='" + mFeedMsg + '\'' +
                    ", mIsPrimary=" + mIsPrimary +
                    ", mForceRead=" + mForceRead +
                    ", mType=" + mType +
                    '}';
        }
    }

    /**
     * Label text and style from the display_status property, with an optional colour override.
     */
    public static class DisplayStatus {
        public final String mText;
        public final String mStyle;

        /**
         * Optional customized style; null when the status has none.
         */
        public final CustomizedStyle mCustomizedStyle;

        private DisplayStatus(String text, String style, CustomizedStyle customizedStyle) {
            mText = text;
            mStyle = style;
            mCustomizedStyle = customizedStyle;
        }

        /**
         * customized_style is parsed only when it is a JSON object; missing text or style become
         * empty strings.
         */
        static DisplayStatus fromJson(@NonNull JSONObject json) {
            JSONObject jsonObject = json.optJSONObject("customized_style");
            CustomizedStyle style = jsonObject == null ? null : CustomizedStyle.fromJson(jsonObject);
            return new DisplayStatus(json.optString("text"), json.optString("style"), style);
        }

    }

    public static class CustomizedStyle {
        public final String mTextColor;
        public final String mBackgroundColor;

        CustomizedStyle(String textColor, String backgroundColor) {
            mTextColor = textColor;
            mBackgroundColor = backgroundColor;
        }

        static CustomizedStyle fromJson(@NonNull JSONObject json) {
            return new CustomizedStyle(json.optString("text_color"),
                    json.optString("background_color"));
        }
    }

    /**
     * A step group from the step_groups property, with its id, name, completion type and sequence.
     */
    public static class StepGroup {
        private final String groupId;
        private final String name;
        private final int completionType;
        private final long sequence;

        public StepGroup(String groupId, int completionType, String name, long sequence) {
            this.groupId = groupId;
            this.completionType = completionType;
            this.name = name;
            this.sequence = sequence;
        }

        /**
         * Missing fields become an empty string, 0 or 0L, following the org.json opt* defaults.
         */
        static StepGroup fromJson(@NonNull JSONObject json) {
            return new StepGroup(json.optString("step_group_id"),
                                 json.optInt("completion_type"),
                                 json.optString("name"),
                                 json.optLong("sequence"));
        }

        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("step_group_id", groupId);
                result.put("completion_type", completionType);
                result.put("name", name);
                result.put("sequence", sequence);
            } catch (JSONException e) {
                Log.w(TAG, "toJson: {}", e.getMessage());
            }
            return result;
        }

        public String getGroupId() {
            return groupId;
        }

        public int getCompletionType() {
            return completionType;
        }

        public String getName() {
            return name;
        }

        public long getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return "StepGroup{" +
                    "groupId='" + groupId + '\'' +
                    ", name='" + name + '\'' +
                    ", completionType=" + completionType + '\'' +
                    ", sequence=" + sequence +
                    '}';
        }
    }

    /**
     * One logged action of a step, read from its properties.
     */
    public static class ActionLog extends EntityBase {
        private String customActionType;

        ActionLog(String binderId, String logId) {
            super(binderId, logId);
        }

        private String getCustomAction() {
            return getProperty("custom_action");
        }

        public final long getSequence() {
            return getPropertyLongValue("sequence");
        }

        public String getClickBtnId() {
            return getProperty("click_btn_id");
        }

        public long getClickBtnTime() {
            return getPropertyLongValue("click_btn_timestamp");
        }

        /**
         * Parses custom_action once and caches a non-empty type. Malformed JSON throws a
         * RuntimeException to the caller instead of returning null.
         */
        public String getCustomActionType() {
            if (TextUtils.isEmpty(customActionType)) {
                String customAction = getCustomAction();
                if (!TextUtils.isEmpty(customAction)) {
                    JSONObject customJsonObject;
                    try {
                        customJsonObject = new JSONObject(customAction);
                        customActionType = customJsonObject.optString("type");
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            return customActionType;
        }
    }

    /**
     * An agent configuration tied to this transaction, read by id from action_agent_configs.
     */
    public static class AgentConfig extends EntityBase {

        AgentConfig(String binderId, String agentConfigId) {
            super(binderId, agentConfigId);
        }

        public final long getSequence() {
            return getPropertyLongValue("sequence");
        }

        public int getType() {
            return getPropertyIntValue("type");
        }

        public String getAgentConfig() {
            return getProperty("agent_config");
        }

        /**
         * Serialises sequence, type and agent_config through the property getters; a JSON error is
         * logged and the partial object is returned.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("sequence", getSequence());
                result.put("type", getType());
                result.put("agent_config", getAgentConfig());
            } catch (JSONException e) {
                Log.w(TAG, "toJson: {}", e.getMessage());
            }
            return result;
        }
    }

    /**
     * One step of the transaction; its order number and sequence drive sorting in the outer
     * class's step set.
     */
    public static class Step extends EntityBase {

        /**
         * -1 marks stepId and orderNumber as not yet read; their getters load the properties on
         * first use.
         */
        private long stepId = -1;
        private int orderNumber = -1;
        private String actionStyle;
        private ArrayList<StepAction> actions = new ArrayList<>(4);
        private ArrayList<ActionLog> actionLogs = new ArrayList<>(4);

        public Step(String binderId, String stepSequenceNumber) {
            super(binderId, stepSequenceNumber);
        }

        /**
         * Statuses 20, 30 and 40 count as finished; isAssignedToMe skips such steps.
         */
        private static boolean isFinishedStatus(int status) {
            return (status == 20)
                    || (status == 30)
                    || (status == 40);
        }

        public long getStepId() {
            if (stepId == -1) {
                stepId = getPropertyLongValue("sequence");
            }
            return stepId;
        }

        /**
         * A missing or non-numeric order_number makes Integer.parseInt throw
         * NumberFormatException, and the order becomes 0.
         */
        public int getOrderNumber() {
            if (orderNumber == -1) {
                try {
                    orderNumber = Integer.parseInt(getProperty("order_number"));
                } catch (NumberFormatException nfe) {
                    orderNumber = 0;
                }
            }
            return orderNumber;
        }

        public void setOrderNumber(int orderNo) {
            orderNumber = orderNo;
        }

        public String getStepCustomData() {
            return getProperty("custom_data");
        }

        public int getStatus() {
            return getPropertyIntValue("status");
        }

        public int getTransactionStepType() {
            return getPropertyIntValue("type");
        }

        public String getTransactionStepAgentConfig() {
            return getProperty("agent_config");
        }

        public String getActionStyle() {
            if (TextUtils.isEmpty(actionStyle)) {
                actionStyle = getProperty("action_style");
            }
            return actionStyle;
        }

        /**
         * Builds a new member from the assignee property on every call, even when that property is
         * empty.
         */
        public BinderMember getAssignee() {
            String userId = getProperty("assignee");
            return (new BinderMember(mObjectId, userId));
        }

        public String getActionsAsJson() {
            return getProperty("actions");
        }

        /**
         * Parses actions only while the cache is empty. On a parse error, the actions read before
         * it stay cached and are not parsed again. Returns a copy.
         */
        public List<StepAction> getActions() {
            if (actions.isEmpty()) {
                String json = getActionsAsJson();
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONArray array = new JSONArray(json);
                        final int size = array.length();
                        for (int i = 0; i < size; i++) {
                            actions.add(StepAction.fromJson(array.getJSONObject(i)));
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Malformed actions={}", json);
                    }
                }
            }

            return new ArrayList<>(actions);
        }

        /**
         * Loads a handle for each id in action_logs once the cache is empty; an absent or empty
         * property leaves it empty, so later calls try again.
         */
        public List<ActionLog> getActionLogs() {
            if (actionLogs.isEmpty()) {
                List<String> actionLogIds = getPropertyStringArrayValue("action_logs");
                if (actionLogIds != null && !actionLogIds.isEmpty()) {
                    for (String actionLogId : actionLogIds) {
                        ActionLog actionLog = new ActionLog(mObjectId, actionLogId);
                        actionLogs.add(actionLog);
                    }
                }
            }
            return new ArrayList<>(actionLogs);
        }

        /**
         * Loads the logs first when none are cached, so this reflects the action_logs property.
         */
        public boolean hasActionLogs() {
            if (!actionLogs.isEmpty()) {
                return true;
            } else {
                getActionLogs();
                return !actionLogs.isEmpty();
            }
        }

        public boolean isFinished() {
            return isFinishedStatus(getStatus());
        }

        /**
         * Type 200 is the step type that getSteps and isAssignedToMe treat specially.
         */
        public boolean isReviewer() {
            return getTransactionStepType() == 200;
        }

        public final long getSequence() {
            return getPropertyLongValue("sequence");
        }

        public String getStepGroupId() {
            return getProperty("step_group_id");
        }
    }

    /**
     * Fills cardListView, filter and v3StepGroups from custom_data. Fields set before an exception
     * keep their values, and the rest stay at their defaults.
     */
    private void parseCustomData() {
        // Set before parsing, so a failed or empty parse is not retried.
        propertiesLoaded = true;
        final String json = getCustomData();
        if (TextUtils.isEmpty(json)) {
            return;
        }
        
        try {
            final JSONObject customData = new JSONObject(json);
            // optString gives an empty string for a missing listview, which getVersion reads as
            // not V3.
            cardListView = customData.optString("listview");

            JSONObject filterObj = customData.optJSONObject("filter");
            if (filterObj != null) {
                final JSONArray keys = filterObj.names();
                final int len = keys == null ? 0 : keys.length();
                // Keys are copied in names() order, skipping empty ones; values are read with
                // optString.
                filter = new ArrayMap<>(len);
                for (int i = 0 ; i < len; i++) {
                    String key = keys.optString(i);
                    if (!TextUtils.isEmpty(key)) {
                        filter.put(key, filterObj.optString(key));
                    }
                }
            }

            JSONArray groupArray = customData.optJSONArray("steps_groups");
            if (groupArray != null) {
                final int size = groupArray.length();
                v3StepGroups = new ArrayList<>(size);
                // getSteps sends the steps request, so loading groups costs a round trip.
                List<Step> txnSteps = getSteps();
                for (int i = 0; i < size; i++) {
                    v3StepGroups.add(
                            V3StepGroup.fromJson(groupArray.getJSONObject(i), txnSteps));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Malformed custom_data={}", json);
        }
    }

    /**
     * Checks the references of type 20 for missing original attachments.
     *
     * @return true if there is no such reference or any of them lost its original file,
     * false otherwise.
     */
    private boolean hasMissingReferences() {
        List<BinderReference> refs = getReferences(ref ->
                ref.getType() == 20);

        if (refs == null || refs.isEmpty()) {
            return true;
        }

        for (BinderReference ref : refs) {
            if (ref.isOriginalFileDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends QUERY_LAST_REMINDER_TIME with this transaction's sequence, the step's sequence when a
     * step is given, and the preparer flag.
     */
    public long getStepReminderTime(Step step, boolean isTxnAuthor) {
        // Reset first, so a failed request or empty data gives 0 instead of a value from an
        // earlier call.
        lastReminderTime = 0L;
        final JsonRequest req = new JsonRequest("QUERY_LAST_REMINDER_TIME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getObjectId());
        req.addDataItem("action_sequence", getSequence());
        if (step != null) {
            req.addDataItem("action_step_sequence",
                    step.getSequence());
        }
        req.addDataItem("is_preparer", isTxnAuthor);

        Log.d(TAG,"getStepReminderTime: req={}", req);
        mBinderSdk.sendRequest(req, (res, errorCode) -> {
            if (!res.isRequestSuccess()) {
                Integer ec = res.getErrorCode();
                String em = res.getErrorDescription();
                Log.d(TAG,"getStepReminderTime failed, errorCode={}, errorMsg={}", ec , em);
                return;
            }

            JsonResponseData rspData = res.getDatas();
            if (rspData == null) {
                Log.w(TAG,"getStepReminderTime, empty data, resp={}",res);
                return;
            }
            lastReminderTime = rspData.longValueWithKey("last_reminder_time");
        });

        // The value the callback has stored by the time sendRequest returns, or 0 if it has stored
        // none.
        return lastReminderTime;
    }
}
