/*
 * Holds the inputs for creating a workflow step: what it is, where it goes, who does it, and extra
 * data that can be filled in after construction.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserObject
import org.json.JSONObject

/**
 * Only type, name and assignees have no default, so callers must pass them; the nullable Boolean
 * flags default to null, which stays distinct from an explicit false.
 */
data class NewWorkflowStepData(
    val type: Int,
    val subType: String? = null,
    val name: String,
    val insertAfterStepId: String? = null,
    val assignees: List<UserObject>,
    var tempBinderId: String? = "",
    var viewToken: String? = "",
    var actionObj: EntityBase? = null,
    var customData: String? ="",
    val parallelWithPrevStep: Boolean? = null,
    var outgoings: JSONObject? = null,
    var runtimeEditingEnable: Boolean? = null,
    var preparer: UserObject? = null
)
