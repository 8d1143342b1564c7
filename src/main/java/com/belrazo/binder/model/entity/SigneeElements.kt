/*
 * Mutable data holder whose fields are all nullable and default to null, so any subset can be
 * filled in.
 */
package com.belrazo.binder.model.entity

data class SigneeElements(
        var user_id: String? = null,
        var teamId: String? = null,
        var signee_id: String? = null,
        var elements: List<String>? = null,
        var orderNumber: String? = null,
        var clearDraftValue: List<String>? = null
)
