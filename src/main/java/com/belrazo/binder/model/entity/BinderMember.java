package com.belrazo.binder.model.entity;

import android.text.TextUtils;

/**
 * A user or a team that belongs to a binder. Teams are members too: for them isTeam() is true and
 * the team id takes the place of the user id.
 */
public class BinderMember extends UserObject {

    /**
     * Role placeholder such as "${buyer}" used by workflow templates before a real user is
     * assigned. When set, it is reported as the user id.
     */
    private String roleUserId;

    public BinderMember() {
    }

    public BinderMember(String objectId, String id) {
        super(objectId, id);
    }

    public String getRoleUserId() {
        return roleUserId;
    }

    public void setRoleUserId(String roleUserId) {
        this.roleUserId = roleUserId;
    }

    /**
     * A role placeholder, when set, wins over the "user_id" property, so isWorkflowRole() holds
     * for placeholder members.
     */
    @Override
    public String getUserId() {
        if (!TextUtils.isEmpty(roleUserId)) {
            return roleUserId;
        }
        return super.getUserId();
    }

    public boolean isTeam() {
        return super.getPropertyBoolValue("is_team");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }

    public boolean isDelegate() {
        return super.getPropertyBoolValue("is_owner_delegate");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    /**
     * @return the team id for a team entry, otherwise the user id
     */
    public String getTeamIdOrUserId() {
        return isTeam() ? getTeamId() : getUserId();
    }
}
