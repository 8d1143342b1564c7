package com.belrazo.binder.model.entity;

/**
 * A variable of a workflow. Its custom type tells role names apart from workspace variables.
 */
public class WorkflowVariable extends EntityBase {

    /**
     * Values of "var_type_custom".
     */
    public enum CustomType {
        VAR_TYPE_WORKSPACE_VARIABLE("VAR_TYPE_WORKSPACE_VARIABLE"),
        VAR_TYPE_ROLE_NAME("VAR_TYPE_ROLE_NAME");

        public final String type;

        CustomType(String type) {
            this.type = type;
        }
    }

    public WorkflowVariable(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * @return the raw "var_type_custom" value, comparable with {@link CustomType#type}
     */
    public String getCustomType() {
        return super.getProperty("var_type_custom");
    }
}
