/*
 * Declares the operations on one workflow. init binds the workflow and the step and milestone
 * listeners, all of them nullable; subscriptions, synchronous getters and changes follow. Most
 * changes report through a nullable Interactor.Callback, while two report through success and
 * failure lambdas. Role listeners are added and removed in pairs, apart from init.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderWorkflow
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.entity.WorkflowVariable
import org.json.JSONArray

/**
 * Interactor for one workflow: its steps, milestones, roles and workspace variables.
 */
interface BinderWorkflowInteractor {

    fun init(
        workflow: BinderWorkflow?,
        stepCallback: OnBinderWorkflowStepsCallback?,
        milestoneCallback: OnBinderWorkflowMilestonesCallback?,
    )

    fun subscribeSteps(callback: Interactor.Callback<List<WorkflowStep>>?)

    fun subscribeMilestones(callback: Interactor.Callback<List<WorkflowMilestone>>?)

    /**
     * Synchronous reads of the current lists, unlike the subscribe calls, which deliver through
     * callbacks.
     */
    fun getSteps(): List<WorkflowStep>

    fun getMilestones(): List<WorkflowMilestone>

    fun cleanup()

    fun skipFlowStep(step: WorkflowStep, callback: Interactor.Callback<Void>?)

    fun cancelFlow(callback: Interactor.Callback<Void>?)

    fun addFlowStep(step: WorkflowStep, data: NewWorkflowStepData, callback: Interactor.Callback<Void>?)

    fun removeFlowStep(step: WorkflowStep, callback: Interactor.Callback<Void>?)

    fun createMilestone(data: NewMilestoneData, callback: Interactor.Callback<Void>?)

    fun updateMilestone(
        m: WorkflowMilestone,
        newTitle: String?,
        newDescription: String?,
        callback: Interactor.Callback<Void>?,
    )

    fun removeMilestone(m: WorkflowMilestone, callback: Interactor.Callback<Void>?)

    /**
     * Renumbers the given steps from a Float base. The result comes through two optional lambdas,
     * and the failure lambda gets an error code and an optional message.
     */
    fun updateStepOrderNumbers(
        steps: List<WorkflowStep>,
        baseOrderNumber: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((errorCode: Int, errorMsg: String?) -> Unit)?,
    )

    /**
     * The new status is a bare Int; the same kind of optional success and failure lambdas report
     * the result.
     */
    fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onFailure: ((errorCode: Int, errorMsg: String?) -> Unit)?,
    )

    /**
     * Takes a non-null listener, and the same object must be passed to unsubscribeRoles to remove
     * it.
     */
    fun subscribeRoles(listener: OnBinderWorkflowRolesCallback)

    fun unsubscribeRoles(listener: OnBinderWorkflowRolesCallback)

    fun retrieveWorkspaceVariables(callback: Interactor.Callback<List<WorkflowVariable>>)

    fun addRole(roleLabels: List<String>, callback: Interactor.Callback<Void>?)

    fun updateRole(roleName: String, roleLabel: String, callback: Interactor.Callback<Void>?)

    fun updateWSVariables(wsVariables: Map<String, String>, callback: Interactor.Callback<Void>?)

    fun deleteRole(roleName: String, callback: Interactor.Callback<Void>?)

    /**
     * Two maps from role name to a single id each, one for users and one for teams, so a call can
     * give a role at most one user and one team.
     */
    fun assignRoles(
        roleName2UserIds: Map<String, String>,
        roleName2TeamIds: Map<String, String>,
        callback: Interactor.Callback<Void>?,
    )

    /**
     * Returns the count synchronously, with no callback.
     */
    fun queryRoleActionCount(roleName: String): Int

    /**
     * Takes the outgoing branches as raw JSON, which may be null, rather than as typed objects.
     */
    fun updateWorkflowOutgoing(steps: JSONArray?, callback: Interactor.Callback<Void>?)

    fun updateFlowStep(
        workflowStep: WorkflowStep,
        title: String,
        subtitle: String,
        callback: Interactor.Callback<Void>?,
    )
}

/**
 * The step and milestone listeners receive the changed items in lists, with one method per kind of
 * change.
 */
interface OnBinderWorkflowStepsCallback {
    fun onWorkflowStepsCreated(steps: List<WorkflowStep>)

    fun onWorkflowStepsUpdated(steps: List<WorkflowStep>)

    fun onWorkflowStepsDeleted(steps: List<WorkflowStep>)
}

interface OnBinderWorkflowMilestonesCallback {
    fun onWorkflowMilestonesCreated(milestones: List<WorkflowMilestone>)

    fun onWorkflowMilestonesUpdated(milestones: List<WorkflowMilestone>)

    fun onWorkflowMilestonesDeleted(milestones: List<WorkflowMilestone>)
}

/**
 * Carries no data about which roles changed.
 */
interface OnBinderWorkflowRolesCallback {
    fun onWorkflowRolesUpdated()
}
