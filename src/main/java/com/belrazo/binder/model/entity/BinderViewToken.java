package com.belrazo.binder.model.entity;

/**
 * A view token that grants access to a binder.
 */
public class BinderViewToken extends EntityBase {

    public BinderViewToken(String objectId, String id) {
        super(objectId, id);
    }
}
