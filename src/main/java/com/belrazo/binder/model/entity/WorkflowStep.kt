/*
 * Reads a workflow step's fields from the EntityBase property store by key, and every getter reads
 * its key at call time, since no value is kept in this class. The stored base-object id and type
 * code decide which entity class baseObject builds. The title, description, due date, preparation,
 * editor and active-assignee getters all branch on that object. Assignee and editor ids shaped
 * like "${...}" become role-backed BinderMember entries, and getAssignees merges assignees with
 * the optional editor according to the caller's role and editor flags.
 */
package com.belrazo.binder.model.entity

import android.text.TextUtils
import com.belrazo.binder.model.util.CollectionUtil

open class WorkflowStep : EntityBase {

    val name: String
        get() = getProperty(PROP_NAME);

    val description: String
        get() = getProperty(PROP_DESCRIPTION);

    /**
     * Open so a subclass can report true; this class always answers false.
     */
    open val isMilestone: Boolean
        get() = false

    val status: Int
        get() = getPropertyIntValue(PROP_STATUS);

    val assignees: List<BinderMember>
        get() = getPropertyStringArrayValue(PROP_ASSIGNEES).let {
            // A missing or empty assignees array yields an empty list instead of mapping anything.
            if (CollectionUtil.isEmpty(it)) {
                listOf<BinderMember>()
            } else {
                it.map {
                    // An id wrapped as "${...}", for example "${Signer}", is a role placeholder,
                    // so the same string is also stored in roleUserId; plain user ids build an
                    // ordinary member.
                    if (it.startsWith("\${") && it.endsWith("}")) {
                        BinderMember(mObjectId, it).apply {
                            roleUserId = it
                        }
                    } else {
                        BinderMember(mObjectId, it)
                    }
                }
            }
        }

    /**
     * Same list as assignees, minus each member whose isWorkflowRole() is true; it rebuilds
     * assignees on every read.
     */
    val assigneesWithoutRole: List<BinderMember>
        get() = assignees.filter { !it.isWorkflowRole() }

    /**
     * Read from its own key, not derived from the assignees list.
     */
    val roleNames: List<String>
        get() = getPropertyStringArrayValue(PROP_ASSIGNEES_VAR_NAME)

    val tempBinderId: String
        get() = getProperty(PROP_TEMPROARY_BOARD_ID);

    val workflowId: String
        get() = getProperty(PROP_WORKFLOW);

    val tempBinderViewToken: String
        get() = getProperty(PROP_TEMPROARY_BOARD_VIEW_TOKEN);

    val activeAssignee: BinderMember?
        get() {
            // The returns inside this let leave the getter directly; only fall-through cases reach
            // the trailing null.
            return baseObject?.let {
                when (baseObjectType) {
                    TYPE_SIGN_FILE_REQUEST -> {
                        val file = (it as SignatureFile).currentSignee
                        if (file != null) {
                            return file.actor as BinderMember
                        }
                    }
                    TYPE_TASK -> {
                        return (it as BinderTodo).assignee
                    }
                }
                null
            }
        }

    /**
     * Each read builds a new entity holding only the stored id and this step's object id, with the
     * type code choosing the class. An empty id, or a code not listed below, gives null.
     */
    val baseObject: EntityBase?
        get() {
            val id = getProperty(PROP_BASE_OBJECT)
            if (!TextUtils.isEmpty(id)) {
                when (baseObjectType) {
                    // Every code in this group, named or bare, maps to BinderTransaction, so
                    // title, description and due date can treat any of them as a transaction.
                    TYPE_COM_TRANSACTION, 20,
                    TYPE_SMART_FORM, TYPE_TRANSACTION, TYPE_FOCUS, 40, 41,
                    CUSTOM_TYPE_TRANSACTION_AUTHORIZE_REQUEST,
                    CUSTOM_TYPE_TRANSACTION_DEPOSIT_REQUEST,
                    CUSTOM_TYPE_TRANSACTION_WIRE_TRANSFER_REQUEST,
                    CUSTOM_TYPE_TRANSACTION_CHEQUE_REQUEST, 76,
                    CUSTOM_TYPE_TRANSACTION_CHANGE_REQUEST -> return BinderTransaction().apply {
                        this.id = id;
                        // Inside apply the receiver is the new entity, so the label is needed to
                        // reach the step's own mObjectId.
                        this.objectId = this@WorkflowStep.mObjectId;
                    }
                    TYPE_SIGN_FILE_REQUEST -> return SignatureFile().apply {
                        this.id = id;
                        this.objectId = this@WorkflowStep.mObjectId;
                    }
                    TYPE_TASK -> return BinderTodo().apply {
                        this.id = id;
                        this.objectId = this@WorkflowStep.mObjectId;
                    }
                }
            }
            return null
        }

