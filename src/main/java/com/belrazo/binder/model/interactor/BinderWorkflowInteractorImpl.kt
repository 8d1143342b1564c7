/*
 * Connects one workflow to the binder SDK and turns each workflow operation into a JSON request
 * addressed by that workflow's object id and item id. `init` must run first: it stores the
 * workflow and the delta callbacks, and every later request reads the workflow's ids at send time.
 * Steps, milestones and roles are each followed through a long subscribe request whose random id
 * doubles as the key of a registered listener. For steps and milestones, the first reply fills an
 * id-keyed cache and the caller's callback, and later pushes carry ADD/UPDATE/DELETE deltas to the
 * callbacks from `init`. Edits are one-shot requests whose reply is mapped to success or error,
 * and every role or variable edit goes through `sendVariableUpdate` with an action object that
 * fills in the data.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderMember
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BinderWorkflow
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.UserObject
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.entity.WorkflowVariable
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponse
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.UUID

/**
 * Holds the subscription state for a single workflow. Reuse one instance per workflow and call
 * `cleanup` when it is no longer needed, so its SDK listeners are unregistered.
 */
class BinderWorkflowInteractorImpl : BinderWorkflowInteractor {
    /**
     * Source of the object id and item id put on every request. It stays null until `init`, and
     * while it is null, requests go out with null ids and new cache entries get a null object id.
     */
    private var workflow: BinderWorkflow? = null

    /**
     * Non-null only while a steps subscription is registered. The same string is the SDK listener
     * key and the request id, so pushes for this request reach its listener.
     */
    private var stepsSubscriptionId: String? = null
    /**
     * Milestone counterpart of `stepsSubscriptionId`, kept by the same rules.
     */
    private var milestonesSubscriptionId: String? = null

    /**
     * Cache of steps keyed by step id, in insertion order. The first subscription reply and ADD
     * deltas put entries in, and only a DELETE delta removes one.
     */
    private val steps = mutableMapOf<String, WorkflowStep>()
    /**
     * Cache of milestones keyed by milestone id, kept the same way as `steps`.
     */
    private val milestones = mutableMapOf<String, WorkflowMilestone>()

    /**
     * The SDK is fetched on first use, not when the interactor is built.
     */
    private val binderSdk: MxBinderSdk by lazy {
        // Because the delegate is lazy, the first method that touches the SDK triggers this
        // lookup, and that includes `cleanup`.
        com.belrazo.binder.model.SdkFactory.getBinderSdk()
    }

    /**
     * Set only by `init` and read each time a delta arrives. While it is null, deltas still update
     * the cache but nobody is told.
     */
    private var stepsCallback: OnBinderWorkflowStepsCallback? = null
    /**
     * Receives the milestone deltas. It is read at dispatch time, just like `stepsCallback`.
     */
    private var milestonesCallback: OnBinderWorkflowMilestonesCallback? = null
    /**
     * A set, so adding the same listener twice keeps one entry and it is notified once. The roles
     * subscription lives only while this set is non-empty.
     */
    private val rolesCallbacks = mutableSetOf<OnBinderWorkflowRolesCallback>()

    /**
     * Null means no roles subscription exists. `subscribeRoles` checks it so the subscription is
     * registered only once, however many listeners join.
     */
    private var rolesSubscriptionId: String? = null

    /**
     * Only stores references and starts nothing. Calling it again swaps the callbacks that live
     * listeners dispatch to. Requests already sent keep the ids they carried, and only later
     * requests use the new workflow.
     */
    override fun init(
        workflow: BinderWorkflow?,
        stepCallback: OnBinderWorkflowStepsCallback?,
        milestoneCallback: OnBinderWorkflowMilestonesCallback?,
    ) {
        this.workflow = workflow
        this.stepsCallback = stepCallback
        this.milestonesCallback = milestoneCallback
    }

    /**
     * The initial step list goes to `callback` exactly once, via onExecute. Every later push goes
     * through `handleStepsUpdates` to the `stepsCallback` given in `init`.
     */
    override fun subscribeSteps(callback: Interactor.Callback<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")
        // Drops any earlier steps listener first, so that calling this twice leaves only one
        // listener receiving step pushes.
        unregisterStepsSubscription()
        val request = JsonRequest("RETRIEVE_LIST")
        // A fresh id for each subscription, so pushes meant for an old, unregistered request
        // cannot match the new listener.
        stepsSubscriptionId = UUID.randomUUID().toString()
        val listener = object : MxBinderSdk.OnSubscribeListener {
            override fun onExecute(response: JsonResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleStepsResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleStepsUpdates(response)
            }
        }
        // The listener is registered before the request is sent, so it is already in place when
        // the first reply comes back.
        binderSdk.registerSubscribeListener(stepsSubscriptionId, listener)
        request.requestId = stepsSubscriptionId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        // The subscribe flag keeps the request open for pushes, and the "steps" property picks
        // which list is returned.
        request.setSubscribe(true)
        request.addDataItem("property", "steps")
        Log.i(TAG, "subscribeSteps(), req={}", request)
        binderSdk.sendLongRequest(request)
    }

