package com.belrazo.binder.model;

/**
 * Whether an action needs every assignee or any single one to complete it.
 */
public enum AssigneeOptions {
    ALL,
    ANYONE
}