    val baseObjectSubType: String
        get() = getProperty(PROP_TRANSACTION_SUB_TYPE)

    val baseObjectType: Int
        get() = getPropertyIntValue(PROP_TYPE)

    /**
     * A missing order number reads as Float.MAX_VALUE, so in an ascending sort such steps land
     * after every numbered one.
     */
    open val orderNumber: Float
        get() = getPropertyFloatValue(PROP_ORDER_NUMBER, Float.MAX_VALUE)

    val sequence: Long
        get() = getPropertyLongValue(PROP_SEQUENCE)

    val clientUUID: String
        get() = getProperty(PROP_CLIENT_UUID);

    open val createdTime: Long
        get() = getPropertyLongValue(PROP_CREATED_TIME)

    open val isDeleted: Boolean
        get() = getPropertyBoolValue(PROP_IS_DELETED)

    // If current step is parallel step with previous step in workflow.
    val isParallelWithPrevStep: Boolean
        get() = getPropertyBoolValue(PROP_IS_PARALLEL_WITH_PREV_STEP)

    /**
     * Each mention of baseObject builds a fresh instance, so the null check and the cast below act
     * on separate objects of the same class.
     */
    val baseObjectTitle: String
        get() {
            var title = ""
            if (baseObject != null) {
                when (baseObjectType) {
                    20, TYPE_TRANSACTION, TYPE_FOCUS, 40, 41,
                    TYPE_SMART_FORM,
                    CUSTOM_TYPE_TRANSACTION_AUTHORIZE_REQUEST,
                    CUSTOM_TYPE_TRANSACTION_DEPOSIT_REQUEST,
                    CUSTOM_TYPE_TRANSACTION_CHANGE_REQUEST -> {
                        val transaction = baseObject as BinderTransaction
                        title = transaction.title
                    }
                    // The file's name serves as the title for sign-file steps.
                    TYPE_SIGN_FILE_REQUEST -> {
                        val file = baseObject as SignatureFile
                        title = file.name
                    }
                    TYPE_TASK -> {
                        val todo = baseObject as BinderTodo
                        title = todo.name
                    }
                    else -> {
                        if (baseObject is BinderTransaction) {
                            val transaction = baseObject as BinderTransaction
                            title = transaction.title
                        }
                    }
                }
            }
            return title
        }

    /**
     * Follows the same dispatch as baseObjectTitle and returns "" when there is no base object.
     * Transactions supply their subtitle and tasks their note.
     */
    val baseObjectDescription: String
        get() {
            var desc = ""
            if (baseObject != null) {
                when (baseObjectType) {
                    // The authorize and deposit requests are not listed here, but they fall into
                    // the else branch and still get the subtitle.
                    20, TYPE_TRANSACTION, TYPE_FOCUS, 40, 41, TYPE_SMART_FORM, CUSTOM_TYPE_TRANSACTION_CHANGE_REQUEST -> {
                        val transaction = baseObject as BinderTransaction
                        desc = transaction.subtitle
                    }
                    TYPE_SIGN_FILE_REQUEST -> {
                        val file = baseObject as SignatureFile
                        desc = file.description
                    }
                    TYPE_TASK -> {
                        val todo = baseObject as BinderTodo
                        desc = todo.note
                    }
                    else -> {
                        if (baseObject is BinderTransaction) {
                            val transaction = baseObject as BinderTransaction
                            desc = transaction.subtitle
                        }
                    }
                }
            }
            return desc
        }