    /**
     * Same flow as `subscribeSteps`, applied to milestones: the initial list goes to `callback`,
     * and deltas go to the `milestonesCallback` from `init`.
     */
    override fun subscribeMilestones(callback: Interactor.Callback<List<WorkflowMilestone>>?) {
        Log.d(TAG, "subscribeMilestones: ")
        // Clears any previous milestones listener, so repeated calls do not stack listeners.
        unregisterMilestonesSubscription()
        val request = JsonRequest("RETRIEVE_LIST")
        milestonesSubscriptionId =
            UUID.randomUUID().toString()
        val listener = object : MxBinderSdk.OnSubscribeListener {
            override fun onExecute(response: JsonResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleMilestonesResponse(response, callback)
            }

            override fun onResponse(response: JsonResponse, requestId: String) {
                handleMilestonesUpdates(response)
            }
        }
        // Registered before the long request is sent, just as for steps.
        binderSdk.registerSubscribeListener(milestonesSubscriptionId, listener)
        request.requestId = milestonesSubscriptionId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.setSubscribe(true)
        request.addDataItem("property", "milestones")
        Log.i(TAG, "subscribeMilestones(), req={}", request)
        binderSdk.sendLongRequest(request)
    }

    /**
     * Returns the workflow entity's own step list, not the `steps` cache that the subscription
     * fills, so the two can differ. With no workflow it returns an empty list.
     */
    override fun getSteps(): List<WorkflowStep> {
        if (workflow == null) {
            Log.w(TAG, "getSteps: invalid workflow!")
            return emptyList()
        }
        return workflow!!.getSteps()
    }

    /**
     * Reads milestones from the workflow entity rather than from the `milestones` cache, and
     * returns an empty list when `init` has given no workflow.
     */
    override fun getMilestones(): List<WorkflowMilestone> {
        if (workflow == null) {
            Log.w(TAG, "getMilestones: invalid workflow!")
            return emptyList()
        }
        return workflow!!.milestones
    }

    /**
     * Unregisters all three subscriptions. The roles step also empties `rolesCallbacks`, while the
     * caches and the callbacks from `init` are left as they are.
     */
    override fun cleanup() {
        unregisterStepsSubscription()
        unregisterMilestonesSubscription()
        unregisterRolesSubscription()
    }

