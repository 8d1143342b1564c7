/*
 * Wraps a user category record, reading its name, team id, sequence and org-invite flag from
 * properties. It classifies the category by comparing the "category_type" value with the Constants
 * category types. The binder count is not a property but a plain field that callers set and read.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;

public class UserCategory extends EntityBase {
    /**
     * Stays 0 until setBinderCount is called; nothing in this class computes it.
     */
    private int binderCount;

    public String getName() {
        return super.getProperty("name");
    }

    public boolean isDefault() {
        return super.getPropertyIntValue("category_type") == Constants.UserCategoryType.DEFAULT;
    }

    public boolean isOrg() {
        return super.getPropertyIntValue("category_type") == Constants.UserCategoryType.BUSINESS_ORG;
    }

    public boolean isTeam() {
        return super.getPropertyIntValue("category_type") == Constants.UserCategoryType.TEAM;
    }

    public String getTeamId() {
        return super.getProperty("group_id");
    }

    public int getBinderCount() {
        return binderCount;
    }

    public void setBinderCount(int count) {
        this.binderCount = count;
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }
}