    /**
     * Returns 0 when there is no base object. Transactions supply expiryDate, while sign files and
     * tasks supply dueDate.
     */
    val baseObjectDueDate: Long
        get() {
            var date: Long = 0
            if (baseObject != null) {
                when (baseObjectType) {
                    // Codes missing from this list that baseObject still builds as transactions
                    // fall through to the else branch, which also reads expiryDate.
                    20, TYPE_TRANSACTION, TYPE_FOCUS, 40, 41, TYPE_SMART_FORM, CUSTOM_TYPE_TRANSACTION_CHANGE_REQUEST ->{
                        val transaction = baseObject as BinderTransaction
                        date = transaction.expiryDate;
                    }
                    TYPE_SIGN_FILE_REQUEST -> {
                        val file = baseObject as SignatureFile
                        date = file.dueDate
                    }
                    TYPE_TASK -> {
                        val todo = baseObject as BinderTodo
                        date = todo.dueDate;
                    }
                    else -> {
                        if (baseObject is BinderTransaction) {
                            val transaction = baseObject as BinderTransaction
                            date = transaction.expiryDate
                        }
                    }
                }
            }
            return date
        }


    val outgoings: List<WorkflowStepOutgoing>
        get() = getPropertyStringArrayValue(PROP_WORKFLOW_OUTGOINGS).let {
            if (CollectionUtil.isEmpty(it)) {
                ArrayList()
            } else {
                it.map {
                    WorkflowStepOutgoing(mObjectId, it)
                }
            }
        }


    val isABMainBranch: Boolean
        get() = getPropertyBoolValue(PROP_IS_AB_MAIN_BRANCH)

    val isVisibleToUser: Boolean
        get() = getPropertyBoolValue(PROP_IS_VISIBLE_TO_USER)

    val isABCompleted: Boolean
        get() = getPropertyBoolValue(PROP_IS_AB_COMPLETED)

    val isUnDeletableABMainBranch: Boolean
        get() = getPropertyBoolValue(PROP_IS_UNDELETABLE_AB_MAIN_BRANCH)

    // This step is skipped by A/B branching
    val isSkippedByAB: Boolean
        get() = status == STATUS_SKIPPED

    val isPreparationEnabled: Boolean
        get() {
            // For a mocked base object the flag comes from the step's own property; otherwise the
            // transaction or sign file answers, and tasks or a missing base object give false.
            if (baseObject?.isMocked == true) {
                return getPropertyBoolValue(PROP_PREPARATION_ENABLED)
            } else if (baseObject is BinderTransaction) {
                return (baseObject as BinderTransaction).isPreparationEnabled
            } else if (baseObject is SignatureFile) {
                return (baseObject as SignatureFile).isPreparationEnabled
            }
            return false
        }

    val editor: BinderMember?
        get() {
            // For a mocked base object the editor id is read from the step itself and handled like
            // an assignee id; otherwise the transaction or sign file supplies it.
            if (baseObject?.isMocked == true) {
                val editorUserId = getProperty(PROP_EDITOR)
                // An empty stored editor id means no editor.
                if (TextUtils.isEmpty(editorUserId))
                    return null
                // A "${...}" editor id becomes a role-backed member with roleUserId set, matching
                // how assignees are built.
                return if (editorUserId.startsWith("\${") && editorUserId.endsWith("}")) {
                    BinderMember(mObjectId, editorUserId).apply {
                        roleUserId = editorUserId
                    }
                } else {
                    BinderMember(mObjectId, editorUserId)
                }
            } else if (baseObject is BinderTransaction) {
                return (baseObject as BinderTransaction).editor
            } else if (baseObject is SignatureFile) {
                return (baseObject as SignatureFile).editor
            }
            return null
        }

    val awaitIntegrations: String
        get() = getProperty(PROP_AWAIT_INTEGRATIONS)

    val customData: String
        get() = getProperty(PROP_CUSTOM_DATA)

    val sFTemplateData: String
        get() = getProperty(PROP_SMART_FLOW_TEMPLATE_DATA)

    val isHolding: Boolean
        get() = getPropertyBoolValue(PROP_IS_HOLDING)

    val sFBinderId: String
        get() = getProperty(PROP_SMART_FLOW_BINDER_ID)

    // decision branch
    open val selectedDecisionBranchStepsCount: Int
        get() = getPropertyIntValue(PROP_SELECTED_DECISION_BRANCH_STEPS_COUNT)

