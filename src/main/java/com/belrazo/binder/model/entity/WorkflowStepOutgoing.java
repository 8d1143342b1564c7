package com.belrazo.binder.model.entity;

/**
 * An outgoing branch of a workflow step.
 */
public class WorkflowStepOutgoing extends EntityBase {

    public WorkflowStepOutgoing(String objectId, String id) {
        super(objectId, id);
    }
}
