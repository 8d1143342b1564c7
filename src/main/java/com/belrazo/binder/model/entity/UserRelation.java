/*
 * Extends the user record with relation data, namely invitation codes, ordering, relation and
 * group status, and timestamps, all read by key from the inherited property store.
 */
package com.belrazo.binder.model.entity;

public final class UserRelation extends UserObject {

    public UserRelation(String id, String objectId) {
        super(id, objectId);
    }

    public String getInvitationCode() {
        return getProperty("invitation_code");
    }

    public String getLineInvitationCode() {
        return getProperty("line_invitation_code");
    }

    /**
     * A missing or non-numeric order_number makes parseInt throw NumberFormatException. Such
     * entries get Integer.MAX_VALUE, so they sort after every numbered entry in ascending order.
     */
    public int getOrderNumber() {
        try {
            return Integer.parseInt(super.getProperty("order_number"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public int getStatus() {
        return getPropertyIntValue("relation_status");
    }

    public int getGroupUserStatus() {
        return getPropertyIntValue("group_user_status");
    }

    /**
     * A relation counts as a member only when group_user_status is exactly 40.
     */
    public boolean isGroupMember() {
        return getGroupUserStatus() == 40;
    }

    public String getWhatsAppChatId() {
        return getProperty("whatsapp_chat_id");
    }

    public String getWhatsAppChatStatus() {
        return getProperty("whatsapp_chat_status");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getInvitedTime() {
        return getPropertyLongValue("invited_time");
    }

    /**
     * Combines the item id with the lazily cached user id and the relation status.
     */
    @Override
    public String toString() {
        return "UserRelation{" +
                "mItemId='" + mId + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getStatus() + '\'' +
                '}';
    }
}
