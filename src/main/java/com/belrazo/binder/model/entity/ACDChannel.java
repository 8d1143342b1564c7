/*
 * Wraps a server-side channel record whose attributes are read by key through the EntityBase
 * property getters on every call, with no local caching. The only state held here is the linked
 * binder object, which callers attach with setACDBinder. It is not derived from the binder id
 * property. String conversion yields the channel name.
 */
package com.belrazo.binder.model.entity;

public class ACDChannel extends EntityBase {
    /**
     * Stays null until setACDBinder is called, because nothing in this class fills it from
     * getBinderId.
     */
    private UserBinder acdBinder;

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }

    public String getName() {
        return getProperty("name");
    }

    public String getDescription() {
        return getProperty("description");
    }

    public String getOrderNum() {
        return getProperty("order_num");
    }

    public long getPictureSequence() {
        return getPropertyLongValue("picture_sequence");
    }

    public String getFlowTemplateId() {
        return getProperty("template_board_id");
    }

    public String getFlowTemplateRoleName() {
        return getProperty("template_variable_name");
    }

    public String getFlowTemplateViewToken() {
        return getProperty("template_board_viewtoken");
    }

    public UserBinder getACDBinder() {
        return this.acdBinder;
    }

    public void setACDBinder(UserBinder acdBinder) {
        this.acdBinder = acdBinder;
    }

    public String getBinderId() {
        return getProperty("binder");
    }

    public boolean isAllAdmins() {
        return getPropertyBoolValue("include_all_admins");
    }

    public boolean isUnAssignedClientOnly() {
        return getPropertyBoolValue("unassigned_client_only");
    }

    public boolean hasBot() {
        return getPropertyBoolValue("has_bot");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
