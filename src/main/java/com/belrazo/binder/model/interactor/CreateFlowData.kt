/*
 * Bundles the inputs for creating a flow from a template into one value object that callers build
 * and pass along. Only the template id and topic are required; every other field has a default.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderProperty
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.vo.InviteesVO
import org.json.JSONArray

/**
 * As a data class it gets equals, hashCode and copy from all constructor properties. The var
 * properties can still change after construction, so two instances that compared equal, or a
 * hash-keyed copy, may stop matching.
 */
data class CreateFlowData(
    val templateId: String,
    val topic: String,
    val welcomeMessage: String = "",
    val assignedRoles: Map<String, EntityBase> = emptyMap(),
    val unassignedRoles: List<String> = ArrayList(),
    val wsVariables: Map<String, String> = emptyMap(),
    val variables: Map<String, String> = emptyMap(),
    val addedViewers: InviteesVO? = null,
    val templateViewToken: String? = null,
    val noOwner: Boolean = false,
    val variables2: List<Variables>? = null,
    val description: String? = null,
    val blankWorkspaceId: String? = null,
    var existingFlowSequence: Long = 0,
    var copyBoardThumbnail: Boolean = true,
    var copyBoardBanner: Boolean = true,
    var isTemp: Boolean = false,
    val automationRoleEmailVariables: List<Variables>? = null,
    var timeForArchiveAfterCompleted: Long = 0,
    var properties: List<BinderProperty>? = null,
    var shadowFlowStepConfigs: JSONArray? = null,
    var dueDate: Long = 0L,
    var steps: JSONArray? = null,
    var chatDisabled: Boolean = false,
    var enabledAIChat: Boolean = false
)
