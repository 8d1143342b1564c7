package com.belrazo.binder.model.entity;

/**
 * A member of a user team. The object id is the team id.
 */
public class TeamMember extends UserObject {

    public TeamMember() {
    }
}
