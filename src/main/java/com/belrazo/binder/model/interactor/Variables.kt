/*
 * Holds one typed variable with its string value, source names and status flags.
 */
package com.belrazo.binder.model.interactor

/**
 * Only name, label and type must be passed; the other eight properties default to empty strings or
 * false.
 */
data class Variables(var name: String,
                     var label: String,
                     var type: String,
                     var source_name: String ="",
                     var string_value: String = "",
                    var resolved: Boolean = false,
var custom_data: String ="",
                    var refer_to: String = "",
                    var is_source_deleted: Boolean = false,
                    var is_main_flow_ddr: Boolean = false,
                    var parent_source_name: String = ""
) {
}