    /**
     * This request names the workflow through the "workflow_id" data item rather than through
     * itemId. On success the callback gets null, and on failure it gets the server's error code
     * and text.
     */
    override fun skipFlowStep(step: WorkflowStep, callback: Interactor.Callback<Void>?) {
        val request = JsonRequest("SKIP_WORKFLOW_STEP")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.addDataItem("workflow_id", workflow?.id)
        request.addDataItem("step_id", step.id)
        Log.i(TAG, "skipFlowStep(), req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Sends only the workflow ids and maps the reply onto the callback in the same way as
     * `skipFlowStep`.
     */
    override fun cancelFlow(callback: Interactor.Callback<Void>?) {
        val request = JsonRequest("CANCEL_WORKFLOW")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.addDataItem("workflow_id", workflow?.id)
        Log.i(TAG, "cancelFlow(), req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    override fun addFlowStep(
        step: WorkflowStep,
        data: NewWorkflowStepData,
        callback: Interactor.Callback<Void>?
    ) {
        val request = JsonRequest("ADD_WORKFLOW_STEP")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("type", data.type)
        request.addDataItem("tmp_board_id", data.tempBinderId)
        request.addDataItem("tmp_board_view_token", data.viewToken)
        // With no anchor step, the value is sent as an empty string instead of being left out.
        request.addDataItem("insert_after_step_id", data.insertAfterStepId ?: "")
        // A null parallel flag is sent as false, so the key is always present.
        request.addDataItem("is_parallel_with_prev_step", data.parallelWithPrevStep ?: false)
        // "enable_preparation" is added whenever the flag is non-null, even when it is false. An
        // editor is added only when the flag is true and a preparer is set.
        val enable = data.runtimeEditingEnable
        if (enable != null) {
            request.addDataItem("enable_preparation", enable)
            val preparer = data.preparer
            if (enable && preparer != null) {
                // A team member is sent by team id; any other preparer, including a non-team
                // member, is sent by user id.
                if (preparer is BinderMember && preparer.isTeam) {
                    request.addDataItem("editor_team_id", preparer.teamId)
                } else {
                    request.addDataItem("editor_user_id", preparer.userId)
                }
            }
        }
        val outgoings = data.outgoings
        if (outgoings != null) {
            // The outgoing data is passed on unchanged and only when it is present.
            request.addDataItem("outgoing", outgoings)
        }
        when (data.type) {
            // These type codes share one payload builder. `actionObj` must be a
            // `BinderTransaction` here, or the cast throws ClassCastException before anything is
            // sent.
            20, 30, 31, 40, 41, 70, 73, 74, 77 -> {
                val transaction = data.actionObj as BinderTransaction
                request.addDataItem("name", transaction.title)
                // transaction step data
                val stepData = JSONObject()
                // If a put throws, the fields added so far are kept and the partial object is
                // still sent as "transaction".
                try {
                    if (!TextUtils.isEmpty(transaction.title)) {
                        stepData.put("title", transaction.title)
                    }
                    if (transaction.subtitle != null) {
                        stepData.put("sub_title", transaction.subtitle)
                    }
                    // An expiry of 0 leaves "expiration_date" out of the payload entirely.
                    if (transaction.expiryDate != 0L) {
                        stepData.put("expiration_date", transaction.expiryDate)
                    }
                    stepData.put("due_in_timeframe", transaction.dueInTimeframe)
                    stepData.put("exclude_weekends", transaction.isExcludeWeekends)
                    // The step data's sub-type stands in when the transaction has none.
                    val subType = if (TextUtils.isEmpty(transaction.subType)) data.subType else transaction.subType
                    if (!TextUtils.isEmpty(subType)) {
                        stepData.put("sub_type", subType)
                    }
                    // The folder name is added together with the flag, and only when the
                    // transaction reports a custom folder.
                    if (transaction.hasCustomFolder()) {
                        stepData.put("has_custom_folder", true)
                        stepData.put("custom_folder_name", transaction.customFolderName)
                    }
                    stepData.put("enable_decline", transaction.isAllowDeclineOption)
                    val transactionSteps = JSONArray()
                    stepData.put("sequence", transaction.sequence)
                    // Each transaction step becomes one JSON entry. Its assignee is resolved
                    // against `data.assignees`, so the payload carries the chosen user or team,
                    // not the raw assignee.
                    for (ts in transaction.allStepsData) {
                        val tsJson = JSONObject()
                        tsJson.put("sequence", ts.sequence)
                        if (!TextUtils.isEmpty(ts.stepGroupId)) {
                            tsJson.put("step_group_id", ts.stepGroupId)
                        }
                        tsJson.put("order_number", ts.orderNumber.toString())
                        val assignee = ts.assignee
                        var assigneeObj: UserObject? = null
                        // Matching is attempted only when the assignee has a user id or a team id.
                        if (assignee != null && ((!TextUtils.isEmpty(assignee.userId) || !TextUtils.isEmpty(
                                assignee.teamId
                            )))
                        ) {
                            // The first entry that matches wins. For example, an assignee with
                            // user id u1, checked against [team T, user u1], matches the second
                            // entry. If nothing matches, no assignee key is written for this step.
                            for (po in data.assignees) {
                                if (!TextUtils.isEmpty(assignee.userId) &&
                                    !TextUtils.isEmpty(po.userId) &&
                                    po.userId == assignee.userId
                                ) {
                                    assigneeObj = po
                                    break
                                } else if (!TextUtils.isEmpty(assignee.teamId) && !TextUtils.isEmpty(
                                        po.teamId
                                    ) &&
                                    po.teamId == assignee.teamId
                                ) {
                                    assigneeObj = po
                                    break
                                }
                            }
                        }
                        // A matched team member is written as "assignee_team_id". Every other
                        // match is written by user id.
                        if (assigneeObj is BinderMember && assigneeObj.isTeam) {
                            tsJson.put("assignee_team_id", assigneeObj.teamId)
                        } else if (assigneeObj != null) {
                            tsJson.put("assignee_user_id", assigneeObj.userId)
                        }
                        tsJson.put("actions", ts.actionsAsJson)
                        // A step type of 0 leaves "type" out.
                        if (ts.transactionStepType != 0) {
                            tsJson.put("type", ts.transactionStepType)
                        }
                        transactionSteps.put(tsJson)
                    }
                    stepData.put("steps", transactionSteps)
                    val stepGroupsJson = JSONArray()
                    for (stepGroup in transaction.stepGroups) {
                        stepGroupsJson.put(stepGroup.toJson())
                    }
                    // "step_groups" is added only when there is at least one group.
                    if (stepGroupsJson.length() > 0) {
                        stepData.put("step_groups", stepGroupsJson)
                    }
                    // Custom data is taken from the step data, not from the transaction, and an
                    // empty value is skipped.
                    if (!TextUtils.isEmpty(data.customData)) {
                        stepData.put("custom_data", data.customData)
                    }
                } catch (t: JSONException) {
                    Log.w(TAG, "", t)
                }
                request.addDataItem("transaction", stepData.toString())
            }

            50 -> {
                // e-sign
                val file = data.actionObj as SignatureFile
                val esignData = JSONObject()
                request.addDataItem("name", file.name)
                try {
                    esignData.put("name", file.name)
                    esignData.put("description", file.description)
                    esignData.put("due_date", file.dueDate)
                    esignData.put("due_in_timeframe", file.dueInTimeframe)
                    esignData.put("exclude_weekends", file.isExcludeWeekends)
                    esignData.put("sequence", (file as BinderFile).sequence)
                    val transactionSteps = JSONArray()
                    for (s in file.orderedSignees) {
                        val stepObject = JSONObject()
                        stepObject.put("sequence", s.sequence)
                        val assignee = s.actor
                        val userId = assignee?.userId
                        // A signee without a user id is sent by team id. If that is null too,
                        // org.json's put removes the key, so the entry has only its sequence.
                        if (TextUtils.isEmpty(userId)) {
                            stepObject.put("assignee_team_id", assignee?.teamId)
                        } else {
                            stepObject.put("assignee_user_id", userId)
                        }
                        transactionSteps.put(stepObject)
                    }
                    // The array is never null, so "signees" is always present, even when there are
                    // no signees.
                    esignData.putOpt("signees", transactionSteps)
                } catch (ignored: Exception) {
                    Log.w(TAG, "", ignored)
                }
                request.addDataItem("esign", esignData.toString())
            }

            60 -> {
                // `actionObj` must be a `BinderTodo`, or the cast throws before the request is
                // sent.
                val todo = data.actionObj as BinderTodo
                request.addDataItem("name", todo.name)
                // transaction step data
                val stepData = JSONObject()
                try {
                    if (!TextUtils.isEmpty(todo.name)) {
                        stepData.put("name", todo.name)
                    }
                    if (todo.note != null) {
                        stepData.put("note", todo.note)
                    }
                    // A due date of 0 leaves "due_date" out.
                    if (todo.dueDate != 0L) {
                        stepData.put("due_date", todo.dueDate)
                    }
                    stepData.put("due_in_timeframe", todo.dueInTimeframe)
                    stepData.put("exclude_weekends", todo.isExcludeWeekends)
                    stepData.put("editable_editor_type", todo.editableEditorType)
                    stepData.put("completable_editor_type", todo.completableEditorType)

                    // Only the first entry in `data.assignees` is used. With an empty list,
                    // "assignee_user_id" is sent as an empty string.
                    val assignee = if (data.assignees.isEmpty()) null else data.assignees[0]
                    if (assignee is BinderMember && assignee.isTeam) {
                        stepData.put("assignee_team_id", assignee.teamId)
                    } else {
                        stepData.put("assignee_user_id", assignee?.userId ?: "")
                    }
                    stepData.put("sequence", todo.sequence)
                } catch (t: JSONException) {
                    Log.w(TAG, "", t)
                }
                request.addDataItem("todo", stepData.toString())
            }

            else -> Log.w(TAG, "addFlowStepAfter: step type not supported!")
        }
        Log.d(TAG, "addFlowStepAfter: req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            Log.d(TAG, "addFlowStepAfter: resp={}", response)
            // Success is judged with `isRequestSuccess()` here, while most other methods in this
            // class compare codeType with SUCCESS.
            if (response.isRequestSuccess()) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Names the step by id and the workflow by itemId, then maps the reply onto the callback.
     */
    override fun removeFlowStep(step: WorkflowStep, callback: Interactor.Callback<Void>?) {
        val request = JsonRequest("DELETE_WORKFLOW_STEP")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("step_id", step.id)
        Log.i(TAG, "removeFlowStep(), req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * The description is left out when it is null or empty. The order number is sent in its string
     * form.
     */
    override fun createMilestone(data: NewMilestoneData, callback: Interactor.Callback<Void>?) {
        Log.d(TAG, "createMilestone: ")
        val request = JsonRequest("ADD_WORKFLOW_MILESTONE")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("name", data.title)
        if (!TextUtils.isEmpty(data.description)) {
            request.addDataItem("description", data.description)
        }
        request.addDataItem("order_number", data.orderNum.toString())
        Log.d(TAG, "createMilestone: req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            Log.d(TAG, "createMilestone: resp={}", response)
            if (response.isRequestSuccess()) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Sends only the fields that differ from the milestone's current values. For example, with an
     * unchanged title and a new description, the request carries "description" and "milestone_id"
     * only.
     */
    override fun updateMilestone(
        m: WorkflowMilestone,
        newTitle: String?,
        newDescription: String?,
        callback: Interactor.Callback<Void>?,
    ) {
        Log.d(
            TAG, "updateMilestone: "
                    + "newTitle=" + newTitle + ", newDescription=" + newDescription
        )

        val request = JsonRequest("UPDATE_WORKFLOW_MILESTONE")
        request.requestId = UUID.randomUUID().toString()
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id

        // The comparison is by value and null-aware, so a null current name and an empty new title
        // still count as a change and are sent.
        if (m.getName() != newTitle) {
            Log.d(TAG, "updateMilestone: name changed")
            request.addDataItem("name", newTitle)
        }

        // Description.
        if (m.getDescription() != newDescription) {
            Log.d(TAG, "updateMilestone: description changed")
            request.addDataItem("description", newDescription)
        }

        // Always added, so a call with nothing changed still sends a request that carries only the
        // milestone id.
        request.addDataItem("milestone_id", m.id)

        Log.d(TAG, "updateMilestone: req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            Log.d(TAG, "updateMilestone: resp={}", response)
            if (response.isRequestSuccess()) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Deletes the milestone by id under the current workflow's ids.
     */
    override fun removeMilestone(m: WorkflowMilestone, callback: Interactor.Callback<Void>?) {
        Log.d(TAG, "removeMilestone: ")
        val request = JsonRequest("DELETE_WORKFLOW_MILESTONE")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("milestone_id", m.id)
        Log.i(TAG, "removeMilestone(), req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Renumbers the steps in list order, 100 apart, starting after `baseOrderNumber`. An empty
     * list calls `onSuccess` right away and sends nothing.
     */
    override fun updateStepOrderNumbers(
        steps: List<WorkflowStep>,
        baseOrderNumber: Float,
        onSuccess: (() -> Unit)?,
        onFailure: ((errorCode: Int, errorMsg: String?) -> Unit)?,
    ) {
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }

        val request = JsonRequest("BATCH_UPDATE_WORKFLOW_STEP")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id

        val jsonSteps = JSONArray()
        // For example, base 1000 with three steps gives 1100.0, 1200.0 and 1300.0. Each number is
        // sent as the Float's string form.
        var order = baseOrderNumber
        for (s in steps) {
            order += 100f
            val js = JSONObject()
            js.put("step_id", s.id)
            js.put("order_number", order.toString())
            jsonSteps.put(js)
        }
        request.addDataItem("steps", jsonSteps)
        // Same option as in `updateFlowStatus` and `updateWorkflowOutgoing`, sent with the batch.
        request.addOptionItem("supress_feed", true)

        Log.i(TAG, "updateStepOrderNumbers(), req={}", request)
        binderSdk.sendRequest(request
        ) { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * The status value is passed through as given. The workflow is named through "workflow_id" in
     * the data, and the reply goes to the lambdas instead of an Interactor callback.
     */
    override fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onFailure: ((errorCode: Int, errorMsg: String?) -> Unit)?,
    ) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")

        val request = JsonRequest("UPDATE_WORKFLOW_STATUS")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.addDataItem("workflow_id", workflow?.id)
        request.addDataItem("workflow_status", newStatus)
        request.addOptionItem("supress_feed", true)

        Log.i(TAG, "updateStepOrderNumbers(), req={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onFailure?.invoke(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Only the first listener starts the roles subscription. Later listeners just join the set and
     * share the same pushes.
     */
    override fun subscribeRoles(listener: OnBinderWorkflowRolesCallback) {
        rolesCallbacks.add(listener)
        if (rolesSubscriptionId == null) {
            registerRolesSubscription()
        }
    }

    /**
     * A one-shot, non-subscribing read of the workflow's variables. When the response is null, the
     * callback is not invoked at all.
     */
    override fun retrieveWorkspaceVariables(callback: Interactor.Callback<List<WorkflowVariable>>) {
        val request = JsonRequest("RETRIEVE_LIST")
        val requestId = UUID.randomUUID().toString()
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("property", "variables")
        Log.d(TAG, "retrieveWorkspaceVariables: req=$request")
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse?, _: String? ->
            if (response == null) {
                Log.w(TAG, "retrieveWorkspaceVariables(), no response")
                return@sendRequest
            }

            Log.d(TAG, "retrieveWorkspaceVariables: response=$response")
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                val roleVariables = response.datas.datasWithKey("variables")
                val roles = mutableListOf<WorkflowVariable>()

                // Each variable is built from its id under this workflow's object id. Only those
                // whose custom type is the workspace-variable type are kept.
                for (rv in roleVariables) {
                    val id = rv.stringValueWithKey("id")
                    val variable = WorkflowVariable(workflow?.objectId, id)
                    if (variable.customType != WorkflowVariable.CustomType.VAR_TYPE_WORKSPACE_VARIABLE.type) {
                        continue
                    }
                    roles.add(variable)
                }
                callback.onCompleted(roles)
            } else {
                callback.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * When the last listener leaves, the roles subscription is unregistered. Removing a listener
     * that is not in the set changes nothing.
     */
    override fun unsubscribeRoles(listener: OnBinderWorkflowRolesCallback) {
        rolesCallbacks.remove(listener)
        if (rolesCallbacks.isEmpty() && rolesSubscriptionId != null) {
            unregisterRolesSubscription()
        }
    }

    /**
     * Turns role labels into ADD entries for `sendVariableUpdate`, one entry per label, with the
     * label as "string_value".
     */
    inner class AddRoleAction(
        private val roleLabels: List<String>,
    ) : (JsonRequest) -> Unit {
        override fun invoke(req: JsonRequest) {
            val objs = JSONArray()
            for (label in roleLabels) {
                objs.put(
                    JSONObject()
                        .put("name", "")
                        .put("string_value", label)
                )
            }
            req.addDataItem("ADD", objs)
        }
    }

    override fun addRole(roleLabels: List<String>, callback: Interactor.Callback<Void>?) {
        sendVariableUpdate(callback, AddRoleAction(roleLabels))
    }

    /**
     * Builds a single UPDATE entry that renames one role, tagged as a string variable of the
     * role-name custom type.
     */
    inner class UpdateRoleAction(
        private val roleName: String,
        private val roleLabel: String,
    ) : (JsonRequest) -> Unit {
        override fun invoke(req: JsonRequest) {
            val objs = JSONArray()
            objs.put(
                JSONObject()
                    .put("name", roleName)
                    .put("string_value", roleLabel)
                    .put("variable_type", "string")
                    .put("var_type_custom", WorkflowVariable.CustomType.VAR_TYPE_ROLE_NAME.type)
            )
            req.addDataItem("UPDATE", objs)
        }
    }

    override fun updateRole(roleName: String, roleLabel: String, callback: Interactor.Callback<Void>?) {
        sendVariableUpdate(callback, UpdateRoleAction(roleName, roleLabel))
    }

    /**
     * Builds one UPDATE entry for each map entry, tagged with the workspace-variable custom type,
     * in the map's iteration order.
     */
    inner class UpdateWSVariablesAction(
        private val wsVariables: Map<String, String>,
    ) : (JsonRequest) -> Unit {
        override fun invoke(req: JsonRequest) {
            val variables = JSONArray()
            wsVariables.forEach { (name, value) ->
                variables.put(
                    JSONObject()
                        .put("name", name)
                        .put("string_value", value)
                        .put("variable_type", "string")
                        .put("var_type_custom", WorkflowVariable.CustomType.VAR_TYPE_WORKSPACE_VARIABLE.type)
                )
            }
            req.addDataItem("UPDATE", variables)
        }
    }

    override fun updateWSVariables(wsVariables: Map<String, String>, callback: Interactor.Callback<Void>?) {
        sendVariableUpdate(callback, UpdateWSVariablesAction(wsVariables))
    }

    override fun deleteRole(roleName: String, callback: Interactor.Callback<Void>?) {
        sendVariableUpdate(callback, DeleteRoleAction(roleName))
    }

    /**
     * A DELETE entry carries only the role name.
     */
    inner class DeleteRoleAction(
        private val roleName: String,
    ) : (JsonRequest) -> Unit {
        override fun invoke(req: JsonRequest) {
            val objs = JSONArray()
            objs.put(JSONObject().put("name", roleName))
            req.addDataItem("DELETE", objs)
        }
    }

    /**
     * User assignments come first, then team assignments flagged with "is_team". A role present in
     * both maps produces two UPDATE entries.
     */
    inner class AssignRolesAction(
        private val roleName2UserIds: Map<String, String>,
        private val roleName2TeamIds: Map<String, String>,
    ) : (JsonRequest) -> Unit {
        override fun invoke(req: JsonRequest) {
            val objs = JSONArray()
            for (e in roleName2UserIds) {
                objs.put(
                    JSONObject()
                        .put("name", e.key)
                        .put("string_value", e.value)
                )
            }
            for (e in roleName2TeamIds) {
                objs.put(
                    JSONObject()
                        .put("name", e.key)
                        .put("string_value", e.value)
                        .put("is_team", true)
                )
            }
            req.addDataItem("UPDATE", objs)
        }
    }

    override fun assignRoles(
        roleName2UserIds: Map<String, String>,
        roleName2TeamIds: Map<String, String>,
        callback: Interactor.Callback<Void>?,
    ) {
        sendVariableUpdate(callback, AssignRolesAction(roleName2UserIds, roleName2TeamIds))
    }

    /**
     * Looks up a single role through the batch query. A name missing from the result map reads as
     * 0.
     */
    override fun queryRoleActionCount(roleName: String): Int {
        return queryRoleActionCounts(listOf(roleName))[roleName] ?: 0
    }

    /**
     * The outgoing array is sent as given, with no checks, and the feed option is set on the
     * request.
     */
    override fun updateWorkflowOutgoing(
        steps: JSONArray?,
        callback: Interactor.Callback<Void>?,
    ) {
        Log.i(TAG, "updateWorkflowOutgoing()")
        val requestId = UUID.randomUUID().toString()
        val request = JsonRequest("UPDATE_WORKFLOW_STEP_OUTGOING")
        request.addOptionItem("supress_feed", true)
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("steps", steps)
        Log.i(TAG, "updateWorkflowOutgoing(), request={}", request)
        binderSdk.sendRequest(request
        ) { response: JsonResponse, _: String? ->
            Log.i(TAG, "updateWorkflowOutgoing(), response={}", response)
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * "name" is sent only for a non-empty title. "description" is always sent, so an empty
     * subtitle goes out as an empty value.
     */
    override fun updateFlowStep(
        workflowStep: WorkflowStep,
        title: String,
        subtitle: String,
        callback: Interactor.Callback<Void>?,
    ) {
        val requestId = UUID.randomUUID().toString()
        val request = JsonRequest("UPDATE_WORKFLOW_STEP")
        request.requestId = requestId
        request.objectId = workflow?.objectId
        request.itemId = workflow?.id
        request.addDataItem("step_id", workflowStep.id)
        if (!TextUtils.isEmpty(title)) {
            request.addDataItem("name", title)
        }
        run {
            request.addDataItem("description", subtitle)
        }
        Log.i(TAG, "updateFlowStep(), request={}", request)
        binderSdk.sendRequest(
            request
        ) { response: JsonResponse, _: String? ->
            Log.i(TAG, "updateFlowStep(), response={}", response)
            if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    /**
     * Adds or replaces a cache entry for each step id in the reply, but entries from earlier loads
     * are not removed. The callback receives a new list of the cached objects, so changing the
     * list leaves the map as it is.
     */
    private fun handleStepsResponse(
        response: JsonResponse?,
        callback: Interactor.Callback<List<WorkflowStep>>?,
    ) {
        if (response == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val datas = response.datas
            val stepsData = datas.datasWithKey("steps")
            for (stepData in stepsData) {
                val stepId = stepData.stringValueWithKey("id")
                val step = WorkflowStep(workflow?.objectId, stepId)
                steps[stepId] = step
            }
            callback?.onCompleted(ArrayList(steps.values))
        } else {
            callback?.onError(response.errorCode, response.errorDescription)
        }
    }

    /**
     * Sorts the pushed deltas into created, updated and deleted, then notifies in that order, once
     * per non-empty group. For example, [ADD a, DELETE known b, UPDATE unknown c] gives created
     * [a] and deleted [b], with no update call.
     */
    private fun handleStepsUpdates(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }

        Log.d(TAG, "handleStepsUpdates: $response")
        if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val updatedSteps = mutableListOf<WorkflowStep>()
            val createdSteps = mutableListOf<WorkflowStep>()
            val deletedSteps = mutableListOf<WorkflowStep>()

            val stepsData = response.datas.datasWithKey("steps")
            for (data in stepsData) {
                val stepId = data.stringValueWithKey("id")
                val operation = data.stringValueWithKey("operation")
                if ("ADD" == operation) {
                    // An ADD for an id that is already cached reuses that object, so listeners
                    // keep seeing one instance per id.
                    var s = steps[stepId]
                    if (s == null) {
                        s = WorkflowStep(workflow?.objectId, stepId)
                        steps[stepId] = s
                    }
                    createdSteps.add(s)
                } else if ("UPDATE" == operation) {
                    // UPDATE and DELETE for ids not in the cache are dropped silently, and so are
                    // unknown operations.
                    val s = steps[stepId]
                    if (s != null) {
                        updatedSteps.add(s)
                    }
                } else if ("DELETE" == operation) {
                    val s = steps.remove(stepId)
                    if (s != null) {
                        deletedSteps.add(s)
                    }
                }
            }

            if (createdSteps.isNotEmpty()) {
                stepsCallback?.onWorkflowStepsCreated(createdSteps)
            }
            if (updatedSteps.isNotEmpty()) {
                stepsCallback?.onWorkflowStepsUpdated(updatedSteps)
            }
            if (deletedSteps.isNotEmpty()) {
                stepsCallback?.onWorkflowStepsDeleted(deletedSteps)
            }
        }
    }

    /**
     * Milestone counterpart of `handleStepsResponse`. It merges into the cache without clearing
     * it, then hands the callback a new list.
     */
    private fun handleMilestonesResponse(
        response: JsonResponse?,
        callback: Interactor.Callback<List<WorkflowMilestone>>?,
    ) {
        if (response == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }

        if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val datas = response.datas
            val milestonesData = datas.datasWithKey("milestones")
            for (milestoneData in milestonesData) {
                val milestoneId = milestoneData.stringValueWithKey("id")
                val mst = WorkflowMilestone(workflow?.objectId, milestoneId)
                milestones[milestoneId] = mst
            }
            callback?.onCompleted(ArrayList(milestones.values))
        } else {
            callback?.onError(response.errorCode, response.errorDescription)
        }
    }

    /**
     * Milestone counterpart of `handleStepsUpdates`, with the same grouping, the same handling of
     * unknown ids and the same callback order.
     */
    private fun handleMilestonesUpdates(response: JsonResponse?) {
        if (response == null) {
            Log.w(TAG, "handleMilestonesUpdates(), no response")
            return
        }

        Log.d(TAG, "handleMilestonesUpdates: $response")
        if (response.codeType == JsonResponse.ResponseCodeType.SUCCESS) {
            val updatedMilestones = mutableListOf<WorkflowMilestone>()
            val createdMilestones = mutableListOf<WorkflowMilestone>()
            val deletedMilestones = mutableListOf<WorkflowMilestone>()

            val milestonesData = response.datas.datasWithKey("milestones")
            for (data in milestonesData) {
                val milestoneId = data.stringValueWithKey("id")
                val operation = data.stringValueWithKey("operation")
                when (operation) {
                    "ADD" -> {
                        var m = milestones[milestoneId]
                        if (m == null) {
                            m = WorkflowMilestone(workflow?.objectId, milestoneId)
                            milestones[milestoneId] = m
                        }
                        createdMilestones.add(m)
                    }

                    "UPDATE" -> {
                        val m = milestones[milestoneId]
                        if (m != null) {
                            updatedMilestones.add(m)
                        }
                    }

                    "DELETE" -> {
                        val m = milestones.remove(milestoneId)
                        if (m != null) {
                            deletedMilestones.add(m)
                        }
                    }
                }
            }
            if (createdMilestones.isNotEmpty()) {
                milestonesCallback?.onWorkflowMilestonesCreated(createdMilestones)
            }
            if (updatedMilestones.isNotEmpty()) {
                milestonesCallback?.onWorkflowMilestonesUpdated(updatedMilestones)
            }
            if (deletedMilestones.isNotEmpty()) {
                milestonesCallback?.onWorkflowMilestonesDeleted(deletedMilestones)
            }
        }
    }

    /**
     * The new id is set before anything else, which lets `subscribeRoles` see a subscription at
     * once. The initial reply is ignored, and only pushes notify listeners, which then re-read the
     * roles themselves.
     */
    private fun registerRolesSubscription() {
        rolesSubscriptionId = UUID.randomUUID().toString()
        rolesSubscriptionId?.let {
            val request = JsonRequest("RETRIEVE_LIST")
            request.requestId = it
            request.objectId = workflow?.objectId
            request.itemId = workflow?.id
            request.addDataItem("property", "variables")
            request.setSubscribe(true)

            val listener = object : MxBinderSdk.OnSubscribeListener {
                override fun onExecute(response: JsonResponse, requestId: String) {}
                override fun onResponse(resp: JsonResponse, requestId: String) {
                    Log.d(TAG, "subscribeRoles(), resp={}", resp)
                    // A copy of the set is iterated, so a listener can call `unsubscribeRoles`
                    // from inside the callback without causing a ConcurrentModificationException.
                    for (l in rolesCallbacks.toList()) {
                        l.onWorkflowRolesUpdated()
                    }
                }
            }

            // Registered under the request id before the request is sent.
            binderSdk.registerSubscribeListener(it, listener)
            Log.d(TAG, "subscribeRoles(), req={}", request)
            binderSdk.sendLongRequest(request)
        }
    }

    /**
     * Also empties `rolesCallbacks`, so after `cleanup` every listener must call `subscribeRoles`
     * again.
     */
    private fun unregisterRolesSubscription() {
        binderSdk.unregisterSubscribeListener(rolesSubscriptionId)
        rolesSubscriptionId = null
        rolesCallbacks.clear()
    }

    /**
     * Skips the SDK call when no steps subscription is held.
     */
    private fun unregisterStepsSubscription() {
        if (!TextUtils.isEmpty(stepsSubscriptionId)) {
            binderSdk.unregisterSubscribeListener(stepsSubscriptionId)
            stepsSubscriptionId = null
        }
    }

    /**
     * Does nothing when no milestone subscription is held.
     */
    private fun unregisterMilestonesSubscription() {
        if (!TextUtils.isEmpty(milestonesSubscriptionId)) {
            binderSdk.unregisterSubscribeListener(milestonesSubscriptionId)
            milestonesSubscriptionId = null
        }
    }

    /**
     * Every requested name is seeded with 0 in `result`. The reply callback overwrites a count
     * only for names that were requested, and ignores any other role it returns.
     */
    private fun queryRoleActionCounts(roleNames: List<String>): Map<String, Int> {
        val result = mutableMapOf<String, Int>()
        for (r in roleNames) {
            result[r] = 0
        }

        val sendReq = JsonRequest("QUERY_WORKFLOW_ROLE_ACTION_COUNT")
        sendReq.requestId = UUID.randomUUID().toString()
        sendReq.objectId = workflow?.objectId
        sendReq.itemId = workflow?.id
        sendReq.addDataItem("role_names", roleNames)
        Log.d(TAG, "queryRoleActionCount, req=$sendReq")
        binderSdk.sendRequest(sendReq) { response: JsonResponse, _: String ->
            Log.d(TAG, "queryRoleActionCount, resp=$response")
            // A failed reply or one without data leaves the map as seeded.
            if (!response.isRequestSuccess || response.datas == null) {
                return@sendRequest
            }

            response.datas.datasWithKey("roles")?.forEach {
                val roleName = it.stringValueWithKey("name")
                if (roleName != null && result.containsKey(roleName)) {
                    result[roleName] = it.intValueWithKey("action_count")
                }
            }
        }

        return result
    }

    /**
     * Shared path for all role and variable edits. The action fills in the data items, and the
     * request carries the workflow ids. With a null callback, the reply is only logged.
     */
    private fun sendVariableUpdate(callback: Interactor.Callback<Void>?, addDataItem: (JsonRequest) -> Unit) {
        val sendReq = JsonRequest("UPDATE_WORKFLOW_VARIABLE")
        sendReq.requestId = UUID.randomUUID().toString()
        sendReq.objectId = workflow?.objectId
        sendReq.itemId = workflow?.id
        addDataItem(sendReq)
        Log.d(TAG, "updateVariable, req=$sendReq")
        binderSdk.sendRequest(sendReq) { response: JsonResponse, _: String? ->
            Log.d(TAG, "updateVariable, resp=$response")
            if (callback == null) {
                return@sendRequest
            }
            if (response.isRequestSuccess) {
                callback.onCompleted(null)
            } else {
                callback.onError(response.errorCode, response.errorDescription)
            }
        }
    }

    companion object {
        /**
         * Log tag used by every message in this class.
         */
        private const val TAG = "BinderWorkflowInteractor"
    }
}
