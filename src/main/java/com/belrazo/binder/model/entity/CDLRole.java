package com.belrazo.binder.model.entity;

/**
 * A client distribution list role of an org.
 */
public class CDLRole extends EntityBase {

    public CDLRole() {
    }
}
