package com.belrazo.binder.model.vo

import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.UserObject

/**
 * Every parameter has a default and every property is a var, so an instance can be built with no
 * arguments and filled in later.
 */
data class FlowStepTemplate(
    var newBinderId: String? = "",
    var newViewToken: String? = "",
    var newTransaction: BinderTransaction? = null,
    var newSignatureFile: SignatureFile? = null,
    var newTodo: BinderTodo? = null,
    var customData: String? = null,
    var actionSubtype: String? = null,
    var runtimeEditingEnable: Boolean = false,
    var preparer: UserObject? = null,
    var isAllowDeclineOption: Boolean = false,
    var actionAgentConfigs: List<BinderTransaction.AgentConfig>? = null
)
