package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class BinderTodo extends AbsTodo {
    /**
     * Cached after the first lookup that returns a step; null until then.
     */
    private WorkflowStep workflowStep;

    @Override
    public boolean hasReferences() {
        return super.getPropertyBoolValue("has_references");
    }

    @Override
    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    @Override
    public long getDueDate() {
        return super.getPropertyLongValue("due_date");
    }

    public final int getDueInTimeframe() {
        return getPropertyIntValue("due_in_timeframe");
    }

    public final boolean isExcludeWeekends() {
        return getPropertyBoolValue("exclude_weekends");
    }

    @Override
    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    /**
     * Stored as a long and narrowed to int, as is the comment count.
     */
    public int getActivityCount() {
        return (int) super.getPropertyLongValue("activity_count");
    }

    @Override
    public String getBinderId() {
        return super.getProperty("binder_id");
    }

    @Override
    public int getCommentCount() {
        return (int) super.getPropertyLongValue("comment_count");
    }

    public boolean isServerTodo() {
        return super.getPropertyBoolValue("is_server_todo");
    }

    /**
     * Builds a reference for each id and keeps it only when its original file is not deleted and
     * it still has at least one file. A null id list gives an empty list.
     */
    public List<BinderReference> getReferences() {
        final List<BinderReference> list = new ArrayList<>();
        final List<String> referenceIds = super.getPropertyStringArrayValue("todo_references");
        if (referenceIds != null) {
            for (String id : referenceIds) {
                BinderReference reference = new BinderReference();
                reference.setId(id);
                reference.setObjectId(mObjectId);
                List<EntityBase> files = reference.getFiles();
                if (!reference.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    list.add(reference);
                }
            }
        }

        return list;
    }

    @Override
    public boolean equals(Object otherO) {
        if (super.equals(otherO)) {
            return true;
        }
        if (otherO instanceof BinderTodo) {
            return getSequence() == ((BinderTodo) otherO).getSequence();
        }
        return false;
    }

    public List<BinderComment> getComments() {
        final List<BinderComment> list = new ArrayList<>();
        final String requestId = UUID.randomUUID().toString();
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(mObjectId);
        request.setItemId(mId);
        request.addDataItem("property", "todo_comments");
        mBinderSdk.sendRequest(request, (response, errMsg) -> {
            if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                JsonResponseData data = response.getDatas();
                if (data != null) {
                    List<JsonResponseData> commentDatas = data.datasWithKey("todo_comments");
                    if (commentDatas != null) {
                        for (JsonResponseData json : commentDatas) {
                            BinderComment comment = new BinderComment();
                            String commentId = json.stringValueWithKey("id");
                            comment.setId(commentId);
                            comment.setObjectId(mObjectId);
                            list.add(comment);
                        }
                    }
                }
            }
        });
        return list;
    }

    /**
     * Keeps the inherited mOriginalFeed while its id matches base_object_feed, replaces it when
     * the id changes and clears it when the property is empty.
     */
    public BinderFeed getOriginalFeed() {
        String feedId = super.getProperty("base_object_feed");
        if (!TextUtils.isEmpty(feedId)) {
            if (mOriginalFeed == null || !Objects.equals(feedId, mOriginalFeed.getId())) {
                mOriginalFeed = new BinderFeed();
                mOriginalFeed.setId(feedId);
                mOriginalFeed.setObjectId(mObjectId);
            }
        } else {
            mOriginalFeed = null;
        }
        return mOriginalFeed;
    }

    public long getUpdateTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public String getPinId() {
        return getProperty("pin");
    }

    public int getEditableEditorType() {
        return getPropertyIntValue("editable_editor_type");
    }

    public int getCompletableEditorType() {
        return getPropertyIntValue("completable_editor_type");
    }

    /**
     * The one-element list is a holder because the callback lambda can only capture effectively
     * final locals. If it is still empty when checked after sendRequest, null is returned and
     * nothing is cached, so the next call sends the request again.
     */
    public WorkflowStep getWorkflowStep() {
        if (workflowStep == null) {
            final List<WorkflowStep> list = new ArrayList<>();
            final String requestId = UUID.randomUUID().toString();
            JsonRequest request = new JsonRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            request.setRequestId(requestId);
            request.setObjectId(mObjectId);
            request.addDataItem("base_object_id", mId);
            mBinderSdk.sendRequest(request, (response, errMsg) -> {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    JsonResponseData data = response.getDatas();
                    if (data != null) {
                        String stepId = data.stringValueWithKey("step_id");
                        // Only a non-empty step id produces a step; an empty one leaves the holder
                        // empty.
                        if (!TextUtils.isEmpty(stepId)) {
                            WorkflowStep step = new WorkflowStep(mObjectId, stepId);

                            list.add(step);
                        }
                    }
                }
            });

            if (list.isEmpty())
                return null;

            workflowStep = list.get(0);
        }

        return workflowStep;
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
}