    /**
     * The editor, when present, comes first, then the assignees, and no duplicates are removed, so
     * an editor who is also an assignee appears twice. For example, with includeRoles false and a
     * "${Reviewer}" editor, the editor is dropped and only non-role assignees remain. With
     * includeRoles true, both the role editor and all assignees are returned.
     */
    fun getAssignees(includeRoles: Boolean = false, includeEditor: Boolean = true): List<BinderMember> {
        val all = mutableListOf<BinderMember>()
        // the editor is only looked up when preparation is enabled
        val editor = if (includeEditor && isPreparationEnabled) editor else null
        // A role editor is kept only when roles are requested, while a plain user editor is always
        // kept.
        if (editor != null && (includeRoles || !editor.isWorkflowRole)) {
            all.add(editor)
        }
        if (includeRoles) {
            all.addAll(assignees)
        } else {
            all.addAll(assigneesWithoutRole)
        }
        // Returns a read-only copy, so later changes to the working list cannot reach the caller.
        return all.toList()
    }

    companion object {

        // Properties
        const val PROP_SEQUENCE = "sequence"
        const val PROP_NAME = "name"
        const val PROP_DESCRIPTION = "description"
        const val PROP_ASSIGNEES = "assignees"
        const val PROP_WORKFLOW = "workflow"
        /**
         * Protected, so status is read through the status getter and isSkippedByAB rather than by
         * key from outside.
         */
        protected const val PROP_STATUS = "status"
        const val PROP_BASE_OBJECT = "base_object"
        const val PROP_TYPE = "type"
        const val PROP_ORDER_NUMBER = "order_number"
        const val PROP_CLIENT_UUID = "client_uuid"
        const val PROP_TEMPROARY_BOARD_ID = "tmp_board_id" // the id of the temp board of current step
        const val PROP_TEMPROARY_BOARD_VIEW_TOKEN = "tmp_board_view_token" // the view token of the temp board
        const val PROP_WORKFLOW_OUTGOINGS = "outgoings"

        const val TYPE_TRANSACTION = 30
        const val TYPE_TASK = 60
        const val TYPE_SIGN_FILE_REQUEST = 50
        const val TYPE_FOCUS = 31
        const val TYPE_SMART_FORM = 70
        const val TYPE_COM_TRANSACTION = 4

        const val CUSTOM_TYPE_TRANSACTION_AUTHORIZE_REQUEST = 72
        const val CUSTOM_TYPE_TRANSACTION_DEPOSIT_REQUEST = 73
        const val CUSTOM_TYPE_TRANSACTION_WIRE_TRANSFER_REQUEST = 74
        const val CUSTOM_TYPE_TRANSACTION_CHEQUE_REQUEST = 75
        const val CUSTOM_TYPE_TRANSACTION_CHANGE_REQUEST = 77

        /**
         * Private, and used only by isSkippedByAB.
         */
        private const val STATUS_SKIPPED = 60

        const val PROP_ASSIGNEES_VAR_NAME = "assignees_var_name"
        const val PROP_PREPARATION_ENABLED = "enable_preparation"
        const val PROP_EDITOR = "editor"

        const val PROP_SELECTED_DECISION_BRANCH_STEPS_COUNT = "selected_decision_branch_steps_count"

        const val PROP_CUSTOM_DATA = "custom_data"
        const val PROP_AWAIT_INTEGRATIONS = "await_integrations"
        const val PROP_IS_HOLDING = "is_holding"
        /**
         * The getter that reads this key is sFBinderId, despite the shadow-flow wording of the
         * key.
         */
        const val PROP_SMART_FLOW_BINDER_ID = "shadow_flow_output_board_id"
        const val PROP_SMART_FLOW_TEMPLATE_DATA = "shadow_flow_config"

        const val PROP_CREATED_TIME = "created_time"
        const val PROP_TRANSACTION_SUB_TYPE = "transaction_sub_type"

        const val PROP_IS_VISIBLE_TO_USER = "is_visible"
        const val PROP_IS_PARALLEL_WITH_PREV_STEP = "is_parallel_with_prev_step"
        const val PROP_IS_DELETED = "is_deleted"
        const val PROP_IS_AB_MAIN_BRANCH = "is_ab_main_branch"
        const val PROP_IS_AB_COMPLETED = "is_parent_ab_step_completed"
        const val PROP_IS_UNDELETABLE_AB_MAIN_BRANCH = "is_undeletable_ab_main_branch"
    }

    /**
     * Both ids go straight to EntityBase, and objectId then acts as the mObjectId passed to every
     * member, outgoing and base object that this step builds.
     */
    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    constructor() : super("", "") {
    }
}
