package com.belrazo.binder.model.entity;

/**
 * A bot user of an org. The object id is the org (group) id.
 */
public class BotUser extends UserObject {

    public BotUser(String groupId, String id) {
        super(groupId, id);
    }
}
