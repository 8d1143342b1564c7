/*
 * Reads a workflow's fields from the underlying entity properties, parsing the JSON-encoded roles,
 * deleted roles and variables anew on each access. Steps and milestones are stored as ids and are
 * turned into WorkflowStep and WorkflowMilestone objects held in per-instance caches, so repeated
 * reads hand back the same objects. Step-derived views such as visible steps, the type-5 steps and
 * assignees all start from allSteps, so they follow the current order of the steps list.
 */
package com.belrazo.binder.model.entity

import android.text.TextUtils
import com.belrazo.binder.model.interactor.Variables
import com.belrazo.binder.model.util.CollectionUtil
import org.json.JSONArray
import org.json.JSONObject

class BinderWorkflow : EntityBase {
    /**
     * The creator and the instant flag are computed once on first read and then kept, so later
     * changes to the underlying properties are not seen through them.
     */
    private val creatorLazy = lazy { BinderMember(mObjectId, super.getProperty("creator")) }
    private val instantLazy = lazy { "instant_bundle" == super.getProperty("custom_data") }

    constructor() : super()
    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    val creator: BinderMember
        get() = creatorLazy.value
    val description: String
        get() = super.getProperty("description")
    val name: String
        get() = super.getProperty("name")
    val isInstant: Boolean
        get() = instantLazy.value
    val welcomeMessage: String
        get() = super.getProperty("welcome_msg")
    val lastUsedTime: Long
        get() = super.getPropertyLongValue("last_used_timestamp")

    /**
     * Built from roles. When two roles share a name, the later role's label wins in the map.
     */
    @Deprecated("do not use it any more", replaceWith = ReplaceWith("roles"))
    val rolesWithLabel: Map<String, String>
        get() = roles.associate { it.roleName to it.roleLabel }

    val roles: List<WorkflowRole>
        get() {
            // A missing or empty roles property gives an empty list, and array entries that are
            // not JSON objects are dropped by mapNotNull.
            val content = super.getProperty("roles")
            if (content.isNullOrEmpty()) {
                return listOf()
            }
            val entries = JSONArray(content)
            return (0 until entries.length()).mapNotNull { index ->
                entries.optJSONObject(index)?.let {
                    // The viewer flag lives inside custom_data, a nested JSON string, and stays
                    // false when that string is empty or lacks the key.
                    var isViewerRole = false
                    val customData = it.optString("custom_data")
                    if (!TextUtils.isEmpty(customData)) {
                        val json = JSONObject(customData)
                        isViewerRole = json.optBoolean("is_viewer_role", false)
                    }
                    val role = WorkflowRole(
                        it.optString("name"),
                        it.optString("label"),
                        it.optString("string_value"),
                        isViewerRole
                    )
                    role.defaultUserId = it.optString("default_user_id")
                    role.defaultTeamId = it.optString("default_team_id")
                    role
                }
            }
        }

    val deletedRoles: List<WorkflowRole>
        get() {
            // Parsed like roles, except that the custom_data viewer flag is not read here.
            val content = super.getProperty("deleted_roles")
            if (content.isNullOrEmpty()) {
                return listOf()
            }
            val entries = JSONArray(content)
            return (0 until entries.length()).mapNotNull { index ->
                entries.optJSONObject(index)?.let {
                    val role = WorkflowRole(
                        it.optString("name"),
                        it.optString("label"),
                        it.optString("string_value")
                    )
                    role.defaultUserId = it.optString("default_user_id")
                    role.defaultTeamId = it.optString("default_team_id")
                    role
                }
            }
        }

    @Deprecated("do not use it any more", replaceWith = ReplaceWith("roles"))
    val rolesWithValue: Map<String, String?>
        get() = roles.associate { it.roleName to it.roleStringValue }

    val variables: List<Variables>
        get() {
            val content = super.getProperty("variables")
            // An empty variables property yields an empty list. Otherwise one Variables object is
            // built per array entry, in array order. optString gives an empty string for absent
            // text keys, and optBoolean gives false for a missing resolved key.
            val list = if (!TextUtils.isEmpty(content)) {
                ArrayList<Variables>().also { list ->
                    JSONArray(content).let { jsonArray ->
                        jsonArray.length().let { count ->
                            for (i in 0 until count) {
                                jsonArray.optJSONObject(i).let { obj ->
                                    val name = obj.optString("name")
                                    val label = obj.optString("label")
                                    val type = obj.optString("type")
                                    val sourceName = obj.optString("source_name")
                                    val value = obj.optString("string_value")
                                    val resolved = obj.optBoolean("resolved")
                                    val customData = obj.optString("custom_data")
                                    val referTo = obj.optString("refer_to")
                                    val variable = Variables(
                                        name,
                                        label,
                                        type,
                                        sourceName,
                                        value,
                                        resolved,
                                        customData,
                                        referTo
                                    )
                                    list.add(variable)
                                }
                            }
                        }
                    }
                }
            } else {
                emptyList()
            }

            return list
        }
    val status: Int
        get() = super.getPropertyIntValue("status")
    val processedSteps: Int
        get() = super.getPropertyIntValue("processed_steps")
    val totalSteps: Int
        get() = super.getPropertyIntValue("total_steps")

