package com.belrazo.binder.model.entity;

/**
 * A flow (conversation thread, optionally marked as a to-do) in a binder.
 */
public class BinderFlow extends EntityBase {

    public BinderFlow() {
    }

    public String getBinderId() {
        return super.getProperty("board_id");
    }

    public String getName() {
        return super.getProperty("name");
    }

    public String getNote() {
        return super.getProperty("note");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    /**
     * Only flows with the to-do flag accept to-do updates (name, note, marked, completed).
     */
    public boolean hasTodoFlag() {
        return super.getPropertyBoolValue("has_todo_flag");
    }

    public boolean isMarked() {
        return super.getPropertyBoolValue("is_marked");
    }
}
