/*
 * Wraps a user's flow entry and builds a BinderFlow and an InnerBinder from the flow id and board
 * reference stored in its properties. getFlow keeps one BinderFlow and replaces it only when the
 * stored flow id changes, while getInnerBinder builds a fresh object on each call.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.Objects;

public class UserFlow extends EntityBase {
    private String binderId;
    private BinderFlow flow;

    private String getInnerBinderId() {
        return super.getProperty("user_flow_board");
    }

    public BinderFlow getFlow() {
        String flowId = super.getProperty("user_flow_flow");
        // With no flow id, the last built flow is returned unchanged, which is null if none has
        // been built yet.
        if (TextUtils.isEmpty(flowId)) {
            return flow;
        }
        if (flow == null || !Objects.equals(flow.getId(), flowId)) {
            BinderFlow binderFlow = new BinderFlow();
            flow = binderFlow;
            binderFlow.setId(flowId);
            flow.setObjectId(getInnerBinderId());
            // Fills the binderId cache before the flow is returned.
            getBinderId();
        }
        return flow;
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getLastFeedUpdatedTime() {
        return super.getPropertyLongValue("timestamp");
    }

    public String getBinderId() {
        // Checks for null rather than empty, so an empty string is cached and not read again.
        if (binderId == null) {
            binderId = super.getProperty("user_flow_board_id");
        }
        return binderId;
    }

    public InnerBinder getInnerBinder() {
        InnerBinder innerBinder = new InnerBinder();
        innerBinder.setObjectId(getInnerBinderId());
        return innerBinder;
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }
}
