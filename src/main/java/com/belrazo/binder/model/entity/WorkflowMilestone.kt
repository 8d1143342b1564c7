/*
 * Represents a workflow milestone whose fields are read from stored properties through EntityBase
 * getters keyed by property name. Step counts come from the steps list, which callers set, and a
 * null list counts as zero. The workflow and the dependency milestones are built as new entities
 * that share this milestone's object id.
 */
package com.belrazo.binder.model.entity

class WorkflowMilestone : EntityBase {
    var steps: List<WorkflowStep>? = null
    /**
     * Built once on first access, so a later change to the workflow property is not reflected.
     */
    val workflow: BinderWorkflow by lazy { BinderWorkflow(objectId, workflowId) }
    var isExpanded: Boolean = true

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    constructor() {

    }

    internal val workflowId: String
        get() = super.getProperty("workflow")


    val completedStepsCount: Int
        get() = steps?.filter {
            val status = it.status
            return@filter status == 20 || status == 30
        }?.count() ?: 0

    val stepsCount: Int
        get() = steps?.size ?: 0

    val stepsCountWithoutCB: Int
        get() = steps?.fold(0) { acc, value ->
            if (value.baseObjectType == 4) {
                return@fold acc
            }
            return@fold acc + 1
        } ?: 0


    fun getStatus(): Int {
        return super.getPropertyIntValue("status")
    }

    fun getName(): String {
        return super.getProperty("name")
    }

    fun getDescription(): String {
        return super.getProperty("description")
    }

    fun getOrderNumber(): Float {
        // Falls back to Float.MAX_VALUE, so a milestone without an order number sorts last in
        // ascending order.
        return super.getPropertyFloatValue("order_number", Float.MAX_VALUE)
    }

    fun getCreatedTime(): Long {
        return super.getPropertyLongValue("created_time")
    }

    fun getSequence(): Long {
        return super.getPropertyLongValue("sequence")

    }

    fun getReverseWorkflowOrder(): Boolean {
        return getPropertyBoolValue("reverse_workflow_order")
    }

    fun getHasDependency(): Boolean {
        return super.getPropertyBoolValue("has_dependency")
    }

    fun getDependencies(): List<WorkflowMilestone>? {
        // Null when the property array is null; otherwise one milestone per id, each sharing this
        // object id.
        return super.getPropertyStringArrayValue("dependencies")?.let { milestoneIds ->
            return@let milestoneIds.map {
                WorkflowMilestone(mObjectId, it)
            }
        }
    }

    override fun toString(): String {

        return "WorkflowMilestone(id=$id, objectId=$objectId, status=${getStatus()}, name='${getName()}', description='${getDescription()}', orderNumber=${getOrderNumber()}, isExpanded=$isExpanded, createdTime=${getCreatedTime()})"
    }

    companion object {
        fun fromStep(step: WorkflowStep): WorkflowMilestone {
            return WorkflowMilestone(step.objectId, step.id)
        }
    }

}
