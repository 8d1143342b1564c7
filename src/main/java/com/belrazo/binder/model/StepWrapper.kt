package com.belrazo.binder.model

import com.belrazo.binder.model.entity.BinderMember
import com.belrazo.binder.model.entity.UserObject

/**
 * A simple wrapper for step includes teamIdOrUserId and assignee type
 */
data class StepWrapper(
    val stepId: String? = null,
    var assignee: UserObject? = null,
    var assigneeType: AssigneeType = AssigneeType.NORMAL
) {

    /**
     * get team id if this is team entry, otherwise get the assignee's user id
     */
    val teamIdOrUserId: String
        get() {
            // This is never null. With no assignee the result is an empty string.
            var result = ""
            assignee?.let {
                // Members prefer the team id. Other users give their plain userId.
                result = if (it is BinderMember) {
                    it.teamIdOrUserId
                } else {
                    it.userId
                }
            }
            return result
        }

}
