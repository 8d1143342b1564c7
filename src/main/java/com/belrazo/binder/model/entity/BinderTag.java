/*
 * Reads the tag's name and its two value forms from entity properties: a string value, and a
 * 64-bit numeric one returned as a Java long.
 */
package com.belrazo.binder.model.entity;

/**
 * A name/value tag of a binder.
 */
public class BinderTag extends EntityBase {

    public BinderTag() {
    }

    public String getName() {
        return super.getProperty("name");
    }

    public String getValue() {
        return super.getProperty("string_value");
    }

    public long getLongValue() {
        return super.getPropertyLongValue("uint64_value");
    }
}
