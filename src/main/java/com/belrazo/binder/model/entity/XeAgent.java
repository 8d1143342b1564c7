package com.belrazo.binder.model.entity;

/**
 * An agent of the current user whose folders can be listed and imported, see XeAgentInteractor.
 */
public class XeAgent extends EntityBase {

    public XeAgent() {
    }
}
