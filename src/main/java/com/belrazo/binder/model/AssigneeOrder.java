package com.belrazo.binder.model;

/**
 * Whether the assignees of an action act one after another or all at once.
 */
public enum AssigneeOrder {
    SEQUENTIAL,
    PARALLEL
}
