package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.Objects;

public abstract class AbsTodo extends EntityBase {

    public static final String OLD_TODO = "old_todo";
    public static final String PURE_FLOW_TODO = "pure_flow_todo";
    public static final String FLOW_TODO = "flow_todo";
    public static final String INVALID_TODO = "invalid_todo";

    private BinderMember assigneeMember;
    private BinderMember creatorMember;
    protected BinderFeed mOriginalFeed;

    /**
     * An empty or unparsable value yields 0, so a missing order and an order of zero look the
     * same. For example, "2.5" gives 2.5 and "abc" gives 0.
     */
    public double getOrderNumber() {
        String number = super.getProperty("order_number");
        if (TextUtils.isEmpty(number)) {
            return 0;
        }
        try {
            return Double.valueOf(number);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getType() {
        return super.getProperty("todo_type");
    }

    public String getName() {
        return getProperty("name");
    }

    public String getNote() {
        return getProperty("note");
    }

    public BinderMember getAssignee() {
        String assigneeId = getProperty("assignee");
        if (!TextUtils.isEmpty(assigneeId)) {
            // The member is rebuilt when the stored id differs from the cached one, so a property
            // update never leaves a stale assignee. Otherwise the same instance is returned.
            if (this.assigneeMember == null || !Objects.equals(this.assigneeMember.getId(), assigneeId)) {
                this.assigneeMember = new BinderMember();
                this.assigneeMember.setId(assigneeId);
                this.assigneeMember.setObjectId(mObjectId);
            }
        } else {
            // When the assignee id is empty, the cache is cleared and null is returned, not an
            // empty member.
            this.assigneeMember = null;
        }
        return this.assigneeMember;
    }

    public long getReminderTime() {
        return getPropertyLongValue("my_reminder_time");
    }

    public boolean isCompleted() {
        return getPropertyBoolValue("is_completed");
    }

    public int getDetailStatus() {
        return getPropertyIntValue("detail_status");
    }

    public abstract boolean hasReferences();

    public abstract String getBinderId();

    public abstract int getCommentCount();

    public abstract long getCreatedTime();

    public abstract long getDueDate();

    public abstract boolean isDeleted();

    public boolean isMarked() {
        return getPropertyBoolValue("is_marked");
    }

    public BinderMember getCreator() {
        String uId = super.getProperty("creator");
        if (!TextUtils.isEmpty(uId)) {
            // Follows the same rebuild-on-change rule as getAssignee: reuse while the id matches,
            // rebuild when it changes, and return null when the id is empty.
            if (this.creatorMember == null || !Objects.equals(uId, this.creatorMember.getId())) {
                this.creatorMember = new BinderMember();
                this.creatorMember.setId(uId);
                this.creatorMember.setObjectId(this.mObjectId);
            }
        } else {
            this.creatorMember = null;
        }
        return this.creatorMember;
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }
}
