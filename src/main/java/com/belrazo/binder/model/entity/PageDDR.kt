/*
 * Data holder pairing a mutable id and value with an immutable sequence.
 */
package com.belrazo.binder.model.entity

data class PageDDR(
        var id: String,
        var value: String = "",
        val sequence: Long
)
