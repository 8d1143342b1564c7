package com.belrazo.binder.model.entity;

/**
 * A contact of the current user. The object id is the current user's id.
 */
public class UserContact extends UserObject {

    public UserContact(String objectId, String id) {
        super(objectId, id);
    }
}
