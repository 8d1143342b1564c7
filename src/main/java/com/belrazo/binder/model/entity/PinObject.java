package com.belrazo.binder.model.entity;

/**
 * A pinned item. The object id is the parent that holds the pin.
 */
public class PinObject extends EntityBase {

    public PinObject(String parentId, String id) {
        super(parentId, id);
    }
}
