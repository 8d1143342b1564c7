package com.belrazo.binder.model.entity;

/**
 * A binder property: a value for one of the org's property definitions, which is named by its
 * group sequence.
 */
public class BinderProperty extends EntityBase {

    public BinderProperty(String objectId, String id) {
        super(objectId, id);
    }

    public long getGroupPropSequence() {
        return super.getPropertyLongValue("group_sequence");
    }

    public String getValue() {
        return super.getProperty("value");
    }
}