    /**
     * the total steps in workflow used for the limit check
     */
    val totalStepsForLimitCheck: Int
        get() = super.getPropertyIntValue("total_steps_for_limit_check")

    /**
     * the total steps for branches
     */
    val totalStepsOnBranches: Int
        get() = super.getPropertyIntValue("total_steps_all")
    val isDeleted: Boolean
        get() = super.getPropertyBoolValue("is_deleted")
    val updatedTime: Long
        get() = super.getPropertyLongValue("updated_time")

    /**
     * Falls back to updatedTime when completed_time is zero or negative; for example, 0 with an
     * updated time of 1500 gives 1500.
     */
    val completedTime:Long
        get() = super.getPropertyLongValue("completed_time").takeIf {
            it > 0
        } ?: updatedTime
    val createdTime: Long
        get() = super.getPropertyLongValue("created_time")
    val lastModifiedTime: Long
        get() = super.getPropertyLongValue("last_modified_time")
    val isProcessInParallel: Boolean
        get() = super.getPropertyBoolValue("process_in_parallel")

    /**
     * Keeps only the steps visible to the user, in allSteps order.
     */
    fun getSteps(): List<WorkflowStep> = allSteps.filter {
        it.isVisibleToUser
    }

    val sfSteps: List<WorkflowStep>
        get() = allSteps.filter {
            // Keeps steps whose baseObjectType is 5, then orders them by ascending orderNumber.
            // The sort is stable, so ties stay in allSteps order.
            it.baseObjectType == 5
        }.sortedBy {
            it.orderNumber
        }

    val allSteps: List<WorkflowStep>
        get() {
            val stepIds = super.getPropertyStringArrayValue("steps")
            // An empty steps array gives a new empty list.
            return if (CollectionUtil.isEmpty(stepIds)) {
                arrayListOf()
            } else {
                stepIds.map {
                    // Each id is looked up in stepCache first, and a new WorkflowStep is stored
                    // only on a miss, so the same id always maps to one object for this instance.
                    // Ids later dropped from steps stay cached but are no longer returned.
                    stepCache[it] ?: WorkflowStep(mObjectId, it).also { step ->
                        stepCache[it] = step
                    }
                }
            }
        }
    val milestones: List<WorkflowMilestone>
        get() {
            val milestoneIds = super.getPropertyStringArrayValue("milestones")
            return if (CollectionUtil.isEmpty(milestoneIds))
                arrayListOf()
            else milestoneIds.mapNotNull {
                // getOrPut gives the same reuse for milestones. The result is then sorted by order
                // number rather than kept in id order.
                milestoneCache.getOrPut(it) {
                    WorkflowMilestone(mObjectId, it)
                }
            }.sortedBy {
                it.getOrderNumber()
            }
        }
    val sequence: Long
        get() = super.getPropertyLongValue("sequence")

    /**
     * Insertion-ordered maps from id to the wrapper object. The code here only adds entries and
     * never removes them.
     */
    private val stepCache: MutableMap<String, WorkflowStep> = LinkedHashMap()
    private val milestoneCache: MutableMap<String, WorkflowMilestone> = LinkedHashMap()

    val workflowTemplateBinderId: String
        get() = getProperty("template_board_id")

    fun getAssignees(includeEditor: Boolean = true): List<BinderMember> {
        // Duplicates across steps are removed with toSet, which keeps the order of first
        // occurrence. includeEditor is passed through to each step.
        return allSteps.flatMap { it.getAssignees(false, includeEditor) }.toSet().toList()
    }

    val assigneesWithoutRole: List<BinderMember>
        get() = allSteps.flatMap { it.assigneesWithoutRole }.toSet().toList()

    val isTemplate: Boolean
        get() = getPropertyBoolValue("is_template")

    val triggerType:Int
        get() = super.getPropertyIntValue("trigger_type")
}
